/*
 * Shows traffi markers, POI markers and a selected advert marker on the map, and, in development
 * mode, advert circles and polygons. Each marker set is kept in step with data from background
 * tasks by diffing ids against what is already drawn. Lifecycle callbacks and onMapReady set up
 * listeners and pick a camera target in zoomToAppropriatePosition, while mCurrentMapMode decides
 * whether location updates move the camera. The host activity must implement
 * IMainMapEventListener; taps, touches and menu actions are reported back through it. Behaviour
 * differs between the MAIN and POI tabs, so the tab has to be set before the view is created.
 */
package com.ralrilio.userinterface.map;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.advert.AdvertManager;
import com.ralrilio.manager.advert.DistanceDependentAdvertsTask;
import com.ralrilio.manager.poi.PoiManager;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.report.INewReportEventListener;
import com.ralrilio.manager.tracking.TrackingManager;
import com.ralrilio.manager.traffi.TraffiHelper;
import com.ralrilio.manager.traffi.TraffiManager;
import com.ralrilio.manager.traffi.TraffisFilteredByReportTimeTask;
import com.ralrilio.model.Advert;
import com.ralrilio.model.poi.Poi;
import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.userinterface.main.IMainEventInterface;
import com.ralrilio.userinterface.util.DensitiyPixelConverter;
import com.ralrilio.userinterface.util.FontManager;
import com.ralrilio.userinterface.util.ImageLoaderHelper;
import com.ralrilio.userinterface.util.MarkerSizer;
import com.ralrilio.userinterface.view.MapMode;
import com.ralrilio.util.AppUtils;
import com.ralrilio.util.maps.SphericalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MainMapFragment extends BaseMapFragment implements INewReportEventListener {
  /**
   * Callbacks the host activity receives. onAttach enforces that the activity implements this
   * interface, and getMapEventInterface casts to it without any further check.
   */
  public interface IMainMapEventListener extends IMainEventInterface {
    public void onMapTapOn(LatLng position);

    public void onMapLongClickOn(LatLng position);

    public void onTraffiMarkerClicked(Traffi traffi);

    public void onTraffiInfoWindowClicked(Traffi traffi);

    public void onNavigateToAdvertFromMap(Advert advert);

    public void onNavigateToPoiFromMap(Poi poi);

    public void onMapModeSelected(MapMode mapMode);

    public void onUserInteractedWithMapPosition(LatLng position, float zoomLevel);

    public void onClearUserInteractedWithMapPosition();

    public void onReportFromMap();
  }

  /**
   * Zoom used for every camera move made by this fragment. It starts at 15, is replaced by a saved
   * per-mode level in the zoom handlers, and is reset to 15 when the map mode button leaves a
   * selected-item mode.
   */
  private float mCurrentZoomLevel = 15.0F;
  /**
   * Only CENTER_CURRENT_LOCATION and CENTER_CURRENT_LOCATION_AND_TILT move the camera in
   * updateCurrentLocation. A touch or tap on the MAIN tab switches to USER_INTERACTS, which leaves
   * the camera where the user put it.
   */
  private MapMode mCurrentMapMode = MapMode.CENTER_CURRENT_LOCATION;
  /**
   * Under POI the options menu is not built, taps and touches do not save a position, and the
   * selected-POI target is used for zooming.
   */
  public enum MapUnderTab {
    MAIN, POI;
  }
  private MapUnderTab mCurrentlyUnderTab = MapUnderTab.MAIN;
  private MenuItem mReportMenuItem;
  private MenuItem mMapModeMenuItem;
  /**
   * Camera target passed in by the host. zoomToAppropriatePosition returns to it when no selected
   * item or notification applies.
   */
  private LatLng mUserInteractedPosition;
  private Traffi mSelectedTraffi;
  private Poi mSelectedPoi;
  private Advert mSelectedAdvert;
  /**
   * The only marker for the selected advert. The info window adapter and the click listener match
   * it by equals, and setSelectedAdvert replaces it each time it runs.
   */
  private Marker mSelectedAdvertMarker;
  /**
   * Development-mode circles that are redrawn on each location update; the previous instance is
   * removed first, so one of each stays on the map.
   */
  private Circle mAlarmDistanceCirlce;
  private Circle m3KmCircle;
  private ArrayList<Traffi> mTraffis;
  private ArrayList<Poi> mPoisInArea;
  /**
   * Traffi id to drawn marker. showTraffisOnMap diffs against it, and the reverse lookups from a
   * marker back to its traffi go through it.
   */
  private HashMap<Integer, Marker> mTraffiIdMarkersMap;
  private HashMap<Integer, Marker> mPoiIdMarkersMap;
  private Location mCurrentLocation;
  /**
   * Time in ms of the last traffi marker refresh. Zero means the reload interval in
   * reloadTraffiListForGivenTimeInterval has not started yet.
   */
  private long mLastReload;
  /**
   * Task handles are kept so canRunTask can refuse to start a second copy while one is pending or
   * running, and so a running load can be cancelled.
   */
  private TraffisFilteredByReportTimeUiTask mTraffisTask;
  private PoisInAreaTask mPoisInAreaTask;
  private DistanceDependentAdvertsUiTask mDistanceDependentAdvertsTask;
  private GeoAdvertsTask mGeoAdvertsTask;
  /**
   * Keyed by Advert through its equals and hashCode, which is how the same advert is recognised
   * across reloads and not drawn twice.
   */
  private HashMap<Advert, Circle> mAdvertCircleMap;
  private HashMap<Advert, Polygon> mAdvertPolygonMap;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Failing at attach time means the cast in getMapEventInterface does not throw
    // ClassCastException later on.
    if (!(activity instanceof IMainMapEventListener)) {
      throw new IllegalStateException("Host Activity must implement " + IMainMapEventListener.class);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
    // The selection is read from the managers on every view creation, so a traffi or POI chosen
    // elsewhere is picked up; zoomToAppropriatePosition uses it once the map is ready.
    mSelectedTraffi = TraffiManager.getInstance().getTraffiToShowOnMap();
    mSelectedPoi = PoiManager.getInstance().getSelectedPoiToShowOnMap();
    
    setHasOptionsMenu(true);

    // A page view is logged per tab, so setCurrentlyUnderTab has to run before the view is created
    // for the right event to be logged.
    if (mCurrentlyUnderTab == MapUnderTab.POI) {
      TrackingManager.getInstance().trackPoiDetailMap();
    } else {
      TrackingManager.getInstance().trackMainMapPageView();
    }

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Reapplied on each resume because preferences such as the traffic layer may have changed
    // while the fragment was paused.
    setMapSettings();

    // Zoom to traffis from notification if there are any; before the map is ready onMapReady does it
    if (AppUtils.isValidList(TraffiManager.getInstance().getTraffisFromNotification()) && mCurrentlyUnderTab == MapUnderTab.MAIN && isMapValid()) {
      zoomToAppropriatePosition();
    }

    // Undone in onStop rather than in onPause, so new reports still trigger a reload while the
    // fragment is paused but still visible.
    Config.registerForNewReports(this);

    // Immediate traffi load; runTraffiListTask skips it if an earlier load is still pending or
    // running.
    runTraffiListTask(0);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Rebuilding the menu makes onCreateOptionsMenu reassign the menu item fields and their icons
    // for the new configuration.
    getActivity().supportInvalidateOptionsMenu();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Saved here while the mode and zoom still match what the user saw.
    saveMapPositionForMapModeIfNeeded();
  }

  @Override
  public void onStop() {
    super.onStop();

    Config.unregisterForNewReports(this);
  }

  @Override
  public void onMapReady(GoogleMap map) {
    super.onMapReady(map);

    // Listeners go in before the first zoom, so the camera change caused by that zoom already
    // triggers POI loading.
    setMapListeners();
    setInfoWindowAdapter();
    setMapSettings();
    zoomToAppropriatePosition();
  }

  private void setInfoWindowAdapter() {
    if (!isMapValid()) {
      return;
    }

    // A layout is picked by marker kind in a fixed order: selected advert, then traffi, then POI,
    // and any other marker gets the general layout with its title. Returning a view from
    // getInfoWindow replaces the whole default window frame.
    mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
      @Override
      public View getInfoWindow(Marker marker) {
        View infoView = null;
        if (marker.equals(mSelectedAdvertMarker)) {
          infoView = createSelectedAdvertInfoWindow();
        } else {
          Traffi traffiFromMarker = getTraffiFromMarker(marker);
          if (traffiFromMarker != null) {
            infoView = createTraffiInfoWindow(traffiFromMarker);
          } else {
            Poi poiFromMarker = getPoiFromMarker(marker);
            if (poiFromMarker != null) {
              infoView = createPoiInfoWindow(poiFromMarker);
            } else {
              infoView = createGeneralInfoWindow(marker.getTitle());
            }
          }
        }

        return infoView;
      }

      @Override
      public View getInfoContents(Marker marker) {
        // Just return null for default rendering 
        return null;
      }
    });
  }

  /**
   * Reads mSelectedAdvert, so it applies only while an advert marker exists after
   * setSelectedAdvert. An empty map title leaves the title blank, while an empty description hides
   * its view.
   */
  private View createSelectedAdvertInfoWindow() {
    View selectedAdvertInfoLayout = getActivity().getLayoutInflater().inflate(R.layout.info_window_map_advert, null);

    TextView titleView = (TextView) selectedAdvertInfoLayout.findViewById(R.id.info_window_advert_title);
    TextView descriptionView = (TextView) selectedAdvertInfoLayout.findViewById(R.id.info_window_advert_description);

    titleView.setTypeface(FontManager.getInstance().getRobotoCondensedRegular());
    descriptionView.setTypeface(FontManager.getInstance().getRobotoCondensedLight());

    // Set content
    if (TextUtils.isEmpty(mSelectedAdvert.mapTitle)) {
      titleView.setText("");
    } else {
      titleView.setText(mSelectedAdvert.mapTitle);
    }

    if (TextUtils.isEmpty(mSelectedAdvert.description)) {
      descriptionView.setVisibility(View.GONE);
    } else {
      descriptionView.setText(mSelectedAdvert.description);
      descriptionView.setVisibility(View.VISIBLE);
    }

    return selectedAdvertInfoLayout;
  }

  /**
   * Same content rules as the advert window: a blank title for an empty name, and the description
   * hidden when it is empty.
   */
  private View createPoiInfoWindow(Poi poi) {
    View poiInfoLayout = getActivity().getLayoutInflater().inflate(R.layout.info_window_map_poi, null);

    TextView titleView = (TextView) poiInfoLayout.findViewById(R.id.info_window_poi_title);
    TextView descriptionView = (TextView) poiInfoLayout.findViewById(R.id.info_window_poi_description);

    titleView.setTypeface(FontManager.getInstance().getRobotoCondensedRegular());
    descriptionView.setTypeface(FontManager.getInstance().getRobotoCondensedLight());

    // Set content
    if (TextUtils.isEmpty(poi.poiName)) {
      titleView.setText("");
    } else {
      titleView.setText(poi.poiName);
    }

    if (TextUtils.isEmpty(poi.poiDesc)) {
      descriptionView.setVisibility(View.GONE);
    } else {
      descriptionView.setText(poi.poiDesc);
      descriptionView.setVisibility(View.VISIBLE);
    }

    return poiInfoLayout;
  }

  /**
   * Two-step reverse lookup: marker to id through mTraffiIdMarkersMap, then id to Traffi by a
   * linear scan of mTraffis. Returns null for a marker that is not a traffi marker, or for a
   * traffi that is missing from the latest list.
   */
  private Traffi getTraffiFromMarker(Marker marker) {
    int traffiId = getTraffiIdFromMarker(marker);

    Traffi traffi = null;
    if (isMapValid() && mTraffis != null && !mTraffis.isEmpty() && traffiId != -1) {
      for (Traffi iterTraffi : mTraffis) {
        if (traffiId == iterTraffi.id) {
          traffi = iterTraffi;
          break;
        }
      }
    }

    return traffi;
  }

  /**
   * Linear scan over the map values, comparing with Marker.equals. -1 is the not-found value, and
   * getTraffiFromMarker skips its scan for it.
   */
  private int getTraffiIdFromMarker(Marker marker) {
    int traffiId = -1;
    if (isMapValid() && mTraffiIdMarkersMap != null && !mTraffiIdMarkersMap.isEmpty() && marker != null) {
      for (Map.Entry<Integer, Marker> entry : mTraffiIdMarkersMap.entrySet()) {
        if (marker.equals(entry.getValue())) {
          traffiId = entry.getKey();
          break;
        }
      }
    }

    return traffiId;
  }

  /**
   * The time row is hidden when getFormattedTime gives an empty string. The description is shown
   * only for user reports with non-empty text and is hidden in every other case.
   */
  private View createTraffiInfoWindow(Traffi traffi) {
    View traffiInfoLayout = getActivity().getLayoutInflater().inflate(R.layout.info_window_map_traffi, null);

    TextView titleView = (TextView) traffiInfoLayout.findViewById(R.id.info_window_traffi_title);
    TextView timeView = (TextView) traffiInfoLayout.findViewById(R.id.info_window_traffi_time);
    TextView descriptionView = (TextView) traffiInfoLayout.findViewById(R.id.info_window_traffi_description);

    titleView.setTypeface(FontManager.getInstance().getRobotoCondensedRegular());
    timeView.setTypeface(FontManager.getInstance().getRobotoCondensedLight());
    descriptionView.setTypeface(FontManager.getInstance().getRobotoCondensedLight());

    // Set content
    if (TextUtils.isEmpty(traffi.title)) {
      titleView.setText("");
    } else {
      titleView.setText(traffi.title);
    }

    String time = traffi.getFormattedTime();
    if (TextUtils.isEmpty(time)) {
      timeView.setText("");
      timeView.setVisibility(View.GONE);
    } else {
      timeView.setText(time);
      timeView.setVisibility(View.VISIBLE);
    }

    if (traffi.isUserReport() && !TextUtils.isEmpty(traffi.descr)) {
      descriptionView.setText(traffi.descr);
    } else {
      descriptionView.setVisibility(View.GONE);
    }

    return traffiInfoLayout;
  }

  /**
   * Fallback layout that shows only the marker's title, for markers that are not an advert, traffi
   * or POI.
   */
  private View createGeneralInfoWindow(String title) {
    View generalInfoLayout = getActivity().getLayoutInflater().inflate(R.layout.info_window_map_general, null);

    TextView titleView = (TextView) generalInfoLayout.findViewById(R.id.info_window_title);

    titleView.setTypeface(FontManager.getInstance().getRobotoCondensedRegular());

    // Set content
    if (TextUtils.isEmpty(title)) {
      titleView.setText("");
    } else {
      titleView.setText(title);
    }

    return generalInfoLayout;
  }

  /**
   * Notification traffis and the selected traffi apply only on the MAIN tab, and the selected POI
   * only on the POI tab. After those comes the user-interacted position, then the current
   * location. For example, on the POI tab with a selected traffi and a stored user position, the
   * traffi is skipped and the user position is used unless a POI is selected. Every branch sets
   * mCurrentMapMode, so the menu icon is refreshed afterwards.
   */
  private void zoomToAppropriatePosition() {
    if (AppUtils.isValidList(TraffiManager.getInstance().getTraffisFromNotification()) && mCurrentlyUnderTab == MapUnderTab.MAIN) {
      handleNeedToZoomToTraffisFromNotification();
    } else if (mSelectedTraffi != null && mCurrentlyUnderTab == MapUnderTab.MAIN) {
      handleNeedToZoomToSelectedTraffi();
    } else if (mSelectedPoi != null && mCurrentlyUnderTab == MapUnderTab.POI) {
      handleNeedToZoomToSelectedPoi();
    } else if (mUserInteractedPosition != null) {
      handleNeedToZoomToUserInteractedPosition();
    } else {
      handleNeedToZoomToCurrentPosition();
    }

    updateMapModeMenuItem();
  }

  /**
   * USER_INTERACTS stops location updates from pulling the camera away from the notification area,
   * and the host's stored position is cleared so it does not compete with that area.
   */
  private void handleNeedToZoomToTraffisFromNotification() {
    getMapEventInterface().onClearUserInteractedWithMapPosition();
    mCurrentMapMode = MapMode.USER_INTERACTS;

    zoomToTraffisFromNotification();
  }

  private void handleNeedToZoomToSelectedTraffi() {
    // If trying to show selected traffi, clear user interacted map position
    getMapEventInterface().onClearUserInteractedWithMapPosition();

    mCurrentMapMode = MapMode.SHOW_SELECTED_TRAFFI;
    // Restores the zoom last used in this mode, as saved by onZoomLevelChanged or
    // saveMapPositionForMapModeIfNeeded.
    mCurrentZoomLevel = PreferencesManager.getInstance().getLastZoomLevelByMapMode(mCurrentMapMode);

    zoomToSelectedTraffi();
  }

  private void handleNeedToZoomToSelectedPoi() {
    mCurrentMapMode = MapMode.SHOW_SELECTED_POI;
    mCurrentZoomLevel = PreferencesManager.getInstance().getLastZoomLevelByMapMode(mCurrentMapMode);

    zoomToSelectedPoi();
  }

  private void handleNeedToZoomToUserInteractedPosition() {
    mCurrentMapMode = MapMode.USER_INTERACTS;
    mCurrentZoomLevel = PreferencesManager.getInstance().getLastZoomLevelByMapMode(mCurrentMapMode);

    animateCamera(mUserInteractedPosition, mCurrentZoomLevel, false);
  }

  private void handleNeedToZoomToCurrentPosition() {
    // Restores whichever follow mode was saved on pause. With no location yet the camera goes to
    // the fixed initial position. Otherwise the first zoom to the location in a session animates
    // and later ones do not, because the session flag is set right after.
    mCurrentMapMode = PreferencesManager.getInstance().getLastCurrentPositionMapMode();
    mCurrentZoomLevel = PreferencesManager.getInstance().getLastZoomLevelByMapMode(mCurrentMapMode);
    if (mCurrentLocation == null) {
      zoomToInitialMapPosition();
    } else {
      updateCurrentLocation(mCurrentLocation, !PreferencesManager.getInstance().getMapZoomedToCurrentPositionWithAnimationForCurrentSession());
      PreferencesManager.getInstance().saveMapZoomedToCurrentPositionWithAnimationForCurrentSession(true);
    }
  }

  private void setMapListeners() {
    if (!isMapValid()) {
      return;
    }

    setMapClickListener();
    setMapLongClickListener();
    setMarkerClickListener();
    setInfoWindowClickListener();
    setCameraChangeListener();
  }

  private void setMapClickListener() {
    // Taps count only in the foreground on the MAIN tab. Each one switches to USER_INTERACTS,
    // hands the camera position to the host, and clears the traffi the manager holds for the map,
    // so a later view creation does not zoom to it again.
    mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
      @Override
      public void onMapClick(LatLng position) {
        if (isScreenInForeground() && mCurrentlyUnderTab == MapUnderTab.MAIN) {
          setUserInteractedOnMap();
          saveUserInteractedPosition();
          TraffiManager.getInstance().clearTraffiToShowOnMap();
          getMapEventInterface().onMapTapOn(position);
        }
      }
    });
  }

  private void setMapLongClickListener() {
    // Forwarded without the foreground and tab checks that the tap listener applies.
    mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
      @Override
      public void onMapLongClick(LatLng position) {
        getMapEventInterface().onMapLongClickOn(position);
      }
    });
  }

  /**
   * Ignored on the POI tab, so the selected-POI mode stays in place.
   */
  private void setUserInteractedOnMap() {
    if (isMapValid() && mCurrentlyUnderTab == MapUnderTab.MAIN) {
      mCurrentMapMode = MapMode.USER_INTERACTS;
    }
  }

  private void setMarkerClickListener() {
    // Returning false keeps the map's default handling (centring on the marker and opening its
    // window). Any marker click also counts as user interaction.
    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
      @Override
      public boolean onMarkerClick(Marker marker) {
        setUserInteractedOnMap();
        saveUserInteractedPosition();
        Traffi traffiFromMarker = getTraffiFromMarker(marker);
        if (traffiFromMarker != null) {
          getMapEventInterface().onTraffiMarkerClicked(traffiFromMarker);
        }

        return false;
      }
    });
  }

  private void setInfoWindowClickListener() {
    // An advert window leads to the advert screen, and a traffi window notifies the host and
    // closes. A POI window navigates only when the POI has a valid location; every other window
    // just closes.
    mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
      @Override
      public void onInfoWindowClick(Marker marker) {
        if (marker.equals(mSelectedAdvertMarker) && isScreenInForeground()) {
          getMapEventInterface().onNavigateToAdvertFromMap(mSelectedAdvert);
        } else {
          Traffi traffiFromMarker = getTraffiFromMarker(marker);
          if (traffiFromMarker != null) {
            getMapEventInterface().onTraffiInfoWindowClicked(traffiFromMarker);
            marker.hideInfoWindow();
          } else {
            Poi poi = getPoiFromMarker(marker);
            if (poi != null && poi.hasValidLocation()) {
              if (isScreenInForeground()) {
                getMapEventInterface().onNavigateToPoiFromMap(poi);
              }
            } else {
              // Hide info window otherwise it's not hidden automatically
              marker.hideInfoWindow();
            }
          }
        }
      }
    });
  }

  /**
   * Mirrors getTraffiFromMarker against mPoiIdMarkersMap and mPoisInArea, so it finds only POIs
   * from the latest area load, which includes the selected POI.
   */
  private Poi getPoiFromMarker(Marker marker) {
    int poiId = getPoiIdFromMarker(marker);

    Poi poi = null;
    if (isMapValid() && mPoisInArea != null && !mPoisInArea.isEmpty() && poiId != -1) {
      for (Poi iterPoi : mPoisInArea) {
        if (poiId == iterPoi.id) {
          poi = iterPoi;
          break;
        }
      }
    }

    return poi;
  }

  private int getPoiIdFromMarker(Marker marker) {
    int poiId = -1;
    if (isMapValid() && mPoiIdMarkersMap != null && !mPoiIdMarkersMap.isEmpty() && marker != null) {
      for (Map.Entry<Integer, Marker> entry : mPoiIdMarkersMap.entrySet()) {
        if (marker.equals(entry.getValue())) {
          poiId = entry.getKey();
          break;
        }
      }
    }

    return poiId;
  }

  private void setCameraChangeListener() {
    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
      @Override
      public void onCameraChange(CameraPosition position) {
        // Reapply map settings in case of failed change at start
        setMapSettings();

        // Every camera change, programmatic moves included, reloads or clears POI markers
        // depending on the new zoom.
        loadPoisInAreaAfterCameraPositionChanged(position.zoom);
      }
    });
  }

  private void loadPoisInAreaAfterCameraPositionChanged(float zoom) {
    loadAndDrawPoisInArea(zoom);
  }

  /**
   * The availability check runs when the task is posted, but the visible area is read when the
   * runnable runs, so the query uses the camera as it is at that moment.
   */
  private void runPoisInAreaTask(int msDelay) {
    if (canRunTask(mPoisInAreaTask)) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          if (isScreenInForeground() && isMapFragmentVisible() && isMapValid()) {
            LatLngBounds currentVisibleArea = mMap.getProjection().getVisibleRegion().latLngBounds;
            mPoisInAreaTask = new PoisInAreaTask(currentVisibleArea);
            mPoisInAreaTask.execute();
          }
        }
      }, msDelay);
    }
  }

  /**
   * Fixed fallback view at zoom 6.1, used until a location is known.
   */
  private void zoomToInitialMapPosition() {
    animateCamera(Config.MAP_INITIAL_POSITION_HUNGARY, 6.1F, false);
  }

  private IMainMapEventListener getMapEventInterface() {
    return (IMainMapEventListener) getActivity();
  }

  /**
   * The base class calls this on zoom changes, and the new level is saved for the current mode. In
   * tilt-follow mode the camera is re-centred with a 60 degree tilt, because the look-ahead offset
   * in moveCameraToCurrentPosition depends on the zoom.
   */
  @Override
  protected void onZoomLevelChanged(float zoomLevel) {
    mCurrentZoomLevel = zoomLevel;
    PreferencesManager.getInstance().saveLastZoomLevelByMapMode(mCurrentMapMode, mCurrentZoomLevel);

    if (mCurrentMapMode == MapMode.CENTER_CURRENT_LOCATION_AND_TILT && mCurrentLocation != null) {
      moveCameraToCurrentPosition(
          mCurrentLocation,
          mCurrentLocation.getBearing(),
          60.0F,
          true);
    } else {
      super.onZoomLevelChanged(zoomLevel);
    }
  }

  @Override
  protected void onMapOverlayTouch(MotionEvent event) {
    super.onMapOverlayTouch(event);

    if (!isMapValid()) { return; }

    // If map is moved, set user interacted
    setUserInteractedOnMap();
    // The icon is updated straight after the mode switch, so the menu shows the default mode icon
    // while the map is dragged.
    updateMapModeMenuItem();

    // On the POI tab a touch moves the map, but no position is saved and the traffi selection is
    // kept.
    if (mCurrentlyUnderTab == MapUnderTab.MAIN) {
      mCurrentZoomLevel = mMap.getCameraPosition().zoom;
      saveUserInteractedPosition();
      TraffiManager.getInstance().clearTraffiToShowOnMap();
    }

    // The finger lift triggers a POI load for the final camera position, not each move event.
    if (event.getAction() == MotionEvent.ACTION_UP && mCurrentlyUnderTab == MapUnderTab.MAIN) {
      CameraPosition cameraPosition = mMap.getCameraPosition();
      loadAndDrawPoisInArea(cameraPosition.zoom);
    }
  }

  /**
   * Saves the zoom under the current mode and gives the camera target and zoom to the host. This
   * is the position that can come back through setUserInteractedWithMapPosition and be used by
   * zoomToAppropriatePosition.
   */
  private void saveUserInteractedPosition() {
    if (getMapEventInterface() != null && isMapValid() && mCurrentlyUnderTab == MapUnderTab.MAIN) {
      CameraPosition cameraPosition = mMap.getCameraPosition();
      if (cameraPosition != null) {
        PreferencesManager.getInstance().saveLastZoomLevelByMapMode(mCurrentMapMode, cameraPosition.zoom);
        getMapEventInterface().onUserInteractedWithMapPosition(
            cameraPosition.target,
            cameraPosition.zoom);
      }
    }
  }

  /**
   * At zoom 15 or above, a fresh area query replaces any pending one. Below that, for example at
   * 14.9, POI markers are removed except for the selected POI's marker.
   */
  private void loadAndDrawPoisInArea(float zoomLevel) {
    // Limit the maximum number of drawn markers
    if (zoomLevel >= 15f) {
      if (mPoisInAreaTask != null) {
        // Cancel previous task, run a new one
        mPoisInAreaTask.cancel(true);
      }

      // Cancelling first is what lets canRunTask accept the new run while the old task is still
      // running.
      runPoisInAreaTask(0);
    } else {
      clearPoiMarkersInArea();
    }
  }

  /**
   * Removes every POI marker except the selected POI's, then leaves that one as the only entry, so
   * it stays visible and clickable when the map is zoomed out.
   */
  private void clearPoiMarkersInArea() {
    if (mPoiIdMarkersMap != null && !mPoiIdMarkersMap.isEmpty()) {
      Marker selectedPoiMarker = null;
      for (Map.Entry<Integer, Marker> entry : mPoiIdMarkersMap.entrySet()) {
        Marker marker = mPoiIdMarkersMap.get(entry.getKey());
        if (marker != null) {
          // Don't delete selected poi
          if (mSelectedPoi != null && entry.getKey() == mSelectedPoi.id) {
            selectedPoiMarker = marker;
          } else {
            marker.remove();
          }
        }
      }

      // The map is cleared and refilled rather than edited during iteration, which would throw
      // ConcurrentModificationException.
      mPoiIdMarkersMap.clear();
      if (selectedPoiMarker != null) {
        mPoiIdMarkersMap.put(mSelectedPoi.id, selectedPoiMarker);
      }
    }
  }

  /**
   * Saves the last location without moving the map.
   */
  public void setCurrentLocation(Location newLocation) {
    mCurrentLocation = newLocation;
  }

  /**
   * The camera moves only in the two follow modes, but the location is stored in every mode. The
   * advert tasks, the timed traffi reload and the dev-mode circles also run in every mode. A null
   * location falls back to the host's last known location while in the foreground; if that is null
   * too, nothing more happens.
   */
  public void updateCurrentLocation(Location newLocation, boolean animate) {
    mCurrentLocation = newLocation;

    if (mCurrentLocation == null && isScreenInForeground()) {
      // If current location is not handled because of no location update and map is already initialized, update to last location
      mCurrentLocation = getMapEventInterface().getCurrentLocation();
    }

    if (mCurrentLocation != null && mCurrentMapMode != null) {
      if (mCurrentMapMode == MapMode.CENTER_CURRENT_LOCATION) {
        moveCameraToCurrentPosition(mCurrentLocation, 0, 0, animate);
      } else if (mCurrentMapMode == MapMode.CENTER_CURRENT_LOCATION_AND_TILT) {
        moveCameraToCurrentPosition(
            mCurrentLocation,
            mCurrentLocation.getBearing(),
            60.0F,
            animate);
      }

      // Once this flag is set, later camera moves in moveCameraToCurrentPosition use the 1000 ms
      // duration.
      PreferencesManager.getInstance().saveMapZoomedToCurrentPositionWithAnimationForCurrentSession(true);

      runDistanceDependentAdvertsTask();
      runGeoAdvertTask();
      reloadTraffiListForGivenTimeInterval();
      drawAlarmDistanceOnMapInDevMode();
    }
  }

  /**
   * In tilt mode the target is pushed ahead along the bearing, so the camera centre lies ahead of
   * the user. For a view 800 dp tall the offset is 40; at tilt 60 (factor 1) and zoom 15 that
   * gives 40 * 2^5 = 1280 m. The tilt factor comes from the current camera, so the first move from
   * a flat camera has no offset.
   */
  private void moveCameraToCurrentPosition(Location currentPosition, float bearing, float tilt, boolean animate) {
    if (!isMapValid()) { return; }

    LatLng latLng = new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());

    if (mCurrentMapMode == MapMode.CENTER_CURRENT_LOCATION_AND_TILT) {
      double offsetYAxisPixel = 25.0;
      // 25 is used while the view has no height yet, before layout.
      if (getView().getHeight() > 0) {
        offsetYAxisPixel = DensitiyPixelConverter.toDp(getActivity(), getView().getHeight()) * 0.05;
      }

      double currentTilt = mMap.getCameraPosition().tilt / 60.0F;
      double offsetMeters = offsetYAxisPixel * currentTilt
          * Math.pow(2, 20.0F - mCurrentZoomLevel); // Modify offset based on current zoom level
      LatLng centerLocation = new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
      LatLng markerLocationIgnoringBearing = SphericalUtil.computeOffset(
          centerLocation,
          offsetMeters,
          bearing);
      latLng = markerLocationIgnoringBearing;
    }

    CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder()
        .target(latLng)
        .bearing(bearing)
        .tilt(tilt)
        .zoom(mCurrentZoomLevel);

    // 1000 ms once the session has zoomed to the location; before that, -1 is passed to the base
    // class's animateCamera.
    if (PreferencesManager.getInstance().getMapZoomedToCurrentPositionWithAnimationForCurrentSession()) {
      animateCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()), animate, 1000);
    } else {
      animateCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()), animate, -1);
    }
  }

  /**
   * Runs only in development mode, in the foreground, and when no earlier run is still pending or
   * running.
   */
  private void runDistanceDependentAdvertsTask() {
    if (!RalriLio.bool(R.bool.config_development_mode)) { return; }
    if (!AppUtils.isScreenInForeground(getActivity(), this, AppUtils.ScreenForegroundPriority.ACTIVITY_AND_FRAGMENT) || !canRunTask(mDistanceDependentAdvertsTask)) { return; }

    mDistanceDependentAdvertsTask = new DistanceDependentAdvertsUiTask();
    mDistanceDependentAdvertsTask.execute();
  }

  private void runGeoAdvertTask() {
    if (!RalriLio.bool(R.bool.config_development_mode)) { return; }
    if (!AppUtils.isScreenInForeground(getActivity(), this, AppUtils.ScreenForegroundPriority.ACTIVITY_AND_FRAGMENT) || !canRunTask(mGeoAdvertsTask)) { return; }

    mGeoAdvertsTask = new GeoAdvertsTask();
    mGeoAdvertsTask.execute();
  }

  /**
   * Location updates act as the clock: traffis reload only when more than 15 s have passed since
   * the last marker refresh. For example, with a refresh at t=0 and updates at 10 s and 16 s, only
   * the update at 16 s reloads. showTraffisOnMap is what restarts the interval.
   */
  private void reloadTraffiListForGivenTimeInterval() {
    if (mLastReload == 0) {
      // First call only starts the interval
      mLastReload = System.currentTimeMillis();
    }

    if (System.currentTimeMillis() - mLastReload > 15000L) {
      TraffiManager.getInstance().clearCache();
      runTraffiListTask(0);
    }
  }

  /**
   * The first circle's radius is the saved alarm distance. The second circle reuses the same
   * options object with radius 3000 and another stroke colour, set after the first circle is
   * added, so these calls have to stay in this order.
   */
  private void drawAlarmDistanceOnMapInDevMode() {
    if (RalriLio.bool(R.bool.config_development_mode) && mCurrentLocation != null && isMapValid()) {
      if (mAlarmDistanceCirlce != null) {
        mAlarmDistanceCirlce.remove();
      }

      CircleOptions alarmDistanceCircleOptions = new CircleOptions()
      .center(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()))
      .radius(PreferencesManager.getInstance().getDistance())
      .strokeWidth(DensitiyPixelConverter.toPixel(getActivity(), 3))
      .strokeColor(getResources().getColor(R.color.map_alarm_distance_circle_stroke))
      .fillColor(getResources().getColor(R.color.transparent));
      mAlarmDistanceCirlce = mMap.addCircle(alarmDistanceCircleOptions);

      if (m3KmCircle != null) {
        m3KmCircle.remove();
      }

      m3KmCircle = mMap.addCircle(alarmDistanceCircleOptions
          .radius(3000)
          .strokeColor(getResources().getColor(R.color.map_alarm_distance_circle_fill)));
    }
  }

  /**
   * Read by onCreateView, zoomToAppropriatePosition, the listeners and the menu, so it should be
   * set before the view is created.
   */
  public void setCurrentlyUnderTab(MapUnderTab tab) {
    mCurrentlyUnderTab = tab;
  }

  /**
   * Stores the target that zoomToAppropriatePosition uses when no selected item or notification
   * applies.
   */
  public void setUserInteractedWithMapPosition(LatLng position, float zoomLevel) {
    mUserInteractedPosition = position;
  }

  /**
   * Replaces any previous advert marker, clears the host's saved position, and switches to
   * SHOW_SELECTED_ADVERT so location updates do not move the camera away. Expects a non-null
   * advert, because zoomToSelectedAdvert reads its coordinates.
   */
  public void setSelectedAdvert(Advert advert) {
    removePreviousSelectedAdvertMarkerIfExists();

    mSelectedAdvert = advert;
    getMapEventInterface().onClearUserInteractedWithMapPosition();
    mCurrentMapMode = MapMode.SHOW_SELECTED_ADVERT;

    showSelectedAdvertOnMap();
    zoomToSelectedAdvert();
  }

  /**
   * The field is nulled, so the info window adapter and the click listener stop matching the
   * removed marker.
   */
  private void removePreviousSelectedAdvertMarkerIfExists() {
    if (mSelectedAdvertMarker != null) {
      mSelectedAdvertMarker.hideInfoWindow();
      mSelectedAdvertMarker.remove();
      mSelectedAdvertMarker = null;
    }
  }

  /**
   * The marker starts with the default icon and its window open; loadPictogramForSelectedAdvert
   * swaps the icon when the image arrives.
   */
  private void showSelectedAdvertOnMap() {
    if (isMapValid()) {
      if (mSelectedAdvert != null) {
        LatLng postion = new LatLng(mSelectedAdvert.lat, mSelectedAdvert.lng);
        MarkerOptions markerOptions = new MarkerOptions().position(postion)
            .title(mSelectedAdvert.mapTitle)
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.defaultpoi));
        mSelectedAdvertMarker = mMap.addMarker(markerOptions);
        mSelectedAdvertMarker.showInfoWindow();

        loadPictogramForSelectedAdvert();
      }
    }
  }

  /**
   * The URL joins the API base, the pictogram endpoint and the advert's icon value with no
   * separators. Both success and failure reopen the info window after setting the icon, and
   * callbacks are ignored once the fragment is out of the foreground.
   */
  private void loadPictogramForSelectedAdvert() {
    String advertPictogram = RalriLio.string(R.string.config_api_url)
        + RalriLio.string(R.string.config_api_endpoint_poi_pictogram)
        + mSelectedAdvert.icon;

    loadPictogram(advertPictogram, new ImageLoadingListener() {
      @Override
      public void onLoadingStarted(String imageUri, View view) { }

      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if (isScreenInForeground() && isMapValid()) {
          if (mSelectedAdvertMarker != null) {
            mSelectedAdvertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.defaultpoi));
            mSelectedAdvertMarker.showInfoWindow();
          }
        }
      }

      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (isScreenInForeground() && isMapValid()) {
          if (mSelectedAdvertMarker != null) {
            mSelectedAdvertMarker.setIcon(BitmapDescriptorFactory.fromBitmap(loadedImage));
            mSelectedAdvertMarker.showInfoWindow();
          }
        }
      }

      @Override
      public void onLoadingCancelled(String imageUri, View view) { }
    });
  }

  /**
   * Animated, unlike the traffi and POI zooms, and it keeps the current zoom level instead of
   * loading a saved one.
   */
  private void zoomToSelectedAdvert() {
    LatLng position = new LatLng(mSelectedAdvert.lat, mSelectedAdvert.lng);
    animateCamera(position, mCurrentZoomLevel, true);
  }

  private void zoomToSelectedTraffi() {
    animateCamera(mSelectedTraffi.getPosition(), mCurrentZoomLevel, false);
  }

  /**
   * The move waits for a global layout with a non-zero view size, because newLatLngBounds with an
   * explicit width and height needs the real map size. The listener removes itself after its first
   * successful run, and until then later layouts retry.
   */
  @SuppressWarnings("deprecation")
  private void zoomToTraffisFromNotification() {
    final LatLngBounds mapAreaToFocusOn = createMapAreaForTraffisFromNotification();
    if (mapAreaToFocusOn != null && isMapValid()) {
      getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          if (getView() != null && getView().getWidth() > 0 && getView().getHeight() > 0) {
            CameraUpdate bounds = CameraUpdateFactory.newLatLngBounds(
                mapAreaToFocusOn,
                getView().getWidth(),
                getView().getHeight(),
                DensitiyPixelConverter.toPixel(getActivity(), 32));
            mMap.moveCamera(bounds);

            // Limit maximum zoom level
            if (mMap.getCameraPosition().zoom > 15.0F) {
              mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, 15.0F));
            }
            // The resulting zoom is stored and reported as the user-interacted position, so coming
            // back to the screen keeps the same view.
            mCurrentZoomLevel = mMap.getCameraPosition().zoom;
            saveUserInteractedPosition();

            // removeGlobalOnLayoutListener is the older name of the same call, used below Jelly
            // Bean.
            if (AppUtils.isMinimumJellyBean()) {
              getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
              getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
          }
        }
      });
    } else {
      // Reached when there is no area. The notification list has already been cleared, so this
      // call falls through to the other zoom targets.
      zoomToAppropriatePosition();
    }
  }

  /**
   * Reads the notification traffis and then clears them, so any later call sees an empty list. The
   * bounds are widened to include the current or last known position and the point mirrored from
   * the traffi with the largest distance through that position. For example, position (47.0, 19.0)
   * and farthest traffi (47.2, 19.3) add (46.8, 18.7), which keeps the position at the centre of
   * the area.
   */
  private LatLngBounds createMapAreaForTraffisFromNotification() {
    ArrayList<Traffi> traffisFromNotification = TraffiManager.getInstance().getTraffisFromNotification();
    LatLngBounds mapAreaToFocusOn = TraffiHelper.getLatLngBoundsFromTraffiList(traffisFromNotification);
    // Clear traffis from notification
    TraffiManager.getInstance().clearTraffisFromNotification();

    if (mapAreaToFocusOn != null) {
      // Extend the area so that the current position stays in its center
      // If current position is null, use last know location from Config
      Location customCurrentLocation = mCurrentLocation;
      if (customCurrentLocation == null) {
        customCurrentLocation = Config.currentLocation;
      }

      if (customCurrentLocation != null) {
        mapAreaToFocusOn = mapAreaToFocusOn.including(new LatLng(customCurrentLocation.getLatitude(), customCurrentLocation.getLongitude()));
        // Furthest traffi
        Traffi availableFurthestTraffi = null;
        for (Traffi traffi : traffisFromNotification) {
          // Add furthest traffi to bounds to stay within the area even when zoomed to currentLocation
          if (availableFurthestTraffi == null || traffi.distance > availableFurthestTraffi.distance) {
            availableFurthestTraffi = traffi;
          }
        }

        if (availableFurthestTraffi != null) {
          double neededLatitude = customCurrentLocation.getLatitude() * 2 - availableFurthestTraffi.lat;
          double neededLongitude = customCurrentLocation.getLongitude() * 2 - availableFurthestTraffi.lng;
          mapAreaToFocusOn = mapAreaToFocusOn.including(new LatLng(neededLatitude, neededLongitude));
        }
      }
    }

    return mapAreaToFocusOn;
  }

  private void zoomToSelectedPoi() {
    animateCamera(mSelectedPoi.getPosition(), mCurrentZoomLevel, false);
  }

  /**
   * Called on resume, on map ready and on each camera change, so settings that failed to apply
   * earlier are retried.
   */
  private void setMapSettings() {
    applyMapSettings();
    setMyLocationEnabled(false);
    setTrafficDataEnabled(PreferencesManager.getInstance().getTrafficDataEnabled());
  }

  /**
   * As in runPoisInAreaTask, availability is checked at post time and the foreground state when
   * the runnable runs.
   */
  private void runTraffiListTask(int msDelay) {
    if (canRunTask(mTraffisTask)) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          if (isScreenInForeground()) {
            mTraffisTask = new TraffisFilteredByReportTimeUiTask();
            mTraffisTask.execute();
          }
        }
      }, msDelay);
    }
  }

  /**
   * A new run is allowed only when no task exists, the last one finished, or it was cancelled; a
   * PENDING or RUNNING task blocks it.
   */
  private boolean canRunTask(AsyncTask<?, ?, ?> task) {
    return task == null
        || task.getStatus() == AsyncTask.Status.FINISHED
        || task.isCancelled();
  }

  /**
   * Also false once the fragment is detached, because getActivity then returns null and so does
   * the cast.
   */
  private boolean isScreenInForeground() {
    return getMapEventInterface() != null && AppUtils.isScreenInForeground(getActivity(), this, AppUtils.ScreenForegroundPriority.ACTIVITY_AND_FRAGMENT);
  }

  private boolean isDeviceInLandscapeMode() {
    return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  /**
   * On the MAIN tab the follow mode is saved for handleNeedToZoomToCurrentPosition to restore, and
   * a user-interacted position is handed to the host. On both tabs the zoom is saved under the
   * current mode.
   */
  private void saveMapPositionForMapModeIfNeeded() {
    if (mCurrentMapMode == null) {
      return;
    }

    if (mCurrentlyUnderTab == MapUnderTab.MAIN) {
      if (mCurrentMapMode == MapMode.CENTER_CURRENT_LOCATION || mCurrentMapMode == MapMode.CENTER_CURRENT_LOCATION_AND_TILT) {
        PreferencesManager.getInstance().saveLastCurrentPositionMapMode(mCurrentMapMode);
      } else if (mCurrentMapMode == MapMode.USER_INTERACTS) {
        saveUserInteractedPosition();
      }
    }

    PreferencesManager.getInstance().saveLastZoomLevelByMapMode(mCurrentMapMode, mCurrentZoomLevel);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // No items are added under the POI tab.
    if (mCurrentlyUnderTab == MapUnderTab.POI) {
      return;
    }

    // Remove icons
    menu.clear();

    inflater.inflate(R.menu.menu_main_map, menu);
    // The item fields are refreshed on every inflation, so later icon updates reach the current
    // menu's items.
    initMenuItems(menu);
    updateMenuItemIconsBasedOnNightMode();
    updateMapModeMenuItem();

    super.onCreateOptionsMenu(menu, inflater);
  }

  private void initMenuItems(Menu menu) {
    if (menu == null) {
      return;
    }

    mReportMenuItem = menu.findItem(R.id.main_map_report);
    mMapModeMenuItem = menu.findItem(R.id.main_map_map_mode);
  }

  /**
   * Only the report icon depends on night mode here; updateMapModeMenuItem sets the map mode icon.
   */
  private void updateMenuItemIconsBasedOnNightMode() {
    if (mReportMenuItem == null || mMapModeMenuItem == null) { return; }

    if (PreferencesManager.getInstance().getNightMode()) {
      mReportMenuItem.setIcon(R.drawable.action_map_report_night_mode);
    } else {
      mReportMenuItem.setIcon(R.drawable.action_map_report);
    }
  }

  /**
   * Shows a follow icon, a follow-with-direction icon, or the default icon for any other mode,
   * each with a night variant. Returns early while the menu does not exist yet.
   */
  private void updateMapModeMenuItem() {
    if (mCurrentlyUnderTab != MapUnderTab.MAIN || mMapModeMenuItem == null) { return; }

    switch (mCurrentMapMode) {
    case CENTER_CURRENT_LOCATION:
      if (PreferencesManager.getInstance().getNightMode()) {
        mMapModeMenuItem.setIcon(R.drawable.action_map_mode_follow_me_night_mode);
      } else {
        mMapModeMenuItem.setIcon(R.drawable.action_map_mode_follow_me);
      }
      break;
    case CENTER_CURRENT_LOCATION_AND_TILT:
      if (PreferencesManager.getInstance().getNightMode()) {
        mMapModeMenuItem.setIcon(R.drawable.action_map_mode_follow_me_with_direction_night_mode);
      } else {
        mMapModeMenuItem.setIcon(R.drawable.action_map_mode_follow_me_with_direction);
      }
      break;
    default:
      if (PreferencesManager.getInstance().getNightMode()) {
        mMapModeMenuItem.setIcon(R.drawable.action_map_mode_default_night_mode);
      } else {
        mMapModeMenuItem.setIcon(R.drawable.action_map_mode_default);
      }
      break;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Both items still go on to the base class after being handled here.
    switch (item.getItemId()) {
    case R.id.main_map_map_mode:
      TraffiManager.getInstance().clearTraffiToShowOnMap();
      handleMapModeSelection();
      break;
    case R.id.main_map_report:
      if (isScreenInForeground()) {
        getMapEventInterface().onReportFromMap();
        // Open traffi info windows are closed when the report flow starts.
        hideInfoWindows();
      }
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * A null mode only gets the default and returns without moving the camera. Otherwise the new
   * mode's zoom is saved and updateCurrentLocation moves the camera, animated, at that zoom. For
   * example, from SHOW_SELECTED_POI the map goes to CENTER_CURRENT_LOCATION at zoom 15, while
   * toggling between the two follow modes keeps the current zoom.
   */
  private void handleMapModeSelection() {
    if (mCurrentMapMode == null) {
      mCurrentMapMode = MapMode.CENTER_CURRENT_LOCATION;
      return;
    }

    // After mapMode change, clear user interacted map position
    getMapEventInterface().onClearUserInteractedWithMapPosition();

    // Toggles between CENTER_CURRENT_LOCATION and CENTER_CURRENT_LOCATION_AND_TILT, other modes go to CENTER_CURRENT_LOCATION
    switch (mCurrentMapMode) {
    case CENTER_CURRENT_LOCATION: {
      mCurrentMapMode = MapMode.CENTER_CURRENT_LOCATION_AND_TILT;
      break;
    }
    case CENTER_CURRENT_LOCATION_AND_TILT: {
      mCurrentMapMode = MapMode.CENTER_CURRENT_LOCATION;
      break;
    }
    case USER_INTERACTS: {
      mCurrentMapMode = MapMode.CENTER_CURRENT_LOCATION;
      break;
    }
    case SHOW_SELECTED_TRAFFI: {
      mCurrentMapMode = MapMode.CENTER_CURRENT_LOCATION;
      mCurrentZoomLevel = 15.0F;
      break;
    }
    case SHOW_SELECTED_POI: {
      mCurrentMapMode = MapMode.CENTER_CURRENT_LOCATION;
      mCurrentZoomLevel = 15.0F;
      break;
    }
    case SHOW_SELECTED_ADVERT: {
      mCurrentMapMode = MapMode.CENTER_CURRENT_LOCATION;
      mCurrentZoomLevel = 15.0F;
      break;
    }
    default: {
      mCurrentMapMode = MapMode.CENTER_CURRENT_LOCATION;
      mCurrentZoomLevel = 15.0F;
      break;
    }
    }

    PreferencesManager.getInstance().saveLastZoomLevelByMapMode(mCurrentMapMode, mCurrentZoomLevel);

    updateCurrentLocation(mCurrentLocation, true);
    updateMapModeMenuItem();
    hideInfoWindows();

    getMapEventInterface().onMapModeSelected(mCurrentMapMode);
  }

  private void showTraffisOnMap() {
    // A null result returns before the diff. The existing markers stay on the map and
    // mLastReload is not updated. An empty result removes all traffi markers.
    if (mMap == null || mTraffis == null) {
      return;
    }

    if (mTraffiIdMarkersMap == null) {
      mTraffiIdMarkersMap = new HashMap<Integer, Marker>();
    }

    // Diffs by id: markers are added for ids not drawn yet and removed for drawn ids missing from
    // the new list. Existing markers are kept as they are, so a traffi whose data changed under
    // the same id keeps its old marker.
    HashMap<Integer, Integer> inputTraffiIdMarkerMap = new HashMap<Integer, Integer>();
    for (Traffi traffi : mTraffis) {
      Integer traffiId = traffi.id;

      // Used as a set; only the keys are read.
      inputTraffiIdMarkerMap.put(traffiId, traffiId);

      if (!mTraffiIdMarkersMap.containsKey(traffiId)) {
        addTraffiMarker(traffi);
      }
    }

    ArrayList<Integer> traffiIdsToDelete = new ArrayList<Integer>();
    for (Map.Entry<Integer, Marker> entry : mTraffiIdMarkersMap.entrySet()) {
      if (!inputTraffiIdMarkerMap.containsKey(entry.getKey())) {
        // Cannot delete them while iterating over a set
        traffiIdsToDelete.add(entry.getKey());
      }
    }

    for (Integer traffiId : traffiIdsToDelete) {
      Marker marker = mTraffiIdMarkersMap.get(traffiId);
      if (marker != null) {
        marker.remove();
      }
      mTraffiIdMarkersMap.remove(traffiId);
    }

    // Starts the next 15 s interval checked by reloadTraffiListForGivenTimeInterval.
    mLastReload = System.currentTimeMillis();
  }

  private void addTraffiMarker(Traffi traffi) {
    if (mMap == null) { return; }

    Marker marker = mMap.addMarker(getMarkerOptionsForTraffi(traffi, traffi.getMarkerIconResourceId()));
    mTraffiIdMarkersMap.put(traffi.id, marker);

    // The selected traffi's window is reopened whenever its marker is created on the MAIN tab.
    if (mSelectedTraffi != null && traffi.equals(mSelectedTraffi) && mCurrentlyUnderTab == MapUnderTab.MAIN) {
      // Selected is zoomed to at beginning
      marker.showInfoWindow();
    }
  }

  /**
   * Anchor 0.5, 0.5 centres the icon on the traffi's position, not at the icon's bottom edge.
   */
  private MarkerOptions getMarkerOptionsForTraffi(Traffi traffi, int markerDrawableResId) {
    return new MarkerOptions()
    .position(traffi.getPosition())
    .title(traffi.title)
    .anchor(0.5f, 0.5f)
    .icon(BitmapDescriptorFactory.fromResource(markerDrawableResId));
  }

  /**
   * Same id diff as showTraffisOnMap, but a null or empty result returns early, so the old POI
   * markers stay on the map instead of being removed.
   */
  private void showPoisInAreaOnMap() {
    if (!isMapValid() || mPoisInArea == null || mPoisInArea.isEmpty()) {
      return;
    }

    if (mPoiIdMarkersMap == null) {
      mPoiIdMarkersMap = new HashMap<Integer, Marker>();
    }

    Map<Integer, Integer> inputPoiIdMarkerMap = new HashMap<Integer, Integer>();
    for (Poi poi : mPoisInArea) {
      Integer poiId = poi.id;

      inputPoiIdMarkerMap.put(poiId, poiId);

      if (!mPoiIdMarkersMap.containsKey(poiId)) {
        addPoiMarkerForPoi(poi);
      }
    }

    List<Integer> poiIdsToDelete = new LinkedList<Integer>();
    for (Map.Entry<Integer, Marker> entry : mPoiIdMarkersMap.entrySet()) {
      if (!inputPoiIdMarkerMap.containsKey(entry.getKey())) {
        // Cannot delete them while iterating over a set
        poiIdsToDelete.add(entry.getKey());
      }
    }

    for (Integer poiId : poiIdsToDelete) {
      Marker marker = mPoiIdMarkersMap.get(poiId);
      if (marker != null) {
        marker.remove();
      }
      mPoiIdMarkersMap.remove(poiId);
    }
  }

  /**
   * The marker is added with the default icon and its pictogram is fetched afterwards.
   * updatePoiMarkerImage looks the marker up by id, so an icon that arrives after the marker was
   * removed is dropped.
   */
  private void addPoiMarkerForPoi(Poi poi) {
    if (!isMapValid()) { return; }

    Marker marker = mMap.addMarker(getMarkerOptionsForPoi(poi));
    mPoiIdMarkersMap.put(poi.id, marker);

    loadPictogramForPoi(poi);
  }

  private MarkerOptions getMarkerOptionsForPoi(Poi poi) {
    return new MarkerOptions()
    .position(poi.getPosition())
    .title(poi.poiName)
    .icon(BitmapDescriptorFactory.fromResource(R.drawable.defaultpoi));
  }

  /**
   * Failure also goes through updatePoiMarkerImage with the default icon, so the selected POI's
   * window is reopened either way.
   */
  private void loadPictogramForPoi(final Poi poi) {
    ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
      @Override
      public void onLoadingStarted(String imageUri, View view) { }

      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        updatePoiMarkerImage(poi.id, BitmapDescriptorFactory.fromResource(R.drawable.defaultpoi));
      }

      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        updatePoiMarkerImage(poi.id, BitmapDescriptorFactory.fromBitmap(loadedImage));
      }

      @Override
      public void onLoadingCancelled(String imageUri, View view) { }
    };

    String markerIconUrl = RalriLio.string(R.string.config_api_url)
        + RalriLio.string(R.string.config_api_endpoint_poi_pictogram)
        + poi.pictogram;
    loadPictogram(markerIconUrl, imageLoadingListener);
  }

  /**
   * Skipped when out of the foreground or when no POI markers are tracked.
   */
  private void updatePoiMarkerImage(int poiId, BitmapDescriptor icon) {
    if (!isScreenInForeground() || !isMapValid() || mPoiIdMarkersMap == null || mPoiIdMarkersMap.isEmpty()) { return; }

    Marker marker = mPoiIdMarkersMap.get(poiId);
    if (marker != null && icon != null) {
      marker.setIcon(icon);

      if (mSelectedPoi != null && poiId == mSelectedPoi.id && mCurrentlyUnderTab == MapUnderTab.POI) {
        // Selected is zoomed to at beginning
        marker.showInfoWindow();
      }
    }
  }

  /**
   * Loads into a NonViewAware target sized to the POI marker dimensions, so the bitmap comes back
   * only through the listener and is not bound to a view. Advert icons use the same size.
   */
  public void loadPictogram(String url, final ImageLoadingListener imageLoadingListener) {
    MarkerSizer.MarkerDimension markerDimension = MarkerSizer.getMarkerDimensionForPoi();
    ImageSize minImageSize = new ImageSize(markerDimension.width, markerDimension.height);

    DisplayImageOptions options = ImageLoaderHelper.getDefaultDisplayImageOptionsBuilder()
        .build();

    NonViewAware imageAware = new NonViewAware(minImageSize, ViewScaleType.FIT_INSIDE); // scale image to fit inside given dimensions

    ImageLoader.getInstance().displayImage(url, imageAware, options, imageLoadingListener);
  }

  /**
   * Arrives only between onResume and onStop. Cancelling a running load means its result goes to
   * onCancelled instead of onPostExecute, and canRunTask then allows the fresh load.
   */
  @Override
  public void onNewReport() {
    if (mTraffisTask != null) {
      mTraffisTask.cancel(true);
    }

    runTraffiListTask(0);
  }

  /**
   * Removes polygons for adverts that are no longer returned, then draws new ones. The list is
   * copied into a hash map only for containsKey lookups.
   */
  private synchronized void drawGeoAdvertsOnMap(List<Advert> adverts) {
    if (!isMapValid()) {
      return;
    }

    if (mAdvertPolygonMap == null) {
      mAdvertPolygonMap = new HashMap<Advert, Polygon>();
    }

    // Convert adverts to hash map
    HashMap<Advert, Advert> newAdvertsHash = new HashMap<Advert, Advert>();
    for (Advert advert : adverts) {
      newAdvertsHash.put(advert, advert);
    }

    // Remove old polygons if needed
    removeOldGeoAdvertPolylinesFromMapBasedOnNewVisibleAdverts(newAdvertsHash);

    drawAdvertPolylines(adverts);
  }

  private void removeOldGeoAdvertPolylinesFromMapBasedOnNewVisibleAdverts(HashMap<Advert, Advert> newAdverts) {
    ArrayList<Advert> advertsToDelete = new ArrayList<Advert>();
    for (Map.Entry<Advert, Polygon> entry : mAdvertPolygonMap.entrySet()) {
      if (!newAdverts.containsKey(entry.getKey())) {
        advertsToDelete.add(entry.getKey()); // Cannot delete objects while iterating over a set
      }
    }

    for (Advert advert : advertsToDelete) {
      mAdvertPolygonMap.get(advert).remove();
      mAdvertPolygonMap.remove(advert);
    }
  }

  /**
   * Below zoom 10.5 all polygons are removed. Otherwise an advert gets a polygon only when every
   * point lies strictly inside the padded visible area and it is not drawn yet; a polygon already
   * drawn stays after it leaves the view.
   */
  private void drawAdvertPolylines(List<Advert> adverts) {
    float currentZoom = mMap.getCameraPosition().zoom;
    if (currentZoom < 10.5F) {
      clearAdvertPolylines();
    } else {
      LatLngBounds visibleArea = getVisibleArea();
      for (Advert advert : adverts) {
        if (AppUtils.isValidList(advert.getPolygonLocations())) {
          // Validate advert, if any of its locations are outside the visible area, ignore it
          boolean isValidAdvert = AppUtils.isValidList(advert.getPolygonLocations());
          for (LatLng location : advert.getPolygonLocations()) {
            if (!isPositionInArea(visibleArea, location)) {
              isValidAdvert = false;
              break;
            }
          }

          if (isValidAdvert && !mAdvertPolygonMap.containsKey(advert)) {
            PolygonOptions polygonOptions = new PolygonOptions();
            for (LatLng location : advert.getPolygonLocations()) {
              polygonOptions = polygonOptions.add(location);
            }

            polygonOptions
            .strokeWidth(DensitiyPixelConverter.toPixel(getActivity(), 1))
            .strokeColor(getResources().getColor(R.color.advert_map_polygon_stroke))
            .fillColor(getResources().getColor(R.color.advert_map_polygon_fill));

            Polygon polygon = mMap.addPolygon(polygonOptions);
            mAdvertPolygonMap.put(advert, polygon);
          }
        }
      }
    }
  }

  /**
   * Keys are copied first, because removing from the map while iterating over its entry set would
   * throw.
   */
  private void clearAdvertPolylines() {
    ArrayList<Advert> advertsToDelete = new ArrayList<Advert>();
    for (Map.Entry<Advert, Polygon> entry : mAdvertPolygonMap.entrySet()) {
      advertsToDelete.add(entry.getKey());
    }

    for (Advert advert : advertsToDelete) {
      mAdvertPolygonMap.get(advert).remove();
      mAdvertPolygonMap.remove(advert);
    }
  }

  /**
   * Only traffi markers are checked; POI and advert windows are not counted.
   */
  public boolean isInfoWindowShown() {
    if (!isMapValid() || mTraffiIdMarkersMap == null || mTraffiIdMarkersMap.isEmpty()) { return false; }

    for (Map.Entry<Integer, Marker> entry : mTraffiIdMarkersMap.entrySet()) {
      Marker marker = entry.getValue();
      if (marker != null && marker.isInfoWindowShown()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Closes traffi info windows only; POI and advert windows stay open.
   */
  public void hideInfoWindows() {
    if (!isMapValid() || mTraffiIdMarkersMap == null || mTraffiIdMarkersMap.isEmpty()) { return; }

    for (Map.Entry<Integer, Marker> entry : mTraffiIdMarkersMap.entrySet()) {
      Marker marker = entry.getValue();
      if (marker != null && marker.isInfoWindowShown()) {
        marker.hideInfoWindow();
      }
    }
  }

  /**
   * Same flow as drawGeoAdvertsOnMap, with circles kept in mAdvertCircleMap.
   */
  private synchronized void drawDistanceDependentCirclesOnMap(ArrayList<Advert> adverts) {
    if (!isMapValid()) {
      return;
    }

    if (mAdvertCircleMap == null) {
      mAdvertCircleMap = new HashMap<Advert, Circle>();
    }

    // Convert to hashMap
    HashMap<Advert, Advert> newAdvertsHash = new HashMap<Advert, Advert>();
    for (Advert advert : adverts) {
      newAdvertsHash.put(advert, advert);
    }

    removeOldDistanceDependentCirclesFromMapBasedOnNewVisibleAdverts(newAdvertsHash);

    // Draw new circles
    drawAdvertCircles(adverts);
  }

  private void removeOldDistanceDependentCirclesFromMapBasedOnNewVisibleAdverts(HashMap<Advert, Advert> newAdvertsHash) {
    ArrayList<Advert> advertsToDelete = new ArrayList<Advert>();
    for (Map.Entry<Advert, Circle> entry : mAdvertCircleMap.entrySet()) {
      if (!newAdvertsHash.containsKey(entry.getKey())) {
        // Clean up previous data
        advertsToDelete.add(entry.getKey()); // Cannot delete objects while iterating over a set
      }
    }

    for (Advert advert : advertsToDelete) {
      mAdvertCircleMap.get(advert).remove();
      mAdvertCircleMap.remove(advert);
    }
  }

  /**
   * Below zoom 13 all circles are removed. Otherwise each advert whose position lies inside the
   * padded view and is not drawn yet gets a circle with the advert's distance as its radius in
   * metres. One options object is reused, and its centre and radius are overwritten for each
   * advert.
   */
  private void drawAdvertCircles(ArrayList<Advert> adverts) {
    float currentZoom = mMap.getCameraPosition().zoom;
    if (currentZoom < 13.0F) {
      clearAdvertCircles();
    } else {
      LatLngBounds visibleArea = getVisibleArea();
      CircleOptions circleOptions = new CircleOptions()
      .strokeWidth(DensitiyPixelConverter.toPixel(getActivity(), 1))
      .strokeColor(getResources().getColor(R.color.advert_map_circle_stroke))
      .fillColor(getResources().getColor(R.color.advert_map_circle_fill));
      for (Advert advert : adverts) {
        LatLng advertPosition = new LatLng(advert.lat, advert.lng);
        if (isPositionInArea(visibleArea, advertPosition) && !mAdvertCircleMap.containsKey(advert)) {
          circleOptions = circleOptions
              .center(advertPosition)
              .radius(advert.distance);

          Circle circle = mMap.addCircle(circleOptions);
          mAdvertCircleMap.put(advert, circle);
        }
      }
    }
  }

  private void clearAdvertCircles() {
    ArrayList<Advert> advertsToDelete = new ArrayList<Advert>();
    for (Map.Entry<Advert, Circle> entry : mAdvertCircleMap.entrySet()) {
      advertsToDelete.add(entry.getKey());
    }

    for (Advert advert : advertsToDelete) {
      mAdvertCircleMap.get(advert).remove();
      mAdvertCircleMap.remove(advert);
    }
  }

  /**
   * Widens the bounds by 0.05 percent of each coordinate's magnitude, always outward whatever the
   * sign. For example, a south-west latitude of 47.0 becomes 46.9765 and a north-east latitude of
   * 47.1 becomes 47.12355. The padding shrinks towards zero near the equator and the prime
   * meridian.
   */
  private LatLngBounds getVisibleArea() {
    LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
    LatLng southwest = latLngBounds.southwest;
    LatLng northeast = latLngBounds.northeast;
    LatLng southwestWithMorePadding = new LatLng(
        southwest.latitude < 0
            ? southwest.latitude * 1.0005 // Negative area, multiply by bigger number
            : southwest.latitude * 0.9995,
            southwest.longitude < 0
            ? southwest.longitude * 1.0005
            : southwest.longitude * 0.9995);
    LatLng northeastWithMorePadding = new LatLng(
        northeast.latitude < 0
        ? northeast.latitude * 0.9995
            : northeast.latitude * 1.0005,
            northeast.longitude < 0
            ? northeast.longitude * 0.9995
            : northeast.longitude * 1.0005);

    return new LatLngBounds(southwestWithMorePadding, northeastWithMorePadding);
  }

  /**
   * Uses strict comparisons, so a point exactly on an edge counts as outside.
   */
  private boolean isPositionInArea(LatLngBounds latLngBoundsArea, LatLng position) {
    return position.latitude > latLngBoundsArea.southwest.latitude
        && position.latitude < latLngBoundsArea.northeast.latitude
        && position.longitude > latLngBoundsArea.southwest.longitude
        && position.longitude < latLngBoundsArea.northeast.longitude;
  }

  /**
   * The result is stored even when out of the foreground, so a later showTraffisOnMap call uses
   * it; markers are drawn only while in the foreground.
   */
  private class TraffisFilteredByReportTimeUiTask extends TraffisFilteredByReportTimeTask {
    @Override
    protected void onPostExecute(ArrayList<Traffi> filteredTraffis) {
      super.onPostExecute(filteredTraffis);

      mTraffis = filteredTraffis;

      if (!isScreenInForeground()) { return; } // check again because of async mode

      showTraffisOnMap();
    }
  }

  /**
   * Queries the POIs inside the bounds captured at creation. Cancelling the task also calls cancel
   * on the search agent.
   */
  private class PoisInAreaTask extends AsyncTask<Void, Void, ArrayList<Poi>> {
    private PoiManager.PoiSearchAgent mSearchAgent;
    private LatLngBounds mVisibleArea;

    public PoisInAreaTask(LatLngBounds visibleArea) {
      mVisibleArea = visibleArea;
      mSearchAgent = PoiManager.getInstance().getSearchAgent();
    }

    @Override
    protected ArrayList<Poi> doInBackground(Void... params) {
      return mSearchAgent.getPoisByVisibleArea(mVisibleArea);
    }

    @Override
    protected void onPostExecute(ArrayList<Poi> pois) {
      super.onPostExecute(pois);
      if (!isScreenInForeground() || !isMapValid() || isCancelled()) { return; }

      mPoisInArea = pois;
      // The selected POI is added when it is missing, so the diff in showPoisInAreaOnMap keeps its
      // marker.
      if (mPoisInArea != null && mSelectedPoi != null && !mPoisInArea.contains(mSelectedPoi)) {
        mPoisInArea.add(mSelectedPoi);
      }

      showPoisInAreaOnMap();
    }

    @Override
    protected void onCancelled() {
      mSearchAgent.cancel();
      super.onCancelled();
    }
  }

  /**
   * Draws only in development mode and only for a non-empty list, so an empty result leaves the
   * existing circles in place.
   */
  private class DistanceDependentAdvertsUiTask extends DistanceDependentAdvertsTask {
    @Override
    protected void onPostExecute(ArrayList<Advert> advertsInCurrentLocation) {
      super.onPostExecute(advertsInCurrentLocation);
      if (!isScreenInForeground() || !AppUtils.isValidList(advertsInCurrentLocation) || !RalriLio.bool(R.bool.config_development_mode)) { return; }

      drawDistanceDependentCirclesOnMap(advertsInCurrentLocation);
    }
  }

  /**
   * Fetches geo adverts in the background; a null or empty result leaves the drawn polygons
   * unchanged.
   */
  private class GeoAdvertsTask extends AsyncTask<Void, Void, List<Advert>> {
    @Override
    protected List<Advert> doInBackground(Void... params) {
      return AdvertManager.getInstance().getGeoAdverts();
    }

    @Override
    protected void onPostExecute(List<Advert> adverts) {
      super.onPostExecute(adverts);

      if (!RalriLio.bool(R.bool.config_development_mode) || !isScreenInForeground() || !AppUtils.isValidList(adverts)) { return; }

      drawGeoAdvertsOnMap(adverts);
    }
  }
}
