package com.ralrilio.userinterface.traffi;

import static com.ralrilio.AppTestSupport.idle;
import static com.ralrilio.AppTestSupport.mapOf;
import static com.ralrilio.AppTestSupport.marker;
import static com.ralrilio.AppTestSupport.resetAppWithLocationOn;
import static com.ralrilio.AppTestSupport.simulateLocation;
import static com.ralrilio.AppTestSupport.startMainActivity;
import static com.ralrilio.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.ralrilio.R;
import com.ralrilio.userinterface.main.MainActivity;
import com.ralrilio.userinterface.map.MainMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The camera list of MainActivity's traffi tab, nearest first, with its distances in m or km
 * (DistanceCalculator), the advert rows (a polygon advert only where the user is inside its
 * polygon) and the count badge on the tab; a row tap shows the camera on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class TraffiListJobsTest {

    private static final String FIX = "Budapest, Váci út 80";
    private static final String FIX_2 = "Budapest, Üllői út 200";
    private static final String HUGO = "Budapest, Hungária körút";
    private static final String POLICE = "Budapest, Andrássy út";
    private static final String USER_REPORT = "Budapest, Margit híd";

    /** Text of the type 4 advert, whose polygon spans 47.485..47.52 N, 19.03..19.08 E. */
    private static final String POLYGON_ADVERT = "Parkolás a belvárosban";
    /** Text of the type 1 advert. */
    private static final String LIST_ADVERT = "Gumicsere -10%";

    @Before
    public void setUp() {
        resetAppWithLocationOn();
    }

    @Test
    public void listShowsTheCamerasNearestFirstWithDistancesAdvertsAndTheTabCount() {
        MainActivity activity = startMainActivity();
        activity.findViewById(R.id.main_tab_traffi).performClick();
        ListView list = traffiList(activity);
        waitUntil(() -> rowCount(list) == 7);

        // Inside the polygon of the type 4 advert.
        simulateLocation(activity, 47.515, 19.035);
        waitUntil(() -> rowCount(list) == 7 && USER_REPORT.equals(title(row(list, 0))));

        assertCamera(row(list, 0), USER_REPORT, "870", "m", true);
        assertCamera(row(list, 1), POLICE, "2.3", "km", true);
        assertAdvert(row(list, 2), POLYGON_ADVERT);
        assertAdvert(row(list, 3), LIST_ADVERT);
        assertCamera(row(list, 4), FIX, "3", "km", true);
        assertCamera(row(list, 5), HUGO, "4.8", "km", true);
        // Beyond the 5 km alarm distance: whole kilometres, title not highlighted.
        assertCamera(row(list, 6), FIX_2, "11", "km", false);

        // The tab counts the cameras within the alarm distance.
        TextView count = (TextView) activity.findViewById(R.id.tab_traffi_count_text);
        waitUntil(() -> "4".equals(count.getText().toString()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_traffi_count).getVisibility());

        // A tap on a camera shows it on the map tab with its info window open.
        list.performItemClick(row(list, 0), 0, 0);
        idle();
        assertTrue(activity.findViewById(R.id.main_tab_map).isSelected());
        GoogleMap map = mapOf((MainMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_content_fragment_container));
        waitUntil(() -> marker(map, USER_REPORT) != null && marker(map, USER_REPORT).isInfoWindowShown());
        assertEquals(new LatLng(47.5143, 19.0465), map.getCameraPosition().target);
    }

    @Test
    public void withoutAFixNoDistanceShowsAndOutsideThePolygonItsAdvertStaysHidden() {
        MainActivity activity = startMainActivity();
        activity.findViewById(R.id.main_tab_traffi).performClick();
        ListView list = traffiList(activity);
        waitUntil(() -> rowCount(list) == 7);

        // No location yet: every distance is hidden, and so is the polygon advert; the plain list
        // advert shows.
        for (int position : new int[] {0, 1, 4, 5, 6}) {
            View row = row(list, position);
            assertEquals(View.INVISIBLE, row.findViewById(R.id.traffi_item_distance).getVisibility());
            assertEquals(View.INVISIBLE, row.findViewById(R.id.traffi_item_distance_unit).getVisibility());
        }
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.traffi_item_advert_container).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.traffi_item_traffi_container).getVisibility());
        assertAdvert(row(list, 3), LIST_ADVERT);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tab_traffi_count).getVisibility());

        // At Üllői út 200, outside the polygon.
        simulateLocation(activity, 47.4607, 19.1540);
        waitUntil(() -> FIX_2.equals(title(row(list, 0))));
        assertCamera(row(list, 0), FIX_2, "0", "m", true);
        assertCamera(row(list, 1), HUGO, "6.3", "km", false);
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.traffi_item_advert_container).getVisibility());
        assertAdvert(row(list, 3), LIST_ADVERT);
        // 10.06 km: whole kilometres from 10 km on.
        assertCamera(row(list, 5), USER_REPORT, "10", "km", false);
    }

    // Helpers

    private static void assertCamera(View row, String title, String distance, String unit, boolean nearUser) {
        assertEquals(View.VISIBLE, row.findViewById(R.id.traffi_item_traffi_container).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.traffi_item_advert_container).getVisibility());
        assertEquals(title, title(row));
        TextView distanceView = (TextView) row.findViewById(R.id.traffi_item_distance);
        TextView unitView = (TextView) row.findViewById(R.id.traffi_item_distance_unit);
        assertEquals(title, distance + " " + unit, distanceView.getText() + " " + unitView.getText());
        assertEquals(View.VISIBLE, distanceView.getVisibility());
        assertEquals(View.VISIBLE, unitView.getVisibility());
        int colour = row.getContext().getResources().getColor(
                nearUser ? R.color.traffi_list_title_near_user : R.color.traffi_list_title_default);
        assertEquals(title, colour, ((TextView) row.findViewById(R.id.traffi_item_title)).getCurrentTextColor());
    }

    private static void assertAdvert(View row, String advertText) {
        assertEquals(View.GONE, row.findViewById(R.id.traffi_item_traffi_container).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.traffi_item_advert_container).getVisibility());
        View webView = row.findViewById(R.id.traffi_item_advert_webview);
        String html = shadowOf((android.webkit.WebView) webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains(advertText));
    }

    private static ListView traffiList(MainActivity activity) {
        idle();
        TraffiListFragment fragment = (TraffiListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_content_fragment_container);
        return (ListView) fragment.getView().findViewById(R.id.traffi_list);
    }

    private static int rowCount(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /** The row the list's adapter makes for the position, as the list shows it. */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.traffi_item_title)).getText().toString();
    }
}
