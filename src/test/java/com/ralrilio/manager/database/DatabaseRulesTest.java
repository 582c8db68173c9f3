package com.ralrilio.manager.database;

import static com.ralrilio.AppTestSupport.deleteDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.traffi.GetReportActiveTimesListTask;
import com.ralrilio.manager.traffi.TraffiManager;
import com.ralrilio.model.traffi.Traffi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The database rules the camera jobs rest on: validity windows of cameras and reports, and the
 * report type switches.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {

    private LocalDbConnector mReports;

    /** The bundled database and the report active times, loaded as the splash loads them. */
    @Before
    public void setUp() throws Exception {
        deleteDatabase();
        new GetReportActiveTimesListTask().execute().get();
        PreferencesManager.getInstance().saveUserTraffiCams(true);
        PreferencesManager.getInstance().saveKpmCams(true);
        TraffiManager.getInstance().clearCache();
        mReports = LocalDbConnector.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void camerasAndReportsAreShownOnlyWithinTheirWindow() throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        Traffi newTraffiReport = store(901, 1, null, null);
        Traffi newKpmReport = store(902, 2, null, null);
        store(903, 1, now - 7200, now - 3600);
        store(904, 2, now + 3600, now + 7200);

        // A new report lasts as long as its type's userreporttype.activeTime (1: 2 h, 2: 1 h).
        assertEquals(7200, secondsBetween(newTraffiReport.startdate, newTraffiReport.enddate));
        assertEquals(3600, secondsBetween(newKpmReport.startdate, newKpmReport.enddate));

        List<Integer> shown = ids(TraffiManager.getInstance().getCurrentTraffiList());
        // Reports from their first second, before their start and after their end not; the
        // bundled police check 4 is within its window, 6 ended in 2020.
        assertTrue(shown.toString(), shown.contains(901) && shown.contains(902) && shown.contains(4));
        assertFalse(shown.toString(), shown.contains(903) || shown.contains(904) || shown.contains(6));
    }

    @Test
    public void reportTypeSwitchesHideTheirReports() {
        store(911, 1, null, null);
        store(912, 2, null, null);

        PreferencesManager.getInstance().saveUserTraffiCams(false);
        List<Integer> kpmOnly = ids(reported());
        PreferencesManager.getInstance().saveUserTraffiCams(true);
        PreferencesManager.getInstance().saveKpmCams(false);
        List<Integer> userOnly = ids(reported());

        assertTrue(kpmOnly.contains(912) && !kpmOnly.contains(911));
        assertTrue(userOnly.contains(911) && !userOnly.contains(912));
    }

    /**
     * Stores a report the way the report sync does: the server's id, and its dates in Unix seconds
     * or none (then the type's active time from now).
     */
    private Traffi store(int id, int type, Long startdate, Long enddate) {
        Traffi report = new Traffi();
        report.report_id = id;
        report.type = type;
        report.lat = 47.5;
        report.lng = 19.05;
        report.startdate = startdate == null ? null : String.valueOf(startdate);
        report.enddate = enddate == null ? null : String.valueOf(enddate);
        mReports.open();
        try {
            return mReports.replaceReportData(report);
        } finally {
            mReports.close();
        }
    }

    private List<Traffi> reported() {
        mReports.open();
        try {
            return mReports.getReportedTraffis();
        } finally {
            mReports.close();
        }
    }

    private static List<Integer> ids(List<Traffi> traffis) {
        List<Integer> ids = new ArrayList<>();
        for (Traffi traffi : traffis) {
            ids.add(traffi.id);
        }
        return ids;
    }

    private static long secondsBetween(String start, String end) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return (format.parse(end).getTime() - format.parse(start).getTime()) / 1000L;
    }
}
