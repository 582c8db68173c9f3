/*
 * Part of the stand-in for Google Play services' location API (not served by any registry we
 * reach): the connected side of LocationServices.API for one GoogleApiClient. Instead of the fused
 * provider of the real services it uses Android's LocationManager: high-accuracy requests listen
 * to the GPS provider, all others to the network provider, and getLastLocation takes the newest
 * last known location of the enabled providers. A location set on the platform (on a device, or
 * with Robolectric's ShadowLocationManager) therefore reaches the app.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;

import java.util.HashMap;
import java.util.Map;

class LocationManagerClient implements Api.Client {

    private final LocationManager mLocationManager;
    private final Map<LocationListener, android.location.LocationListener> mRegistrations =
            new HashMap<LocationListener, android.location.LocationListener>();

    LocationManagerClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    Location getLastLocation() {
        Location newest = null;
        for (String provider : mLocationManager.getProviders(true)) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(listener);

        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        String provider = request.isHighAccuracy()
                ? LocationManager.GPS_PROVIDER
                : LocationManager.NETWORK_PROVIDER;
        // Android's LocationManager has no fastest interval; the interval is its minimum time.
        mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0f, platformListener);
        mRegistrations.put(listener, platformListener);
    }

    private void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener platformListener = mRegistrations.remove(listener);
        if (platformListener != null) {
            mLocationManager.removeUpdates(platformListener);
        }
    }

    @Override
    public void disconnect() {
        for (android.location.LocationListener platformListener : mRegistrations.values()) {
            mLocationManager.removeUpdates(platformListener);
        }
        mRegistrations.clear();
    }
}
