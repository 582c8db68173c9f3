/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.CircleOptions (not served
 * by any registry we reach): what GoogleMap.addCircle draws. Defaults as on the real map: a black
 * 10 px outline, no fill.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class CircleOptions {

    LatLng mCenter;
    double mRadius;
    float mStrokeWidth = 10f;
    int mStrokeColor = Color.BLACK;
    int mFillColor = Color.TRANSPARENT;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    /** In metres. */
    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }
}
