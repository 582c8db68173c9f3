/*
 * Holds a point of interest with its coordinates and a distance to the user's current location
 * kept in a field. The value -1 marks the distance as not yet computed, which hasValidDistance
 * checks. Location and LatLng views of the coordinates are created lazily and reused.
 */
package com.ralrilio.model.poi;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.ralrilio.util.DistanceCalculator;

/**
 * Place Of Interest data structure
 */

public class Poi {

    public int id;
    public int categoryId;
    public String poiName;

    public double lat;
    public double lng;

    public Location location;
    public LatLng position;
    /**
     * Stays -1 until calculateDistanceToCurrentLocation receives a non-null location.
     */
    public double distanceToCurrentLocationInMetres = -1;

    public boolean showOnMap;

    public String pictogram;

    public String phone = null;
    public String website = null;
    public String poiDesc;


    /**
     * With a null argument the stored value, initially -1, is returned unchanged.
     */
    public double calculateDistanceToCurrentLocation(Location currentPosition) {
        if(currentPosition != null) {
            distanceToCurrentLocationInMetres =
                    DistanceCalculator.distanceInMetresBetween(currentPosition, getLocation());
        }

        return distanceToCurrentLocationInMetres;
    }

    public Location getLocation() {
        if (location == null) {
            location = new Location("");
            location.setLatitude(lat);
            location.setLongitude(lng);
        }

        return location;
    }

    public LatLng getPosition() {
        if (position == null) {
            position = new LatLng(lat, lng);
        }

        return position;
    }

    public boolean hasValidLocation() {
        return !(Double.compare(lat, 0) == 0 || Double.compare(lng, 0) == 0);
    }

    public boolean hasValidDistance() {
        return distanceToCurrentLocationInMetres >= 0;
    }

}
