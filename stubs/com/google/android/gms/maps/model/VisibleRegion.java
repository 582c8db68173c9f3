/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.VisibleRegion (not served
 * by any registry we reach): the part of the world the map shows, as a bounding rectangle (see
 * com.google.android.gms.maps.Projection for how it is worked out).
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
