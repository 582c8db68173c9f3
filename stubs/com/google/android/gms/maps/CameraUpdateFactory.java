/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdateFactory (not served by
 * any registry we reach): makes camera moves.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float density) {
                return cameraPosition;
            }
        };
    }

    /** Centres on the point at the zoom; tilt and bearing stay. */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float density) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        };
    }

    /**
     * Centres on the bounds with the largest zoom at which they fit into a view of the given size
     * (px) less the padding (px) on each side; tilt and bearing become 0.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float density) {
                double availableWidthDp = (width - 2.0 * padding) / density;
                double availableHeightDp = (height - 2.0 * padding) / density;
                if (availableWidthDp <= 0 || availableHeightDp <= 0) {
                    throw new IllegalStateException("View size is too small after padding is applied.");
                }

                double westX = Projection.worldX(bounds.southwest.longitude);
                double spanX = Projection.worldX(bounds.northeast.longitude) - westX;
                if (spanX < 0) {
                    // The bounds cross the 180th meridian.
                    spanX += 1.0;
                }
                double northY = Projection.worldY(bounds.northeast.latitude);
                double southY = Projection.worldY(bounds.southwest.latitude);
                double spanY = southY - northY;

                double zoom = Math.min(
                        log2(availableWidthDp / (Projection.WORLD_SIZE_DP * spanX)),
                        log2(availableHeightDp / (Projection.WORLD_SIZE_DP * spanY)));
                LatLng center = new LatLng(
                        Projection.latitude((northY + southY) / 2.0),
                        Projection.longitude(westX + spanX / 2.0));

                return new CameraPosition(center, (float) zoom, 0f, 0f);
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
