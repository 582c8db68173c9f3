/*
 * Drives MainActivity's settings tab, InformationActivity and RateGiftActivity under Robolectric
 * and checks both the widgets and what they write to the default SharedPreferences. Each test
 * resets the preferences connector and sets the device to English before stored is taken, so tests
 * can preload keys or read back what the app wrote. openSettings builds MainActivity with an
 * explicit intent and taps the settings tab. idle advances the main looper by 500 ms, so posted
 * and delayed work, including activity restarts, runs. Starts and stops of TraffiAlarmService are
 * read from ShadowApplication's log after clearServiceLog empties it.
 */
package com.ralrilio.userinterface.settings;

import static com.ralrilio.AppTestSupport.resetPreferencesConnector;
import static com.ralrilio.AppTestSupport.setDeviceToEnglish;
import static com.ralrilio.AppTestSupport.soundPoolOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrilio.R;
import com.ralrilio.manager.SoundManager;
import com.ralrilio.manager.database.DbConnector;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.traffi.TraffiAlarmService;
import com.ralrilio.userinterface.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.time.Duration;

/**
 * Settings (stored through PreferencesManager/PreferencesConnector under the keys older
 * versions used), the language switch, night mode, the information page, the privacy policy and
 * the rate gift.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The application, whose shadow logs started and stopped services.
     */
    private Application app;
    /**
     * The default shared preferences. Tests write old keys into it before a screen opens and read
     * the app's writes from it afterwards.
     */
    private SharedPreferences stored;

    @Before
    public void setUp() {
        // Runs before every test, so each starts from the same preferences connector and an
        // English device. The English strings asserted below depend on that.
        resetPreferencesConnector();
        setDeviceToEnglish();
        app = RuntimeEnvironment.getApplication();
        stored = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void settingsShowTheValuesStoredUnderTheOldKeys() {
        // As an older version of the app left them.
        stored.edit().putBoolean("VIBRATION", false).putBoolean("CITY_MODE", true).putInt("DISTANCE_CITY", 500)
                .putBoolean("GIFT_GIVEN", true).putInt("ALARM SOUND", 6).putBoolean("FIX_CAMS", false)
                .putBoolean("USER_KPM_CAMS", true).putBoolean("SCREEN_SLEEP", true).putBoolean("ADVERT_ON", true)
                .putString("UPDATE_TIMESTAMP", "1735689600").commit();

        // commit writes synchronously, so the preloaded values are in place when setup reads them.
        MainActivity main = openSettings().get();

        assertFalse(switchOf(main, R.id.settings_vibration_switch).isChecked());
        assertTrue(switchOf(main, R.id.settings_city_mode_switch).isChecked());
        assertEquals(View.GONE, main.findViewById(R.id.settings_say_sound_container).getVisibility());
        // DISTANCE_CITY 500 is shown because CITY_MODE is on, and ALARM SOUND 6 selects "Police
        // siren 2".
        assertEquals("500 m", spinnerOf(main, R.id.settings_distance_spinner).getSelectedItem());
        assertEquals("Police siren 2", spinnerOf(main, R.id.settings_sound_spinner).getSelectedItem());
        // GIFT_GIVEN true hides the rate gift row.
        assertEquals(View.GONE, main.findViewById(R.id.settings_rate_gift).getVisibility());
        assertFalse(switchOf(main, R.id.settings_traffi_type_fix_switch).isChecked());
        assertTrue(switchOf(main, R.id.settings_traffi_type_kpm_switch).isChecked());
        assertTrue(switchOf(main, R.id.settings_keep_screen_on_switch).isChecked());
        // SCREEN_SLEEP true is applied to the window itself as FLAG_KEEP_SCREEN_ON, not only to
        // the switch.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(switchOf(main, R.id.settings_turn_off_ads_switch).isChecked());
        // Only the prefix is checked, which keeps the formatted date out of the assertion.
        assertTrue(((TextView) main.findViewById(R.id.settings_last_sync_date)).getText().toString().startsWith("Last update: "));
    }

    @Test
    public void switchesAreStoredAndCameraChangesRestartTheAlarmService() {
        MainActivity main = openSettings().get();
        ShadowApplication shadowApp = shadowOf(app);
        // Drains the starts and stops from opening the screen, so the assertions below see only
        // what the switches cause.
        clearServiceLog(shadowApp);

        switchOf(main, R.id.settings_vibration_switch).performClick();
        switchOf(main, R.id.settings_keep_screen_on_switch).performClick();
        assertFalse(stored.getBoolean("VIBRATION", true));
        assertTrue(stored.getBoolean("SCREEN_SLEEP", false));
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Vibration and keep-screen-on are stored without stopping the alarm service.
        assertNull(shadowApp.getNextStoppedService());

        // Turning off a camera type stops TraffiAlarmService and starts it again, in that order.
        switchOf(main, R.id.settings_traffi_type_policehu_switch).performClick();
        assertFalse(stored.getBoolean("POLICE_CAMS", true));
        assertEquals(TraffiAlarmService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(TraffiAlarmService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // City mode switches the distance list to the city distances (300 m when none was chosen).
        switchOf(main, R.id.settings_city_mode_switch).performClick();
        idle();
        assertTrue(stored.getBoolean("CITY_MODE", false));
        assertEquals("300 m", spinnerOf(main, R.id.settings_distance_spinner).getSelectedItem());
        // The stored choice and getDistance agree on 300.
        assertEquals(300, PreferencesManager.getInstance().getDistance());
    }

    @Test
    public void spinnersStoreTheChoiceRestartTheAlarmAndPreviewTheSound() throws Exception {
        MainActivity main = openSettings().get();
        // SoundManager's SoundPool is cleared of earlier plays, so only the preview from the sound
        // spinner counts.
        ShadowSoundPool sounds = shadowOf(soundPoolOf(SoundManager.getInstance()));
        sounds.clearPlayed();
        ShadowApplication shadowApp = shadowOf(app);
        clearServiceLog(shadowApp);

        // With city mode off, position 3 of the distance list stores 8000. Sound position 1 is
        // stored as 1 and previews R.raw.beep.
        spinnerOf(main, R.id.settings_distance_spinner).setSelection(3);
        spinnerOf(main, R.id.settings_sound_spinner).setSelection(1);
        idle();

        assertEquals(8000, stored.getInt("DISTANCE", 0));
        assertEquals(TraffiAlarmService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(1, stored.getInt("ALARM SOUND", 0));
        assertTrue(sounds.wasResourcePlayed(R.raw.beep));
    }

    @Test
    public void languageSwitchShowsTheAppInTheChosenLanguage() {
        ActivityController<MainActivity> controller = openSettings();
        // Spinner positions are 0 hu, 1 en and 2 de.
        String[][] languages = {
                // spinner position, stored code, map tab, settings tab, settings row
                {"0", "hu", "Térkép", "Beállítások", "Információ"},
                {"2", "de", "Karte", "Einstellungen", "Informationen"},
                {"1", "en", "Map", "Settings", "Information"},
        };
        // The rows run hu, de, en, so the loop ends with the app back in English.
        for (String[] language : languages) {
            spinnerOf(controller.get(), R.id.settings_language_spinner).setSelection(Integer.parseInt(language[0]));
            idle();

            // The language change recreates the activity, so controller.get() is read again after
            // each selection to reach the new instance.
            MainActivity main = controller.get();
            assertEquals(language[1], stored.getString("SETTINGS_LANGUAGE", null));
            assertEquals(language[2], textOf(main, R.id.main_tab_map_title));
            assertEquals(language[3], textOf(main, R.id.main_tab_settings_title));
                // The restart opens the settings tab again.
            assertEquals(language[4], ((TextView) main.findViewById(R.id.settings_information)).getText().toString());
        }
    }

    @Test
    public void nightModeSwitchRestartsTheScreenInNightModeAndKeepsTheAlarmRunning() {
        // Night mode is the sharing gift.
        stored.edit().putBoolean("FB_GIFT_GIVEN", true).commit();
        ActivityController<MainActivity> controller = openSettings();
        // Before the switch the night mode view is not shown.
        assertFalse(controller.get().findViewById(R.id.main_night_mode).isShown());
        ShadowApplication shadowApp = shadowOf(app);
        clearServiceLog(shadowApp);

        switchOf(controller.get(), R.id.settings_night_mode_switch).performClick();
        idle();

        // The flag is stored, and the recreated activity shows the night mode view with its switch
        // still on.
        assertTrue(stored.getBoolean("NIGHT_MODE", false));
        MainActivity restarted = controller.get();
        assertTrue(restarted.findViewById(R.id.main_night_mode).isShown());
        assertTrue(switchOf(restarted, R.id.settings_night_mode_switch).isChecked());
        // No stop is logged, so the alarm service keeps running through the restart.
        assertNull(shadowApp.getNextStoppedService());
    }

    @Test
    public void informationPageShowsTheDatabaseTextInTheCurrentLanguage() throws Exception {
        // First use: the bundled database is copied from the assets.
        DbConnector.forceClose();
        // Deleting the file makes the first InformationActivity copy the database again. The final
        // isFile check confirms the copy happened.
        File database = new File(DbConnector.DATABASE_PATH);
        database.delete();

        String[][] languages = {
                {"hu", "Információ", "Az adatbázis Budapest"},
                {"de", "Informationen", "Die Datenbank enthält"},
                {"en", "Information", "The database holds"},
        };
        for (String[] language : languages) {
            // The language is saved before each activity is built, so each page is built in that
            // language.
            PreferencesManager.getInstance().saveLanguage(language[0]);
            InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
            WebView page = (WebView) info.findViewById(R.id.information_webview);

            // Polls for up to 10 s of real time, both idling the looper and sleeping, so work on
            // other threads such as the database copy can finish. If the page never loads, the
            // loop ends and the assertion below fails.
            long end = System.currentTimeMillis() + 10000;
            while (shadowOf(page).getLastLoadDataWithBaseURL() == null && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(10);
            }
            assertEquals(language[1], info.getSupportActionBar().getTitle().toString());
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(language[2]));
        }
        assertTrue(database.isFile());
    }

    @Test
    public void privacyPolicyOpensInTheBrowser() {
        MainActivity main = openSettings().get();
        main.findViewById(R.id.settings_privacy).performClick();

        // The privacy row opens its page with ACTION_VIEW.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.app-vendor.example/privacy-policy.html", opened.getDataString());
    }

    @Test
    public void ratingTheAppUnlocksTheExtraAlarmSounds() {
        ActivityController<MainActivity> settings = openSettings();
        settings.get().findViewById(R.id.settings_rate_gift).performClick();
        Intent rateIntent = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(RateGiftActivity.class.getName(), rateIntent.getComponent().getClassName());
        // Settings is paused while the rating screen is in front, as the platform would do.
        settings.pause();

        ActivityController<RateGiftActivity> rate = Robolectric.buildActivity(RateGiftActivity.class, rateIntent).setup();
        rate.get().findViewById(R.id.rate_start_rating).performClick();
        Intent store = shadowOf(rate.get()).getNextStartedActivity();
        // The rating button opens the store page for the app's package, and GIFT_GIVEN is already
        // stored on that click, before any return.
        assertEquals("market://details?id=com.ralrilio", store.getDataString());
        assertTrue(stored.getBoolean("GIFT_GIVEN", false));

        // Back from the store: the rating screen shows the gift, then the settings the new sounds.
        rate.pause().resume();
        assertEquals(View.VISIBLE, rate.get().findViewById(R.id.rate_gift_after_rating_container).getVisibility());
        assertEquals(View.GONE, rate.get().findViewById(R.id.rate_gift_before_rating_container).getVisibility());
        rate.get().findViewById(R.id.rate_gift_finish_rating).performClick();
        assertTrue(rate.get().isFinishing());
        // On resume the settings reread the gift. The sound list grows to 8 with "Train horn"
        // last, the rate row disappears, and nothing else is started.
        settings.resume();
        idle();

        Spinner sounds = spinnerOf(settings.get(), R.id.settings_sound_spinner);
        assertEquals(8, sounds.getCount());
        assertEquals("Train horn", sounds.getItemAtPosition(7));
        assertEquals(View.GONE, settings.get().findViewById(R.id.settings_rate_gift).getVisibility());
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
    }

    @Test
    public void withoutAStoreAppRatingShowsAnError() {
        // checkActivities(true) makes startActivity throw when no activity resolves the intent.
        // The store link therefore fails, and the screen shows the error_appfail dialog instead of
        // finishing.
        shadowOf(app).checkActivities(true);
        RateGiftActivity rate = Robolectric.buildActivity(RateGiftActivity.class).setup().get();

        rate.findViewById(R.id.rate_start_rating).performClick();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        assertEquals(rate.getString(R.string.error_appfail), shadowOf(error).getTitle().toString());
        assertFalse(rate.isFinishing());
    }

    /** The main screen started by an intent of its own, which its restart passes on as the platform does. */
    private static ActivityController<MainActivity> openSettings() {
        // The settings tab is tapped and then idled so the fragment swap completes before the
        // caller looks up views.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        controller.get().findViewById(R.id.main_tab_settings).performClick();
        idle();
        return controller;
    }

    private static void idle() {
        // 500 ms rather than a plain idle, so work delayed within that span also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void clearServiceLog(ShadowApplication shadowApp) {
        // Each call pops one entry, so the empty loops run until both the start log and the stop
        // log are empty.
        while (shadowApp.getNextStartedService() != null) {
        }
        while (shadowApp.getNextStoppedService() != null) {
        }
    }

    /**
     * The casts fail with ClassCastException if the id belongs to another kind of view.
     */
    private static CompoundButton switchOf(AppCompatActivity activity, int id) {
        return (CompoundButton) activity.findViewById(id);
    }

    private static Spinner spinnerOf(AppCompatActivity activity, int id) {
        return (Spinner) activity.findViewById(id);
    }

    private static String textOf(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
