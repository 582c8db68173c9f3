#!/bin/sh
# Builds the bundled camera database from traffi.sql with Debian's sqlite3 CLI and zips it, as
# the single entry traffi.db, into src/main/assets/traffi.zip (read by DbConnector.copyDataBase).
# Needs: apt-get install -y sqlite3 zip
# The start screen advert's image address comes from src/main/res/values/config.xml (the same
# place the backend stand-in reads). The same inputs give the same zip, byte for byte.
set -eu
cd "$(dirname "$0")/../../.."

config=src/main/res/values/config.xml

# Prints the string resource $1 from config.xml, or $2 when the file or the entry is missing.
config_string() {
    value=""
    if [ -f "$config" ]; then
        value=$(sed -n "s:.*<string name=\"$1\"[^>]*>\([^<]*\)</string>.*:\1:p" "$config" | head -n 1 | sed 's/&amp;/\&/g')
    fi
    if [ -n "$value" ]; then echo "$value"; else echo "$2"; fi
}

image_base="$(config_string config_api_url http://localhost:18089/)$(config_string config_api_endpoint_poi_pictogram ws/pictogram/)"

work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

{
    echo ".read src/main/sql/traffi.sql"
    echo ".parameter set @imageBase '$image_base'"
    echo ".read src/main/sql/image-url.sql"
} | sqlite3 -batch -bail "$work/traffi.db"

# Fixed file time and no extra attributes, so the zip does not change between builds.
TZ=UTC touch -d '2025-01-01 00:00:00' "$work/traffi.db"
(cd "$work" && TZ=UTC zip -X -D -q traffi.zip traffi.db)

mkdir -p src/main/assets
cp "$work/traffi.zip" src/main/assets/traffi.zip
echo "Built src/main/assets/traffi.zip (splash image at ${image_base}splash.png)"
