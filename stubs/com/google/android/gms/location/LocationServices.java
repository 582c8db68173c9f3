/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices (not served
 * by any registry we reach): the location API to add to a GoogleApiClient and its fused location
 * provider, which here reads Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API", new Api.ClientBuilder() {
        @Override
        public Api.Client buildClient(Context context) {
            return new LocationManagerClient(context);
        }
    });

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return locationClient(client).getLastLocation();
        }

        @Override
        public PendingResult requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            locationClient(client).requestLocationUpdates(request, listener);
            return new PendingResult();
        }
    };

    private LocationServices() {
    }

    private static LocationManagerClient locationClient(GoogleApiClient client) {
        return (LocationManagerClient) client.getClient(API);
    }
}
