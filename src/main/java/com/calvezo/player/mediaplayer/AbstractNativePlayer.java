/*
 * Drives an Android MediaPlayer behind the local player contract and renders video into its own
 * PlayerSurfaceView. open waits until the surface exists, then builds a fresh MediaPlayer, sets
 * its URL, display and stream type, and prepares it asynchronously. The MediaPlayer callbacks then
 * move the shared PlaybackState through PREPARED, PLAYING, PAUSED, SEEKING and BUFFERING, and fire
 * events on the bus. Subclasses shape play, pause and seek through playInternal, pauseInternal,
 * isSeekSupported and getReleasePlaybackState. Completion and errors release the native player,
 * which leaves the field null until the next open.
 */
package com.calvezo.player.mediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;

import com.calvezo.player.core.AbstractLocalPlayer;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.view.PlayerSurfaceView;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.Stream.StreamProtocol;
import com.calvezo.player.util.PlayerUtils;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Wrapper for native Android media player based on
 * {@link MediaPlayer} implementation.
 */
abstract class AbstractNativePlayer extends AbstractLocalPlayer
        implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * @see {@link MediaPlayer#MEDIA_ERROR_IO}
     */
    public static final int MEDIA_ERROR_IO = -1004;

    /**
     * @see {@link MediaPlayer#MEDIA_ERROR_MALFORMED}
     */
    public static final int MEDIA_ERROR_MALFORMED = -1007;

    /**
     * @see {@link MediaPlayer#MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK}
     */
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

    /**
     * @see {@link MediaPlayer#MEDIA_ERROR_SERVER_DIED}
     */
    public static final int MEDIA_ERROR_SERVER_DIED = 100;

    /**
     * @see {@link MediaPlayer#MEDIA_ERROR_TIMED_OUT}
     */
    public static final int MEDIA_ERROR_TIMED_OUT = -110;

    /**
     * @see {@link MediaPlayer#MEDIA_ERROR_UNKNOWN}
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;

    /**
     * @see {@link MediaPlayer#MEDIA_ERROR_UNSUPPORTED}
     */
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    /**
     * Extra codes beyond the MediaPlayer set; each has its own message entry in the table below.
     */
    public static final int MEDIA_ERROR_VIDEO_SIZE = 500;
    public static final int MEDIA_ERROR_RELEASE_DEADLOCK = 501;

    public static final Set<Integer> FATAL_ERRORS;

    /**
     * Maps a native media player error code to error string resource Id.
     */
    private static final SparseIntArray ERROR_MESSAGES;

    /**
     * Pause between open attempts in openDeferred; attempts stop once the summed delay exceeds
     * RETRY_OPEN_TIMEOUT.
     */
    private static final int RETRY_OPEN_DELAY = 500; // 0.5 sec
    private static final int RETRY_OPEN_TIMEOUT = 5000; // 5 sec

    /**
     * Null before the first open and after each release; every open replaces it with a new
     * instance.
     */
    private MediaPlayer mMediaPlayer;
    private final PlayerSurfaceView mPlayerSurfaceView;
    /**
     * Set to true each time a MediaPlayer is created and cleared on its first start, so the start
     * offset is applied once per open.
     */
    private boolean mNeverStarted;

    static {
        Set<Integer> fatal = new HashSet<Integer>();
        fatal.add(-16001);
        fatal.add(MEDIA_ERROR_UNSUPPORTED);
        fatal.add(-2002);
        fatal.add(-2001);
        fatal.add(-3000);
        fatal.add(-3001);
        fatal.add(-3002);
        fatal.add(-3003);
        fatal.add(-3004);
        fatal.add(-3005);
        fatal.add(-3006);
        fatal.add(31);
        fatal.add(32);
        // Wrapped unmodifiable so the public set can be read but not altered.
        FATAL_ERRORS = Collections.unmodifiableSet(fatal);

        // Keys are matched against both the extra and the what code of an error; see onError.
        ERROR_MESSAGES = new SparseIntArray();
        // standard Android media codes (see MediaPlayer class docs)
        ERROR_MESSAGES.put(MEDIA_ERROR_IO, R.string.media_error_io);
        ERROR_MESSAGES.put(MEDIA_ERROR_MALFORMED, R.string.media_error_malformed);
        ERROR_MESSAGES.put(MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, R.string.media_error_not_valid_for_progressive_playback);
        ERROR_MESSAGES.put(MEDIA_ERROR_SERVER_DIED, R.string.media_error_server_died);
        ERROR_MESSAGES.put(MEDIA_ERROR_TIMED_OUT, R.string.media_error_timed_out);
        ERROR_MESSAGES.put(MEDIA_ERROR_UNKNOWN, R.string.media_error_unknown);
        ERROR_MESSAGES.put(MEDIA_ERROR_UNSUPPORTED, R.string.media_error_unsupported);
        // extra codes
        ERROR_MESSAGES.put(MEDIA_ERROR_VIDEO_SIZE, R.string.media_error_video_size);
        ERROR_MESSAGES.put(MEDIA_ERROR_RELEASE_DEADLOCK, R.string.media_error_release_deadlock);
    }

    /**
     * Runs as the surface-created callback when open finds no surface yet. It checks the surface
     * again, then posts the open to the main thread. The data source is read when the posted task
     * runs, not when the callback was set.
     */
    private class OpenWithSurface implements Runnable {

        @Override
        public void run() {
            if (!mPlayerSurfaceView.isSurfaceCreated()) {
                throw new IllegalStateException("Player surface is not created.");
            }
            invokeInMainThread(new Runnable() {
                @Override
                public void run() {
                    openDeferred(getDataSource());
                }
            });
        }
    }

    public AbstractNativePlayer(EventBus eventBus, Context context) {
        super(eventBus, context);

        // Created once here; getView returns this same instance.
        mPlayerSurfaceView = new PlayerSurfaceView(context, eventBus);
    }

    @Override
    public void open(DataSource dataSource) {
        super.open(dataSource);

        // Only a preparing state leads to an open; otherwise the call ends after the base open.
        if (!getPlaybackState().isPreparing()) {
            Log.v(TAG, "Player is not preparing yet...");
        } else {
            if (mPlayerSurfaceView.isSurfaceCreated()) {
                openDeferred(dataSource);
            } else {
                // Without a surface, setDisplay would have nothing to attach to, so the open waits
                // for the surface-created callback.
                mPlayerSurfaceView.setOnSurfaceCreated(new OpenWithSurface());
            }
        }
    }

    private void openDeferred(DataSource dataSource) {
        if (!mPlayerSurfaceView.isSurfaceCreated()) {
            throw new IllegalStateException("Player surface is not created.");
        }

        // totalDelay grows before each attempt: 500 on the first, 5000 on the tenth and 5500 on
        // the eleventh. Off the main thread, up to eleven attempts run with ten half-second sleeps
        // before the last IllegalStateException is rethrown. On the main thread the first failure
        // is rethrown at once.
        int totalDelay = 0;
        while (true) {
            totalDelay += RETRY_OPEN_DELAY;
            try {
                openInternal(dataSource);
                return;
            } catch (IllegalStateException exc) {
                // retry until the timeout elapses, but never block the main thread
                Log.e(TAG, "Open media player", exc);
                if (totalDelay > RETRY_OPEN_TIMEOUT || Looper.myLooper() == Looper.getMainLooper()) {
                    throw exc;
                } else {
                    try {
                        Thread.sleep(RETRY_OPEN_DELAY);
                    } catch (InterruptedException e) {
                        // An interrupt ends the retries and rethrows the open failure, not the
                        // interrupt.
                        throw exc;
                    }
                }
            }
        }
    }

    /**
     * The order follows the MediaPlayer state machine: the data source must be set before
     * prepareAsync. prepareAsync returns at once, and onPrepared arrives later. An
     * IllegalStateException from any step reaches the retry loop in openDeferred.
     */
    private void openInternal(DataSource dataSource) {
        createMediaPlayer();
        setDataSource(dataSource);
        mMediaPlayer.setDisplay(mPlayerSurfaceView.getHolder());
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.prepareAsync();
    }

    private void createMediaPlayer() {
        if (mMediaPlayer != null) {
            // release previous instance
            mMediaPlayer.release();
        }

        // Each open gets a new instance registered for all seven callbacks, so every event handled
        // below arrives on this object.
        mMediaPlayer = new MediaPlayer();

        mMediaPlayer.setVolume(1f, 1f);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);

        mNeverStarted = true;

        Log.d(TAG, "Native media player is initialized.");
    }

    private void setDataSource(DataSource dataSource) {
        try {
            // The IOException is wrapped while the method has no throws clause, so PlayerException
            // is unchecked. It is not retried by openDeferred, which catches only
            // IllegalStateException.
            mMediaPlayer.setDataSource(dataSource.getStream().getUrl());
        } catch (IOException exc) {
            throw new PlayerException(exc);
        }
    }

    @Override
    protected boolean isStreamSupported() {
        StreamProtocol protocol = getStreamProtocol();
        // FILE, HTTP and RTSP are accepted on any API level, and HLS only from Honeycomb onward.
        // Any other protocol is unsupported.
        return isBaseAndroidProtocol(protocol) || isHlsSupported(protocol);
    }

    private boolean isBaseAndroidProtocol(StreamProtocol protocol) {
        return
            protocol == StreamProtocol.FILE ||
            protocol == StreamProtocol.HTTP ||
            protocol == StreamProtocol.RTSP;
    }

    private boolean isHlsSupported(StreamProtocol protocol) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                protocol == StreamProtocol.HLS;
    }

    /**
     * Internal play action will be called from {@link #onPrepared(MediaPlayer)}.
     */
    protected final void playInternal() {
        Log.d(TAG, "play");

        final PlaybackState state = getPlaybackState();
        // A prepared state is required, and onPrepared sets PREPARED just before calling this.
        if (!state.isPrepared()) {
            Log.w(TAG, "Cannot play, player is not prepared yet.");
        } else {
            final int startPosition = getStartPosition();
            // Example: after a fresh open with a start position of 30000 ms, the player seeks
            // there and then starts. A later play on the same instance skips the seek because
            // mNeverStarted is then false. A negative position also skips it.
            if (mNeverStarted && startPosition >= 0) {
                Log.i(TAG, "Playing from offset: " + PlayerUtils.toTime(startPosition));
                mediaSeekTo(startPosition);
            }

            mMediaPlayer.start();
            mNeverStarted = false;

            // Set after start even when mediaSeekTo set SEEKING; onSeekComplete later sets PLAYING
            // or PAUSED from isPlaying.
            setPlaybackState(PlaybackState.PLAYING);
        }
    }

    private void invokeInMainThread(Runnable action) {
        // The Handler is bound to the main looper, so the action runs on the main thread whatever
        // thread calls this.
        new Handler(Looper.getMainLooper()).post(action);
    }

    protected final void pauseInternal() {
        Log.d(TAG, "pause");
        mMediaPlayer.pause();
        setPlaybackState(PlaybackState.PAUSED);
    }

    @Override
    public boolean canPause() {
        final PlaybackState state = getPlaybackState();
        // Only these three active states allow a pause; PREPARED, PAUSED, IDLE and ERROR do not.
        return state.isPlaying() || state.isBuffering() || state.isSeeking();
    }

    @Override
    public void release() {
        super.release();
        // The release state comes from the hook, so subclasses can end in a state other than IDLE.
        // It is set before the native player goes away.
        setPlaybackState(getReleasePlaybackState());
        releasePlayer();
    }

    protected PlaybackState getReleasePlaybackState() {
        return PlaybackState.IDLE;
    }

    private void releasePlayer() {
        // The null check turns repeated releases, such as completion followed by release, into a
        // no-op.
        if (mMediaPlayer != null) {
            try {
                releaseSurface();
                mMediaPlayer.setDisplay(null);
            } catch (Exception exc) {
                Log.e(TAG, "Reset native player display", exc);
            }
            // Separate try blocks let release run even when detaching the display fails, and the
            // field is cleared either way.
            try {
                mMediaPlayer.release();
            } catch (Exception exc) {
                Log.e(TAG, "Release native player", exc);
            }
            mMediaPlayer = null;
        }
    }

    private void releaseSurface() {
        // Clearing the callback stops a pending OpenWithSurface from reopening after release.
        mPlayerSurfaceView.setOnSurfaceCreated(null);

        // the surface is destroyed on the main thread
        invokeInMainThread(new Runnable() {
            @Override
            public void run() {
                mPlayerSurfaceView.destroy();
            }
        });
    }

    @Override
    public void seekTo(int position) {
        Log.d(TAG, "seekTo: " + position);

        if (!isSeekSupported()) {
            Log.w(TAG, "Cannot seek, it not supported by this player or data source.");
        } else if (position < 0) {
            Log.w(TAG, "Cannot seek to wrong position: " + position);
        } else {
            // start is always called after the seek, so seeking a paused, prepared player resumes
            // playback.
            if (getPlaybackState().isPrepared()) {
                mediaSeekTo(position);
                mMediaPlayer.start();
            } else {
                Log.w(TAG, "Cannot seek, player is not prepared yet.");
            }
        }
    }

    // lets centralize some work-arounds here
    private void mediaSeekTo(int position) {
        // Checked again here because playInternal also calls this for the start offset.
        if (!isSeekSupported()) {
            Log.w(TAG, "Cannot seek, it not supported by this player or data source.");
        } else {
            // Must run before SEEKING is set, because the workaround checks for the PAUSED state.
            seekRtspWorkaround();
            setPlaybackState(PlaybackState.SEEKING);
            mMediaPlayer.seekTo(position);
        }
    }

    private void seekRtspWorkaround() {
        // a paused RTSP stream is started before seeking
        final boolean shouldHandleRtsp = getPlaybackState().isPaused() && getStreamProtocol() == StreamProtocol.RTSP;
        if (shouldHandleRtsp) {
            mMediaPlayer.start();
        }
    }

    @Override
    public int getPosition() {
        // Milliseconds, as reported by MediaPlayer.
        final int position = mMediaPlayer.getCurrentPosition();
        Log.d(TAG, "getPosition: " + position);
        return position;
    }

    @Override
    public int getDuration() {
        final int duration = mMediaPlayer.getDuration();
        Log.d(TAG, "getDuration: " + duration);
        return duration;
    }

    @Override
    public int getBufferedPercent() {
        // Returns the last percentage stored by onBufferingUpdate.
        return getPlaybackTimeline().getBufferedPercent();
    }

    @Override
    public View getView() {
        return mPlayerSurfaceView;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        Log.d(TAG, "Event.Prepared");

        // PREPARED must be set first, since playInternal refuses to start in any unprepared state.
        // Example: with auto-play off, the state passes through PREPARED and then stays PAUSED.
        setPlaybackState(PlaybackState.PREPARED);

        if (getDataSource().isAutoPlay()) {
            playInternal();
        } else {
            setPlaybackState(PlaybackState.PAUSED);
        }

        // restore auto play for subsequent opens
        getDataSource().setAutoPlay(true);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        Log.d(TAG, "Event.VideoSizeChanged: [" + width + "x" + height + "]");
        fireEvent(new PlayerEvent.VideoSizeChanged(width, height));
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        Log.d(TAG, "Event.Complete");
        // The completed state is set before the native player is released.
        makeCompletedState();
        releasePlayer();
    }

    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        Log.d(TAG, "Event.Info: [what=" + what + ", extra=" + extra + "]");
        // BUFFERING_START always switches to BUFFERING. BUFFERING_END restores PLAYING or PAUSED
        // only if no other state, such as SEEKING, replaced BUFFERING in the meantime.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setPlaybackState(PlaybackState.BUFFERING);
            fireEvent(new PlayerEvent.BufferingStart());
        }

        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            if (getPlaybackState().isBuffering()) {
                setPlaybackState(mMediaPlayer.isPlaying() ? PlaybackState.PLAYING : PlaybackState.PAUSED);
            }
            fireEvent(new PlayerEvent.BufferingEnd());
        }

        // Returning false reports the info as not handled, per the MediaPlayer listener contract.
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        getPlaybackTimeline().setBufferedPercent(percent);
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        Log.d(TAG, "Event.SeekComplete");
        // After a seek the state follows the native player: a started player goes back to PLAYING
        // and any other to PAUSED.
        setPlaybackState(mMediaPlayer.isPlaying() ? PlaybackState.PLAYING : PlaybackState.PAUSED);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.d(TAG, "Event.Error: [what=" + what + ", extra=" + extra + "]");
        // The message is keyed by extra, then by what, and codes missing from the table give 0.
        final int message = ERROR_MESSAGES.get(extra, ERROR_MESSAGES.get(what, 0));
        // Example: what=100 with extra=-1004 gives the IO message. what=1 with extra=0 finds no
        // entry for extra and falls back to the unknown message. A code found under neither key
        // gives 0.
        fireEvent(new PlayerEvent.Error(new PlayerException(what, extra, message)));
        return true; // error is handled, no completion callback follows
    }

    @Override
    protected void onError(PlayerException exc) {
        // The state becomes ERROR before the native player is released.
        super.onError(exc);

        setPlaybackState(PlaybackState.ERROR);
        releasePlayer();
    }
}
