/*
 * Shows a screen that asks the user to rate the app in the store and switches between a
 * closed-gift and an opened-gift look, depending on a stored gift-given flag. onCreate applies the
 * night-mode and keep-screen-on preferences, starts an analytics session and wires the click
 * listeners. onResume then picks language-specific title images and sets each view from the flag.
 * Before the flag is set, the submit button opens the market page and saves the flag, so the next
 * onResume shows the opened state; once it is set, the button only closes the screen. onDestroy
 * sends and ends the analytics session and detaches drawables.
 */
package com.ralrilio.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ralrilio.ApplicationObjectClass;
import com.ralrilio.R;
import com.ralrilio.bc.PreferencesConnector;
import com.ralrilio.util.ErrorHelper;
import com.ralrilio.util.TraffiLogger;

import java.util.Locale;

public class GiftActivity extends Activity {
	
	private ImageButton mBackButton;
	private Button mSubmitButton;
	private ImageView mGiftImageButton;
	private ImageView mGiftImageButtonOpened;
	private ImageView mGiftImageTitle;
	private ImageView mGiftImageTitleOpened;
	private TextView mDescriptionTextView;
	private TextView mDescriptionTextViewTwo;
	/**
	 * Created in onCreate and shared by every click listener and by onDestroy, so it must be set
	 * before any listener can fire.
	 */
	public GoogleAnalyticsTracker tracker;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_screen);
		
        
        RelativeLayout mLayoutOne = (RelativeLayout)findViewById(R.id.gift_header_layout_id);
        
        // The header layout is shown only in night mode and removed from layout otherwise.
        if (PreferencesConnector.getInstance().getNightMode()) {
        	mLayoutOne.setVisibility(View.VISIBLE);
        } else {
        	mLayoutOne.setVisibility(View.GONE);
        }
        
        // Setting the flag in both branches keeps the window in line with the preference each time
        // the screen is created.
        if (PreferencesConnector.getInstance().getScreenSleep()) {
        	TraffiLogger.debug("Keep screen on!");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        
        tracker = GoogleAnalyticsTracker.getInstance();
        
        tracker.setDebug(true);
        // The 30 is passed as the session's dispatch period, and the page view is queued in this
        // session.
        tracker.startNewSession("UA-XXXXXXXX-X", 30, this);
        tracker.trackPageView("/AlertSoundGift");

        mBackButton = (ImageButton)findViewById(R.id.gift_back_button_id);
        mBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The action name records whether the user had already rated before closing; both
				// branches finish the screen.
				if (PreferencesConnector.getInstance().getGiftGiven()) {
					tracker.trackEvent(
			    			  "_trackEvent",  // Category
			    			  "CloseAfterAppRating",  // Action
			    			  "",   // Label
			    			  -1);       // Value
				} else {
					tracker.trackEvent(
			    			  "_trackEvent",  // Category
			    			  "CloseBeforeAppRating",  // Action
			    			  "",   // Label
			    			  -1);       // Value
				}
				finish();
			}
		});
        mDescriptionTextView = (TextView)findViewById(R.id.gift_description_textview);
        mDescriptionTextViewTwo = (TextView)findViewById(R.id.gift_descr_two_textview);
        
        mGiftImageButton = (ImageView)findViewById(R.id.gift_icon_closed_id);
        
        mGiftImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tracker.trackEvent(
		    			  "_trackEvent",  // Category
		    			  "TapOnGiftBeforeRating",  // Action
		    			  "",   // Label
		    			  -1);       // Value
			}
		});
        
        
        mGiftImageButtonOpened = (ImageView)findViewById(R.id.gift_icon_opened_id);
        mGiftImageButtonOpened.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tracker.trackEvent(
		    			  "_trackEvent",  // Category
		    			  "TapOnGiftAfterRating",  // Action
		    			  "",   // Label
		    			  -1);       // Value
			}
		});
       
        mGiftImageTitle = (ImageView)findViewById(R.id.gift_title_image_iv_id);
        mGiftImageTitleOpened = (ImageView)findViewById(R.id.gift_title_image_iv2_id);
        
        mSubmitButton = (Button)findViewById(R.id.gift_submit_id);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (PreferencesConnector.getInstance().getGiftGiven()) {
					tracker.trackEvent(
			    			  "_trackEvent",  // Category
			    			  "OKAfterAppRating",  // Action
			    			  "",   // Label
			    			  -1);       // Value
					finish();
				} else {
					tracker.trackEvent(
			    			  "_trackEvent",  // Category
			    			  "RateApp",  // Action
			    			  "",   // Label
			    			  -1);       // Value
					
					String url = "market://details?id="+ApplicationObjectClass.getAppContext().getPackageName();
					Uri marketUri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
					// Both flags are saved only if startActivity does not throw. When nothing
					// handles the market scheme, ActivityNotFoundException is caught, an error
					// dialog is shown and the flags stay false, so the user can try again.
					try {
						startActivity(intent);
						PreferencesConnector.getInstance().saveGiftGiven(true);
						PreferencesConnector.getInstance().saveReturnFromPlay(true);
					} catch (ActivityNotFoundException error) {
						ErrorHelper.showErrorDialog(GiftActivity.this, getString(R.string.text_small), getString(R.string.text_medium));
					}
				}
			}
		});
        
        
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// getDisplayLanguage names the language in the default locale, so Hungarian yields
		// "magyar" and German "Deutsch". Any other language falls back to the English images.
		// Running this on each resume also picks up a locale change made while the screen was
		// paused.
		String lang = Locale.getDefault().getDisplayLanguage();
		TraffiLogger.debug("LOCAL: "+lang);
		if (lang.equals("magyar")) {
			mGiftImageTitle.setImageResource(R.drawable.gift_share_hu_closed);
			mGiftImageTitleOpened.setImageResource(R.drawable.gift_share_hu_opened);
		} else if (lang.equals("Deutsch")) {
			mGiftImageTitle.setImageResource(R.drawable.gift_share_de_closed);
			mGiftImageTitleOpened.setImageResource(R.drawable.gift_share_de_opened);
		} else {
			mGiftImageTitle.setImageResource(R.drawable.gift_share_en_closed);
			mGiftImageTitleOpened.setImageResource(R.drawable.gift_share_en_opened);
		}
		
		// When the gift was given, the description is replaced and the second line is cleared. The
		// else branch sets no text, so those views keep what the layout gives them.
		if (PreferencesConnector.getInstance().getGiftGiven()) {
			mSubmitButton.setText(getString(R.string.text_thx_share));
			mDescriptionTextView.setText(getString(R.string.text_thanks_partone));
			mDescriptionTextViewTwo.setText("");
			mGiftImageButton.setVisibility(View.GONE);
			mGiftImageButtonOpened.setVisibility(View.VISIBLE);
			
			mGiftImageTitle.setVisibility(View.GONE);
			mGiftImageTitleOpened.setVisibility(View.VISIBLE);
		} else {
			mGiftImageButton.setVisibility(View.VISIBLE);
			mGiftImageButtonOpened.setVisibility(View.GONE);
			
			mGiftImageTitle.setVisibility(View.VISIBLE);
			mGiftImageTitleOpened.setVisibility(View.GONE);
		}
		
		// These three views are made visible in both states.
		mSubmitButton.setVisibility(View.VISIBLE);
		mDescriptionTextView.setVisibility(View.VISIBLE);
		mDescriptionTextViewTwo.setVisibility(View.VISIBLE);
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();        
    	// Queued events are dispatched before the session is stopped, so they are sent rather than
    	// left in the queue.
    	tracker.dispatch();
		tracker.stopSession();
    	unbindDrawables(findViewById(R.id.com_facebook_blue));
    	 System.gc();
    }
    
    // Detaches background drawables and removes child views recursively so they can be garbage collected
    private void unbindDrawables(View view) {
	    // Clearing the callback drops the drawable's reference back to this view.
	    if (view.getBackground() != null) {
	      view.getBackground().setCallback(null);
	    }
	    // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
	    // Children are unbound before they are removed, so the whole subtree gets processed.
	    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
	      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	        unbindDrawables(((ViewGroup) view).getChildAt(i));
	      }
	      ((ViewGroup) view).removeAllViews();
	    }
	  }

}
