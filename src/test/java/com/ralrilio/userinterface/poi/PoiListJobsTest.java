/*
 * Opens MainActivity, gives it a GPS fix near the POIs, switches to the POI tab and then reads the
 * list back through its adapter. rows turns each adapter row into one string through describe,
 * which names the first of the row's containers that is visible. tap clicks an adapter-made row
 * and then idles, and every check of the list polls with waitUntil because categories, adverts and
 * POIs load asynchronously. Some tests change the ads tables directly through DbConnector and then
 * clear the AdvertManager cache so the list reads the changed rows.
 */
package com.ralrilio.userinterface.poi;

import static com.ralrilio.AppTestSupport.idle;
import static com.ralrilio.AppTestSupport.mapOf;
import static com.ralrilio.AppTestSupport.marker;
import static com.ralrilio.AppTestSupport.resetAppWithLocationOn;
import static com.ralrilio.AppTestSupport.simulateLocation;
import static com.ralrilio.AppTestSupport.text;
import static com.ralrilio.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ralrilio.R;
import com.ralrilio.manager.advert.AdvertManager;
import com.ralrilio.manager.database.DbConnector;
import com.ralrilio.userinterface.main.MainActivity;
import com.ralrilio.userinterface.map.MainMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The POI list of MainActivity's POI tab: categories two levels deep in their order, the
 * POI-list adverts of each category at their rows and in their shape, the POIs of a category
 * nearest first with their distances, the cumulative row of a category that lists its whole
 * subtree, back navigation, and a POI's actions.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiListJobsTest {

    /** The user stands about 111 m from "Benzinkút Váci út". */
    private static final double USER_LAT = 47.528;
    private static final double USER_LNG = 19.069;

    /**
     * Rows at the top level, with the POI-list advert at row 1 between the two categories.
     */
    private static final List<String> TOP = Arrays.asList(
            "category Tankolás", "advert 5 Ft/l kedvezmény", "category Szerviz");
    /**
     * Rows inside "Tankolás": the cumulative row comes first, then the subcategories.
     */
    private static final List<String> FUEL = Arrays.asList(
            "cumulative", "category Benzinkút", "category Elektromos töltő");

    @Before
    public void setUp() {
        // Each test starts from a reset app with location on, so list state from another test does
        // not carry over.
        resetAppWithLocationOn();
    }

    @Test
    public void categoriesLeadToThePoisOfACategoryNearestFirst() {
        MainActivity activity = startPoiTabWithAFix();
        ListView list = poiList(activity);
        waitUntil(() -> TOP.equals(rows(list)));
        // At the top level the title is the tab's name, and inside a category it is that
        // category's name.
        assertEquals(activity.getString(R.string.tab_poi), screenTitle(activity));

        tap(list, 0);
        waitUntil(() -> FUEL.equals(rows(list)));
        assertEquals("Tankolás", screenTitle(activity));

        // Position 1 is "category Benzinkút", because position 0 is the cumulative row.
        tap(list, 1);
        waitUntil(() -> rows(list).size() == 2);
        // POIs are sorted nearest first. 111 m is shown in metres, while 5.3 km is shown in
        // kilometres with one decimal.
        assertEquals(Arrays.asList("poi Benzinkút Váci út 111 m", "poi Benzinkút Könyves Kálmán körút 5.3 km"),
                rows(list));
        assertEquals("Benzinkút", screenTitle(activity));

        // Back goes up one level.
        activity.onBackPressed();
        waitUntil(() -> FUEL.equals(rows(list)));
        assertEquals("Tankolás", screenTitle(activity));
    }

    @Test
    public void aCategoryGetsItsAdvertAtItsRowWhileAnotherCategoryHasOneAtAnEarlierRow() {
        MainActivity activity = startPoiTabWithAFix();
        ListView list = poiList(activity);
        waitUntil(() -> TOP.equals(rows(list)));
        // The top list's advert stays at row 1; the fuel advert is also placed at row 2 of "Tankolás".
        DbConnector.open().execSQL("INSERT INTO ads_spots (adId, android, type, \"row\", categoryId) VALUES (?, ?, ?, ?, ?)",
                new Object[] {2, 1, 2, 2, 1});
        // The connection is closed and the advert cache cleared so that opening the category reads
        // the new spot rather than cached adverts.
        DbConnector.close();
        AdvertManager.getInstance().cleanAdvertCache();

        tap(list, 0);

        waitUntil(() -> Arrays.asList("cumulative", "category Benzinkút", "advert 5 Ft/l kedvezmény",
                "category Elektromos töltő").equals(rows(list)));
    }

    @Test
    public void aListAdvertTallerThanWideKeepsItsShape() {
        // Advert 2 becomes 320 x 640. The cache is cleared before the activity starts so the list
        // builds the advert from the changed row.
        DbConnector.open().execSQL("UPDATE ads SET height = ? WHERE id = ?", new Object[] {640, 2});
        DbConnector.close();
        AdvertManager.getInstance().cleanAdvertCache();
        MainActivity activity = startPoiTabWithAFix();
        ListView list = poiList(activity);
        waitUntil(() -> TOP.equals(rows(list)));

        // The advert is 320 x 640, so its view is twice as high as wide.
        ViewGroup.LayoutParams size = list.getAdapter().getView(1, null, list)
                .findViewById(R.id.poi_item_advert_webview).getLayoutParams();
        // Row 1 of TOP is the advert. Its WebView's layout height must be twice its width,
        // following the advert's stored proportions.
        assertEquals(2 * size.width, size.height);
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
        // The subtree mixes POIs from both subcategories in one distance order, including Kálvin
        // tér, which the map leaves out.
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

        // The same view instance made by the adapter is clicked and then inspected, so the actions
        // toggle on the view passed to the click.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.poi_item_poi_actions_container).getVisibility());
        list.performItemClick(row, 0, 0);
        idle();
        assertEquals(View.VISIBLE, row.findViewById(R.id.poi_item_poi_actions_container).getVisibility());

        // The call action dials the POI's stored number with ACTION_DIAL.
        row.findViewById(R.id.poi_item_poi_action_call).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+36 1 000 0001", dial.getDataString());

        row.findViewById(R.id.poi_item_poi_action_web).performClick();
        // The web action starts a chooser, and the ACTION_VIEW intent with the POI's address sits
        // in its EXTRA_INTENT.
        Intent web = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com/petrol/1", web.getDataString());

        // The map under the POI tab, zoomed to the POI, with its marker's window open.
        row.findViewById(R.id.poi_item_poi_action_map).performClick();
        idle();
        // The POI tab stays selected while the content container shows the map.
        assertTrue(activity.findViewById(R.id.main_tab_poi).isSelected());
        MainMapFragment mapFragment = (MainMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_content_fragment_container);
        GoogleMap map = mapOf(mapFragment);
        // The camera is moved exactly onto the POI's stored position.
        assertEquals(new LatLng(47.5290, 19.0690), map.getCameraPosition().target);
        // The marker may be added after the camera move, so this polls until it exists and its
        // info window is open.
        waitUntil(() -> {
            Marker marker = marker(map, "Benzinkút Váci út");
            return marker != null && marker.isInfoWindowShown();
        });
    }

    // Helpers

    /** MainActivity with a GPS fix near the POIs, then the POI tab. */
    private MainActivity startPoiTabWithAFix() {
        // The first idle lets startup work finish. The fix comes before the tab tap, so the list
        // has a position to measure distances from when it loads.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        simulateLocation(activity, USER_LAT, USER_LNG);
        activity.findViewById(R.id.main_tab_poi).performClick();
        idle();
        return activity;
    }

    private static ListView poiList(MainActivity activity) {
        // The cast fails if the container holds another tab's fragment.
        PoiListFragment fragment = (PoiListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_content_fragment_container);
        return (ListView) fragment.getView().findViewById(R.id.poi_list);
    }

    /** Each row the list's adapter makes, as the user reads it. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // A missing adapter or a hidden list yields an empty list, which makes waitUntil keep
        // polling instead of failing on null.
        if (adapter == null || list.getVisibility() != View.VISIBLE) {
            return rows;
        }
        for (int position = 0; position < adapter.getCount(); position++) {
            // Each row is made fresh with a null convertView, so no recycled view carries state
            // from another position.
            rows.add(describe(adapter.getView(position, null, list)));
        }
        return rows;
    }

    private static String describe(View row) {
        // The containers are checked in this order, and the first visible one decides the row's
        // text. A row with none visible reads "nothing".
        if (row.findViewById(R.id.poi_item_cumulative_container).getVisibility() == View.VISIBLE) {
            return "cumulative";
        }
        if (row.findViewById(R.id.poi_item_category_container).getVisibility() == View.VISIBLE) {
            return "category " + text(row, R.id.poi_item_category_title);
        }
        if (row.findViewById(R.id.poi_item_poi_container).getVisibility() == View.VISIBLE) {
            // The distance is appended as value and unit only when its view is visible. Otherwise
            // the row is the title alone.
            String distance = row.findViewById(R.id.poi_item_poi_distance).getVisibility() == View.VISIBLE
                    ? " " + text(row, R.id.poi_item_poi_distance) + " " + text(row, R.id.poi_item_poi_distance_unit)
                    : "";
            return "poi " + text(row, R.id.poi_item_poi_title) + distance;
        }
        if (row.findViewById(R.id.poi_item_advert_container).getVisibility() == View.VISIBLE) {
            WebView webView = (WebView) row.findViewById(R.id.poi_item_advert_webview);
            String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
            // The known advert is shortened to its text so the expected lists stay readable. Any
            // other advert reports its whole HTML.
            return html.contains("5 Ft/l kedvezmény") ? "advert 5 Ft/l kedvezmény" : "advert " + html;
        }
        return "nothing";
    }

    private static String screenTitle(MainActivity activity) {
        return text(activity.getSupportActionBar().getCustomView(), R.id.actionbar_title);
    }

    /** A tap on the row at the position, as shown on the screen. */
    private static void tap(ListView list, int position) {
        // The row view comes from the adapter, and position doubles as the item id in the click.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        idle();
    }
}
