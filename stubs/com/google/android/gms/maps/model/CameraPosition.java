/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition (not served
 * by any registry we reach): where the map camera looks (target), its zoom, tilt and bearing. The
 * bearing is kept in [0, 360).
 */
package com.google.android.gms.maps.model;

/**
 * Holds a camera position in four public final fields, built directly or through Builder.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * This stub accepts a null target and a tilt outside 0 to 90, unlike the Maps SDK, which
     * throws.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        float normalizedBearing = bearing % 360f;
        this.bearing = normalizedBearing < 0f ? normalizedBearing + 360f : normalizedBearing;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }

    public static final class Builder {
        private LatLng mTarget;
        private float mZoom;
        private float mTilt;
        private float mBearing;

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            mTilt = tilt;
            return this;
        }

        public Builder bearing(float bearing) {
            mBearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom, mTilt, mBearing);
        }
    }
}
