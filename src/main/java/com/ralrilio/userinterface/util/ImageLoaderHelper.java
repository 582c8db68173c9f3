package com.ralrilio.userinterface.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Universal Image Loader settings and disk cache access. ImageLoader must be initialized (done in
 * RalriLio.onCreate) before the cache methods are used.
 */
public class ImageLoaderHelper {

    /**
     * A new builder on each call, so callers can change it for their own use. Images are kept in
     * the memory and in the disk cache.
     */
    public static DisplayImageOptions.Builder getDefaultDisplayImageOptionsBuilder() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true);
    }

    public static boolean hasDiskCacheForUrl(String url) {
        File cachedFile = ImageLoader.getInstance().getDiskCache().get(url);
        return cachedFile != null && cachedFile.exists();
    }

    /**
     * Starts downloading the image in the background into the disk cache only, so it can be shown
     * later without network.
     */
    public static void downloadImageIntoDiskCache(String url) {
        DisplayImageOptions options = getDefaultDisplayImageOptionsBuilder()
                .cacheInMemory(false)
                .build();
        ImageLoader.getInstance().loadImage(url, options, null);
    }
}
