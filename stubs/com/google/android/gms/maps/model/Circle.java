/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Circle (not served by any
 * registry we reach): a circle that GoogleMap.addCircle has drawn, with its own copy of the
 * options (the caller may reuse the options object for the next circle).
 */
package com.google.android.gms.maps.model;

public final class Circle {

    private final MapObjectOwner mOwner;
    private final LatLng mCenter;
    private final double mRadius;
    private final float mStrokeWidth;
    private final int mStrokeColor;
    private final int mFillColor;

    /** Made by GoogleMap.addCircle. */
    public Circle(CircleOptions options, MapObjectOwner owner) {
        mOwner = owner;
        mCenter = options.mCenter;
        mRadius = options.mRadius;
        mStrokeWidth = options.mStrokeWidth;
        mStrokeColor = options.mStrokeColor;
        mFillColor = options.mFillColor;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    /** In metres. */
    public double getRadius() {
        return mRadius;
    }

    public void remove() {
        mOwner.remove(this);
    }

    @Override
    public String toString() {
        return "Circle{center=" + mCenter + ", radius=" + mRadius + ", strokeWidth=" + mStrokeWidth
                + ", strokeColor=#" + Integer.toHexString(mStrokeColor) + ", fillColor=#" + Integer.toHexString(mFillColor) + "}";
    }
}
