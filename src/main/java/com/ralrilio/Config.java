/*
 * Process-wide settings and shared state, all static: map camera defaults and zoom thresholds,
 * distance and timing constants, mutable flags and lists that other code reads and writes, and a
 * registry of new-report listeners. The three listener methods are synchronized on the class, so
 * registering, removing and notifying never overlap; the other mutable fields have no such guard.
 */
package com.ralrilio;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.ralrilio.manager.advert.AdvertInterface;
import com.ralrilio.manager.report.INewReportEventListener;
import com.ralrilio.model.Advert;
import com.ralrilio.model.traffi.ActiveTime;
import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.util.AppUtils;

import java.util.ArrayList;

public class Config {

	// / map and camera
	public static final LatLng MAP_INITIAL_POSITION_HUNGARY = new LatLng(47.152246, 19.368896);
	public static final float MAP_INITIAL_ZOOM_HUNGARY = 6.1f;
	public static final float MAP_ZOOM_LEVEL_CURRENT_POSITION_DEFAULT = 15;
	public static final float MAP_BEARING_DEFAULT = .0f;
	public static final float MAP_TILT_DEFAULT = .0f;
	public static final float MAP_ZOOM_LEVEL_MINIMUM_FOR_POI_DISPLAYING = 15f;
	public static final float MAP_ZOOM_LEVEL_MINIMUM_FOR_ADVERT_CIRCLE_DISPLAYING = 13f;
	public static final float MAP_ZOOM_LEVEL_MINIMUM_FOR_ADVERT_POLYGON_DISPLAYING = 10.5f;
	public static final float MAP_TILT = 60f;

	public static AdvertInterface advertInterface = null;

	public static int DB_VERSION = 7;
	public static boolean isDbUpToDate = false;
	public static ArrayList<Traffi> mTraffisWithinAlarmDistance = new ArrayList<>();
	public static ArrayList<Advert> mAdvertInZone = new ArrayList<>();
	public static ArrayList<ActiveTime> traffiActiveTimes;

	public static boolean newLocation = true;

	public static Location currentLocation = null;

	public static boolean isAnyActivityInForeGround = false;

	/**
	 * 7500 ms is 7.5 seconds.
	 */
	public static final int DURATION_DIALOG_DISPLAY_TIME = 7500;

	// / distances
	public static final int DISTANCE_DEFAULT_IN_METRES = 5000;
	public static final int DISTANCE_CITY_DEFAULT_IN_METRES = 300;

	public static final long TRAFFI_LIST_RELOAD_TIME_INTERVAL_IN_MILLIS = 15000;
	/**
	 * 3*60*1000 = 180000 ms, which is three minutes.
	 */
	public static final long TRAFFI_REFRESH_CACHE_TIME_INTERVAL_IN_MILLIS = 3*60 * 1000;
	public static final long TRAFFIS_WITHIN_ALARM_DISTANCE_RELOAD_TIME_INTERVAL_IN_MILLIS = 5000;
	public static final int LOCATION_UPDATE_REQUEST_TIME_INTERVAL_IN_MILLIS = 1000;

	public static boolean hasNewReport = false;

	public static boolean isNewReportList = false;

	public static boolean soundSettingsChanged = false;

	/**
	 * The list starts empty, and registerForNewReports recreates it if it has become null.
	 */
	private static ArrayList<INewReportEventListener> newReportEventListeners = new ArrayList<INewReportEventListener>();
	public synchronized static void unregisterForNewReports(INewReportEventListener listener) {
		if (listener == null)
			return;
		// Removal happens only when AppUtils.isValidList accepts the list; ArrayList.remove drops
		// just the first matching entry.
		if (AppUtils.isValidList(newReportEventListeners))
			newReportEventListeners.remove(listener);
	}

	public static synchronized void registerForNewReports(INewReportEventListener listener) {
		if (listener == null)
			return;
		if (newReportEventListeners == null) {
			newReportEventListeners = new ArrayList<INewReportEventListener>();
		}
		// There is no duplicate check: a listener registered twice is called twice per onNewReport
		// and needs two unregister calls.
		newReportEventListeners.add(listener);
	}

	public static synchronized void onNewReport() {
		if (AppUtils.isValidList(newReportEventListeners)) {
			// Listeners must not register or unregister from inside onNewReport, because that
			// changes the list during this for-each loop.
			for (INewReportEventListener listener : newReportEventListeners) {
				if (listener != null) {
					listener.onNewReport();
				}
			}
		}
	}
}
