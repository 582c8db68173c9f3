#!/bin/bash
# The start: runs the backend stand-in (stubs/backend) on this machine, then the app under
# Robolectric as the platform would start it; prints the main screen's texts and writes
# target/screen.png. Optional argument: a location "lat,lng" handed to the platform.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
java stubs/backend/BackendServer.java > target/backend.log 2>&1 &
BACKEND=$!
trap 'kill $BACKEND 2>/dev/null || true' EXIT
for i in $(seq 1 100); do
    grep -q "listening" target/backend.log 2>/dev/null && break
    sleep 0.2
done
if mvn -B -ntp -Prun test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false \
        -Dlaunch.location="${1:-47.4979,19.0402}" -Dscreenshot.out="$PWD/target/screen.png" > target/start.log 2>&1; then
    sed -n '/^== /,/^screenshot: /p' target/start.log
else
    tail -n 60 target/start.log
    exit 1
fi
