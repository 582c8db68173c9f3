/*
 * Runs RalriLio.onCreate under Robolectric and checks what it leaves behind: session preferences
 * reset, language, image loader and sound manager set up, and crash reporting, tracking and the
 * push id appearing only when their config.xml booleans are true. Each test starts from a fresh
 * preferences singleton bound to the current Robolectric application. A test that needs a setting
 * switched on builds a second RalriLio through startAppWith, whose Resources answer true for the
 * chosen boolean ids and pass every other lookup to the real resources, and runs its onCreate
 * before using any screen.
 */
package com.ralrilio;

import static com.ralrilio.AppTestSupport.resetPreferencesConnector;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gemius.sdk.audience.AudienceConfig;
import com.gemius.sdk.audience.BaseEvent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.onesignal.OneSignal;
import com.ralrilio.manager.SoundManager;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.userinterface.main.MainActivity;
import com.ralrilio.userinterface.settings.RateGiftActivity;
import com.ralrilio.userinterface.view.MapMode;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Process start, crash reporting, tracking and push: what RalriLio.onCreate sets up
 * and how it follows the app's settings (res/values/config.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class RalriLioTest {

    @Before
    public void setUp() {
        // PreferencesConnector keeps a static instance that would still point at the previous
        // test's application, so it is cleared here and rebuilt on first use.
        resetPreferencesConnector();
    }

    @Test
    public void startResetsTheSessionStateAndSetsUpLanguageImagesAndSounds() {
        // Each value saved below is one that onCreate should reset or override, so the asserts
        // after the restart prove a reset rather than an untouched default.
        PreferencesManager prefs = PreferencesManager.getInstance();
        prefs.saveTraffiListLastPosition(12);
        prefs.saveLastSeenCategoryId(4);
        prefs.saveLocationServicesDialogShownForCurrentSession(true);
        prefs.saveLastZoomLevelByMapMode(MapMode.CENTER_CURRENT_LOCATION, 9f);
        // German is saved so that tab_map, read after onCreate, comes out as "Karte".
        prefs.saveLanguage("de");

        // The next process start, as the platform does it.
        ((RalriLio) RuntimeEnvironment.getApplication()).onCreate();

        assertEquals(RuntimeEnvironment.getApplication(), RalriLio.getAppContext());
        assertEquals(-1, prefs.getTraffiListLastPosition());
        assertEquals(-1, prefs.getLastSeenCategoryId());
        assertFalse(prefs.getLocationServicesDialogShownForCurrentSession());
        // The zoom is 15 after the restart even though 9 was saved, so onCreate puts back a
        // default zoom for this map mode.
        assertEquals(15f, prefs.getLastZoomLevelByMapMode(MapMode.CENTER_CURRENT_LOCATION), 0f);
        // Texts read through the application context (notifications, alarms) follow the language.
        assertEquals("Karte", RalriLio.string(R.string.tab_map));
        // ImageLoader and SoundManager are process-wide singletons, so these checks show onCreate
        // configured both.
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(SoundManager.mInstance);
    }

    @Test
    public void crashReportingFollowsItsSetting() {
        // Off in config.xml: the app leaves crashes to the platform.
        assertFalse(RalriLio.bool(R.bool.config_crash_reporting_enabled));
        // Both checks hold before startAppWith, so starting the real application did not install
        // ACRA or its handler while the setting is false.
        assertFalse(ACRA.isInitialised());
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);

        // Only the crash reporting boolean is switched on, so ACRA and its ErrorReporter as
        // default uncaught exception handler come from this second onCreate.
        startAppWith(R.bool.config_crash_reporting_enabled);
        assertTrue(ACRA.isInitialised());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
    }

    @Test
    public void trackingFollowsItsSetting() {
        // Off in config.xml: a tracked screen sends nothing.
        ActivityController<RateGiftActivity> screen = Robolectric.buildActivity(RateGiftActivity.class).setup();
        // Tapping the gift box is a tracked action; with tracking off neither the Analytics queue
        // nor the Gemius sent-event list may receive anything.
        screen.get().findViewById(R.id.rate_gift_box).performClick();
        assertTrue(GoogleAnalyticsTracker.getInstance().getPendingHits().isEmpty());
        assertTrue(BaseEvent.getSentEvents().isEmpty());
        // The first screen is taken through its full teardown before the second instance opens
        // with tracking on.
        screen.pause().stop().destroy();

        startAppWith(R.bool.config_tracking_enabled);
        screen = Robolectric.buildActivity(RateGiftActivity.class).setup();
        screen.get().findViewById(R.id.rate_gift_box).performClick();

        List<String> hits = GoogleAnalyticsTracker.getInstance().getPendingHits();
        // Analytics hits are compared as the tracker's pending strings: a pageview for the screen
        // and the tap event with an empty label and value -1.
        assertTrue(hits.toString(), hits.contains("pageview /AlertSoundGift"));
        assertTrue(hits.toString(), hits.contains("event _trackEvent/TapOnGiftBeforeRating//-1"));
        // With tracking on, Gemius takes its host and script id from the config.xml strings.
        assertEquals(RalriLio.string(R.string.config_gemius_host), AudienceConfig.getSingleton().getHitCollectorHost());
        assertEquals(RalriLio.string(R.string.config_gemius_id), AudienceConfig.getSingleton().getScriptIdentifier());
        // Each sent Gemius event is flattened to its type and extra parameters, so the list can be
        // searched for the full pageview of the same screen path.
        List<String> gemius = new ArrayList<String>();
        for (BaseEvent event : BaseEvent.getSentEvents()) {
            gemius.add(event.getEventType() + " " + event.getExtraParameters());
        }
        assertTrue(gemius.toString(), gemius.contains("FULL_PAGEVIEW {page=/AlertSoundGift}"));

        // Closing the screen ends the session and hands the queued hits on.
        screen.pause().stop().destroy();
        // An empty pending list after destroy means the queued hits were handed on when the screen
        // closed.
        assertTrue(GoogleAnalyticsTracker.getInstance().getPendingHits().isEmpty());
    }

    @Test
    public void pushUserIdIsShownInTheSettingsInDevelopmentMode() {
        startAppWith(R.bool.config_development_mode);
        final AtomicReference<String> pushUserId = new AtomicReference<String>();
        // The handler records the user id OneSignal hands out; the assert below requires it to
        // have run before the settings row is checked.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                pushUserId.set(userId);
            }
        });

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_settings).performClick();
        // Idling the main looper lets the settings tab build its rows and runs callbacks posted
        // there.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(pushUserId.get());
        TextView pushRow = (TextView) main.findViewById(R.id.settings_onesignal);
        assertEquals(View.VISIBLE, pushRow.getVisibility());
        // The row shows a fixed label, a line break, then the id the handler received.
        assertEquals("OneSignal UserId\n" + pushUserId.get(), pushRow.getText().toString());
    }

    /**
     * Starts the app as the platform does, with the given boolean settings of config.xml switched
     * on, the way a build with that config.xml would run.
     */
    private static RalriLio startAppWith(final int... enabledSettings) {
        final Application platformApp = RuntimeEnvironment.getApplication();
        Resources resources = platformApp.getResources();
        // Built over the same assets, metrics and configuration, so every other resource resolves
        // as before and only getBoolean is intercepted. Example: with enabledSettings holding
        // config_tracking_enabled, getBoolean of that id returns true, while
        // config_crash_reporting_enabled falls through to super and gives the false from
        // config.xml.
        final Resources changed = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                for (int enabled : enabledSettings) {
                    if (enabled == id) {
                        return true;
                    }
                }
                // Ids not in the list keep their config.xml value, so one call switches on only
                // the settings it names.
                return super.getBoolean(id);
            }
        };
        // A fresh RalriLio runs onCreate instead of the Robolectric one; the instance initializer
        // attaches the platform base context first, since calls made from onCreate that go through
        // this context need a base.
        RalriLio app = new RalriLio() {
            {
                attachBaseContext(platformApp.getBaseContext());
            }

            @Override
            public Resources getResources() {
                return changed;
            }

            @Override
            public Context getApplicationContext() {
                // Returning itself makes code that asks this app for its application context get
                // the changed Resources, not those of the Robolectric application.
                return this;
            }
        };
        // Static state written by this onCreate, such as library singletons, stays set for the
        // rest of the test.
        app.onCreate();
        return app;
    }
}
