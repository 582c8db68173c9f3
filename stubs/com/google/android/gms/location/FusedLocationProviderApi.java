/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi (not
 * served by any registry we reach). LocationServices.FusedLocationApi hands both calls on to
 * Android's LocationManager (see LocationManagerClient).
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface FusedLocationProviderApi {

    /** The newest location any enabled provider knows, or null when there is none. */
    Location getLastLocation(GoogleApiClient client);

    /**
     * Updates arrive on the calling thread's looper until the client disconnects. A listener
     * that is already registered gets the new request instead of its old one.
     */
    PendingResult requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
}
