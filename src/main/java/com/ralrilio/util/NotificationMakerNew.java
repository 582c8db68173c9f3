/*
 * Runs a background fetch of traffi items and, when it completes, sorts each item into the shared
 * zone list in Config by time and area checks, then raises at most one alert through
 * doNotification per fetch. startNotificationRequest starts a fresh GetTraffiListTaskPublish. Its
 * onPostExecute resets the per-result flags, records the first new match and whether a second one
 * came, alerts, prunes items that fail the area check with false, and asks WidgetService to
 * refresh. The static isSayAble flag links fetches: after a spoken match it stays false until the
 * zone list is empty again.
 */
package com.ralrilio.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.ralrilio.ApplicationObjectClass;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.bc.PreferencesConnector;
import com.ralrilio.bl.GetTraffiListTask;
import com.ralrilio.bo.Traffi;
import com.ralrilio.service.WidgetService;
import com.ralrilio.ui.MainActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class NotificationMakerNew 
{
	private static NotificationMakerNew notifiMaker = null;
	
	private Context mContext;
	private Traffi OneTraffi;
	private static Thread runThread;
	private ArrayList<Traffi> mListArray = new ArrayList<Traffi>();
	
	private NotificationMakerNew(Context c)
	{
		mContext = c;
	}
	
	/**
	 * Creates the shared instance on the first call and returns it; the context from that first
	 * call is kept and later arguments are ignored.
	 */
	public static NotificationMakerNew getInstance(Context c)
	{
		if (notifiMaker == null)
		{
			notifiMaker = new NotificationMakerNew(c);
		}
		return notifiMaker;
	}
	
	/**
	 * Starts in the PENDING state and is never executed itself; startNotificationRequest replaces
	 * it before each run.
	 */
	private GetTraffiListTaskPublish mGetTraffiListTask = new GetTraffiListTaskPublish();
	
	public void startNotificationRequest()
	{
		// An AsyncTask can execute only once, so a new one is built whenever the current task is
		// PENDING or FINISHED; while one is RUNNING the request is dropped.
		if (mGetTraffiListTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0)
		{
			mListArray.clear();
			mGetTraffiListTask = new GetTraffiListTaskPublish();
			mGetTraffiListTask.execute();
		}
	}
	
	/**
	 * True when the next match of the area check with true may be announced as a spoken alert; it
	 * is set false by such a match and back to true only once the zone list is found empty.
	 */
	public static boolean isSayAble = true;
	/**
	 * Per-result flags, reset at the start of each onPostExecute: whether doNotification already
	 * ran, whether more than one new item matched, and whether the device vibrated.
	 */
	private boolean mTraffiNotified = false;
	private boolean mSecondTraffi = false;
	private boolean mVibrated = false;
	
	public class GetTraffiListTaskPublish extends GetTraffiListTask
	{
		@Override
		protected void onPostExecute(ArrayList<Traffi> traffis)
		{
			// On a fetch error the zone list and flags are left unchanged.
			if (isExceptionExist())
			{
				ErrorHelper.makeError(mContext, ex);
			}
			else
			{
				try
				{
					mTraffiNotified = false;
					mSecondTraffi = false;
					mVibrated = false;
					TraffiSaying = false;
					DoNotification = false;
					OneTraffi = null;
					// An empty zone list means nothing is near; if the previous state was a spoken
					// alert, an ongoing clear notice replaces it, and spoken alerts are allowed
					// again.
					if (Config.mTraffiInZone.size() == 0)
					{
						if (!isSayAble)
						{
							NotificationManager manager = (NotificationManager) ApplicationObjectClass.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
					        
					        Intent intent1 = new Intent(ApplicationObjectClass.getAppContext(), MainActivity.class); 
					        intent1.putExtra("FROM_NOTIFICATION", false);
					        
					        PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationObjectClass.getAppContext(), 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);    
					        // Cancels the notification with id 0 and posts the clear notice with
					        // id 1; tapping it opens MainActivity with FROM_NOTIFICATION set to
					        // false.
					        manager.cancel(0);
					        Notification notif = new NotificationCompat.Builder(ApplicationObjectClass.getAppContext())
					        		.setContentTitle(ApplicationObjectClass.getAppContext().getText(R.string.notification_clear))
					        		.setContentText(ApplicationObjectClass.getAppContext().getString(R.string.notification_clear))
					        		.setSmallIcon(R.drawable.action_map_mode_follow_me_with_direction_night_mode)
					        		.setTicker(ApplicationObjectClass.getAppContext().getText(R.string.notification_clear))
					        		.setWhen(System.currentTimeMillis())
					        		.setContentIntent(pendingIntent)
					        		.setAutoCancel(true)
					        		.build();
					        // Only the ongoing flag is set on the notice, so the user cannot swipe
					        // it away.
					        notif.flags = Notification.FLAG_ONGOING_EVENT;
					        manager.notify(1, notif);					        
						}
						isSayAble = true;
					}
		        	// Called once before the loop whose items are checked with isTraffiInTime.
		        	TraffiHelper.setTimesForHelper();
		        	for (Traffi tr : traffis) {
		        		// Matches of the area check with true (logged as 3km) are handled here and
		        		// skip the check below through continue; in city mode this block is
		        		// skipped and items only reach the second check.
		        		if (!PreferencesConnector.getInstance().getCityMode() &&
		        			TraffiHelper.isTraffiInTime(tr) &&
		        			TraffiHelper.isTraffiInArea(tr, true))
		        		{
		        			// With an empty zone list the first such match is always announced,
		        			// and no contains check is needed. After it is added the list is no
		        			// longer empty, so later matches in the same loop reach the else
		        			// branch with isSayAble already false.
		        			if (Config.mTraffiInZone.size() == 0)
		        			{
		        				TraffiSaying = true;
								if (OneTraffi != null)
								{
									mSecondTraffi = true;
								}
								else
								{
									OneTraffi = tr;
								}
								DoNotification = true;
								Config.mTraffiInZone.add(tr);
			        			TraffiLogger.debug("NEWNOTIFICATIONMAKER add traffi 3km (1): " + tr.title);
								isSayAble = false;
								continue;
		        			}
		        			else
		        			{
		        				// A spoken alert is allowed: it is flagged even when tr is already
		        				// in the zone list, but only a new item changes OneTraffi or
		        				// mSecondTraffi.
		        				if (isSayAble)
		    	        		{
		    						TraffiSaying = true;
		    						DoNotification = true;
		    						if (!Config.mTraffiInZone.contains(tr))
		    						{
		    							Config.mTraffiInZone.add(tr);
		    							if (OneTraffi != null)
		    							{
		    								mSecondTraffi = true;
		    							}
		    							else
		    							{
		    								OneTraffi = tr;
		    							}
		    		        			TraffiLogger.debug("NEWNOTIFICATIONMAKER add traffi 3km (2): " + tr.title);
		    						}
		    						isSayAble = false;
		    						continue;
		    	        		}
		    	        		else
		    	        		{
		    	        			// No spoken alert is allowed: a new item is only recorded, and
		    	        			// DoNotification is not set in this branch.
		    	        			if (!Config.mTraffiInZone.contains(tr))
		    	        			{
		    	        				if (OneTraffi != null)
		    							{
		    								mSecondTraffi = true;
		    							}
		    							else
		    							{
		    								OneTraffi = tr;
		    							}
		    	        				Config.mTraffiInZone.add(tr);
		    	        				TraffiLogger.debug("NEWNOTIFICATIONMAKER add traffi 3km (3): " + tr.title);
		    	        			}
		    	        			continue;
		    	        		}
		        			}
		        		}
		        		
		        		// The area check with false (logged as 5km) covers items not handled
		        		// above; only items not yet in the zone list alert. Each such match sets
		        		// TraffiSaying to false, so one new item here after a spoken match turns
		        		// the alert into the plain kind.
		        		if (TraffiHelper.isTraffiInTime(tr) &&
		    				TraffiHelper.isTraffiInArea(tr, false))
				        {
		        			if (!Config.mTraffiInZone.contains(tr))
		        			{
		        				TraffiSaying = false;
		        				if (OneTraffi != null)
								{
									mSecondTraffi = true;
								}
								else
								{
									OneTraffi = tr;
								}
								DoNotification = true;
		        				Config.mTraffiInZone.add(tr);
		        				TraffiLogger.debug("NEWNOTIFICATIONMAKER add traffi 5km: " + tr.title);
		        			}
				        }
		        	}
		        	if (DoNotification)
		        	{
		        		doNotification(TraffiSaying, OneTraffi, mSecondTraffi);
		        	}
		        	// Items are collected first and removed after the loop, since removing from a
		        	// list while a for-each loop walks it can throw
		        	// ConcurrentModificationException.
		        	ArrayList<Traffi> mRemoveList = new ArrayList<Traffi>();
		        	for (Traffi tr : Config.mTraffiInZone)
		        	{
		        		// Items leaving the area drop out of the zone, which can empty it and
		        		// re-enable spoken alerts on a later fetch.
		        		if (!TraffiHelper.isTraffiInArea(tr, false))
		        		{
		        			mRemoveList.add(tr);
		        			TraffiLogger.debug("NEWNOTIFICATIONMAKER remove traffi: " + tr.title);
		        		}
		        	}
		        	Config.mTraffiInZone.removeAll(mRemoveList);
		        	TraffiLogger.debug("NEWNOTIFICATIONMAKER Traffis in zone: " + Config.mTraffiInZone.size());
		        	
		        	Intent intentWidget = new Intent(new Intent(ApplicationObjectClass.getAppContext(), WidgetService.class));
					intentWidget.setAction("WIDGET_UPDATE");
					ApplicationObjectClass.getAppContext().startService(intentWidget);
				}
				catch (Exception e)
				{
					TraffiLogger.debug("xxxx: " + e.getMessage());
				}
			}
		}
	}

	private boolean TraffiSaying = false;
	private boolean DoNotification = false;
	
	/**
	 * The spoken path needs is3km true, the say-distance preference on and city mode off;
	 * otherwise the plain path runs. mTraffiNotified makes further calls do nothing until
	 * onPostExecute resets it.
	 */
	public void doNotification(boolean is3km, Traffi tr, boolean moreTraffi)
	{
		try
		{
			if (!mTraffiNotified)
			{
				if (is3km && 
					PreferencesConnector.getInstance().getSayDistance() && 
					!PreferencesConnector.getInstance().getCityMode())
				{
					TraffiLogger.debug("NEWNOTIFICATIONMAKER notify traffi 3km");
					if (moreTraffi)
					{
						// Several new items send a fixed string resource instead of a per-item
						// text.
						NotificationHelper.sendNotification(mContext, mContext.getString(2131361881), true, true);
					}
					else
					{
						if (tr != null)
						{
							String text = "";
							// The label comes from fix first, then type 0, 1 or 2; other types get
							// no label. The distance shown is the preference value, not a field of
							// tr.
							if (tr.fix)
				            {
								text += mContext.getString(R.string.property_control) + ' ';
				            }
							else if (tr.type == 0)
							{
								text += mContext.getString(R.string.property_camera) + ' ';
							}
							else if (tr.type == 1)
							{
								text += mContext.getString(R.string.property_police) + ' ';
							}
							else if (tr.type == 2)
							{
								text += mContext.getString(R.string.property_problem) + ' ';
							}
							
							// Under 1000 the value is shown in meters, so 750 gives "750"; from
							// 1000 to 9999 it is divided by 1000 with "#.#", so 2500 gives "2.5"
							// and 3000 gives "3", the separator following the default locale.
							if (PreferencesConnector.getInstance().getDistance() < 1000)
							{
								text += PreferencesConnector.getInstance().getDistance() + " " + mContext.getString(R.string.separator_text_meters);
							}
							else if (PreferencesConnector.getInstance().getDistance() >= 1000 && PreferencesConnector.getInstance().getDistance() < 10000)
							{
								DecimalFormat df = new DecimalFormat("#.#");
								text += df.format((double)PreferencesConnector.getInstance().getDistance() / 1000) + " " + mContext.getString(R.string.separator_text_kilometers);
							}
							else
							{
								text += PreferencesConnector.getInstance().getDistance() + " " + mContext.getString(R.string.separator_text_kilometers);
							}
							
							NotificationHelper.sendNotification(mContext, text, true, true);
						}
					}
				}
				else
				{
					String text = "";
					if (moreTraffi)
					{
						text = mContext.getString(2131361880);
					}
					else
					{
						if (tr != null)
						{
							TraffiLogger.debug("NEWNOTIFICATIONMAKER notify traffi 5km");
							
							if (tr.fix)
				            {
								text += mContext.getString(R.string.property_control) + ' ';
				            }
							else if (tr.type == 0)
							{
								text += mContext.getString(R.string.property_camera) + ' ';
							}
							else if (tr.type == 1)
							{
								text += mContext.getString(R.string.property_police) + ' ';
							}
							else if (tr.type == 2)
							{
								text += mContext.getString(R.string.property_problem) + ' ';
							}
							
							if (PreferencesConnector.getInstance().getDistance() < 1000)
							{
								text += PreferencesConnector.getInstance().getDistance() + " " + mContext.getString(R.string.separator_text_meters);
							}
							else if (PreferencesConnector.getInstance().getDistance() >= 1000 && PreferencesConnector.getInstance().getDistance() < 10000)
							{
								DecimalFormat df = new DecimalFormat("#.#");
								text += df.format((double)PreferencesConnector.getInstance().getDistance() / 1000) + " " + mContext.getString(R.string.separator_text_kilometers);
							}
							else
							{
								// At 10000 and above the value is divided by 1000 as well, so
								// 12000 gives "12" with the kilometers label.
								text += new DecimalFormat("#.#").format((double)PreferencesConnector.getInstance().getDistance() / 1000) + " " + mContext.getString(R.string.separator_text_kilometers);
							}
						}
					}
					// The third argument is false when the sound preference is on and true when it
					// is off; this path passes false as the last argument, the spoken path true.
					if (PreferencesConnector.getInstance().getSound())
					{
						NotificationHelper.sendNotification(mContext, text, false, false);
					}
					else
					{
						NotificationHelper.sendNotification(mContext, text, true, false);
					}
				}
				
				// Vibrates for 1200 ms, at most once per result, when the vibration preference is
				// on.
				if (PreferencesConnector.getInstance().getVibration() && !mVibrated)
				{
					Vibrator vibr = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
					vibr.vibrate(1200);
					mVibrated = true;
				}
				// Set after either sending path, so a second call for the same result is ignored.
				mTraffiNotified = true;
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
}
