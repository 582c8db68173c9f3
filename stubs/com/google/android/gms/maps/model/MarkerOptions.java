/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions (not served
 * by any registry we reach): what GoogleMap.addMarker draws. The defaults are the real ones: no
 * icon (the default pin) anchored at its bottom centre (0.5, 1).
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng mPosition;
    String mTitle;
    float mAnchorU = 0.5f;
    float mAnchorV = 1f;
    BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }
}
