package com.ralrilio.manager.preferences;

/**
 * Each value is the stored preference name. Changing a string leaves data saved under the old name
 * unreachable, so values read back fall to their defaults.
 */
interface PreferencesKeys {
    String ALARM = "ALARM";
    String DISTANCE = "DISTANCE";
    String DISTANCE_CITY = "DISTANCE_CITY";
    String GPS_SERVICE_RUNNING = "GPS_SERVICE_RUNNING";
    String HIDE_BARS = "HIDE_BARS";
    /**
     * This stored key contains a space, unlike the others. Keep the string as is or saved alarm
     * sound choices are no longer found.
     */
    String ALARM_SOUND = "ALARM SOUND";
    String SOUND_SEEN = "SOUND_SEEN";
    String VIBRATION = "VIBRATION";
    String SOUND = "SOUND";
    String NOTIFICATION_DIALOG = "NOTIFICATION_DIALOG";
    String CITY_MODE = "CITY_MODE";
    String SAY_DISTANCE = "SAY_DISTANCE";
    String FIX_CAMS = "FIX_CAMS";
    String RETURN_PLAY = "RETURN_PLAY";
    String HUGO_CAMS = "HUGO_CAMS";
    String SCREEN_SLEEP = "SCREEN_SLEEP";

    String ADVERT_SWITCH_ON = "ADVERT_SWITCH_ON";
    /**
     * Backs saveAdvertOffed and getAdvertOffed in PreferencesManager.
     */
    String ADVERT_ON = "ADVERT_ON";
    String NIGHT_MODE = "NIGHT_MODE";

    /** Synchronization **/
    String SYNC_TIMESTAMP = "SYNC_TIMESTAMP";
    String UPDATE_TIMESTAMP = "UPDATE_TIMESTAMP";
    // flag whether client app has already performed sync with db version 162
    String SYNCVERSION162_TIMESTAMP = "SYNCVERSION162_TIMESTAMP";
    // sync timestamp for list of user reports
    String REPORT_SYNC_TIMESTAMP = "REPORT_SYNC_TIMESTAMP";


    // This is the key for saving the category id
    String CATEGORY_ID_LAST_SEEN = "CATEGORY_ID_LAST_SEEN";

    // This is the key for saving the parent category id (if exists)
    String CATEGORY_PARENT_ID_LAST_SEEN = "CATEGORY_PARENT_ID_LAST_SEEN";

    // This is the key for saving category as cumulative menu entry
    String CATEGORY_LAST_SEEN_CUMULATIVE = "CATEGORY_LAST_SEEN_CUMULATIVE";

    // This is the key for saving the category name
    String CATEGORY_NAME_LAST_SEEN = "CATEGORY_NAME_LAST_SEEN";

    // This is the key for saving the last position in the zoom panel
    String MAP_ZOOM_PANEL_POSITION = "MAP_ZOOM_PANEL_POSITION";

    // This is the key for saving the information whether location services dialog was shown for current session
    String LOCATION_SERVICES_DIALOG_SHOWN = "LOCATION_SERVICES_DIALOG_SHOWN";

    // This is the key for saving the information whether the map zoomed to current position with animation for current session
    String MAP_ZOOMED_TO_CURRENT_POSITION = "MAP_ZOOMED_TO_CURRENT_POSITION";

    // This is the key for saving the last mode of map centered at current position
    String LAST_CURRENT_MAP_MODE = "LAST_CURRENT_MAP_MODE";

    // This is the key prefix for saving the last zoom level of map centered for different map modes
    String LAST_MAP_ZOOM_LEVEL = "LAST_MAP_ZOOM_LEVEL_";

    // This is key for saving the last scroll position of traffis list
    String TRAFFI_LIST_LAST_POSITION = "TRAFFI_LIST_LAST_POSITION";

    // This is key for saving the last scroll position of poi list
    String POI_LIST_LAST_POSITION = "POI_LIST_LAST_POSITION";

    // This is key for saving the scroll position of settings screen
    String SETTINGS_LAST_Y_POSITION = "SETTINGS_LAST_Y_POSITION";

    // This is key for saving the language
    String SETTINGS_LANGUAGE = "SETTINGS_LANGUAGE";

    String GIFT_GIVEN = "GIFT_GIVEN";

    String FB_GIFT_GIVEN = "FB_GIFT_GIVEN";

    String RESEND_TRAFFI = "RESEND_TRAFFI";

    String RESEND_KPM = "RESEND_KPM";
    /**
     * ADVERT_ and ADVERT_SHOWN_ are prefixes with an advert index appended, for example index 3
     * gives "ADVERT_3" and "ADVERT_SHOWN_3".
     */
    String ADVERT_ = "ADVERT_";
    String ADVERT_SHOWN_ = "ADVERT_SHOWN_";

    String OBB_OFF = "OBB_OFF";

    String TRAFFIC_DATA = "TRAFFIC_DATA";

    String POLICE_CAMS = "POLICE_CAMS";
    String USER_TRAFFI_CAMS = "USER_TRAFFI_CAMS";
    String USER_KPM_CAMS = "USER_KPM_CAMS";
}
