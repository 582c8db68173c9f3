/*
 * Fetches traffi items in the background and raises at most one alert per fetch result for those
 * near the user. startNotificationRequest launches a GetTraffiListTaskPublish. Its onPostExecute
 * computes each item's distance from Config.currentLocation, adds nearby items that are active now
 * to the shared Config.mTraffisWithinAlarmDistance list, and then calls CheckTraffiDistance. That
 * method recomputes distances, posts a notification through doNotification, marks the list as
 * notified, and prunes it. The instance flags are reset on every successful result, while the
 * static isSayAble persists across results.
 */
package com.ralrilio.manager.notification;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.text.format.Time;

import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.traffi.GetTraffiListTask;
import com.ralrilio.manager.traffi.TraffiComparator;
import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.util.DistanceCalculator;
import com.ralrilio.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

public class NotificationMaker
{
	/**
	 * Items from the latest fetch that have coordinates; cleared before each new task and sorted
	 * before the range scan.
	 */
	private ArrayList<Traffi> mListArray = new ArrayList<Traffi>();

	/**
	 * An initial instance lets getStatus be checked before the first start. A new instance is
	 * created for every run, because an AsyncTask can execute only once.
	 */
	private GetTraffiListTaskPublish mGetTraffiListTask = new GetTraffiListTaskPublish();

	/**
	 * Reset on each successful fetch result and set when a notification is sent, so
	 * CheckTraffiDistance sends at most one notification until the next result.
	 */
	private boolean mTraffiNotified = false;

	/**
	 * Keeps vibration to once per fetch result, using the same reset as mTraffiNotified.
	 */
	private boolean mVibrated = false;

	private Context mContext;

	private static NotificationMaker notifiMaker;
	
	/**
	 * Static gate for the 3 km announcement. It is cleared when that announcement fires and set
	 * again only when a fetch result has no item within the preference distance.
	 */
	public static boolean isSayAble = true;

	private NotificationMaker(Context context)
	{
		this.mContext = context;
	}

	public static NotificationMaker getInstance(Context context)
	{
		// Only the first caller's context is kept; contexts passed on later calls are ignored.
		if(notifiMaker == null)
		{
			notifiMaker = new NotificationMaker(context);
		}

		return notifiMaker;
	}

	public void startNotificationRequest()
	{
		// A new fetch starts when the task is PENDING or FINISHED, so calls made while a fetch is
		// running are dropped.
		if( mGetTraffiListTask.getStatus().compareTo( AsyncTask.Status.RUNNING ) != 0 )
		{
			mListArray.clear();
			mGetTraffiListTask = new GetTraffiListTaskPublish();
			mGetTraffiListTask.execute();
		}
	}
	
	/**
	 * Walks the shared alarm list, sends at most one notification, then removes entries that are
	 * not notified or lie beyond the preference distance.
	 */
	public void CheckTraffiDistance()
	{
		
		for( int i = 0; i < Config.mTraffisWithinAlarmDistance.size(); i++ )
		{
			// Without a current location, each entry keeps the distance computed earlier.
			if( Config.currentLocation != null )
			{
				Location mylocation = new Location( "" );

				mylocation.setLatitude( Config.mTraffisWithinAlarmDistance.get( i ).lat );
				mylocation.setLongitude( Config.mTraffisWithinAlarmDistance.get( i ).lng );

				Config.mTraffisWithinAlarmDistance.get( i ).distance = DistanceCalculator.distanceInMetresBetween( Config.currentLocation, mylocation );
			}
			
			// Entries with a distance of zero or less skip every branch and are removed below
			// unless already notified.
			if( Config.mTraffisWithinAlarmDistance.get( i ).distance > 0 )
			{
				// The 3 km branch is checked before the preference distance. With a preference of
				// 2000 and a distance of 2500, the 3 km announcement fires, and the pruning loop
				// then removes the entry because 2500 exceeds 2000.
				if(Config.mTraffisWithinAlarmDistance.get( i ).distance <= 3000)
				{
					//only notify when not notified yet and the 3km announcement is allowed
					if(!mTraffiNotified && isSayAble)
					{
						mTraffiNotified = true;
						
						Logger.debug( "NOTIFICATION Making notification within 3km: " + Config.mTraffisWithinAlarmDistance.get( i ).title + ", distance: " + Config.mTraffisWithinAlarmDistance.get( i ).distance );
						
						// Blocks the 3 km branch across later results until a fetch finds nothing
						// within the preference distance.
						isSayAble = false;
						
						// Every entry is marked, not just this one, so the others are not
						// announced separately and all survive pruning if within range.
						for(Traffi t : Config.mTraffisWithinAlarmDistance)
							t.notified = true;
						
						doNotification(Config.mTraffisWithinAlarmDistance.get( i ).distance);
					}
					else
					{
						Logger.debug( "NOTIFICATION Traffi already notified 3km: " + Config.mTraffisWithinAlarmDistance.get( i ).title + ", distance: " + Config.mTraffisWithinAlarmDistance.get( i ).distance );
					}
				}
				else if( Config.mTraffisWithinAlarmDistance.get( i ).distance <= PreferencesManager.getInstance().getDistance() )
				{
					if( Config.mTraffisWithinAlarmDistance.get( i ).notified == false && mTraffiNotified == false)
					{
						mTraffiNotified = true;
						
						Logger.debug( "NOTIFICATION Making notification: " + Config.mTraffisWithinAlarmDistance.get( i ).title + ", distance: " + Config.mTraffisWithinAlarmDistance.get( i ).distance );
						
						for(Traffi t : Config.mTraffisWithinAlarmDistance)
							t.notified = true;
						
						doNotification(Config.mTraffisWithinAlarmDistance.get( i ).distance);
					}
					else
					{
						Logger.debug( "NOTIFICATION Traffi already notified: " + Config.mTraffisWithinAlarmDistance.get( i ).title + ", distance: " + Config.mTraffisWithinAlarmDistance.get( i ).distance );
					}
				}
				else
				{
					Logger.debug( "NOTIFICATION Traffi out of range: " + Config.mTraffisWithinAlarmDistance.get( i ).title + ", distance: " + Config.mTraffisWithinAlarmDistance.get( i ).distance );
					Logger.debug( "NOTIFICATION Traffi lat: " + Config.mTraffisWithinAlarmDistance.get( i ).lat );
					Logger.debug( "NOTIFICATION Traffi lng: " + Config.mTraffisWithinAlarmDistance.get( i ).lng );
					Logger.debug( "NOTIFICATION user lat: " + Config.currentLocation.getLatitude() );
					Logger.debug( "NOTIFICATION user lng: " + Config.currentLocation.getLongitude() );
					
					// Such an entry also exceeds the preference distance, so the pruning loop
					// below removes it.
					Config.mTraffisWithinAlarmDistance.get( i ).notified = false;
				}
			}
		}
		
		// Iterating a copy lets entries be removed from the shared list without shifting the
		// loop's indices.
		ArrayList<Traffi> selectedList = new ArrayList<Traffi>( Config.mTraffisWithinAlarmDistance );
		
		if( selectedList.size() > 0)
		{
			for( int i = 0; i < selectedList.size(); i++ )
			{
				Logger.debug( "NOTIFICATION ADDORREMOVE isNotified: " + selectedList.get( i ).notified );
				Logger.debug( "NOTIFICATION ADDORREMOVE distance: " + selectedList.get( i ).distance );
				
				// For example, an entry never notified, or notified at 2500 m with a preference of
				// 2000, is removed here.
				if(!selectedList.get( i ).notified || selectedList.get( i ).distance > PreferencesManager.getInstance().getDistance())
				{
					Logger.debug( "NOTIFICATION ADDORREMOVE REMOVED: " + selectedList.get( i ).title + " distance: " + selectedList.get( i ).distance);
					
					if(Config.mTraffisWithinAlarmDistance.contains(selectedList.get( i )))
						Config.mTraffisWithinAlarmDistance.remove( selectedList.get( i ) );
					
				}
			}
		}
		
		Logger.debug( "NOTIFICATION TRAFFI ALARMNOTI ------------" );
		
		for(Traffi t : Config.mTraffisWithinAlarmDistance)
		{
			Logger.debug("NOTIFICATION TRAFFI ALARMNOTI IN ZONE: " + t.title + " distance: " + t.distance);
		}
	}

	public void doNotification(double distance)
	{		
		// Three cases: within 3000 m with distance speech on and city mode off, the speech channel
		// is used; otherwise the silent channel if sound is off; otherwise the alarm channel. For
		// example, 4200 m with sound on plays the alarm sound.
		if (distance <= 3000 && PreferencesManager.getInstance().getSayDistance() && !PreferencesManager.getInstance().getCityMode()) {
			NotificationHelper.sendTraffiNotification(mContext.getString(R.string.notification_message_traffi_in_3km_region), true, true);
		}
		else if(!PreferencesManager.getInstance().getSound())
			NotificationHelper.sendTraffiNotification(mContext.getString(R.string.notification_message_traffi_in_region), false, false);
		else
			NotificationHelper.sendTraffiNotification(mContext.getString(R.string.notification_message_traffi_in_region), true, false);

		if( PreferencesManager.getInstance().getVibration() && !mVibrated )
		{
			Vibrator v = (Vibrator) mContext.getSystemService( Context.VIBRATOR_SERVICE );
			// Vibrates for 1200 ms, at most once per fetch result because of mVibrated.
			v.vibrate( 1200 );
			mVibrated = true;
		}
	}

	/**
	 * An inner class, so the fetch result can update this maker's list and flags; onPostExecute
	 * runs on the main thread.
	 */
	public class GetTraffiListTaskPublish extends GetTraffiListTask
	{

		@Override
		protected void onPostExecute(ArrayList<Traffi> list)
		{
			// On failure, only the error is logged; the alarm list and all flags keep their
			// previous values.
			if( isExceptionExist() )
			{
				Logger.error( exception.getMessage() );
			}
			else
			{
				mTraffiNotified = false;
				mVibrated = false;
				boolean showMessage = false;

				if( list != null )
				{
					if( list.size() > 0 )
					{
						for( Traffi traffi : list )
						{
							// A latitude or longitude of exactly 0 counts as missing, and no
							// distance can be computed without a current location; such items are
							// skipped.
							if( traffi.lat != 0 && traffi.lng != 0 && Config.currentLocation != null )
							{

								Location mylocation = new Location( "" );

								mylocation.setLatitude( traffi.lat );
								mylocation.setLongitude( traffi.lng );

								traffi.distance = DistanceCalculator.distanceInMetresBetween( Config.currentLocation, mylocation );

								if( traffi.distance <= PreferencesManager.getInstance().getDistance() )
								{
									showMessage = true;
								}

								mListArray.add( traffi );
							}
						}
						
						// Re-arms the 3 km announcement only after a result in which nothing lies
						// within the preference distance.
						if(!showMessage)
							isSayAble = true;

						Collections.sort( mListArray, new TraffiComparator() );

						if( mListArray.size() > 0 )
						{
							for( int j = 0; j < mListArray.size(); j++ )
							{
								// Only items within the preference distance are checked against
								// their active time window.
								if( mListArray.get( j ).distance <= PreferencesManager.getInstance().getDistance() )
								{
									Traffi traffi = mListArray.get( j );

									if( !isCancelled() )
									{
										try
										{
											// Dates are parsed as yyyy-MM-dd HH:mm:ss in the
											// device time zone. A parse failure or a too-short
											// string throws and skips this item.
											SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
											sdf.setTimeZone( TimeZone.getDefault() );

											Date datestart = sdf.parse( traffi.startdate );
											Date dateend = sdf.parse( traffi.enddate );

											Calendar calendarnow = Calendar.getInstance();
											calendarnow.getTime();

											Calendar calendarstart = Calendar.getInstance();
											Calendar calendarend = Calendar.getInstance();

											calendarstart.setTime( datestart );
											calendarend.setTime( dateend );

											Time now1 = new Time();
											now1.setToNow();

											Time now = new Time();
											now.hour = now1.hour;
											now.minute = now1.minute;
											now.second = now1.second;

											Time start = new Time();

											// Extracts the time of day by character position; for
											// a value ending in 07:30:15, the substrings give 7,
											// 30 and 15.
											start.hour = Integer.parseInt( traffi.startdate.substring( 11, 13 ) );
											start.minute = Integer.parseInt( traffi.startdate.substring( 14, 16 ) );
											start.second = Integer.parseInt( traffi.startdate.substring( 17, 19 ) );

											Time end = new Time();

											end.hour = Integer.parseInt( traffi.enddate.substring( 11, 13 ) );
											end.minute = Integer.parseInt( traffi.enddate.substring( 14, 16 ) );
											end.second = Integer.parseInt( traffi.enddate.substring( 17, 19 ) );

											// Fixed items are added whatever their dates.
											if( traffi.fix )
											{
												// The shared list persists between results, so the
												// contains check prevents duplicates.
												if( !Config.mTraffisWithinAlarmDistance.contains( traffi ) )
												{
													Logger.debug( "NOTIFICATION ADDORREMOVE ADDED: " + traffi.title + " distance: " + traffi.distance );
													Config.mTraffisWithinAlarmDistance.add( traffi );
												}
											}
											else if( calendarstart.getTimeInMillis() <= calendarnow.getTimeInMillis() && calendarend.getTimeInMillis() >= calendarnow
													.getTimeInMillis() )
											{

												// If both times are midnight, the window covers
												// whole days, so being within the date range is
												// enough.
												if( traffi.startdate.substring( 11 ).equals( "00:00:00" ) && traffi.enddate.substring( 11 ).equals( "00:00:00" ) )
												{
													if( !Config.mTraffisWithinAlarmDistance.contains( traffi ) )
													{
														Logger.debug( "NOTIFICATION ADDORREMOVE ADDED: " + traffi.title + " distance: " + traffi.distance );
														Config.mTraffisWithinAlarmDistance.add( traffi );
													}
												}
												else if( start.before( now ) && end.after( now ) )
												{
													if( !Config.mTraffisWithinAlarmDistance.contains( traffi ) )
													{
														Logger.debug( "NOTIFICATION ADDORREMOVE ADDED: " + traffi.title + " distance: " + traffi.distance );
														Config.mTraffisWithinAlarmDistance.add( traffi );
													}
												}
											}
										}
										catch( Exception e )
										{
										}
									}
								}
							}
						}
						
						// The check runs only when at least one item is in the alarm list.
						if(Config.mTraffisWithinAlarmDistance.size() > 0)
						{
							CheckTraffiDistance();
						}
					}
				}
			}
		}
	}
}
