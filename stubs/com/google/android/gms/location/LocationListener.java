/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationListener (not served
 * by any registry we reach): receives the updates requested with
 * FusedLocationProviderApi.requestLocationUpdates.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
