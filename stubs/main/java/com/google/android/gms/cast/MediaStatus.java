// Stand-in for Google Play services' com.google.android.gms.cast.MediaStatus: the state of the
// media session of a Cast receiver, as reported in its status messages.
package com.google.android.gms.cast;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_INTERRUPTED = 3;
    public static final int IDLE_REASON_ERROR = 4;

    private final int mPlayerState;
    private final int mIdleReason;
    private final long mStreamPosition;
    private final long mStreamDuration;

    MediaStatus(int playerState, int idleReason, long streamPosition, long streamDuration) {
        mPlayerState = playerState;
        mIdleReason = idleReason;
        mStreamPosition = streamPosition;
        mStreamDuration = streamDuration;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public int getIdleReason() {
        return mIdleReason;
    }

    /**
     * @return the position in milliseconds when the status was taken
     */
    public long getStreamPosition() {
        return mStreamPosition;
    }

    long getStreamDuration() {
        return mStreamDuration;
    }

    String toJson() {
        try {
            // This message carries the int constants and milliseconds, whereas the Cast media
            // protocol sends the player state as a name and times in seconds.
            return new JSONObject().put("playerState", mPlayerState).put("idleReason", mIdleReason)
                    .put("currentTime", mStreamPosition).put("duration", mStreamDuration).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the status in the message, or null when it tells of no media session ("{}")
     */
    static MediaStatus fromJson(String message) throws JSONException {
        final JSONObject json = new JSONObject(message);
        if (!json.has("playerState")) {
            return null;
        }
        return new MediaStatus(json.getInt("playerState"), json.getInt("idleReason"),
                json.getLong("currentTime"), json.getLong("duration"));
    }
}
