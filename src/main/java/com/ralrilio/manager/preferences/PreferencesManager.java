/*
 * Typed access to the key-value store behind PreferencesConnector: most methods read or write
 * exactly one key from PreferencesKeys and supply a fixed default when the key is absent. Values
 * are converted on the way in and out: sync timestamps as decimal strings, map modes as strings,
 * the zoom panel position as an int, and advert times under keys built from a prefix plus an
 * index. getInstance lazily creates one shared instance, but the manager holds no settings itself,
 * so every persisted value lives in the connector. A few settings interact: the distance methods
 * pick their key from the current city mode, and resetUserInterfacePreferences rewrites the
 * navigation, list and map values in one pass.
 */
package com.ralrilio.manager.preferences;

import com.ralrilio.userinterface.view.MapMode;
import com.ralrilio.userinterface.view.MapZoomPanelPosition;

import java.util.Locale;

public class PreferencesManager {

    private PreferencesManager() {
    }

    /**
     * Created on the first getInstance call and reused afterwards; it carries no state of its own,
     * only access to the connector.
     */
    private static PreferencesManager mInstance;

    public static PreferencesManager getInstance() {
        if (mInstance == null) {
            mInstance = new PreferencesManager();
        }
        return mInstance;
    }

    /**
     * Resets all user interface related preferences values
     */
    public void resetUserInterfacePreferences() {
        // Each value written here equals the default of the matching getter (-1 for ids and list
        // positions, false for flags, CENTER_CURRENT_LOCATION for the map mode), so after a reset
        // the UI reads the same as if nothing had been saved. The last seen category name, the
        // zoom panel position and the language are not touched.
        getInstance().saveLastSeenCategoryParentId(-1);
        getInstance().saveLastSeenCategoryId(-1);
        getInstance().saveLastSeenCategoryAsCumulative(false);
        getInstance().saveLocationServicesDialogShownForCurrentSession(false);
        getInstance().saveMapZoomedToCurrentPositionWithAnimationForCurrentSession(false);
        // CENTER_CURRENT_LOCATION is one of the two modes saveLastCurrentPositionMapMode accepts,
        // so this call does not throw.
        getInstance().saveLastCurrentPositionMapMode(MapMode.CENTER_CURRENT_LOCATION);
        getInstance().saveTraffiListLastPosition(-1);
        getInstance().savePoiListLastPosition(-1);
        getInstance().saveSettingsLastYPosition(-1);

        // Writes 15f under one key per enum constant, so every mode returned by values() is reset,
        // including constants added to MapMode later.
        MapMode[] mapModes = MapMode.values();
        for (MapMode mapMode : mapModes) {
            getInstance().saveLastZoomLevelByMapMode(mapMode, 15f);
        }
    }

    /**** Synchronization ****/
    public void saveSyncTimestamp(long synctimestamp) {
        // The long is stored as decimal text, e.g. 1234 becomes "1234", so getSyncTimestamp hands
        // back a String rather than a long.
        PreferencesConnector.getInstance().saveString(PreferencesKeys.SYNC_TIMESTAMP, String.valueOf(synctimestamp));
    }

    /**
     * "0" is returned when no sync time has been saved yet; callers that need a number must parse
     * it.
     */
    public String getSyncTimestamp() {
        return PreferencesConnector.getInstance().getString(
                PreferencesKeys.SYNC_TIMESTAMP, "0");
    }

    public void saveUpdateTimestamp(long updatetimestamp) {
        PreferencesConnector.getInstance().saveString(PreferencesKeys.UPDATE_TIMESTAMP, String.valueOf(updatetimestamp));
    }

    public String getUpdateTimestamp() {
        return PreferencesConnector.getInstance().getString(
                PreferencesKeys.UPDATE_TIMESTAMP, "0");
    }

    /**
     * Stores a boolean flag rather than a time; getVersionSyncTimestamp reads false until it is
     * saved as true.
     */
    public void saveVersionSyncTimestamp(boolean done) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.SYNCVERSION162_TIMESTAMP, done);
    }

    public boolean getVersionSyncTimestamp() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.SYNCVERSION162_TIMESTAMP, false);
    }

    public void saveReportSyncTimestamp(long timestamp) {
        // Same string encoding as the sync timestamp, under a separate key, so the report list
        // keeps its own sync point.
        PreferencesConnector.getInstance().saveString(PreferencesKeys.REPORT_SYNC_TIMESTAMP, String.valueOf(timestamp));
    }

    public String getReportSyncTimestamp() {
        return PreferencesConnector.getInstance().getString(
                PreferencesKeys.REPORT_SYNC_TIMESTAMP, "0");
    }

    /**
     * City mode and normal mode keep separate distances: with city mode on the value comes from
     * DISTANCE_CITY with default 300, otherwise from DISTANCE with default 5000. Calling
     * saveCityMode therefore switches which stored distance is returned without changing either
     * stored value.
     */
    public int getDistance() {
        if (getCityMode()) {
            return PreferencesConnector.getInstance().getInt(
                    PreferencesKeys.DISTANCE_CITY, 300);
        } else {
            return PreferencesConnector.getInstance().getInt(
                    PreferencesKeys.DISTANCE, 5000);
        }

    }

    /**
     * Writes only the distance of the mode active at call time; to set the other one, city mode
     * has to be switched first, so when both mode and distance change, saveCityMode must come
     * before this call.
     */
    public void saveDistance(int distance) {
        if (getCityMode()) {
            PreferencesConnector.getInstance().saveInt(PreferencesKeys.DISTANCE_CITY, distance);
        } else {
            PreferencesConnector.getInstance().saveInt(PreferencesKeys.DISTANCE, distance);
        }
    }

    // Save Alarm Sound
    public void saveAlarmSound(int alarmSound) {
        PreferencesConnector.getInstance().saveInt(PreferencesKeys.ALARM_SOUND, alarmSound);
    }

    // Get Alarm Sound
    public int getAlarmSound() {
        return PreferencesConnector.getInstance().getInt(
                PreferencesKeys.ALARM_SOUND, 0);
    }

    /**
     * Alarm, vibration and sound all default to true, so they stay on until explicitly saved as
     * false.
     */
    public boolean getAlarm() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.ALARM, true);
    }

    public void saveAlarm(boolean alarm) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.ALARM, alarm);

    }

    public void saveVibration(boolean vibration) {
        PreferencesConnector.getInstance().saveBoolean(
                PreferencesKeys.VIBRATION, vibration);

    }

    public boolean getVibration() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.VIBRATION, true);
    }

    public void saveSound(boolean alarm) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.SOUND,
                alarm);

    }

    public boolean getSound() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.SOUND, true);
    }

    public void saveNotificationDialog(boolean notificationDialog) {
        PreferencesConnector.getInstance().saveBoolean(
                PreferencesKeys.NOTIFICATION_DIALOG, notificationDialog);

    }

    public boolean getNotificationDialog() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.NOTIFICATION_DIALOG, true);
    }

    public void saveCityMode(boolean cityMode) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.CITY_MODE,
                cityMode);

    }

    public boolean getCityMode() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.CITY_MODE, false);
    }

    public void saveSayDistance(boolean sayDistance) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.SAY_DISTANCE,
                sayDistance);

    }

    public boolean getSayDistance() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.SAY_DISTANCE, true);
    }

    public void saveFixCams(boolean fixCams) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.FIX_CAMS,
                fixCams);

    }

    public boolean getFixCams() {
        // The fix, hugo, police, user traffi and traffic data flags default to true, while the KPM
        // flag below defaults to false.
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.FIX_CAMS, true);
    }

    public void saveHugoCams(boolean hugoCams) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.HUGO_CAMS,
                hugoCams);

    }

    public boolean getHugoCams() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.HUGO_CAMS, true);
    }

    public boolean getPoliceCams() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.POLICE_CAMS, true);
    }

    public void savePoliceCams(boolean policeCams) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.POLICE_CAMS,
                policeCams);
    }

    public void saveUserTraffiCams(boolean userTraffiCams) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.USER_TRAFFI_CAMS,
                userTraffiCams);

    }

    public boolean getUserTraffiCams() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.USER_TRAFFI_CAMS, true);
    }

    public void saveKpmCams(boolean userKpmCams) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.USER_KPM_CAMS,
                userKpmCams);

    }

    /**
     * Unlike the other camera flags this one reads false when nothing has been saved.
     */
    public boolean getKpmCams() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.USER_KPM_CAMS, false);
    }

    public void saveTrafficDataEnabled(boolean trafficDataEnabled) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.TRAFFIC_DATA,
                trafficDataEnabled);
    }

    public boolean getTrafficDataEnabled() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.TRAFFIC_DATA, true);
    }

    public void saveScreenSleep(boolean sleep) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.SCREEN_SLEEP,
                sleep);
    }

    public boolean getScreenSleep() {
        // Screen sleep and night mode both read false until saved.
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.SCREEN_SLEEP, false);
    }

    public void saveNightMode(boolean nightMode) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.NIGHT_MODE,
                nightMode);

    }

    public boolean getNightMode() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.NIGHT_MODE, false);
    }

    public void saveGiftGiven(boolean given) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.GIFT_GIVEN, given);

    }

    public boolean getGiftGiven() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.GIFT_GIVEN, false);
    }

    public void saveGivenSoundSeen(boolean seen) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.SOUND_SEEN, seen);

    }

    public boolean getGivenSoundSeen() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.SOUND_SEEN, false);
    }

    public void saveReturnFromPlay(boolean given) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.RETURN_PLAY, given);

    }

    public boolean getReturnFromPlay() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.RETURN_PLAY, false);
    }

    /**
     * Stored as a long; 0 is returned when no resend time has been saved, for both the traffi and
     * the KPM variant.
     */
    public void saveTraffiReSendTime(long lastSend) {
        PreferencesConnector.getInstance().saveLong(PreferencesKeys.RESEND_TRAFFI, lastSend);

    }

    public long getTraffiReSendTime() {
        return PreferencesConnector.getInstance().getLong(
                PreferencesKeys.RESEND_TRAFFI, 0);
    }

    public void saveKpmReSendTime(long lastSend) {
        PreferencesConnector.getInstance().saveLong(PreferencesKeys.RESEND_KPM, lastSend);

    }

    public long getKpmReSendTime() {
        return PreferencesConnector.getInstance().getLong(
                PreferencesKeys.RESEND_KPM, 0);
    }

    public void saveFBGiftGiven(boolean given) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.FB_GIFT_GIVEN, given);

    }

    public boolean getFBGiftGiven() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.FB_GIFT_GIVEN, false);
    }

    // To remove adverts
    public void saveAdvertOffed(boolean gpsServiceRunning) {
        // Stored under ADVERT_ON; getAdvertOffed reads the same key and returns false when nothing
        // was saved.
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.ADVERT_ON,
                gpsServiceRunning);

    }

    public boolean getAdvertOffed() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.ADVERT_ON, false);
    }

    public void saveAdvertSwichOn(boolean gpsServiceRunning) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.ADVERT_SWITCH_ON,
                gpsServiceRunning);

    }

    /**
     * Defaults to true, so the advert switch reads as on until saved otherwise.
     */
    public boolean getAdvertSwitchOn() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.ADVERT_SWITCH_ON, true);
    }

    public void saveHideBars(boolean hide) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.HIDE_BARS, hide);
    }

    public boolean getHideBars() {
        return PreferencesConnector.getInstance().getBoolean(PreferencesKeys.HIDE_BARS, false);
    }

    public void setGPSServiceRunning(boolean gpsServiceRunning) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.GPS_SERVICE_RUNNING,
                gpsServiceRunning);

    }

    /**
     * Reads false until setGPSServiceRunning has stored a value.
     */
    public boolean getGPSServiceRunning() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.GPS_SERVICE_RUNNING, false);
    }

    public void saveLastTimeAdvertShown(int index, long lastTime) {
        // Each advert index gets its own key built by string concatenation, e.g. index 3 uses
        // "ADVERT_SHOWN_3"; getLastTimeAdvertShown returns 0 for an index never saved.
        PreferencesConnector.getInstance().saveLong(PreferencesKeys.ADVERT_SHOWN_ + index, lastTime);
    }

    @Deprecated
    public void saveAdvertNextShow(int index, long nextShow) {
        // Uses the ADVERT_ prefix, so index 3 writes "ADVERT_3" and never overlaps the last-shown
        // time kept under "ADVERT_SHOWN_3".
        PreferencesConnector.getInstance().saveLong(PreferencesKeys.ADVERT_ + index, nextShow);
    }

    public long getLastTimeAdvertShown(int index) {
        return PreferencesConnector.getInstance().getLong(PreferencesKeys.ADVERT_SHOWN_ + index, 0);
    }

    @Deprecated
    public long getAdvertNextShow(int index) {
        return PreferencesConnector.getInstance().getLong(PreferencesKeys.ADVERT_ + index, 0);
    }

    public void saveObbOffed(boolean offed) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.OBB_OFF, offed);

    }

    public boolean getObbOffed() {
        return PreferencesConnector.getInstance().getBoolean(
                PreferencesKeys.OBB_OFF, false);
    }

    public void saveLastSeenCategoryId(int categoryId) {
        PreferencesConnector.getInstance().saveInt(PreferencesKeys.CATEGORY_ID_LAST_SEEN, categoryId);
    }

    public int getLastSeenCategoryId() {
        // -1 marks that no category has been seen, the same value the reset writes.
        return PreferencesConnector.getInstance().getInt(PreferencesKeys.CATEGORY_ID_LAST_SEEN, -1);
    }

    public void saveLastSeenCategoryParentId(int categoryParentId) {
        PreferencesConnector.getInstance().saveInt(PreferencesKeys.CATEGORY_PARENT_ID_LAST_SEEN, categoryParentId);
    }

    public int getLastSeenCategoryParentId() {
        return PreferencesConnector.getInstance().getInt(PreferencesKeys.CATEGORY_PARENT_ID_LAST_SEEN, -1);
    }

    public void saveLastSeenCategoryAsCumulative(boolean newSeenCumulative) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.CATEGORY_LAST_SEEN_CUMULATIVE, newSeenCumulative);
    }

    public boolean getLastSeenCategoryAsCumulative() {
        return PreferencesConnector.getInstance().getBoolean(PreferencesKeys.CATEGORY_LAST_SEEN_CUMULATIVE, false);
    }

    public void saveLastSeenCategoryName(String categoryName) {
        PreferencesConnector.getInstance().saveString(PreferencesKeys.CATEGORY_NAME_LAST_SEEN, categoryName);
    }

    public String getLastSeenCategoryName() {
        // Defaults to null rather than an empty string, so callers must handle a missing name.
        return PreferencesConnector.getInstance().getString(PreferencesKeys.CATEGORY_NAME_LAST_SEEN, null);
    }

    public void saveMapZoomPanelPosition(MapZoomPanelPosition newPosition) {
        // The enum is persisted as the int from getPositionValueFromEnum; getMapZoomPanelPosition
        // maps it back with getPositionEnumFromValue and passes 0 when nothing was stored.
        PreferencesConnector.getInstance().saveInt(PreferencesKeys.MAP_ZOOM_PANEL_POSITION, MapZoomPanelPosition.getPositionValueFromEnum(newPosition));
    }

    public MapZoomPanelPosition getMapZoomPanelPosition() {
        return MapZoomPanelPosition.getPositionEnumFromValue(PreferencesConnector.getInstance().getInt(PreferencesKeys.MAP_ZOOM_PANEL_POSITION, 0));
    }

    public void saveLocationServicesDialogShownForCurrentSession(boolean locationServicesDialogShown) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.LOCATION_SERVICES_DIALOG_SHOWN, locationServicesDialogShown);
    }

    public boolean getLocationServicesDialogShownForCurrentSession() {
        return PreferencesConnector.getInstance().getBoolean(PreferencesKeys.LOCATION_SERVICES_DIALOG_SHOWN, false);
    }

    public void saveMapZoomedToCurrentPositionWithAnimationForCurrentSession(boolean zoomedToCurrentPosition) {
        PreferencesConnector.getInstance().saveBoolean(PreferencesKeys.MAP_ZOOMED_TO_CURRENT_POSITION, zoomedToCurrentPosition);
    }

    public boolean getMapZoomedToCurrentPositionWithAnimationForCurrentSession() {
        return PreferencesConnector.getInstance().getBoolean(PreferencesKeys.MAP_ZOOMED_TO_CURRENT_POSITION, false);
    }

    public void saveLastCurrentPositionMapMode(MapMode newMapMode) {
        // Only the two current-location modes are accepted; any other mode, and also null since it
        // fails both comparisons, throws IllegalArgumentException, so values written through this
        // method are always one of these two.
        if (newMapMode == MapMode.CENTER_CURRENT_LOCATION || newMapMode == MapMode.CENTER_CURRENT_LOCATION_AND_TILT) {
            PreferencesConnector.getInstance().saveString(PreferencesKeys.LAST_CURRENT_MAP_MODE, newMapMode.toString());
        } else {
            throw new IllegalArgumentException("Map mode must be " + MapMode.CENTER_CURRENT_LOCATION.toString() + " or " +
                    MapMode.CENTER_CURRENT_LOCATION_AND_TILT.toString());
        }
    }

    public MapMode getLastCurrentPositionMapMode() {
        // valueOf parses the stored text back into a constant and throws IllegalArgumentException
        // if the text matches none, e.g. after a constant is renamed; with nothing stored it
        // yields CENTER_CURRENT_LOCATION.
        return MapMode.valueOf(PreferencesConnector.getInstance().getString(PreferencesKeys.LAST_CURRENT_MAP_MODE,
                MapMode.CENTER_CURRENT_LOCATION.toString()));
    }

    public void saveLastZoomLevelByMapMode(MapMode currentMapMode, float zoomLevel) {
        // The key is LAST_MAP_ZOOM_LEVEL_ followed by the mode's toString, giving one float per
        // mode; a mode never saved reads back as 15f, the same level resetUserInterfacePreferences
        // writes.
        PreferencesConnector.getInstance().saveFloat(PreferencesKeys.LAST_MAP_ZOOM_LEVEL + currentMapMode.toString(), zoomLevel);
    }

    public float getLastZoomLevelByMapMode(MapMode currentMapMode) {
        return PreferencesConnector.getInstance().getFloat(PreferencesKeys.LAST_MAP_ZOOM_LEVEL + currentMapMode.toString(), 15f);
    }

    public void saveTraffiListLastPosition(int position) {
        PreferencesConnector.getInstance().saveInt(PreferencesKeys.TRAFFI_LIST_LAST_POSITION, position);
    }

    public int getTraffiListLastPosition() {
        // -1 means no scroll position has been saved; the poi list and settings screen getters
        // below use the same convention, matching the values written by the reset.
        return PreferencesConnector.getInstance().getInt(PreferencesKeys.TRAFFI_LIST_LAST_POSITION, -1);
    }

    public void savePoiListLastPosition(int position) {
        PreferencesConnector.getInstance().saveInt(PreferencesKeys.POI_LIST_LAST_POSITION, position);
    }

    public int getPoiListLastPosition() {
        return PreferencesConnector.getInstance().getInt(PreferencesKeys.POI_LIST_LAST_POSITION, -1);
    }

    public void saveSettingsLastYPosition(int lastPosition) {
        PreferencesConnector.getInstance().saveInt(PreferencesKeys.SETTINGS_LAST_Y_POSITION, lastPosition);
    }

    public int getSettingsLastYPosition() {
        return PreferencesConnector.getInstance().getInt(PreferencesKeys.SETTINGS_LAST_Y_POSITION, -1);
    }

    public void saveLanguage(String language) {
        PreferencesConnector.getInstance().saveString(PreferencesKeys.SETTINGS_LANGUAGE, language);
    }

    public String getLanguage() {
        // Until a language is saved, the result follows the device's current default locale
        // language, e.g. "en", so it can change when that locale changes.
        return PreferencesConnector.getInstance().getString(PreferencesKeys.SETTINGS_LANGUAGE,
                Locale.getDefault().getLanguage());
    }

}
