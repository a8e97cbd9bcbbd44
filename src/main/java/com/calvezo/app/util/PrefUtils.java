/*
 * Reads and writes boolean flags in the app's default shared preferences. Each call fetches the
 * preferences again, so no state is kept here.
 */
package com.calvezo.app.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Flags kept in the default shared preferences.
 */
public class PrefUtils {

    /**
     * Key under which the flag is stored.
     */
    private static final String PREF_DRAWER_LEARNED = "drawer_learned";

    /**
     * True once the user has opened the drawer.
     */
    public static boolean isDrawerLearned(Context context) {
        // False until setDrawerLearned(true) has run, including on a fresh install.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_DRAWER_LEARNED, false);
    }

    public static void setDrawerLearned(Context context, boolean learned) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_DRAWER_LEARNED, learned).apply();
    }
}
