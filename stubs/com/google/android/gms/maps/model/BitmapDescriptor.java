/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (not
 * served by any registry we reach): a marker image, given as a drawable resource or a bitmap. A
 * resource is decoded when a marker takes it, as the real map does, so it must be a bitmap image.
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

    private final int mResourceId;
    private final Bitmap mBitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        mResourceId = resourceId;
        mBitmap = bitmap;
    }

    /**
     * @throws Resources.NotFoundException when the resource does not exist.
     * @throws IllegalArgumentException when the resource is not a bitmap image.
     */
    Bitmap decode(Resources resources) {
        if (mBitmap != null) {
            return mBitmap;
        }

        Bitmap bitmap = BitmapFactory.decodeResource(resources, mResourceId);
        if (bitmap == null) {
            throw new IllegalArgumentException("Failed to decode image. The provided image must be a Bitmap.");
        }
        return bitmap;
    }
}
