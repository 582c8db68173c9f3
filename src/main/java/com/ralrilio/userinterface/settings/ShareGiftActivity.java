/*
 * Offers a gift for sharing a Facebook post, and lets the user switch to the rating gift instead.
 * The share button runs a task that fetches the Facebook user; only when it returns one is the
 * feed dialog shown. A successful share saves the Facebook gift flag. Every resume, and every
 * share outcome, switches between the before-sharing and after-sharing containers based on that
 * flag. A tracking session spans onCreate to onDestroy, and each tap and each close is tracked.
 */
package com.ralrilio.userinterface.settings;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.model.GraphUser;
import com.ralrilio.R;
import com.ralrilio.manager.facebook.FacebookHelper;
import com.ralrilio.manager.facebook.FacebookHelper.PublishListener;
import com.ralrilio.manager.facebook.GetFacebookUserTask;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.tracking.TrackingManager;
import com.ralrilio.model.FacebookPost;
import com.ralrilio.userinterface.BaseActivity;

public class ShareGiftActivity extends BaseActivity {

	private ImageView mGiftBox;
	private Button mStartSharing;
	private TextView mNoFacebook;
	/**
	 * Kept so that repeated taps do not start a second fetch while one is running.
	 */
	private PublishFeedUiAsyncTask mPublishFeedTask;
	private Button mFinishSharing;
	private View mBeforeSharingContainer;
	private View mAfterSharingContainer;
	private View mNightMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opens a tracking session that stopSession in onDestroy closes.
		TrackingManager.getInstance().startNewSession(this);
		TrackingManager.getInstance().trackShareGiftPageView();
		prepareActionBar();
		setLayout();
		initViews();
		setViewStartingValues();
		setViewListeners();
	}

	private void prepareActionBar() {
		setActionBarTitle(getString(R.string.settings_nightmode));
		prepareActionBarHomeArea(true);
	}

	private void setLayout() {
		setContentView(R.layout.activity_share_gift);
	}

	private void initViews() {
		mGiftBox = (ImageView) findViewById(R.id.share_gift_box);
		mStartSharing = (Button) findViewById(R.id.after_share_start_sharing);
		mFinishSharing = (Button) findViewById(R.id.share_gift_finish_sharing);
		mNoFacebook = (TextView) findViewById(R.id.share_gift_no_facebook);
		mBeforeSharingContainer = findViewById(R.id.share_gift_before_sharing_container);
		mAfterSharingContainer = findViewById(R.id.share_gift_after_sharing_container);
		mNightMode = findViewById(R.id.share_gift_night_mode);
	}

	private void setViewStartingValues() {
		// The underline bit is ORed into the current paint flags, so the flags already set on the
		// view are kept.
		mNoFacebook.setPaintFlags(mNoFacebook.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		if (isInNightMode()) {
			mNightMode.setVisibility(View.VISIBLE);
		} else {
			mNightMode.setVisibility(View.GONE);
		}
	}

	private void setViewListeners() {
		setGiftBoxListener();
		setStartSharingListener();
		setNoFacebookListener();
		setFinishSharingListener();
	}

	private void setGiftBoxListener() {
		mGiftBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (PreferencesManager.getInstance().getFBGiftGiven()) {
					TrackingManager.getInstance().trackTapOnGiftBoxAfterAppSharing();
				} else {
					TrackingManager.getInstance().trackTapOnGiftBoxBeforeAppSharing();
				}
			}
		});
	}

	private void setStartSharingListener() {
		mStartSharing.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TrackingManager.getInstance().trackStartAppSharing();
				startPublishFeedTask();
			}
		});
	}

	private void startPublishFeedTask() {

		// Starts a new task only when none exists or the last one has stopped running. An
		// AsyncTask instance can be executed only once.
		if (mPublishFeedTask == null || mPublishFeedTask.getStatus() != AsyncTask.Status.RUNNING) {
			mPublishFeedTask = new PublishFeedUiAsyncTask();
			mPublishFeedTask.execute();
		}
	}

	private void setNoFacebookListener() {
		mNoFacebook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the rating screen in no-Facebook mode, where rating saves the same
				// Facebook gift flag this screen reads, and closes this screen.
				RateGiftActivity.startWithNoFacebook(ShareGiftActivity.this);
				finish();
			}
		});
	}

	private void setFinishSharingListener() {
		mFinishSharing.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TrackingManager.getInstance().trackFinishAppSharing();
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume so that the containers reflect the Facebook gift flag even when it
		// was set somewhere else.
		showViewsBasedOnSharing();
	}

	private void showViewsBasedOnSharing() {
		if (PreferencesManager.getInstance().getFBGiftGiven()) {
			mBeforeSharingContainer.setVisibility(View.GONE);
			mAfterSharingContainer.setVisibility(View.VISIBLE);
		} else {
			mBeforeSharingContainer.setVisibility(View.VISIBLE);
			mAfterSharingContainer.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		TrackingManager.getInstance().stopSession();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar home button goes through onBackPressed, so closing it is tracked too.
			onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Tracked before super.onBackPressed closes the screen.
		trackCloseAppSharing();
		super.onBackPressed();
	}

	private void trackCloseAppSharing() {
		if (PreferencesManager.getInstance().getFBGiftGiven()) {
			TrackingManager.getInstance().trackCloseShareGiftScreenAfterAppSharing();
		} else {
			TrackingManager.getInstance().trackCloseShareGiftScreenBeforeAppSharing();
		}
	}

	private void showPostDialog() {
		FacebookHelper.publishFeedDialog(this, FacebookPost.createDefault(), new PublishListener() {

			@Override
			public void onShareSuccess() {
				// Saved before the refresh, so showViewsBasedOnSharing switches to the
				// after-sharing container.
				PreferencesManager.getInstance().saveFBGiftGiven(true);
				showViewsBasedOnSharing();
				Toast.makeText(ShareGiftActivity.this, R.string.share_response_success, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onShareFailed() {
				// A failure leaves the flag as it was, so the refresh keeps whichever container it
				// already showed.
				showViewsBasedOnSharing();
				Toast.makeText(ShareGiftActivity.this, R.string.error_share_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Fetches the Facebook user in the background and opens the share dialog once the fetch
	 * finishes.
	 */
	private class PublishFeedUiAsyncTask extends GetFacebookUserTask {

		public PublishFeedUiAsyncTask() {
			super(ShareGiftActivity.this);
		}

		@Override
		protected void onPostExecute(GraphUser result) {

			// A null user, or an activity for which isActivityAlive() returns false, ends the tap
			// with nothing shown to the user.
			if (result != null && isActivityAlive()) {
				showPostDialog();
			}
		}
	}

}
