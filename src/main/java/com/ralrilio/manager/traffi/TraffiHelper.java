/*
 * Holds a shared snapshot of the current time and checks each traffi's start and end strings
 * against it, then offers distance checks, per-type preference switches, map bounds, and
 * coordinate rounding and checksums. The time fields are shared static state, so setTimesForHelper
 * must run before isTraffiInTime. Otherwise the scratch Time objects are null, and the check lands
 * in its catch and returns false. TraffiManager.getInstance runs setTimesForHelper on every call,
 * which refreshes the snapshot.
 */
package com.ralrilio.manager.traffi;

import android.location.Location;
import android.text.format.Time;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ralrilio.Config;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.model.traffi.TraffiType;
import com.ralrilio.util.AppUtils;
import com.ralrilio.util.DistanceCalculator;
import com.ralrilio.util.Logger;
import com.ralrilio.util.Md5Helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TraffiHelper {


	/**
	 * The current time as text in the yyyy-MM-dd HH:mm:ss pattern; nowTimeSetted is sliced from
	 * its fixed positions.
	 */
	public static String dateHelper;
	public static Time nowTimeSetted;
	public static Time startTime;
	public static Time endTime;

	public static SimpleDateFormat dateFormat;
	public static Date nowTime;
	public static Calendar current_time;

	/**
	 * Formats one snapshot of now in the default time zone and copies its fields into
	 * nowTimeSetted by slicing at offsets 0–4, 5–7, 8–10, 11–13, 14–16 and 17–19. The snapshot
	 * does not advance on its own, and startTime and endTime are replaced with fresh objects.
	 */
	public static void setTimesForHelper(){
		try{
			dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getDefault());
			nowTime = new Date();
			dateHelper = dateFormat.format(nowTime);

			nowTimeSetted = new Time();
			nowTimeSetted.hour = Integer.parseInt(dateHelper.substring(11, 13));
			nowTimeSetted.minute = Integer.parseInt(dateHelper.substring(14, 16));
			nowTimeSetted.second = Integer.parseInt(dateHelper.substring(17, 19));

			nowTimeSetted.year = Integer.parseInt(dateHelper.substring(0, 4));
			nowTimeSetted.month = Integer.parseInt(dateHelper.substring(5, 7));
			nowTimeSetted.monthDay = Integer.parseInt(dateHelper.substring(8, 10));

			startTime = new Time();
			endTime = new Time();
		}
		catch (Exception e){
			Logger.error("TIME PARSE EXCEPTION!!!");
		}
	}

	/**
	 * startdate and enddate must use the same fixed-width pattern. A shorter or non-numeric string
	 * throws, and the traffi counts as not in time. Fix and Hugo types always pass. The start is
	 * inclusive, so a report is shown from its first second; the end is exclusive.
	 */
	public static boolean isTraffiInTime(Traffi traffi) {
		try {
			if(traffi.isFix() || traffi.isHugo() ){
				return true;
			}
			
			startTime.hour = Integer.parseInt(traffi.startdate.substring(11, 13));
			startTime.minute = Integer.parseInt(traffi.startdate.substring(14, 16));
			startTime.second = Integer.parseInt(traffi.startdate.substring(17, 19));
			startTime.year = Integer.parseInt(traffi.startdate.substring(0, 4));
			startTime.month = Integer.parseInt(traffi.startdate.substring(5, 7));
			startTime.monthDay = Integer.parseInt(traffi.startdate.substring(8, 10));
			
			endTime.hour = Integer.parseInt(traffi.enddate.substring(11, 13));
			endTime.minute = Integer.parseInt(traffi.enddate.substring(14, 16));
			endTime.second = Integer.parseInt(traffi.enddate.substring(17, 19));
			endTime.year = Integer.parseInt(traffi.enddate.substring(0, 4));
			endTime.month = Integer.parseInt(traffi.enddate.substring(5, 7));
			endTime.monthDay = Integer.parseInt(traffi.enddate.substring(8, 10));

			// Reached only when both strings parsed. If both times of day are exactly midnight,
			// the report counts as in time whatever its dates.
			if(traffi.startdate.substring(11).equals("00:00:00") && traffi.enddate.substring(11).equals("00:00:00")){
				return true;
			}

			if(!startTime.after(nowTimeSetted) && endTime.after(nowTimeSetted)){
				return true;
			}
			
			return false;

		} catch (Exception e) {
			Logger.error(e.getMessage());
			return false;
		}
	}

	public static boolean isTraffiWithinAlarmDistance(Traffi traffi) {
		// The preference value is compared directly against metres.
		return isTraffiWithinDistance(traffi, Long.valueOf(PreferencesManager.getInstance().getDistance()));
	}

	public static boolean isTraffiWithin3KmDistance(Traffi traffi) {
		return isTraffiWithinDistance(traffi, 3000l);
	}

	/**
	 * Returns false when no current location is known. Otherwise the limit is inclusive, so
	 * exactly 3000 m still passes the 3 km check.
	 */
	private static boolean isTraffiWithinDistance(Traffi traffi, long distance) {
		if(Config.currentLocation == null) {
			return false;
		}

		Location traffiLocation = new Location("");
		traffiLocation.setLatitude(traffi.lat);
		traffiLocation.setLongitude(traffi.lng);
		double metresBetween = DistanceCalculator.distanceInMetresBetween(Config.currentLocation, traffiLocation);
		return metresBetween <= distance ? true : false;
	}
	
	/**
	 * Each of the five types passes only when its own switch is on; any other type is rejected.
	 */
	public static boolean isTraffiEnabled(Traffi traffi) {
		if(traffi.getTraffiType() == TraffiType.FIX && PreferencesManager.getInstance().getFixCams()) {
			return true;
		}

		if(traffi.getTraffiType() == TraffiType.POLICE && PreferencesManager.getInstance().getPoliceCams()) {
			return true;
		}

		if(traffi.getTraffiType() == TraffiType.USER_REPORT && PreferencesManager.getInstance().getUserTraffiCams()) {
			return true;
		}

		if(traffi.getTraffiType() == TraffiType.KPM && PreferencesManager.getInstance().getKpmCams()) {
			return true;
		}

		if(traffi.getTraffiType() == TraffiType.HUGO && PreferencesManager.getInstance().getHugoCams()) {
			return true;
		}

		return false;
	}

	/**
	 * Returns -1 instead of a distance when either argument is null.
	 */
	public static double getDistanceBetween(Location currentLocation, Traffi traffi) {
		if(currentLocation == null || traffi == null) {
			return -1;
		}

		Location traffiLocation = new Location("");
		traffiLocation.setLatitude(traffi.lat);
		traffiLocation.setLongitude(traffi.lng);
		return DistanceCalculator.distanceInMetresBetween(currentLocation, traffiLocation);
	}

	/**
	 * Returns null for an invalid list or when no entry has a valid location, because
	 * LatLngBounds.Builder.build needs at least one included point.
	 */
	public static LatLngBounds getLatLngBoundsFromTraffiList(List<Traffi> traffiList) {
		if(!AppUtils.isValidList(traffiList)) {
			return null;
		}

		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		boolean isEmpty = true;
		for (Traffi currentTraffi : traffiList) {
			if(currentTraffi.hasValidLocation()) {
				builder.include(currentTraffi.getPosition());
				isEmpty = false;
			}
		}

		return isEmpty ? null : builder.build();
	}

	/**
	 * Computes 2 × lat + lng + 3.1415 × type, rounds it to 7 decimals, appends a fixed suffix to
	 * its text and returns the MD5. type must parse as a number, or parseDouble throws. Example:
	 * lat 47.5, lng 19.0 and type "1" give 95 + 19 + 3.1415 = 117.1415.
	 */
	public static String calculateCheckSum(LatLng latLng, String type) {
		// generate checksum
		double lat = latLng.latitude;
		double lng = latLng.longitude;
		double typeAsDouble = Double.parseDouble(String.valueOf(type));

		Logger.debug("Checksum: Lat: " + lat + ", Lng: " + lng + ", Type: " + typeAsDouble);

		lat = lat + lat;
		Logger.debug("Checksum: Lat + lat: " + lat);
		lat = lat + lng;
		Logger.debug("Checksum: Lat + lat + lng: " + lat);
		typeAsDouble = 3.1415 * typeAsDouble;
		Logger.debug("Checksum: type * 3.1415: " + typeAsDouble);
		lat= lat + typeAsDouble;
		Logger.debug("lat+lat+lng+type*3,1415) = " + lat);
		lat= Math.round(lat * 10000000);
		lat= lat/10000000;

		Logger.debug("Rounded: " + lat);
		String md5 = Md5Helper.md5(lat + "gangster");

		return md5;
	}

	/**
	 * Uses the same 10^7 scaling as the checksum, so 47.123456789 becomes 47.1234568.
	 */
	public static LatLng normalizeLatLng(LatLng latLng) {
		return new LatLng(Math.round(latLng.latitude * 10000000) / 10000000.0, Math.round(latLng.longitude * 10000000) / 10000000.0);
	}
}
