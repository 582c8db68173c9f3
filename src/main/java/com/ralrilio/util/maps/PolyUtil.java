package com.ralrilio.util.maps;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Point in polygon test on the sphere.
 */
public class PolyUtil {

    /**
     * Whether the point lies inside the polygon (even-odd rule). The polygon is closed implicitly:
     * its last point is joined to its first. With geodesic true the edges are great circle arcs,
     * otherwise rhumb lines (straight lines on the Mercator map). Points on the boundary may count
     * as inside or outside.
     *
     * A ray is cast from the point to the south along its meridian and the edges it crosses are
     * counted. An edge crosses the meridian when its end points lie on different sides of it
     * (within half a turn of longitude); the crossing is on the ray when it lies south of the
     * point.
     */
    public static boolean containsLocation(LatLng point, List<LatLng> polygon, boolean geodesic) {
        int size = polygon.size();
        if (size == 0) {
            return false;
        }

        double pointLat = Math.toRadians(point.latitude);
        double pointLng = Math.toRadians(point.longitude);

        boolean inside = false;
        LatLng previous = polygon.get(size - 1);
        for (LatLng current : polygon) {
            // Longitudes relative to the point's meridian, in (-PI, PI].
            double lat1 = Math.toRadians(previous.latitude);
            double lng1 = wrapLongitude(Math.toRadians(previous.longitude) - pointLng);
            double lat2 = Math.toRadians(current.latitude);
            double lng2 = wrapLongitude(Math.toRadians(current.longitude) - pointLng);
            previous = current;

            // Half-open test, so a vertex on the meridian is counted for one of its two edges only.
            if ((lng1 > 0) == (lng2 > 0)) {
                continue;
            }
            // The edge crosses the opposite meridian instead.
            if (Math.abs(lng2 - lng1) >= Math.PI) {
                continue;
            }

            if (isCrossingSouthOfPoint(lat1, lng1, lat2, lng2, pointLat, geodesic)) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Whether the edge from (lat1, lng1) to (lat2, lng2) crosses longitude 0 south of pointLat.
     * All values in radians; lng1 and lng2 lie on different sides of longitude 0.
     */
    private static boolean isCrossingSouthOfPoint(double lat1, double lng1, double lat2, double lng2,
                                                  double pointLat, boolean geodesic) {
        if (geodesic) {
            // Latitude of a great circle through both end points at longitude 0:
            // tan(lat) = (tan(lat1) sin(lng2) - tan(lat2) sin(lng1)) / sin(lng2 - lng1)
            double tanCrossingLat = (Math.tan(lat1) * Math.sin(lng2) - Math.tan(lat2) * Math.sin(lng1))
                    / Math.sin(lng2 - lng1);
            return tanCrossingLat < Math.tan(pointLat);
        }

        // A rhumb line is straight in Mercator coordinates, so its Mercator y is linear in the
        // longitude.
        double y1 = mercatorY(lat1);
        double y2 = mercatorY(lat2);
        double crossingY = y1 + (y2 - y1) * (0 - lng1) / (lng2 - lng1);
        return crossingY < mercatorY(pointLat);
    }

    private static double mercatorY(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    /**
     * Brings a longitude in radians into (-PI, PI].
     */
    private static double wrapLongitude(double lng) {
        double wrapped = lng % (2 * Math.PI);
        if (wrapped > Math.PI) {
            wrapped -= 2 * Math.PI;
        } else if (wrapped <= -Math.PI) {
            wrapped += 2 * Math.PI;
        }
        return wrapped;
    }
}
