/*
 * Looks up string resources by name for EasyTracker, so a parameter can be added by defining a
 * string resource without a generated R field.
 */
package com.calvezo.app.util.easytracking;

import android.content.Context;

/**
 * Hands the tracker its parameters from the app's string resources, looked up by name.
 */
public class TrackerParameterLoader {

    private final Context mContext;

    public TrackerParameterLoader(Context context) {
        // The application context is kept, so holding the loader does not keep an activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Null when no string of that name exists.
     */
    public String getString(String key) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        int id = mContext.getResources().getIdentifier(key, "string", mContext.getPackageName());
        return id == 0 ? null : mContext.getString(id);
    }
}
