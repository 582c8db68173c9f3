/*
 * Map fragment that lets the user choose a report position by single tap, long press or dragging a
 * marker, and passes each chosen position to the host activity through IReportMapEventListener.
 * When the map is ready it places the marker at Config.currentLocation if known, zooms there and
 * turns off the my-location layer. Each placement clears the map first, so at most one marker is
 * shown, and single taps are throttled by a short touch lock. The host must implement the
 * interface or attaching throws.
 */
package com.ralrilio.userinterface.report;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.userinterface.map.BaseMapFragment;

public class ReportMapFragment extends BaseMapFragment {

    // ==============================================================
    //  MEMBERS
    // ==============================================================
    private static final float ZOOM_LEVEL_CURRENT_LOCATION = 15.0f;
    /**
     * The single report marker; replaced on each placeMarker because the map is cleared first.
     */
    private Marker mTraffiMarker;
    /**
     * True for TOUCH_LOCK_IN_MILLIS after an accepted single tap; taps in that window are dropped.
     */
    private boolean mTouchLocked;
    private static final int TOUCH_LOCK_IN_MILLIS = 250;
    /**
     * Copied from the host in onAttach; 2 selects the kpm icon, any other value the traffi icon.
     */
    private int mReportType;

    // ==============================================================
    //  METHODS
    // ==============================================================

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time so the casts in getMapEventInterface cannot fail later.
        if (!(activity instanceof IReportMapEventListener)) {
            throw new IllegalStateException("Host Activity must implement " + IReportMapEventListener.class);
        }

        // Read here so getMarkerOptionsFrom has the type before the map is ready.
        mReportType = getMapEventInterface().getReportType();
    }

    private IReportMapEventListener getMapEventInterface() {
        return (IReportMapEventListener) this.getActivity();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);
        getMapEventInterface().onMapReady();
        setMapListeners();
        // This placement also notifies the host, which looks up the address for the current
        // location.
        placeTraffiMarkerToCurrentLocation();
        zoomToCurrentLocation();
        applyMapSettings();
        setMyLocationEnabled(false);
    }

    private void setMapListeners() {
        setMapClickListener();
        setMapLongClickListener();
        setMarkerDragListener();
    }

    private void setMapClickListener() {
        if (mMap == null) {
            return;
        }
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Example: taps at 0 ms and 100 ms place one marker; a tap at 300 ms places
                // another, since the lock is released 250 ms after the first.
                if (!mTouchLocked) {
                    mTouchLocked = true;
                    placeMarker(latLng);
                    waitAndReleaseTouchLock();
                }
            }
        });
    }

    private void waitAndReleaseTouchLock() {
        // A Handler created without a Looper binds to the calling thread's looper, here the one
        // delivering map clicks, so the release runs on that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mTouchLocked = false;
            }
        }, TOUCH_LOCK_IN_MILLIS);
    }

    private void setMapLongClickListener() {
        // Long presses are not throttled by the touch lock.
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                placeMarker(latLng);
            }
        });
    }

    private void setMarkerDragListener() {
        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // Dragging moves the existing marker, so only the host is notified and the map is
                // not cleared.
                getMapEventInterface().onMarkerPlaced(marker.getPosition());
            }
        });
    }

    private void zoomToCurrentLocation() {
        // Without a known location there is no zoom, and no marker is placed either, so the host
        // keeps its default position until the user taps.
        if (Config.currentLocation == null) {
            return;
        }
        LatLng location = new LatLng(Config.currentLocation.getLatitude(), Config.currentLocation.getLongitude());
        animateCamera(location, ZOOM_LEVEL_CURRENT_LOCATION, true);
    }

    private void placeTraffiMarkerToCurrentLocation() {
        if (mMap == null) {
            return;
        }
        if (Config.currentLocation == null) {
            return;
        }

        LatLng location = new LatLng(Config.currentLocation.getLatitude(), Config.currentLocation.getLongitude());
        placeMarker(location);
    }

    private void placeMarker(LatLng location) {
        if (mMap == null) {
            return;
        }

        // Clearing removes the previous marker and anything else drawn on the map before the new
        // marker is added.
        mMap.clear();

        mTraffiMarker = mMap.addMarker(getMarkerOptionsFrom(location));
        mTraffiMarker.setDraggable(true);
        // The host is notified of every placement, including the automatic one when the map
        // becomes ready.
        getMapEventInterface().onMarkerPlaced(location);
    }

    private MarkerOptions getMarkerOptionsFrom(LatLng traffi) {
        MarkerOptions markerOptions = new MarkerOptions();

        markerOptions.position(traffi);
        // Centres the icon on the position instead of the default bottom-centre anchor.
        markerOptions.anchor(0.5f, 0.5f);
        if (mReportType == 2) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.report_type_kpm));
        } else {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.report_type_traffi));
        }
        return markerOptions;
    }


    // ==============================================================
    //  INNER / ANONYM CLASSES
    // ==============================================================
    public interface IReportMapEventListener {
        /**
         * Queried once, in onAttach.
         */
        public int getReportType();

        public void onMapReady();

        /**
         * Called after a tap, long press, drag end and the initial placement; the activity ignores
         * null.
         */
        public void onMarkerPlaced(LatLng location);

    }

}
