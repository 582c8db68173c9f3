/*
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (not served by any
 * registry we reach). It draws nothing: it keeps what the app puts on the map (markers, circles,
 * polygons, the open info window), the camera, the UI settings, the style and the listeners.
 * Camera moves take effect at once (an animation is a move of no length) and then call the camera
 * change listener. The visible region follows from the camera and the map view's size (see
 * Projection).
 *
 * The real map is driven by the user's touches; here the methods under "What a user does" do that
 * for tests: they call the registered listeners, with the real map's default behaviour where a
 * listener leaves it (a marker click that is not consumed centres the camera on the marker and
 * opens its info window; a map click closes the open info window).
 */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapObjectOwner;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** True when the click is consumed; false lets the map centre on the marker and open its info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        /** The whole info window, or null to try getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The contents of the default window frame, or null for the default window. */
        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final Resources mResources;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Circle> mCircles = new ArrayList<Circle>();
    private final List<Polygon> mPolygons = new ArrayList<Polygon>();
    private final MapObjectOwner mOwner = new Owner();

    private View mMapView;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private MapStyleOptions mMapStyle;
    private boolean mMyLocationEnabled;
    private boolean mTrafficEnabled;
    private Marker mInfoWindowMarker;
    private View mInfoWindowView;

    private OnMapClickListener mOnMapClickListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnMarkerDragListener mOnMarkerDragListener;
    private OnCameraChangeListener mOnCameraChangeListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    GoogleMap(Resources resources) {
        mResources = resources;
    }

    /** The view the map is shown in; its size gives the visible region. */
    void setMapView(View mapView) {
        mMapView = mapView;
    }

    // Drawing

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mOwner);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, mOwner);
        mCircles.add(circle);
        return circle;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, mOwner);
        mPolygons.add(polygon);
        return polygon;
    }

    /** Removes all markers, circles and polygons. */
    public void clear() {
        closeInfoWindow();
        mMarkers.clear();
        mCircles.clear();
        mPolygons.clear();
    }

    // Camera

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update.apply(mCameraPosition, density()));
    }

    /** Moves at once (an animation of no length), then tells the callback it has finished. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Projection getProjection() {
        int width = (mMapView == null) ? 0 : mMapView.getWidth();
        int height = (mMapView == null) ? 0 : mMapView.getHeight();
        return new Projection(mCameraPosition, width, height, density());
    }

    private float density() {
        return mResources.getDisplayMetrics().density;
    }

    private void changeCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        mCameraPosition = new CameraPosition(position.target, zoom, position.tilt, position.bearing);

        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCameraPosition);
        }
    }

    // Settings

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** Null goes back to the default style. False when the style is not a JSON array of style rules. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException e) {
                return false;
            }
        }
        mMapStyle = style;
        return true;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        mTrafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return mTrafficEnabled;
    }

    // Listeners

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mOnMarkerDragListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    // What is on the map (stand-in only, for tests)

    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    public List<Circle> getCircles() {
        return new ArrayList<Circle>(mCircles);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<Polygon>(mPolygons);
    }

    /** The style set with setMapStyle; null for the default style. */
    public MapStyleOptions getMapStyle() {
        return mMapStyle;
    }

    /** The view the info window adapter gave for the open info window; null when none is open or the default window is shown. */
    public View getInfoWindowView() {
        return mInfoWindowView;
    }

    // What a user does (stand-in only, for tests)

    /** A tap on the map away from markers: closes the open info window, then calls the map click listener. */
    public void performMapClick(LatLng point) {
        closeInfoWindow();
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(point);
        }
    }

    public void performMapLongClick(LatLng point) {
        if (mOnMapLongClickListener != null) {
            mOnMapLongClickListener.onMapLongClick(point);
        }
    }

    /**
     * A tap on a marker. Unless the listener consumes it, the camera centres on the marker and its
     * info window opens. False when the marker is not on the map.
     */
    public boolean performMarkerClick(Marker marker) {
        if (!mMarkers.contains(marker)) {
            return false;
        }

        boolean consumed = (mOnMarkerClickListener != null) && mOnMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            changeCamera(new CameraPosition(marker.getPosition(), mCameraPosition.zoom, mCameraPosition.tilt, mCameraPosition.bearing));
            marker.showInfoWindow();
        }
        return true;
    }

    /** A tap on the marker's info window. False when its info window is not open. */
    public boolean performInfoWindowClick(Marker marker) {
        if (!marker.isInfoWindowShown()) {
            return false;
        }

        if (mOnInfoWindowClickListener != null) {
            mOnInfoWindowClickListener.onInfoWindowClick(marker);
        }
        return true;
    }

    /** Drags the marker to the point: drag start, move, drag end. False when it is not a draggable marker on the map. */
    public boolean performMarkerDrag(Marker marker, LatLng point) {
        if (!mMarkers.contains(marker) || !marker.isDraggable()) {
            return false;
        }

        if (mOnMarkerDragListener != null) {
            mOnMarkerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(point);
        if (mOnMarkerDragListener != null) {
            mOnMarkerDragListener.onMarkerDrag(marker);
            mOnMarkerDragListener.onMarkerDragEnd(marker);
        }
        return true;
    }

    private void closeInfoWindow() {
        mInfoWindowMarker = null;
        mInfoWindowView = null;
    }

    /** What the markers, circles and polygons of this map call back. */
    private class Owner implements MapObjectOwner {
        @Override
        public Resources getResources() {
            return mResources;
        }

        @Override
        public void remove(Object mapObject) {
            if (mapObject == mInfoWindowMarker) {
                closeInfoWindow();
            }
            mMarkers.remove(mapObject);
            mCircles.remove(mapObject);
            mPolygons.remove(mapObject);
        }

        /**
         * One info window is open at a time. The adapter's window is used, else its contents in the
         * default frame, else the default window, which needs a title.
         */
        @Override
        public void showInfoWindow(Marker marker) {
            if (!mMarkers.contains(marker)) {
                return;
            }

            View view = null;
            if (mInfoWindowAdapter != null) {
                view = mInfoWindowAdapter.getInfoWindow(marker);
                if (view == null) {
                    view = mInfoWindowAdapter.getInfoContents(marker);
                }
            }
            if (view == null && marker.getTitle() == null) {
                return;
            }

            mInfoWindowMarker = marker;
            mInfoWindowView = view;
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (marker == mInfoWindowMarker) {
                closeInfoWindow();
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == mInfoWindowMarker;
        }
    }
}
