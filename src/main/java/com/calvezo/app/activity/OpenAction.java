/*
 * Builds and parses the app's own open links. The host names the action and the first path segment
 * holds the numeric id, and toUri produces exactly what from accepts.
 */
package com.calvezo.app.activity;

import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.Locale;

/**
 * What an incoming intent asks to open: a channel or its TV guide. The link reads
 * "calvezotv://channel/42" or "calvezotv://tvguide/42"; the last-watched records carry the same
 * link.
 */
public class OpenAction {

    public enum Action {
        CHANNEL, TVGUIDE
    }

    private static final String SCHEME = "calvezotv";

    private final Action mAction;
    private final int mId;

    private OpenAction(Action action, int id) {
        mAction = action;
        mId = id;
    }

    public static Uri toUri(Action action, int id) {
        return Uri.parse(SCHEME + "://" + action.name().toLowerCase(Locale.US) + "/" + id);
    }

    /**
     * Null when the intent carries no such link.
     */
    public static OpenAction from(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !SCHEME.equals(uri.getScheme()) || uri.getHost() == null) {
            return null;
        }
        List<String> segments = uri.getPathSegments();
        try {
            Action action = Action.valueOf(uri.getHost().toUpperCase(Locale.US));
            return new OpenAction(action, Integer.parseInt(segments.get(0)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public Action getAction() {
        return mAction;
    }

    public int getId() {
        return mId;
    }
}
