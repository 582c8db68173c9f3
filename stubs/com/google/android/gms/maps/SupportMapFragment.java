/*
 * Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment (not served by
 * any registry we reach): a support-library fragment that shows a map. Its view is a plain, empty
 * View; the map behind it is a GoogleMap stand-in that keeps what the app draws.
 *
 * getMapAsync: as with the real fragment, the callback may be registered before the view exists
 * (the app does it in onCreate). The map is made with the fragment's first view, and callbacks
 * are told onMapReady on the main looper once the fragment has its view (after onCreateView has
 * returned and the fragment transaction has finished), each callback once. The same GoogleMap
 * stays with the fragment when its view is made again.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<OnMapReadyCallback>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mDeliverCallbacks = new Runnable() {
        @Override
        public void run() {
            deliverPendingCallbacks();
        }
    };

    private GoogleMap mMap;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = new View(inflater.getContext());
        if (mMap == null) {
            mMap = new GoogleMap(inflater.getContext().getResources());
        }
        mMap.setMapView(mapView);

        scheduleDelivery();
        return mapView;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mPendingCallbacks.add(callback);

        if (getView() != null) {
            scheduleDelivery();
        }
    }

    private void scheduleDelivery() {
        mMainHandler.removeCallbacks(mDeliverCallbacks);
        mMainHandler.post(mDeliverCallbacks);
    }

    /** Waits for the next onCreateView if the view is gone by then. */
    private void deliverPendingCallbacks() {
        if (getView() == null || mMap == null) {
            return;
        }

        List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(mPendingCallbacks);
        mPendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(mMap);
        }
    }
}
