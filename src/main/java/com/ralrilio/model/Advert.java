/*
 * Holds one advert's fields and derives values from them on demand. The provider comes from a
 * case-insensitive substring test on baseUrl or code. Position and location are built from lat and
 * lng. The background colour is parsed with a black fallback. The polygon is parsed from JSON into
 * LatLng points for point-in-area tests. Position, location and polygon are cached on first use
 * and never rebuilt here, so lat, lng and polygon must be set before those getters run.
 */
package com.ralrilio.model;

import android.graphics.Color;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ralrilio.util.Logger;
import com.ralrilio.util.maps.PolyUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Advert {

    public static final int WIDTH_DEFAULT = 320;

    public static final int HEIGHT_SPOT_DEFAULT = 50;
    /**
     * Matched as a substring of the lowercased baseUrl and code, so it has to stay lowercase to
     * ever match.
     */
    private static final String EXPRESSION_ADVERTICUM = "adverticum";

    public static final int ADVERT_TYPE_TRAFFI_LIST = 1;

    public static final int ADVERT_TYPE_POI_LIST = 2;

    public static final int ADVERT_TYPE_DISTANCE_DEPENDENT = 3;
    public static final int ADVERT_TYPE_TRAFFI_GEO = 4;

    public int adSpotId;
    public int adId;
    public String code;
    public int advertPlaceType;
    public int categoryId;
    public String title;
    public String mapTitle;
    public int type;
    public String description;
    public boolean isSubmenu;
    public String imageUrl;
    public int heightInPixel;
    public String backgroundColor;
    public String icon;
    public String startdate;
    public String enddate;
    public String polygon;

    public int row;
    public int appearTimeInSec;
    public int timeoutInMin = 0;
    public int displayTime;

    public int distance;

    public double lat;
    public double lng;
    private LatLng position;
    private Location location;

    public String website;
    public String phone;

    public String baseUrl = "";

    private List<LatLng> polygonLocations;

    public boolean nkh;


    /**
     * Returns ADVERTICUM when either baseUrl or code contains the expression in any letter case;
     * e.g. a code of "X-Adverticum-1" lowercases to a match. Anything else gives NORMAL.
     */
    public Provider getAdvertProvider() {
        if (isAdverticum()) {
            return Advert.Provider.ADVERTICUM;
        } else {
            return Advert.Provider.NORMAL;
        }
    }

    private boolean isAdverticum() {
        return (!TextUtils.isEmpty(baseUrl) && baseUrl.toLowerCase().contains(EXPRESSION_ADVERTICUM))
               || (!TextUtils.isEmpty(code) && code.toLowerCase().contains(EXPRESSION_ADVERTICUM));
    }

    public enum Provider {
        NORMAL,
        ADVERTICUM;
    }

    /**
     * Built once and cached, so later changes to lat or lng do not reach the returned object;
     * getLocation caches the same way.
     */
    public LatLng getPosition() {
        if (position == null) {
            position = new LatLng(lat, lng);
        }

        return position;
    }

    public Location getLocation() {
        if (location == null) {
            location = new Location("");
            location.setLatitude(lat);
            location.setLongitude(lng);
        }

        return location;
    }

    /**
     * A coordinate of exactly 0 on either axis counts as missing. For example, lat 47.5 with lng 0
     * gives false.
     */
    public boolean hasValidLocation() {
        return !(Double.compare(lat, 0) == 0 || Double.compare(lng, 0) == 0);
    }

    /**
     * Falls back to black when backgroundColor is null, empty or rejected by Color.parseColor;
     * e.g. "#FF0000" gives red, while "#F00X" is logged and yields black.
     */
    public int getBackgroundColor() {
        int color = Color.BLACK;

        try {
            if (backgroundColor != null && backgroundColor.length() > 0) {
                color = Color.parseColor(backgroundColor);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return color;
    }

    /**
     * Parses on the first call and keeps the list. The parser returns an empty list rather than
     * null when nothing usable is found.
     */
    public List<LatLng> getPolygonLocations() {
        if (polygonLocations == null) {
            polygonLocations = parsePolygonLocations(polygon);
        }

        return polygonLocations;
    }

    /**
     * False when no polygon text is set or it yields no points; otherwise the point-in-polygon
     * test is handed to PolyUtil with the cached vertices.
     */
    public boolean containsLocation(LatLng position) {
        if (TextUtils.isEmpty(polygon)) {
            return false;
        }

        if (polygonLocations == null) {
            polygonLocations = parsePolygonLocations(polygon);
        }

        if (polygonLocations == null || polygonLocations.isEmpty()) {
            return false;
        }

        return PolyUtil.containsLocation(position,
                                         polygonLocations,
                                         false);
    }

    /**
     * Expects a JSON array of "lat,lng" strings; e.g. ["47.5,19.0","47.6,19.1"] gives two points.
     * Empty entries, entries with other than two comma-separated parts such as "47.5,19.0,0", and
     * non-numeric parts are skipped one by one. Malformed JSON fails before the loop, is logged
     * and returns the empty list.
     */
    private List<LatLng> parsePolygonLocations(String polygon) {
        List<LatLng> result = new ArrayList<>();

        try {
            Gson gson = new Gson();
            Type type = new TypeToken<List<String>>() {}.getType();
            List<String> locations = gson.fromJson(polygon, type);

            // missing or empty polygon parses to null
            if (locations == null) {
                return result;
            }

            for (String l : locations) {
                if (TextUtils.isEmpty(l)) {
                    continue;
                }

                String[] coords = l.split(",");
                if (coords.length != 2) {
                    continue;
                }

                try {
                    LatLng latLng = new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
                    result.add(latLng);
                } catch (NumberFormatException e) {
                    Logger.error(e.getMessage());
                }
            }
        } catch (JsonSyntaxException e) {
            Logger.error(e.getMessage());
        }

        return result;
    }

}
