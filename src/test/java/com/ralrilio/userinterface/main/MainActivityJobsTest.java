/*
 * Robolectric tests of main-screen flows that depend on the platform. They cover the location
 * permission disclaimer and its follow-up requests, the location services prompt, the report
 * resend countdown, sharing through a chooser or the Facebook login, the share gift leading to
 * rating, and the feedback and camera report mails. Each test starts the main screen through
 * startMain and then drives views, menu items, permission results and dialogs by hand. Dialogs are
 * found through the shadows' latest-dialog records and fragments by tag; started activities and
 * services are read from the shadows' queues. setUp resets preferences and language and keeps the
 * default SharedPreferences for direct checks.
 */
package com.ralrilio.userinterface.main;

import static com.ralrilio.AppTestSupport.resetPreferencesConnector;
import static com.ralrilio.AppTestSupport.setDeviceToEnglish;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;
import com.ralrilio.R;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.traffi.TraffiAlarmService;
import com.ralrilio.model.FacebookPost;
import com.ralrilio.userinterface.BaseActivity;
import com.ralrilio.userinterface.facebook.FacebookLoginActivity;
import com.ralrilio.userinterface.settings.RateGiftActivity;
import com.ralrilio.userinterface.settings.ShareGiftActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** Location permission and location services prompts, report resend wait, share, e-mail actions. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {

    /**
     * The fragment manager is queried with this tag, so it must match the tag the disclaimer is
     * shown under.
     */
    private static final String DISCLAIMER_TAG = "PermissionDisclaimerDialog";
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    private Application app;
    /**
     * The default SharedPreferences, read directly for keys such as FB_GIFT_GIVEN and GIFT_GIVEN.
     */
    private SharedPreferences stored;

    @Before
    public void setUp() {
        resetPreferencesConnector();
        setDeviceToEnglish();
        app = RuntimeEnvironment.getApplication();
        stored = PreferenceManager.getDefaultSharedPreferences(app);
    }

    // ------------------------------------------------------------------ location

    @Test
    public void disclaimerLeadsToThePermissionRequestAndAGrantStartsLocation() {
        // No permission is granted in this test, so the disclaimer is expected as soon as the
        // screen starts.
        MainActivity main = startMain().get();
        PermissionDisclaimerDialog disclaimer = disclaimer(main);
        assertNotNull(disclaimer);

        // The turn-on button must remove the disclaimer and request fine location alone, under the
        // screen's request code.
        disclaimer.getView().findViewById(R.id.permission_turn_on_btn).performClick();
        idle();
        assertNull(disclaimer(main));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(BaseActivity.REQUEST_CODE_PERMISSION_FINE_LOCATION, request.requestCode);
        assertArrayEquals(new String[] {FINE}, request.requestedPermissions);

        // The alarm service must not have started before the grant, and must have started after
        // it.
        assertFalse(startedServices().contains(TraffiAlarmService.class.getName()));
        grant(main, FINE, BaseActivity.REQUEST_CODE_PERMISSION_FINE_LOCATION);

        assertTrue(startedServices().contains(TraffiAlarmService.class.getName()));
        // Fixes of the platform now reach the main screen.
        Location fix = simulateGpsFix(main, 47.4979, 19.0402);
        // Compared with a tolerance of zero: the screen's latitude must be exactly the simulated
        // one.
        assertEquals(fix.getLatitude(), main.getCurrentLocation().getLatitude(), 0);
        // From Android 10 on, background location is asked for after an explanation.
        AlertDialog background = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.location_permission_background_dialog_message),
                shadowOf(background).getMessage().toString());
        // Confirming the explanation must lead to a request for background location alone, under
        // request code 2.
        background.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        request = shadowOf(main).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, request.requestedPermissions);
    }

    @Test
    public void aRefusedPermissionIsAskedForAgainOrLeadsToTheAppSettings() {
        MainActivity main = startMain().get();
        // Brings the flow to the pending fine-location request that the denial below answers.
        disclaimer(main).getView().findViewById(R.id.permission_turn_on_btn).performClick();
        idle();

        // Refused with "don't ask again": only the app's system settings can grant it.
        main.onRequestPermissionsResult(BaseActivity.REQUEST_CODE_PERMISSION_FINE_LOCATION, new String[] {FINE},
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        // Earlier starts are drained so that getNextStartedActivity below returns the one started
        // by the alert's button.
        forgetStartedActivities(main);
        // The positive button must open the app's details page in the system settings.
        clickPositiveButtonOfLatestAlert();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is the "package:" scheme followed by the app's package name.
        assertEquals("package:com.ralrilio", settings.getDataString());

        // Refused once: the map mode button explains why and asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        // Reset so that the next getLatestAlertDialog returns the dialog opened by the map mode
        // button, not an earlier one.
        ShadowAlertDialog.reset();
        shadowOf(main).clickMenuItem(R.id.main_map_map_mode);
        assertEquals(main.getString(R.string.location_services_disabled_dialog_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The requests before and after the click are compared by identity; a new request object
        // shows the permission was asked for again.
        ShadowActivity.PermissionsRequest firstRequest = shadowOf(main).getLastRequestedPermission();
        clickPositiveButtonOfLatestAlert();
        ShadowActivity.PermissionsRequest askedAgain = shadowOf(main).getLastRequestedPermission();
        assertNotSame(firstRequest, askedAgain);
        assertArrayEquals(new String[] {FINE}, askedAgain.requestedPermissions);
    }

    @Test
    public void locationServicesOffArePromptedOncePerSession() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location is switched off before the screen starts, so the prompt is expected during
        // setup.
        shadowOf(locationManager).setLocationEnabled(false);

        ActivityController<MainActivity> controller = startMain();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.location_services_disabled_dialog_message),
                shadowOf(prompt).getMessage().toString());
        // The positive button must open the location source settings.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(controller.get()).getNextStartedActivity().getAction());

        // Back from the system settings with location still off: not asked again this session.
        ShadowAlertDialog.reset();
        // Pausing and resuming the same screen, and then starting a second one, both stand for
        // coming back from the settings. Neither may show a dialog.
        controller.pause().resume();
        startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The next start of the app is a new session.
        PreferencesManager.getInstance().resetUserInterfacePreferences();
        // After the user-interface preferences are reset, a new screen must prompt again.
        startMain();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void afterARestartOneDisclaimerIsShownAndStillAsksForThePermission() {
        ActivityController<MainActivity> controller = startMain();

        // Restarted by the platform, e.g. for the language or night mode switch.
        controller.recreate();
        // The idle lets the recreated screen restore and add its fragments before they are
        // counted.
        idle();

        MainActivity main = controller.get();
        List<Fragment> disclaimers = new ArrayList<Fragment>();
        // The fragments are counted over the whole list rather than looked up by tag, so two
        // disclaimers under one tag would also be caught.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PermissionDisclaimerDialog) {
                disclaimers.add(fragment);
            }
        }
        // Exactly one: a restored disclaimer and a newly shown one must not both be present.
        assertEquals(1, disclaimers.size());
        disclaimers.get(0).getView().findViewById(R.id.permission_turn_on_btn).performClick();
        assertArrayEquals(new String[] {FINE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    // ------------------------------------------------------------------ report

    @Test
    public void reportOverlayCountsDownTheResendWaitAlsoInAHalfHourTimeZone() {
        // The default zone is JVM-wide, so it is saved here and restored in finally to keep it
        // from leaking into later tests.
        TimeZone zone = TimeZone.getDefault();
        // This zone's offset is not a whole number of hours, yet the expected countdown text below
        // is the same as in any other zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // 90500 ms ahead is 90.5 seconds, expected to show as "01:30". The half second and the
            // time the test takes to get there are both dropped, not rounded up.
            PreferencesManager.getInstance().saveTraffiReSendTime(System.currentTimeMillis() + 90500);
            MainActivity main = startMain().get();

            shadowOf(main).clickMenuItem(R.id.main_map_report);

            // While the wait lasts, the report button is disabled and its title shows
            // minutes:seconds.
            assertFalse(main.findViewById(R.id.main_report_traffi).isEnabled());
            assertEquals("01:30", ((TextView) main.findViewById(R.id.main_report_traffi_title)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // ------------------------------------------------------------------ share

    @Test
    public void shareWithOtherAppsSendsTheShareText() {
        MainActivity main = openSettings(startMain()).get();
        shadowOf(main).clickMenuItem(R.id.settings_share);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog);

        // Choosing other apps must close the share dialog and start a chooser that wraps an
        // ACTION_SEND intent.
        dialog.findViewById(R.id.dialog_share_other).performClick();

        assertFalse(dialog.isShowing());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Intent.createChooser puts its target intent under EXTRA_INTENT, so that is where the
        // send intent is read from.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.share_body), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareOnFacebookLogsInFirstAndACancelledLoginPostsNothing() throws Exception {
        MainActivity main = openSettings(startMain()).get();
        shadowOf(main).clickMenuItem(R.id.settings_share);
        Dialog shareDialog = ShadowDialog.getLatestDialog();
        shareDialog.findViewById(R.id.dialog_share_facebook).performClick();

        // The login screen may be started only after queued work has run, so the local
        // waitForStartedActivity polls for it.
        Intent login = waitForStartedActivity(main, FacebookLoginActivity.class);
        ActivityController<FacebookLoginActivity> loginScreen = Robolectric.buildActivity(FacebookLoginActivity.class, login).setup();
        // The login screen starts the Facebook login for a result. Answering with RESULT_CANCELED
        // and no data acts as the user backing out.
        Intent facebookLogin = shadowOf(loginScreen.get()).getNextStartedActivityForResult().intent;
        shadowOf(loginScreen.get()).receiveResult(facebookLogin, Activity.RESULT_CANCELED, null);
        idle();

        assertTrue(loginScreen.get().isFinishing());
        // The cancel must be kept as a FacebookOperationCanceledException, and no WebDialog for
        // posting may be the latest dialog.
        assertTrue(FacebookLoginActivity.getException() instanceof FacebookOperationCanceledException);
        assertFalse(ShadowDialog.getLatestDialog() instanceof WebDialog);

        // What the post would carry: the app's texts and its store page.
        FacebookPost post = FacebookPost.createDefault();
        // The default post is checked on its own, since in this test the cancelled flow never
        // reaches a post.
        assertEquals(main.getString(R.string.facebook_post_name), post.name);
        assertEquals("https://play.google.com/store/apps/details?id=com.ralrilio", post.link);
    }

    @Test
    public void shareGiftWithoutFacebookUnlocksNightModeThroughRating() {
        ActivityController<MainActivity> settings = openSettings(startMain());
        // Before any gift the night-mode settings are hidden.
        assertEquals(View.GONE, settings.get().findViewById(R.id.settings_night_mode_container).getVisibility());
        settings.get().findViewById(R.id.settings_share_gift).performClick();
        Intent shareGiftIntent = shadowOf(settings.get()).getNextStartedActivity();
        // The settings screen stays paused while the gift screens are in front. It is resumed at
        // the end, where its visibilities are checked again.
        settings.pause();

        ShareGiftActivity shareGift = Robolectric.buildActivity(ShareGiftActivity.class, shareGiftIntent).setup().get();
        // The no-Facebook button must finish the share gift screen and start the rating screen.
        shareGift.findViewById(R.id.share_gift_no_facebook).performClick();
        assertTrue(shareGift.isFinishing());
        Intent rateIntent = shadowOf(shareGift).getNextStartedActivity();
        assertEquals(RateGiftActivity.class.getName(), rateIntent.getComponent().getClassName());

        ActivityController<RateGiftActivity> rate = Robolectric.buildActivity(RateGiftActivity.class, rateIntent).setup();
        rate.get().findViewById(R.id.rate_start_rating).performClick();
        // Pausing and resuming stands for returning from the rating page. Only after that must
        // FB_GIFT_GIVEN be true while GIFT_GIVEN stays false.
        rate.pause().resume();
        assertTrue(stored.getBoolean("FB_GIFT_GIVEN", false));
        assertFalse(stored.getBoolean("GIFT_GIVEN", false));
        assertEquals(View.VISIBLE, rate.get().findViewById(R.id.rate_gift_after_rating_container).getVisibility());

        // On resume the settings screen must show night mode and hide the share gift entry.
        settings.resume();
        assertEquals(View.VISIBLE, settings.get().findViewById(R.id.settings_night_mode_container).getVisibility());
        assertEquals(View.GONE, settings.get().findViewById(R.id.settings_share_gift).getVisibility());
    }

    // ------------------------------------------------------------------ e-mail

    @Test
    public void feedbackMailGoesToTheFeedbackAddress() {
        MainActivity main = openSettings(startMain()).get();
        shadowOf(main).clickMenuItem(R.id.settings_send_email);

        Intent mail = sentMail(main);
        // A single recipient and a fixed subject are expected.
        assertArrayEquals(new String[] {"feedback@ralrilio.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("RalriLio feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("My feedback about RalriLio:"));
        // The body must be plain text with no "<br" markup left in it.
        assertFalse(body, body.contains("<br"));
    }

    @Test
    public void cameraReportMailNeedsAPositionAndCarriesIt() {
        // Granted before the start so the screen can request locations from the moment it opens.
        shadowOf(app).grantPermissions(FINE);
        MainActivity main = startMain().get();
        main.findViewById(R.id.main_tab_traffi).performClick();
        idle();

        shadowOf(main).clickMenuItem(R.id.traffi_list_send_email);
        // With no fix yet, the menu item must start nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        simulateGpsFix(main, 47.4979, 19.0402);
        shadowOf(main).clickMenuItem(R.id.traffi_list_send_email);

        Intent mail = sentMail(main);
        assertArrayEquals(new String[] {"report@ralrilio.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // Coordinates are written with six decimals, e.g. 47.4979 as "47.497900".
        assertTrue(body, body.contains("latitude: 47.497900"));
        assertTrue(body, body.contains("longitude: 19.040200"));
    }

    // ------------------------------------------------------------------ helpers

    /** The main screen started by an intent of its own, which its restart passes on as the platform does. */
    private ActivityController<MainActivity> startMain() {
        // setup() runs create through resume. The idle then lets posted dialogs and fragments
        // appear before the caller checks them.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        idle();
        return controller;
    }

    private static ActivityController<MainActivity> openSettings(ActivityController<MainActivity> controller) {
        // Opens the settings tab and idles so its views exist before the caller uses them.
        controller.get().findViewById(R.id.main_tab_settings).performClick();
        idle();
        return controller;
    }

    private static PermissionDisclaimerDialog disclaimer(MainActivity main) {
        // Returns null when no disclaimer is attached; the first test relies on this to see the
        // disclaimer removed.
        return (PermissionDisclaimerDialog) main.getSupportFragmentManager().findFragmentByTag(DISCLAIMER_TAG);
    }

    private void grant(MainActivity main, String permission, int requestCode) {
        // Both steps are needed. The shadow grant changes what permission checks return, and the
        // callback delivers the result the screen reacts to.
        shadowOf(app).grantPermissions(permission);
        main.onRequestPermissionsResult(requestCode, new String[] {permission},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
    }

    private static void forgetStartedActivities(Activity activity) {
        // The loop body is empty because getNextStartedActivity removes each entry it returns; the
        // loop stops once the queue is empty.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    private static void clickPositiveButtonOfLatestAlert() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A GPS fix as the platform hands it to the screen's location requests. */
    private static Location simulateGpsFix(Activity screen, double lat, double lng) {
        LocationManager locationManager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Accuracy is set, and time and elapsed realtime are both set to now, so the fix is
        // current when it is delivered.
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The provider is enabled first. The simulated fix then goes to the registered requests,
        // and the idle runs their callbacks on the main looper.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix);
        idle();
        return fix;
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<String>();
        // getAllStartedServices leaves the record in place, so repeated calls each see every start
        // so far.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private static Intent sentMail(MainActivity main) {
        // Consumes the next started activity, which must be a chooser wrapping an ACTION_SEND mail
        // intent; that inner intent is returned.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        return mail;
    }

    /**
     * Only the head of the queue is peeked, so the screen must be the next queued start. A match
     * is removed and returned; anything else stays queued until the ten-second limit throws an
     * AssertionError.
     */
    private static Intent waitForStartedActivity(Activity activity, Class<?> screen) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent started = shadowOf(activity).peekNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(screen.getName())) {
                return shadowOf(activity).getNextStartedActivity();
            }
            Thread.sleep(10);
        }
        throw new AssertionError(screen.getName() + " was not started");
    }

    private static void idle() {
        // Runs the main looper's tasks that fall due within the next 500 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
