/*
 * Stand-in for Google Play services' com.google.android.gms.maps.Projection (not served by any
 * registry we reach): turns the camera and the size of the map view into the area the map shows.
 * Like the real map it uses the Web Mercator projection, with a world 256 dp wide at zoom 0 that
 * doubles with each zoom level. Tilt and bearing are left out: the visible region is the
 * rectangle the map view covers when looking straight down, north up.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    /** Width of the world at zoom 0, in dp. */
    static final double WORLD_SIZE_DP = 256.0;

    private static final double MAX_LATITUDE = 85.05112878;

    private final VisibleRegion mVisibleRegion;

    Projection(CameraPosition camera, int widthPx, int heightPx, float density) {
        double worldSizeDp = WORLD_SIZE_DP * Math.pow(2.0, camera.zoom);
        // Half the view, as a share of the world's width.
        double halfWidth = widthPx / density / 2.0 / worldSizeDp;
        double halfHeight = heightPx / density / 2.0 / worldSizeDp;
        double centerX = worldX(camera.target.longitude);
        double centerY = worldY(camera.target.latitude);

        double south = latitude(Math.min(1.0, centerY + halfHeight));
        double north = latitude(Math.max(0.0, centerY - halfHeight));
        double west;
        double east;
        if (halfWidth >= 0.5) {
            west = -180.0;
            east = Math.nextDown(180.0);
        } else {
            west = longitude(centerX - halfWidth);
            east = longitude(centerX + halfWidth);
        }
        mVisibleRegion = new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    public VisibleRegion getVisibleRegion() {
        return mVisibleRegion;
    }

    /** Longitude as a share of the world's width, 0 at -180 to 1 at 180. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a share of the world's height, 0 at the top (north) to 1 at the bottom. */
    static double worldY(double latitude) {
        double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(clamped));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(2.0 * Math.atan(Math.exp((0.5 - worldY) * 2.0 * Math.PI)) - Math.PI / 2.0);
    }
}
