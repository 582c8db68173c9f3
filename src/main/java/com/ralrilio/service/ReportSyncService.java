/*
 * Background service that downloads the report list at an interval fetched from the server. Each
 * start command launches GetReportSyncTimeTaskPublish unless one is running; its HH:mm:ss result
 * becomes milliseconds and reschedules syncTask at a fixed rate, starting at once. Each tick
 * starts GetReportsTaskPublish with the stored sync timestamp unless one is running, and a true
 * result clears the cached list, flags new reports and starts a notification request. The static
 * timer is shared by all instances and cancelled on destroy.
 */
package com.ralrilio.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.ralrilio.ApplicationObjectClass;
import com.ralrilio.Config;
import com.ralrilio.bc.PreferencesConnector;
import com.ralrilio.bl.GetReportListTask;
import com.ralrilio.bl.GetReportSyncTimeTask;
import com.ralrilio.bo.Cache;
import com.ralrilio.util.NotificationMakerNew;
import com.ralrilio.util.TraffiLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class ReportSyncService extends Service{

	/**
	 * Replaced each time syncing is scheduled. A cancelled Timer rejects further schedule calls with
	 * IllegalStateException.
	 */
	private static Timer timer = new Timer();
	/**
	 * Kept so that a tick can skip starting a second download while one is running.
	 */
	private GetReportsTaskPublish mGetReportsList;
	private GetReportSyncTimeTaskPublish mGetSyncTimeTask;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		TraffiLogger.debug("Starting Report Sync Service");

		// start getting the sync time, if its not in progress
		if(mGetSyncTimeTask == null || mGetSyncTimeTask.getStatus() != AsyncTask.Status.RUNNING ){
			mGetSyncTimeTask = new GetReportSyncTimeTaskPublish();
			mGetSyncTimeTask.execute();
		}	

		return START_STICKY;
	}

	private void startService(long millisec){
		TraffiLogger.debug("Report Sync setted to "+millisec +" millisecs");
		// Cancelling first keeps a single schedule: a new interval replaces the old one instead of
		// adding to it.
		timer.cancel();
		timer = new Timer();
		// Delay 0 makes the first sync run at once; a period of 0, e.g. from "00:00:00", makes
		// scheduleAtFixedRate throw IllegalArgumentException, which the caller catches and logs.
		timer.scheduleAtFixedRate(new syncTask(), 0, millisec);
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}


	private class GetReportSyncTimeTaskPublish extends GetReportSyncTimeTask{
		@Override
		protected void onPostExecute(String syncTimeText){

			if(!isExceptionExist()){

				// The text is parsed as a time of day, and only its hour, minute and second fields
				// are read back as a duration.
				SimpleDateFormat diffFormat = new SimpleDateFormat("HH:mm:ss");
				TraffiLogger.debug("Sync time is: "+syncTimeText);
				Date syncTime;	

				try {
					// get the long for the sync from split time string 
					syncTime = diffFormat.parse(syncTimeText);
					Calendar calendar_sync = GregorianCalendar.getInstance();
					calendar_sync.setTime(syncTime);
					int hoursec = calendar_sync.get(Calendar.HOUR_OF_DAY) * 3600;
					int minsec = calendar_sync.get(Calendar.MINUTE) * 60;
					// Example: "00:15:30" gives 0 + 900 + 30 = 930 s, times 1000 = 930000 ms; the
					// int product peaks at 86399 * 1000 = 86399000, within int range.
					long syncMilisec = (hoursec + minsec + calendar_sync.get(Calendar.SECOND)) * 1000;

					startService(syncMilisec);

				} catch (Exception e) {
					// On a parse failure the previous schedule keeps running; an error inside
					// startService leaves the old timer already cancelled.
					TraffiLogger.debug("Report Sync could not be scheduled: " + e);
				}
			}
		}


	}

	private class GetReportsTaskPublish extends GetReportListTask{
		@Override
		protected void onPostExecute(Boolean b){
			if(!isExceptionExist()){
				TraffiLogger.debug("Reports synced!");
				if(b){	
					TraffiLogger.debug("New report(s)!");
					// clear the cached report list
					Cache.mTraffiList = null;
					Config.isNewReportMap=true;
					Config.isNewReportList = true;
					TraffiLogger.debug("TraffiList cleared!");
					// start get notification 
					NotificationMakerNew.getInstance(ApplicationObjectClass.getAppContext()).startNotificationRequest();	
				}
				else{

					TraffiLogger.debug("No new report, no need to sync!");
				}
			}
		}
	}

	/**
	 * Runs on the Timer's thread at every period.
	 */
	private class syncTask extends TimerTask {
		@Override
		public void run() {
			TraffiLogger.debug("Sync running...");

			// sync report list
			if (mGetReportsList == null || mGetReportsList.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0) {
				mGetReportsList = new GetReportsTaskPublish();
				// The timestamp is read on every tick, so a value stored between ticks is used by
				// the next download.
				mGetReportsList.execute(PreferencesConnector.getInstance().getReportSyncTimestamp());
			}
		}
	}
}
