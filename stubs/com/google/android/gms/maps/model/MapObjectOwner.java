/*
 * Part of the stand-in for Google Play services' maps API (not served by any registry we reach);
 * not a type of the real library. The map (com.google.android.gms.maps.GoogleMap, another package)
 * that keeps the markers, circles and polygons it has drawn: they call it to remove themselves and
 * to open or close a marker's info window.
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;

public interface MapObjectOwner {

    /** The resources marker images are decoded from. */
    Resources getResources();

    void remove(Object mapObject);

    void showInfoWindow(Marker marker);

    void hideInfoWindow(Marker marker);

    boolean isInfoWindowShown(Marker marker);
}
