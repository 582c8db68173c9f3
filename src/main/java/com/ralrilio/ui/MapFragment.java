/*
 * Shows traffic reports and points of interest on a map view borrowed from the hosting
 * MainActivity. Data arrives through background tasks whose onPostExecute callbacks run on the UI
 * thread. onResume starts a report fetch and a POI layer list fetch. Reports are filtered by time
 * and drawn by drawToMap into four marker overlays. Each layer name starts a per-layer POI fetch
 * and then a layer image download, and the shared counter imageOnLoad holds lazy loading back
 * until all of that work has finished. A one-second handler loop refetches reports while the view
 * exists.
 */
package com.ralrilio.ui;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.ralrilio.ApplicationObjectClass;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.bl.DownloadPoiImageForLayerTask;
import com.ralrilio.bl.DownloadPoiImagesTask;
import com.ralrilio.bl.GetPoiLayersListTask;
import com.ralrilio.bl.GetPoiListByLayerTask;
import com.ralrilio.bl.GetTraffiListTask;
import com.ralrilio.bo.Poi;
import com.ralrilio.bo.PoiItemizedManagedOverlay;
import com.ralrilio.bo.PoiItemizedOverlay;
import com.ralrilio.bo.PoiListByLayer;
import com.ralrilio.bo.TabStates;
import com.ralrilio.bo.Traffi;
import com.ralrilio.bo.TraffiItemizedOverlay;
import com.ralrilio.overlaymanager.ManagedOverlay;
import com.ralrilio.overlaymanager.ManagedOverlayItem;
import com.ralrilio.overlaymanager.OverlayManager;
import com.ralrilio.overlaymanager.lazyload.LazyLoadCallback;
import com.ralrilio.overlaymanager.lazyload.LazyLoadException;
import com.ralrilio.overlaymanager.lazyload.LazyLoadListener;
import com.ralrilio.util.ErrorHelper;
import com.ralrilio.util.MarkerSizer;
import com.ralrilio.util.TraffiHelper;
import com.ralrilio.util.TraffiLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MapFragment extends Fragment
{

	/**
	 * Obtained from MainActivity in onActivityCreated rather than created here; this fragment only
	 * attaches it to mapContainer and detaches it again in onDestroyView.
	 */
	protected MapView mapView;

	protected ViewGroup mapContainer;

	/**
	 * Cleared before each report fetch, filled in GetTraffiListTaskPublish.onPostExecute with
	 * time-filtered items, and read by drawToMap.
	 */
	private ArrayList<Traffi> mListArrayTraffi = new ArrayList<Traffi>();

	/**
	 * Grows by one entry per layer whose image and POIs both arrived; createOverlayWithLazyLoading
	 * builds an overlay for every entry in it.
	 */
	private ArrayList<PoiListByLayer> mListArrayPoiLayers = new ArrayList<PoiListByLayer>();

	private GetTraffiListTaskPublish mGetTraffiListTask;

	private GetPoiLayersListTaskPublish mGetPoiLayersListTask;

	/**
	 * Static, so every instance of this fragment shares it; each onActivityCreated replaces it
	 * with a manager bound to the current mapView.
	 */
	static OverlayManager overlayManager;

	/**
	 * After createOverlayWithLazyLoading returns, this holds the overlay created for the last
	 * layer in mListArrayPoiLayers.
	 */
	public PoiItemizedManagedOverlay poiOverlay;

	private View mView;

	public Handler mReportSyncHandler;

	/**
	 * Once set, later task failures show no further error; no shown code resets it, so errors are
	 * reported at most once per fragment instance.
	 */
	private boolean isErrorShown;

	/**
	 * Spinner image placed in the map container's top-right corner and handed to each POI overlay
	 * to animate during lazy loads.
	 */
	ImageView loaderanim;

	private Handler mHandler;

	/**
	 * Counts layer requests still in progress: incremented once per layer name and decremented
	 * exactly once on each path that ends that layer's work.
	 */
	private int imageOnLoad = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{

		// Page views are logged as "/Map" only when the activity's tab state is MAP; every other
		// state counts as the POI detail map.
		if (((MainActivity) getActivity()).mTabState == TabStates.MAP) {
			((MainActivity) getActivity()).tracker.trackPageView("/Map");
		} else {
			((MainActivity) getActivity()).tracker.trackPageView("/POIDetailMap");
		}

		// (Re)Inflate the layout
		mView = inflater.inflate(R.layout.activity_browser, container, false);

		// Initiate the map view container
		mapContainer = (ViewGroup) mView
				.findViewById(R.color.widget_traffi_count_background);
		if (mView == null) {
			TraffiLogger.debug("root is null!");
		}

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		/**
		 * Initiate map.
		 */
		// Recycle MapView object from parent Activity
		MainActivity main = (MainActivity) getActivity();
		// The activity's MapView is reused, so it must not still have a parent here; onDestroyView
		// removes it from the old container so this addView can succeed.
		mapView = main.getMapView();
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);

		// Add our new MapView to container
		mapContainer.addView(mapView);

		loaderanim = new ImageView(ApplicationObjectClass.getAppContext());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		Resources r = getResources();
		// Converts 30 density-independent pixels to physical pixels; at a display density of 2.0
		// the spinner becomes 60 by 60 pixels.
		lp.width = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics()));
		lp.height = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics()));
		mapContainer.addView(loaderanim, lp);

		// Must run before onResume, because the task callbacks and the lazy-load code all call
		// populate or create overlays on this manager.
		overlayManager = new OverlayManager(ApplicationObjectClass.getAppContext(), mapView);

		/**
		 * Creates a Handler that checks every second for a new report and
		 * reloads the traffi list.
		 */
		mReportSyncHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg)
			{
				// sendEmptyMessageDelayed carries no data bundle, so getInt returns the default 0
				// and the loop keeps running. The stop message sent by onDestroyView puts 1 under
				// "what", which skips the reschedule and ends the loop.
				int sentInt = msg.getData().getInt("what");
				if (sentInt == 0) {
					// The flag is cleared before fetching, so one new report triggers at most one
					// refetch, and a refetch is skipped if one is already running.
					if (Config.isNewReportMap) {
						Config.isNewReportMap = false;
						if (mGetTraffiListTask == null
								|| mGetTraffiListTask.getStatus()
										.compareTo(AsyncTask.Status.RUNNING) != 0) {
							mListArrayTraffi.clear();
							TraffiLogger.debug("MapFragment getTraffiList");
							mGetTraffiListTask = new GetTraffiListTaskPublish();
							mGetTraffiListTask.execute();
						}
					}
					// Reschedules itself one second later, which is what turns this callback into
					// a polling loop.
					mReportSyncHandler.sendEmptyMessageDelayed(0, 1000);

				}
				return true;
			}
		});

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A task is started again only when none exists or the previous one is not RUNNING. The
		// list is cleared first so results are not appended to stale reports.
		if (mGetTraffiListTask == null
				|| mGetTraffiListTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0) {
			mListArrayTraffi.clear();
			TraffiLogger.debug("MapFragment getTraffiList");
			mGetTraffiListTask = new GetTraffiListTaskPublish();
			mGetTraffiListTask.execute();
			// Clears the new-report flag because the fetch just started already covers it, which
			// keeps the polling loop from fetching twice.
			Config.isNewReportMap = false;
		}

		if (mGetPoiLayersListTask == null
				|| mGetPoiLayersListTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0) {
			mListArrayPoiLayers.clear();
			TraffiLogger.debug("MapFragment getPoiList");
			mGetPoiLayersListTask = new GetPoiLayersListTaskPublish();
			mGetPoiLayersListTask.execute();
		}
		// Starts the polling loop; every resume posts one more delayed message.
		mReportSyncHandler.sendEmptyMessageDelayed(0, 1000);

	}

	/**
	 * Unbind drawable and clean used memory.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if (mReportSyncHandler != null) {
			// Both the loop's empty messages and the stop message have a Message.what of 0, so
			// this removes any pending tick before the stop message is queued.
			mReportSyncHandler.removeMessages(0);
			Message msg = new Message();
			Bundle params = new Bundle();
			params.putInt("what", 1);
			msg.setData(params);
			mReportSyncHandler.sendMessage(msg);
		}

		// Detaches every child of the container, including the shared MapView and the spinner, so
		// the next onActivityCreated can add them to a new container.
		unbindDrawables(mapContainer);
		System.gc();
	}

	/**
	 * Unbinding the map drawable method.
	 * 
	 * @param view
	 */
	private void unbindDrawables(View view)
	{
		// Clearing the drawable callback stops the background drawable from keeping a reference to
		// its view.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		// AdapterView does not support removeAllViews and throws UnsupportedOperationException, so
		// adapter views are neither recursed into nor emptied.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	public void invokeLazyLoad()
	{
		overlayManager.invokeOverLays();
	}

	public void createOverlayWithLazyLoading(boolean invoke)
	{
		if (isAdded()) {
			// Rebuilds an overlay for every layer collected so far, so each call adds a new
			// overlay for each stored layer through the overlay manager.
			for (final PoiListByLayer poiLayer : mListArrayPoiLayers) {
				DisplayMetrics metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay()
						.getMetrics(metrics);
				if (poiLayer.layerImage != null) {

					Drawable d = new BitmapDrawable(ApplicationObjectClass
							.getAppContext().getResources(), poiLayer.layerImage);
					// Layer images are scaled by density: 0.4 for low, 0.8 for medium and 1.3 for
					// any other density. The built-in fallback drawable uses 0.3 for low and 0.6
					// otherwise.
					if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
						poiOverlay = overlayManager
								.createPoiOverlay(MarkerSizer.getCustomMarker(
										(float) 0.4, (float) 0.4, d), mapView);

					} else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
						poiOverlay = overlayManager
								.createPoiOverlay(MarkerSizer.getCustomMarker(
										(float) 0.8, (float) 0.8, d), mapView);

					} else {

						poiOverlay = overlayManager
								.createPoiOverlay(MarkerSizer.getCustomMarker(
										(float) 1.3, (float) 1.3, d), mapView);

					}

				} else {
					Drawable d = ApplicationObjectClass.getAppContext()
							.getResources()
							.getDrawable(R.drawable.abc_menu_dropdown_panel_holo_dark);
					if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
						poiOverlay = overlayManager
								.createPoiOverlay(MarkerSizer.getCustomMarker(
										(float) 0.3, (float) 0.3, d), mapView);

					} else {
						poiOverlay = overlayManager
								.createPoiOverlay(MarkerSizer.getCustomMarker(
										(float) 0.6, (float) 0.6, d), mapView);

					}

				}

				// Captured as a final local so the lazy-load callback below reads this layer's POI
				// list, not whichever layer the loop reaches later.
				final ArrayList<Poi> pois = poiLayer.pois;
				poiOverlay
						.enableLazyLoadAnimation(loaderanim);
				poiOverlay.setLazyLoadCallback(new LazyLoadCallback() {

					@Override
					public List<ManagedOverlayItem> lazyload(GeoPoint topLeft,
							GeoPoint bottomRight, ManagedOverlay overlay)
							throws LazyLoadException
					{
						// Collect the visible POIs of this layer inside the given bounding box
						List<ManagedOverlayItem> items = new LinkedList<ManagedOverlayItem>();
						try
						{
							GeoPoint point;
							// Only POIs flagged showOnMap are candidates. Coordinates are
							// converted to integer microdegrees, so a latitude of 47.5 becomes
							// 47500000, and the cast truncates any digits beyond the sixth decimal
							// place.
							for (Poi poiItem : pois) {
								if (poiItem.showOnMap) {
									point = new GeoPoint(
											(int) (poiItem.lat * 1E6),
											(int) (poiItem.lng * 1E6));

									// The overlay's current zoom level is passed through;
									// findMarker rejects every point below zoom 13, so lazily
									// loaded POIs appear only when zoomed in.
									if (findMarker(topLeft, bottomRight,
											overlay.getZoomlevel(), point)) {
										ManagedOverlayItem newOverlayItem = new ManagedOverlayItem(
												point, poiItem.poiName,
												poiItem.poiDesc);
										items.add(newOverlayItem);
									}
								}

							}
							
							// Waits one second before handing the items back; an interrupted sleep
							// lands in the catch below.
							TimeUnit.SECONDS.sleep(1);

							return items;
						} catch (Exception e)
						{
							// Any failure, including the interrupted sleep, reaches the overlay as
							// a LazyLoadException carrying only the original message.
							throw new LazyLoadException(e.getMessage());
						}
					}
				});
				if (invoke) {
					// Only the call made once all layers have finished loading passes true. Calls
					// made while images are still arriving only build the overlays and leave
					// loading to the map's own triggers.
					poiOverlay.invokeLazyLoad(100);
				}

				// The listener only records when a load begins; success and error are ignored, so
				// failed lazy loads show nothing to the user.
				poiOverlay.setLazyLoadListener(new LazyLoadListener() {
					long debug_lazyload_runtime;

					@Override
					public void onBegin(ManagedOverlay overlay)
					{
						debug_lazyload_runtime = System.currentTimeMillis();
					}

					@Override
					public void onSuccess(ManagedOverlay overlay)
					{
					}

					@Override
					public void onError(LazyLoadException exception,
							ManagedOverlay overlay)
					{
					}
				});

			}
			// Runs once after all layer overlays are created so the manager shows them together.
			overlayManager.populate();

		} else {
			TraffiLogger.debug("MapFragment not added!");

		}

	}


	public void drawToMap()
	{
		TraffiLogger.debug("Drawing traffis to map!");
		if (isAdded()) {
			List<Overlay> mapOverlays = mapView.getOverlays();
			// First overlay is always the MyLocation overlay.
			if (mapOverlays != null && (MainActivity) getActivity() != null) {
				mapOverlays.clear();
				mapOverlays.add(((MainActivity) getActivity())
						.getMyLocationOverlay());
			}
			Drawable d_police = ApplicationObjectClass.getAppContext()
					.getResources().getDrawable(
					R.drawable.action_reload_night_mode);
			// Four report overlays are built, one per marker image, all scaled by 0.8 regardless
			// of screen density.
			TraffiItemizedOverlay itemizedOverlay_police = new TraffiItemizedOverlay(
					MarkerSizer.getCustomMarker((float) 0.8,
							(float) 0.8,
							d_police), mapView);

			Drawable d_user = ApplicationObjectClass.getAppContext()
					.getResources()
					.getDrawable(
							R.drawable.action_map_mode_follow_me_with_direction_night_mode);
			TraffiItemizedOverlay itemizedOverlay_user = new TraffiItemizedOverlay(
					MarkerSizer.getCustomMarker((float) 0.8,
							(float) 0.8,
							d_user), mapView);

			Drawable d_fix = ApplicationObjectClass.getAppContext()
					.getResources().getDrawable(
					R.drawable.action_map_report_night_mode);
			TraffiItemizedOverlay itemizedOverlay_fix = new TraffiItemizedOverlay(
					MarkerSizer.getCustomMarker((float) 0.8,
							(float) 0.8,
							d_fix), mapView);

			Drawable d_kpm = ApplicationObjectClass.getAppContext()
					.getResources().getDrawable(
					R.drawable.action_reload);
			TraffiItemizedOverlay itemizedOverlay_kpm = new TraffiItemizedOverlay(
					MarkerSizer.getCustomMarker((float) 0.8,
							(float) 0.8,
							d_kpm), mapView);
			GeoPoint point;
			OverlayItem overlayItem;
			// Iterates the time-filtered reports; an empty list still runs the code above, which
			// removes all earlier report markers.
			for (Traffi traffiItem : mListArrayTraffi) {
				point = new GeoPoint((int) (traffiItem.lat * 1E6),
						(int) (traffiItem.lng * 1E6));

				String timeText = "";
				// Fix reports always go to the fix overlay, with the localized fix title as
				// snippet plus the description on a new line when it is not empty.
				if (traffiItem.fix) {
					timeText = getResources().getString(
							R.string.str_browser_fix_report_title);
					if (!traffiItem.descr.equals("")) {
						timeText += "\n" + traffiItem.descr;
					}
					overlayItem = new OverlayItem(point, traffiItem.title,
							timeText);
					itemizedOverlay_fix.addOverlay(overlayItem);

				} else {
					if (traffiItem.startdate != null
							&& traffiItem.enddate != null) {

						// Takes the five characters at indices 11 to 15 of each date string to
						// build a range such as "08:30 - 09:15"; a string shorter than 16
						// characters makes substring throw StringIndexOutOfBoundsException.
						timeText = traffiItem.startdate.substring(11,
								11 + 5)
								+ " - "
								+ traffiItem.enddate.substring(11, 11 + 5);
					}
					if (!traffiItem.descr.equals("")) {
						timeText += "\n" + traffiItem.descr;
					}
					// Type 0 is split by fromuser between the user and police overlays, type 1
					// uses the user overlay, type 2 the kpm overlay, and any other type is not
					// drawn.
					if (traffiItem.type == 0) {
						if (traffiItem.fromuser) {
							overlayItem = new OverlayItem(point,
									traffiItem.title, timeText);
							itemizedOverlay_user.addOverlay(overlayItem);

						} else {
							overlayItem = new OverlayItem(point,
									traffiItem.title, timeText);
							itemizedOverlay_police.addOverlay(overlayItem);
						}

					} else if (traffiItem.type == 1) {
						overlayItem = new OverlayItem(point, traffiItem.title,
								timeText);
						itemizedOverlay_user.addOverlay(overlayItem);
					} else if (traffiItem.type == 2) {
						overlayItem = new OverlayItem(point, traffiItem.title,
								timeText);
						itemizedOverlay_kpm.addOverlay(overlayItem);
					}
				}
			}
			// Empty overlays are not added, and the rest are appended after the location overlay
			// in the order fix, police, user, kpm.
			if (itemizedOverlay_fix.size() > 0) {
				mapOverlays.add(itemizedOverlay_fix);
			}
			if (itemizedOverlay_police.size() > 0) {
				mapOverlays.add(itemizedOverlay_police);
			}
			if (itemizedOverlay_user.size() > 0) {
				mapOverlays.add(itemizedOverlay_user);
			}
			if (itemizedOverlay_kpm.size() > 0) {
				mapOverlays.add(itemizedOverlay_kpm);
			}
			mapView.invalidate();
		}

	}

	public void drawPoisToMap(ArrayList<Poi> pois)
	{
		TraffiLogger.debug("Drawing pois to map!");
		// The layer's image download continues the chain; its onPostExecute stores the layer and
		// decrements imageOnLoad.
		DownloadPoiImagesByLayerTaskPublish downLoadTask = new DownloadPoiImagesByLayerTaskPublish();
		downLoadTask.execute(pois);

	}
	
	/**
	 * Returns true only at zoom 13 or more and only when the point lies strictly inside the box,
	 * so points on an edge are excluded. When the top-left longitude is greater than the
	 * bottom-right one, the box wraps the 180th meridian: with 179000000 and -179000000, a
	 * longitude of 179500000 or -179500000 is inside, but 0 is not.
	 */
	public boolean findMarker(GeoPoint topleft, GeoPoint bottomright,
			int zoomlevel, GeoPoint geopoint)
	{
		boolean find = false;
		List<ManagedOverlayItem> items = new LinkedList<ManagedOverlayItem>();
		if (zoomlevel >= 13)
		{

			if (zoomlevel == 0 || zoomlevel == 1)
			{
				find = true;
			} else if (topleft.getLongitudeE6() > bottomright.getLongitudeE6())
			{
				// Bounding box crosses the 180th meridian
				if (geopoint.getLongitudeE6() > topleft.getLongitudeE6()
						|| geopoint.getLongitudeE6() < bottomright
								.getLongitudeE6())
				{
					// In the wrapped case the longitude test passes on either side of the
					// meridian, and the latitude must still lie strictly between the two corners.
					if ((geopoint.getLatitudeE6() < topleft.getLatitudeE6())
							&& (geopoint.getLatitudeE6() > bottomright
									.getLatitudeE6()))
					{
						find = true;
					}

				}

			} else if ((geopoint.getLongitudeE6() > topleft.getLongitudeE6())
					&& (geopoint.getLatitudeE6() < topleft.getLatitudeE6())
					&& (geopoint.getLongitudeE6() < bottomright
							.getLongitudeE6())
					&& (geopoint.getLatitudeE6() > bottomright.getLatitudeE6()))
			{
				find = true;
			}
		}
		return find;
	}

	/*
	 * -------------------------------------------------------------------------
	 * Asynchronously fetch Traffi objects from Api.
	 * -------------------------------------
	 * ----------------------------------------------
	 */
	private class GetTraffiListTaskPublish extends GetTraffiListTask
	{
		@Override
		protected void onPostExecute(ArrayList<Traffi> result)
		{
			// On failure the error is shown at most once, and the map is left as it was, without
			// being redrawn.
			if (isExceptionExist()) {
				if (!isErrorShown) {
					ErrorHelper.makeError((MainActivity) getActivity(), ex);
					isErrorShown = true;
				}
			} else {
				if (result != null && result.size() > 0) {
					// Prepares TraffiHelper's reference times before isTraffiInTime is checked for
					// each item.
					TraffiHelper.setTimesForHelper();
					for (Traffi listItem : result) {
						// Stops adding items once the task is cancelled; the items added so far
						// are still drawn below.
						if (isCancelled()) {
							break;
						}
						if (TraffiHelper.isTraffiInTime(listItem)) {
							mListArrayTraffi.add(listItem);
						}
					}
				} else {
					TraffiLogger.debug("null or empty list");
				}
				// Redraws even when the result is null or empty, so the map then shows no report
				// markers.
				drawToMap();
				overlayManager.populate();
			}
		}
	}

	/*
	 * -------------------------------------------------------------------------
	 * Asynchronously fetch POI layers from Api.
	 * -------------------------------------
	 * ----------------------------------------------
	 */
	private class GetPoiLayersListTaskPublish extends GetPoiLayersListTask
	{
		@Override
		protected void onPostExecute(
				ArrayList<String> result)
		{
			if (isExceptionExist()) {
				if (!isErrorShown) {
					ErrorHelper.makeError((MainActivity) getActivity(), ex);
					isErrorShown = true;
				}
			} else {
				if (result != null && result.size() > 0) {
					// Waits until all layer images are loaded, then runs the lazy load
					mHandler = new Handler(new Handler.Callback() {
						public boolean handleMessage(Message msg)
						{
							TraffiLogger.debug("Check imageLoad: " +imageOnLoad);
							// Polls every 100 ms until the counter reaches zero, then starts
							// overlays with an immediate lazy load. Returning false lets the
							// handler's own handleMessage run as well.
							if (imageOnLoad == 0) {
								TraffiLogger.debug("Run lazy");
								createOverlayWithLazyLoading(true);
							}
							else {
								mHandler.sendEmptyMessageDelayed(1, 100);
							}
							return false;
						}
					});
					// Each layer name starts its own POI fetch and raises the counter by one; the
					// first check is scheduled 100 ms after the last layer is started.
					for (String pictogram : result) {
						GetPoiListByLayerTaskPublish poiTask = new GetPoiListByLayerTaskPublish();
						poiTask.execute(pictogram);
						imageOnLoad++;
						// A pending check is replaced by the new one, so only one check is pending
						// at a time.
						mHandler.removeMessages(1);
						// Removing the pending check before posting keeps exactly one check
						// queued.
						mHandler.sendEmptyMessageDelayed(1, 100);
						
					}
					
				} else {
					TraffiLogger.debug("null or empty list");
				}
				overlayManager.populate();
			}
			// Runs even after an error. The activity's pending single POI is drawn only while the
			// POI map is shown and not being left.
			if (((MainActivity) getActivity())!=null) {
				if (((MainActivity) getActivity()).tempPOI!=null)	{
					if (((MainActivity) getActivity()).isPoiOnMap
							&& !((MainActivity) getActivity()).leavePoiMap) {

						DownloadSinglePoiImageTaskPublish downloadImgTask = new DownloadSinglePoiImageTaskPublish();
						downloadImgTask.execute(((MainActivity) getActivity()).tempPOI);
					}
				}
			}
		}
	}

	/*
	 * -------------------------------------------------------------------------
	 * Asynchronously fetch POI objects of a layer from Api.
	 * -------------------------------------
	 * ----------------------------------------------
	 */
	private class GetPoiListByLayerTaskPublish extends GetPoiListByLayerTask
	{
		@Override
		protected void onPostExecute(ArrayList<Poi> result)
		{
			if (isExceptionExist()) {
				if (!isErrorShown) {
					ErrorHelper.makeError((MainActivity) getActivity(), ex);
					isErrorShown = true;
				}
				// A failed fetch ends this layer's work, so it is counted down here; no image
				// download follows.
				imageOnLoad--;
			} else {
				if (result != null && result.size() > 0) {
					// A non-empty result hands the decrement on to the image download task started
					// by drawPoisToMap.
					drawPoisToMap(result);
				} else {
					// An empty or null result also ends the layer's work and must lower the
					// counter, or the lazy-load check would poll forever.
					imageOnLoad--;
					TraffiLogger.debug("null or empty list");
				}
			}

		}
	}

	/*
	 * -------------------------------------------------------------------------
	 * Asynchronously download the image of a POI layer.
	 * -------------------------------------
	 * ----------------------------------------------
	 */
	private class DownloadPoiImagesByLayerTaskPublish extends
			DownloadPoiImageForLayerTask
	{
		@Override
		protected void onPostExecute(PoiListByLayer result)
		{
			if (isExceptionExist()) {
				if (!isErrorShown) {
					if (isAdded()) {
						if ((MainActivity) getActivity()!=null) {
							ErrorHelper.makeError((MainActivity) getActivity(), ex);
							isErrorShown = true;
						}
					}
				}
			} else {
				if (result != null) {

					TraffiLogger.debug("LayerpoiItem image");

					mapView.getOverlays();

					// Layers without an image or without POIs are dropped and never get an
					// overlay.
					if (result.layerImage != null && result.pois != null
							&& result.pois.size() > 0) {

						mListArrayPoiLayers.add(result);
						// Passing false builds the overlays without loading them; the polling
						// handler makes the loading call once the counter reaches zero.
						createOverlayWithLazyLoading(false);
					}

				}
			}
			// Decrements on every outcome, including errors and dropped layers, matching the
			// increment made when the layer was requested.
			imageOnLoad--;

		}
	}

	/*
	 * -------------------------------------------------------------------------
	 * Asynchronously download the image of a single POI.
	 * -------------------------------------
	 * ----------------------------------------------
	 */
	private class DownloadSinglePoiImageTaskPublish extends
			DownloadPoiImagesTask
	{
		@Override
		protected void onPostExecute(Poi result)
		{
			if (isExceptionExist()) {
				if (!isErrorShown) {
					ErrorHelper.makeError((MainActivity) getActivity(), ex);
					isErrorShown = true;
				}
			} else {
				if (result != null) {

					TraffiLogger.debug("SinglepoiItem image: "
							+ result.pictogram);
					// The single POI marker is added directly to the map's overlay list rather
					// than through the overlay manager, using the same density-based scale factors
					// as the layer overlays.
					List<Overlay> mapOverlays = mapView.getOverlays();
					if (isAdded()) {
						DisplayMetrics metrics = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay()
								.getMetrics(metrics);
						PoiItemizedOverlay itemizedOverlay_poi;
						if (result.poiImage != null) {
							Drawable d = new BitmapDrawable(
									ApplicationObjectClass.getAppContext()
											.getResources(), result.poiImage);
							if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
								itemizedOverlay_poi = new PoiItemizedOverlay(
										MarkerSizer.getCustomMarker((float) 0.4,
												(float) 0.4,
												d), mapView);

							} else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
								itemizedOverlay_poi = new PoiItemizedOverlay(
										MarkerSizer.getCustomMarker((float) 0.8,
												(float) 0.8,
												d), mapView);

							} else {

								itemizedOverlay_poi = new PoiItemizedOverlay(
										MarkerSizer.getCustomMarker((float) 1.3,
												(float) 1.3,
												d), mapView);

							}

						} else {
							Drawable d = ApplicationObjectClass
									.getAppContext()
									.getResources()
									.getDrawable(
											R.drawable.abc_menu_dropdown_panel_holo_dark);
							if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
								itemizedOverlay_poi = new PoiItemizedOverlay(
										MarkerSizer.getCustomMarker((float) 0.3,
												(float) 0.3,
												d), mapView);

							} else {
								itemizedOverlay_poi = new PoiItemizedOverlay(
										MarkerSizer.getCustomMarker((float) 0.6,
												(float) 0.6,
												d), mapView);

							}
						}
						// Converted to microdegrees the same way as the lazily loaded POIs, so a
						// longitude of 19.04 becomes 19040000.
						GeoPoint point = new GeoPoint(
								(int) (result.lat * 1E6),
								(int) (result
										.lng * 1E6));
						OverlayItem overlayItem = new OverlayItem(point,
								result.poiName, result.poiDesc);
						itemizedOverlay_poi.addOverlay(overlayItem);
						// Appended after whatever overlays are already present; a later drawToMap
						// clears the list and so removes this marker.
						mapOverlays.add(itemizedOverlay_poi);
						mapView.invalidate();
					}
				}
				// Runs even when the fragment is detached and nothing was drawn, keeping the
				// manager's overlays populated.
				overlayManager.populate();

			}
			
		}
	}

}
