// Stand-in for Google Play services' com.google.android.gms.cast.RemoteMediaPlayer: the media
// channel to a Cast receiver. Commands go to the CastReceiverDevice of the client; the device's
// status messages arrive through onMessageReceived once the player is registered for its
// namespace, and the position is estimated from the last status.
package com.google.android.gms.cast;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    public static final int RESUME_STATE_UNCHANGED = 0;
    public static final int RESUME_STATE_PLAY = 1;
    public static final int RESUME_STATE_PAUSE = 2;

    public interface MediaChannelResult extends Result {
    }

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    private MediaStatus mMediaStatus;
    private long mStatusTime;
    private OnStatusUpdatedListener mStatusUpdatedListener;

    public String getNamespace() {
        return CastReceiverDevice.MEDIA_NAMESPACE;
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay,
            long playPosition) {
        final MediaResult result = new MediaResult(client);
        final CastReceiverDevice device = CastReceiverDevice.mediaDeviceOf(client, result);
        if (device != null) {
            device.load(mediaInfo, autoplay, playPosition, result);
        }
        return result;
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        final MediaResult result = new MediaResult(client);
        final CastReceiverDevice device = CastReceiverDevice.mediaDeviceOf(client, result);
        if (device != null) {
            // The result is set before this call returns, whereas in Play services it completes
            // only once the receiver answers.
            result.setResult(device.play());
        }
        return result;
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        final MediaResult result = new MediaResult(client);
        final CastReceiverDevice device = CastReceiverDevice.mediaDeviceOf(client, result);
        if (device != null) {
            result.setResult(device.pause());
        }
        return result;
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position, int resumeState) {
        final MediaResult result = new MediaResult(client);
        final CastReceiverDevice device = CastReceiverDevice.mediaDeviceOf(client, result);
        if (device != null) {
            result.setResult(device.seek(position, resumeState));
        }
        return result;
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        final MediaResult result = new MediaResult(client);
        final CastReceiverDevice device = CastReceiverDevice.mediaDeviceOf(client, result);
        if (device != null) {
            result.setResult(device.stop());
        }
        return result;
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        final MediaResult result = new MediaResult(client);
        final CastReceiverDevice device = CastReceiverDevice.mediaDeviceOf(client, result);
        if (device != null) {
            result.setResult(device.requestMediaStatus());
        }
        return result;
    }

    /**
     * @return the position in milliseconds, moved on from the last status while playing
     */
    public long getApproximateStreamPosition() {
        if (mMediaStatus == null) {
            return 0;
        }
        long position = mMediaStatus.getStreamPosition();
        if (mMediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
            // Elapsed time counts at rate 1 here, whereas the real player scales it by the
            // playback rate of the last status.
            position += SystemClock.elapsedRealtime() - mStatusTime;
        }
        final long duration = getStreamDuration();
        return duration > 0 ? Math.min(position, duration) : position;
    }

    public long getStreamDuration() {
        return mMediaStatus == null ? 0 : mMediaStatus.getStreamDuration();
    }

    /**
     * @return the last status, or null when the receiver has no media session
     */
    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        mStatusUpdatedListener = listener;
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        try {
            mMediaStatus = MediaStatus.fromJson(message);
        } catch (JSONException e) {
            Log.w("RemoteMediaPlayer", "Bad status message: " + message);
            return;
        }
        mStatusTime = SystemClock.elapsedRealtime();
        if (mStatusUpdatedListener != null) {
            mStatusUpdatedListener.onStatusUpdated();
        }
    }

    private static final class MediaResult extends PendingResult<MediaChannelResult> {
        MediaResult(GoogleApiClient client) {
            super(client);
        }

        @Override
        protected MediaChannelResult createResult(final Status status) {
            return new MediaChannelResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            };
        }
    }
}
