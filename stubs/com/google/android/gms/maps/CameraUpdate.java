/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (not served by any
 * registry we reach): a camera move made by CameraUpdateFactory and applied by
 * GoogleMap.moveCamera / animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** The camera after this move, from the current one; density is the map view's (px per dp). */
    abstract CameraPosition apply(CameraPosition current, float density);
}
