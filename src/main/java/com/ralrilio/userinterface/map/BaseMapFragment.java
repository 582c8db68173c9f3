/*
 * Hosts a Google map under an overlay of custom zoom buttons. The zoom panel can be long-pressed
 * and dragged to sit on the left or right edge. onCreate requests the map asynchronously, and
 * onCreateView wraps the map view in a RelativeLayout with the inflated zoom overlay stacked on
 * top. Every map call waits on mMap, which is set in onMapReady and checked through isMapValid.
 * Zoom clicks read the camera zoom, step it by ZOOM_STEP within the bounds and animate around the
 * current center. During a drag, the container listeners record the side under the finger, and the
 * drag end re-attaches the panel on that side and saves it to preferences.
 */
package com.ralrilio.userinterface.map;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.ralrilio.R;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.userinterface.BaseActivity;
import com.ralrilio.userinterface.util.AnimationHelper;
import com.ralrilio.userinterface.view.MapZoomPanelPosition;
import com.ralrilio.util.AppUtils;
import com.ralrilio.util.Logger;

public class BaseMapFragment extends SupportMapFragment implements OnMapReadyCallback {

  /**
   * Bounds for the button steps; getDecreasedZoom returns the minimum and getIncreasedZoom the
   * maximum when the map is not ready yet.
   */
  protected static final float ZOOM_LEVEL_MAXIMUM = 20f;
  protected static final float ZOOM_LEVEL_MINIMUM = 2f;

  /**
   * Added to or taken from the camera zoom on each button click, e.g. 19.5 + 1.25 = 20.75, which
   * is then clamped to 20.
   */
  protected static final float ZOOM_STEP = 1.25f;

  private static final int ZOOM_ANIMATION_DURATION_IN_MILLIS = 350;

  /**
   * Shared by every fade of the panel and of the four side hints.
   */
  private static final int ZOOM_PANEL_INDICATOR_FADE_IN_OUT_DURATION_IN_MILLIS = 250;

  /**
   * Edge containers for the panel; showZoomPanelOnAppropriateSide empties both and adds mZoomPanel
   * to just one of them.
   */
  private LinearLayout mZoomPanelLeftContainer;
  private LinearLayout mZoomPanelRightContainer;

  private LinearLayout mZoomPanel;

  /**
   * Drop-target hints shown on both sides during a drag; the Active pair highlights the side
   * currently under the drag.
   */
  private LinearLayout mZoomPanelLeftIndicator;
  private LinearLayout mZoomPanelRightIndicator;

  private LinearLayout mZoomPanelLeftIndicatorActive;
  private LinearLayout mZoomPanelRightIndicatorActive;

  private View mZoomIn;
  private View mZoomOut;

  /**
   * Root of the inflated overlay that holds all the zoom views; onCreateView lays it over the map.
   */
  private View mZoomRootView;

  /**
   * Side the panel sits on. It is loaded from preferences when the view is built, changed by drag
   * location events and saved back each time the panel is placed.
   */
  private MapZoomPanelPosition mCurrentZoomPanelPosition;

  /**
   * Null until onMapReady runs; subclasses should check isMapValid before using it.
   */
  protected GoogleMap mMap;

  /**
   * Does nothing before the map is ready. A missing raw style resource throws NotFoundException,
   * which is only logged, so the map keeps its default style.
   */
  protected void applyMapSettings() {
    if (!isMapValid()) {
      return;
    }

    // Casts the host to BaseActivity; the my-location layer is turned on only when location
    // permission is granted.
    if (((BaseActivity) getActivity()).isLocationPermissionGranted()) {
      mMap.setMyLocationEnabled(true);
    }

    mMap.getUiSettings().setCompassEnabled(false);
    mMap.getUiSettings().setTiltGesturesEnabled(true);
    mMap.getUiSettings().setZoomControlsEnabled(false);

    // Set map style for night mode
    try {
      if (PreferencesManager.getInstance().getNightMode()) {
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.map_style_night_mode));
      }
    } catch (Resources.NotFoundException ex) {
      Logger.error(ex.getMessage());
    }
  }

  protected void setMyLocationEnabled(boolean enabled) {
    if (isMapValid()) {
      mMap.getUiSettings().setMyLocationButtonEnabled(enabled);
    }
  }

  public void setTrafficDataEnabled(boolean enabled) {
    if (isMapValid()) {
      mMap.setTrafficEnabled(enabled);
    }
  }

  /**
   * getMapAsync calls onMapReady later, so mMap is still null for any code that runs before that
   * callback.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getMapAsync(this);
  }

  /**
   * The superclass map view is added first and the zoom overlay second, so the overlay draws on
   * top. The zoom views must be inflated before the saved side is read and the panel placed, and
   * listeners are attached last.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Custom zoom layout is placed over the map
    RelativeLayout rootView = new RelativeLayout(getActivity());

    RelativeLayout.LayoutParams mapLayoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT);
    View mapLayout = super.onCreateView(inflater, container, savedInstanceState);
    rootView.addView(mapLayout, mapLayoutParams);

    initZoomInOutLayout();
    getSavedZoomPanelPosition();
    showZoomPanelOnAppropriateSide();
    setViewListeners();

    RelativeLayout.LayoutParams zoomLayoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT);
    rootView.addView(mZoomRootView, zoomLayoutParams);

    return rootView;
  }

  /**
   * Settings are applied here and not in onCreate because mMap is only available from this point.
   */
  @Override
  public void onMapReady(GoogleMap googleMap) {
    mMap = googleMap;

    applyMapSettings();
    setMyLocationEnabled(true);
  }

  /**
   * Inflated with a null parent, so the layout params passed to addView in onCreateView decide its
   * size.
   */
  private void initZoomInOutLayout() {
    mZoomRootView = getActivity().getLayoutInflater().inflate(R.layout.overlay_map_zoom_in_out, null);

    mZoomPanelLeftContainer = (LinearLayout) mZoomRootView.findViewById(R.id.map_zoom_panel_left_container);
    mZoomPanelRightContainer = (LinearLayout) mZoomRootView.findViewById(R.id.map_zoom_panel_right_container);

    mZoomPanel = (LinearLayout) mZoomRootView.findViewById(R.id.map_zoom_panel);

    mZoomPanelLeftIndicator = (LinearLayout) mZoomRootView.findViewById(R.id.map_zoom_panel_left_indicator);
    mZoomPanelRightIndicator = (LinearLayout) mZoomRootView.findViewById(R.id.map_zoom_panel_right_indicator);

    mZoomPanelLeftIndicatorActive = (LinearLayout) mZoomRootView.findViewById(R.id.map_zoom_panel_left_indicator_active);
    mZoomPanelRightIndicatorActive = (LinearLayout) mZoomRootView.findViewById(R.id.map_zoom_panel_right_indicator_active);

    mZoomIn = mZoomRootView.findViewById(R.id.map_zoom_in);
    mZoomOut = mZoomRootView.findViewById(R.id.map_zoom_out);
  }

  private void getSavedZoomPanelPosition() {
    mCurrentZoomPanelPosition = PreferencesManager.getInstance().getMapZoomPanelPosition();
  }

  /**
   * Hides the drag hints, detaches the panel and adds it to the container for the current side;
   * any value other than RIGHT places it on the left. The fade-in restores the panel that
   * ACTION_DRAG_STARTED made invisible, and the side is saved to preferences.
   */
  private void showZoomPanelOnAppropriateSide() {
    hideIndicators();

    // Both containers are cleared because a view can have only one parent, and addView throws if
    // the panel is still attached elsewhere.
    mZoomPanelLeftContainer.removeAllViews();
    mZoomPanelRightContainer.removeAllViews();

    if (mCurrentZoomPanelPosition == MapZoomPanelPosition.RIGHT) {
      mZoomPanelRightContainer.addView(mZoomPanel);
    } else {
      mZoomPanelLeftContainer.addView(mZoomPanel);
    }

    AnimationHelper.fadeIn(mZoomPanel, ZOOM_PANEL_INDICATOR_FADE_IN_OUT_DURATION_IN_MILLIS);
    PreferencesManager.getInstance().saveMapZoomPanelPosition(mCurrentZoomPanelPosition);
  }

  /**
   * From Ice Cream Sandwich on, the hints fade out. On older versions the drag listeners are never
   * set, so the hints are simply removed from the layout.
   */
  private void hideIndicators() {
    if (AppUtils.isMinimumIceCreamSandwich()) {
      hideZoomPanelActiveIndicators();
      hideZoomPanelIndicators();
    } else {
      // Below Ice Cream Sandwich, just hide without animation
      mZoomPanelLeftIndicator.setVisibility(View.GONE);
      mZoomPanelLeftIndicatorActive.setVisibility(View.GONE);

      mZoomPanelRightIndicator.setVisibility(View.GONE);
      mZoomPanelRightIndicatorActive.setVisibility(View.GONE);
    }
  }

  /**
   * Hints that are already GONE are skipped, so no fade runs on a view that is already hidden.
   */
  private void hideZoomPanelActiveIndicators() {
    if (mZoomPanelLeftIndicatorActive.getVisibility() != View.GONE) {
      AnimationHelper.fadeOut(getActivity(), this,
          mZoomPanelLeftIndicatorActive,
          AnimationHelper.ViewInVisibilityType.GONE, ZOOM_PANEL_INDICATOR_FADE_IN_OUT_DURATION_IN_MILLIS);
    }

    if (mZoomPanelRightIndicatorActive.getVisibility() != View.GONE) {
      AnimationHelper.fadeOut(getActivity(), this,
          mZoomPanelRightIndicatorActive,
          AnimationHelper.ViewInVisibilityType.GONE, ZOOM_PANEL_INDICATOR_FADE_IN_OUT_DURATION_IN_MILLIS);
    }
  }

  /**
   * Runs again after each drag ends, because the drag end clears the panel's drag listener; each
   * call replaces the earlier listeners. The touch listeners call the onMapOverlayTouch hook and
   * return false, so they do not consume the event.
   */
  private void setViewListeners() {
    setZoomInListener();
    setZoomOutListener();

    mZoomPanelLeftContainer.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        onMapOverlayTouch(motionEvent);

        return false;
      }
    });
    mZoomPanelRightContainer.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        onMapOverlayTouch(motionEvent);

        return false;
      }
    });

    // Drag and drop is only wired from Ice Cream Sandwich on, which matches the @TargetApi marks
    // on the drag methods.
    if (AppUtils.isMinimumIceCreamSandwich()) {
      setZoomPanelLongClickListener();
      setZoomPanelDragListener();
      setZoomPanelLeftPositionDetectListeners();
      setZoomPanelRightPositionDetectListener();
      setZoomInDragStartListener();
      setZoomOutDragStartListener();
    }
  }

  private void setZoomInListener() {
    mZoomIn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        float increasedZoom = getIncreasedZoom();

        onZoomLevelChanged(increasedZoom);
      }
    });
  }

  /**
   * Adds ZOOM_STEP to the camera zoom and caps the result at ZOOM_LEVEL_MAXIMUM: 12 gives 13.25,
   * and 19 gives 20 rather than 20.25.
   */
  private float getIncreasedZoom() {
    if (!isMapValid()) {
      return ZOOM_LEVEL_MAXIMUM;
    }

    float currentZoom = mMap.getCameraPosition().zoom;
    float newZoom = currentZoom + ZOOM_STEP;
    if (Float.compare(newZoom, ZOOM_LEVEL_MAXIMUM) > 0) {
      newZoom = ZOOM_LEVEL_MAXIMUM;
    }

    return newZoom;
  }

  private void setZoomOutListener() {
    mZoomOut.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        float decreasedZoom = getDecreasedZoom();

        onZoomLevelChanged(decreasedZoom);
      }
    });
  }

  /**
   * Takes ZOOM_STEP from the camera zoom and floors the result at ZOOM_LEVEL_MINIMUM: 10 gives
   * 8.75, and 3 gives 2 rather than 1.75.
   */
  private float getDecreasedZoom() {
    if (!isMapValid()) {
      return ZOOM_LEVEL_MINIMUM;
    }

    float currentZoom = mMap.getCameraPosition().zoom;
    float newZoom = currentZoom - ZOOM_STEP;
    if (Float.compare(newZoom, ZOOM_LEVEL_MINIMUM) < 0) {
      newZoom = ZOOM_LEVEL_MINIMUM;
    }

    return newZoom;
  }

  /**
   * Returns false, so the long click is not consumed after the drag has started.
   */
  private void setZoomPanelLongClickListener() {
    mZoomPanel.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        startZoomPanelDrag();

        return false;
      }
    });
  }

  /**
   * The panel serves as both the drag shadow and the local state. Drag events then reach the
   * listeners on the panel and on both containers, and both side hints fade in as drop targets.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void startZoomPanelDrag() {
    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(mZoomPanel);
    mZoomPanel.startDrag(null, shadowBuilder, mZoomPanel, 0);

    showZoomPanelIndicators();
  }

  /**
   * ACTION_DRAG_STARTED hides the real panel so that only the shadow moves. ACTION_DRAG_ENDED
   * removes this listener, places the panel on the last recorded side and re-registers all
   * listeners, including this one. Returning true keeps the panel receiving drag events.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void setZoomPanelDragListener() {
    mZoomPanel.setOnDragListener(new View.OnDragListener() {
      @Override
      public boolean onDrag(View view, DragEvent dragEvent) {
        switch (dragEvent.getAction()) {
          case DragEvent.ACTION_DRAG_STARTED:
            mZoomPanel.setVisibility(View.INVISIBLE);
            break;
          case DragEvent.ACTION_DRAG_ENDED:
            mZoomPanel.setOnDragListener(null);

            showZoomPanelOnAppropriateSide();
            setViewListeners();

            break;
          // While the drag is over the panel itself, the recorded side stays as it is and only
          // that side's active hint is refreshed.
          case DragEvent.ACTION_DRAG_LOCATION:
            if (mCurrentZoomPanelPosition == MapZoomPanelPosition.RIGHT) {
              mCurrentZoomPanelPosition = MapZoomPanelPosition.RIGHT;
              showZoomPanelRightActiveIndicator();
            } else {
              mCurrentZoomPanelPosition = MapZoomPanelPosition.LEFT;
              showZoomPanelLeftActiveIndicator();
            }

            break;
          default:
            break;
        }

        return true;
      }
    });
  }

  /**
   * Only hints that are not already VISIBLE are faded in, so repeated drags do not restart their
   * animation.
   */
  private void showZoomPanelIndicators() {
    if (mZoomPanelLeftIndicator.getVisibility() != View.VISIBLE) {
      AnimationHelper.fadeIn(mZoomPanelLeftIndicator, ZOOM_PANEL_INDICATOR_FADE_IN_OUT_DURATION_IN_MILLIS);
    }
    if (mZoomPanelRightIndicator.getVisibility() != View.VISIBLE) {
      AnimationHelper.fadeIn(mZoomPanelRightIndicator, ZOOM_PANEL_INDICATOR_FADE_IN_OUT_DURATION_IN_MILLIS);
    }
  }

  private void hideZoomPanelIndicators() {
    if (mZoomPanelLeftIndicator.getVisibility() == View.VISIBLE) {
      AnimationHelper.fadeOut(getActivity(), this,
          mZoomPanelLeftIndicator,
          AnimationHelper.ViewInVisibilityType.GONE, ZOOM_PANEL_INDICATOR_FADE_IN_OUT_DURATION_IN_MILLIS);
    }
    if (mZoomPanelRightIndicator.getVisibility() == View.VISIBLE) {
      AnimationHelper.fadeOut(getActivity(), this,
          mZoomPanelRightIndicator,
          AnimationHelper.ViewInVisibilityType.GONE, ZOOM_PANEL_INDICATOR_FADE_IN_OUT_DURATION_IN_MILLIS);
    }
  }

  /**
   * Any drag movement over the left container makes LEFT the side the panel will land on.
   * Returning true keeps this container receiving the drag's location events.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void setZoomPanelLeftPositionDetectListeners() {
    mZoomPanelLeftContainer.setOnDragListener(new View.OnDragListener() {
      @Override
      public boolean onDrag(View view, DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
          mCurrentZoomPanelPosition = MapZoomPanelPosition.LEFT;

          showZoomPanelLeftActiveIndicator();
        }

        return true;
      }
    });
  }

  /**
   * Highlights the left target and fades out the right highlight, so only one side looks active at
   * a time.
   */
  private void showZoomPanelLeftActiveIndicator() {
    if (mZoomPanelLeftIndicatorActive.getVisibility() != View.VISIBLE) {
      AnimationHelper.fadeIn(mZoomPanelLeftIndicatorActive, ZOOM_PANEL_INDICATOR_FADE_IN_OUT_DURATION_IN_MILLIS);
    }

    if (mZoomPanelRightIndicatorActive.getVisibility() != View.GONE) {
      AnimationHelper.fadeOut(getActivity(), this,
          mZoomPanelRightIndicatorActive,
          AnimationHelper.ViewInVisibilityType.GONE, ZOOM_PANEL_INDICATOR_FADE_IN_OUT_DURATION_IN_MILLIS);
    }
  }

  /**
   * Mirrors the left listener: movement over the right container records RIGHT and highlights that
   * side.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void setZoomPanelRightPositionDetectListener() {
    mZoomPanelRightContainer.setOnDragListener(new View.OnDragListener() {
      @Override
      public boolean onDrag(View view, DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
          mCurrentZoomPanelPosition = MapZoomPanelPosition.RIGHT;

          showZoomPanelRightActiveIndicator();
        }

        return true;
      }
    });
  }

  private void showZoomPanelRightActiveIndicator() {
    if (mZoomPanelRightIndicatorActive.getVisibility() != View.VISIBLE) {
      AnimationHelper.fadeIn(mZoomPanelRightIndicatorActive, ZOOM_PANEL_INDICATOR_FADE_IN_OUT_DURATION_IN_MILLIS);
    }

    if (mZoomPanelLeftIndicatorActive.getVisibility() != View.GONE) {
      AnimationHelper.fadeOut(getActivity(), this,
          mZoomPanelLeftIndicatorActive,
          AnimationHelper.ViewInVisibilityType.GONE, ZOOM_PANEL_INDICATOR_FADE_IN_OUT_DURATION_IN_MILLIS);
    }
  }

  /**
   * Long-pressing either zoom button starts the same panel drag as long-pressing the panel itself.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void setZoomInDragStartListener() {
    mZoomIn.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        startZoomPanelDrag();

        return false;
      }
    });
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void setZoomOutDragStartListener() {
    mZoomOut.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        startZoomPanelDrag();

        return false;
      }
    });
  }

  protected boolean isMapFragmentVisible() {
    return isVisible();
  }

  /**
   * Every map operation in this class returns early, or returns a fallback value, while this is
   * false.
   */
  protected boolean isMapValid() {
    return mMap != null;
  }

  /**
   * Moves camera to target with specified zoom level, without duration (instantly).
   *
   * @param target to center camera on.
   * @param zoomLevel specified zoom level.
   * @param animate passed on; without duration camera is always moved instantly.
   */
  protected void animateCamera(LatLng target, float zoomLevel, boolean animate) {
    animateCamera(target, zoomLevel, animate, /*noDuration*/-1);
  }

  /**
   * Builds a center-and-zoom update, then leaves the choice between moving and animating to the
   * CameraUpdate overload.
   */
  protected void animateCamera(LatLng target, float zoomLevel, boolean animate, int durationInMillis) {
    if (!isMapValid()) {
      return;
    }

    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(target, zoomLevel);

    animateCamera(update, animate, durationInMillis);
  }

  /**
   * Animates camera if requested and duration is non-negative, otherwise moves it instantly.
   */
  protected void animateCamera(CameraUpdate update, boolean animate, int durationInMillis) {
    if (!isMapValid() || (update == null)) {
      return;
    }

    // A negative duration, such as the -1 passed by the three-argument overload, forces moveCamera
    // even when animate is true.
    boolean instantly = (!animate || (durationInMillis < 0));
    if (instantly) {
      mMap.moveCamera(update);
    } else { // Animated
      // No callback is passed, so the animation's completion or cancellation is not reported.
      mMap.animateCamera(update, durationInMillis, null);
    }
  }

  /**
   * Keeps the current camera target and changes only the zoom, animated over
   * ZOOM_ANIMATION_DURATION_IN_MILLIS.
   */
  protected void onZoomLevelChanged(float newZoomLevel) {
    if (!isMapValid()) {
      return;
    }

    // While changing zoom level, camera center will stay in its place
    CameraPosition currentCameraPosition = mMap.getCameraPosition();
    LatLng cameraCenter = currentCameraPosition.target;

    animateCamera(cameraCenter, newZoomLevel, /*animate*/true, ZOOM_ANIMATION_DURATION_IN_MILLIS);
  }

  /**
   * Intercepted when user touches zoom panel container.
   *
   * @param event Motion event with touch details.
   */
  protected void onMapOverlayTouch(MotionEvent event) {
  }

}
