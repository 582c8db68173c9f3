/*
 * Builds the settings screen: it inflates the layout, fills each switch and spinner from
 * PreferencesManager, then attaches listeners that write every change back to preferences and send
 * a tracking event. The order in onCreateView matters, because starting values are set before any
 * listener exists, so those programmatic setChecked calls do not look like user changes. Many
 * listeners call setAndClearTraffis, which empties the camera cache and restarts
 * TraffiAlarmService so the new filters, distance or mode take effect. The host activity must
 * implement ISettingsEventListener, and changes to language, night mode, feedback and sharing are
 * passed up to it. A nested task checks for a database update behind a progress dialog and either
 * restarts through the splash screen or reports that the data is current.
 */
package com.ralrilio.userinterface.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.onesignal.OneSignal;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.backend.databaseupdate.HasDatabaseUpdateTask;
import com.ralrilio.manager.SoundManager;
import com.ralrilio.manager.advert.AdvertManager;
import com.ralrilio.manager.database.DbConnector;
import com.ralrilio.manager.exceptionhandling.ErrorHelper;
import com.ralrilio.manager.exceptionhandling.exception.ConnectionException;
import com.ralrilio.manager.notification.NotificationHelper;
import com.ralrilio.manager.notification.NotificationManager;
import com.ralrilio.manager.poi.PoiManager;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.preferences.SettingsDbConnector;
import com.ralrilio.manager.tracking.TrackingManager;
import com.ralrilio.manager.traffi.TraffiAlarmService;
import com.ralrilio.manager.traffi.TraffiManager;
import com.ralrilio.userinterface.SplashActivity;
import com.ralrilio.userinterface.main.IMainEventInterface;
import com.ralrilio.userinterface.util.AnimationHelper;
import com.ralrilio.userinterface.util.FontManager;
import com.ralrilio.util.AppUtils;
import com.ralrilio.util.InternetStatusHelper;
import com.ralrilio.util.Logger;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class SettingsFragment extends Fragment {

    /**
     * Callbacks the host activity must provide; onAttach rejects any host that does not implement
     * them, and the cast in getSettingsEventInterface relies on that.
     */
    public interface ISettingsEventListener extends IMainEventInterface {
        void onNightModeSelectedFromSettings(boolean isNightModeOn);
        void onLanguageSelectedFromSettings();
        void onSendFeedbackEmail();
        void onShareUnderSettings();
    }

    /**
     * Stays true for the life of this fragment instance once the stored scroll offset has been
     * applied, so a recreated view keeps its current scroll instead of jumping back to the saved
     * one.
     */
    private boolean mLastPositionRestored;
    // True while the sound spinner selection is being set programmatically, not by the user
    private boolean defaultSoundSet;

    private View mRootView;
    private ScrollView mScrollView;

    private LinearLayout mAlarmLayout;
    private LinearLayout mSoundLayout;
    private LinearLayout mSayDistanceLayout;
    private LinearLayout mAdvertSwitchLayout;
    private View mRateGift;
    private View mShareGift;
    private View mUpdateDatabase;
    private TextView mAdvertSwitchTextView;
    private MenuItem mSendFeedbackEmailMenuItem;
    private MenuItem mShareMenuItem;

    private Spinner mSoundsSpinner;
    private LinearLayout mNightModeLayout;
    private Spinner mDistanceSpinner;
    private Spinner mLanguageSpinner;

    private CompoundButton mTrafficData;
    private CompoundButton mScreenSleepSwitch;
    private CompoundButton mNightModeSwitch;
    private CompoundButton mVibrationSwitch;

    private CompoundButton mAlarmSwitch;
    private CompoundButton mCityModeSwitch;
    private CompoundButton mSoundSwitch;
    private CompoundButton mSayDistanceSwitch;
    private CompoundButton mNotificationSwitch;
    private CompoundButton mAdvertSwitch;
    private CompoundButton mFixCamsSwitch;
    private CompoundButton mPoliceCamsSwitch;
    private CompoundButton mUserTraffiCamsSwitch;
    private CompoundButton mKpmCamsSwitch;
    private CompoundButton mHugoCamsSwitch;
    /**
     * Sound names shown in the alarm sound spinner; the spinner position is what is stored as the
     * alarm sound, so index order must match the cases in setSoundSelectionListener.
     */
    private String mSoundTitles[];

    private TextView mSyncTextView;
    private TextView mAppVersion;
    private TextView mOneSignal;

    private View mInformation;
    private View mPrivacy;

    /**
     * Created on first use in checkAndRunSyncDialog and reused afterwards, so repeated taps show
     * the same dialog rather than stacking new ones.
     */
    private ProgressDialog mSyncDialog;
    /**
     * Kept so a second tap while a check is RUNNING does not start another task; a finished or
     * never-started task lets a new one run.
     */
    private HasDatabaseUpdateUiTask mHasUpdateTask;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Failing here at attach time is what makes every later cast of getActivity() to
        // ISettingsEventListener valid while the fragment is attached.
        if (!(activity instanceof ISettingsEventListener)) {
            throw new IllegalStateException("Host Activity must implement " + ISettingsEventListener.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingManager.getInstance().trackSettingsPageView();
        setHasOptionsMenu(true);
        // All the following steps read views from mRootView, so inflation has to come first.
        mRootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Titles must be loaded before setViewStartingValues, which builds the sound spinner
        // adapter from them.
        loadSoundTitles();
        initViews();
        applyTypfeOnViews();
        // Must run after initViews, since it posts to mScrollView.
        restoreLastScrollPosition();
        // Starting values are applied while no listeners are attached yet, so switches checked
        // here trigger no saves, cache clears or service restarts.
        setViewStartingValues();
        setViewListeners();

        return mRootView;
    }

    private void loadSoundTitles() {
        // Users who received the gift get a different title array;
        // showViewsBasedOnUserRatedAndGotGift swaps to it again on resume in case the gift arrived
        // while this screen was away.
        if(PreferencesManager.getInstance().getGiftGiven()) {
            mSoundTitles = getResources().getStringArray(R.array.sounds_values_gifted);
        } else {
            mSoundTitles = getResources().getStringArray(R.array.sounds_values);
        }
    }

    private void initViews() {
        mScrollView = (ScrollView) mRootView.findViewById(R.id.settings_scroll);

        mAlarmLayout = (LinearLayout) mRootView.findViewById(R.id.settings_alarm_container);
        mSoundLayout = (LinearLayout) mRootView.findViewById(R.id.settings_sound_selection_container);
        mSayDistanceLayout = (LinearLayout) mRootView.findViewById(R.id.settings_say_sound_container);
        mRateGift = mRootView.findViewById(R.id.settings_rate_gift);
        mShareGift = mRootView.findViewById(R.id.settings_share_gift);
        mSoundsSpinner = (Spinner) mRootView.findViewById(R.id.settings_sound_spinner);
        mNightModeLayout = (LinearLayout) mRootView.findViewById(R.id.settings_night_mode_container);

        mDistanceSpinner = (Spinner) mRootView.findViewById(R.id.settings_distance_spinner);
        mLanguageSpinner = (Spinner) mRootView.findViewById(R.id.settings_language_spinner);

        mAlarmSwitch = (CompoundButton) mRootView.findViewById(R.id.settings_alarm_switch);
        mVibrationSwitch = (CompoundButton) mRootView.findViewById(R.id.settings_vibration_switch);
        mCityModeSwitch = (CompoundButton) mRootView.findViewById(R.id.settings_city_mode_switch);
        mSoundSwitch = (CompoundButton) mRootView.findViewById(R.id.settings_sound_switch);
        mSayDistanceSwitch = (CompoundButton) mRootView.findViewById(R.id.settings_say_distance_switch);
        mFixCamsSwitch = (CompoundButton) mRootView.findViewById(R.id.settings_traffi_type_fix_switch);
        mPoliceCamsSwitch = (CompoundButton) mRootView.findViewById(R.id.settings_traffi_type_policehu_switch);
        mUserTraffiCamsSwitch = (CompoundButton) mRootView.findViewById(R.id.settings_traffi_type_user_switch);
        mKpmCamsSwitch = (CompoundButton) mRootView.findViewById(R.id.settings_traffi_type_kpm_switch);
        mHugoCamsSwitch = (CompoundButton) mRootView.findViewById(R.id.settings_traffi_type_hugo_switch);
        mTrafficData = (CompoundButton) mRootView.findViewById(R.id.settings_traffic_data_switch);
        mScreenSleepSwitch = (CompoundButton) mRootView.findViewById(R.id.settings_keep_screen_on_switch);
        mNightModeSwitch = (CompoundButton) mRootView.findViewById(R.id.settings_night_mode_switch);
        mAdvertSwitch = (CompoundButton) mRootView.findViewById(R.id.settings_turn_off_ads_switch);
        mNotificationSwitch = (CompoundButton) mRootView.findViewById(R.id.settings_notification_switch);

        mSyncTextView = (TextView) mRootView.findViewById(R.id.settings_last_sync_date);
        mAdvertSwitchLayout = (LinearLayout) mRootView.findViewById(R.id.settings_turn_off_ads_container);
        mAdvertSwitchTextView = (TextView) mRootView.findViewById(R.id.settings_turn_off_ads_description);
        mUpdateDatabase = mRootView.findViewById(R.id.settings_database_update);

        mInformation = mRootView.findViewById(R.id.settings_information);
        mPrivacy = mRootView.findViewById(R.id.settings_privacy);

        mAppVersion = (TextView) mRootView.findViewById(R.id.settings_app_version);
        mOneSignal = (TextView) mRootView.findViewById(R.id.settings_onesignal);
    }

    private void applyTypfeOnViews() {
        FontManager.getInstance().applyTypeFaceForViewAndChildViews(mRootView, FontManager.getInstance().getRobotoLight());
    }

    private void restoreLastScrollPosition() {
        // Only the first view creation restores; a value below zero means no saved offset. The
        // scroll is posted so it runs after layout, when the ScrollView knows its content height.
        if(!mLastPositionRestored) {
            final int yPosition = PreferencesManager.getInstance().getSettingsLastYPosition();
            if(yPosition >= 0) {
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.scrollTo(0, yPosition);
                    }
                });
            }
            mLastPositionRestored = true;
        }
    }

    /**
     * Some steps depend on each other: setCityModeStartingValue and setDistanceStartingValues both
     * read city mode, and the language spinner is filled last.
     */
    private void setViewStartingValues() {
        setAlarmStartingValue();
        setVibrateStartingValue();
        setCityModeStartingValue();
        setDistanceStartingValues();
        setSoundStartingValue();
        setSayDistanceStartingValue();
        setNotificationDialogStartingValue();

        setFixCamsStartingValue();
        setPoliceCamsStartingValue();
        setUserTraffiCamsStartingValue();
        setKpmCamsStartingValue();
        setHugoCamsStartingValue();

        setTrafficDataStartingValue();
        setScreenSleepStartingValue();
        setNightModeStartingValue();

        setAdvertToggleVisibility();
        setAdvertStartingValue();

        setDatabaseUpdateStartingValue();
        setAppVersionValue();

        setOneSignalUserValues();

        setLanguageStartingValue();
    }

    private void setAlarmStartingValue() {
        // The alarm details block is only shown when the alarm is on; the listener later animates
        // it open or shut.
        if(PreferencesManager.getInstance().getAlarm()) {
            mAlarmLayout.setVisibility(View.VISIBLE);
        } else {
            mAlarmLayout.setVisibility(View.GONE);
        }
        mAlarmSwitch.setChecked(PreferencesManager.getInstance().getAlarm());
    }

    private void setVibrateStartingValue() {
        mVibrationSwitch.setChecked(PreferencesManager.getInstance().getVibration());
    }

    private void setCityModeStartingValue() {
        // In city mode the spoken distance option is hidden; the city mode listener collapses or
        // expands the same block.
        if(PreferencesManager.getInstance().getCityMode()) {
            mSayDistanceLayout.setVisibility(View.GONE);
        } else {
            mSayDistanceLayout.setVisibility(View.VISIBLE);
        }
        mCityModeSwitch.setChecked(PreferencesManager.getInstance().getCityMode());
    }

    private void setDistanceStartingValues() {
        // City mode and normal mode use different distance lists, so the adapter is rebuilt
        // whenever the mode changes and the stored metre value is turned into a position for the
        // current list.
        String[] values = getResources().getStringArray(R.array.distance_values);
        boolean citymode = false;
        if(PreferencesManager.getInstance().getCityMode()) {
            values = getResources().getStringArray(R.array.distance_values_citymode);
            citymode = true;
        }
        mDistanceSpinner.setAdapter(new DistanceSelectionAdapter(getActivity(),values));
        int index = getDistanceValueSelection(PreferencesManager.getInstance().getDistance(), citymode);
        // The spinner reports this selection to its listener later, once it is attached, so
        // setDistanceListener compares against the stored value before saving.
        mDistanceSpinner.setSelection(index, true);
    }

    /**
     * Turns a stored distance in metres into a spinner position, the reverse of getDistanceValue.
     * In city mode each listed value has its own position, and any other value, including 300,
     * falls back to position 2. Otherwise positions go in 1000 m steps from 5000: 7000 gives (7000
     * - 5000) / 1000 = 2, and any value under 5000 also gives 2.
     */
    public int getDistanceValueSelection(int value,boolean citymode) {
        int returnValue = 2;
        if(citymode) {
            switch (value) {
                case 100:
                    returnValue = 0;
                    break;
                case 200:
                    returnValue = 1;
                    break;
                case 400:
                    returnValue = 3;
                    break;
                case 500:
                    returnValue = 4;
                    break;
                case 600:
                    returnValue = 5;
                    break;
                case 700:
                    returnValue = 6;
                    break;
                case 800:
                    returnValue = 7;
                    break;
                case 900:
                    returnValue = 8;
                    break;
                case 1000:
                    returnValue = 9;
                    break;
                case 1500:
                    returnValue = 10;
                    break;
                case 2000:
                    returnValue = 11;
                    break;
                case 2500:
                    returnValue = 12;
                    break;
                case 3000:
                    returnValue = 13;
                    break;
            }
        } else if(value >= 5000) {
            returnValue = (value - 5000) / 1000;
        }

        return returnValue;
    }

    /**
     * The adapter and selection are set here, but the language listener later sees this selection
     * and only acts when it differs from the stored language.
     */
    private void setLanguageStartingValue() {
        String[] values = getResources().getStringArray(R.array.language_values);
        mLanguageSpinner.setAdapter(new LanguageSelectionAdapter(getActivity(), values));
        int index = getLanguageValueSelection(PreferencesManager.getInstance().getLanguage());
        mLanguageSpinner.setSelection(index, true);
    }

    /**
     * Maps a stored language code to its spinner position; any code other than the three listed
     * gives position 1, the same as "en".
     */
    public int getLanguageValueSelection(String value) {
        int returnValue = 1;
        switch(value) {
            case "hu":
                returnValue = 0;
                break;
            case "en":
                returnValue = 1;
                break;
            case "de":
                returnValue = 2;
                break;
        }
        return returnValue;
    }

    /**
     * The flag is raised right before the programmatic selection so that the next onItemSelected
     * call, which comes from this code and not from the user, does not mark the gifted sounds as
     * seen.
     */
    private void setSoundStartingValue() {

        mSoundsSpinner.setAdapter(new AlarmSoundSelectionAdapter(getActivity(),mSoundTitles));
        defaultSoundSet = true;
        mSoundsSpinner.setSelection(PreferencesManager.getInstance().getAlarmSound(),true);

        // The sound choice block is only visible while sound is switched on.
        if(PreferencesManager.getInstance().getSound()) {
            mSoundLayout.setVisibility(View.VISIBLE);
        } else {
            mSoundLayout.setVisibility(View.GONE);
        }
        mSoundSwitch.setChecked(PreferencesManager.getInstance().getSound());
    }

    private void setSayDistanceStartingValue() {
        mSayDistanceSwitch.setChecked(PreferencesManager.getInstance().getSayDistance());
    }

    private void setNotificationDialogStartingValue() {
        mNotificationSwitch.setChecked(PreferencesManager.getInstance().getNotificationDialog());
    }

    private void setFixCamsStartingValue() {
        mFixCamsSwitch.setChecked(PreferencesManager.getInstance().getFixCams());
    }

    private void setPoliceCamsStartingValue() {
        mPoliceCamsSwitch.setChecked(PreferencesManager.getInstance().getPoliceCams());
    }

    private void setUserTraffiCamsStartingValue() {
        mUserTraffiCamsSwitch.setChecked(PreferencesManager.getInstance().getUserTraffiCams());
    }

    private void setKpmCamsStartingValue() {
        mKpmCamsSwitch.setChecked(PreferencesManager.getInstance().getKpmCams());
    }

    private void setHugoCamsStartingValue() {
        mHugoCamsSwitch.setChecked(PreferencesManager.getInstance().getHugoCams());
    }

    private void setTrafficDataStartingValue() {
        mTrafficData.setChecked(PreferencesManager.getInstance().getTrafficDataEnabled());
    }

    private void setScreenSleepStartingValue() {
        mScreenSleepSwitch.setChecked(PreferencesManager.getInstance().getScreenSleep());
    }

    private void setNightModeStartingValue() {
        mNightModeSwitch.setChecked(PreferencesManager.getInstance().getNightMode());
    }

    private void setAdvertToggleVisibility() {
        SettingsDbConnector.open().getAdvertSwitchEnabled();
        if(PreferencesManager.getInstance().getAdvertSwitchOn()) {
            mAdvertSwitchLayout.setVisibility(View.VISIBLE);
            mAdvertSwitchTextView.setVisibility(View.VISIBLE);
        } else {
            mAdvertSwitchLayout.setVisibility(View.GONE);
            mAdvertSwitchTextView.setVisibility(View.GONE);
        }
    }

    private void setAdvertStartingValue() {
        mAdvertSwitch.setChecked(PreferencesManager.getInstance().getAdvertOffed());
    }

    private void setDatabaseUpdateStartingValue() {
        // A stored timestamp of "0" means no sync has happened, so the label keeps its layout
        // text.
        if(!PreferencesManager.getInstance().getUpdateTimestamp().equals("0")) {
            mSyncTextView.setText(setUpdateTime());
        }
    }

    private void setAppVersionValue() {
        mAppVersion.setText(getString(R.string.settings_app_version) + " " + AppUtils.getAppVersion());
        // The label is hidden when AppUtils returns no version, so the prefix is never shown on
        // its own.
        mAppVersion.setVisibility(TextUtils.isEmpty(AppUtils.getAppVersion()) ? View.GONE : View.VISIBLE);
    }

    private void setOneSignalUserValues() {
        // The push user id is only shown in development mode; in other builds the label keeps its
        // layout visibility.
        if(!RalriLio.bool(R.bool.config_development_mode)) {
            return;
        }
        // The handler is called back with the ids once they are available, and fills the label
        // then.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                mOneSignal.setText("OneSignal UserId\n" + userId);
                mOneSignal.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Formats the stored sync timestamp, held as seconds in a string, using the device's date and
     * time formats. For example "1" becomes 1000 ms after the epoch. A string that does not parse
     * as a number, or any other failure in formatting, yields "N.A" instead of an exception.
     */
    public String setUpdateTime() {
        Calendar cal = Calendar.getInstance();

        try {
            cal.setTimeInMillis(TimeUnit.SECONDS.toMillis(Long.parseLong(PreferencesManager.getInstance().getUpdateTimestamp())));
            String d1 = DateFormat.getDateFormat(getActivity()).format(cal.getTime());
            String t1 = DateFormat.getTimeFormat(getActivity()).format(cal.getTime());
            return getString(R.string.settings_last_sync) + " " + d1 + " " + t1;
        } catch (Exception e) {
            return "N.A";
        }
    }

    /**
     * Listeners are attached only after all starting values are set; reversing the order would
     * make every initial setChecked save and act as if the user had toggled it.
     */
    private void setViewListeners() {
        setGiftListener();
        setShareGiftListener();
        setAlarmListener();
        setVibrateListener();
        setCityModeListener();
        setDistanceListener();
        setNotificationDialogListener();
        setSoundListener();
        setSoundSelectionListener();
        setSayDistanceListener();

        setFixCamsListener();
        setPoliceCamsListener();
        setUserTraffiCamsListener();
        setKpmCamsListener();
        setHugoCamsListener();

        setTrafficDataListener();
        setScreenSleepListener();
        setNightModeListener();
        setAdvertListener();
        setDatabaseUpdateListener();
        setInfoListener();
        setPrivacyListener();
        setLanguageListener();
    }

    private void setGiftListener() {
        mRateGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the rating and gift flow; onResume later reads the gift state and updates
                // the rate view and the sound list.
                RateGiftActivity.start(getActivity());
            }
        });
    }

    private void setShareGiftListener() {
        mShareGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ShareGiftActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setAlarmListener() {
        mAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The alarm flag is saved before setAndClearTraffis, because that method reads it
                // to decide whether to start the notification request.
                TrackingManager.getInstance().trackSettingsAlarm(isChecked);
                PreferencesManager.getInstance().saveAlarm(isChecked);

                if (isChecked) {
                    // Turning the alarm on restarts the alarm service and cache so alerts start
                    // with current settings; turning it off only hides the block and restarts
                    // nothing here.
                    setAndClearTraffis();
                    AnimationHelper.expand(getActivity(), SettingsFragment.this, mAlarmLayout, 300);
                } else {
                    AnimationHelper.collapse(getActivity(), SettingsFragment.this, mAlarmLayout, 300);
                }
            }
        });
    }

    private void setVibrateListener() {
        mVibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesManager.getInstance().saveVibration(isChecked);
                TrackingManager.getInstance().trackSettingsVibrate(isChecked);
            }
        });
    }

    private void setCityModeListener() {
        mCityModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TrackingManager.getInstance().trackSettingsCityMode(isChecked);
                // City mode is saved first because setDistanceStartingValues and getDistanceValue
                // both read it to pick the list and the mapping.
                PreferencesManager.getInstance().saveCityMode(isChecked);

                // Swaps the distance spinner to the list for the new mode and selects the stored
                // distance in it; the resulting selection callback goes through
                // setDistanceListener.
                setDistanceStartingValues();

                if(isChecked) {
                        AnimationHelper.collapse(getActivity(), SettingsFragment.this, mSayDistanceLayout, 300);
                } else {
                        AnimationHelper.expand(getActivity(), SettingsFragment.this, mSayDistanceLayout, 300);
                }

                // Cameras counted as inside the alarm distance depend on the mode, so that set is
                // emptied before the service is restarted.
                Config.mTraffisWithinAlarmDistance.clear();
                setAndClearTraffis();
            }
        });
    }

    /**
     * Empties the camera cache and stops then starts TraffiAlarmService so it rebuilds its state
     * from current preferences. The notification request is started only while the alarm
     * preference is on. Needs an attached activity, since it uses getActivity() directly.
     */
    public void setAndClearTraffis() {
        TraffiManager.getInstance().clearCache();
        getActivity().stopService(new Intent(getActivity(), TraffiAlarmService.class));
        getActivity().startService(new Intent(getActivity(), TraffiAlarmService.class));
        if(PreferencesManager.getInstance().getAlarm()) {
            NotificationManager.getInstance().startNotificationRequest();
        }
    }

    private void setDistanceListener() {
        mDistanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Fires both for user choices and for programmatic selections, such as on screen
                // creation or after a city mode change. Saving and restarting only happen when the
                // metre value actually changes, so a selection equal to the stored distance costs
                // only a tracking event.
                int oldDistanceValue = PreferencesManager.getInstance().getDistance();
                int newDistanceValue = getDistanceValue(position);
                Logger.debug("Distance selected: " + newDistanceValue);

                if(oldDistanceValue != newDistanceValue) {
                    PreferencesManager.getInstance().saveDistance(newDistanceValue);
                    Config.mTraffisWithinAlarmDistance.clear();
                    setAndClearTraffis();
                }

                // The tracking event depends on the mode stored now, which the city mode listener
                // has already saved.
                if(PreferencesManager.getInstance().getCityMode()) {
                    TrackingManager.getInstance().trackSettingsCityDistance(newDistanceValue);
                } else {
                    TrackingManager.getInstance().trackSettingsDistance(newDistanceValue);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Turns a spinner position into metres for the current mode, the reverse of
     * getDistanceValueSelection. In city mode, positions 0 and 1 give 100 and 200, position 2
     * falls to the default 300, and 3 to 13 give 400 up to 3000. Otherwise a position p gives p *
     * 1000 + 5000, so position 2 is 7000 m.
     */
    public int getDistanceValue(int position) {
        int citymode = 300;
        if(PreferencesManager.getInstance().getCityMode()) {
            switch (position) {
                case 0:
                    citymode = 100;
                    break;
                case 1:
                    citymode = 200;
                    break;
                case 3:
                    citymode = 400;
                    break;
                case 4:
                    citymode = 500;
                    break;
                case 5:
                    citymode = 600;
                    break;
                case 6:
                    citymode = 700;
                    break;
                case 7:
                    citymode = 800;
                    break;
                case 8:
                    citymode = 900;
                    break;
                case 9:
                    citymode = 1000;
                    break;
                case 10:
                    citymode = 1500;
                    break;
                case 11:
                    citymode = 2000;
                    break;
                case 12:
                    citymode = 2500;
                    break;
                case 13:
                    citymode = 3000;
                    break;
            }
        } else {
            citymode = position * 1000 + 5000;
        }

        return citymode;
    }

    private void setLanguageListener() {
        mLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String oldLanguageValue = PreferencesManager.getInstance().getLanguage();
                String languageValue = getLanguageValue(position);
                Logger.debug("Language selected: " + languageValue);

                // Only a real change saves the code, applies it app-wide through
                // RalriLio.setupLanguage and tells the host, so the initial selection callback
                // does not trigger this.
                if(!oldLanguageValue.equals(languageValue)) {
                    PreferencesManager.getInstance().saveLanguage(languageValue);
                    RalriLio.setupLanguage();

                    getSettingsEventInterface().onLanguageSelectedFromSettings();
                }
                TrackingManager.getInstance().trackSettingsLanguage(languageValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setNotificationDialogListener() {
        mNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesManager.getInstance().saveNotificationDialog(isChecked);
            }
        });
    }

    private void setSoundListener() {
        mSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getResources();
                PreferencesManager.getInstance().saveSound(isChecked);

                if (isChecked) {
                    AnimationHelper.expand(getActivity(), SettingsFragment.this, mSoundLayout, 300);
                } else {
                    AnimationHelper.collapse(getActivity(), SettingsFragment.this, mSoundLayout, 300);
                }
                TrackingManager.getInstance().trackSettingsAlarmSound(isChecked);
            }
        });
    }

    private void setSoundSelectionListener() {
        mSoundsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Only a selection the user made counts as having seen the gifted sounds; a
                // selection made in code has set defaultSoundSet, which skips this.
                if(PreferencesManager.getInstance().getGiftGiven() && !defaultSoundSet) {
                    Logger.debug("Set SoundSeen 1");
                    PreferencesManager.getInstance().saveGivenSoundSeen(true);
                }

                Logger.debug("Sound selected: " + position);
                // The flag only covers one callback, so it is cleared before any further selection
                // arrives.
                defaultSoundSet = false;

                // A new sound is saved and then played once as a preview. Reselecting the current
                // sound does nothing.
                if(position != PreferencesManager.getInstance().getAlarmSound()) {
                    PreferencesManager.getInstance().saveAlarmSound(position);
                    // Android fixes a notification channel's sound when the channel is created, so
                    // the alarm channel is removed when the chosen sound changes.
                    NotificationHelper.deleteAlarmNotificationChannel();

                    try {
                        // Positions must follow the order of mSoundTitles. Position 0 plays the
                        // device's default notification sound and sends no tracking event;
                        // positions 1 to 7 play bundled sounds and record their name. A position
                        // with no case plays nothing.
                        switch (position) {
                            case 0:
                                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                Ringtone r = RingtoneManager.getRingtone(getActivity(), notification);
                                r.play();
                                break;
                            case 1:
                                SoundManager.getInstance().playBeepSound();
                                TrackingManager.getInstance().trackSettingsSelectedAlarmSound("beep");
                                break;
                            case 2:
                                SoundManager.getInstance().playBuzzerSound();
                                TrackingManager.getInstance().trackSettingsSelectedAlarmSound("buzzer");
                                break;
                            case 3:
                                SoundManager.getInstance().playDangerSound();
                                TrackingManager.getInstance().trackSettingsSelectedAlarmSound("danger");
                                break;
                            case 4:
                                SoundManager.getInstance().playPoliceSound();
                                TrackingManager.getInstance().trackSettingsSelectedAlarmSound("police");

                                break;
                            case 5:
                                SoundManager.getInstance().playBikehornSound();
                                TrackingManager.getInstance().trackSettingsSelectedAlarmSound("bikehorn");
                                break;
                            case 6:
                                SoundManager.getInstance().playPolice2Sound();
                                TrackingManager.getInstance().trackSettingsSelectedAlarmSound("police2");
                                break;
                            case 7:
                                SoundManager.getInstance().playTrainhornSound();
                                TrackingManager.getInstance().trackSettingsSelectedAlarmSound("trainhorn");
                                break;
                        }
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // This also ends the programmatic selection window, so the flag is cleared here as
                // well.
                if(PreferencesManager.getInstance().getGiftGiven() && !defaultSoundSet) {
                    Logger.debug("Set SoundSeen 2");
                    PreferencesManager.getInstance().saveGivenSoundSeen(true);
                }
                defaultSoundSet = false;
            }
        });
    }

    private void setSayDistanceListener() {
        mSayDistanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesManager.getInstance().saveSayDistance(isChecked);
                TrackingManager.getInstance().trackSettingsSayDistance(isChecked);
            }
        });
    }

    private void setFixCamsListener() {
        mFixCamsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesManager.getInstance().saveFixCams(isChecked);
                setAndClearTraffis();
                TrackingManager.getInstance().trackSettingsFixTraffi(isChecked);
            }
        });
    }

    private void setPoliceCamsListener() {
        mPoliceCamsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesManager.getInstance().savePoliceCams(isChecked);
                setAndClearTraffis();
                TrackingManager.getInstance().trackSettingsPoliceTraffi(isChecked);
            }
        });
    }

    private void setUserTraffiCamsListener() {
        mUserTraffiCamsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesManager.getInstance().saveUserTraffiCams(isChecked);
                setAndClearTraffis();
                TrackingManager.getInstance().trackSettingsUserTraffi(isChecked);
            }
        });
    }

    private void setKpmCamsListener() {
        mKpmCamsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Besides the camera cache, this switch also clears the advert and POI caches
                // before the alarm service restarts.
                PreferencesManager.getInstance().saveKpmCams(isChecked);
                AdvertManager.getInstance().cleanAdvertCache();
                PoiManager.getInstance().clearCache();
                setAndClearTraffis();
                TrackingManager.getInstance().trackSettingsKpmControl(isChecked);
            }
        });
    }

    private void setHugoCamsListener() {
        mHugoCamsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesManager.getInstance().saveHugoCams(isChecked);
                setAndClearTraffis();
                TrackingManager.getInstance().trackSettingsHugoControl(isChecked);
            }
        });
    }

    private void setTrafficDataListener() {
        mTrafficData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesManager.getInstance().saveTrafficDataEnabled(isChecked);
                TrackingManager.getInstance().trackSettingsTrafficData(isChecked);
            }
        });
    }

    private void setScreenSleepListener() {
        mScreenSleepSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesManager.getInstance().saveScreenSleep(isChecked);
                Logger.debug("Setscreensleep: " + isChecked);

                // The preference named screen sleep turns on keep-screen-on while checked; the
                // window flag is changed here on the hosting activity's window.
                if(isChecked) {
                    Logger.debug("Keep screen on!");
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                TrackingManager.getInstance().trackSettingsScreenSleep(isChecked);
            }
        });
    }

    private void setNightModeListener() {
        mNightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesManager.getInstance().saveNightMode(isChecked);
                Logger.debug("Setnightmode: " + isChecked);
                TrackingManager.getInstance().trackSettingsNightMode(isChecked);

                // The host gets the new night mode value right after it is saved.
                getSettingsEventInterface().onNightModeSelectedFromSettings(isChecked);
            }
        });
    }

    private void setAdvertListener() {
        mAdvertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checked means ads are turned off. Camera, POI and advert caches are all cleared
                // so content loaded under the old setting is not reused.
                PreferencesManager.getInstance().saveAdvertOffed(isChecked);
                TraffiManager.getInstance().clearCache();
                PoiManager.getInstance().clearCache();
                AdvertManager.getInstance().cleanAdvertCache();
                TrackingManager.getInstance().trackSettingsAdvert(isChecked);
            }
        });
    }

    private void setDatabaseUpdateListener() {
        mUpdateDatabase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingManager.getInstance().trackTapOnDatabaseUpdate();

                // With no connection the user gets an error and no dialog or task starts.
                if (InternetStatusHelper.isOnline(getActivity())) {
                    // A check already running is left alone, so a second tap neither opens a
                    // second dialog nor starts a parallel task.
                    if(mHasUpdateTask == null || mHasUpdateTask.getStatus() != AsyncTask.Status.RUNNING) {
                        checkAndRunSyncDialog();
                        mHasUpdateTask = new HasDatabaseUpdateUiTask();
                        mHasUpdateTask.execute();
                    }
                } else {
                    ErrorHelper.makeError(getActivity(),new ConnectionException());
                }
            }
        });
    }

    public void scrollToTop() {
        // Only scrolls while the host is alive and this fragment is visible; posting makes the
        // scroll happen after any pending layout.
        if(isScreenInForeground() && mScrollView != null) {
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.scrollTo(0, 0);
                }
            });
        }
    }

    private boolean isScreenInForeground() {
        // Returns false when there is no host, because getSettingsEventInterface returns null once
        // getActivity() does.
        return getSettingsEventInterface() != null && getSettingsEventInterface().isHostActivityAlive()
                && isVisible();
    }

    public void checkAndRunSyncDialog() {
        Logger.debug("Showing sync dialog...");
        // The dialog is built once, and only while an activity exists to own it.
        if(mSyncDialog == null && getActivity() != null) {
            mSyncDialog = new ProgressDialog(getActivity());
            mSyncDialog.setTitle(getText(R.string.update_getting_title));
            mSyncDialog.setMessage(getText(R.string.update_getting));
            mSyncDialog.setCancelable(true);
            // The search key is consumed so it does not act on the dialog; other keys, including
            // back, get default handling and can cancel it.
            mSyncDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    return false;
                }
            });
        }

        // Showing can fail if the activity is gone or its window is invalid; the failure is logged
        // and the check keeps running.
        if(!mSyncDialog.isShowing()) {
            try {
                mSyncDialog.show();
            }catch(WindowManager.BadTokenException e) {
                Logger.error("Activity not running!");
            } catch(Exception e) {
                Logger.error("Activity not running!");
            }
        }
    }

    /**
     * Safe to call when the dialog was never created or is already hidden; dismiss failures caused
     * by a gone window are only logged.
     */
    public void checkAndCloseSyncDialog() {
        Logger.debug("Closing sync dialog...");
        try {
            if (mSyncDialog != null && mSyncDialog.isShowing()) {
                mSyncDialog.dismiss();
            }
        } catch (WindowManager.BadTokenException e) {
            Logger.debug("Activity not running!");
        } catch (Exception e) {
            Logger.debug("Activity not running!");
        }
    }

    public void showUpToDateAlertToUser() {
        // Not cancelable, so the user has to press the button to close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dbUpToDate)
                .setCancelable(false)
                .setPositiveButton(R.string.dbUpToDateOK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void setInfoListener() {
        mInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), InformationActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setPrivacyListener() {
        mPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example/privacy-policy.html"));
                startActivity(browserIntent);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the current scroll so a later fragment instance can restore it in
        // restoreLastScrollPosition.
        PreferencesManager.getInstance().saveSettingsLastYPosition(mScrollView.getScrollY());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume because gift, share and rating state can change in other
        // activities, such as RateGiftActivity, while this screen is stopped.
        showViewsBasedOnUserRatedAndGotGift();
        showViewsBasedOnUserShared();
        checkIfUserRated();
    }

    private void showViewsBasedOnUserRatedAndGotGift() {
        // Once the gift is given the rate entry is hidden and the sound spinner gets the gifted
        // titles. The flag is raised before reselecting the stored sound so that this programmatic
        // change does not count as the user having seen the gifted sounds.
        if(PreferencesManager.getInstance().getGiftGiven()) {
            mRateGift.setVisibility(View.GONE);
            String[] values = getResources().getStringArray(R.array.sounds_values_gifted);
            mSoundsSpinner.setAdapter(new AlarmSoundSelectionAdapter(getActivity(), values));
            defaultSoundSet = true;
            mSoundsSpinner.setSelection(PreferencesManager.getInstance().getAlarmSound(), true);
        } else {
            mRateGift.setVisibility(View.VISIBLE);
        }
    }

    private void showViewsBasedOnUserShared() {
        // When the share option is disabled in config, both the share gift and the night mode
        // option stay hidden. Otherwise night mode is shown once the share gift is given or config
        // enables it, and the share gift entry is shown only while night mode is hidden.
        if(getResources().getBoolean(R.bool.config_facebook_disabled)) {
            mShareGift.setVisibility(View.GONE);
            mNightModeLayout.setVisibility(View.GONE);
        } else {
            if(PreferencesManager.getInstance().getFBGiftGiven() ||
                    getResources().getBoolean(R.bool.config_enable_night_mode_switch)) {
                mShareGift.setVisibility(View.GONE);
                mNightModeLayout.setVisibility(View.VISIBLE);
            } else {
                mShareGift.setVisibility(View.VISIBLE);
                mNightModeLayout.setVisibility(View.GONE);
            }
        }
    }

    private void checkIfUserRated() {
        // The flag is set elsewhere when the user went to the store to rate. It is cleared before
        // opening the gift screen so that it fires only once.
        if(PreferencesManager.getInstance().getReturnFromPlay()) {

            PreferencesManager.getInstance().saveReturnFromPlay(false);

            RateGiftActivity.start(getActivity());

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so items added by the host do not stay next to this screen's
        // items.
        menu.clear();
        inflater.inflate(R.menu.menu_settings, menu);
        initMenuItems(menu);
        setMenuItemIconsBasedOnNightMode();
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void initMenuItems(Menu menu) {
        if(menu == null) return;
        mSendFeedbackEmailMenuItem = menu.findItem(R.id.settings_send_email);
        mShareMenuItem = menu.findItem(R.id.settings_share);
    }

    private void setMenuItemIconsBasedOnNightMode() {
        // The icons are only set after both items were found in the inflated menu.
        if(mShareMenuItem == null || mSendFeedbackEmailMenuItem == null) return;
        if(PreferencesManager.getInstance().getNightMode()) {
            mShareMenuItem.setIcon(R.drawable.action_share_night_mode);
            mSendFeedbackEmailMenuItem.setIcon(R.drawable.action_mail_night_mode);
        } else {
            mShareMenuItem.setIcon(R.drawable.action_share);
            mSendFeedbackEmailMenuItem.setIcon(R.drawable.action_mail);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both actions are passed to the host; the result from the superclass is returned in all
        // cases.
        switch(item.getItemId()) {
            case R.id.settings_send_email:
                getSettingsEventInterface().onSendFeedbackEmail();
                break;
            case R.id.settings_share:
                getSettingsEventInterface().onShareUnderSettings();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds UI handling to HasDatabaseUpdateTask's result. It acts only while an activity exists,
     * the host reports itself alive and this fragment is visible, so a result after leaving the
     * screen changes nothing. On an update, the database connection is force-closed and the app
     * restarts through SplashActivity, finishing the current activity. Otherwise the up-to-date
     * alert is shown.
     */
    private class HasDatabaseUpdateUiTask extends HasDatabaseUpdateTask {

        @Override
        protected void onPostExecute(Boolean hasUpdate) {
            if (getActivity() != null && getSettingsEventInterface().isHostActivityAlive()
                    && isVisible()) {
                if(hasUpdate) {
                    DbConnector.forceClose();
                    checkAndCloseSyncDialog();
                    Intent splashScreen = new Intent(getActivity(), SplashActivity.class);
                    startActivity(splashScreen);
                    getActivity().finish();
                } else {
                    checkAndCloseSyncDialog();
                    showUpToDateAlertToUser();
                }
            }
            super.onPostExecute(hasUpdate);
        }
    }

    /**
     * Relies on onAttach having checked the host's type; returns null when the fragment has no
     * activity.
     */
    private ISettingsEventListener getSettingsEventInterface() {
        return (ISettingsEventListener) getActivity();
    }

    /**
     * Maps a spinner position to a language code, the reverse of getLanguageValueSelection; any
     * position other than 0, 1 or 2 gives "hu".
     */
    public String getLanguageValue(int position) {
        String languageValue = "hu";
        switch(position) {
            case 0:
                languageValue = "hu";
                break;
            case 1:
                languageValue = "en";
                break;
            case 2:
                languageValue = "de";
                break;
        }
        return languageValue;
    }
}
