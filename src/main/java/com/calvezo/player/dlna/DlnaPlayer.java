/*
 * Plays a DataSource on the DLNA renderer by sending named control intents through
 * DlnaRouteControlRequestHandler. Each intent carries a Request callback that moves the
 * PlaybackState when the renderer answers. open sends the stream URL; onLoaded then marks the
 * player PREPARED, starts the state updater and optionally seeks to the start position before
 * start plays or pauses. updateState copies the renderer's position and transport state back. Any
 * failure goes through onError, which releases the player, and mReleased makes answers that arrive
 * after release be ignored.
 */
package com.calvezo.player.dlna;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.core.AbstractRemotePlayer;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.dlna.controller.command.DlnaRouteControlRequestHandler;
import com.calvezo.player.dlna.controller.renderer.RemotePlayerStateUpdater;
import com.calvezo.player.dlna.output.DlnaDeviceController;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.exception.RemoteDeviceLostException;
import com.calvezo.player.output.OutputDeviceControllerListener;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.source.DataSource;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

/**
 * Player implementation for a DLNA renderer: drives its transport (set URI, play, pause, seek, stop)
 * and polls its position and state once a second. A renderer that stops while playing has completed
 * the stream; one that is lost or fails a command ends playback with RemoteDeviceLostException.
 */
public class DlnaPlayer extends AbstractRemotePlayer {
    private static final String TAG = DlnaPlayer.class.getName();

    private final DlnaRouteControlRequestHandler mRequestHandler = new DlnaRouteControlRequestHandler();

    /**
     * The updater runs updateState; isReady is false before preparation and while a seek is in
     * flight.
     */
    private final RemotePlayerStateUpdater mStateUpdater = new RemotePlayerStateUpdater(new Runnable() {
        @Override
        public void run() {
            updateState();
        }
    }) {
        @Override
        protected boolean isReady() {
            return getPlaybackState().isPrepared() && !getPlaybackState().isSeeking();
        }
    };

    /**
     * Errors reported by the device controller end playback as a lost device.
     */
    private final OutputDeviceControllerListener mControllerListener = new OutputDeviceControllerListener() {
        @Override
        public void onError(final String error) {
            DlnaPlayer.this.onError(new RemoteDeviceLostException(), error);
        }
    };
    private DlnaDeviceController mDeviceController;

    /**
     * Set by release and cleared by open. While it is set, Request answers are dropped and onError
     * reports nothing.
     */
    private boolean mReleased;
    /**
     * In milliseconds, taken from the renderer's polled answers or from a seek that succeeded.
     */
    private int mPosition;
    private int mDuration;

    public DlnaPlayer(final Context context, final EventBus eventBus) {
        super(context, eventBus);
    }

    // --- output device commands ---

    @Override
    public void play() {
        if (!getPlaybackState().isPrepared()) {
            Log.w(TAG, "Cannot play, DLNA player is not prepared yet.");
        } else {
            // BUFFERING covers the gap until the renderer answers.
            setPlaybackState(PlaybackState.BUFFERING);
            send(new Intent("Play"), new Request("Start command failed.") {
                @Override
                void onSuccess(Bundle data) {
                    setPlaybackState(PlaybackState.PLAYING);
                }
            });
        }
    }

    @Override
    public void pause() {
        // A renderer that is not playing refuses to pause.
        if (!canPause()) {
            Log.w(TAG, "Cannot pause on state: " + getPlaybackState());
        } else {
            send(new Intent("Pause"), new Request("Pause command failed.") {
                @Override
                void onSuccess(Bundle data) {
                    setPlaybackState(PlaybackState.PAUSED);
                }
            });
        }
    }

    @Override
    public void seekTo(final int position) {
        if (!isSeekSupported()) {
            Log.w(TAG, "Cannot seek, it not supported by this player or data source.");
        } else if (getPlaybackState().isCompleted()) {
            Log.w(TAG, "Seek after complete, need re-open video with new position.");
            // The target is written into the timeline first, then the same DataSource object is
            // opened again.
            getPlaybackTimeline().setPosition(position);
            open(getDataSource());
        } else if (!getPlaybackState().isPrepared()) {
            Log.w(TAG, "Cannot seek, player is not prepared yet.");
        } else if (position < 0) {
            Log.w(TAG, "Cannot seek to wrong position: " + position);
        } else {
            // The state before the seek is restored once the renderer confirms the seek, so a
            // paused player stays paused after seeking.
            final PlaybackState previousState = getPlaybackState();
            setPlaybackState(PlaybackState.SEEKING);
            send(new Intent("Seek").putExtra("Position", position), new Request("Seek command failed.") {
                @Override
                void onSuccess(Bundle data) {
                    mPosition = position;
                    setPlaybackState(previousState);
                }
            });
        }
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public void release() {
        // mReleased is set before the Stop request and the state change, so answers still in
        // flight are ignored.
        super.release();
        mReleased = true;
        mStateUpdater.stop();
        if (mDeviceController != null) {
            mDeviceController.removeListener(mControllerListener);
        }
        if (getPlaybackState().canStop()) {
            // Stop goes out with no callback, so its result and any failure are never seen.
            mRequestHandler.handle(new Intent("Stop"), null);
        }
        // On the onError path this IDLE is replaced by ERROR right afterwards.
        setPlaybackState(PlaybackState.IDLE);
    }

    // --- data source methods ---

    @Override
    public void open(final DataSource dataSource) {
        super.open(dataSource);
        // A source opened at its end is already completed.
        if (!getPlaybackState().isPreparing()) {
            return;
        }
        // Cleared before the controller lookup, so the error just below is not swallowed by
        // onError's released check.
        mReleased = false;
        mDeviceController = OutputDeviceManager.getInstance().getOutputDeviceController(DlnaDeviceController.class);
        if (mDeviceController == null) {
            onError(new RemoteDeviceLostException(), "DLNA controller is not initialized!");
            return;
        }
        mDeviceController.addListener(mControllerListener);
        // The renderer is handed only the stream URL; on success, onLoaded continues the start
        // sequence.
        send(new Intent("SetAVTransportURI").putExtra("CurrentURI", dataSource.getStream().getUrl()),
                new Request("Loading data source failed.") {
                    @Override
                    void onSuccess(Bundle data) {
                        onLoaded();
                    }
                });
    }

    /**
     * The renderer holds the stream, stopped at its start.
     */
    private void onLoaded() {
        setPlaybackState(PlaybackState.PREPARED);
        mStateUpdater.start();
        // The start seek goes straight to the renderer without the SEEKING state, and its failure
        // ends playback like any other command.
        final int startPosition = getStartPosition();
        if (startPosition > 0) {
            send(new Intent("Seek").putExtra("Position", startPosition), new Request("Seek command failed.") {
                @Override
                void onSuccess(Bundle data) {
                    mPosition = startPosition;
                    start();
                }
            });
        } else {
            start();
        }
    }

    private void start() {
        // Without auto play the renderer is not told to play, and the state is set to PAUSED.
        if (getDataSource().isAutoPlay()) {
            play();
        } else {
            setPlaybackState(PlaybackState.PAUSED);
        }
    }

    /**
     * Takes over the renderer's position and the changes of state made on the renderer itself.
     */
    private void updateState() {
        // These are two independent requests. Their answers can arrive in either order, and a
        // failure of either one ends playback as a lost device.
        send(new Intent("GetPositionInfo"), new Request("Renderer does not answer.") {
            @Override
            void onSuccess(Bundle data) {
                mPosition = data.getInt("Position");
                mDuration = data.getInt("Duration");
            }
        });
        send(new Intent("GetTransportInfo"), new Request("Renderer does not answer.") {
            @Override
            void onSuccess(Bundle data) {
                final String transportState = data.getString("TransportState");
                final PlaybackState state = getPlaybackState();
                // Only these three transitions are taken over. Any other transport state, or a
                // combination such as STOPPED while paused, leaves the state as it is. For
                // example, when the user pauses on the renderer, it reports PAUSED_PLAYBACK while
                // the player is PLAYING, and the player moves to PAUSED.
                if ("PLAYING".equals(transportState) && state.isPaused()) {
                    setPlaybackState(PlaybackState.PLAYING);
                } else if ("PAUSED_PLAYBACK".equals(transportState) && state.isPlaying()) {
                    setPlaybackState(PlaybackState.PAUSED);
                } else if ("STOPPED".equals(transportState) && state.isPlaying()) {
                    // The renderer stopped by itself: the stream has ended.
                    mStateUpdater.stop();
                    // Polling has stopped, so no later poll moves the completed state.
                    makeCompletedState();
                }
            }
        });
    }

    private void send(final Intent intent, final Request request) {
        mRequestHandler.handle(intent, request);
    }

    public void onError(final PlayerException ex, final String log) {
        // Only the first error is reported; the player stays in ERROR after releasing.
        if (!mReleased && getPlaybackState() != PlaybackState.ERROR) {
            Log.e(TAG, "DLNA player error: " + log);
            // The error event is posted before release, while the player still holds its state.
            fireEvent(new PlayerEvent.Error(ex));
            release();
            setPlaybackState(PlaybackState.ERROR);
        }
    }

    /**
     * A renderer's answer, dropped once the player is released.
     */
    private abstract class Request extends MediaRouter.ControlRequestCallback {
        private final String mFailure;

        Request(final String failure) {
            mFailure = failure;
        }

        abstract void onSuccess(Bundle data);

        @Override
        public void onResult(final Bundle data) {
            // Only successes are dropped after release. Failures still reach onError, which then
            // ignores them because mReleased is set.
            if (!mReleased) {
                onSuccess(data);
            }
        }

        @Override
        public void onError(final String error, final Bundle data) {
            // Every failed command is reported as a lost renderer; the command's failure text and
            // the renderer's message go only to the log.
            DlnaPlayer.this.onError(new RemoteDeviceLostException(), mFailure + " " + error);
        }
    }
}
