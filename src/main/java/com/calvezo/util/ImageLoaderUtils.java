/*
 * Returns Universal Image Loader's process-wide singleton, initializing it on the first call with
 * memory and disk caching as the default display options; later calls return it unchanged.
 */
package com.calvezo.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The shared Universal Image Loader, set up on first use.
 */
public final class ImageLoaderUtils {

    private ImageLoaderUtils() {
    }

    /**
     * Synchronized so that two first callers cannot both see the loader uninitialized and both run
     * init.
     */
    public static synchronized ImageLoader getInstance(final Context context) {
        final ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            final DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            // Only the application context goes into the configuration, so the shared loader does
            // not keep the caller's context.
            imageLoader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(options)
                    .build());
        }
        return imageLoader;
    }
}
