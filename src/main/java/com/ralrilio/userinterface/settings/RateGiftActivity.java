/*
 * Offers a gift in return for rating the app in the Play store, in one of two modes chosen by an
 * intent extra. Starting the rating sets preference flags and then opens the store listing. Each
 * onResume clears the return-from-store flag and switches between the before-rating and
 * after-rating containers. The flag it reads for that switch is the Facebook gift flag in
 * no-Facebook mode and the general gift flag otherwise. A tracking session spans onCreate to
 * onDestroy, and each tap and each close is tracked.
 */
package com.ralrilio.userinterface.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.exceptionhandling.ErrorHelper;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.tracking.TrackingManager;
import com.ralrilio.userinterface.BaseActivity;

public class RateGiftActivity extends BaseActivity {

	/**
	 * Intent extra key. When it is true, a rating records the Facebook gift instead of the general
	 * gift, and the screen reads that flag.
	 */
	private static final String EXTRA_NO_FACEBOOK = "NO_FACEBOOK";
	private ImageView mGiftBox;
	private Button mStartRating;
	private Button mFinishRating;
	private TextView mGiftText;
	private View mBeforeRatingContainer;
	private View mAfterRatingContainer;
	private View mNightMode;

	public static void start(Activity context) {
		Intent intent = new Intent(context, RateGiftActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Used by ShareGiftActivity when the user picks the option to go without Facebook.
	 */
	public static void startWithNoFacebook(Activity context) {
		Intent intent = new Intent(context, RateGiftActivity.class);
		intent.putExtra(RateGiftActivity.EXTRA_NO_FACEBOOK, true);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opens a tracking session that stopSession in onDestroy closes.
		TrackingManager.getInstance().startNewSession(this);
		TrackingManager.getInstance().trackRateGiftPageView();
		prepareActionBar();
		setLayout();
		initViews();
		setViewStartingValues();
		setViewListeners();
	}

	private void prepareActionBar() {
		setActionBarTitle(getString(R.string.gift_title));
		prepareActionBarHomeArea(true);
	}

	private void setLayout() {
		setContentView(R.layout.activity_rate_gift);
	}

	private void initViews() {
		mGiftBox = (ImageView) findViewById(R.id.rate_gift_box);
		mGiftText = (TextView) findViewById(R.id.rate_gift_after_rating_gift);
		mStartRating = (Button) findViewById(R.id.rate_start_rating);
		mFinishRating = (Button) findViewById(R.id.rate_gift_finish_rating);
		mBeforeRatingContainer = findViewById(R.id.rate_gift_before_rating_container);
		mAfterRatingContainer = findViewById(R.id.rate_gift_after_rating_container);
		mNightMode = findViewById(R.id.rate_gift_night_mode);
	}

	private void setViewStartingValues() {
		if (isInNightMode()) {
			mNightMode.setVisibility(View.VISIBLE);
		} else {
			mNightMode.setVisibility(View.GONE);
		}
	}

	private void setViewListeners() {
		setGiftBoxListener();
		setStartRatingListener();
		setFinishRatingListener();
	}

	private void setGiftBoxListener() {
		mGiftBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (PreferencesManager.getInstance().getGiftGiven()) {
					TrackingManager.getInstance().trackTapOnGiftBoxAfterAppRating();
				} else {
					TrackingManager.getInstance().trackTapOnGiftBoxBeforeAppRating();
				}
			}
		});
	}

	private void setStartRatingListener() {
		mStartRating.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TrackingManager.getInstance().trackStartAppRating();
				openRalriLioInGooglePlayAndSaveRating();
			}
		});
	}

	private void openRalriLioInGooglePlayAndSaveRating() {
		// A market URI built from this app's package name. If no installed app can handle
		// ACTION_VIEW for it, startActivity throws ActivityNotFoundException.
		Uri uri = Uri.parse("market://details?id=" + RalriLio.getAppContext().getPackageName());

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		try {
			// The preference flags are written before the store activity is launched.
			PreferencesManager.getInstance().saveReturnFromPlay(true);

			// The flag chosen here has to match the one showViewsBasedOnRating reads for the same
			// mode, or the after-rating view never appears.
			if (isWithNoFacebook()) {
				PreferencesManager.getInstance().saveFBGiftGiven(true);
			} else {
				PreferencesManager.getInstance().saveGiftGiven(true);
			}

			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			ErrorHelper.showErrorDialog(this, getString(R.string.error_appfail), getString(R.string.error_appfaildetail));
		}
	}

	private void setFinishRatingListener() {
		mFinishRating.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TrackingManager.getInstance().trackFinishAppRating();
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the return from the store, so the containers follow the
		// flags saved just before the store opened.
		checkIfUserReturnedFromGooglePlay();
		showViewsBasedOnRating();
	}

	private void checkIfUserReturnedFromGooglePlay() {
		// Only resets the flag. Nothing else happens when the user comes back from the store.
		if (PreferencesManager.getInstance().getReturnFromPlay()) {
			PreferencesManager.getInstance().saveReturnFromPlay(false);
		}
	}

	private void showViewsBasedOnRating() {

		if (isWithNoFacebook()) {
			// Example: in no-Facebook mode with the Facebook gift given, the before container is
			// GONE, the after container is VISIBLE, and the gift text is replaced.
			mBeforeRatingContainer.setVisibility(PreferencesManager.getInstance().getFBGiftGiven() ? View.GONE : View.VISIBLE);
			mAfterRatingContainer.setVisibility(PreferencesManager.getInstance().getFBGiftGiven() ? View.VISIBLE : View.GONE);
			mGiftText.setText(getString(R.string.settings_nightmode));
		} else {
			mBeforeRatingContainer.setVisibility(PreferencesManager.getInstance().getGiftGiven() ? View.GONE : View.VISIBLE);
			mAfterRatingContainer.setVisibility(PreferencesManager.getInstance().getGiftGiven() ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isWithNoFacebook() {
		// Is false when there are no extras or no key. Otherwise it is the stored boolean, so an
		// extra set to false also gives normal mode.
		return getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_NO_FACEBOOK) && getIntent().getExtras().getBoolean(EXTRA_NO_FACEBOOK);
	}

	@Override
	protected void onDestroy() {
		// Closes the session opened in onCreate before the superclass tears down.
		TrackingManager.getInstance().stopSession();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Tracked before super.onBackPressed closes the screen. It reads the general gift flag in
		// both modes.
		trackCloseAppRating();
		super.onBackPressed();
	}

	private void trackCloseAppRating() {
		if (PreferencesManager.getInstance().getGiftGiven()) {
			TrackingManager.getInstance().trackCloseRateGiftScreenAfterAppRating();
		} else {
			TrackingManager.getInstance().trackCloseRateGiftScreenBeforeAppRating();
		}
	}
}
