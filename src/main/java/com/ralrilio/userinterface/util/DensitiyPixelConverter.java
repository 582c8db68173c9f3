package com.ralrilio.userinterface.util;

import android.content.Context;

/**
 * Converts between density independent pixels (dp) and screen pixels, rounding to whole pixels.
 */
public class DensitiyPixelConverter {

    public static int toPixel(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    public static int toDp(Context context, int pixel) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(pixel / density);
    }
}
