/*
 * Runs MainActivity and DashboardActivity under Robolectric against a backend that one class-wide
 * setup starts, and checks what the map tab and the dashboard show for given data and GPS fixes.
 * Each test resets the app with location on and opens a screen. It then polls with waitUntil until
 * the map's markers, camera or a text view reach the expected state, because loading and location
 * handling finish asynchronously. simulateLocation here adds speed and bearing to a gpsFix before
 * handing it to AppTestSupport. titles, marker and isAt read the GoogleMap that mapOf takes from
 * the MainMapFragment in the content container.
 */
package com.ralrilio.userinterface.map;

import static com.ralrilio.AppTestSupport.gpsFix;
import static com.ralrilio.AppTestSupport.idle;
import static com.ralrilio.AppTestSupport.mapOf;
import static com.ralrilio.AppTestSupport.marker;
import static com.ralrilio.AppTestSupport.resetAppWithLocationOn;
import static com.ralrilio.AppTestSupport.sendFromReportScreen;
import static com.ralrilio.AppTestSupport.startMainActivity;
import static com.ralrilio.AppTestSupport.text;
import static com.ralrilio.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ralrilio.AppTestSupport;
import com.ralrilio.R;
import com.ralrilio.manager.report.ReportManager;
import com.ralrilio.manager.traffi.GetReportActiveTimesListTask;
import com.ralrilio.userinterface.main.MainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Cameras and sent reports on the map, speed in the title and the dashboard, POIs on the map, and the
 * forward offset of the tilted follow mode, driven through MainActivity's map tab and
 * DashboardActivity with locations handed to the platform's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /**
     * Marker titles the tests expect. FIX, FIX_2, HUGO, POLICE and USER_REPORT are the five that
     * must be on the map, and EXPIRED_POLICE is the one that must stay off it.
     */
    private static final String FIX = "Budapest, Váci út 80";
    private static final String FIX_2 = "Budapest, Üllői út 200";
    private static final String HUGO = "Budapest, Hungária körút";
    private static final String POLICE = "Budapest, Andrássy út";
    private static final String USER_REPORT = "Budapest, Margit híd";
    private static final String EXPIRED_POLICE = "Budapest, Bartók Béla út";

    /**
     * One backend serves every test in the class. It starts before the first test and stops after
     * the last, so its state is shared across tests.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        AppTestSupport.startBackend(MapJobsTest.class);
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        AppTestSupport.stopBackend();
    }

    /**
     * Runs before each test so that every test opens its screen from the same reset state with
     * location on.
     */
    @Before
    public void setUp() {
        resetAppWithLocationOn();
    }

    @Test
    public void mapTabShowsTheValidCamerasAndFollowsTheLocation() {
        MainActivity activity = startMainActivity();
        GoogleMap map = mapOf(mapFragment(activity));

        // The count is polled rather than read once because the markers arrive after asynchronous
        // loading. Five is FIX, FIX_2, HUGO, POLICE and USER_REPORT, with EXPIRED_POLICE left out.
        waitUntil(() -> titles(map).size() == 5);
        List<String> titles = titles(map);
        assertTrue(titles.contains(FIX) && titles.contains(FIX_2) && titles.contains(HUGO));
        assertTrue(titles.contains(POLICE) && titles.contains(USER_REPORT));
        assertFalse(titles.contains(EXPIRED_POLICE));

        // No location yet: the initial position over Hungary.
        assertEquals(6.1f, map.getCameraPosition().zoom, 0.001f);

        // A still fix with speed 0 and bearing 0. The camera must then centre on it within isAt's
        // 1e-6 degrees and switch from the country zoom of 6.1 to 15.
        simulateLocation(activity, 47.515, 19.035, 0f, 0f);
        waitUntil(() -> isAt(map.getCameraPosition().target, 47.515, 19.035));
        assertEquals(15f, map.getCameraPosition().zoom, 0.001f);
    }

    @Test
    public void sentReportsGetTheirMarkersBesideEveryBundledCamera() throws Exception {
        // The report active times, as the splash loads them
        new GetReportActiveTimesListTask().execute().get();
        // Two reports of the traffi type at different points, sent before the main screen opens so
        // that its first marker load already includes them.
        sendFromReportScreen(47.5101234, 19.0501234, ReportManager.REPORT_TYPE_TRAFFI);
        sendFromReportScreen(47.5201234, 19.0601234, ReportManager.REPORT_TYPE_TRAFFI);

        MainActivity activity = startMainActivity();
        GoogleMap map = mapOf(mapFragment(activity));

        // Seven is the five camera markers plus one marker for each sent report.
        waitUntil(() -> titles(map).size() == 7);
        assertTrue(titles(map).containsAll(Arrays.asList(FIX, FIX_2, HUGO, POLICE, USER_REPORT)));
        // The sent reports carry the report_title_traffi string as their title rather than an
        // address. A count of exactly 2 means each report got one marker and none was doubled.
        assertEquals(2, Collections.frequency(titles(map), activity.getString(R.string.report_title_traffi)));
    }

    @Test
    public void cameraInfoWindowShowsTheDescriptionOfUserReportsOnly() {
        MainActivity activity = startMainActivity();
        GoogleMap map = mapOf(mapFragment(activity));
        waitUntil(() -> titles(map).size() == 5);

        // performMarkerClick must report the click as handled. getInfoWindowView then gives the
        // custom window built for the clicked marker.
        assertTrue(map.performMarkerClick(marker(map, USER_REPORT)));
        View window = map.getInfoWindowView();
        assertEquals(USER_REPORT, text(window, R.id.info_window_traffi_title));
        assertEquals("06:00 - 22:00", text(window, R.id.info_window_traffi_time));
        assertEquals("Felhasználói bejelentés", text(window, R.id.info_window_traffi_description));
        assertEquals(View.VISIBLE, window.findViewById(R.id.info_window_traffi_description).getVisibility());

        // For a FIX marker the time field holds the traffi_fix string instead of a time range, and
        // the description view is GONE rather than empty.
        assertTrue(map.performMarkerClick(marker(map, FIX)));
        window = map.getInfoWindowView();
        assertEquals(FIX, text(window, R.id.info_window_traffi_title));
        assertEquals(activity.getString(R.string.traffi_fix), text(window, R.id.info_window_traffi_time));
        assertEquals(View.GONE, window.findViewById(R.id.info_window_traffi_description).getVisibility());
    }

    @Test
    public void speedShowsInTheTitleAndItsTapOpensTheDashboard() {
        MainActivity activity = startMainActivity();
        mapOf(mapFragment(activity));

        // 12.9 m/s is 46.44 km/h, shown truncated.
        simulateLocation(activity, 47.515, 19.035, 12.9f, 0f);
        // The title is a TextView inside the action bar's custom view. Waiting for "46" covers the
        // asynchronous delivery of the fix before the whole text is compared.
        TextView title = (TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title);
        waitUntil(() -> title.getText().toString().contains("46"));
        assertEquals(activity.getString(R.string.speed) + " 46 " + activity.getString(R.string.kph),
                title.getText().toString());

        // Tapping the title must start DashboardActivity, which is checked by the class name in
        // the next started intent.
        title.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void dashboardShowsTheSpeedOfALocationUpdate() {
        // Started on its own, with no fix yet, the dashboard shows speed 0 with the unit to the
        // right of the number.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        TextView speed = (TextView) dashboard.findViewById(R.id.activity_dashboard_speed);
        assertEquals("0", speed.getText().toString());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.activity_dashboard_kph_right).getVisibility());

        // 27.9 m/s is 100.44 km/h: from 100 on the unit moves below the number.
        simulateLocation(dashboard, 47.515, 19.035, 27.9f, 0f);
        waitUntil(() -> speed.getText().toString().equals("100"));
        // After the first fix the progress view is gone.
        assertEquals(View.GONE, dashboard.findViewById(R.id.dashboard_progress).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.activity_dashboard_kph_right).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.activity_dashboard_kph_bottom).getVisibility());

        // A tap anywhere on the content closes the dashboard.
        dashboard.findViewById(R.id.activity_dashboard_content).performClick();
        assertTrue(dashboard.isFinishing());
    }

    /**
     * The w1000dp-h1200dp qualifier gives a 1000 x 1200 dp screen. This is the viewport in which
     * the two POIs named below are in view at zoom 15.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1000dp-h1200dp")
    public void poisFlaggedForTheMapShowFromZoom15AndOfferNavigation() {
        MainActivity activity = startMainActivity();
        GoogleMap map = mapOf(mapFragment(activity));
        waitUntil(() -> titles(map).size() == 5);

        // The camera follows the user at zoom 15; Könyves Kálmán körút (on the map) and Kálvin tér
        // (not on the map) are both in view.
        simulateLocation(activity, 47.486, 19.077, 0f, 0f);
        waitUntil(() -> marker(map, "Benzinkút Könyves Kálmán körút") != null);
        // Kálvin tér stays absent while in view, so it is the per-POI map flag, not the viewport,
        // that keeps it off.
        assertNull(marker(map, "Töltőpont Kálvin tér"));

        Marker poi = marker(map, "Benzinkút Könyves Kálmán körút");
        // The marker click opens the info window. The info window click then asks through an
        // AlertDialog, and its positive button starts a chooser that wraps the navigation intent.
        assertTrue(map.performMarkerClick(poi));
        assertTrue(map.performInfoWindowClick(poi));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.navigation_text), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent navigation = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // saddr is the user's fix and daddr is the POI's position, both as latitude,longitude.
        assertEquals("http://maps.google.com/maps?saddr=47.486,19.077&daddr=47.483,19.093",
                navigation.getDataString());

        // Below zoom 15 the POI markers go.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 14f));
        // The camera moves to zoom 14 about the same target, and idle lets the map's camera-change
        // handling run.
        idle();
        assertNull(marker(map, "Benzinkút Könyves Kálmán körút"));
        // Only the POI markers are removed, so the five camera markers stay.
        assertEquals(5, titles(map).size());
    }

    @Test
    public void tiltedFollowModePutsTheCameraAheadOfTheUserAlongTheBearing() {
        MainActivity activity = startMainActivity();
        MainMapFragment fragment = mapFragment(activity);
        GoogleMap map = mapOf(fragment);
        // The camera must first sit on the user, so the later offset is measured from a known
        // start.
        simulateLocation(activity, 47.515, 19.035, 0f, 0f);
        waitUntil(() -> isAt(map.getCameraPosition().target, 47.515, 19.035));

        // The map mode menu item switches to tilted follow mode, which must tilt the camera to 60
        // degrees.
        shadowOf(activity).clickMenuItem(R.id.main_map_map_mode);
        idle();
        assertEquals(60f, map.getCameraPosition().tilt, 0.001f);

        // Heading east: the target lies east of the user by 5% of the map height (in dp), doubled
        // for each zoom level below 20.
        simulateLocation(activity, 47.515, 19.035, 0f, 90f);
        waitUntil(() -> map.getCameraPosition().bearing == 90f);
        CameraPosition camera = map.getCameraPosition();
        float density = activity.getResources().getDisplayMetrics().density;
        // Expected offset in metres. For example, a view 1000 dp high at zoom 17 gives 1000 * 0.05
        // * 2^(20-17) = 50 * 8 = 400 m. Math.round turns the pixel height divided by density into
        // whole dp.
        double expectedMetres = Math.round(fragment.getView().getHeight() / density) * 0.05
                * Math.pow(2, 20 - camera.zoom);
        float[] distanceAndBearing = new float[2];
        Location.distanceBetween(47.515, 19.035, camera.target.latitude, camera.target.longitude, distanceAndBearing);
        // With a zero offset the 1% tolerance would also be zero, so this guards that the distance
        // check tests a real forward shift.
        assertTrue(expectedMetres > 0);
        assertEquals(expectedMetres, distanceAndBearing[0], expectedMetres * 0.01);
        // distanceBetween fills [0] with metres and [1] with the initial bearing. East is 90
        // degrees, allowed within 0.5.
        assertEquals(90f, distanceAndBearing[1], 0.5f);
    }

    // Helpers

    private static MainMapFragment mapFragment(MainActivity activity) {
        // Whatever fragment the content container holds. The cast fails if a screen other than the
        // map is showing.
        return (MainMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_content_fragment_container);
    }

    /** A GPS fix with speed and bearing, handed to the screen's LocationManager. */
    private static void simulateLocation(Context screen, double lat, double lng, float speed, float bearing) {
        // gpsFix gives the base location. Speed is in m/s and bearing in degrees, and both are set
        // before the hand-off so the screen's listener receives them.
        Location location = gpsFix(lat, lng);
        location.setSpeed(speed);
        location.setBearing(bearing);
        AppTestSupport.simulateLocation(screen, location);
    }

    /**
     * Titles are collected in getMarkers order with duplicates kept, so Collections.frequency can
     * count repeated report titles.
     */
    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /**
     * 1e-6 degrees is about 0.11 m of latitude, tight enough to mean the camera target is the fix
     * itself.
     */
    private static boolean isAt(LatLng position, double lat, double lng) {
        return Math.abs(position.latitude - lat) < 1e-6 && Math.abs(position.longitude - lng) < 1e-6;
    }
}
