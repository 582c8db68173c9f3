/*
 * Robolectric tests that start TraffiAlarmService and feed it simulated GPS fixes near or far from
 * a camera in the bundled database. They check the notification, channel sound, vibration and
 * popup the service produces, and then the popup and map screens that follow. Each test calls
 * startAlarmService before moveTo, because moveTo needs the location looper found at start. moveTo
 * passes a fix through the LocationManager shadow, then drains the service's looper and the main
 * looper, so every assertion sees the finished result. The private helpers read notification 1,
 * its channel's sound, the queued activity intents and the map on screen.
 */
package com.ralrilio.manager.traffi;

import static com.ralrilio.AppTestSupport.deleteDatabase;
import static com.ralrilio.AppTestSupport.enableProviders;
import static com.ralrilio.AppTestSupport.gpsFix;
import static com.ralrilio.AppTestSupport.grantLocationPermissions;
import static com.ralrilio.AppTestSupport.locationLooperOf;
import static com.ralrilio.AppTestSupport.resetAlarmState;
import static com.ralrilio.AppTestSupport.runPendingOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.manager.notification.NotificationHelper;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.userinterface.main.MainActivity;
import com.ralrilio.userinterface.traffi.NotificationDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * The alarm when approaching a camera, also after the night mode switch, and the alarm popup,
 * then the camera on the map, driven from TraffiAlarmService's own location listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class TraffiAlarmServiceTest {

    /** The fixed camera "Budapest, Üllői út 200" of the bundled database; no other one within 5 km. */
    private static final double CAMERA_LAT = 47.4607;
    private static final double CAMERA_LNG = 19.1540;
    /** About 1.7 km south-east of that camera: inside its 5 km alarm distance and its 3 km zone. */
    private static final double NEAR_LAT = 47.4500;
    private static final double NEAR_LNG = 19.1700;

    private Application app;
    /**
     * Set by startAlarmService; tearDown destroys it only when a test has started it.
     */
    private ServiceController<TraffiAlarmService> service;
    /**
     * The looper of the service's own location thread, found once after start; moveTo runs its
     * pending messages.
     */
    private Looper locationLooper;
    /**
     * Counts the fixes within one test, so each fix's elapsed time is later than the one before:
     * 10 s, then 20 s, then 30 s.
     */
    private int fixes;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app keeps its state in static fields, which outlive a test in this JVM.
        resetAlarmState();
        // The three notification channels that NotificationHelper keeps in static fields are set
        // to null, so no channel carries over from an earlier test.
        for (String channel : new String[] {"applicationRunningChannel", "speechChannel", "alarmChannel"}) {
            ReflectionHelpers.setStaticField(NotificationHelper.class, channel, null);
        }
        Config.isAnyActivityInForeGround = false;
        // Cached and notified cameras and the database are cleared, so each test starts from the
        // bundled data with no camera already alarmed.
        TraffiManager.getInstance().clearCache();
        TraffiManager.getInstance().clearTraffisFromNotification();
        deleteDatabase();

        // Background work runs at once on the thread that starts it, so each fix is handled
        // completely before the test looks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The location providers are switched on so the platform delivers the fixes that moveTo
        // simulates.
        enableProviders(app);
    }

    @After
    public void tearDown() {
        // A test that fails before startAlarmService leaves service null.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void approachingCameraAlarmsWithNotificationSpokenDistanceVibrationAndPopup() throws Exception {
        startAlarmService();
        // Before any fix, the foreground notification shows only the running text.
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_running_text), running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        moveTo(NEAR_LAT, NEAR_LNG);

        Notification alarm = notification();
        assertEquals(app.getString(R.string.notification_message_traffi_in_3km_region),
                alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The spoken-distance alarm goes to the speech channel, and the sound of that channel is
        // the 3 km announcement.
        assertEquals("ralrilio_speech", alarm.getChannelId());
        assertEquals(rawSound(R.raw.ell3km), channelSound(alarm));
        // 1200 ms is the vibration length the alarm is expected to request.
        assertEquals(1200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // Intents started before the popup are skipped; the popup carries the camera and the 3 km
        // flag as extras.
        Intent popup = nextStartedActivity(NotificationDialogActivity.class);
        assertEquals("Budapest, Üllői út 200", ((Traffi) popup.getSerializableExtra("NOTIFICATION_DETECTED_TRAFFI")).title);
        assertTrue(popup.getBooleanExtra("NOTIFICATION_IS_3KM", false));
    }

    @Test
    public void withoutSpokenDistanceTheChosenSoundPlaysAndLeavingTheAreaRestoresTheRunningText() throws Exception {
        // With the distance not spoken, alarm sound 3 is expected to play the danger sound on an
        // alarm channel instead of the speech one.
        PreferencesManager.getInstance().saveSayDistance(false);
        PreferencesManager.getInstance().saveAlarmSound(3);
        startAlarmService();

        moveTo(NEAR_LAT, NEAR_LNG);

        Notification alarm = notification();
        String text = alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.startsWith(app.getString(R.string.settings_fixtraffi) + " 5"));
        // Only the prefix of the channel id is fixed; the test does not pin down its suffix.
        assertTrue(alarm.getChannelId(), alarm.getChannelId().startsWith("ralrilio_alarm_"));
        assertEquals(rawSound(R.raw.danger), channelSound(alarm));

        // 20 km away from every camera
        moveTo(47.30, 19.40);

        // Leaving every camera's alarm distance puts the running text back on notification 1 and
        // empties the list of cameras in range.
        assertEquals(app.getString(R.string.app_running_text),
                notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(Config.mTraffisWithinAlarmDistance.isEmpty());
    }

    @Test
    public void withTheSoundOffTheCameraAlarmsOnceAndNotOnEveryFix() throws Exception {
        PreferencesManager.getInstance().saveSound(false);
        startAlarmService();

        moveTo(NEAR_LAT, NEAR_LNG);
        // The first popup is consumed here, together with any intents queued before it.
        nextStartedActivity(NotificationDialogActivity.class);
        // About 100 m on, still near the same camera
        moveTo(NEAR_LAT + 0.001, NEAR_LNG);

        // After the second fix no activity at all is started, so the camera is not alarmed again
        // while the user is still near it.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void alarmPopupShowsTheCameraOnTheMap() throws Exception {
        // Permissions are granted before the popup and main screens are built.
        grantLocationPermissions();
        startAlarmService();
        moveTo(NEAR_LAT, NEAR_LNG);
        Intent popupIntent = nextStartedActivity(NotificationDialogActivity.class);

        // setup runs the popup through create, start and resume with the intent the service sent.
        NotificationDialogActivity popup = Robolectric.buildActivity(NotificationDialogActivity.class, popupIntent).setup().get();
        String message = ((TextView) popup.findViewById(R.id.notification_dialog_message)).getText().toString();
        assertTrue(message, message.startsWith(app.getString(R.string.settings_fixtraffi) + "\n5"));
        // Only the popup's own views of the layout it shares with the text entry screen
        assertTrue(popup.findViewById(R.id.notification_dialog_show_on_map).isShown());
        for (int textEntryView : new int[] {R.color.abc_search_url_text_holo, R.id.btn_dialog_ok_report, R.id.btn_dialog_cancel_report}) {
            assertFalse(popup.findViewById(textEntryView).isShown());
        }

        popup.findViewById(R.id.notification_dialog_show_on_map).performClick();
        // The 300 ms idle lets delayed main-thread work after the click run before the popup is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(popup.isFinishing());
        Intent main = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // MainActivity is built from the intent the popup started, and the main looper is then
        // idled so its screen setup completes.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = mapOf(activity);
        // Zoomed to the alarmed camera around the user, not the whole country or city
        LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(shown.toString(), shown.contains(new LatLng(CAMERA_LAT, CAMERA_LNG)));
        assertFalse(shown.toString(), shown.contains(new LatLng(47.5307, 19.0676)));
    }

    @Test
    public void alarmKeepsListeningAfterNightModeIsSwitchedOnInSettings() throws Exception {
        grantLocationPermissions();
        // Night mode is the sharing gift.
        PreferencesManager.getInstance().saveFBGiftGiven(true);
        startAlarmService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        // The settings tab is opened first, so the night mode switch is on screen to be clicked.
        main.get().findViewById(R.id.main_tab_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        main.get().findViewById(R.id.settings_night_mode_switch).performClick();
        // 500 ms lets delayed work after the switch run; the night mode view being shown proves
        // the switch took effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(main.get().findViewById(R.id.main_night_mode).isShown());

        // The alarm still fires after the switch, so the service's location listening survives the
        // change.
        moveTo(NEAR_LAT, NEAR_LNG);

        assertEquals(app.getString(R.string.notification_message_traffi_in_3km_region),
                notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Starts the service as the platform does and waits until its location thread listens. */
    private void startAlarmService() {
        // create, then startCommand with flags 0 and start id 1, in the order the platform calls
        // them.
        service = Robolectric.buildService(TraffiAlarmService.class).create().startCommand(0, 1);
        locationLooper = locationLooperOf(service.get());
    }

    /** A GPS fix handed to the platform, handled by the service's thread and then the main thread. */
    private void moveTo(double lat, double lng) {
        Location location = gpsFix(lat, lng);
        // Wall-clock time stamps the fix as current.
        location.setTime(System.currentTimeMillis());
        // Each fix later than the service's 1.5 s minimum interval
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + TimeUnit.SECONDS.toNanos(10L * ++fixes));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The service's thread runs first, because the fix reaches its listener there; idling the
        // main looper afterwards runs whatever it posted to the UI.
        runPendingOn(locationLooper);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        // Both the running text and the alarm text are read from id 1, so an alarm replaces the
        // running notification and leaving the area restores it.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertNotNull("no notification 1", notification);
        return notification;
    }

    /** From Android 8 a notification sounds as its channel says. */
    private Uri channelSound(Notification notification) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotificationChannel returns null for an unknown id, so a notification with no created
        // channel fails here.
        return manager.getNotificationChannel(notification.getChannelId()).getSound();
    }

    private Uri rawSound(int id) {
        // Builds the android.resource URI from the numeric resource id, the form the channel
        // sounds are compared against.
        return Uri.parse("android.resource://" + app.getPackageName() + "/" + id);
    }

    private Intent nextStartedActivity(Class<?> activity) {
        Intent intent;
        // Drains the queue of started intents in order. Intents for other activities are dropped,
        // so a later call cannot see them, and the method throws once the queue runs out.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return intent;
            }
        }
        throw new AssertionError(activity.getSimpleName() + " was not started");
    }

    private static GoogleMap mapOf(FragmentActivity activity) {
        // A one-element array, so the anonymous callback can hand the map back.
        final GoogleMap[] map = new GoogleMap[1];
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only visible map fragments are asked; if several are visible, the last callback to
            // run wins.
            if (fragment instanceof SupportMapFragment && fragment.isVisible()) {
                ((SupportMapFragment) fragment).getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
            }
        }
        // getMapAsync delivers on the main looper, so idling it runs the callback before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no map on screen", map[0]);
        return map[0];
    }
}
