/*
 * Lets the IMA SDK drive the app's video player fragment as its ad player and reports the player's
 * state changes back to the SDK. The SDK calls loadAd, playAd, pauseAd, stopAd and getProgress,
 * which forward to the fragment. The constructor registers the adapter as a fragment listener, so
 * state changes arrive in onEventMainThread and go out to every registered callback. destroy
 * removes that registration.
 */
package com.calvezo.player.ads.googleima;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.exception.IllegalPlayerStateException;
import com.calvezo.player.source.AdDataSource;
import com.calvezo.util.Log;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter from IMA video player interface ({@link VideoAdPlayer}) to video player fragment methods.
 *
 */
public class ImaPlayerAdapter implements PlayerEventListener.StateChanged, VideoAdPlayer {

    private static final String TAG = Log.makeLogTag(ImaPlayerAdapter.class);

    private final VideoPlayerFragment mPlayerFragment;
    /**
     * Callbacks registered by the SDK. The list keeps duplicates, so a callback added twice is
     * notified twice, and each remove drops one copy.
     */
    private final List<VideoAdPlayerCallback> mCallbacks = new ArrayList<VideoAdPlayerCallback>();

    public ImaPlayerAdapter(VideoPlayerFragment playerFragment) {
        mPlayerFragment = playerFragment;
        mPlayerFragment.addListener(this);
    }

    public void destroy() {
        mPlayerFragment.removeListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadAd(String stream) {
        // Wraps the stream in an AdDataSource, which pauseAd later checks to tell ad playback from
        // content.
        mPlayerFragment.open(new AdDataSource(stream));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void playAd() {
        try {
            // Does nothing unless the fragment is ready and can play. A player state exception is
            // logged rather than thrown back to the SDK.
            if (mPlayerFragment.isReady() && mPlayerFragment.canPlay()) {
                mPlayerFragment.play();
            }
        } catch (IllegalPlayerStateException e) {
            Log.wtf(TAG, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resumeAd() {
        // Resuming is the same as playing, so the same readiness checks apply.
        playAd();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pauseAd() {
        try {
            // Pauses only while an ad source is open, so an SDK pause request cannot pause the
            // main content.
            if (mPlayerFragment.isReady() && mPlayerFragment.canPause()
                    && mPlayerFragment.getDataSource() instanceof AdDataSource) {
                mPlayerFragment.pause();
            }
        } catch (IllegalPlayerStateException e) {
            Log.wtf(TAG, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopAd() {
        mPlayerFragment.stopPlayback();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCallback(VideoAdPlayerCallback callback) {
        mCallbacks.add(callback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeCallback(VideoAdPlayerCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VideoProgressUpdate getProgress() {
        VideoProgressUpdate videoProgressUpdate;
        // Reports not ready until the fragment is ready and the timeline has a positive duration.
        // For example, position 5000 with duration 30000 is passed on as a progress update, while
        // duration 0 gives VIDEO_TIME_NOT_READY.
        if (!mPlayerFragment.isReady()) {
            videoProgressUpdate = VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        } else {
            PlaybackTimeline playbackTimeline = mPlayerFragment.getPlaybackTimeline();
            if (playbackTimeline.getDuration() <= 0) {
                videoProgressUpdate = VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            } else {
                videoProgressUpdate = new VideoProgressUpdate(playbackTimeline.getPosition(),
                        playbackTimeline.getDuration());
            }
        }
        return videoProgressUpdate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEventMainThread(PlayerEvent.StateChanged event) {
        // There is no check on the data source here, so state changes during content playback
        // reach the callbacks too.
        for (VideoAdPlayerCallback callback : mCallbacks) {
            notifyAdCallback(callback, event);
        }
    }

    /**
     * PLAYING counts as a resume only when the previous state was PAUSED; from any other state it
     * counts as a play. States not listed are ignored.
     */
    private static void notifyAdCallback(VideoAdPlayerCallback callback, PlayerEvent.StateChanged event) {
        switch (event.getPlaybackState()) {
            case PLAYING:
                if (event.getPreviousState() == PlaybackState.PAUSED) {
                    callback.onResume();
                } else {
                    callback.onPlay();
                }
                break;
            case PAUSED:
                callback.onPause();
                break;
            case COMPLETED:
                callback.onEnded();
                break;
            case ERROR:
                callback.onError();
                break;
            default:
                break;
        }
    }
}
