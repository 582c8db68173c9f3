/*
 * Runs the launch sequence: it checks Google Play services, resets per-launch state, picks a
 * start-screen advert, then runs background tasks one after another and finally opens
 * MainActivity. Each task starts the next from its onPostExecute in this order: advert selection,
 * a fixed delay, database sync, report active times, reports, traffi list, adverts, advert image
 * download, then a delay that fills out the advert's display time. Sync progress updates the
 * progress bar, and at the first value between 0 and 100 it swaps the splash image for the chosen
 * advert or an OBB panel. isErrorShown limits failures to one error display.
 */
package com.ralrilio.userinterface;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.backend.databaseupdate.SyncDatabaseTask;
import com.ralrilio.manager.advert.AdvertManager;
import com.ralrilio.manager.advert.GetAdvertsTask;
import com.ralrilio.manager.exceptionhandling.ErrorHelper;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.report.GetReportListTask;
import com.ralrilio.manager.report.ReportSyncService;
import com.ralrilio.manager.tracking.TrackingManager;
import com.ralrilio.manager.traffi.GetReportActiveTimesListTask;
import com.ralrilio.manager.traffi.GetTraffiListTask;
import com.ralrilio.manager.traffi.TraffiAlarmService;
import com.ralrilio.manager.traffi.TraffiManager;
import com.ralrilio.model.Advert;
import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.userinterface.main.MainActivity;
import com.ralrilio.userinterface.util.FontManager;
import com.ralrilio.userinterface.util.ImageLoaderHelper;
import com.ralrilio.util.AppUtils;
import com.ralrilio.util.BaseAsyncTask;
import com.ralrilio.util.DelayTask;
import com.ralrilio.util.GooglePlayServicesHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Splash Activity
 */
public class SplashActivity extends BaseActivity {
	/**
	 * The wait after advert selection before the sync starts: 1000 ms in development mode,
	 * otherwise 2000 ms.
	 */
	private static final int DELAY_DURATION_SPLASH = (RalriLio.bool(R.bool.config_development_mode) ? 1000 : 2000);
	
	private TextView mDatabaseUpdateText;
	private ProgressBar mDownloadProgress;
	private ImageView mSplashImageView;
	private View mBackgroundColorView;
	private ImageView mAdvertImageView;
	private ImageView mObbImageView;
	private TextView mObbTextView;
	private RelativeLayout mNightLayout;
	private View mObbContainer;
	
	/**
	 * Set once at the first mid-sync progress value; onConfigurationChanged uses it to show the
	 * content again after setupViews re-inflates the layout.
	 */
	private boolean mShowContent;
	private int mCurrentProgress;
	/**
	 * nextInt(9) yields 0 to 8, one of nine OBB entries, and the value is fixed for the life of
	 * this instance so a configuration change shows the same one.
	 */
	private int mRandomObb = new Random().nextInt(9);
	private Advert mAdvert;
	/**
	 * Set when the sync starts, then subtracted from the advert display time before MainActivity
	 * opens.
	 */
	private long mSyncStartTimeStampInMillis;
	/**
	 * Shared by all UI tasks, so only the first failure in the chain shows an error.
	 */
	private boolean isErrorShown;
	private boolean mCanShowObb;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The session started here is stopped in onDestroy.
		TrackingManager.getInstance().startNewSession(this);
		PreferencesManager.getInstance().resetUserInterfacePreferences();
		// The theme is set before setupViews inflates the layout.
		setTheme(R.style.Theme_Traffi_NoActionBar);
		setupKeepScreenOn();
		setupViews();
		// Without Play services only the dialog appears and no task starts; cancelling it finishes
		// the activity.
		if (isGooglePlayServiceAvailable()) {
			setupAndStartApplication();
		} else {
			showGooglePlayServicesDialog();
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// setupViews re-inflates the layout and rebinds every view field, so the shown content and
		// the progress value are restored from the fields.
		setupKeepScreenOn();
		setupViews();
		if (mShowContent) {
			showContent();
			mSplashImageView.setVisibility(View.GONE);
		}
		mDownloadProgress.setProgress(mCurrentProgress);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while Play services are available, so the launch chain cannot be left
		// halfway; in the dialog case it behaves normally.
		if (!GooglePlayServicesHelper.isGooglePlayServiceAvailable(this)) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		TrackingManager.getInstance().stopSession();
		super.onDestroy();
	}

	private void setupAndStartApplication() {
		// The OBB flag must be read here, before the chain starts, because showContent reads
		// mCanShowObb later.
		checkIfVersionSyncTimestampIsSet();
		clearDataCache();
		checkIfObbIsTurnedOff();
		startStartScreenAdvertsForDisplayingTask();
	}

	private void checkIfVersionSyncTimestampIsSet() {
		// This runs only while the flag is false: it resets both sync timestamps to 0 and sets the
		// flag, so later launches skip it.
		if(!PreferencesManager.getInstance().getVersionSyncTimestamp()){
			PreferencesManager.getInstance().saveVersionSyncTimestamp(true);
			PreferencesManager.getInstance().saveSyncTimestamp(0);
			PreferencesManager.getInstance().saveReportSyncTimestamp(0);
		}		
	}

	private void clearDataCache() {
		// While TraffiAlarmService runs, the shared Config location, the alarm and zone lists and
		// the TraffiManager cache are left intact.
		if (!TraffiAlarmService.isRunning()) {
			Config.currentLocation = null;
			Config.mTraffisWithinAlarmDistance.clear();
			Config.mAdvertInZone.clear();
			TraffiManager.getInstance().clearCache();
		}
	}

	private void setupKeepScreenOn() {
		// This is applied again in onConfigurationChanged, following the current preference each
		// time.
		if (PreferencesManager.getInstance().getScreenSleep()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void setupViews() {
		setLayout();
		initViews();
		applyTypeFaceOnViews();
		showNightModeIfNeeded();
	}

	private void setLayout() {
		setContentView(R.layout.activity_splash);
	}

	private void initViews() {
		mBackgroundColorView = findViewById(R.id.splash_background_color);
		mAdvertImageView = (ImageView) findViewById(R.id.splash_advert_image);
		mObbContainer = findViewById(R.id.splash_obb_container);
		mSplashImageView = (ImageView) findViewById(R.id.splash_background_image);
		mObbImageView = (ImageView) findViewById(R.id.imageViewOBB);
		mObbTextView = (TextView) findViewById(R.id.obbTextView);
		mDatabaseUpdateText = (TextView) findViewById(R.id.splash_database_update_text);
		mDownloadProgress = (ProgressBar) findViewById(R.id.splash_database_progress);
		mNightLayout = (RelativeLayout) findViewById(R.id.nightmode_layout);
	}

	private void applyTypeFaceOnViews() {
		mObbTextView.setTypeface(FontManager.getInstance().getRobotoLight());
		mDatabaseUpdateText.setTypeface(FontManager.getInstance().getRobotoRegular());
	}

	private void showNightModeIfNeeded() {
		if(PreferencesManager.getInstance().getNightMode()){
    		mNightLayout.setVisibility(View.VISIBLE);
    	}else{
    		mNightLayout.setVisibility(View.GONE);
    	}
	}

	/**
     * Show OBB or advert if one is available
     */
    private void showContent() {
    	hideAdvert();
    	hideObb();
    	// An advert takes precedence; the OBB panel shows only when there is no advert and OBB is
    	// not turned off, and otherwise both stay hidden.
    	if (mAdvert != null) {
    		showAdvert();
    	} else if (mCanShowObb) {
    		showObb();
    	}
	}

	private void checkIfObbIsTurnedOff() {
    	mCanShowObb = !PreferencesManager.getInstance().getObbOffed(); 
    }
    
	private void showObb() {
		final int obbImage;
		final int obbMessage;
		// Values 0 to 7 map to obb_01 through obb_08; the remaining value, 8, falls to default and
		// gives obb_09 with obb09.
		switch (mRandomObb) {
		case 0:
			obbImage = R.drawable.obb_01;
			obbMessage = R.string.obb01;
			break;
		case 1:
			obbImage = R.drawable.obb_02;
			obbMessage = R.string.obb02;
			break;
		case 2:
			obbImage = R.drawable.obb_03;
			obbMessage = R.string.obb03;
			break;
		case 3:
			obbImage = R.drawable.obb_04;
			obbMessage = R.string.obb04;
			break;
		case 4:
			obbImage = R.drawable.obb_05;
			obbMessage = R.string.obb05;
			break;
		case 5:
			obbImage = R.drawable.obb_06;
			obbMessage = R.string.obb06;
			break;
		case 6:
			obbImage = R.drawable.obb_07;
			obbMessage = R.string.obb07;
			break;
		case 7:
			obbImage = R.drawable.obb_08;
			obbMessage = R.string.obb08;
			break;
		default:
			obbImage = R.drawable.obb_09;
			obbMessage = R.string.obb09;
			break;
		}
		mObbImageView.setImageResource(obbImage);
		mObbTextView.setText(getText(obbMessage));
		mObbImageView.setVisibility(View.VISIBLE);
		mObbTextView.setVisibility(View.VISIBLE);
		mObbContainer.setVisibility(View.VISIBLE);
	}

	private void hideObb() {
		mObbImageView.setVisibility(View.GONE);
		mObbTextView.setVisibility(View.GONE);
		mObbContainer.setVisibility(View.GONE);
	}
	
	private boolean isGooglePlayServiceAvailable() {
		return GooglePlayServicesHelper.isGooglePlayServiceAvailable(this);
	}

	private void showGooglePlayServicesDialog() {
		final Dialog dialog = GooglePlayServicesHelper.getPlayServiceErrorDialog(this);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}

	private void startAlarmService() {
		if (!TraffiAlarmService.isRunning()) {
			startService(new Intent(this, TraffiAlarmService.class));
		}
	}

	private void startReportSyncService() {
		if (!ReportSyncService.isRunning()) {
			startService(new Intent(this, ReportSyncService.class));
		}
	}

	/**
	 * Get advert item for image used in the splash screen
	 */
	private void startStartScreenAdvertsForDisplayingTask() {
		new GetStartScreenAdvertsForDisplayingTask().execute();
	}

	/**
	 * Select a random advert among those whose image is available in the disk cache
	 */
	private void filterAndSelectStartScreenAdvert(final List<Advert> adverts) {
		// Runs on the background thread of GetStartScreenAdvertsForDisplayingTask. Only adverts
		// whose image is already in the disk cache qualify, and if none do, mAdvert stays null.
		if (!AppUtils.isValidList(adverts)) {
			return;
		}
		final List<Advert> advertsWithDiskCache = new ArrayList<>();
		for (final Advert advert : adverts) {
			if (ImageLoaderHelper.hasDiskCacheForUrl(advert.imageUrl)) {
				advertsWithDiskCache.add(advert);
			}
		}
		selectRandomAdvert(advertsWithDiskCache);
	}

	private void selectRandomAdvert(final List<Advert> adverts) {
		if (!AppUtils.isValidList(adverts)) {
			return;
		}
		// With three cached adverts, nextInt(3) returns 0, 1 or 2, so each is equally likely.
		mAdvert = adverts.get(new Random().nextInt(adverts.size()));
	}

	private void showAdvert() {
		loadAdvertImage();
		// The advert's own background color fills the area behind its image.
		mBackgroundColorView.setBackgroundColor(mAdvert.getBackgroundColor());
		mAdvertImageView.setVisibility(View.VISIBLE);
	}

	private void loadAdvertImage() {
		ImageLoader.getInstance().displayImage(mAdvert.imageUrl, mAdvertImageView);
	}

	private void hideAdvert() {
		mAdvertImageView.setVisibility(View.GONE);
	}

	private void startSyncDatabaseTask() {
		new SyncDatabaseUiTask().execute();
	}

	private void startReportActiveTimesTask() {
		new GetReportActiveTimesUiTask().execute();
	}

	private void startReportsTask() {
		// The stored report sync timestamp is boxed and passed as the task's single argument.
		final Integer ageInSeconds = Integer.valueOf(PreferencesManager.getInstance().getReportSyncTimestamp());
    	new GetReportsUiTask().execute(ageInSeconds);
	}

	private void startTraffiListTask() {
		new GetTraffiListUiTask().execute();
	}

	private void startAdvertsTask() {
		new GetAdvertsUiTask().execute();
	}

	private void startStartScreenAdvertsForDownloadingTask() {
		new GetStartScreenAdvertsForDownloadingTask().execute();
	}

	/**
	 * Runs in the background near the end of the chain and downloads only images missing from the
	 * disk cache, so that filterAndSelectStartScreenAdvert can pick those adverts on a later
	 * launch.
	 */
	private void downloadAdvertImagesIntoDiskCache(final List<Advert> adverts) {
		if (!AppUtils.isValidList(adverts)) {
			return;
		}
		for (final Advert advert : adverts) {
			if (!ImageLoaderHelper.hasDiskCacheForUrl(advert.imageUrl)) {
				ImageLoaderHelper.downloadImageIntoDiskCache(advert.imageUrl);
			}
		}
	}

	/**
	 * The services start only here, at the end of the chain, and finish removes the splash screen
	 * from the back stack.
	 */
	private void startMainActivity() {
		startAlarmService();
		startReportSyncService();
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	private class SyncDatabaseUiTask extends SyncDatabaseTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mSyncStartTimeStampInMillis = System.currentTimeMillis();
		}

		@Override
		public void onProgress(final int progress) {
			super.onProgress(progress);
			// The stored value lets onConfigurationChanged put the bar back at the same position.
			mCurrentProgress = progress;
			mDownloadProgress.setProgress(mCurrentProgress);
		}

		@Override
		protected void onProgressUpdate(final Integer... params) {
			final int progress = params[0];
			// The switch happens only for a value strictly between 0 and 100, and mShowContent
			// stops it from repeating; a sync that reports only 0 and then 100 leaves the splash
			// image in place.
			if (progress > 0 && progress < 100 && !mShowContent) {
				mShowContent = true;
				showContent();
				mSplashImageView.setVisibility(View.GONE);
			}
			super.onProgressUpdate(params);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            
            // The bar is set to full whether or not the sync succeeded, and the chain continues
            // either way.
            mCurrentProgress = 100;
    		mDownloadProgress.setProgress(mCurrentProgress);
    		startReportActiveTimesTask();
		}
	}

	private class GetReportActiveTimesUiTask extends GetReportActiveTimesListTask {
	    @Override
	    protected void onPostExecute(final Boolean result) {
	        // A failure here shows the error at most once and ends the chain, so MainActivity is
	        // not started from this path.
	        if (isExceptionExist()) {
	            if (!isErrorShown) {
	                ErrorHelper.makeError(SplashActivity.this, exception);
	                isErrorShown = true;
	            }
	        } else {
	        	startReportsTask();
	        }
	    }
	}

	private class GetReportsUiTask extends GetReportListTask {
	    @Override
	    protected void onPostExecute(final Boolean result) {
	        // A report failure shows one error, but the chain still continues.
	        if (isExceptionExist()) {
	            if (!isErrorShown) {
	                ErrorHelper.makeError(SplashActivity.this, exception);
	                isErrorShown = true;
	            }
	        }
	        startTraffiListTask();
	    }
	}

	private class GetTraffiListUiTask extends GetTraffiListTask {
	    @Override
	    protected void onPostExecute(final ArrayList<Traffi> result) {
	        // As with report active times, a failure ends the chain here, and only a success moves
	        // on to adverts.
	        if (isExceptionExist()) {
	            if (!isErrorShown) {
	                ErrorHelper.makeError(SplashActivity.this, exception);
	                isErrorShown = true;
	            }
	        } else {
	            startAdvertsTask();
	        }
	    }
	}

	private class GetAdvertsUiTask extends GetAdvertsTask {
	    @Override
	    protected void onPostExecute(final Void result) {
	        if (isExceptionExist()) {
	            if (!isErrorShown) {
	                ErrorHelper.makeError(SplashActivity.this, exception);
	                isErrorShown = true;
	            }
	        }
	        // The advert image download runs whether or not fetching adverts failed.
	        startStartScreenAdvertsForDownloadingTask();
	    }
	}
	
	private class GetStartScreenAdvertsForDisplayingTask extends BaseAsyncTask<Void, Void, Void> {
	    @Override
	    protected Void doInBackground(final Void... params) {
	        final List<Advert> adverts = AdvertManager.getInstance().getAdvertsForStartScreen();
	        // Selection writes mAdvert on the background thread, and onPostExecute reads it
	        // afterwards on the UI thread.
	        filterAndSelectStartScreenAdvert(adverts);
	        return super.doInBackground(params);
	    }

	    @Override
	    protected void onPostExecute(final Void result) {
	        super.onPostExecute(result);
	        if (mAdvert != null) {
	            // This starts loading the image into the advert view and records the advert with
	            // tracking, before the sync begins.
	            loadAdvertImage();
	            TrackingManager.getInstance().trackSplashAdvert(mAdvert.title);
	        }
	        
	        // After DELAY_DURATION_SPLASH the database sync starts the rest of the chain.
	        new DelayTask(DELAY_DURATION_SPLASH) {
	        	@Override
	        	protected void onPostExecute(final Void result) {
	        		super.onPostExecute(result);
	        		startSyncDatabaseTask();
	        	}
	        }.execute();
	    }
	}

	private class GetStartScreenAdvertsForDownloadingTask extends BaseAsyncTask<Void, Void, Void> {
	    @Override
	    protected Void doInBackground(final Void... params) {
	    	final List<Advert> adverts = AdvertManager.getInstance().getAdvertsForStartScreen();
	    	downloadAdvertImagesIntoDiskCache(adverts);
	    	return super.doInBackground(params);
	    }

	    @Override
	    protected void onPostExecute(final Void result) {
	        super.onPostExecute(result);
	        long timeToShowAdvert = 0;
	        // The wait applies only when an advert is actually shown. It is the display time times
	        // 1000, to give milliseconds, minus the time since the sync started, floored at 0: a
	        // display time of 5 with 3200 ms elapsed waits 1800 ms, and with 6000 ms elapsed it
	        // waits 0.
	        if (mAdvert != null && mShowContent) {
	        	final long timePassedSinceSyncStarted = System.currentTimeMillis() - mSyncStartTimeStampInMillis;
	        	timeToShowAdvert = Math.max(0, mAdvert.displayTime * 1000 - timePassedSinceSyncStarted);
	        }
	        new DelayTask(timeToShowAdvert) {
	        	@Override
	        	protected void onPostExecute(final Void result) {
	        		super.onPostExecute(result);
	        		startMainActivity();
	        	}
	        }.execute();
	    }
	}
}
