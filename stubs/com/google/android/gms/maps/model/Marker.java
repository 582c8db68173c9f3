/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (not served by any
 * registry we reach): a marker that GoogleMap.addMarker has drawn. It keeps its own copy of the
 * options (changing the options later does not change it). Its icon is decoded when it is set,
 * as on the real map. Two markers are equal only if they are the same marker.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class Marker {

    private final MapObjectOwner mOwner;
    private final String mTitle;
    private final float mAnchorU;
    private final float mAnchorV;
    private LatLng mPosition;
    private Bitmap mIcon;
    private boolean mDraggable;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options, MapObjectOwner owner) {
        mOwner = owner;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
        setIcon(options.mIcon);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    /** A null icon is the default pin. */
    public void setIcon(BitmapDescriptor icon) {
        mIcon = (icon == null) ? null : icon.decode(mOwner.getResources());
    }

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    public void showInfoWindow() {
        mOwner.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        mOwner.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return mOwner.isInfoWindowShown(this);
    }

    public void remove() {
        mOwner.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{position=" + mPosition + ", title=" + mTitle + ", anchor=(" + mAnchorU + "," + mAnchorV
                + "), icon=" + (mIcon == null ? "default" : mIcon.getWidth() + "x" + mIcon.getHeight()) + "}";
    }
}
