/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.PolygonOptions (not served
 * by any registry we reach): what GoogleMap.addPolygon draws. Defaults as on the real map: a
 * black 10 px outline, no fill.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

    final List<LatLng> mPoints = new ArrayList<LatLng>();
    float mStrokeWidth = 10f;
    int mStrokeColor = Color.BLACK;
    int mFillColor = Color.TRANSPARENT;

    public PolygonOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }
}
