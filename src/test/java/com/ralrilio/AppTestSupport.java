package com.ralrilio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.ralrilio.manager.SoundManager;
import com.ralrilio.manager.advert.AdvertManager;
import com.ralrilio.manager.database.DbConnector;
import com.ralrilio.manager.database.LocalDbConnector;
import com.ralrilio.manager.notification.NotificationManager;
import com.ralrilio.manager.poi.PoiManager;
import com.ralrilio.manager.preferences.PreferencesConnector;
import com.ralrilio.manager.traffi.TraffiAlarmService;
import com.ralrilio.manager.traffi.TraffiManager;
import com.ralrilio.userinterface.main.MainActivity;
import com.ralrilio.userinterface.map.MainMapFragment;
import com.ralrilio.userinterface.report.ReportActivity;
import com.ralrilio.util.InternetStatusHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Helpers the test classes share: app state resets, location fixes, looper waits, sending a report,
 * the backend stand-in.
 */
public final class AppTestSupport {

    /** The backend stand-in of the running test class, stopped by its @AfterClass. */
    private static Process sBackend;

    // App state

    /** The bundled database is copied again on first use. */
    public static void deleteDatabase() {
        DbConnector.forceClose();
        new File(DbConnector.DATABASE_PATH).delete();
    }

    /** The preferences singleton outlives Robolectric's per-test application; bind it to this one. */
    public static void resetPreferencesConnector() {
        ReflectionHelpers.setStaticField(PreferencesConnector.class, "mInstance", null);
    }

    /** A device set to English (the JVM keeps the locale the previous test's app set). */
    public static void setDeviceToEnglish() {
        Locale.setDefault(Locale.US);
        RalriLio.setupLanguage();
    }

    /**
     * The bundled database is copied again on first use; cached app data and reports of an earlier
     * test of the class (static singletons) are dropped; location is granted and on, with GPS.
     */
    public static void resetAppWithLocationOn() {
        deleteDatabase();
        ReflectionHelpers.setStaticField(LocalDbConnector.class, "mInstance", null);
        TraffiManager.getInstance().clearCache();
        TraffiManager.getInstance().updateLocation(null);
        TraffiManager.getInstance().clearTraffiToShowOnMap();
        PoiManager.getInstance().clearCache();
        PoiManager.getInstance().updateLocation(null);
        PoiManager.getInstance().clearSelectedPoiToShowOnMap();
        AdvertManager.getInstance().cleanAdvertCache();
        Config.currentLocation = null;

        grantLocationPermissions();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The static state the alarm service works on, which outlives a test in this JVM. */
    public static void resetAlarmState() {
        resetPreferencesConnector();
        NotificationManager.reset();
        Config.currentLocation = null;
        Config.mTraffisWithinAlarmDistance.clear();
        TraffiManager.getInstance().updateLocation(null);
    }

    // Location

    public static void grantLocationPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** Under Robolectric each context has its own location manager; on a device they share the providers. */
    public static void enableProviders(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** A GPS fix at the position, accurate to 5 m; its times are the caller's to set. */
    public static Location gpsFix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        return location;
    }

    public static void simulateLocation(Context screen, double lat, double lng) {
        simulateLocation(screen, gpsFix(lat, lng));
    }

    /**
     * Hands a GPS fix to the platform's LocationManager of the given screen (under Robolectric each
     * context has its own LocationManager with its own listeners).
     */
    public static void simulateLocation(Context screen, Location location) {
        // Later than the previous fix by more than the one-second update interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    /** Waits until the service's location thread loops, i.e. has requested the updates. */
    public static Looper locationLooperOf(TraffiAlarmService service) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Thread thread = ReflectionHelpers.getField(service, "triggerService");
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread() == thread) {
                    runPendingOn(looper);
                    return looper;
                }
            }
            Thread.yield();
        }
        throw new AssertionError("the service's location thread has no looper");
    }

    /** Waits until a background looper has handled what was posted to it so far. */
    public static void runPendingOn(Looper looper) {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(looper).post(done::countDown);
        try {
            assertTrue("the location thread did not answer", done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // Screens and the main looper

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background tasks post their results there. */
    public static void waitUntil(BooleanSupplier condition) {
        long timeoutMs = 10000;
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the screen starts another activity. */
    public static Intent waitForStartedActivity(Activity screen, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started");
    }

    public static MainActivity startMainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The map the fragment hands to its callbacks once it is ready. */
    public static GoogleMap mapOf(MainMapFragment fragment) {
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        waitUntil(() -> map[0] != null);
        return map[0];
    }

    public static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static SoundPool soundPoolOf(SoundManager sounds) throws Exception {
        Field pool = SoundManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return (SoundPool) pool.get(sounds);
    }

    /**
     * The user's way: the report screen opens with its marker at the current location and the send
     * menu sends the report; offline, "Later" on the question that follows keeps it on the device.
     * Returns once the screen has closed.
     */
    public static void sendFromReportScreen(double lat, double lng, int type) {
        Config.currentLocation = gpsFix(lat, lng);
        ReportActivity screen = Robolectric.buildActivity(ReportActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ReportActivity.class).putExtra(ReportActivity.REPORT_TYPE, type)).setup().get();
        shadowOf(screen).clickMenuItem(R.id.report_send);
        if (InternetStatusHelper.isOffLine(screen)) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        waitUntil(screen::isFinishing);
    }

    // Backend stand-in

    /** Starts stubs/backend/BackendServer.java and waits until it listens; its output goes to target/. */
    public static void startBackend(Class<?> testClass) throws Exception {
        File log = new File("target/backend-" + testClass.getSimpleName() + ".log");
        Files.deleteIfExists(log.toPath());
        sBackend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/backend/BackendServer.java")
                .directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true)
                .redirectOutput(log).start();
        long end = System.currentTimeMillis() + 60000;
        while (!(log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("listening"))) {
            assertTrue("backend stand-in did not start, see " + log, sBackend.isAlive() && System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    public static void stopBackend() throws Exception {
        sBackend.destroy();
        sBackend.waitFor();
    }
}
