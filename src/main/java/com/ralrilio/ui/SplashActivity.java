/*
 * Shows a splash screen while background tasks sync the database and then fetch active times,
 * reports, traffic items and adverts, and opens MainActivity once three flags are all set: the
 * 2000 ms delay has passed (mDelayFinished), the advert task has finished (mSyncFinished) and the
 * OBB phase is over (mObbFinished). The delay handler starts the sync. The sync's progress shows
 * one randomly chosen OBB image and text. Its completion starts a chain in which each task's
 * onPostExecute, run on the UI thread, starts the next. Whichever callback finds all three flags
 * set calls closeAndRun. The shared isErrorShown flag lets only the first failure raise an error
 * dialog.
 */
package com.ralrilio.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrilio.ApplicationObjectClass;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.bc.PreferencesConnector;
import com.ralrilio.bl.DownloadPoiImagesTask;
import com.ralrilio.bl.GetActiveTimesListTask;
import com.ralrilio.bl.GetAdvertsTask;
import com.ralrilio.bl.GetAllPoisListTask;
import com.ralrilio.bl.GetReportListTask;
import com.ralrilio.bl.GetTraffiListTask;
import com.ralrilio.bl.SyncDatabaseTask;
import com.ralrilio.bo.Cache;
import com.ralrilio.bo.Poi;
import com.ralrilio.bo.Traffi;
import com.ralrilio.service.GPSServiceBroadcast;
import com.ralrilio.service.ReportSyncService;
import com.ralrilio.util.ErrorHelper;
import com.ralrilio.util.TraffiLogger;

import java.util.ArrayList;
import java.util.Random;

public class SplashActivity extends Activity
{
	private GetTraffiListUiTask mGetTraffiListTask;
	private GetAdvertsUiTask mAdvertsTask;
	private GetReportsUiTask mGetReportsList;
	private GetActiveTimesUiTask mGetActiveTimes;
	private GetPoiListUiTask mGetPoiListTask;
	private SyncDatabaseUiTask mDownloadTask;
	private ProgressBar mDownloadProgress;
	private ImageView mSplashImageView;
	private TextView mOBBTextView;
	private ImageView mOBBImageView;
	private RelativeLayout mNightLayout;
	/**
	 * The three completion flags. Each callback that sets one checks all three, so the last one to
	 * arrive decides when closeAndRun runs.
	 */
	private boolean mSyncFinished;
	private boolean mDelayFinished;
	private boolean mObbFinished;
	/**
	 * Index picked when the OBB first appears. It is kept so that onConfigurationChanged can draw
	 * the same OBB again on the new layout.
	 */
	private int mRandomOBB;
	/**
	 * Shared by all task callbacks, so at most one error is reported even when several tasks fail.
	 */
	private boolean isErrorShown = false;
	private static Handler mDelayHandler;
	private static Handler mObDelayHandler;
	/**
	 * The last sync progress value. It is stored so the progress bar can be restored after the
	 * layout is rebuilt.
	 */
	private int mCurrentProgress;
	/**
	 * Set once an OBB has been shown, or at start when OBB is turned off. onProgressUpdate then
	 * picks no further OBB.
	 */
	private boolean mOBBShowed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Cleared before checkIfObbIsTurnedOff, which may set it to true again.
		mOBBShowed = false;
		
		checkIfScreenShouldBeAlwaysOn();
		setLayout();
		// Views must be looked up after setLayout inflates them, and before showNightModeIfNeeded
		// touches mNightLayout.
		initViews();
		showNightModeIfNeeded();
		checkIfVersionSyncTimestampIsSet();
		clearDataCache();
		checkIfObbIsTurnedOff();

		mDelayHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				mDelayFinished = true;

				// Starts the sync only if no sync task is running, so a second message cannot
				// launch a duplicate.
				if (mDownloadTask == null || mDownloadTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0)
				{
					mDownloadTask = new SyncDatabaseUiTask();
					mDownloadTask.execute();
				}


				// mSyncFinished is set only by the advert task, which runs after the sync. This
				// check therefore only matters if that chain has already ended.
				if (mSyncFinished && mDelayFinished && mObbFinished)
					closeAndRun();
			}
		};

		// Sent at once when the sync ends and again 2500 ms after an OBB appears. Either message
		// marks the OBB part finished; one that comes after closeAndRun finished the splash
		// starts nothing again.
		mObDelayHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				mObbFinished = true;
				
				if (mSyncFinished && mDelayFinished && mObbFinished && !isFinishing())
					closeAndRun();
			}
		};

		// This is the only delay message. The sync starts 2000 ms after onCreate, so the splash
		// stays up at least that long.
		mDelayHandler.sendMessageDelayed(new Message(), 2000);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		checkIfScreenShouldBeAlwaysOn();
		// The layout is inflated again and the view fields are looked up again. Every state change
		// below must therefore be reapplied to the new views.
		setLayout();
		initViews();
		if (mOBBShowed)
			mSplashImageView.setVisibility(View.GONE);
		// Redraws the OBB for mRandomOBB. Before any OBB is picked, that index is still 0.
		chooseObbAndShow();
		
		mDownloadProgress.setProgress(mCurrentProgress);
	}

	private void checkIfScreenShouldBeAlwaysOn()
	{
		// When the setting is on, the screen is kept awake during the splash. When it is off, the
		// flag is cleared explicitly because this also runs after a configuration change.
		if (PreferencesConnector.getInstance().getScreenSleep())
		{
			TraffiLogger.debug("Keep screen on!");
			getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
			getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void setLayout()
	{
		setContentView(R.layout.abc_action_bar_decor_include);
	}

	private void initViews()
	{
		mNightLayout = (RelativeLayout) findViewById(R.color.blue_traffi);
		mSplashImageView = (ImageView) findViewById(R.color.com_facebook_usersettingsfragment_connected_text_color);
		mOBBImageView = (ImageView) findViewById(R.color.com_facebook_usersettingsfragment_connected_shadow_color);
		mOBBTextView = (TextView) findViewById(R.color.com_facebook_usersettingsfragment_not_connected_text_color);
		mDownloadProgress = (ProgressBar) findViewById(R.color.com_facebook_loginview_text_color);
	}

	private void showNightModeIfNeeded()
	{
		if (PreferencesConnector.getInstance().getNightMode())
			mNightLayout.setVisibility(View.VISIBLE);
		else
			mNightLayout.setVisibility(View.GONE);
	}

	private void checkIfVersionSyncTimestampIsSet()
	{
		// Runs its body only once, on the first launch where the flag is not yet stored. It resets
		// both sync timestamps to 0, and the report task later receives that report timestamp.
		if (PreferencesConnector.getInstance().getVersionSyncTimestamp() != true)
		{
			PreferencesConnector.getInstance().saveVersionSyncTimestamp(true);
			PreferencesConnector.getInstance().saveSyncTimestamp(0L);
			PreferencesConnector.getInstance().saveReportSyncTimestamp(0);
		}
	}

	private void clearDataCache()
	{
		// Static state is cleared only when no earlier launch in this process has started the
		// location service. checkLocationService sets alreadyRunning, so returning to the splash
		// keeps the cached data.
		if (!ApplicationObjectClass.alreadyRunning)
		{
			Config.currentLocation = null;
			Config.mTraffiInZone.clear();
			Config.mAdvertInZone.clear();

			if (Cache.mTraffiList != null)
				Cache.mTraffiList = null;
		}
	}

	private void checkIfObbIsTurnedOff()
	{
		if (PreferencesConnector.getInstance().getObbOffed() == true)
		{
			// With OBB turned off, the OBB phase counts as done from the start, so only the delay
			// and the task chain gate the hand-over.
			mObbFinished = true;
			mOBBShowed = true;
		}
	}

	private void closeAndRun()
	{
		// Starts the location service before MainActivity opens, but only on the first call in the
		// process.
		checkLocationService();
		Intent ReportSyncIntent = new Intent(this, ReportSyncService.class);
		startService(ReportSyncIntent);
		Intent intent = null;
		
		try
		{
			intent = new Intent(this, MainActivity.class);
		}
		catch (NoClassDefFoundError e)
		{
			// If the direct class reference cannot be linked, the class is looked up by name. If
			// both fail, intent stays null and an error dialog is shown instead.
			try
			{
				intent = new Intent(this, Class.forName("com.ralrilio.ui.MainActivity"));
			}
			catch (ClassNotFoundException e1)
			{
				intent = null;
			}
		}
		
		if(intent == null)
			ErrorHelper.showErrorDialog(SplashActivity.this,true, getString(R.dimen.text_large),getString(R.dimen.text_larger));
		else
		{
			startActivity(intent);
			// Finishing the splash keeps it off the back stack. The isFinishing check in the OBB
			// handler relies on it, so a later message does not open MainActivity twice.
			finish();
		}
	}

	private void checkLocationService()
	{
		if (ApplicationObjectClass.alreadyRunning)
			TraffiLogger.debug("CHECK_SERVICE Service running!");
		else
		{
			ApplicationObjectClass.alreadyRunning = true;
			Intent mServiceIntent = new Intent(this, GPSServiceBroadcast.class);
			startService(mServiceIntent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is swallowed so the splash cannot be left while the sync chain is running.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	private void chooseObbAndShow()
	{
		// Maps the index to a drawable and a string resource. The default case leaves the OBB
		// views as they are.
		switch (mRandomOBB)
		{
			case 0:
				showObb(R.drawable.action_share_dark, 2131361938);
				break;
			case 1:
				showObb(R.drawable.action_share_night_mode, 2131361939);
				break;
			case 2:
				showObb(R.drawable.advert_banner_call, 2131361940);
				break;
			case 3:
				showObb(R.drawable.advert_banner_call_disabled, 2131361941);
				break;
			case 4:
				showObb(R.drawable.advert_banner_handle, 2131361942);
				break;
			case 5:
				showObb(R.drawable.advert_banner_map, 2131361943);
				break;
			case 6:
				showObb(R.drawable.advert_banner_map_disabled, 2131361944);
				break;
			case 7:
				showObb(R.drawable.advert_banner_navigate, 2131361945);
				break;
			case 8:
				showObb(R.drawable.advert_banner_navigate_disabled, 2131361946);
				break;
			default:
				break;
		}
	}
	
	private void showObb(int resId1, int resId2)
	{
		mOBBImageView.setImageResource(resId1);
		mOBBTextView.setText(getText(resId2));
	}

	private class GetAdvertsUiTask extends GetAdvertsTask
	{
		@Override
		protected void onPostExecute(Void result)
		{
			if(isExceptionExist())
			{
				if (!isErrorShown)
				{
					ErrorHelper.makeError(SplashActivity.this, ex);
					isErrorShown = true;
				}
			}
			else
			{
				TraffiLogger.debug("Adverts cached!");
			}
			// Set whether adverts failed or not. It is the last step of the chain and the only
			// place mSyncFinished is set.
			mSyncFinished = true;

			if (mSyncFinished && mDelayFinished && mObbFinished)
				closeAndRun();
		}
	}

	private class GetReportsUiTask extends GetReportListTask
	{
		@Override
		protected void onPostExecute(Boolean result)
		{
			if(isExceptionExist())
			{
				if (!isErrorShown)
				{
					// Marks an error as reported without showing a dialog. The chain then
					// continues to the traffic list whether or not reports failed.
					isErrorShown = true;
				}
			}
			else
			{
				TraffiLogger.debug("Reports saved");
			}

			if (mGetTraffiListTask == null || mGetTraffiListTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0)
			{
				mGetTraffiListTask = new GetTraffiListUiTask();
				mGetTraffiListTask.execute();
			}
		}
	}

	private class GetActiveTimesUiTask extends GetActiveTimesListTask
	{
		@Override
		protected void onPostExecute(Boolean result)
		{
			if(isExceptionExist())
			{
				if (!isErrorShown)
				{
					ErrorHelper.makeError(SplashActivity.this, ex);
					isErrorShown = true;
				}
			}
			else
			{
				TraffiLogger.debug("ActiveTimes saved");

				// The reports task is started only when active times loaded without error. It
				// receives the stored report sync timestamp.
				if (mGetReportsList == null || mGetReportsList.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0)
				{
					mGetReportsList = new GetReportsUiTask();
					mGetReportsList.execute(PreferencesConnector.getInstance().getReportSyncTimestamp());
				}
			}
		}
	}

	private class DownloadPoiImageTaskPublish extends DownloadPoiImagesTask
	{
		@Override
		protected void onPostExecute(Poi poi)
		{
			if(isExceptionExist())
			{
				if (!isErrorShown)
				{
					ErrorHelper.makeError(SplashActivity.this, ex);
					isErrorShown = true;
				}
			}
		}
	}

	private class GetPoiListUiTask extends GetAllPoisListTask
	{
		@Override
		protected void onPostExecute(ArrayList<Poi> pois)
		{
			if(isExceptionExist())
			{
				if (!isErrorShown)
				{
					ErrorHelper.makeError(SplashActivity.this, ex);
					isErrorShown = true;
				}
			}
			else if (pois != null && pois.size() > 0)
			{
				for (Poi poi : pois)
				{
					DownloadPoiImageTaskPublish downloadImgTask = new DownloadPoiImageTaskPublish();
					downloadImgTask.execute(poi);
				}
			}
		    else
				TraffiLogger.debug("GetAllPois null or empty list");
		}
	}

	private class GetTraffiListUiTask extends GetTraffiListTask
	{
		@Override
		protected void onPostExecute(ArrayList<Traffi> traffis)
		{
			if(isExceptionExist())
			{
				if (!isErrorShown)
				{
					ErrorHelper.makeError(SplashActivity.this, ex);
					isErrorShown = true;
				}
			}
			else
			{
				if (traffis == null || traffis.size() == 0)
					TraffiLogger.debug("GetTraffiList null or empty list");

				// On success, an empty or null list still leads to the advert task. Only an
				// exception stops the chain here.
				if (mAdvertsTask == null || mAdvertsTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0)
				{
					mAdvertsTask = new GetAdvertsUiTask();
					mAdvertsTask.execute();
				}
			}
		}
	}

	private class SyncDatabaseUiTask extends SyncDatabaseTask
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean isDownloadSuccessful)
		{
			// Success and failure both send the OBB message at once. A finished sync therefore
			// ends the OBB phase even if the 2500 ms OBB message is still pending.
			if (isDownloadSuccessful)
			{
				TraffiLogger.debug("Sync success");
				mObDelayHandler.sendMessageDelayed(new Message(), 0);
			}
			else
			{
				TraffiLogger.debug("Sync fail");
				mObDelayHandler.sendMessageDelayed(new Message(), 0);
			}

			super.onPostExecute(isDownloadSuccessful);

			// The next task starts whatever the sync result was.
			if (mGetActiveTimes == null || mGetActiveTimes.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0)
			{
				mGetActiveTimes = new GetActiveTimesUiTask();
				mGetActiveTimes.execute();
			}
		}

		@Override
		public void onProgress(int progress)
		{
			super.onProgress(progress);
			// Stored as well as shown, so onConfigurationChanged can restore the bar.
			mCurrentProgress = progress;
			mDownloadProgress.setProgress(mCurrentProgress);
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			// The OBB appears on the first progress value strictly between 0 and 100, and at most
			// once. For example, 0 and 100 never trigger it, while 1 does.
			if (values[0] > 0 && values[0] < 100 && !mOBBShowed)
			{
				mOBBShowed = true;
				// nextInt(8) yields 0 to 7. The OBB hides the splash image and ends the OBB phase
				// 2500 ms later, unless the sync finishes first.
				mRandomOBB = new Random().nextInt(8);

				chooseObbAndShow();
				mSplashImageView.setVisibility(View.GONE);
				mObDelayHandler.sendMessageDelayed(new Message(), 2500);
			}

			super.onProgressUpdate(values);
		}
	}
}
