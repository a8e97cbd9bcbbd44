/*
 * Pairs each ChannelOpen event with the next player close. The open handler inserts a row with
 * duration 0 and remembers its id and the open time. The close handler sets that row's duration
 * and forgets the id. start must run while the player fragment is attached, since it takes the
 * content resolver from the fragment's activity; stop undoes both registrations.
 */
package com.calvezo.app.statistics.lastwatched;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.calvezo.app.activity.OpenAction;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.statistics.event.MediaEvent;
import com.calvezo.mediainfo.dictionary.MediaInfoDictionary.LastWatchedMediaTable;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

/**
 * Writes a last-watched row into the media-info provider for each channel that opens, and the
 * time it was watched once the player closes it. The provider belongs to another program; when
 * it is not installed nothing is written.
 */
public class LastWatchedMediaInfoListener implements PlayerEventListener.Close {

    private static final String TAG = Log.makeLogTag(LastWatchedMediaInfoListener.class);
    private static final String TYPE_CHANNEL = "channel";

    private final VideoPlayerFragment mPlayerFragment;
    private ContentResolver mResolver;
    /**
     * Null when no row is pending, so a close without a written row changes nothing.
     */
    private String mRowId;
    private long mOpenTime;

    public LastWatchedMediaInfoListener(VideoPlayerFragment playerFragment) {
        mPlayerFragment = playerFragment;
    }

    public void start() {
        mResolver = mPlayerFragment.getActivity().getContentResolver();
        EventBus.getDefault().register(this);
        mPlayerFragment.addListener(this);
    }

    public void stop() {
        mPlayerFragment.removeListener(this);
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(MediaEvent.MediaOpen.ChannelOpen event) {
        Channel channel = event.getChannel();
        // A second open before a close overwrites this time and the row id, so the earlier row
        // keeps duration 0.
        mOpenTime = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(LastWatchedMediaTable.TITLE, channel.getTitle());
        values.put(LastWatchedMediaTable.DESCRIPTION, channel.getGroup());
        values.put(LastWatchedMediaTable.TIME_WATCHED, mOpenTime);
        values.put(LastWatchedMediaTable.DURATION, 0L);
        values.put(LastWatchedMediaTable.TYPE, TYPE_CHANNEL);
        values.put(LastWatchedMediaTable.IMAGE_URI, channel.getLogoExtraBig());
        values.put(LastWatchedMediaTable.APP_RESOURCE_URI,
                OpenAction.toUri(OpenAction.Action.CHANNEL, channel.getId()).toString());
        try {
            Uri row = mResolver.insert(LastWatchedMediaTable.CONTENT_URI, values);
            // The last path segment of the returned URI is taken as the row id for the later
            // update; a null URI leaves no pending row.
            mRowId = row == null ? null : row.getLastPathSegment();
        } catch (Exception e) {
            // IllegalArgumentException "Unknown URL" when the provider's program is missing.
            Log.w(TAG, "Last watched not written: " + e.getMessage());
            mRowId = null;
        }
    }

    /**
     * The duration of the row is the time the channel was watched, in milliseconds.
     */
    @Override
    public void onEventMainThread(PlayerEvent.Close event) {
        if (mRowId != null) {
            ContentValues values = new ContentValues();
            // Example: a channel opened at T and closed at T + 90000 gets a duration of 90000.
            values.put(LastWatchedMediaTable.DURATION, System.currentTimeMillis() - mOpenTime);
            try {
                mResolver.update(LastWatchedMediaTable.CONTENT_URI, values,
                        LastWatchedMediaTable.ID + " = ?", new String[]{mRowId});
            } catch (Exception e) {
                Log.w(TAG, "Last watched not updated: " + e.getMessage());
            }
            // Cleared even when the update failed, so a repeated close does not write again.
            mRowId = null;
        }
    }
}
