/*
 * Builds the settings screen and keeps it in step with the PreferencesConnector singleton. Each
 * toggle and spinner is set from the stored value, and its listener writes the new value back,
 * swaps the toggle's background and sends a tracker event. Changes that affect alerting (alarm,
 * distance, city mode, marker kinds) clear the shared zone list and cached traffi list, then
 * restart the GPS service through setAndClearTraffis. The alarm, sound and say-distance panels
 * expand and collapse with animations, and the alarm panel's pixel height is recomputed from the
 * city-mode and sound combination. The update button starts a database-update check, and further
 * inner task subclasses chain traffi, POI and advert loading while sharing one error flag.
 */
package com.ralrilio.ui;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralrilio.ApplicationObjectClass;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.adapter.SpecialAdapterSoundSpinner;
import com.ralrilio.bc.DbConnector;
import com.ralrilio.bc.PreferencesConnector;
import com.ralrilio.bc.SettingsDbConnector;
import com.ralrilio.bl.DownloadPoiImagesTask;
import com.ralrilio.bl.GetAdvertsTask;
import com.ralrilio.bl.GetAllPoisListTask;
import com.ralrilio.bl.GetTraffiListTask;
import com.ralrilio.bl.HasDatabaseUpdateTask;
import com.ralrilio.bl.SyncDatabaseTask;
import com.ralrilio.bo.Cache;
import com.ralrilio.bo.Poi;
import com.ralrilio.bo.TabStates;
import com.ralrilio.bo.Traffi;
import com.ralrilio.exception.ConnectionException;
import com.ralrilio.service.GPSServiceBroadcast;
import com.ralrilio.util.ErrorHelper;
import com.ralrilio.util.ExpandCollapseAnimation;
import com.ralrilio.util.InternetStatusHelper;
import com.ralrilio.util.NotificationMakerNew;
import com.ralrilio.util.TraffiLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * All widgets are wired in onCreateView; fields keep the widgets that listeners and onResume touch
 * later, and the running tasks so a repeated tap or result does not start a duplicate while one is
 * RUNNING.
 */
public class SettingsFragment extends Fragment {

	/**
	 * Last started update check; the update button only creates a new one when this is null or its
	 * status is not RUNNING.
	 */
	private HasDatabaseUpdateUiTask mHasUpdateTask;
	/**
	 * Checked by the download result handler so a second traffi load is not started while one is
	 * RUNNING; in that case only the sync dialog is closed.
	 */
	private GetTraffiListTaskPublish mGetTraffiListTask;
	/**
	 * Same guard as the traffi task, checked by the traffi result handler before starting the POI
	 * load.
	 */
	private GetPoiListTaskPublish mGetPoiListTask;
	/**
	 * Replaced by a new advert task after a successful POI load unless the current one is RUNNING.
	 */
	private GetAdvertsTask mAdvertsTask;
	private DoDownloadTask mDownloadTask;

	private View rootView;

	private ToggleButton alarmToogle;
	private ToggleButton vibrationToogle;
	private ToggleButton soundToogle;
	private ToggleButton sayDistanceToogle;
	private ToggleButton fixCamsToogle;
	private ToggleButton policeCamsToogle;
	private ToggleButton userTraffiCamsToogle;
	private ToggleButton userKpmCamsToogle;
	private ToggleButton cityModeToogle;
	private ToggleButton screenSleepToogle;
	private ToggleButton nightmodeToogle;
	private ToggleButton advertToogle;
	private ToggleButton hideBarsToggle;

	private LinearLayout mAlarmLayout;
	private LinearLayout mSoundLayout;
	private LinearLayout mSayDistanceLayout;
	private LinearLayout mAdvertSwitchLayout;
	
	private TextView mAdvertSwitchTextView;
	
	private Button mGiftButton;
	private RelativeLayout mGiftButtonLayout;
	private Button mFBGiftButton;
	private RelativeLayout mFBGiftButtonLayout;

	//Sync data view
	private TextView syncTextView;


	/**
	 * Shared by every task result handler so a failing chain shows at most one error; only a
	 * successful POI load sets it back to false.
	 */
	private boolean isErrorShown = false;

	/**
	 * Current expand/collapse animation of the alarm panel; null means none has run yet, and a
	 * toggle change is ignored while it has not ended.
	 */
	private ExpandCollapseAnimation animation = null;
	/**
	 * Same role as the alarm animation, for the sound panel.
	 */
	private ExpandCollapseAnimation animationSound = null;
	/**
	 * Same role as the alarm animation, for the say-distance row that city mode hides.
	 */
	private ExpandCollapseAnimation animationSayDistance = null;

	private Spinner soundsSpinner;
	/**
	 * True while the next sound spinner callback is expected to come from a selection made in code
	 * rather than by the user, so that callback does not mark the given sound as seen.
	 */
	private boolean defaultSoundSet = false;

	/**
	 * Alarm panel height in pixels, written by the city-mode and sound listeners and read later in
	 * their animation callbacks.
	 */
	private float height;

	private LinearLayout mFBDividerLayout;
	private LinearLayout mSwitchesLayout;
	
	private LinearLayout mNightModeDivider;
	private RelativeLayout mNightModeSetterLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((MainActivity)getActivity()).tracker.trackPageView("/Settings");
		// Inflated without attaching, because onCreateView must return the view and the fragment
		// adds it to the container itself.
		View view = inflater.inflate(R.layout.com_facebook_friendpickerfragment, container, false);
		// Kept for onDestroyView, which walks this view tree to detach background callbacks and
		// remove children.
		rootView = view.findViewById(R.color.com_facebook_blue);
        
		//Layouts
		mAlarmLayout = (LinearLayout)view.findViewById(R.id.AlarmLayout);
		mSoundLayout=(LinearLayout)view.findViewById(R.id.SoundLayout);
		mSayDistanceLayout=(LinearLayout)view.findViewById(R.id.SayDistanceLayout);
		
		//Switches
		alarmToogle=(ToggleButton)view.findViewById(R.id.AlarmToggle);

		mGiftButton=(Button)view.findViewById(R.id.GiftButton);
		// Opens the gift screen; onResume hides this button's layout once the gift flag is stored.
		mGiftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(),GiftActivity.class);
				startActivity(intent);
				
			}
		});
		
		mGiftButtonLayout=(RelativeLayout)view.findViewById(R.id.GiftButtonLayout);

		mFBDividerLayout=(LinearLayout)view.findViewById(R.id.fb_divider_layout);
		mSwitchesLayout=(LinearLayout)view.findViewById(R.id.switches_layout);
		
		mFBGiftButton=(Button)view.findViewById(R.id.FBGiftButton);
		mFBGiftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(),FBGiftActivity.class);
				startActivity(intent);
				
			}
		});
		
		mFBGiftButtonLayout=(RelativeLayout)view.findViewById(R.id.FBGiftButtonLayout);

		mNightModeDivider=(LinearLayout)view.findViewById(R.id.night_mode_divider);
		mNightModeSetterLayout=(RelativeLayout)view.findViewById(R.id.night_mode_setter_layout);

		// The alarm panel starts open only when alarm is stored on. Every toggle follows the same
		// pattern: the focus background for on, the plain one for off, swapped again by its
		// listener.
		if(PreferencesConnector.getInstance().getAlarm()){
			mAlarmLayout.setVisibility(View.VISIBLE);

			alarmToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
		}else{
			mAlarmLayout.setVisibility(View.GONE);
			alarmToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
		}

		// The checked state is set before the listener is attached, so restoring it does not save
		// the value, restart the service or send a tracker event; every toggle below does the
		// same.
		alarmToogle.setChecked(PreferencesConnector.getInstance().getAlarm());
		alarmToogle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// While a previous alarm animation is still running the change is neither saved
				// nor animated.
				if((animation != null && animation.hasEnded()==true)||animation==null){

					// Saved first because setAndClearTraffis reads getAlarm to decide whether to
					// start the notification request.
					PreferencesConnector.getInstance().saveAlarm(isChecked);

					if(isChecked){

						//Making animation
						animation = new ExpandCollapseAnimation(mAlarmLayout, 300, 0);
						alarmToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);

						//Start GPS Service
						getActivity().startService(new Intent(getActivity(), GPSServiceBroadcast.class));

						for(int i=0;i<Config.mTraffiInZone.size();i++){
							Config.mTraffiInZone.remove(i);
						}

						// Leaves the shared zone list empty so alerts for objects found under the
						// old settings are rebuilt.
						Config.mTraffiInZone.clear();
						setAndClearTraffis();
						((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingAlarmOn","", -1);
					}else{
						// Unchecked collapses the panel; the restart below still runs so the
						// service sees alarm off.
						animation = new ExpandCollapseAnimation(mAlarmLayout, 300, 1);
						alarmToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
						((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingAlarmOff","", -1);

						//Restart the GPS Receiver service so it picks up the preference values
						setAndClearTraffis();
					}
					// The same animation object is kept in the field, which the guard above checks
					// on the next change.
					mAlarmLayout.startAnimation(animation);

				}
			}
		});

		vibrationToogle=(ToggleButton)view.findViewById(R.id.VibrationToggle);
		// Vibration only saves the flag and updates its look; it does not restart the GPS service.
		if(PreferencesConnector.getInstance().getVibration()){
			vibrationToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
		}else{
			vibrationToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
		}

		vibrationToogle.setChecked(PreferencesConnector.getInstance().getVibration());
		vibrationToogle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				PreferencesConnector.getInstance().saveVibration(isChecked);

				if(isChecked){
					vibrationToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingVibrateOn","", -1);
				}else{
					vibrationToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingVibrateOff","", -1);
				}
			}
		});

        //Traffi distance spinner (variable spinner)
        final Spinner distanceSpinner = (Spinner) view.findViewById(R.id.DistanceDropDown);

		// Get now from the preference citymode sign. and distance and set the variant to spinner
		if(PreferencesConnector.getInstance().getCityMode()){

			// City mode uses its own list of distance labels, and the stored meters are turned
			// into a list index by getDistanceValueSelection.
			String[] DistanceValues = getResources().getStringArray(R.id.action_bar_activity_content);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),R.layout.com_facebook_picker_activity_circle_row, R.id.picker_subtitle, DistanceValues);
			distanceSpinner.setAdapter(adapter);
			// Example: with 500 m stored in city mode the spinner starts at index 4.
			distanceSpinner.setSelection(getDistanceValueSelection(PreferencesConnector.getInstance().getDistance(),true), true);

		}else{

			// Outside city mode the list steps in 1000 m from 5000, so 8000 m stored gives index
			// 3.
			String[] DistanceValues = getResources().getStringArray(R.id.home);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),R.layout.com_facebook_picker_activity_circle_row, R.id.picker_subtitle, DistanceValues);
			distanceSpinner.setAdapter(adapter);
			distanceSpinner.setSelection(getDistanceValueSelection(PreferencesConnector.getInstance().getDistance(),false), true);
		}
		
		// Converts the chosen index back to meters using the current city-mode flag, saves it and
		// restarts alerting.
		distanceSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int pos, long id) {

				TraffiLogger.debug("Distance selected: " + getDistanceValue(pos,PreferencesConnector.getInstance().getCityMode()));

				//Save Distance if modified
                if(getDistanceValue(pos,PreferencesConnector.getInstance().getCityMode())!=PreferencesConnector.getInstance().getDistance()){
					// Saved only when it differs from the stored meters; in city mode pos 4 gives
					// 500 and nothing is written if 500 is already stored.
					PreferencesConnector.getInstance().saveDistance(getDistanceValue(pos,PreferencesConnector.getInstance().getCityMode()));//Convert Value to Metres
				}
				
				//Clean TraffiInZone List
				for(int i=0;i<Config.mTraffiInZone.size();i++){
		      		Config.mTraffiInZone.remove(i);
		      	}

                // Emptied before the restart so objects already in the zone are measured again
                // against the new distance.
                Config.mTraffiInZone.clear();
                
				//Restart the GPS Receiver
                setAndClearTraffis();
                
				// Separate tracker events keep city and normal distance choices apart.
				if(PreferencesConnector.getInstance().getCityMode())
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingCityDistance","SettingCityDistance:"+getDistanceValue(PreferencesConnector.getInstance().getDistance(),PreferencesConnector.getInstance().getCityMode()), -1);
				else
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingDistance","SettingDistance:"+getDistanceValue(PreferencesConnector.getInstance().getDistance(),PreferencesConnector.getInstance().getCityMode()), -1);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

        //Traffi city mode switch
		cityModeToogle=(ToggleButton)view.findViewById(R.id.CityModeToggle);
		// City mode hides the say-distance row, the normal mode shows it, matching the listener's
		// collapse and expand.
		if(PreferencesConnector.getInstance().getCityMode()){
			cityModeToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
			mSayDistanceLayout.setVisibility(View.GONE);
		}else{
			cityModeToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
			mSayDistanceLayout.setVisibility(View.VISIBLE);
		}

		// Restored before the listener is attached, as with every toggle.
		cityModeToogle.setChecked(PreferencesConnector.getInstance().getCityMode());

		cityModeToogle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
                // Needed to turn the dp heights below into pixels for the current screen density.
                final Resources r = getResources();

				// A change made while the say-distance animation has not ended is ignored.
				if((animationSayDistance != null && animationSayDistance.hasEnded()==true)||animationSayDistance==null){

					// Saved before the spinner is rebuilt so the listener and the later restart
					// read the new mode.
					PreferencesConnector.getInstance().saveCityMode(isChecked);
					if(isChecked){
						// City mode on collapses the say-distance row.
						animationSayDistance = new ExpandCollapseAnimation(mSayDistanceLayout, 300, 1);
						cityModeToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
						// New alarm panel height for city mode: 260 dp with sound on, 205 dp with
						// it off.
						if(PreferencesConnector.getInstance().getSound())
							height =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,260, r.getDisplayMetrics());
						else
							height =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,205, r.getDisplayMetrics());

						//City mode distances
						String[] DistanceValues = getResources().getStringArray(R.id.action_bar_activity_content);
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),R.layout.com_facebook_picker_activity_circle_row, R.id.picker_subtitle, DistanceValues);
						// The adapter is swapped because city and normal modes use different value
						// lists; the index is derived again from the stored meters, and a value
						// not in the city table, such as 6000, falls back to index 2 (300 m).
						distanceSpinner.setAdapter(adapter);
						distanceSpinner.setSelection(getDistanceValueSelection(PreferencesConnector.getInstance().getDistance(),true), true);
						
						((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingCityModeOn","", -1);
					}else{
						//Resize the view also
						animationSayDistance = new ExpandCollapseAnimation(mSayDistanceLayout, 300, 0);
						// City mode off expands the say-distance row again.
						cityModeToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
						// Normal mode needs more room: 315 dp with sound on, 255 dp with it off.
						if(PreferencesConnector.getInstance().getSound())
							height =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,315, r.getDisplayMetrics());
						else
							height =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,255, r.getDisplayMetrics());

						// Back to the 5000 m based list; a city value below 5000 such as 300 maps
						// to index 0.
						String[] DistanceValues = getResources().getStringArray(R.id.home);
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),R.layout.com_facebook_picker_activity_circle_row, R.id.picker_subtitle, DistanceValues);
						distanceSpinner.setAdapter(adapter);
						distanceSpinner.setSelection(getDistanceValueSelection(PreferencesConnector.getInstance().getDistance(),false), true);
						
						((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingCityModeOff","", -1);
					}

					// The animation listener below is set on the same object right after starting
					// it.
					mSayDistanceLayout.startAnimation(animationSayDistance);
					// Resizes the alarm panel so it fits the row being shown or hidden.
					animationSayDistance.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							// When the row is being shown (city mode off) the panel gets its
							// larger height as the animation starts, so there is room for it.
							if(isChecked==false){
								LayoutParams lp = mAlarmLayout.getLayoutParams();
								   
						        // Changes the height to the specified *pixels*
						        lp.height =  Math.round(height);
						        mAlarmLayout.setLayoutParams(lp);
							}
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// When the row is being hidden (city mode on) the panel keeps its
							// height until the animation ends and only then shrinks.
							if(isChecked==true){
								LayoutParams lp = mAlarmLayout.getLayoutParams();
								   
						        // Changes the height to the specified *pixels*
						        lp.height =  Math.round(height);
						        mAlarmLayout.setLayoutParams(lp);
							}
							
						}
					});

					// Zone list cleared and service restarted because city mode changes which
					// distance list applies.
					for(int i=0;i<Config.mTraffiInZone.size();i++){
						Config.mTraffiInZone.remove(i);
					}
					
					Config.mTraffiInZone.clear();
					//Restart GPS Service
					setAndClearTraffis();
				}
			}
		});

		// Sound on shows the sound chooser panel inside the alarm panel.
		soundToogle=(ToggleButton)view.findViewById(R.id.SoundToggle);

		// Get now from the preference the sound sign
		if(PreferencesConnector.getInstance().getSound()){
			// Panel visibility follows the stored sound flag at start-up.
			soundToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
			mSoundLayout.setVisibility(View.VISIBLE);
		}else{
			soundToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
			mSoundLayout.setVisibility(View.GONE);
		}

		// Restored before the listener is attached.
		soundToogle.setChecked(PreferencesConnector.getInstance().getSound());

		soundToogle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				// Used for the dp to pixel conversions below.
				final Resources r = getResources();
                
				// A change made while the sound animation has not ended is ignored.
				if((animationSound != null && animationSound.hasEnded()==true)||animationSound==null){

					// Saved first so the later height choice and the alarm service read the new
					// flag.
					PreferencesConnector.getInstance().saveSound(isChecked);
					if(isChecked){
						// Sound on expands the sound panel.
						animationSound = new ExpandCollapseAnimation(mSoundLayout, 300, 0);
						soundToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
						// Heights with sound on: 315 dp outside city mode, 255 dp in it.
						if(!PreferencesConnector.getInstance().getCityMode())
							height =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,315, r.getDisplayMetrics());
						else
							height =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,255, r.getDisplayMetrics());
						
						((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingAlarmSoundOn","", -1);
					}else{
						//Resize the view also
						animationSound = new ExpandCollapseAnimation(mSoundLayout, 300, 1);
						// Sound off collapses the sound panel.
						soundToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
						
						// Heights with sound off: 260 dp outside city mode, 205 dp in it.
						if(!PreferencesConnector.getInstance().getCityMode())
							height =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,260, r.getDisplayMetrics());
						else
							height =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,205, r.getDisplayMetrics());
						
						((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingAlarmSoundOff","", -1);
					}

					// Sound does not restart the GPS service; only the panel and preference
					// change.
					mSoundLayout.startAnimation(animationSound);
					// Same timing rule as the city-mode listener, but here the panel grows when
					// sound is switched on.
					animationSound.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							// Sound on: the alarm panel is enlarged before the sound panel starts
							// expanding.
							if(isChecked==true){
								LayoutParams lp = mAlarmLayout.getLayoutParams();
								   
						        // Changes the height to the specified *pixels*
						        lp.height =  Math.round(height);
						        mAlarmLayout.setLayoutParams(lp);
							}
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// Sound off: the alarm panel shrinks only after the sound panel has
							// collapsed.
							if(isChecked==false){
								LayoutParams lp = mAlarmLayout.getLayoutParams();
								   
						        // Changes the height to the specified *pixels*
						        lp.height =  Math.round(height);
						        mAlarmLayout.setLayoutParams(lp);
							}
							
						}
					});

				}

			}
		});
		
		// Sets the starting alarm panel height from the stored combination, using the same dp
		// values as the listeners.
		Resources r = getResources();
		// City mode on with sound off gives the smallest panel, 205 dp.
		if(PreferencesConnector.getInstance().getCityMode() && !PreferencesConnector.getInstance().getSound()){
			float heightmain =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,205, r.getDisplayMetrics());

			LayoutParams lp = mAlarmLayout.getLayoutParams();

	        // Changes the height to the specified *pixels*
	        lp.height =  Math.round(heightmain);
	        mAlarmLayout.setLayoutParams(lp);
			
		}else if((!PreferencesConnector.getInstance().getCityMode() && !PreferencesConnector.getInstance().getSound()) 
				|| (PreferencesConnector.getInstance().getCityMode() && PreferencesConnector.getInstance().getSound())){
			
			// City off with sound off, or city on with sound on, both use 260 dp; city off with
			// sound on keeps the height from the layout.
			float heightmain =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,260, r.getDisplayMetrics());

			LayoutParams lp = mAlarmLayout.getLayoutParams();

	        // Changes the height to the specified *pixels*
	        lp.height =  Math.round(heightmain);
	        mAlarmLayout.setLayoutParams(lp);
		}
		

		String[] SoundsValues;

		// The list of sounds depends on whether the gift was given; onResume rebuilds the adapter
		// with the given-gift list.
		if(PreferencesConnector.getInstance().getGiftGiven())
			SoundsValues = getResources().getStringArray(R.id.action_menu_presenter);
		else
			SoundsValues = getResources().getStringArray(R.id.action_menu_divider);
		
		soundsSpinner = (Spinner) view.findViewById(R.id.SoundDropDown);
		
		// The array is copied into an ArrayList for the adapter.
		SpecialAdapterSoundSpinner soundadapter = new SpecialAdapterSoundSpinner(getActivity(), R.layout.com_facebook_login_activity_layout,new ArrayList<String>(Arrays.asList(SoundsValues)));
		
		soundadapter.setDropDownViewResource(R.layout.com_facebook_picker_checkbox);
		soundsSpinner.setAdapter(soundadapter);
		// Set just before the selection in code so the callback it causes is not counted as a user
		// pick.
		defaultSoundSet = true;
		// The stored sound is used directly as the spinner position.
		soundsSpinner.setSelection(PreferencesConnector.getInstance().getAlarmSound(), true);
		// Saves and previews a newly picked sound, and marks the given sound as seen after the
		// gift.
		soundsSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int pos, long id) {
				
				// Only a selection made after the code-driven one sets the seen flag, and only
				// once the gift was given.
				if(PreferencesConnector.getInstance().getGiftGiven() && defaultSoundSet==false){
					TraffiLogger.debug("Set SoundSeen 1");
					PreferencesConnector.getInstance().saveGivenSoundSeen(true);

				}
				
				// Logged before any check, so code-driven selections are logged too.
				TraffiLogger.debug("Sound selected: " + pos);

				// Cleared here so every later callback counts as a user pick.
				defaultSoundSet=false;
				//Play only if a different sound was selected
				if(pos != PreferencesConnector.getInstance().getAlarmSound()){

					//Save the selected sound
					PreferencesConnector.getInstance().saveAlarmSound(pos);

					// Choosing the stored sound again, including the code-driven selection above,
					// plays nothing; a different position is saved and then previewed.
					MediaPlayer playingSoundPlayer = null;
					//Start the playing the sound
					try{

						// Created for every preview; it is released on completion, on error, or
						// right away for position 0.
						playingSoundPlayer = new MediaPlayer();

						AssetFileDescriptor afd=null;
						// Each position from 1 to 7 opens a raw resource and sends its tracker
						// event; position 0 and any other value open nothing.
						switch (pos) {
						case 0: // Notification

							// Position 0 plays the system default notification sound through a
							// Ringtone instead of the MediaPlayer.
							Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							Ringtone r = RingtoneManager.getRingtone(ApplicationObjectClass.getAppContext(), notification);
							r.play();

							break;
						case 1:

							// A raw resource is stored inside the package, so it is read through a
							// descriptor with an offset and length.
							afd = getActivity().getResources().openRawResourceFd(R.raw.beep);
							((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingAlarmSoundName","AlarmSound:beep", -1);
							break;
						case 2:
							afd = getActivity().getResources().openRawResourceFd(R.raw.buzzer);
							((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingAlarmSoundName","AlarmSound:buzzer", -1);
							break;
						case 3:
							afd = getActivity().getResources().openRawResourceFd(R.raw.danger);
							((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingAlarmSoundName","AlarmSound:danger", -1);
							break;
						case 4:
							afd = getActivity().getResources().openRawResourceFd(R.raw.police);
							((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingAlarmSoundName","AlarmSound:police", -1);
							break;
						case 5:
							afd = getActivity().getResources().openRawResourceFd(R.raw.bikehorn);
							((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingAlarmSoundName","AlarmSound:bikehorn", -1);
							break;
						case 6:
							afd = getActivity().getResources().openRawResourceFd(R.raw.police2);
							((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingAlarmSoundName","AlarmSound:police2", -1);
							break;
						case 7:
							//Silent
							afd = getActivity().getResources().openRawResourceFd(R.raw.silent);
							((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingAlarmSoundName","AlarmSound:trainhorn", -1);
							break;
						default:
							break;
						}

						// For positions other than 0 the sound plays once on the alarm stream; the
						// descriptor is closed right after setDataSource, which has its own
						// reference.
						if(pos!=0){
							// A position above 7 leaves afd null, so this throws and the catch
							// below releases the player.
							playingSoundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
							playingSoundPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
							playingSoundPlayer.setLooping(false);
							// The player is released as soon as playback finishes, so no reference
							// is kept for it.
							playingSoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									mp.release();
								}
							});
							// Prepared synchronously on the UI thread before start; a short raw
							// file is expected.
							playingSoundPlayer.prepare();
							playingSoundPlayer.start();
						}else{
							// Position 0 used the Ringtone, so the unused player is released at
							// once.
							playingSoundPlayer.release();
						}

					}catch (Exception e) {
						//Making nothing
						if(playingSoundPlayer!=null){
							// Any failure during setup or playback releases the player and leaves
							// the saved sound in place.
							playingSoundPlayer.release();
						}
					}
				}

			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { 
				
				// A cleared selection is treated like a user pick for the seen flag, and the
				// code-driven marker is reset.
				if(PreferencesConnector.getInstance().getGiftGiven() && defaultSoundSet==false){
					TraffiLogger.debug("Set SoundSeen 2");
					PreferencesConnector.getInstance().saveGivenSoundSeen(true);
					
				}
				
				defaultSoundSet=false;
			}
		});

		// Say-distance only saves the flag and updates its look.
		sayDistanceToogle=(ToggleButton)view.findViewById(R.id.SayDistanceToggle);
		// Get now from the preference use distance or not (and what to show)
		if(PreferencesConnector.getInstance().getSayDistance()){
			sayDistanceToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
		}else{
			sayDistanceToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
		}

		sayDistanceToogle.setChecked(PreferencesConnector.getInstance().getSayDistance());
		sayDistanceToogle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				PreferencesConnector.getInstance().saveSayDistance(isChecked);

				if(isChecked){
					sayDistanceToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingSayDistanceOn","", -1);
				}else{
					sayDistanceToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingSayDistanceOff","", -1);
				}

			}
		});

		
		// Map markers settings - FIX_TRAFFI VISIBILITY
		fixCamsToogle=(ToggleButton)view.findViewById(R.id.FixCamsToggle);
		// The four map marker toggles each save their flag and then restart the GPS service
		// through setAndClearTraffis so the new set of kinds applies.
		if(PreferencesConnector.getInstance().getFixCams()){
			fixCamsToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
		}else{
			fixCamsToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
		}

		fixCamsToogle.setChecked(PreferencesConnector.getInstance().getFixCams());
		fixCamsToogle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				PreferencesConnector.getInstance().saveFixCams(isChecked);

				if(isChecked){
					fixCamsToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingFixTraffiOn","", -1);
				}else{
					fixCamsToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingFixTraffiOff","", -1);
				}

				
				setAndClearTraffis();

			}
		});

		
		// Map markers settings - POLICE VISIBILITY
		policeCamsToogle=(ToggleButton)view.findViewById(R.id.PoliceCamsToggle);
		// Police marker visibility, handled the same way as the fixed markers.
		if(PreferencesConnector.getInstance().getPoliceCams()){
			policeCamsToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
		}else{
			policeCamsToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
		}

		policeCamsToogle.setChecked(PreferencesConnector.getInstance().getPoliceCams());
		policeCamsToogle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				PreferencesConnector.getInstance().savePoliceCams(isChecked);

				if(isChecked){
					policeCamsToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingPoliceTraffiOn","", -1);
				}else{
					policeCamsToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingPoliceTraffiOff","", -1);
				}
				setAndClearTraffis();

			}
		});

		// Map markers settings - USER_TRAFFI VISIBILITY
		userTraffiCamsToogle=(ToggleButton)view.findViewById(R.id.UserTraffiCams);
		// User traffi marker visibility, handled the same way.
		if(PreferencesConnector.getInstance().getUserTraffiCams()){
			userTraffiCamsToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
		}else{
			userTraffiCamsToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
		}

		userTraffiCamsToogle.setChecked(PreferencesConnector.getInstance().getUserTraffiCams());
		userTraffiCamsToogle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				PreferencesConnector.getInstance().saveUserTraffiCams(isChecked);

				if(isChecked){
					userTraffiCamsToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingUserTraffiOn","", -1);
				}else{
					userTraffiCamsToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingUserTraffiOff","", -1);
				}

				setAndClearTraffis();
			}
		});

		// Map markers settings - KPH VISIBILITY
		userKpmCamsToogle=(ToggleButton)view.findViewById(R.id.UserKpmCams);
		// Handled the same way as the other marker toggles.
		if(PreferencesConnector.getInstance().getUserKpmCams()){
			userKpmCamsToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
		}else{
			userKpmCamsToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
		}

		userKpmCamsToogle.setChecked(PreferencesConnector.getInstance().getUserKpmCams());
		userKpmCamsToogle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				PreferencesConnector.getInstance().saveUserKpmCams(isChecked);

				if(isChecked){
					userKpmCamsToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingKPMControlOn","", -1);
				}else{
					userKpmCamsToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingKPMControlOff","", -1);
				}

				setAndClearTraffis();
			}
		});


		// Getting Now from the preference, is it sure that turn off or turn on
		screenSleepToogle=(ToggleButton)view.findViewById(R.id.ScreenSleepToogle);
		// Checked means the screen stays on: the window's keep-screen-on flag is added or cleared
		// at once.
		if(PreferencesConnector.getInstance().getScreenSleep()){
			screenSleepToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
		}else{
			screenSleepToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
		}

		screenSleepToogle.setChecked(PreferencesConnector.getInstance().getScreenSleep());
		screenSleepToogle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				PreferencesConnector.getInstance().saveScreenSleep(isChecked);
				
				TraffiLogger.debug("Setscreensleep: "+isChecked);

				if(isChecked){
					TraffiLogger.debug("Keep screen on!");
					// Applied to the hosting activity's window, so it lasts while that activity is
					// shown.
					getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}else{
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				if(isChecked){
					screenSleepToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingScreenSleepOn","", -1);
				}else{
					screenSleepToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingScreenSleepOff","", -1);
				}

			}
		});

		// Getting Now from the preference, is it sure that turn off or turn on
		nightmodeToogle=(ToggleButton)view.findViewById(R.id.nightModeToggle);
		// Night mode shows or hides the activity's nightLayout at once.
		if(PreferencesConnector.getInstance().getNightMode()){
			nightmodeToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
		}else{
			nightmodeToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
		}

		nightmodeToogle.setChecked(PreferencesConnector.getInstance().getNightMode());
		nightmodeToogle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

				PreferencesConnector.getInstance().saveNightMode(isChecked);
				
				TraffiLogger.debug("Setnightmode: "+isChecked);

				if(isChecked){
					((MainActivity)getActivity()).nightLayout.setVisibility(View.VISIBLE);
				}else{
					((MainActivity)getActivity()).nightLayout.setVisibility(View.GONE);
				}
				if(isChecked){
					nightmodeToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingNightModeOn","", -1);
				}else{
					nightmodeToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingNightModeOff","", -1);
				}
			}
		});


		// Getting Now from the preference, is it sure that will show advert or not
		advertToogle=(ToggleButton)view.findViewById(R.id.advert_switch);
		// Checked means the advert-off flag is stored as true.
		if(PreferencesConnector.getInstance().getAdvertOffed()){
			advertToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
		}else{
			advertToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
		}

		advertToogle.setChecked(PreferencesConnector.getInstance().getAdvertOffed());
		advertToogle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				PreferencesConnector.getInstance().saveAdvertOffed(isChecked);

				if(isChecked){
					advertToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_focus_dark);
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingDisableAdsOn","", -1);
				}else{
					advertToogle.setBackgroundResource(R.drawable.common_signin_btn_icon_disabled_dark);
					((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "SetSettingDisableAdsOff","", -1);
				}
			}
		});

		syncTextView=(TextView)view.findViewById(R.id.UpdatesOfDbTimestamp);
		// A stored "0" means no sync has happened, so the text keeps its layout value.
		if(!PreferencesConnector.getInstance().getUpdateTimestamp().equals("0")){
			syncTextView.setText(setUpdateTime());
		}
		
		
		Button updateButton=(Button)view.findViewById(R.id.GetUpdatesButton);
		updateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).tracker.trackEvent("_trackEvent", "UpdateDB","", -1);
				
				// Without a connection the check is not started and a connection error is shown.
				if(InternetStatusHelper.getInternetStatus(getActivity())){
					//First Look for Sync
					if(mHasUpdateTask==null || mHasUpdateTask.getStatus() != AsyncTask.Status.RUNNING)
					{

						((MainActivity)getActivity()).checkAndRunSyncDialog();
						
						// The sync dialog is shown before the task runs; the task's result handler
						// closes it.
						mHasUpdateTask = new HasDatabaseUpdateUiTask();
						mHasUpdateTask.execute();
					}

				}else{
					ErrorHelper.makeError(getActivity(), new ConnectionException());
				}
				
			}
		});
		
		// Switches the main activity to the info tab without extra data.
		Button infoButton=(Button)view.findViewById(R.id.button_info);
		infoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).navigateFragment(TabStates.INFO,null);
			}
		});


		// The returned value is not kept; the advert row visibility below reads the preference.
		SettingsDbConnector sc = SettingsDbConnector.open();
		sc.getAdvertSwitchEnabled();

		//Check if server would like to enable the advert switch
		mAdvertSwitchLayout=(LinearLayout)view.findViewById(R.id.advert_zone);
		mAdvertSwitchTextView=(TextView)view.findViewById(R.id.advert_switch_text);

		// The advert row and its text are shown only when the stored switch flag is on.
		if(PreferencesConnector.getInstance().getAdvertSwitchOn()){
			mAdvertSwitchLayout.setVisibility(View.VISIBLE);
			mAdvertSwitchTextView.setVisibility(View.VISIBLE);
		}else{
			mAdvertSwitchLayout.setVisibility(View.GONE);
			mAdvertSwitchTextView.setVisibility(View.GONE);
		}


		return view;
	}

	/**
	 * Builds the "last update" label from the stored timestamp, which holds seconds as text.
	 */
	public String setUpdateTime(){
		Calendar calendar = Calendar.getInstance();
		String timeStampViewText = "";
		try{
			// Seconds are turned into milliseconds for Calendar, e.g. "90" becomes 90000 ms.
			calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(Long.parseLong(PreferencesConnector.getInstance().getUpdateTimestamp())));
			// Uses the device's date and time formats, joined by a space.
			String time = DateFormat.getDateFormat(getActivity()).format(calendar.getTime())+" "+DateFormat.getTimeFormat(getActivity()).format(calendar.getTime());
			timeStampViewText = getString(R.string.compare_last_update)+" "+time;
		}catch(Exception e){
			// Any parse or format failure, such as non-numeric text, shows "N.A".
			timeStampViewText = "N.A";
		}
		return timeStampViewText;
	}

	/**
	 * Re-applies gift and Facebook state each time the screen returns, since those flags can
	 * change in other activities.
	 */
	@Override
	public void onResume(){
		super.onResume();
		
		// Once the gift was given the gift button is hidden and the sound list is rebuilt with the
		// given-gift entries.
		if(PreferencesConnector.getInstance().getGiftGiven()){
			mGiftButtonLayout.setVisibility(View.GONE);
			
			String[] SoundsValues;


			// Same list that onCreateView uses when the gift flag is already set.
			SoundsValues = getResources().getStringArray(R.id.action_menu_presenter);
			
			SpecialAdapterSoundSpinner soundadapter = new SpecialAdapterSoundSpinner(getActivity(), R.layout.com_facebook_login_activity_layout,new ArrayList<String>(Arrays.asList(SoundsValues)));
			
			
			soundadapter.setDropDownViewResource(R.layout.com_facebook_picker_checkbox);
			soundsSpinner.setAdapter(soundadapter);
			// Marks the next spinner callback as code-driven, as in onCreateView.
			defaultSoundSet = true;
			soundsSpinner.setSelection(PreferencesConnector.getInstance().getAlarmSound(), true);
		}else
			mGiftButtonLayout.setVisibility(View.VISIBLE);
		
		//Facebook share
		if(Config.isFacebookDisabled){
			// With Facebook disabled the Facebook gift row, its divider and the night mode row are
			// all hidden.
			mFBGiftButtonLayout.setVisibility(View.GONE);
			mFBDividerLayout.setVisibility(View.GONE);
			// The switches area shrinks to 52 dp because those rows are gone.
			final float layoutheight =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,52, getResources().getDisplayMetrics());
			LayoutParams lp = mSwitchesLayout.getLayoutParams();
	        // Changes the height to the specified *pixels*
	        lp.height =  Math.round(layoutheight);
	        mSwitchesLayout.setLayoutParams(lp);
	        
	        mNightModeDivider.setVisibility(View.GONE);
	        mNightModeSetterLayout.setVisibility(View.GONE);
		}else if(PreferencesConnector.getInstance().getFBGiftGiven()){
			// After the Facebook gift the gift row is hidden but night mode becomes available, and
			// the area uses 103 dp.
			mFBGiftButtonLayout.setVisibility(View.GONE);
			mFBDividerLayout.setVisibility(View.GONE);
			final Resources r = getResources();
			final float layoutheight =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,103, r.getDisplayMetrics());
			LayoutParams lp = mSwitchesLayout.getLayoutParams();
	        // Changes the height to the specified *pixels*
	        lp.height =  Math.round(layoutheight);
	        mSwitchesLayout.setLayoutParams(lp);
	        
	        mNightModeDivider.setVisibility(View.VISIBLE);
	        mNightModeSetterLayout.setVisibility(View.VISIBLE);
		}else{
			// Before the Facebook gift its button is shown and the night mode row stays hidden, at
			// the same 103 dp.
			mFBGiftButtonLayout.setVisibility(View.VISIBLE);
			mFBDividerLayout.setVisibility(View.VISIBLE);
			final Resources r = getResources();
			final float layoutheight =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,103, r.getDisplayMetrics());
			LayoutParams lp = mSwitchesLayout.getLayoutParams();
	        // Changes the height to the specified *pixels*
	        lp.height =  Math.round(layoutheight);
	        mSwitchesLayout.setLayoutParams(lp);
	        
	        mNightModeDivider.setVisibility(View.GONE);
	        mNightModeSetterLayout.setVisibility(View.GONE);
		}
		
		//Return from play
		if(PreferencesConnector.getInstance().getReturnFromPlay()){
			// Cleared before starting the gift screen, so it opens only once per return.
			PreferencesConnector.getInstance().saveReturnFromPlay(false);
			Intent intent=new Intent(getActivity(),GiftActivity.class);
			startActivity(intent);
		}
	}

	
	/**
	 * Drops the cached traffi list and restarts the GPS service so it reloads the stored
	 * preferences; callers that change alerting settings call it after saving.
	 */
	public void setAndClearTraffis(){
		// Set to null so the list is built again from the new settings.
		Cache.mTraffiList = null;

		//If the Notification preference updated then just to stop and start the GPS Receiver service. Will update the values.
		getActivity().stopService(new Intent(getActivity(), GPSServiceBroadcast.class));
		// Set before the new start, after the stop above.
		ApplicationObjectClass.alreadyRunning=true;
		final Intent mServiceIntent = new Intent(getActivity(), GPSServiceBroadcast.class);
		getActivity().startService(mServiceIntent);
		
		// The notification request is only started when alarm is stored on.
		if(PreferencesConnector.getInstance().getAlarm()){
			NotificationMakerNew.getInstance(getActivity()).startNotificationRequest();
		}
		
	}

    /**
     * Maps stored meters to a spinner index: city mode uses a fixed table, the normal mode a 1000
     * m step from 5000.
     */
    public int getDistanceValueSelection(int meters,boolean citymode){

   	 // Stays 0 for a normal-mode value below 5000.
   	 int distanceSelection=0;
   	 // City table: 100 to 1000 m in 100 m steps are indices 0 to 9, then 1500, 2000, 2500 and 3000
   	 // m are 10 to 13.
   	 if(citymode){
   		 switch(meters){
   	        case 100:
   	       	 distanceSelection = 0;
   	            break;
   	        case 200:
   	       	 	distanceSelection = 1;
   	       	 	break;
   	        case 300:
   	        	distanceSelection = 2;
   	            break;
   	        case 400:
   	       	 distanceSelection = 3;
   	       	 	break; 
   	        case 500:
   	            distanceSelection = 4;
   	       	 	break;
   	        case 600:
   	       	 distanceSelection = 5;
   	            break;
   	        case 700:
   	       	 	distanceSelection = 6;
   	       	 	break;
   	        case 800:
   	       	 distanceSelection = 7;
   	            break;
   	        case 900:
   	       	 	distanceSelection = 8;
   	       	 	break;
   	        case 1000:
   	       	 distanceSelection = 9;
   	            break;
   	        case 1500:
   	       	 	distanceSelection = 10;
   	       	 	break;
   	        case 2000:
   	       	 distanceSelection = 11;
   	            break;
   	        case 2500:
   	       	 	distanceSelection = 12;
   	       	 	break;
   	        case 3000:
   	       	 distanceSelection = 13;
   	            break; 
   	        default:
   	        	// Any value not in the table selects index 2, the 300 m entry.
   	        	distanceSelection = 2;
   	       	 	break;
   		 }
   		 
   	 }else if(meters>=5000){
   		//for the other slider the steps are 1000 meters starting at 5000
   		 distanceSelection = (meters-5000)/1000;
   	 }

       // Normal-mode values round down, e.g. 8500 gives (8500-5000)/1000 = 3.
       return distanceSelection;
    }

    /**
     * Inverse of getDistanceValueSelection: index to meters for the current mode.
     */
    public int getDistanceValue(int selection,boolean citymode){
   	 // Normal mode gives selection*1000+5000, e.g. index 3 is 8000 m.
   	 int meter=0;
   	 if(citymode){
   		 // City index 0 to 9 is (index+1)*100 m; 10 to 13 give 1500, 2000, 2500 and 3000 m.
   		 switch(selection){
   	        case 0:
   	       	 meter = 100;
   	            break;
   	        case 1:
   	       	 	meter = 200;
   	       	 	break;
   	        case 2:
   	        	meter = 300;
   	            break;
   	        case 3:
   	       	 meter = 400;
   	       	 	break; 
   	        case 4:
   	            meter = 500;
   	       	 	break;
   	        case 5:
   	       	 meter = 600;
   	            break;
   	        case 6:
   	       	 	meter = 700;
   	       	 	break;
   	        case 7:
   	       	 meter = 800;
   	            break;
   	        case 8:
   	       	 	meter = 900;
   	       	 	break;
   	        case 9:
   	       	 meter = 1000;
   	            break;
   	        case 10:
   	       	 	meter = 1500;
   	       	 	break;
   	        case 11:
   	       	 meter = 2000;
   	            break;
   	        case 12:
   	       	 	meter = 2500;
   	       	 	break;
   	        case 13:
   	       	 meter = 3000;
   	            break; 
   	        default:
   	        	// An index outside the table gives 300 m, the same default as the reverse mapping.
   	        	meter = 300;
   	       	 	break;
   		 }
   		 
   	 }else{
   		 //for the other slider the steps are 1000 meters starting at 5000
   		meter = selection*1000 +5000 ;
   	 }

       return meter;
    }

    /**
     * Releases drawable references from the destroyed view tree, then asks the VM for a
     * collection.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Walks from the view stored in onCreateView.
        unbindDrawables(rootView);
        System.gc();
    }

  //For unbinding imageviews - No Memory Leak
  	private void unbindDrawables(View view) {
  		// Detaching the callback stops the drawable keeping its view, and through it the activity,
  		// reachable.
  		if (view.getBackground() != null) {
  			view.getBackground().setCallback(null);
  		}
  		
  		// AdapterView does not support removeAllViews, so it is skipped rather than emptied.
  		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
  			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
  				unbindDrawables(((ViewGroup) view).getChildAt(i));
  			}
  			((ViewGroup) view).removeAllViews();
  		}
  	}
	
  	/**
  	 * Result handler of the update check started by the update button.
  	 */
  	private class HasDatabaseUpdateUiTask extends HasDatabaseUpdateTask{
  		@Override
  		protected void onPostExecute(Boolean result){
  			// Unboxes the task's Boolean result.
  			boolean hasUpdate = result;

  			if(hasUpdate){
  				
  				//Start Splash Screen Instead of Scanning again everything
  				
  				if(getActivity()!=null){
					// The database is force-closed before the splash screen takes over and the
					// activity finishes.
					DbConnector.forceClose();
					//GO TO SPLASH
					((MainActivity)getActivity()).checkAndCloseSyncDialog();
					Intent launcherIntent = new Intent(getActivity(), SplashActivity.class);
					startActivity(launcherIntent);
					// Finishing the activity removes this settings screen together with it.
					getActivity().finish();
				}
  			
  			}else{
  				// No update: the dialog is closed and the user is told the data is current, if the
  				// fragment is still attached.
  				if(getActivity()!=null){
  					((MainActivity)getActivity()).checkAndCloseSyncDialog();
  					((MainActivity)getActivity()).showUpToDateAlertToUser();
  				}
  			}
  			// The base class handler runs after this screen's handling.
  			super.onPostExecute(result);
  		}
  	}
	
  	/**
  	 * On a successful sync, starts the traffi load unless the database is already current or a
  	 * traffi load is running.
  	 */
  	private class DoDownloadTask extends SyncDatabaseTask{
  		@Override
  		protected void onPostExecute(Boolean result){
  			if(result == true){
  				TraffiLogger.debug("Sync success");

  				//Add the data from the database we should get it for sure from the database and not from server!
  				if(Config.isDbUpToDate == false){

					// A running traffi load means only the dialog is closed here.
					if(mGetTraffiListTask != null && mGetTraffiListTask.getStatus().compareTo(AsyncTask.Status.RUNNING)==0){
	  					((MainActivity)getActivity()).checkAndCloseSyncDialog();
					}else{
						mGetTraffiListTask = new GetTraffiListTaskPublish();
						mGetTraffiListTask.execute();
					}
  				}else{
  					// Already up to date: no reload, only the dialog and a message.
  					if(getActivity()!=null){
  						((MainActivity)getActivity()).checkAndCloseSyncDialog();
  						((MainActivity)getActivity()).showUpToDateAlertToUser();
  					}
  				}
  			}else{
  				// A failed sync is only logged here.
  				TraffiLogger.debug("Sync fail");
  			}
  			super.onPostExecute(result);
  		}
  	}

  	/**
  	 * On success starts the POI load; on error shows one error and closes the dialog.
  	 */
  	private class GetTraffiListTaskPublish extends GetTraffiListTask{
  		@Override
  		protected void onPostExecute(ArrayList<Traffi> traffis){
  			// Only the first error of the chain is shown, tracked by isErrorShown.
  			if (isExceptionExist()){
  				if (!isErrorShown)
  				{
  					ErrorHelper.makeError(getActivity(), ex);
  					isErrorShown=true;
  				}
  				((MainActivity)getActivity()).checkAndCloseSyncDialog();
  			}else{
  				// An empty or null list is only logged and the chain continues.
  				if (traffis == null || traffis.size()==0) {
  					TraffiLogger.debug("GetTraffiList null or empty list");
  				}
  				
  				// A POI load still RUNNING means only the dialog is closed.
  				if(mGetPoiListTask != null && mGetPoiListTask.getStatus().compareTo(AsyncTask.Status.RUNNING)==0){
  					if ((MainActivity)getActivity() != null){
  						((MainActivity)getActivity()).checkAndCloseSyncDialog();
  					}
				}else{
					mGetPoiListTask = new GetPoiListTaskPublish();
					mGetPoiListTask.execute();		
				}
  			}
  		}
  	}
	
	/**
	 * Last list step: on success starts the advert load and refreshes the update label; the sync
	 * dialog is closed in every case.
	 */
	private class GetPoiListTaskPublish extends GetAllPoisListTask{
		@Override
		protected void onPostExecute(ArrayList<Poi> pois){
  			if (isExceptionExist()){
				if (!isErrorShown)
				{
					ErrorHelper.makeError(getActivity(), ex);
					isErrorShown=true;
				}
			}else{
				// An empty or null list is logged but still counts as success.
				if(pois == null || pois.size()<=0){
					TraffiLogger.debug("GetAllPois null or empty list");
				}
				// Re-arms error reporting for the next chain.
				isErrorShown=false;
				
				// A new advert task starts only if none is running.
				if(mAdvertsTask == null || mAdvertsTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0){
					mAdvertsTask = new GetAdvertsPublishTask();
					mAdvertsTask.execute();
				}
				
				// Refreshes the label from the stored timestamp, skipping the never-synced value
				// "0".
				if(!PreferencesConnector.getInstance().getUpdateTimestamp().equals("0")){
					syncTextView.setText(setUpdateTime());
				}
				
			}
			((MainActivity)getActivity()).checkAndCloseSyncDialog();
		}
	}
	
  	/**
  	 * Reports a failed image download once and closes the dialog; a success only logs the POI
  	 * name.
  	 */
  	private class DownloadPoiImageTaskPublish extends DownloadPoiImagesTask{
  		@Override
  		protected void onPostExecute(Poi poi){
  			if (isExceptionExist()){
  				if (!isErrorShown)
  				{
  					ErrorHelper.makeError(getActivity(), ex);
  					isErrorShown=true;
  				}
  				((MainActivity)getActivity()).checkAndCloseSyncDialog();
  			}else{
  				TraffiLogger.debug("POI Image cached for: "+poi.poiName);
  			}
  		}
  	}
	
	/**
	 * Advert loading ends the chain; an error is shown once, success is only logged.
	 */
	private class GetAdvertsPublishTask extends GetAdvertsTask{
  		@Override
  		protected void onPostExecute(Void result){
  			if(isExceptionExist()){
  				if (!isErrorShown)
  	    		{
  	     			ErrorHelper.makeError(getActivity(), ex);
  	    			isErrorShown=true;
  	    		}
  			}else{
  				TraffiLogger.debug("Adverts cached!");
  			}
  		}
  	}

}
