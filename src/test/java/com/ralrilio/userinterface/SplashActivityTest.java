/*
 * Robolectric test of the first start. The splash screen is created with no database installed,
 * and the test polls the database file until it holds the bundled generation time. It then runs
 * the rest of the lifecycle and waits for the main screen to be started. Afterwards the installed
 * database must carry a larger generation time, the preferences must hold that value as the sync
 * timestamp, and the two services must have been started in a fixed order. The class-level hooks
 * start the backend once for all tests and stop it at the end.
 */
package com.ralrilio.userinterface;

import static com.ralrilio.AppTestSupport.deleteDatabase;
import static com.ralrilio.AppTestSupport.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrilio.AppTestSupport;
import com.ralrilio.manager.database.DbConnector;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.report.ReportSyncService;
import com.ralrilio.manager.traffi.TraffiAlarmService;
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

/**
 * The first start copies the bundled database, downloads the backend stand-in's newer one and
 * hands on to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** DBGenerationTime of the bundled database (src/main/sql/traffi.sql). */
    private static final long BUNDLED_GENERATION_TIME = 1735689600L;
    /**
     * Sixty seconds bounds both the database poll and the wait for the next screen.
     */
    private static final long TIMEOUT_MS = 60000;

    @BeforeClass
    public static void startBackend() throws Exception {
        AppTestSupport.startBackend(SplashActivityTest.class);
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        AppTestSupport.stopBackend();
    }

    @Before
    public void removeInstalledDatabase() {
        // Without this, a database left by an earlier run would already be readable, and the first
        // check would not show that a copy happened.
        deleteDatabase();
    }

    @Test
    public void firstStartCopiesBundledDatabaseThenDownloadsNewerOneAndOpensMainScreen() throws Exception {
        // Only create() runs here; start, resume and the steps after them follow the first check.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();

        // The download starts only from the main looper, after the splash delay: until the looper
        // runs again the installed database is the bundled one.
        assertEquals(BUNDLED_GENERATION_TIME, waitForGenerationTime());
        // The remaining lifecycle steps let the splash reach the point where it starts the main
        // screen.
        splash.start().postCreate(null).resume().visible();

        Intent next = waitForStartedActivity(splash.get(), TIMEOUT_MS);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash must be finishing once it has started the main screen.
        assertTrue(splash.get().isFinishing());

        long downloaded = readGenerationTime();
        // A value larger than the bundled one shows that the downloaded database replaced the
        // copied one.
        assertTrue("stand-in database installed: " + downloaded, downloaded > BUNDLED_GENERATION_TIME);
        // The sync timestamp is stored as the decimal text of the same value.
        assertEquals(String.valueOf(downloaded), PreferencesManager.getInstance().getSyncTimestamp());

        Application application = RuntimeEnvironment.getApplication();
        // Services are taken in start order: the alarm service first, then report sync.
        assertEquals(TraffiAlarmService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
        assertEquals(ReportSyncService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    /** Polls (without running the main looper) until the installed database is readable. */
    private static long waitForGenerationTime() throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Any RuntimeException from opening or reading counts as not ready. The loop ends either
        // by returning a value or by the assertion failing once the timeout has passed.
        while (true) {
            try {
                return readGenerationTime();
            } catch (RuntimeException e) {
                // Not copied yet, or copied only in part.
                assertTrue("bundled database not installed: " + e, System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        }
    }

    private static long readGenerationTime() {
        // Opened read-only, so the poll never changes the file it is waiting for. The finally
        // block closes it on every path.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DbConnector.DATABASE_PATH, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT value FROM settings WHERE setting = ?", new String[] {"DBGenerationTime"})) {
            // On an empty result moveToFirst returns false and getString throws. A non-numeric
            // value throws NumberFormatException. Both are RuntimeExceptions, which the poll
            // treats as not ready.
            cursor.moveToFirst();
            return Long.parseLong(cursor.getString(0));
        } finally {
            db.close();
        }
    }
}
