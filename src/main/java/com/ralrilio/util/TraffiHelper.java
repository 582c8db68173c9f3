/*
 * Decides whether a Traffi record should be shown now and near the current location.
 * setTimesForHelper must run first: it snapshots the current time and creates the shared start and
 * end Time objects that isTraffiInTime overwrites on every call. If it has not run, those fields
 * are null, the exception is caught and the check returns false. isTraffiInArea is independent and
 * reads the radius from preferences and the location from Config.
 */
package com.ralrilio.util;

import android.location.Location;
import android.text.format.Time;

import com.ralrilio.Config;
import com.ralrilio.bc.PreferencesConnector;
import com.ralrilio.bo.Traffi;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TraffiHelper {
	public static SimpleDateFormat dateFormat;
	public static Date nowTime;
	public static Calendar current_time;
	public static String dateHelper;
	public static Time endTime;
	public static Time startTime;
	public static Time nowTimeSetted;
	
	public static void setTimesForHelper(){
		try {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getDefault());
			nowTime = new Date();
			dateHelper = dateFormat.format(nowTime);
			// set now time
			nowTimeSetted = new Time();
			// The substring offsets follow the "yyyy-MM-dd HH:mm:ss" pattern: year 0–4, month 5–7,
			// day 8–10, hour 11–13, minute 14–16, second 17–19.
			nowTimeSetted.hour = Integer.parseInt(dateHelper.substring(11, 13));
			nowTimeSetted.minute = Integer.parseInt(dateHelper.substring(14, 16));
			nowTimeSetted.second = Integer.parseInt(dateHelper.substring(17, 19));
			nowTimeSetted.year = Integer.parseInt(dateHelper.substring(0, 4));
			nowTimeSetted.month = Integer.parseInt(dateHelper.substring(5, 7));
			nowTimeSetted.monthDay = Integer.parseInt(dateHelper.substring(8, 10));

			// create the traffi start and end times, filled per traffi later
			startTime = new Time();
			endTime = new Time();
			} catch (Exception ex) {
				// A failure here can leave some fields unset, so later time checks may hit the
				// catch and return false.
				TraffiLogger.debug("TIME PARSE EXCEPTION!!!");
			}
	}
	
	public static boolean isTraffiInTime(Traffi traffi){
		boolean timeOK = false;
		try {
			// Fixed traffis skip date parsing and always count as in time.
			if(traffi.fix){
				timeOK = true;
				TraffiLogger.debug("Traffi time calculated!");
				return timeOK;
			}
			// Start and end dates must use the same layout as dateHelper, so all three Time values
			// compare field for field.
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

			// cek time range
			if(traffi.startdate.substring(11).equals("00:00:00") && traffi.enddate.substring(11).equals("00:00:00")){
				timeOK = true;
			}
			else if(startTime.before(nowTimeSetted) && endTime.after(nowTimeSetted)){
				timeOK = true;
			}
			
			} catch (Exception ex) {
				TraffiLogger.debug("TIME PARSE EXCEPTION!!!");
			}
		return timeOK; 
	}
	
	public static boolean isTraffiInArea(Traffi traffi, boolean is3km){
		int radiussearch = 0;
		if (is3km) {
			// A 3 km search uses 3000 metres unless city mode is on; every other case uses the
			// stored distance.
			if (!PreferencesConnector.getInstance().getCityMode())
				radiussearch = 3000;
			else
				radiussearch = PreferencesConnector.getInstance().getDistance();
		}
		else
			radiussearch = PreferencesConnector.getInstance().getDistance();
		
		// With no known location the traffi is never in the area.
		if(Config.currentLocation != null){
			Location mitemLoc = new Location("");
			mitemLoc.setLatitude(traffi.lat);
			mitemLoc.setLongitude(traffi.lng);
			float distfloat = Config.currentLocation.distanceTo(mitemLoc);
			// distanceTo returns metres, and a traffi exactly at the radius still counts.
			if (distfloat <= radiussearch) {
				TraffiLogger.debug("NEWNOTIFICATIONMAKER ADDED: "+traffi.title+", distance: "+distfloat);
				return true;
			} 
		}
		return false;
	}
}
