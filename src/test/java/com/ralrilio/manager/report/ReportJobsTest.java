/*
 * Runs the report jobs end to end against a separate backend server process started once for the
 * class: sending from the report screen, keeping reports on the device when offline, deleting an
 * own report, and the ReportSyncService pull. setUp deletes the database and resets the report
 * sync timestamp and both type switches, so each test sees only its own reports. Results are
 * checked both in the app, through TraffiManager's camera list and the reports database, and on
 * the server through its report list. The last tests check how SendReportTask, GetReportListTask
 * and ConnectionHelper.postData handle a wrong checksum, an altered settings row and an empty
 * form.
 */
package com.ralrilio.manager.report;

import static com.ralrilio.AppTestSupport.deleteDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.ralrilio.AppTestSupport;
import com.ralrilio.R;
import com.ralrilio.backend.ConnectionHelper;
import com.ralrilio.manager.database.DbConnector;
import com.ralrilio.manager.database.LocalDbConnector;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.traffi.GetReportActiveTimesListTask;
import com.ralrilio.manager.traffi.TraffiHelper;
import com.ralrilio.manager.traffi.TraffiManager;
import com.ralrilio.model.report.ReportListResponse;
import com.ralrilio.model.report.ReportResponse;
import com.ralrilio.model.report.ReportSent;
import com.ralrilio.model.traffi.Traffi;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Sending a report (kept on the device when offline), deleting an own report, report sync, and the two checksums and the form post they rest on, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    /**
     * A generous bound for polling while server requests and the sync service work on background
     * threads.
     */
    private static final long TIMEOUT_MS = 30000;

    /**
     * The Robolectric application, used for strings and system services.
     */
    private Context mContext;

    @BeforeClass
    public static void startBackend() throws Exception {
        AppTestSupport.startBackend(ReportJobsTest.class);
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        AppTestSupport.stopBackend();
    }

    /**
     * The bundled database, no report sync yet, every report type shown, and the report active
     * times loaded as the splash loads them.
     */
    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        deleteDatabase();
        // Timestamp 0 stands for no report sync yet; the sync test checks it is raised afterwards.
        PreferencesManager.getInstance().saveReportSyncTimestamp(0);
        PreferencesManager.getInstance().saveUserTraffiCams(true);
        PreferencesManager.getInstance().saveKpmCams(true);
        // The camera list cache is dropped so the list is rebuilt from the freshly copied
        // database.
        TraffiManager.getInstance().clearCache();
        // A new report's end date is derived from its type's active time, so the times must be
        // loaded before any report is stored.
        new GetReportActiveTimesListTask().execute().get();
    }

    @Test
    public void reportSentFromReportScreenIsStoredByServerAndListedAsOwn() throws Exception {
        Traffi own = sendFromReportScreen(47.5101234, 19.0501234, ReportManager.REPORT_TYPE_TRAFFI);

        assertEquals(mContext.getString(R.string.report_thankyou), ShadowToast.getTextOfLatestToast());
        assertTrue(own.isDeletable());
        assertEquals(mContext.getString(R.string.report_title_traffi), own.title);
        // The own entry's id is looked up in the server's list, so the local report must carry the
        // id the server answered.
        Traffi onServer = find(serverReports(), own.id);
        assertNotNull("server stored the report under the id it answered", onServer);
        assertEquals(ReportManager.REPORT_TYPE_TRAFFI, onServer.type);
    }

    @Test
    public void reportsKeptOfflineEachKeepTheirOwnPlaceInTheCameraList() {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the report screen take its offline path, where the
        // shared helper answers Later and the report stays on the device.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        sendFromReportScreen(47.5151234, 19.0551234, ReportManager.REPORT_TYPE_TRAFFI);
        // Two reports of the same type at different positions; both must be found, so the second
        // kept report does not replace the first.
        sendFromReportScreen(47.5251234, 19.0651234, ReportManager.REPORT_TYPE_TRAFFI);

        assertNotNull(findOwn(47.5151234, 19.0551234));
        assertNotNull(findOwn(47.5251234, 19.0651234));
    }

    @Test
    public void deletingOwnReportHidesItAndEndsItOnServer() throws Exception {
        final Traffi own = sendFromReportScreen(47.5201234, 19.0601234, ReportManager.REPORT_TYPE_KPM);

        assertTrue(ReportManager.getInstance().deleteReport(own));

        assertNull(findOwn(own.lat, own.lng));
        // The server side of the deletion is polled until the report's end date is no later than
        // now; a null result keeps waitFor polling.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The end date is in Unix seconds, so it is compared with the current time divided
                // by 1000.
                long end = Long.parseLong(find(serverReports(), own.id).enddate);
                return end <= System.currentTimeMillis() / 1000L ? Boolean.TRUE : null;
            }
        });
    }

    @Test
    public void deletingOwnReportKeptOfflineHidesIt() {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Traffi own = sendFromReportScreen(47.5351234, 19.0751234, ReportManager.REPORT_TYPE_TRAFFI);

        // Offline there is no server to tell, yet deleteReport still returns true and the entry
        // leaves the camera list.
        assertTrue(ReportManager.getInstance().deleteReport(own));

        assertNull(findOwn(own.lat, own.lng));
    }

    @Test
    public void reportSentByAppComesBackInNextSyncAtItsPosition() throws Exception {
        LatLng position = new LatLng(47.5301234, 19.0701234);
        // Sent straight through SendReportTask, so the sync below is the only way the report
        // reaches the reports database.
        final int id = sendWithoutScreen(position, ReportManager.REPORT_TYPE_KPM, "Road check at the bridge");

        // The service is started with command id 1 and no intent; it pulls the server's list in
        // the background, so the database is polled for the server's id.
        ServiceController<ReportSyncService> sync = Robolectric.buildService(ReportSyncService.class).create().startCommand(0, 1);
        Traffi synced = waitFor(new Callable<Traffi>() {
            @Override
            public Traffi call() {
                return find(storedReports(), id);
            }
        });
        // The service is destroyed once the report is found, so it does not keep running into the
        // next test.
        sync.destroy();

        // Although the server list carries offset coordinates, the stored report must match the
        // sent position to within 1e-9.
        assertEquals(position.latitude, synced.lat, 1e-9);
        assertEquals(position.longitude, synced.lng, 1e-9);
        assertTrue(synced.isKpm());
        assertEquals(mContext.getString(R.string.report_title_kpm), synced.title);
        assertEquals("Road check at the bridge", synced.descr);
        // The sync timestamp, 0 from setUp, must have moved forward after a successful sync.
        assertTrue(Long.parseLong(PreferencesManager.getInstance().getReportSyncTimestamp()) > 0);
    }

    @Test
    public void tamperedSettingsRowStopsReportSync() throws Exception {
        int id = sendWithoutScreen(new LatLng(47.5401234, 19.0801234), ReportManager.REPORT_TYPE_TRAFFI, "");
        // The settings row is edited directly in the database file, so the change bypasses the
        // app's connectors.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DbConnector.DATABASE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE settings SET value = ? WHERE setting = ?", new Object[] {"00:00:01", "WSReportPeriod"});
        db.close();

        // With the altered row, getReportList(0) returns false, leaves the timestamp at 0 and
        // stores nothing, not even the report just sent.
        assertFalse(new GetReportListTask().getReportList(0));

        assertEquals("0", PreferencesManager.getInstance().getReportSyncTimestamp());
        assertNull(find(storedReports(), id));
    }

    @Test
    public void reportWithWrongChecksumIsRefused() throws Exception {
        LatLng position = new LatLng(47.5501234, 19.0901234);
        // The server's report count before sending, so a refused report can be shown to have added
        // nothing.
        int reportsBefore = serverReports().size();
        // The checksum of another type, as a forged or corrupted request would carry.
        ReportResponse response = new SendReportTask().sendReport(new ReportSent(position.latitude, position.longitude,
                "1", "", TraffiHelper.calculateCheckSum(position, "2")));

        // A refused report has no id and leaves the server's list the same size.
        assertFalse(response.isOk());
        assertFalse(response.hasId());
        assertEquals(reportsBefore, serverReports().size());
    }

    @Test
    public void aFormWithoutFieldsIsPostedEmpty() throws Exception {
        // A null field list must still produce a request; any positive status shows the server
        // answered instead of the post failing before it was sent.
        ConnectionHelper.NetMsg answer = new ConnectionHelper().postData(null,
                mContext.getString(R.string.config_api_url) + mContext.getString(R.string.config_api_endpoint_report_list));

        assertTrue(answer.mStatusCode > 0);
    }

    /** Sends from the report screen; returns the user's own report as the camera list shows it. */
    private Traffi sendFromReportScreen(double lat, double lng, int type) {
        AppTestSupport.sendFromReportScreen(lat, lng, type);
        // The helper only closes the screen, so the own report is looked up afterwards in the
        // camera list by its position.
        Traffi own = findOwn(lat, lng);
        assertNotNull("own report in the camera list", own);
        return own;
    }

    /** The user's own report at this position in the camera list, or null. */
    private static Traffi findOwn(double lat, double lng) {
        for (Traffi traffi : TraffiManager.getInstance().getCurrentTraffiList()) {
            // userId -1 marks the user's own report; positions are matched within 1e-9 since they
            // are compared as doubles.
            if (traffi.userId == -1 && Math.abs(traffi.lat - lat) < 1e-9 && Math.abs(traffi.lng - lng) < 1e-9) {
                return traffi;
            }
        }
        return null;
    }

    /** The reports stored in the reports database (Reports and LocalReports). */
    private static List<Traffi> storedReports() {
        LocalDbConnector reports = LocalDbConnector.getInstance(RuntimeEnvironment.getApplication());
        reports.open();
        try {
            return reports.getReportedTraffis();
        } finally {
            // Closed in finally, so the connector is closed even when the read throws.
            reports.close();
        }
    }

    /** Sends through the app's own task and connector; returns the server's id. */
    private static int sendWithoutScreen(LatLng position, int type, String description) throws Exception {
        String reportType = String.valueOf(type);
        ReportResponse response = new SendReportTask().sendReport(new ReportSent(position.latitude, position.longitude,
                reportType, description, TraffiHelper.calculateCheckSum(position, reportType)));
        assertTrue(response.isOk());
        return response.reportId;
    }

    /** Every report the server holds, as its report list gives them (coordinates offset). */
    private static List<Traffi> serverReports() throws Exception {
        // The list is asked for from timestamp 0, and its JSON body is parsed with Gson into the
        // response type's report list.
        return new Gson().fromJson(new ReportConnector().getReportsList(0).mContent, ReportListResponse.class).reportList;
    }

    private static Traffi find(List<Traffi> traffis, int id) {
        for (Traffi traffi : traffis) {
            if (traffi.id == id) {
                return traffi;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition gives a non-null value. */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // An exception thrown by the condition leaves the loop at once and fails the test,
            // instead of counting as not ready.
            T value = condition.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
