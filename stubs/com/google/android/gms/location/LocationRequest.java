/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (not served
 * by any registry we reach): the quality of service of a location update request.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    /** The most accurate locations available (the stand-in reads the GPS provider). */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** "Block level" accuracy, the default priority (the stand-in reads the network provider). */
    private static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long mInterval = 60L * 60L * 1000L;
    /** Kept as set; Android's LocationManager, which the stand-in reads, has no such setting. */
    private long mFastestInterval = mInterval / 6;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    boolean isHighAccuracy() {
        return mPriority == PRIORITY_HIGH_ACCURACY;
    }
}
