/*
 * Robolectric tests that drive whole activities. Each screen is built in day and in night mode and
 * checked for a visible view. Each SoundManager play method is checked to play the silent sound
 * and its own raw resource. The back button's close dialog is checked to finish the main screen
 * and stop two services. Before each test the preferences are reset, English is forced and the
 * installed database is removed, so one test's saved state does not reach the next. The idle and
 * waitForRows helpers run the main looper in fixed steps, because list rows and dialogs only
 * appear after queued work has run.
 */
package com.ralrilio.userinterface;

import static com.ralrilio.AppTestSupport.deleteDatabase;
import static com.ralrilio.AppTestSupport.resetPreferencesConnector;
import static com.ralrilio.AppTestSupport.setDeviceToEnglish;
import static com.ralrilio.AppTestSupport.soundPoolOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.SoundManager;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.report.ReportSyncService;
import com.ralrilio.manager.traffi.TraffiAlarmService;
import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.userinterface.main.MainActivity;
import com.ralrilio.userinterface.map.DashboardActivity;
import com.ralrilio.userinterface.report.ReportActivity;
import com.ralrilio.userinterface.settings.InformationActivity;
import com.ralrilio.userinterface.settings.RateGiftActivity;
import com.ralrilio.userinterface.settings.ShareGiftActivity;
import com.ralrilio.userinterface.traffi.NotificationDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Every screen inflates with its resources and SoundManager loads its sounds; the exit. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        // Preferences are reset before each test because the night-mode loop below saves a
        // preference that would otherwise carry over.
        resetPreferencesConnector();
        setDeviceToEnglish();
        // The lists show the bundled database.
        deleteDatabase();
    }

    @Test
    public void everyScreenInflatesInDayAndInNightMode() throws Exception {
        // Only the notification dialog screen uses this Traffi. It goes into that screen's intent
        // as the detected camera, so its id, fix flag and description are what that screen is
        // given.
        Traffi camera = new Traffi();
        camera.id = 1;
        camera.fix = true;
        camera.descr = "Budapest, Andrássy út";

        // Two passes, false for day and then true for night. The mode is saved before any activity
        // of the pass is built.
        for (boolean nightMode : new boolean[] {false, true}) {
            PreferencesManager.getInstance().saveNightMode(nightMode);

            // The main screen's tabs, each list with the rows of the database.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The zoom button being shown confirms that the map tab is the one open right after
            // setup().
            assertTrue(main.findViewById(R.id.map_zoom_in).isShown());
            main.findViewById(R.id.main_tab_traffi).performClick();
            // The rows can appear only after queued or background work, so waitForRows polls for
            // up to ten seconds rather than reading the count once. A count still zero after that
            // fails the test.
            assertTrue(waitForRows(main, R.id.traffi_list) > 0);
            main.findViewById(R.id.main_tab_poi).performClick();
            assertTrue(waitForRows(main, R.id.poi_list) > 0);
            main.findViewById(R.id.main_tab_settings).performClick();
            // The settings tab is not polled; one idle step is run before its views are checked.
            idle();
            assertTrue(main.findViewById(R.id.settings_sound_spinner).isShown());
            // The night-mode view must be shown exactly when night mode was saved: hidden in the
            // first pass, shown in the second.
            assertEquals(nightMode, main.findViewById(R.id.main_night_mode).isShown());

            // Each row pairs the intent that starts a screen, with the extras that screen reads,
            // with the id of a view that must then be visible. A new screen is covered by adding a
            // row here.
            Object[][] screens = {
                    {new Intent().setClass(main, DashboardActivity.class), R.id.activity_dashboard_speed},
                    {new Intent().setClass(main, ReportActivity.class).putExtra("REPORT_TYPE", 2), R.id.report_description_input},
                    {new Intent().setClass(main, BrowserActivity.class).putExtra(BrowserActivity.EXTRA_KEY_URL,
                            "http://localhost:18089/advert"), R.id.browser_reload_layout},
                    {new Intent().setClass(main, InformationActivity.class), R.id.information_progress},
                    {new Intent().setClass(main, RateGiftActivity.class), R.id.rate_start_rating},
                    {new Intent().setClass(main, ShareGiftActivity.class), R.id.after_share_start_sharing},
                    {new Intent().setClass(main, NotificationDialogActivity.class).putExtra(
                            NotificationDialogActivity.EXTRA_KEY_NOTIFICATION_DETECTED_TRAFFI, camera),
                            R.id.notification_dialog_show_on_map},
            };
            for (Object[] screen : screens) {
                Intent intent = (Intent) screen[0];
                // The class is taken back from the intent's component so that one loop can build
                // activities of different types. The intent itself is passed in so the screen
                // receives its extras.
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                // Lets posted layout and loading work run before visibility is checked.
                idle();
                // The message names the screen and the pass, e.g. "ReportActivity (night)", so a
                // failure shows which one broke.
                assertTrue(activity.getClass().getSimpleName() + (nightMode ? " (night)" : ""),
                        activity.findViewById((Integer) screen[1]).isShown());
            }
        }
    }

    @Test
    public void soundManagerLoadsEachSoundAndPlaysItAfterTheSilentOne() throws Exception {
        // The singleton's own SoundPool is wrapped in a shadow so that the resources it played can
        // be queried.
        final SoundManager sounds = SoundManager.getInstance();
        ShadowSoundPool pool = shadowOf(soundPoolOf(sounds));
        // Each row pairs a raw sound resource with the method expected to play it. A new sound
        // needs a row here.
        Object[][] plays = {
                {R.raw.beep, (Runnable) sounds::playBeepSound},
                {R.raw.buzzer, (Runnable) sounds::playBuzzerSound},
                {R.raw.danger, (Runnable) sounds::playDangerSound},
                {R.raw.police, (Runnable) sounds::playPoliceSound},
                {R.raw.police2, (Runnable) sounds::playPolice2Sound},
                {R.raw.bikehorn, (Runnable) sounds::playBikehornSound},
                {R.raw.trainhorn, (Runnable) sounds::playTrainhornSound},
                {R.raw.ell3km, (Runnable) sounds::playEll3kmSound},
                {R.raw.advert, (Runnable) sounds::playAdvertSound},
        };
        for (Object[] play : plays) {
            int sound = (Integer) play[0];
            // Cleared before each play so the checks below see only what this one call played.
            pool.clearPlayed();
            ((Runnable) play[1]).run();

            // The resource entry name, e.g. "beep", is used as the failure message.
            String name = RalriLio.getAppContext().getResources().getResourceEntryName(sound);
            // One call must have played both the silent resource and the sound itself.
            assertTrue(name, pool.wasResourcePlayed(R.raw.silent));
            assertTrue(name, pool.wasResourcePlayed(sound));
            // The sound file itself must also have a wave header and data.
            assertTrue(name, isPlainWaveSound(sound));
        }
        // The silent sound has no row in the table, so its file is checked on its own.
        assertTrue(isPlainWaveSound(R.raw.silent));
    }

    @Test
    public void backOnTheMainScreenAsksAndClosingStopsTheBackgroundServices() {
        // With the permission both background services run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() runs create, start and resume, so the screen is live when back is pressed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        // The first back press must open the close dialog, whose message is the close dialog title
        // string.
        main.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.close_dialog_title), shadowOf(ask).getMessage().toString());
        // The negative button keeps the screen open: it must not be finishing.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(main.isFinishing());

        // A second press followed by the positive button closes the screen.
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        // The lifecycle is driven through to destroy before the stopped services are collected.
        controller.pause().stop().destroy();

        List<String> stopped = new ArrayList<String>();
        Intent service;
        // Drains the queue of stopped services. Order is not checked, only that both services
        // appear in it.
        while ((service = shadowOf(main.getApplication()).getNextStoppedService()) != null) {
            stopped.add(service.getComponent().getClassName());
        }
        assertTrue(stopped.toString(), stopped.contains(TraffiAlarmService.class.getName()));
        assertTrue(stopped.toString(), stopped.contains(ReportSyncService.class.getName()));
    }

    /** A RIFF/WAVE file with sound data in it. */
    private static boolean isPlainWaveSound(int sound) throws Exception {
        // try-with-resources closes the stream even when a check below returns false.
        try (InputStream in = RalriLio.getAppContext().getResources().openRawResource(sound)) {
            // A RIFF/WAVE header begins with 12 bytes: "RIFF" at offsets 0 to 3, a size at 4 to 7
            // and "WAVE" at 8 to 11.
            byte[] header = new byte[12];
            // A short read or the end of the stream (-1) makes read differ from 12, and the result
            // is then false.
            int read = in.read(header);
            String riff = new String(header, 0, 4, "US-ASCII");
            String wave = new String(header, 8, 4, "US-ASCII");
            // More than 32 bytes must still be available after the header, so a file holding only
            // a header fails.
            return read == 12 && riff.equals("RIFF") && wave.equals("WAVE") && in.available() > 32;
        }
    }

    /**
     * Returns the list's child count as soon as it is non-zero, or 0 after about ten seconds. A
     * list that is missing counts as 0. getChildCount counts the rows laid out, not the adapter's
     * items.
     */
    private static int waitForRows(Activity activity, int listId) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        int rows = 0;
        while (rows == 0 && System.currentTimeMillis() < end) {
            idle();
            ListView list = (ListView) activity.findViewById(listId);
            rows = list == null ? 0 : list.getChildCount();
            // The sleep gives background threads real time to run, which advancing the looper's
            // clock does not do.
            Thread.sleep(10);
        }
        return rows;
    }

    /**
     * Runs the main looper's tasks that fall due within the next 500 ms of simulated time,
     * including delayed posts inside that window.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
