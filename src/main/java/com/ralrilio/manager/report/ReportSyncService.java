/*
 * Background service that keeps pulling the report list from the server. On start it asks the
 * server for a sync interval given as "HH:mm:ss", converts it to milliseconds and schedules a
 * Timer that syncs at once and then at that fixed rate. Each tick starts a report-list download
 * unless the previous one is still running. When new reports arrive it clears the Traffi cache,
 * sets the Config flags, requests a notification if the alarm preference is on, and calls
 * Config.onNewReport. The static running flag lets other code ask whether the service is active.
 */
package com.ralrilio.manager.report;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.ralrilio.Config;
import com.ralrilio.manager.notification.NotificationManager;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.traffi.TraffiManager;
import com.ralrilio.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class ReportSyncService extends Service
{
	/**
	 * Set true in onStartCommand and false in onCreate and onDestroy; read through the
	 * synchronized isRunning.
	 */
	private static boolean mIsRunning;

	/**
	 * Static and replaced in startService after cancelling, because a cancelled Timer cannot
	 * schedule again; this keeps a single active schedule.
	 */
	private static Timer timer = new Timer();
	private GetReportSyncTimeTaskPublish mGetSyncTimeTask;
	private GetReportsTaskPublish mGetReportsList;

	public ReportSyncService()
	{
	}

	public static synchronized boolean isRunning()
	{
		return mIsRunning;
	}

	private static synchronized void setRunning(boolean isRunning)
	{
		Logger.debug(ReportSyncService.class.toString() + " running: " + isRunning);
		mIsRunning = isRunning;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		setRunning(false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Logger.debug("Starting Report Sync Service");

		// Keeps a second interval request from starting while one is running; a finished task is
		// replaced with a new one.
		if (mGetSyncTimeTask == null || mGetSyncTimeTask.getStatus() != AsyncTask.Status.RUNNING)
		{
			mGetSyncTimeTask = new GetReportSyncTimeTaskPublish();
			mGetSyncTimeTask.execute();
		}

		setRunning(true);

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	private void startService(long millisecond)
	{
		Logger.debug("Report Sync set to " + millisecond + " millisecs");

		if (timer != null)
			timer.cancel();

		timer = new Timer();
		// A delay of 0 makes the first sync run at once. A period of 0, from "00:00:00", makes
		// Timer throw, and the caller's catch logs it.
		timer.scheduleAtFixedRate(new syncTask(), 0, millisecond);
	}

	@Override
	public void onDestroy()
	{
		timer.cancel();

		if (mGetSyncTimeTask != null)
			mGetSyncTimeTask.cancel(false);

		super.onDestroy();

		setRunning(false);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private class syncTask extends TimerTask
	{
		@Override
		public void run()
		{
			Logger.debug("Sync running...");

			// A list download that is still running is left alone; the stored sync timestamp is
			// passed as the request argument.
			if (mGetReportsList == null || mGetReportsList.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0)
			{
				mGetReportsList = new GetReportsTaskPublish();
				mGetReportsList.execute(Integer.valueOf(PreferencesManager.getInstance().getReportSyncTimestamp()));
			}
		}
	}

	private class GetReportSyncTimeTaskPublish extends GetReportSyncTimeTask
	{
		@Override
		protected void onPostExecute(final String syncTime)
		{
			if (!isExceptionExist())
			{
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				Logger.debug("Sync time is: " + syncTime);

				try
				{
					Date date = sdf.parse(syncTime);
					Calendar calendar = GregorianCalendar.getInstance();
					calendar.setTime(date);

					int hour = calendar.get(Calendar.HOUR_OF_DAY);

					int minute = calendar.get(Calendar.MINUTE);

					int second = calendar.get(Calendar.SECOND);

					// Example: "00:15:00" gives (0 + 900 + 0) * 1000 = 900000 ms; even 23:59:59
					// (86399000) fits in an int.
					long milisecond = (hour * 3600 + minute * 60 + second) * 1000;

					startService(milisecond);
				}
				catch (Exception e)
				{
					// When parsing or scheduling fails, no timer is set up and reports are not
					// synced.
					Logger.debug("Report Sync not scheduled, invalid sync time: " + syncTime + " " + e);
				}
			}
		}
	}

	private class GetReportsTaskPublish extends GetReportListTask
	{
		@Override
		protected void onPostExecute(Boolean hasNewReports)
		{
			if (!isExceptionExist())
			{
				Logger.debug("Reports synced!");

				if (hasNewReports)
				{
					Logger.debug("New report(s)!");

					TraffiManager.getInstance().clearCache();

					Config.hasNewReport = true;
					Config.isNewReportList = true;

					Logger.debug("TraffiList cleared!");

					// A notification is only requested when the alarm preference is on.
					if (PreferencesManager.getInstance().getAlarm())
					{
						NotificationManager.getInstance().startNotificationRequest();
					}

					Config.onNewReport();

				}
				else
				{
					Logger.debug("No new report, no need to sync!");
				}
			}
		}
	}
}
