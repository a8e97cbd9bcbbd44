/*
 * Each method forwards to android.util.Log at the same level; the overloads without a tag use
 * DEFAULT_TAG.
 */
package com.calvezo.util;

/**
 * Thin wrapper around {@link android.util.Log} with tag helpers.
 */
public final class Log {

    /**
     * Tag used by the one-argument methods.
     */
    private static final String DEFAULT_TAG = "CalveZo";

    /**
     * Longest tag android.util.Log accepts on older platforms.
     */
    private static final int MAX_TAG_LENGTH = 23;

    private Log() {
    }

    /**
     * Cuts the simple name to 23 characters: PlayerBroadcastReceiver, exactly 23, stays whole,
     * while longer names lose their tail.
     */
    public static String makeLogTag(final Class<?> cls) {
        final String name = cls.getSimpleName();
        return name.length() > MAX_TAG_LENGTH ? name.substring(0, MAX_TAG_LENGTH) : name;
    }

    public static void v(final String tag, final String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(final String msg) {
        android.util.Log.d(DEFAULT_TAG, msg);
    }

    public static void d(final String tag, final String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(final String tag, final String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(final String tag, final String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(final String tag, final String msg, final Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(final String tag, final String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(final String tag, final String msg, final Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    public static void wtf(final Throwable tr) {
        android.util.Log.wtf(DEFAULT_TAG, tr);
    }

    public static void wtf(final String tag, final Throwable tr) {
        android.util.Log.wtf(tag, tr);
    }
}
