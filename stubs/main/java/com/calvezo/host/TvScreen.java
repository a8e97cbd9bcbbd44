// Stand-in for the screen of a TV on the network, on which the Cast device and the UPnP media
// renderer play: it plays one stream with a muted platform MediaPlayer, so position, duration, end
// and errors are those of the stream. A seek or play asked for while the stream loads is done once
// it is prepared. The listener hears on the main thread, where the MediaPlayer's callbacks come.
package com.calvezo.host;

import android.media.MediaPlayer;

import java.io.IOException;

public final class TvScreen {

    /**
     * Hears what the stream does.
     */
    public abstract static class Listener {
        public void onPrepared() {
        }

        /** The stream played to its end. */
        public void onCompletion() {
        }

        /** An error in the stream; unless overridden, it ends the stream as its end does (so does MediaPlayer). */
        public void onError(int what, int extra) {
            onCompletion();
        }

        /** Playback stalls (true) or goes on (false). */
        public void onBuffering(boolean buffering) {
        }
    }

    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    private boolean mPrepared;
    private boolean mCompleted;
    private boolean mPlaying;
    /** The position to start from once prepared. */
    private long mStartPosition;
    /** The position a seek goes to until it is done, else -1. */
    private long mSeekPosition = -1;

    public TvScreen(final Listener listener) {
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                if (mStartPosition > 0) {
                    seekTo(mStartPosition);
                }
                if (mPlaying) {
                    mMediaPlayer.start();
                }
                listener.onPrepared();
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mCompleted = true;
                listener.onCompletion();
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mPrepared = false;
                listener.onError(what, extra);
                return true;
            }
        });
        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                mSeekPosition = -1;
            }
        });
        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (mPrepared && (what == MediaPlayer.MEDIA_INFO_BUFFERING_START
                        || what == MediaPlayer.MEDIA_INFO_BUFFERING_END)) {
                    listener.onBuffering(what == MediaPlayer.MEDIA_INFO_BUFFERING_START);
                }
                return false;
            }
        });
    }

    /**
     * Starts loading the stream; throws when it cannot be had.
     */
    public void load(String url) throws IOException {
        mMediaPlayer.setDataSource(url);
        mMediaPlayer.setVolume(0f, 0f);
        mMediaPlayer.prepareAsync();
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    public void play() {
        mPlaying = true;
        mCompleted = false;
        if (mPrepared) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        mPlaying = false;
        if (mPrepared) {
            mMediaPlayer.pause();
        }
    }

    public void seekTo(long position) {
        if (mPrepared) {
            mCompleted = false;
            mSeekPosition = position;
            mMediaPlayer.seekTo((int) position);
        } else {
            mStartPosition = Math.max(position, 0);
        }
    }

    /**
     * @return the position in ms: the start position until prepared, the duration at the end
     */
    public long getPosition() {
        if (!mPrepared) {
            return mStartPosition;
        } else if (mCompleted) {
            return getDuration();
        }
        return mSeekPosition >= 0 ? mSeekPosition : mMediaPlayer.getCurrentPosition();
    }

    /**
     * @return the duration in ms, 0 until prepared
     */
    public long getDuration() {
        return mPrepared ? Math.max(mMediaPlayer.getDuration(), 0) : 0;
    }

    public void release() {
        mMediaPlayer.release();
    }
}
