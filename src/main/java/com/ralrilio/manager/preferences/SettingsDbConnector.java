package com.ralrilio.manager.preferences;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ralrilio.manager.database.DbConnector;
import com.ralrilio.util.Logger;
import com.ralrilio.util.Md5Helper;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the key/value "settings" table. Every getter queries all rows and matches on the setting
 * column, so if a setting appears twice the last row read wins.
 */
public class SettingsDbConnector {

    private interface SettingsFields {
        public static final String SETTING = "setting";
        public static final String VALUE = "value";
    }

    public static final String TABLE_SETTINGS = "settings";

    /**
     * Created once and then reused. mDb is static and is replaced on every open(), so all callers
     * share the most recent handle.
     */
    private static SettingsDbConnector mInstance = null;

    private static SQLiteDatabase mDb;

    private SettingsDbConnector() {
    }

    /**
     * Call this before any getter, because the getters use mDb directly. It always fetches mDb
     * again from DbConnector, even when the instance already exists.
     */
    public synchronized static SettingsDbConnector open() {
        if (mInstance == null) {
            mInstance = new SettingsDbConnector();
        }
        mDb = DbConnector.open();

        return mInstance;
    }

    /**
     * Only delegates to DbConnector.close(); mDb keeps its reference until the next open().
     */
    public synchronized void close() {
        DbConnector.close();
    }

    /**
     * Get text for the landingpage depending on language
     *
     * @return info text for chosen language
     */
    public String getInfoText() {
        Cursor cur = mDb.query(TABLE_SETTINGS, null, null, null, null, null, null);

        // ISO 639-2 three-letter codes, e.g. "hun" or "deu". Every other language falls back to
        // the English text.
        final String lang = Locale.getDefault().getISO3Language();
        HashMap<String, String> map = new HashMap<String, String>();

        // On an empty table moveToFirst() fails and isAfterLast() is true, so the loop is skipped
        // and the map stays empty.
        cur.moveToFirst();

        // Create a map with key = setting name, value = setting value
        while (!cur.isAfterLast()) {
            map.put(cur.getString(cur.getColumnIndex(SettingsFields.SETTING)),
                    cur.getString(cur.getColumnIndex(SettingsFields.VALUE)));
            cur.moveToNext();
        }
        cur.close();

        if (lang.equalsIgnoreCase("hun")) {
            // HashMap.get returns null if no row has this key, so the caller can receive null.
            return map.get("infoTextHu");
        } else if (lang.equalsIgnoreCase("deu")) {
            return map.get("infoTextDe");
        } else {
            return map.get("infoTextEn");
        }
    }

    /**
     * Get the report sync period; also refreshes the OBB switch
     *
     * @return report sync period
     */
    public String getReportSyncTime() {
        Cursor cur = mDb.query(TABLE_SETTINGS, null, null, null, null, null, null);

        // Stays "" if no WSReportPeriod row exists.
        String syncTime = "";
        cur.moveToFirst();

        // Loop the settings
        while (!cur.isAfterLast()) {
            // Search for sync period element
            if (cur.getString(cur.getColumnIndex(SettingsFields.SETTING)).equals("WSReportPeriod")) {
                // If found, get the period
                syncTime = cur.getString(cur.getColumnIndex(SettingsFields.VALUE));
            }
            cur.moveToNext();
        }
        cur.close();

        // Side effect: every read of the sync period also runs a second full query and stores the
        // OBB flag in preferences.
        this.getOBBOffed();

        return syncTime;
    }

    /**
     * Get the generation time of the database
     *
     * @return database generation time
     */
    public String getDBSyncTime() {
        Cursor cur = null;

        String syncTime = "";

        // Unlike most getters here, a SQLiteException is logged and "" is returned instead of
        // being thrown. The cursor is closed in finally.
        try {
            cur = mDb.query(TABLE_SETTINGS, null, null, null, null, null, null);
            cur.moveToFirst();

            // Loop the settings
            while (!cur.isAfterLast()) {
                // Search for generation time element
                if (cur.getString(cur.getColumnIndex(SettingsFields.SETTING)).equals("DBGenerationTime")) {
                    // If found, get the time
                    syncTime = cur.getString(cur.getColumnIndex(SettingsFields.VALUE));
                }
                cur.moveToNext();
            }
        } catch (SQLiteException e) {
            Logger.error(e.getMessage());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return syncTime;
    }

    /**
     * Returns nothing. It stores AdSwitchEnabled != 0 in preferences, and a missing row counts as
     * 0, so the switch is stored as off.
     */
    public void getAdvertSwitchEnabled() {
        Cursor cur = mDb.query(TABLE_SETTINGS, null, null, null, null, null, null);

        cur.moveToFirst();
        int advert = 0;

        // Loop the settings
        while (!cur.isAfterLast()) {
            // Search for advert switch element
            if (cur.getString(cur.getColumnIndex(SettingsFields.SETTING)).equals("AdSwitchEnabled")) {
                // If found, get the flag
                advert = cur.getInt(cur.getColumnIndex(SettingsFields.VALUE));
            }
            cur.moveToNext();
        }
        cur.close();

        PreferencesManager.getInstance().saveAdvertSwichOn(advert != 0);
    }

    /**
     * The flag is stored inverted: a splashAdOBBEnabled of 0, or no such row, saves "OBB offed" as
     * true.
     */
    public void getOBBOffed() {
        Cursor cur = mDb.query(TABLE_SETTINGS, null, null, null, null, null, null);

        cur.moveToFirst();
        int isEnabled = 0;

        // Loop the settings
        while (!cur.isAfterLast()) {
            // Search for splash OBB element
            if (cur.getString(cur.getColumnIndex(SettingsFields.SETTING)).equals("splashAdOBBEnabled")) {
                // If found, get the flag
                isEnabled = cur.getInt(cur.getColumnIndex(SettingsFields.VALUE));
            }
            cur.moveToNext();
        }
        cur.close();

        PreferencesManager.getInstance().saveObbOffed(isEnabled == 0);
    }

    /**
     * Get the report send period
     *
     * @return report send period
     */
    public String getReportSendTime() {
        Cursor cur = mDb.query(TABLE_SETTINGS, null, null, null, null, null, null);

        String sendTime = "";
        cur.moveToFirst();

        // Loop the settings
        while (!cur.isAfterLast()) {
            // Search for send period element
            if (cur.getString(cur.getColumnIndex(SettingsFields.SETTING)).equals("WSSendReportPeriod")) {
                // If found, get the period
                sendTime = cur.getString(cur.getColumnIndex(SettingsFields.VALUE));
            }
            cur.moveToNext();
        }
        cur.close();

        return sendTime;
    }

    /**
     * Check if the local databse is corrupted, or not!
     * <p/>
     * This function will determine it by computing checksum for the values ReportSystemEnabled + (sync)ReportPeriod + (send)ReportPeriod
     * and compares to value ReportSystemChecksum from database. If the value match, db is not corrupted, otherwise corruption detected.
     *
     * @return is database corrupted or not
     */
    public boolean IsDbCorrupted() {
        // A missing setting adds "" to the hashed string. A missing checksum row leaves
        // checkSumValue as "", which is what the computed hash is compared against.
        Cursor cur = mDb.query(TABLE_SETTINGS, null, null, null, null, null, null);

        String reportSystemEnabled = "";
        String syncReportPeriod = "";
        String sendReportPeriod = "";

        String checkSumValue = "";

        cur.moveToFirst();

        // Loop the settings
        while (!cur.isAfterLast()) {
            // ReportSystemEnabled
            if (cur.getString(cur.getColumnIndex(SettingsFields.SETTING)).equals("ReportSystemEnabled")) {
                // If found, get the value
                reportSystemEnabled = cur.getString(cur.getColumnIndex(SettingsFields.VALUE));
            }

            // SyncReportPeriod
            if (cur.getString(cur.getColumnIndex(SettingsFields.SETTING)).equals("WSReportPeriod")) {
                // If found, get the value
                syncReportPeriod = cur.getString(cur.getColumnIndex(SettingsFields.VALUE));
            }

            // SendReportPeriod
            if (cur.getString(cur.getColumnIndex(SettingsFields.SETTING)).equals("WSSendReportPeriod")) {
                // If found, get the value
                sendReportPeriod = cur.getString(cur.getColumnIndex(SettingsFields.VALUE));
            }

            // ReportSystemChecksum
            if (cur.getString(cur.getColumnIndex(SettingsFields.SETTING)).equals("ReportSystemChecksum")) {
                // If found, get the value
                checkSumValue = cur.getString(cur.getColumnIndex(SettingsFields.VALUE));
            }

            cur.moveToNext();
        }
        cur.close();

        // The order of the parts is fixed and must match how the stored checksum was made. For
        // example "1", "00:05:00" and "00:00:30" become "100:05:0000:00:30" followed by the fixed
        // suffix.
        String stringToBeHashed = reportSystemEnabled + syncReportPeriod + sendReportPeriod + "gangster";
        String computedChecksum = Md5Helper.md5(stringToBeHashed);

        boolean isCorrupted = false;

        // The comparison is exact and case-sensitive, so the stored value must be in the same
        // format Md5Helper.md5 produces.
        if (!computedChecksum.equals(checkSumValue)) {
            isCorrupted = true;
        }

        return isCorrupted;
    }

    /**
     * Get the Facebook listen url
     *
     * @return listen url, or empty string if not found
     */
    public String getAdFacebookListenUrl() {
        return getStringValueForKey("AdFacebookListenURL");
    }

    /**
     * Get the Facebook open url
     *
     * @return open url, or empty string if not found
     */
    public String getAdFacebookOpenUrl() {
        return getStringValueForKey("AdFacebookOpenURL");
    }

    /**
     * Get value for given key
     *
     * @param key setting name
     * @return setting value, or empty string if not found
     */
    private String getStringValueForKey(String key) {
        // Catches every Exception, logs it and returns whatever result held at that point, which
        // is "" unless a match was already read.
        Cursor cur = null;

        String result = "";

        try {
            cur = mDb.query(TABLE_SETTINGS, null, null, null, null, null, null);
            cur.moveToFirst();

            // Loop the settings
            while (!cur.isAfterLast()) {
                if (cur.getString(cur.getColumnIndex(SettingsFields.SETTING)).equals(key)) {
                    result = cur.getString(cur.getColumnIndex(SettingsFields.VALUE));
                }
                cur.moveToNext();
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return result;
    }
}
