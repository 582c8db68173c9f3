package com.ralrilio.userinterface.main;

import static com.ralrilio.AppTestSupport.deleteDatabase;
import static com.ralrilio.AppTestSupport.enableProviders;
import static com.ralrilio.AppTestSupport.gpsFix;
import static com.ralrilio.AppTestSupport.grantLocationPermissions;
import static com.ralrilio.AppTestSupport.locationLooperOf;
import static com.ralrilio.AppTestSupport.resetAlarmState;
import static com.ralrilio.AppTestSupport.runPendingOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.manager.advert.AdvertManager;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.traffi.TraffiAlarmService;
import com.ralrilio.userinterface.advert.AdvertMaker;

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
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Adverts of the bundled database's distance spot (ads_spots 3: advert 3 at
 * 47.5150, 19.0778, radius 300 m, timeout 60 min, shown for 10 s) reach the main screen's banner.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneAdvertTest {

    private static final double SPOT_LAT = 47.5150;
    private static final double SPOT_LNG = 19.0778;
    /** About 1.7 km north of the spot. */
    private static final double OUTSIDE_LAT = 47.5300;
    private static final int SPOT_AD_ID = 3;
    private static final String SPOT_TEXT = "Friss kávé 200 m-re";

    private Application app;
    private ActivityController<MainActivity> main;
    private ServiceController<TraffiAlarmService> service;
    private Looper locationLooper;
    private int fixes;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app keeps its state in static fields, which outlive a test in this JVM.
        resetAlarmState();
        ReflectionHelpers.setStaticField(AdvertManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AdvertMaker.class, "advertMaker", null);
        AdvertManager.getInstance().cleanAdvertCache();
        Config.mAdvertInZone.clear();
        deleteDatabase();

        // Background work runs at once on the thread that starts it, so each fix is handled
        // completely before the test looks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The host's part: location granted and on, the app's process in the foreground.
        grantLocationPermissions();
        enableProviders(app);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    @Test
    public void zoneAdvertFromAlarmServiceReachesBannerOnceAndNotAgainBeforeItsTimeout() throws Exception {
        // Shown in an earlier session; its next-show time has passed.
        PreferencesManager.getInstance().saveAdvertNextShow(SPOT_AD_ID, System.currentTimeMillis() / 1000 - 60);
        // The splash fills the advert caches before the main screen opens.
        AdvertManager.getInstance().getAdverts();
        startMainActivity();
        startAlarmServiceAsMainActivityAsked();

        moveTo(SPOT_LAT, SPOT_LNG);

        assertEquals(View.VISIBLE, banner().getVisibility());
        WebView advert = main.get().findViewById(R.id.advert_banner_webview);
        String shown = shadowOf(advert).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains(SPOT_TEXT));
        waitUntilBannerHides();

        moveTo(SPOT_LAT, SPOT_LNG);
        moveTo(OUTSIDE_LAT, SPOT_LNG);
        moveTo(SPOT_LAT, SPOT_LNG);

        assertEquals(View.GONE, banner().getVisibility());
        // The main screen stops listening when it leaves the screen.
        main.pause().stop().destroy();
        main = null;
        assertNull(Config.advertInterface);
    }

    @Test
    public void distanceSpotShowsWhenEnteredButNotWhenAlreadyInsideAtTheFirstFix() {
        startMainActivity();

        moveTo(SPOT_LAT, SPOT_LNG);
        assertEquals(View.GONE, banner().getVisibility());

        moveTo(OUTSIDE_LAT, SPOT_LNG);
        moveTo(SPOT_LAT, SPOT_LNG);

        assertEquals(View.VISIBLE, banner().getVisibility());
        WebView advert = main.get().findViewById(R.id.advert_banner_webview);
        String shown = shadowOf(advert).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains(SPOT_TEXT));
    }

    private void startMainActivity() {
        main = Robolectric.buildActivity(MainActivity.class);
        enableProviders(main.get());
        main.setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View banner() {
        return main.get().findViewById(R.id.main_advert_banner);
    }

    /** The banner closes by itself after the advert's appear time. */
    private void waitUntilBannerHides() {
        for (int i = 0; i < 20 && banner().getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(View.GONE, banner().getVisibility());
    }

    /** MainActivity asked for the alarm service; the platform starts it and its location thread listens. */
    private void startAlarmServiceAsMainActivityAsked() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null
                && !intent.getComponent().getClassName().equals(TraffiAlarmService.class.getName())) {
            // other services
        }
        assertNotNull("MainActivity did not start the alarm service", intent);
        service = Robolectric.buildService(TraffiAlarmService.class, intent).create().startCommand(0, 1);
        locationLooper = locationLooperOf(service.get());
    }

    /** A GPS fix handed to the platform, handled by its listeners' threads and then the main thread. */
    private void moveTo(double lat, double lng) {
        Location location = gpsFix(lat, lng);
        location.setTime(System.currentTimeMillis());
        // Each fix later than the listeners' minimum intervals
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + TimeUnit.SECONDS.toNanos(10L * ++fixes));
        // The device's fix reaches the service (application context) and the main screen.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf((LocationManager) main.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        if (locationLooper != null) {
            runPendingOn(locationLooper);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
