package com.ralrilio.userinterface.util;

import com.ralrilio.RalriLio;

/**
 * Pixel sizes of the bitmaps used as map markers.
 */
public class MarkerSizer {

    /**
     * POI pictograms are shown at 32 x 32 dp.
     */
    private static final int POI_MARKER_SIZE_IN_DP = 32;

    public static class MarkerDimension {
        public int width;
        public int height;

        public MarkerDimension(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The size a POI pictogram is scaled to fit into, in pixels of the current screen.
     */
    public static MarkerDimension getMarkerDimensionForPoi() {
        int sizeInPixel = DensitiyPixelConverter.toPixel(RalriLio.getAppContext(), POI_MARKER_SIZE_IN_DP);
        return new MarkerDimension(sizeInPixel, sizeInPixel);
    }
}
