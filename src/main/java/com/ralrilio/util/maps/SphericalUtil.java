package com.ralrilio.util.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Positions on the earth taken as a sphere.
 */
public class SphericalUtil {

    /**
     * Mean earth radius in metres.
     */
    private static final double EARTH_RADIUS_IN_METRES = 6371009;

    /**
     * The point reached from the start point after the given distance along a great circle that
     * leaves it with the given heading (degrees clockwise from north). For example 1000 m with
     * heading 0 from (47.0, 19.0) gives about (47.008993, 19.0).
     */
    public static LatLng computeOffset(LatLng from, double distanceInMetres, double heading) {
        double angularDistance = distanceInMetres / EARTH_RADIUS_IN_METRES;
        double headingRad = Math.toRadians(heading);
        double fromLat = Math.toRadians(from.latitude);
        double fromLng = Math.toRadians(from.longitude);

        double sinToLat = Math.sin(fromLat) * Math.cos(angularDistance)
                + Math.cos(fromLat) * Math.sin(angularDistance) * Math.cos(headingRad);
        double toLat = Math.asin(sinToLat);
        double toLng = fromLng + Math.atan2(
                Math.sin(headingRad) * Math.sin(angularDistance) * Math.cos(fromLat),
                Math.cos(angularDistance) - Math.sin(fromLat) * sinToLat);

        // Longitude back into [-180, 180).
        double toLngDegrees = ((Math.toDegrees(toLng) + 540) % 360) - 180;
        return new LatLng(Math.toDegrees(toLat), toLngDegrees);
    }
}
