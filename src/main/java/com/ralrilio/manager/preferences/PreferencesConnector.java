/*
 * Wraps the app's default SharedPreferences in a lazily created singleton. It offers generic typed
 * get and save calls plus a named getter and setter for each setting. Each getter supplies the
 * default returned when the key has never been written. Each save opens an editor, writes one key
 * and calls commit(). getDistance and saveDistance check the city-mode flag to choose between two
 * keys, so the order of saveCityMode and saveDistance calls decides which key receives a value.
 */
package com.ralrilio.manager.preferences;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralrilio.RalriLio;

public class PreferencesConnector {

	/**
	 * Created on the first getInstance() call and reused after that.
	 */
	private static PreferencesConnector mInstance = null;
	/**
	 * Static and assigned in the constructor, so every accessor reads the same default preferences
	 * of the app context.
	 */
	private static SharedPreferences mSharedPreferences;

	/**
	 * RalriLio.getAppContext() must already return a context when getInstance() is first called.
	 */
	private PreferencesConnector() {
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(RalriLio
						.getAppContext());
	}

	/**
	 * The first call runs the constructor, which needs the application context; later calls return
	 * the same object.
	 */
	public static PreferencesConnector getInstance() {

		if (mInstance == null) {
			mInstance = new PreferencesConnector();
		}
		return mInstance;

	}

	/**
	 * Generic access by key, used by PreferencesManager with the keys of PreferencesKeys.
	 */
	public String getString(String key, String defaultValue) {
		// SharedPreferences throws ClassCastException when a key was stored with a different type.
		// Keys written as strings, such as the timestamps below, must therefore be read with
		// getString.
		return mSharedPreferences.getString(key, defaultValue);
	}

	public void saveString(String key, String value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putString(key, value);
		// commit() writes to storage synchronously, so the caller blocks until the write finishes;
		// every save method in this class does the same.
		edit.commit();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return mSharedPreferences.getBoolean(key, defaultValue);
	}

	public void saveBoolean(String key, boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	public int getInt(String key, int defaultValue) {
		return mSharedPreferences.getInt(key, defaultValue);
	}

	public void saveInt(String key, int value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	public long getLong(String key, long defaultValue) {
		return mSharedPreferences.getLong(key, defaultValue);
	}

	public void saveLong(String key, long value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putLong(key, value);
		edit.commit();
	}

	public float getFloat(String key, float defaultValue) {
		return mSharedPreferences.getFloat(key, defaultValue);
	}

	public void saveFloat(String key, float value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putFloat(key, value);
		edit.commit();
	}

	/**
	 * The timestamp is stored as its decimal string, so 1500 becomes "1500". getSyncTimestamp
	 * returns "0" when nothing was saved, and callers must parse the string themselves.
	 */
	public void saveSyncTimestamp(long timestamp) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putString("SYNC_TIMESTAMP", String.valueOf(timestamp));
		edit.commit();
	}

	public String getSyncTimestamp() {
		return mSharedPreferences.getString("SYNC_TIMESTAMP", "0");
	}

	/**
	 * Stored as a string in the same way as the sync timestamp, with "0" as the default when
	 * nothing has been saved.
	 */
	public void saveUpdateTimestamp(long timestamp) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putString("UPDATE_TIMESTAMP", String.valueOf(timestamp));
		edit.commit();
	}

	public String getUpdateTimestamp() {
		return mSharedPreferences.getString("UPDATE_TIMESTAMP", "0");
	}

	/**
	 * Stores a boolean flag, not a number; getVersionSyncTimestamp reads it back with false as the
	 * default.
	 */
	public void saveVersionSyncTimestamp(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("SYNCVERSION162_TIMESTAMP", value);
		edit.commit();
	}

	public boolean getVersionSyncTimestamp() {
		return mSharedPreferences.getBoolean("SYNCVERSION162_TIMESTAMP", false);
	}

	public void saveReportSyncTimestamp(long timestamp) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putString("REPORT_SYNC_TIMESTAMP", String.valueOf(timestamp));
		edit.commit();
	}

	public String getReportSyncTimestamp() {
		return mSharedPreferences.getString("REPORT_SYNC_TIMESTAMP", "0");
	}

	/**
	 * Picks the key by the current city mode: with CITY_MODE true it reads DISTANCE_CITY with
	 * default 300, otherwise DISTANCE with default 5000. The two values are kept separately, so
	 * switching modes changes the distance returned.
	 */
	public int getDistance() {
		if (getCityMode()) {
			return mSharedPreferences.getInt("DISTANCE_CITY", 300);
		} else {
			return mSharedPreferences.getInt("DISTANCE", 5000);
		}
	}

	/**
	 * Writes to the key for the mode in force at call time. Example: with city mode on,
	 * saveDistance(500) sets DISTANCE_CITY; after saveCityMode(false), getDistance returns
	 * DISTANCE, which is 5000 if it was never saved.
	 */
	public void saveDistance(int distance) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		if (getCityMode()) {
			edit.putInt("DISTANCE_CITY", distance);
		} else {
			edit.putInt("DISTANCE", distance);
		}
		edit.commit();
	}

	public int getAlarmSound() {
		return mSharedPreferences.getInt("ALARM SOUND", 0);
	}

	public void saveAlarmSound(int sound) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putInt("ALARM SOUND", sound);
		edit.commit();
	}

	/**
	 * Defaults to true, so the alarm counts as on until a value is saved.
	 */
	public boolean getAlarm() {
		return mSharedPreferences.getBoolean("ALARM", true);
	}

	public void saveAlarm(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("ALARM", value);
		edit.commit();
	}

	public boolean getVibration() {
		return mSharedPreferences.getBoolean("VIBRATION", true);
	}

	public void saveVibration(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("VIBRATION", value);
		edit.commit();
	}

	public boolean getSound() {
		return mSharedPreferences.getBoolean("SOUND", true);
	}

	public void saveSound(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("SOUND", value);
		edit.commit();
	}

	/**
	 * Read by getDistance and saveDistance on every call, so changing it sends later distance
	 * reads and writes to the other key.
	 */
	public boolean getCityMode() {
		return mSharedPreferences.getBoolean("CITY_MODE", false);
	}

	public void saveCityMode(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("CITY_MODE", value);
		edit.commit();
	}

	public boolean getSayDistance() {
		return mSharedPreferences.getBoolean("SAY_DISTANCE", true);
	}

	public void saveSayDistance(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("SAY_DISTANCE", value);
		edit.commit();
	}

	public boolean getFixCams() {
		return mSharedPreferences.getBoolean("FIX_CAMS", true);
	}

	public void saveFixCams(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("FIX_CAMS", value);
		edit.commit();
	}

	public boolean getPoliceCams() {
		return mSharedPreferences.getBoolean("POLICE_CAMS", true);
	}

	public void savePoliceCams(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("POLICE_CAMS", value);
		edit.commit();
	}

	public boolean getUserTraffiCams() {
		return mSharedPreferences.getBoolean("USER_TRAFFI_CAMS", true);
	}

	public void saveUserTraffiCams(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("USER_TRAFFI_CAMS", value);
		edit.commit();
	}

	/**
	 * Unlike the fixed, police and user traffi camera switches above, this one defaults to false.
	 */
	public boolean getUserKpmCams() {
		return mSharedPreferences.getBoolean("USER_KPM_CAMS", false);
	}

	public void saveUserKpmCams(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("USER_KPM_CAMS", value);
		edit.commit();
	}

	public boolean getScreenSleep() {
		return mSharedPreferences.getBoolean("SCREEN_SLEEP", false);
	}

	public void saveScreenSleep(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("SCREEN_SLEEP", value);
		edit.commit();
	}

	public boolean getNightMode() {
		return mSharedPreferences.getBoolean("NIGHT_MODE", false);
	}

	public void saveNightMode(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("NIGHT_MODE", value);
		edit.commit();
	}

	public boolean getGiftGiven() {
		return mSharedPreferences.getBoolean("GIFT_GIVEN", false);
	}

	public void saveGiftGiven(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("GIFT_GIVEN", value);
		edit.commit();
	}

	public boolean getGivenSoundSeen() {
		return mSharedPreferences.getBoolean("SOUND_SEEN", false);
	}

	public void saveGivenSoundSeen(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("SOUND_SEEN", value);
		edit.commit();
	}

	public boolean getReturnFromPlay() {
		return mSharedPreferences.getBoolean("RETURN_PLAY", false);
	}

	public void saveReturnFromPlay(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("RETURN_PLAY", value);
		edit.commit();
	}

	/**
	 * Stored as a long with default 0 when never saved. Unlike the sync timestamps these are not
	 * strings, so they must not be read with getString.
	 */
	public long getTraffiReSendTime() {
		return mSharedPreferences.getLong("RESEND_TRAFFI", 0);
	}

	public void saveTraffiReSendTime(long value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putLong("RESEND_TRAFFI", value);
		edit.commit();
	}

	public long getKpmReSendTime() {
		return mSharedPreferences.getLong("RESEND_KPM", 0);
	}

	public void saveKpmReSendTime(long value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putLong("RESEND_KPM", value);
		edit.commit();
	}

	public boolean getFBGiftGiven() {
		return mSharedPreferences.getBoolean("FB_GIFT_GIVEN", false);
	}

	public void saveFBGiftGiven(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("FB_GIFT_GIVEN", value);
		edit.commit();
	}

	/**
	 * Uses the key ADVERT_ON, which is separate from ADVERT_SWITCH_ON below and from the
	 * per-advert ADVERT_ keys; it defaults to false.
	 */
	public boolean getAdvertOffed() {
		return mSharedPreferences.getBoolean("ADVERT_ON", false);
	}

	public void saveAdvertOffed(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("ADVERT_ON", value);
		edit.commit();
	}

	public boolean getAdvertSwitchOn() {
		return mSharedPreferences.getBoolean("ADVERT_SWITCH_ON", true);
	}

	public void saveAdvertSwichOn(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("ADVERT_SWITCH_ON", value);
		edit.commit();
	}

	public boolean getHideBars() {
		return mSharedPreferences.getBoolean("HIDE_BARS", false);
	}

	public void saveHideBars(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("HIDE_BARS", value);
		edit.commit();
	}

	public boolean getGPSServiceRunning() {
		return mSharedPreferences.getBoolean("GPS_SERVICE_RUNNING", false);
	}

	/**
	 * Only records the value a caller saved. Because it is persisted, it keeps its last value
	 * across process restarts.
	 */
	public void setGPSServiceRunning(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("GPS_SERVICE_RUNNING", value);
		edit.commit();
	}

	/**
	 * Each advert id gets its own key, for example ADVERT_3 for id 3; an id that was never saved
	 * returns 0.
	 */
	public long getAdvertNextShow(int advID) {
		return mSharedPreferences.getLong("ADVERT_" + advID, 0);
	}

	public void saveAdvertNextShow(int advID, long value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putLong("ADVERT_" + advID, value);
		edit.commit();
	}

	/**
	 * Defaults to false until saveObbOffed stores a value, and the value is kept across restarts
	 * like every setting here.
	 */
	public boolean getObbOffed() {
		return mSharedPreferences.getBoolean("OBB_OFF", false);
	}

	public void saveObbOffed(boolean value) {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("OBB_OFF", value);
		edit.commit();
	}
}
