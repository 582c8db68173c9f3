package com.ralrilio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The polygon check of a geo advert (type 4), which picks the advert of a traffi list row: the
 * polygon text as the database holds it (a JSON list of "lat,lng") and whether the user's position
 * lies inside it (PolyUtil.containsLocation).
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertRulesTest {

    @Test
    public void aPointIsInsideOnlyWithinThePolygonsEdgesNotJustItsBounds() {
        // A U shape open to the north: two arms joined at the south.
        Advert advert = advertWithPolygon("[\"47.60,19.00\",\"47.60,19.10\",\"47.55,19.10\",\"47.55,19.20\","
                + "\"47.60,19.20\",\"47.60,19.30\",\"47.50,19.30\",\"47.50,19.00\"]");

        assertTrue(advert.containsLocation(new LatLng(47.58, 19.05)));
        assertTrue(advert.containsLocation(new LatLng(47.58, 19.25)));
        assertTrue(advert.containsLocation(new LatLng(47.52, 19.15)));
        // In the notch between the arms, inside the bounds but outside the polygon.
        assertFalse(advert.containsLocation(new LatLng(47.58, 19.15)));
        // Beyond each side.
        assertFalse(advert.containsLocation(new LatLng(47.65, 19.05)));
        assertFalse(advert.containsLocation(new LatLng(47.45, 19.05)));
        assertFalse(advert.containsLocation(new LatLng(47.58, 18.95)));
        assertFalse(advert.containsLocation(new LatLng(47.58, 19.35)));
    }

    @Test
    public void aPointStraightNorthOfAVertexIsCountedOnce() {
        // A diamond: the centre lies on the meridian through the north and south corners.
        Advert advert = advertWithPolygon("[\"47.6,19.0\",\"47.5,19.1\",\"47.4,19.0\",\"47.5,18.9\"]");

        assertTrue(advert.containsLocation(new LatLng(47.5, 19.0)));
        assertFalse(advert.containsLocation(new LatLng(47.7, 19.0)));
        assertFalse(advert.containsLocation(new LatLng(47.3, 19.0)));
    }

    @Test
    public void unreadableCornersAreSkippedAndAPolygonWithoutCornersContainsNothing() {
        Advert advert = advertWithPolygon("[\"47.52,19.03\",\"\",\"47.52\",\"1,2,3\",\"north,east\","
                + "\"47.52,19.08\",\"47.485,19.08\",\"47.485,19.03\"]");
        assertEquals(4, advert.getPolygonLocations().size());
        assertTrue(advert.containsLocation(new LatLng(47.5, 19.05)));

        for (String polygon : new String[] {null, "", "[]", "not json", "{\"lat\":47.5}"}) {
            Advert noPolygon = advertWithPolygon(polygon);
            assertFalse(polygon, noPolygon.containsLocation(new LatLng(47.5, 19.05)));
            assertTrue(polygon, noPolygon.getPolygonLocations().isEmpty());
        }
    }

    private static Advert advertWithPolygon(String polygon) {
        Advert advert = new Advert();
        advert.type = Advert.ADVERT_TYPE_TRAFFI_GEO;
        advert.polygon = polygon;
        return advert;
    }
}
