/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Polygon (not served by any
 * registry we reach): a polygon that GoogleMap.addPolygon has drawn, with its own copy of the
 * options.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final MapObjectOwner mOwner;
    private final List<LatLng> mPoints;
    private final float mStrokeWidth;
    private final int mStrokeColor;
    private final int mFillColor;

    /** Made by GoogleMap.addPolygon. */
    public Polygon(PolygonOptions options, MapObjectOwner owner) {
        mOwner = owner;
        mPoints = new ArrayList<LatLng>(options.mPoints);
        mStrokeWidth = options.mStrokeWidth;
        mStrokeColor = options.mStrokeColor;
        mFillColor = options.mFillColor;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(mPoints);
    }

    public void remove() {
        mOwner.remove(this);
    }

    @Override
    public String toString() {
        return "Polygon{points=" + mPoints + ", strokeWidth=" + mStrokeWidth
                + ", strokeColor=#" + Integer.toHexString(mStrokeColor) + ", fillColor=#" + Integer.toHexString(mFillColor) + "}";
    }
}
