/*
 * Offers a gift in exchange for sharing the app on Facebook. onCreate applies the night overlay
 * and screen-on preferences, starts an analytics session and wires buttons that each log an event.
 * Submit either closes the screen, when the gift was already given, or opens a Facebook session;
 * the session callback or the direct path then calls publishStory. publishStory first asks for
 * publish_actions if it is missing, and otherwise posts a feed story asynchronously. A successful
 * post saves the gift-given preference and switches the views to the opened state, while onResume
 * resets them to unopened and picks the title images by device language.
 */
package com.ralrilio.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ralrilio.R;
import com.ralrilio.bc.PreferencesConnector;
import com.ralrilio.util.TraffiLogger;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class FBGiftActivity extends Activity {

	private ImageButton mBackButton;
	private ImageView mGiftImageButton;
	private ImageView mGiftImageButtonOpened;
	private Button mSubmitButton;
	private TextView mDescriptionTextView, mDescriptionTextViewTwo;
	private ImageView mGiftImageTitle;
	private ImageView mGiftImageTitleOpened;

	/**
	 * The tracker is created in onCreate, used by every click listener and closed in onDestroy.
	 */
	public GoogleAnalyticsTracker tracker;

	/**
	 * This becomes true when publishStory has to ask for publish permission. It survives
	 * recreation through the saved instance bundle.
	 */
	private boolean pendingPublishReauthorization = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// This literal matches PENDING_PUBLISH_KEY, the key under which onSaveInstanceState
			// stores the flag.
			pendingPublishReauthorization = savedInstanceState.getBoolean("pendingPublishReauthorization", false);
		}
		setContentView(R.layout.abc_list_menu_item_icon);

		RelativeLayout mNightLayout = (RelativeLayout) findViewById(R.color.blue_traffi);

		if (PreferencesConnector.getInstance().getNightMode()) {
			mNightLayout.setVisibility(View.VISIBLE);
		}else{
			mNightLayout.setVisibility(View.GONE);
		}

		// Unlike the dashboard, this also clears the flag when the preference is off.
		if(PreferencesConnector.getInstance().getScreenSleep())
		{
			TraffiLogger.debug("Keep screen on!");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.setDebug(true);
		tracker.startNewSession("UA-XXXXXXXX-X", 30, FBGiftActivity.this);
		tracker.trackPageView("/NightModeGift");


		mBackButton = (ImageButton) findViewById(R.color.actionbar_tab_pressed_background);
		mBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close event is logged differently depending on whether the gift was already
				// given.
				if (PreferencesConnector.getInstance().getFBGiftGiven()) {
					tracker.trackEvent( "_trackEvent",  "CloseAfterAppShareGift",  "",  -1);
				}else{
					tracker.trackEvent( "_trackEvent",  "CloseBeforeAppShareGift",  "",  -1);
				}
				finish();
			}
		});

		mDescriptionTextView = (TextView) findViewById(R.color.map_zoom_panel_indicator_active_background);
		mDescriptionTextViewTwo = (TextView) findViewById(R.color.map_alarm_distance_circle_stroke);
		mGiftImageButton = (ImageView) findViewById(R.color.splash_progressbar_background);
		mGiftImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tracker.trackEvent( "_trackEvent",  "TapOnGiftBeforeShare",  "",  -1);
			}
		});

		mGiftImageButtonOpened = (ImageView) findViewById(R.color.splash_database_update_background);
		mGiftImageButtonOpened.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tracker.trackEvent( "_trackEvent",  "TapOnGiftAfterShare",  "",  -1);
			}
		});
		
		mGiftImageTitle = (ImageView) findViewById(R.color.info_window_map_background_advert);
		mGiftImageTitleOpened = (ImageView) findViewById(R.color.map_zoom_panel_indicator_background);

		mSubmitButton = (Button) findViewById(R.color.map_alarm_distance_circle_fill);
		mSubmitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TraffiLogger.debug("Submit clicked");
				// Once the gift is given, Submit acts as an OK button. Otherwise it needs a
				// session: with none or a closed one, it opens one through callback, and
				// publishing waits for the opened state.
				if (PreferencesConnector.getInstance().getFBGiftGiven()) {
					tracker.trackEvent( "_trackEvent",  "OKAfterAppShareGift",  "",  -1);
					finish();
				}else{
					tracker.trackEvent( "_trackEvent",  "ShareAppGift",  "",  -1);
					if (Session.getActiveSession() == null || Session.getActiveSession().isClosed()) {
						Session.openActiveSession(FBGiftActivity.this, true, callback);
					} else {
						publishStory();
					}
				}
			}
		});
	}


	/**
	 * Only opened states lead to publishStory; closed or failed states and any exception are
	 * ignored. isOpened() also holds for the token-updated state, so after publish permission is
	 * granted the story is posted on this same path.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
			publishStory();
		}
	}

	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the login or permission dialog's result to the active session is what lets it
		// change state and fire callback; without it the flow stalls.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// getDisplayLanguage names the language in the default locale's own language, which is why
		// the checks compare against "magyar" and "Deutsch". Any other language gets the third
		// image pair.
		String languageToLoad = Locale.getDefault().getDisplayLanguage();
		TraffiLogger.debug("LOCAL: "+languageToLoad);

		if (languageToLoad.equals("magyar")) {
			mGiftImageTitle.setImageResource(R.drawable.abc_textfield_search_right_default_holo_light);
			mGiftImageTitleOpened.setImageResource(R.drawable.abc_textfield_search_right_selected_holo_light);
		}else if (languageToLoad.equals("Deutsch")) {
			mGiftImageTitle.setImageResource(R.drawable.abc_tab_selected_holo);
			mGiftImageTitleOpened.setImageResource(R.drawable.abc_tab_unselected_pressed_holo);
		}else{
			mGiftImageTitle.setImageResource(R.drawable.abc_textfield_search_default_holo_dark);
			mGiftImageTitleOpened.setImageResource(R.drawable.abc_textfield_search_right_default_holo_dark);
		}

		// Every resume restores the unopened look, even if the gift was given earlier.
		mGiftImageButton.setVisibility(View.VISIBLE);
		mGiftImageButtonOpened.setVisibility(View.GONE);
		mSubmitButton.setVisibility(View.VISIBLE);
		mGiftImageTitle.setVisibility(View.VISIBLE);
		mGiftImageTitleOpened.setVisibility(View.GONE);
		mDescriptionTextView.setVisibility(View.VISIBLE);
		mDescriptionTextViewTwo.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending hits are dispatched before the session stops, so the last events are sent.
		tracker.dispatch();
		tracker.stopSession();

		View mainView = findViewById(R.color.com_facebook_blue);
		unbindDrawables(mainView);
		System.gc();
	}

	/**
	 * This walks the view tree depth first, detaching each background drawable's callback so it no
	 * longer holds its view, then removes the children. AdapterView is skipped because it does not
	 * support removeAllViews.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		savedState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
	}

	private void publishStory() {
		Session session = Session.getActiveSession();

		// With no active session, nothing is posted and no state changes.
		if (session != null){

			// Check for publish permissions    
			List<String> permissions = session.getPermissions();
			// If publish_actions is missing, the method asks for it and returns. The post happens
			// when the session callback reports an opened state again.
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				pendingPublishReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session
						.NewPermissionsRequest(this, PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
				return;
			}

			Bundle postParams = new Bundle();
			postParams.putString("name", getString(R.dimen.com_facebook_loginview_padding_right));
			postParams.putString("caption", "www.speedcam.example");
			postParams.putString("description", getString(R.string.app_message));
			postParams.putString("link", "https://play.google.com/store/apps/details?id=com.ralrilio");
			postParams.putString("picture", "https://lh6.ggpht.com/M8Ru5uW24z9QbcDceZwS42CIIKjUV6UYD7WY5zaFhzkt9d1XcTJPfhaJz7POhyGgTMk=w124");

			Request.Callback callback= new Request.Callback() {
				public void onCompleted(Response response) {
					// On error the failure is only logged; the views stay unopened and the gift
					// stays not given.
					if (response.getError() != null) {
						TraffiLogger.debug("FB response error: "+response.getError().getErrorMessage());
					}else {
						try {

							// The preference is saved first so that later Back and Submit clicks
							// see the gift as given.
							PreferencesConnector.getInstance().saveFBGiftGiven(true);
							mSubmitButton.setText(getString(R.string.ok_fb_gift));
							mDescriptionTextView.setText(getString(R.string.description_fb_gift_3));
							mDescriptionTextViewTwo.setText("");
							mGiftImageButton.setVisibility(View.GONE);
							mGiftImageButtonOpened.setVisibility(View.VISIBLE);
							mGiftImageTitle.setVisibility(View.GONE);
							mGiftImageTitleOpened.setVisibility(View.VISIBLE);
							Toast.makeText(getApplicationContext(), getString(R.string.share_success), Toast.LENGTH_LONG).show();

						}catch(Exception ex)
						{
							TraffiLogger.debug("FB Exception on response: "+ex.getMessage());
						}
					}
				}
			};
			
			// This posts the bundle to the user's own feed through the Graph API path me/feed.
			Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}
	}
	/**
	 * Returns true when every element of subset is in superset; an empty subset gives true. For
	 * example, ["publish_actions"] against ["email"] gives false.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
}
