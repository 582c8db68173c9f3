package com.ralrilio.userinterface.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.manager.advert.AdvertManager;
import com.ralrilio.manager.database.DbConnector;
import com.ralrilio.manager.poi.PoiManager;
import com.ralrilio.manager.traffi.TraffiManager;
import com.ralrilio.userinterface.main.MainActivity;
import com.ralrilio.userinterface.map.MainMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * J11: the POI list of MainActivity's POI tab: categories two levels deep in their order, the
 * POI-list advert, the POIs of a category nearest first with their distances, the cumulative row
 * of a category that lists its whole subtree, back navigation, and a POI's actions.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiListJobsTest {

    private static final long TIMEOUT_MS = 10000;

    /** The user stands about 111 m from "Benzinkút Váci út". */
    private static final double USER_LAT = 47.528;
    private static final double USER_LNG = 19.069;

    private static final List<String> TOP = Arrays.asList(
            "category Tankolás", "advert 5 Ft/l kedvezmény", "category Szerviz");
    private static final List<String> FUEL = Arrays.asList(
            "cumulative", "category Benzinkút", "category Elektromos töltő");

    @Before
    public void setUp() {
        // The bundled database is copied again on first use; cached app data of an earlier test
        // of this class (static singletons) is dropped.
        DbConnector.forceClose();
        new File(DbConnector.DATABASE_PATH).delete();
        TraffiManager.getInstance().clearCache();
        TraffiManager.getInstance().updateLocation(null);
        PoiManager.getInstance().clearCache();
        PoiManager.getInstance().updateLocation(null);
        PoiManager.getInstance().clearSelectedPoiToShowOnMap();
        AdvertManager.getInstance().cleanAdvertCache();
        Config.currentLocation = null;

        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void categoriesLeadToThePoisOfACategoryNearestFirst() {
        MainActivity activity = startPoiTabWithAFix();
        ListView list = poiList(activity);
        waitUntil(() -> TOP.equals(rows(list)));
        assertEquals(activity.getString(R.string.tab_poi), screenTitle(activity));

        tap(list, 0);
        waitUntil(() -> FUEL.equals(rows(list)));
        assertEquals("Tankolás", screenTitle(activity));

        tap(list, 1);
        waitUntil(() -> rows(list).size() == 2);
        assertEquals(Arrays.asList("poi Benzinkút Váci út 111 m", "poi Benzinkút Könyves Kálmán körút 5.3 km"),
                rows(list));
        assertEquals("Benzinkút", screenTitle(activity));

        // Back goes up one level.
        activity.onBackPressed();
        waitUntil(() -> FUEL.equals(rows(list)));
        assertEquals("Tankolás", screenTitle(activity));
    }

    @Test
    public void cumulativeRowListsTheWholeSubtreeAndBackReturnsStepByStep() {
        MainActivity activity = startPoiTabWithAFix();
        ListView list = poiList(activity);
        waitUntil(() -> TOP.equals(rows(list)));
        tap(list, 0);
        waitUntil(() -> FUEL.equals(rows(list)));

        // Category 1 and its subcategories 3 and 4, also the POI that is not shown on the map.
        tap(list, 0);
        List<String> subtree = Arrays.asList("poi Benzinkút Váci út 111 m", "poi Töltőpont Széll Kálmán tér 4 km",
                "poi Töltőpont Kálvin tér 4.3 km", "poi Benzinkút Könyves Kálmán körút 5.3 km");
        waitUntil(() -> subtree.equals(rows(list)));
        assertEquals("Tankolás", screenTitle(activity));

        // The first back leaves the cumulative view for the category, the second goes to the top.
        activity.onBackPressed();
        waitUntil(() -> FUEL.equals(rows(list)));
        activity.onBackPressed();
        waitUntil(() -> TOP.equals(rows(list)));
        assertEquals(activity.getString(R.string.tab_poi), screenTitle(activity));
    }

    @Test
    public void aTappedPoiOffersCallWebAndMap() {
        MainActivity activity = startPoiTabWithAFix();
        ListView list = poiList(activity);
        waitUntil(() -> TOP.equals(rows(list)));
        tap(list, 0);
        waitUntil(() -> FUEL.equals(rows(list)));
        tap(list, 1);
        waitUntil(() -> rows(list).size() == 2);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.poi_item_poi_actions_container).getVisibility());
        list.performItemClick(row, 0, 0);
        idle();
        assertEquals(View.VISIBLE, row.findViewById(R.id.poi_item_poi_actions_container).getVisibility());

        row.findViewById(R.id.poi_item_poi_action_call).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+36 1 000 0001", dial.getDataString());

        row.findViewById(R.id.poi_item_poi_action_web).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com/petrol/1", web.getDataString());

        // The map under the POI tab, zoomed to the POI, with its marker's window open.
        row.findViewById(R.id.poi_item_poi_action_map).performClick();
        idle();
        assertTrue(activity.findViewById(R.id.main_tab_poi).isSelected());
        MainMapFragment mapFragment = (MainMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_content_fragment_container);
        GoogleMap map = mapOf(mapFragment);
        assertEquals(new LatLng(47.5290, 19.0690), map.getCameraPosition().target);
        waitUntil(() -> {
            Marker marker = marker(map, "Benzinkút Váci út");
            return marker != null && marker.isInfoWindowShown();
        });
    }

    // Helpers

    /** MainActivity with a GPS fix near the POIs, then the POI tab. */
    private MainActivity startPoiTabWithAFix() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        simulateLocation(activity, USER_LAT, USER_LNG);
        activity.findViewById(R.id.main_tab_poi).performClick();
        idle();
        return activity;
    }

    private static ListView poiList(MainActivity activity) {
        PoiListFragment fragment = (PoiListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_content_fragment_container);
        return (ListView) fragment.getView().findViewById(R.id.poi_list);
    }

    /** Each row the list's adapter makes, as the user reads it. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        if (adapter == null || list.getVisibility() != View.VISIBLE) {
            return rows;
        }
        for (int position = 0; position < adapter.getCount(); position++) {
            rows.add(describe(adapter.getView(position, null, list)));
        }
        return rows;
    }

    private static String describe(View row) {
        if (row.findViewById(R.id.poi_item_cumulative_container).getVisibility() == View.VISIBLE) {
            return "cumulative";
        }
        if (row.findViewById(R.id.poi_item_category_container).getVisibility() == View.VISIBLE) {
            return "category " + text(row, R.id.poi_item_category_title);
        }
        if (row.findViewById(R.id.poi_item_poi_container).getVisibility() == View.VISIBLE) {
            String distance = row.findViewById(R.id.poi_item_poi_distance).getVisibility() == View.VISIBLE
                    ? " " + text(row, R.id.poi_item_poi_distance) + " " + text(row, R.id.poi_item_poi_distance_unit)
                    : "";
            return "poi " + text(row, R.id.poi_item_poi_title) + distance;
        }
        if (row.findViewById(R.id.poi_item_advert_container).getVisibility() == View.VISIBLE) {
            WebView webView = (WebView) row.findViewById(R.id.poi_item_advert_webview);
            String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
            return html.contains("5 Ft/l kedvezmény") ? "advert 5 Ft/l kedvezmény" : "advert " + html;
        }
        return "nothing";
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String screenTitle(MainActivity activity) {
        return text(activity.getSupportActionBar().getCustomView(), R.id.actionbar_title);
    }

    /** A tap on the row at the position, as shown on the screen. */
    private static void tap(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        idle();
    }

    private GoogleMap mapOf(MainMapFragment fragment) {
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

    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Hands a GPS fix to the platform's LocationManager of the given screen (under Robolectric each
     * context has its own LocationManager with its own listeners).
     */
    private static void simulateLocation(Context screen, double lat, double lng) {
        // Later than the previous fix by more than the one-second update interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background tasks post their results there. */
    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + TIMEOUT_MS + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
