/*
 * Shows the current speed in km/h on a full-screen view. The speed is read once a second from the
 * shared Config.currentLocation, and the preferences decide whether the screen stays on and
 * whether a night overlay is shown. onCreate builds the views and listeners. onResume checks
 * whether the GPS provider is enabled and either starts a background polling task or closes the
 * screen, and onStop cancels that task. The task only posts updates through runOnUiThread, so
 * every view change happens on the main thread, and tapping the content area closes the screen.
 */
package com.ralrilio.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.bc.PreferencesConnector;
import com.ralrilio.util.TraffiLogger;

public class DashboardActivity extends Activity{

	private RelativeLayout mContentLayout;
	private RelativeLayout mNightLayout;
	private TextView mSpeed, mKphRight, mKphBottom;

	private boolean isGpsEnabled;
	private CurrentSpeedTask mCurrentSpeedTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setScreenSleep();
		setLayout();
		initViews();
		setNightModeVisibility();
		setLayoutListeners();
	}

	/**
	 * This only adds the keep-screen-on flag and never clears it, so once set it lasts for this
	 * window's lifetime.
	 */
	private void setScreenSleep() {
		if(PreferencesConnector.getInstance().getScreenSleep())
		{
			TraffiLogger.debug("Keep screen on!");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void setLayout() {
		setContentView(R.layout.abc_action_bar_decor);
	}

	private void initViews() {
		mContentLayout = (RelativeLayout) findViewById(R.color.common_action_bar_splitter);
		mNightLayout = (RelativeLayout) findViewById(R.color.blue_traffi);

		mSpeed = (TextView) findViewById(R.color.abc_search_url_text_selected);
		mKphRight = (TextView) findViewById(R.color.abc_search_url_text_pressed);
		mKphBottom = (TextView) findViewById(R.color.com_facebook_picker_search_bar_background);

		mNightLayout = (RelativeLayout) findViewById(R.color.com_facebook_picker_search_bar_text);
		// This places the unit label before any reading arrives: on the right in landscape, and on
		// the right in portrait too, because 0 is below 100. It must run after mKphRight and
		// mKphBottom are assigned.
		updateKphVisibility(0);
	}

	/**
	 * This depends on initViews having set mNightLayout, so onCreate calls it afterwards.
	 */
	private void setNightModeVisibility() {
		if (PreferencesConnector.getInstance().getNightMode()) {
			mNightLayout.setVisibility(View.VISIBLE);
		}else{
			mNightLayout.setVisibility(View.GONE);
		}
	}

	private void setLayoutListeners() {
		setContentListener();
	}

	private void setContentListener() {
		mContentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The GPS check runs on every resume, so switching GPS off while the screen is hidden
		// closes it on return.
		getLocation();
		if (isGpsEnabled) startCurrentSpeedTask();
		else {
			if (mCurrentSpeedTask != null) mCurrentSpeedTask.cancel(true);
			finish();
		}
	}
	
	/**
	 * This only records whether the GPS provider is enabled; it reads no position. Any exception
	 * from the query counts as disabled.
	 */
	public void getLocation() {
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);

        try {
    	    // getting GPS status
    	    boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	    isGpsEnabled = enabled;
    	}catch(Exception ex) {
    		TraffiLogger.debug("No GPS enabled!");
    		isGpsEnabled = false;
    	}
        
    }
	
	private void startCurrentSpeedTask() {
		// Stopping first keeps at most one polling loop running, even when onResume runs
		// repeatedly.
		stopCurrentSpeedTask();
		mCurrentSpeedTask = new CurrentSpeedTask();
        if(Build.VERSION.SDK_INT < 11) {
        	mCurrentSpeedTask.execute();
        } else {
        	// From API 11, plain execute() runs AsyncTasks one at a time on a shared serial
        	// executor, so this never-ending loop would block every other task. The thread pool
        	// avoids that.
        	mCurrentSpeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// This is the counterpart of the start in onResume; coming back after onStop starts a
		// fresh task.
		stopCurrentSpeedTask();
	}
	
	private void stopCurrentSpeedTask() {
		if (mCurrentSpeedTask != null) {
			// cancel(true) interrupts the worker's sleep. Nulling the field lets start and stop be
			// called again in any order.
			mCurrentSpeedTask.cancel(true);
			mCurrentSpeedTask = null;
		}
	}
	
	private void showCurrentSpeed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The update is skipped until a location exists, so the text keeps its layout
				// default.
				if (Config.currentLocation != null) {
					// m/s to km/h
					int mSpeedValue = (int) (Config.currentLocation.getSpeed() * 3.6);
					mSpeed.setText(String.valueOf(mSpeedValue));
					updateKphVisibility(mSpeedValue);
				}
			}
		});
	}
	 
	/**
	 * The loop runs until the task is cancelled or the activity is finishing. Each round posts one
	 * display update and then sleeps 1000 ms.
	 */
	private class CurrentSpeedTask extends AsyncTask<Void, Void, Void>{

    	protected Void doInBackground(Void... params) {
			while (!isCancelled()) {
				try {
					if (DashboardActivity.this != null && !DashboardActivity.this.isFinishing()) {
						showCurrentSpeed();
						Thread.sleep(1000);
					}else {
						// Cancelling itself sets the flag that the while condition checks, which
						// ends the loop on the next pass.
						cancel(true);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
        	return null;
    	}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
    }
	
	/**
	 * In landscape the unit label is always on the right. In portrait it moves below once the
	 * speed has three digits: 99 keeps it on the right, 100 puts it at the bottom.
	 */
	private void updateKphVisibility(int speed) {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mKphRight.setVisibility(View.VISIBLE);
	    	mKphBottom.setVisibility(View.GONE);
		} else {
			if (speed >= 100) {
				mKphRight.setVisibility(View.GONE);
		    	mKphBottom.setVisibility(View.VISIBLE);
			} else {
				mKphRight.setVisibility(View.VISIBLE);
		    	mKphBottom.setVisibility(View.GONE);
			}
		}
	}
}
