/*
 * Caches whether the device is a tablet and the display's pixel size, all taken from one
 * construction, then answers screen questions from static fields anywhere in the app.
 */
package com.calvezo.app;

import android.content.Context;
import android.util.DisplayMetrics;

import com.calvezo.util.AndroidUtils;

/**
 * Screen facts read once at process start. The constructor stores them statically, so it must run
 * before any of the static queries.
 */
public class ScreenHelper {

    /**
     * Shorter screen side, in pixels, below which a device counts as a low-screen device.
     */
    private static final int LOW_SCREEN_PIXELS = 480;

    /**
     * Only the constructor writes these. Until it runs they keep Java defaults, so isLargeScreen
     * is false, getScreenResolution gives "0x0" and isLowScreenDevice is true.
     */
    private static boolean mLargeScreen;
    private static int mWidth;
    private static int mHeight;

    public ScreenHelper(Context context) {
        mLargeScreen = AndroidUtils.isTabletDevice(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;
    }

    /**
     * Tablet-like screen, the same as AndroidUtils.isTabletDevice.
     */
    public static boolean isLargeScreen() {
        return mLargeScreen;
    }

    /**
     * Big enough to show the player beside the channel list; the same screens as isLargeScreen.
     */
    public static boolean isBig() {
        return mLargeScreen;
    }

    public static boolean isLowScreenDevice() {
        // Uses the shorter side, so rotation doesn't change the answer: 800x480 gives 480, which
        // is not low; 480x320 gives 320, which is low.
        return Math.min(mWidth, mHeight) < LOW_SCREEN_PIXELS;
    }

    /**
     * For example "1920x1080".
     */
    public static String getScreenResolution() {
        return mWidth + "x" + mHeight;
    }
}
