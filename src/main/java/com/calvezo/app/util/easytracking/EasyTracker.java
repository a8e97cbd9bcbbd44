/*
 * A process-wide singleton that turns activity, event and retain calls into one-line log entries.
 * setContext enables it and reads the app name from a string resource. Custom variables set with
 * setCustomVar are added to every hit sent afterwards.
 */
package com.calvezo.app.util.easytracking;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import com.calvezo.util.Log;

/**
 * Analytics tracker. No analytics service is reachable, so each hit, with the custom variables
 * set so far, is handed to the log. Hits are dropped until a context is set.
 */
public class EasyTracker {

    /**
     * Log tag for every hit.
     */
    private static final String TAG = Log.makeLogTag(EasyTracker.class);
    /**
     * Created lazily by getTracker and never reset.
     */
    private static EasyTracker mInstance;

    /**
     * Keyed by variable index, so setting the same index again replaces the earlier value.
     */
    private final SparseArray<String> mCustomVars = new SparseArray<String>();
    /**
     * Null when the app has no string named "app_name", and then hits print "null".
     */
    private String mAppName;
    /**
     * False until setContext receives a non-null context; a later null context turns tracking off
     * again.
     */
    private boolean mEnabled;

    /**
     * Synchronized, so two threads calling it first still share one instance.
     */
    public static synchronized EasyTracker getTracker() {
        if (mInstance == null) {
            mInstance = new EasyTracker();
        }
        return mInstance;
    }

    public void setContext(Context context, TrackerParameterLoader loader) {
        // The loader must be non-null even when the context is null.
        mAppName = loader.getString("app_name");
        mEnabled = context != null;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * The scope is kept with the variable: 1 visitor, 2 session, 3 page.
     */
    public void setCustomVar(int index, String name, String value, int scope) {
        // For example setCustomVar(1, "user", "premium", 1) stores "user=premium (scope 1)" under
        // index 1.
        mCustomVars.put(index, name + "=" + value + " (scope " + scope + ")");
    }

    public void trackActivityStart(Activity activity) {
        send("activity start " + activity.getClass().getSimpleName());
    }

    public void trackActivityStop(Activity activity) {
        send("activity stop " + activity.getClass().getSimpleName());
    }

    public void trackActivityRetainNonConfigurationInstance() {
        send("activity retained");
    }

    public void trackEvent(String category, String action, String label, int value) {
        send("event " + category + "/" + action + "/" + label + " = " + value);
    }

    private void send(String hit) {
        // Hits sent while disabled are dropped, not queued.
        if (mEnabled) {
            Log.d(TAG, mAppName + " hit: " + hit + " " + mCustomVars);
        }
    }
}
