/*
 * Decides when to alert the user about nearby traffic items. startNotificationRequest runs a fetch
 * task; its onPostExecute measures each item's distance from Config.currentLocation, adds items
 * within the preferred distance that are fixed or active now to the shared Config.mTraffiInZone
 * list, and then calls CheckTraffiDistance. That method refreshes distances, posts through
 * doNotification only when no notification has been made since the last successful fetch, marks
 * every zone item as notified, and prunes the list. State lives in the singleton's flags, the
 * static isSayAble flag and Config's static fields.
 */
package com.ralrilio.util;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.text.format.Time;

import com.ralrilio.Config;
import com.ralrilio.bc.PreferencesConnector;
import com.ralrilio.bl.GetTraffiListTask;
import com.ralrilio.bo.Traffi;
import com.ralrilio.bo.TraffiComparator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

public class NotificationMaker {

	/**
	 * Holds the items with coordinates from the latest fetch; it is cleared only when a new fetch
	 * starts.
	 */
	private ArrayList<Traffi> mListArray = new ArrayList<Traffi>();
	/**
	 * This first task is never executed, so its status stays PENDING and the first start request
	 * goes ahead.
	 */
	private GetTraffiListTaskPublish mGetTraffiListTask = new GetTraffiListTaskPublish();
	private Context mContext;
	private static NotificationMaker notifiMaker;
	/**
	 * Set when a notification is made and reset only after a successful fetch; it blocks further
	 * notifications in between.
	 */
	private boolean mTraffiNotified = false;
	/**
	 * Limits vibration to once per successful fetch.
	 */
	private boolean mVibrated = false;
	/**
	 * Static. Cleared when a notification in the 3 km band fires, and set again only when a fetch
	 * finds no item within the preferred distance, so that band alerts again only after the user
	 * has left the zone.
	 */
	public static boolean isSayAble = true;
	
	private NotificationMaker(Context context)
	{
		mContext = context;
	}
	
	/**
	 * The context from the first call is kept for the singleton's lifetime; later arguments are
	 * ignored.
	 */
	public static NotificationMaker getInstance(Context context)
	{
		if(notifiMaker == null)
		{
			notifiMaker = new NotificationMaker(context);
		}	
		return notifiMaker;
	}
	
	public void startNotificationRequest()
	{
		// A non-zero compareTo means the task is PENDING or FINISHED. An AsyncTask can run only
		// once, so a fresh one is created; while one is RUNNING, the call does nothing.
		if(mGetTraffiListTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0)
		{
			mListArray.clear();
			mGetTraffiListTask = new GetTraffiListTaskPublish();
			mGetTraffiListTask.execute();
		}	
	}
	
	
	public void CheckTraffiDistance()
	{
		for(int i=0;i< Config.mTraffiInZone.size(); i++)
		{
			// With no current location, each item keeps the distance it had before.
			if(Config.currentLocation != null)
			{
				Location traffiLocation = new Location("");
				traffiLocation.setLatitude(Config.mTraffiInZone.get(i).lat);
				traffiLocation.setLongitude(Config.mTraffiInZone.get(i).lng);
				Config.mTraffiInZone.get(i).distance = Config.currentLocation.distanceTo(traffiLocation);	
			}
			// An item whose distance is not above 0 is skipped: it is neither notified nor reset.
			if(Config.mTraffiInZone.get(i).distance > 0)
			{
				// The 3000 m band ignores the item's own notified flag and checks only
				// mTraffiNotified and isSayAble. For example, with a 5000 m preference, an item
				// first notified at 4000 m can alert again at 2500 m once a new fetch has reset
				// mTraffiNotified, provided isSayAble is set.
				if(Config.mTraffiInZone.get(i).distance <= 3000) {
					if(!mTraffiNotified && isSayAble){
						mTraffiNotified = true;
						TraffiLogger.debug("NOTIFICATION Making notification within 3km: " + Config.mTraffiInZone.get(i).title + ", distance: " + Config.mTraffiInZone.get(i).distance);
						isSayAble = false;
						// Marks every zone item, not just this one, so no item triggers a second
						// alert in the outer band.
						for(Traffi trf: Config.mTraffiInZone){
							trf.notified = true;
						}
						
						doNotification(Config.mTraffiInZone.get(i).distance);
					} else {
						TraffiLogger.debug("NOTIFICATION Traffi already notified 3km: " + Config.mTraffiInZone.get(i).title + ", distance: " + Config.mTraffiInZone.get(i).distance);
					}
				} else if(Config.mTraffiInZone.get(i).distance <= PreferencesConnector.getInstance().getDistance()) {
					if(!Config.mTraffiInZone.get(i).notified && !mTraffiNotified) {
						mTraffiNotified = true;
						TraffiLogger.debug("NOTIFICATION Making notification: " + Config.mTraffiInZone.get(i).title + ", distance: " + Config.mTraffiInZone.get(i).distance);
						for(Traffi trf: Config.mTraffiInZone){
							trf.notified = true;
						}
						
						doNotification(Config.mTraffiInZone.get(i).distance);
					} else {
						TraffiLogger.debug("NOTIFICATION Traffi already notified: " + Config.mTraffiInZone.get(i).title + ", distance: " + Config.mTraffiInZone.get(i).distance);
					}
				} else {
					TraffiLogger.debug("NOTIFICATION Traffi out of range: " + Config.mTraffiInZone.get(i).title + ", distance: " + Config.mTraffiInZone.get(i).distance);
					TraffiLogger.debug("NOTIFICATION Traffi lat: " + Config.mTraffiInZone.get(i).lat);
					TraffiLogger.debug("NOTIFICATION Traffi lng: " + Config.mTraffiInZone.get(i).lng);
					TraffiLogger.debug("NOTIFICATION user lat: " + Config.currentLocation.getLatitude());
					TraffiLogger.debug("NOTIFICATION user lng: " + Config.currentLocation.getLongitude());
					// Clearing the flag makes the pruning loop below remove this item.
					Config.mTraffiInZone.get(i).notified = false;	
				}
			}			
		}
		
		// iterate over a copy so removals from the zone list do not skip entries
		ArrayList<Traffi> temp = new ArrayList<Traffi>(Config.mTraffiInZone);		
		if(temp.size() > 0)
		{
			for(int i=0; i< temp.size(); i++ ){
				TraffiLogger.debug("NOTIFICATION ADDORREMOVE isNotified: " + temp.get(i).notified);
				TraffiLogger.debug("NOTIFICATION ADDORREMOVE distance: " + temp.get(i).distance);
				// An item stays only if it is notified and within the preferred distance. For
				// example, with a 2000 m preference, a notified item at 2500 m is removed.
				if(!temp.get(i).notified || temp.get(i).distance > PreferencesConnector.getInstance().getDistance()){
					TraffiLogger.debug("NOTIFICATION ADDORREMOVE REMOVED: " + temp.get(i).title + " distance: " + temp.get(i).distance);
					if(Config.mTraffiInZone.contains(temp.get(i))){											
						Config.mTraffiInZone.remove(temp.get(i));				
						continue;						
					}
				}
			}
		}
		
		TraffiLogger.debug("NOTIFICATION TRAFFI ALARMNOTI ------------");		
		for(Traffi tr: Config.mTraffiInZone) {
			TraffiLogger.debug("NOTIFICATION TRAFFI ALARMNOTI IN ZONE: " + tr.title + " distance: " + tr.distance);
		}
	}
	
	
	/**
	 * Chooses the notification kind and vibrates at most once per fetch cycle.
	 */
	public void doNotification(double distance)
	{
		// The say-distance kind applies only within 3000 m, with say-distance on and city mode
		// off. Otherwise, getSound() true reaches NotificationHelper with isSound false, which
		// uses the preference sound, and false passes isSound true, which sets no sound. Message
		// texts are looked up by numeric string resource id.
		if(distance <= 3000 && PreferencesConnector.getInstance().getSayDistance() && !PreferencesConnector.getInstance().getCityMode())
			NotificationHelper.sendNotification(mContext,mContext.getString(2131361881),true, true);
		else if(PreferencesConnector.getInstance().getSound())
			NotificationHelper.sendNotification(mContext,mContext.getString(2131361880),false, false);
		else
			NotificationHelper.sendNotification(mContext,mContext.getString(2131361880),true, false);
		
		if(PreferencesConnector.getInstance().getVibration() && !mVibrated)
		{
			Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 1200 ms.
			vibrator.vibrate(1200);
			mVibrated = true;
		}
	}
	
	
	public class GetTraffiListTaskPublish extends GetTraffiListTask
	{
		@Override
		protected void onPostExecute(ArrayList<Traffi> list) {
			
			// On failure the error is reported, and the flags and zone list stay unchanged.
			if(isExceptionExist())
			{
				ErrorHelper.makeError(mContext, this.ex);
			}
			else
			{
				// Only a successful fetch re-arms notification and vibration.
				mTraffiNotified = false;
				mVibrated = false;
						
				if(list != null && list.size() > 0)
				{
					boolean isTraffiInZone = false;
					for (Traffi listItem : list)
					{		
						// Items with a zero latitude or longitude, and every item when no location
						// is known, are dropped and get no distance.
						if(listItem.lat != 0 && listItem.lng != 0 && Config.currentLocation != null)
						{	
							Location traffiLocation = new Location("");
							traffiLocation.setLatitude(listItem.lat);
							traffiLocation.setLongitude(listItem.lng);
							listItem.distance = Config.currentLocation.distanceTo(traffiLocation);							
							
							if(listItem.distance <= PreferencesConnector.getInstance().getDistance())
							{
								isTraffiInZone = true;
							}
							mListArray.add(listItem);		
						}
					} 
					
					// isSayAble is restored only when a non-empty fetch has nothing within the
					// preferred distance; an empty or null list leaves it as it was.
					if(!isTraffiInZone)
					{
						isSayAble = true;
					}
					
					// Items are sorted with TraffiComparator before zone entry, so they are added
					// to the zone in that order.
					Collections.sort(mListArray, new TraffiComparator());
					if(mListArray.size() > 0)
					{
						for(int i=0; i< mListArray.size(); i++ )
						{
							if(mListArray.get(i).distance <= PreferencesConnector.getInstance().getDistance())
							{
								Traffi listItem = mListArray.get(i);
								if(!isCancelled())
								{
									// Any failure while parsing an item's dates or times is
									// swallowed, and that item is simply not added.
									try
									{
										// Dates are parsed as yyyy-MM-dd HH:mm:ss in the device's
										// default time zone.
										SimpleDateFormat sdfDate = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
										sdfDate.setTimeZone(TimeZone.getDefault());
										
										Date dateStart = sdfDate.parse(listItem.startdate);
										Date dateEnd = sdfDate.parse(listItem.enddate);
										Calendar current_time = Calendar.getInstance();
										current_time.getTime();
										
										Calendar cal1 = Calendar.getInstance();
										Calendar cal2 = Calendar.getInstance();
										cal1.setTime(dateStart);
										cal2.setTime(dateEnd);
										
										Time nowTime = new Time();
										nowTime.setToNow();
										Time nowTimeSetted = new Time();
										nowTimeSetted.hour = nowTime.hour;
										nowTimeSetted.minute = nowTime.minute;
										nowTimeSetted.second = nowTime.second;
										
										Time startTime = new Time();
										// In that format, characters 11–12, 14–15 and 17–18 hold
										// the hour, minute and second, so a shorter string throws
										// and skips the item.
										startTime.hour = Integer.parseInt(listItem.startdate.substring(11, 13));
										startTime.minute = Integer.parseInt(listItem.startdate.substring(14, 16));
										startTime.second = Integer.parseInt(listItem.startdate.substring(17, 19));
										
										Time endTime = new Time();
										endTime.hour = Integer.parseInt(listItem.enddate.substring(11, 13));
										endTime.minute = Integer.parseInt(listItem.enddate.substring(14, 16));
										endTime.second = Integer.parseInt(listItem.enddate.substring(17, 19));
										
										// Fixed items enter the zone whatever their dates.
										if(listItem.fix)
										{
											if(!Config.mTraffiInZone.contains(listItem)){
												TraffiLogger.debug("NOTIFICATION ADDORREMOVE ADDED: " + listItem.title + " distance: " + listItem.distance);
												Config.mTraffiInZone.add(listItem);											
											}
										}
										else
										{
											// Other items need the current moment within their
											// start and end, both ends inclusive.
											if(cal1.getTimeInMillis() <= current_time.getTimeInMillis() && cal2.getTimeInMillis() >= current_time.getTimeInMillis())
											{	
												// When both times are midnight, the date range alone
												// decides, so the item counts as active all day.
												if((listItem.startdate.substring(11)).equals("00:00:00") && (listItem.enddate.substring(11)).equals("00:00:00"))
												{
													if(!Config.mTraffiInZone.contains(listItem)){
														TraffiLogger.debug("NOTIFICATION ADDORREMOVE ADDED: " + listItem.title + " distance: " + listItem.distance);
														Config.mTraffiInZone.add(listItem);														
													}
												}
												else if(startTime.before(nowTimeSetted) && endTime.after(nowTimeSetted))
												{
													// Reached when the current time of day lies strictly
													// between the start and end times of day. A window
													// such as 08:00:00 to 17:00:00 applies on each day
													// in the date range, and one that crosses midnight
													// never matches.
													if(!Config.mTraffiInZone.contains(listItem)){
														TraffiLogger.debug("NOTIFICATION ADDORREMOVE ADDED: " + listItem.title + " distance: " + listItem.distance);
														Config.mTraffiInZone.add(listItem);														
													}
												}											
											}
										}							
									}
									catch(ParseException e) {}
									catch (Exception e) {}	
								}
							}		
						}
					}
					// Distance checks and notification run only when the zone holds at least one
					// item.
					if(Config.mTraffiInZone.size() > 0)
					{						
						CheckTraffiDistance();
					}
				}
			}
		}
	}
}
