/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.LatLngBounds (not served
 * by any registry we reach): a latitude/longitude rectangle. A bounds whose southwest longitude is
 * greater than its northeast longitude crosses the 180th meridian.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        return point.latitude >= southwest.latitude
                && point.latitude <= northeast.latitude
                && containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
    }

    /** The smallest bounds that holds this one and the point. */
    public LatLngBounds including(LatLng point) {
        double south = Math.min(southwest.latitude, point.latitude);
        double north = Math.max(northeast.latitude, point.latitude);
        double west = southwest.longitude;
        double east = northeast.longitude;

        if (!containsLongitude(west, east, point.longitude)) {
            if (degreesWestward(west, point.longitude) < degreesEastward(east, point.longitude)) {
                west = point.longitude;
            } else {
                east = point.longitude;
            }
        }

        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }

    private static boolean containsLongitude(double west, double east, double longitude) {
        if (west <= east) {
            return west <= longitude && longitude <= east;
        }
        return west <= longitude || longitude <= east;
    }

    /** How far the west edge must move westward to reach the longitude. */
    private static double degreesWestward(double west, double longitude) {
        return ((west - longitude) % 360.0 + 360.0) % 360.0;
    }

    /** How far the east edge must move eastward to reach the longitude. */
    private static double degreesEastward(double east, double longitude) {
        return ((longitude - east) % 360.0 + 360.0) % 360.0;
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    /** Builds the smallest bounds that holds all included points. */
    public static final class Builder {
        private LatLngBounds mBounds;

        public Builder include(LatLng point) {
            if (mBounds == null) {
                mBounds = new LatLngBounds(point, point);
            } else {
                mBounds = mBounds.including(point);
            }
            return this;
        }

        /** @throws IllegalStateException when no point was included. */
        public LatLngBounds build() {
            if (mBounds == null) {
                throw new IllegalStateException("no included points");
            }
            return mBounds;
        }
    }
}
