/*
 * Stateless static queries of the device's screen, manufacturer, lock screen and rotation setting,
 * plus a helper that opens a link in another app.
 */
package com.calvezo.util;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Device and system queries.
 */
public final class AndroidUtils {

    private static final String TAG = Log.makeLogTag(AndroidUtils.class);

    private AndroidUtils() {
    }

    /**
     * Tablet-like screen: screen size large or extra large (the rule ScreenHelper uses too).
     */
    public static boolean isTabletDevice(final Context context) {
        // The size values are ordered small, normal, large, xlarge, so one comparison takes in
        // both large and xlarge; an undefined size counts as not a tablet.
        final int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isMobileDevice(final Context context) {
        return !isTabletDevice(context);
    }

    /**
     * Opens the url in a browser; an empty url or one nothing can open is only logged.
     */
    public static void openLink(final Context context, final String url) {
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "Cannot open empty link.");
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed when the context is not an activity, such as the application context, because
        // starting an activity from such a context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Cannot open link: " + url, e);
        }
    }

    public static boolean isBlackberry() {
        // Case-insensitive substring match; a null manufacturer gives false.
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("blackberry");
    }

    public static boolean isLockScreenPresented(final Context context) {
        final KeyguardManager keyguardManager =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as no lock screen.
        return keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode();
    }

    public static boolean isDisplayAutoRotateEnabled(final ContentResolver resolver) {
        // A missing setting reads as 0, so only an explicit 1 means auto-rotate is on.
        return Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }
}
