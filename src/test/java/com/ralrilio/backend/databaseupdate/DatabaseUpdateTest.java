/*
 * Exercises the settings tab's database update button, and the SyncDatabaseTask download behind
 * it, against a backend server process started once for the class from stubs/backend. setUp
 * deletes the installed database so each test begins from the bundled copy, and grants location
 * with GPS on so no prompt covers the settings screen. The outcome of a tap is read by polling the
 * main looper: a newer server database makes MainActivity start SplashActivity and finish, an
 * installed one shows the dbUpToDate dialog.
 */
package com.ralrilio.backend.databaseupdate;

import static com.ralrilio.AppTestSupport.deleteDatabase;
import static com.ralrilio.AppTestSupport.grantLocationPermissions;
import static com.ralrilio.AppTestSupport.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.ralrilio.AppTestSupport;
import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.preferences.SettingsDbConnector;
import com.ralrilio.userinterface.SplashActivity;
import com.ralrilio.userinterface.main.MainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The database update check of the settings tab, and the database download it rests on, against
 * the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpdateTest {

    /**
     * A generous bound, because server round trips run on background threads while the test keeps
     * polling the main looper.
     */
    private static final long TIMEOUT_MS = 30000;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The server runs as a separate java process for the whole class; the helper returns once
        // its log in target/ says it is listening.
        AppTestSupport.startBackend(DatabaseUpdateTest.class);
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        // Stops the server process and waits for it to exit, so the next class can start its own.
        AppTestSupport.stopBackend();
    }

    /** The bundled database installed, and a device with location on, so no prompt covers the screen. */
    @Before
    public void setUp() {
        deleteDatabase();
        grantLocationPermissions();
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void newerDatabaseOnServerRestartsSplashToInstallIt() throws Exception {
        SettingsDbConnector settings = SettingsDbConnector.open();
        // The sync timestamp is set to the bundled database's own sync time, so the installed data
        // counts as that version and the server's database as newer.
        PreferencesManager.getInstance().saveSyncTimestamp(Long.parseLong(settings.getDBSyncTime()));
        settings.close();

        ActivityController<MainActivity> main = tapDatabaseUpdateInSettings();

        // Polls until MainActivity starts an activity; the first started intent must target
        // SplashActivity, which installs the download.
        Intent next = waitForStartedActivity(main.get(), TIMEOUT_MS);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void installedServerDatabaseIsReportedUpToDate() throws Exception {
        // The splash's download step installs the stand-in's database.
        assertTrue(new SyncDatabaseTask().execute().get());

        ActivityController<MainActivity> main = tapDatabaseUpdateInSettings();

        String upToDate = main.get().getString(R.string.dbUpToDate);
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Polled rather than idled once, because the check answers from background work that posts
        // its result to the main looper some time later.
        while (!isShowing(upToDate)) {
            assertTrue("no up-to-date message", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Intent started;
        // Drains every intent the screen started and fails on any that opens SplashActivity, since
        // an up-to-date database must not restart the install.
        while ((started = shadowOf(main.get()).getNextStartedActivity()) != null) {
            assertFalse(SplashActivity.class.getName().equals(started.getComponent().getClassName()));
        }
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void aDownloadThatCannotBeStoredIsNotReportedAsInstalled() throws Exception {
        // The archive file is named after the hash code of the full database URL, api url plus
        // endpoint, so the test builds the same name to block it.
        String url = RalriLio.string(R.string.config_api_url) + RalriLio.string(R.string.config_api_endpoint_database);
        // A folder stands where the archive is written, so the body cannot be stored.
        File archive = new File(new DownloadDbConnector().getDataRoute(DownloadDataType.DATABASE), String.valueOf(url.hashCode()));
        archive.delete();
        assertTrue(archive.mkdirs());
        // Timestamp 0 makes the server database count as newer, so the task does attempt the
        // download.
        PreferencesManager.getInstance().saveSyncTimestamp(0);

        try {
            assertFalse(new SyncDatabaseTask().execute().get());
        } finally {
            // The folder is removed even when the assertion fails, so a later test can write the
            // archive.
            archive.delete();
        }
    }

    /**
     * Opens the main screen, switches to the settings tab and idles so its views exist before the
     * update row is tapped; the caller watches for the result.
     */
    private static ActivityController<MainActivity> tapDatabaseUpdateInSettings() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.main_tab_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.get().findViewById(R.id.settings_database_update).performClick();
        return main;
    }

    private static boolean isShowing(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into "null", which never equals the expected text.
        return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
    }
}
