/*
 * Single entry point the app uses to report usage analytics. Each public method maps a user action
 * to a fixed action name and a label, often that name plus a colon and the caller's argument. It
 * then funnels into the private trackEvent or trackPageView. Those two check the tracking flag on
 * every call and, when it is on, log the hit and forward it to both the Google and Gemius
 * trackers. Sessions exist only on the Google side, and every event uses the category
 * "_trackEvent" with value -1.
 */
package com.ralrilio.manager.tracking;

import static android.text.TextUtils.isEmpty;
import static com.ralrilio.RalriLio.bool;

import android.content.Context;

import com.ralrilio.R;
import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.util.Logger;

public class TrackingManager {

	/**
	 * Created lazily by getInstance and never replaced afterwards, so one instance serves the
	 * whole process.
	 */
	private static TrackingManager mInstance;

	/**
	 * Synchronized on the class so two threads calling at the same time cannot each build an
	 * instance.
	 */
	public static synchronized TrackingManager getInstance() {
		if (mInstance == null) {
			mInstance = new TrackingManager();
		}
		return mInstance;
	}

	/**
	 * Private so getInstance is the only way to obtain an instance.
	 */
	private TrackingManager() {
		// no operation call
	}

	/**
	 * Reads the resource on each call rather than caching it, so every entry point is gated by the
	 * same flag. When it is false, nothing is logged or sent, no session starts and neither
	 * underlying tracker is even created.
	 */
	private synchronized boolean trackingEnabled() {
		return bool(R.bool.config_tracking_enabled);
	}

	/**
	 * Only the Google tracker keeps sessions. Call this before stopSession, because
	 * GoogleTracker.stopSession reads its tracker field directly and does not create it.
	 */
	public synchronized void startNewSession(Context context) {
		if (trackingEnabled()) {
			Logger.debug("Starting new session");
			GoogleTracker.getInstance().startNewSession(context);
		}
	}

	public synchronized void stopSession() {
		if (trackingEnabled()) {
			Logger.debug("Stopping session");
			GoogleTracker.getInstance().stopSession();
		}
	}

	/**
	 * Reached only through the page-view methods below, each passing a fixed path such as "/Map".
	 * The same path string goes unchanged to both trackers.
	 */
	private synchronized void trackPageView(String page) {
		if (trackingEnabled()) {
			Logger.debug("Page view: " + page);
			GoogleTracker.getInstance().trackPageView(page);
			GemiusTracker.getInstance().trackPageView(page);
		}
	}

	/**
	 * Example: trackSelectPoi("Cafe 12") arrives here as category "_trackEvent", action
	 * "SelectPOI", label "POI:Cafe 12" and value -1. Google receives all four arguments, while
	 * Gemius receives only action and label.
	 */
	private synchronized void trackEvent(String category, String action,
			String label, int value) {
		if (trackingEnabled()) {
			Logger.debug("Category: " + category + ", " + "action: " + action
					+ " " + "label: " + label + ", " + "value: " + value);
			GoogleTracker.getInstance().trackEvent(category, action, label,
					value);
			// The first call here or in trackPageView creates the Gemius tracker, and that is when
			// its SDK host and identifier are configured.
			GemiusTracker.getInstance().trackEvent(action, label);
		}
	}

	/*********************************/
	/* Business metric */
	/*********************************/

	public void trackSplashAdvert(String advertBasePath) {
		// The path is not checked for emptiness here, unlike the distance-advert methods. A null
		// path therefore yields the label "AppearSplashAdvert:null".
		trackEvent("_trackEvent", "AppearSplashAdvert", "AppearSplashAdvert:"
				+ advertBasePath, -1);
	}

	public void trackShareViaEmail() {
		trackEvent("_trackEvent", "ShareEmail", "ReportTypeTraffi", -1);
	}

	public void trackSendPoiBusinessOppurtinityViaEmail() {
		// An empty label is still passed through as "", so Gemius also receives an empty label
		// parameter rather than none.
		trackEvent("_trackEvent", "SendPOI", "", -1);
	}

	public void trackSendReportViaEmail() {
		trackEvent("_trackEvent", "SendTraffi", "", -1);
	}

	public void trackSendFeedbackViaEmail() {
		trackEvent("_trackEvent", "SendFeedbackMail", "", -1);
	}

	public void trackOpenReportPopup() {
		trackEvent("_trackEvent", "OpenReportPopup", "", -1);
	}

	public void trackCloseReportPopup() {
		trackEvent("_trackEvent", "CloseReportPopup", "", -1);
	}

	/**
	 * Both report-type selections share one action and differ only by label, so they are counted
	 * together under SelectReportType.
	 */
	public void trackSelectTraffiReport() {
		trackEvent("_trackEvent", "SelectReportType", "ReportTypeTraffi", -1);
	}

	public void trackSelectKpmReport() {
		trackEvent("_trackEvent", "SelectReportType", "ReportTypeKPM", -1);
	}

	public void trackCloseReport() {
		trackEvent("_trackEvent", "CloseReportModal", "", -1);
	}

	public void trackSendReport() {
		trackEvent("_trackEvent", "SendReport", "", -1);
	}

	public void trackSendReportNoInternetRetry() {
		trackEvent("_trackEvent", "NoInternetRetry", "", -1);
	}

	public void trackSendReportNoInternetCancel() {
		trackEvent("_trackEvent", "NoInternetCancel", "", -1);
	}

	public void trackDeleteReport(Traffi traffi) {
		// A null report is ignored and nothing is sent.
		if (traffi == null) {
			return;
		}
		// The + binds tighter than ?:, so an empty or null description gives just "DeleteReport:".
		// A description of "Fixed camera" gives "DeleteReport:Fixed camera".
		trackEvent("_trackEvent", "DeleteReport",
				isEmpty(traffi.descr) ? "DeleteReport:" : "DeleteReport:"
						+ traffi.descr, -1);
	}

	public void trackOpenNotificationPopup() {
		trackEvent("_trackEvent", "OpenNotificationPopup", "", -1);
	}

	/**
	 * Page paths are fixed strings, so the same screen always reports under the same path in both
	 * trackers.
	 */
	public void trackMainMapPageView() {
		trackPageView("/Map");
	}

	public void trackPoiDetailMap() {
		trackPageView("/POIDetailMap");
	}

	public void trackDistanceAdvertAppear(String advertBasePath) {
		// Like the other advert and POI methods below, this sends nothing for a null or empty
		// argument, so each label has text after the colon. For example, "ads/42" becomes
		// "AppearDistanceAdvert:ads/42".
		if (!isEmpty(advertBasePath)) {
			trackEvent("_trackEvent", "AppearDistanceAdvert",
					"AppearDistanceAdvert:" + advertBasePath, -1);
		}
	}

	public void trackPullOffDistanceAdvert(String advertBasePath) {
		if (!isEmpty(advertBasePath)) {
			trackEvent("_trackEvent", "PulloffDistanceAdvert",
					"PulloffDistanceAdvert:" + advertBasePath, -1);
		}
	}

	public void trackTapOnDistanceAdvert(String advertBasePath) {
		if (!isEmpty(advertBasePath)) {
			trackEvent("_trackEvent", "TapOnDistanceAdvert",
					"TapOnDistanceAdvert:" + advertBasePath, -1);
		}
	}

	public void trackNavigateDistanceAdvert(String advertBasePath) {
		if (!isEmpty(advertBasePath)) {
			trackEvent("_trackEvent", "NavigateDistanceAdvert",
					"NavigateDistanceAdvert:" + advertBasePath, -1);
		}
	}
	
	/**
	 * The cancel variant uses its own action name, so cancelled navigations are counted apart from
	 * started ones.
	 */
	public void trackNavigateDistanceAdvertCancel(String advertBasePath) {
		if (!isEmpty(advertBasePath)) {
			trackEvent("_trackEvent", "NavigateDistanceAdvertCancel",
					"NavigateDistanceAdvertCancel:" + advertBasePath, -1);
		}
	}

	public void trackShowDistanceAdvertOnMap(String advertBasePath) {
		if (!isEmpty(advertBasePath)) {
			trackEvent("_trackEvent", "ShowOnMapDistanceAdvert",
					"ShowOnMapDistanceAdvert:" + advertBasePath, -1);
		}
	}

	public void trackCallDistanceAdvert(String advertBasePath) {
		if (!isEmpty(advertBasePath)) {
			trackEvent("_trackEvent", "CallDistanceAdvert",
					"CallDistanceAdvert:" + advertBasePath, -1);
		}
	}

	public void trackOpenDistanceAdvertWebSite(String advertBasePath) {
		if (!isEmpty(advertBasePath)) {
			trackEvent("_trackEvent", "WebDistanceAdvert",
					"WebDistanceAdvert:" + advertBasePath, -1);
		}
	}

	public void trackTraffiListPageView() {
		trackPageView("/Traffilist");
	}

	public void trackSelectTraffi(String traffiBasPath) {
		if (!isEmpty(traffiBasPath)) {
			// Here the label prefix is "Traffi:", not the action name, so "t7" is sent as
			// "Traffi:t7".
			trackEvent("_trackEvent", "SelectTraffi", "Traffi:"
					+ traffiBasPath, -1);
		}
	}

	public void trackTraffiAdvertAppear(String advertBasePath) {
		if (!isEmpty(advertBasePath)) {
			trackEvent("_trackEvent", "AppearTraffiAdvert",
					"AppearTraffiAdvert:" + advertBasePath, -1);
		}
	}

	public void trackTapOnTraffiAdvert(String advertBasPath) {
		if (!isEmpty(advertBasPath)) {
			trackEvent("_trackEvent", "TapOnTraffiAdvert",
					"TapOnTraffiAdvert:" + advertBasPath, -1);
		}
	}

	public void trackPoiListPageView() {
		trackPageView("/POICategory");
	}

	public void trackSelectCumulativePoiList(String category) {
		if (!isEmpty(category)) {
			// The cumulative list uses the prefix "CategoryList:", while single category selection
			// below uses "Category:". This keeps the two kinds of selection separable by label.
			trackEvent("_trackEvent", "SelectPOIList", "CategoryList:"
					+ category, -1);
		}
	}

	public void trackSelectPoiCategory(String category) {
		if (!isEmpty(category)) {
			trackEvent("_trackEvent", "SelectPOICategory", "Category:"
					+ category, -1);
		}
	}

	public void trackShowPoiOnMap(String poi) {
		if (!isEmpty(poi)) {
			trackEvent("_trackEvent", "ShowOnMapPOI", "ShowOnMapPOI:" + poi, -1);
		}
	}

	public void trackPoiAdvertAppear(String advertBasePath) {
		if (!isEmpty(advertBasePath)) {
			trackEvent("_trackEvent", "AppearPOIAdvert", "AppearPOIAdvert:"
					+ advertBasePath, -1);
		}
	}

	public void trackTapOnPoiAdvert(String advertBasePath) {
		if (!isEmpty(advertBasePath)) {
			trackEvent("_trackEvent", "TapOnPOIAdvert", "TapOnPOIAdvert:"
					+ advertBasePath, -1);
		}
	}

	public void trackSelectPoi(String poi) {
		if (!isEmpty(poi)) {
			trackEvent("_trackEvent", "SelectPOI", "POI:" + poi, -1);
		}
	}

	public void trackClosePoi(String poi) {
		if (!isEmpty(poi)) {
			trackEvent("_trackEvent", "ClosePOI", "ClosePOI:" + poi, -1);
		}
	}

	public void trackNavigatePoi(String poi) {
		if (!isEmpty(poi)) {
			trackEvent("_trackEvent", "NavigatePOI", "NavigatePOI:" + poi, -1);
		}
	}

	public void trackNavigatePoiCancel() {
		// Takes no argument, so it has no empty check and its label is the fixed text without a
		// colon, unlike trackNavigatePoi.
		trackEvent("_trackEvent", "NavigatePOICancel", "NavigatePOICancel", -1);
	}

	public void trackCallPoi(String poi) {
		if (!isEmpty(poi)) {
			trackEvent("_trackEvent", "CallPOI", "CallPOI:" + poi, -1);
		}
	}

	public void trackOpenPoiWeb(String poi) {
		if (!isEmpty(poi)) {
			trackEvent("_trackEvent", "WebPOI", "WebPOI:" + poi, -1);
		}
	}

	public void trackSettingsPageView() {
		trackPageView("/Settings");
	}

	public void trackInfoPageView() {
		trackPageView("/Info");
	}

	public void trackSettingsAlarm(boolean enable) {
		// Each switch setting reports on and off as two distinct actions with an empty label,
		// rather than putting the state in the label or value.
		if (enable) {
			trackEvent("_trackEvent", "SetSettingAlarmOn", "", -1);
		} else {
			trackEvent("_trackEvent", "SetSettingAlarmOff", "", -1);
		}
	}

	public void trackSettingsVibrate(boolean enable) {
		if (enable) {
			trackEvent("_trackEvent", "SetSettingVibrateOn", "", -1);
		} else {
			trackEvent("_trackEvent", "SetSettingVibrateOff", "", -1);
		}
	}

	public void trackSettingsCityMode(boolean enable) {
		if (enable) {
			trackEvent("_trackEvent", "SetSettingCityModeOn", "", -1);
		} else {
			trackEvent("_trackEvent", "SetSettingCityModeOff", "", -1);
		}
	}

	public void trackSettingsDistance(int distance) {
		// The number goes into the label, so 500 is sent as "SettingDistance:500". The value stays
		// -1, so distances are not summed numerically.
		trackEvent("_trackEvent", "SetSettingDistance", "SettingDistance:"
				+ distance, -1);
	}

	public void trackSettingsLanguage(String language) {
		// No empty check here: a null language produces "SettingLanguage:null" and is still sent.
		trackEvent("_trackEvent", "SetSettingLanguage", "SettingLanguage:"
				+ language, -1);
	}

	public void trackSettingsCityDistance(int cityDistance) {
		trackEvent("_trackEvent", "SetSettingCityDistance",
				"SettingCityDistance:" + cityDistance, -1);
	}

	public void trackSettingsAlarmSound(boolean enable) {
		if (enable) {
			trackEvent("_trackEvent", "SetSettingAlarmSoundOn", "", -1);
		} else {
			trackEvent("_trackEvent", "SetSettingAlarmSoundOff", "", -1);
		}
	}

	public void trackSettingsSelectedAlarmSound(String alarmSound) {
		// Like the language setting, this builds the label from the argument even when it is null
		// or empty.
		trackEvent("_trackEvent", "SetSettingAlarmSoundName", "AlarmSound:"
				+ alarmSound, -1);
	}

	public void trackSettingsSayDistance(boolean enable) {
		if (enable) {
			trackEvent("_trackEvent", "SetSettingSayDistanceOn", "", -1);
		} else {
			trackEvent("_trackEvent", "SetSettingSayDistanceOff", "", -1);
		}
	}

	public void trackSettingsFixTraffi(boolean enable) {
		if (enable) {
			trackEvent("_trackEvent", "SetSettingFixTraffiOn", "", -1);
		} else {
			trackEvent("_trackEvent", "SetSettingFixTraffiOff", "", -1);
		}
	}

	public void trackSettingsPoliceTraffi(boolean enable) {
		if (enable) {
			trackEvent("_trackEvent", "SetSettingPoliceTraffiOn", "", -1);
		} else {
			trackEvent("_trackEvent", "SetSettingPoliceTraffiOff", "", -1);
		}
	}

	public void trackSettingsUserTraffi(boolean enable) {
		if (enable) {
			trackEvent("_trackEvent", "SetSettingUserTraffiOn", "", -1);
		} else {
			trackEvent("_trackEvent", "SetSettingUserTraffiOff", "", -1);
		}
	}

	public void trackSettingsKpmControl(boolean enable) {
		if (enable) {
			trackEvent("_trackEvent", "SetSettingKPMControlOn", "", -1);
		} else {
			trackEvent("_trackEvent", "SetSettingKPMControlOff", "", -1);
		}
	}

	public void trackSettingsHugoControl(boolean enable) {
		if (enable) {
			trackEvent("_trackEvent", "SetSettingHUGOControlOn", "", -1);
		} else {
			trackEvent("_trackEvent", "SetSettingHUGOControlOff", "", -1);
		}
	}

	public void trackSettingsTrafficData(boolean isPermitted) {
		// Action names here begin with "SetSettings", not "SetSetting" as in the other settings,
		// so reports must match this exact prefix.
		trackEvent("_trackEvent", isPermitted ? "SetSettingsTrafficDataOn" : "SetSettingsTrafficDataOff", "", -1);
	}
	
	public void trackSettingsScreenSleep(boolean enable) {
		if (enable) {
			trackEvent("_trackEvent", "SetSettingScreenSleepOn", "", -1);
		} else {
			trackEvent("_trackEvent", "SetSettingScreenSleepOff", "", -1);
		}
	}

	public void trackSettingsNightMode(boolean enable) {
		if (enable) {
			trackEvent("_trackEvent", "SetSettingNightModeOn", "", -1);
		} else {
			trackEvent("_trackEvent", "SetSettingNightModeOff", "", -1);
		}
	}

	public void trackSettingsAdvert(boolean enable) {
		if (enable) {
			trackEvent("_trackEvent", "SetSettingDisableAdsOn", "", -1);
		} else {
			trackEvent("_trackEvent", "SetSettingDisableAdsOff", "", -1);
		}
	}

	public void trackTapOnDatabaseUpdate() {
		trackEvent("_trackEvent", "TapOnUpdateDB", "", -1);
	}

	public void trackDatabaseUpdate() {
		trackEvent("_trackEvent", "UpdateDB", "", -1);
	}

	public void trackRateGiftPageView() {
		// The rate and share gift screens report under the fixed paths "/AlertSoundGift" and
		// "/NightModeGift". Changing either path would split that screen's page-view counts.
		trackPageView("/AlertSoundGift");
	}

	public void trackShareGiftPageView() {
		trackPageView("/NightModeGift");
	}

	/**
	 * Whether the user had already rated is carried only by the action name, since every
	 * rating-gift event sends an empty label.
	 */
	public void trackCloseRateGiftScreenBeforeAppRating() {
		trackEvent("_trackEvent", "CloseBeforeAppRating", "", -1);
	}

	public void trackCloseRateGiftScreenAfterAppRating() {
		trackEvent("_trackEvent", "CloseAfterAppRating", "", -1);
	}

	public void trackTapOnGiftBoxBeforeAppRating() {
		trackEvent("_trackEvent", "TapOnGiftBeforeRating", "", -1);
	}

	public void trackTapOnGiftBoxAfterAppRating() {
		trackEvent("_trackEvent", "TapOnGiftAfterRating", "", -1);
	}

	public void trackStartAppRating() {
		trackEvent("_trackEvent", "RateApp", "", -1);
	}

	public void trackFinishAppRating() {
		trackEvent("_trackEvent", "OKAfterAppRating", "", -1);
	}

	/**
	 * The sharing-gift events follow the same before/after split by action name, again with empty
	 * labels.
	 */
	public void trackCloseShareGiftScreenBeforeAppSharing() {
		trackEvent("_trackEvent", "CloseBeforeAppShareGift", "", -1);
	}

	public void trackCloseShareGiftScreenAfterAppSharing() {
		trackEvent("_trackEvent", "CloseAfterAppShareGift", "", -1);
	}

	public void trackTapOnGiftBoxBeforeAppSharing() {
		trackEvent("_trackEvent", "TapOnGiftBeforeShare", "", -1);
	}

	public void trackTapOnGiftBoxAfterAppSharing() {
		trackEvent("_trackEvent", "TapOnGiftAfterShare", "", -1);
	}

	public void trackStartAppSharing() {
		trackEvent("_trackEvent", "ShareAppGift", "", -1);
	}

	/**
	 * Like the other gift events, this goes to both trackers only when the tracking flag is on.
	 */
	public void trackFinishAppSharing() {
		trackEvent("_trackEvent", "OKAfterAppShareGift", "", -1);
	}
}
