/*
 * Stateless helpers for the player: time formatting for display and a screen check read from the
 * current configuration.
 */
package com.calvezo.player.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Player helpers.
 */
public final class PlayerUtils {

    private PlayerUtils() {
    }

    /**
     * Formats milliseconds as H:MM:SS, or MM:SS under an hour.
     */
    public static String toTime(long millis) {
        // Negative input counts as 0, and integer division drops the milliseconds: 3,725,999 ms
        // gives 3725 s, that is 1 h, 2 min and 5 s, printed as 1:02:05; 65,000 ms prints as 01:05.
        final long seconds = Math.max(0, millis) / 1000;
        final long hours = seconds / 3600;
        final long minutes = (seconds / 60) % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds % 60);
    }

    /**
     * True for low density or small screens.
     */
    public static boolean isLowScreen(Context context) {
        final Configuration configuration = context.getResources().getConfiguration();
        // The mask keeps only the size bits of screenLayout.
        final int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return context.getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_LOW
                || size == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }
}
