/*
 * Plays a data source on a Google Cast receiver through the Play services RemoteMediaPlayer and
 * mirrors the receiver's state into the shared PlaybackState. open builds a MediaInfo, serving
 * local files over an embedded Jetty web server, then prepareAsync waits for the device
 * controller's GoogleApiClient future; onPrepared attaches the RemoteMediaPlayer and requests
 * status, and onPlayerAttached loads the media and then plays or pauses it. Transport commands,
 * status updates and EventBus connection events all go through mRemotePlayer, which is null
 * whenever no media session is attached. Every failure goes through onError, which reports once,
 * moves to ERROR and releases everything.
 */
package com.calvezo.player.chromecast;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.calvezo.mediaserver.ResourceBase;
import com.calvezo.mediaserver.WebServer;
import com.calvezo.mediaserver.WebServerManager;
import com.calvezo.mediaserver.jetty.JettyWebServer;
import com.calvezo.player.chromecast.event.ConnectionEvent;
import com.calvezo.player.chromecast.event.ConnectionEventListener;
import com.calvezo.player.chromecast.event.ReceiverEvent;
import com.calvezo.player.chromecast.event.ReceiverEventListener;
import com.calvezo.player.chromecast.output.ChromecastDeviceController;
import com.calvezo.player.core.AbstractRemotePlayer;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.exception.RemoteDeviceLostException;
import com.calvezo.player.output.OutputDeviceControllerListener;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.Metadata;
import com.calvezo.util.FileUtils;
import com.calvezo.util.Log;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.RemoteMediaPlayer.MediaChannelResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Player implementation for Google Cast Remote Device Control.
 */
public class ChromecastPlayer extends AbstractRemotePlayer implements ConnectionEventListener, ReceiverEventListener {
    private static final String TAG = ChromecastPlayer.class.getName();

    /**
     * Set only when the controller's future succeeds in prepareAsync; commands pass it to every
     * RemoteMediaPlayer call.
     */
    private GoogleApiClient mApiClient;
    /**
     * Volatile because Cast result callbacks and command methods read it; null means no media
     * session, and detachMediaPlayer and release reset it.
     */
    private volatile RemoteMediaPlayer mRemotePlayer;

    private EventBus mEventBus;
    /**
     * Set on suspension and cleared on restore, so a restore event only reattaches after a
     * suspension this player has seen.
     */
    private boolean mWaitingForReconnect;

    /**
     * Built by setChromecastDataSource during open; prepareAsync requires it and onPlayerAttached
     * loads it onto the receiver.
     */
    private MediaInfo mChromecastDataSource;

    /**
     * Holds the embedded web server for local files; release stops it.
     */
    private final WebServerManager mWebServerManager;

    /**
     * Routes controller failures into onError; the controller's message is not passed on, so each
     * one is reported as a lost remote device.
     */
    private final OutputDeviceControllerListener mChromecastControllerListener = new OutputDeviceControllerListener() {
        @Override
        public void onError(final String error) {
            ChromecastPlayer.this.onError(new RemoteDeviceLostException(), "Connection to remote device lost!");
        }
    };
    private ChromecastDeviceController mChromecastDeviceController;

    public ChromecastPlayer(final Context context, final EventBus eventBus) {
        super(context, eventBus);
        // Uses the default bus, which is the bus onPlayerAttached registers on and release
        // unregisters from.
        mEventBus = EventBus.getDefault();

        mWebServerManager = new WebServerManager();
    }

    // --- output device commands ---

    @Override
    public void play() {
        // A null remote player means the session was detached or never attached, so a play request
        // becomes an error instead of being dropped.
        if (mRemotePlayer == null) {
            onError(new RemoteDeviceLostException(), "Connection with remote player has been lost!");
        } else {
            PlaybackState state = getPlaybackState();
            if (!state.isPrepared()) {
                Log.w(TAG, "Cannot play, Chromecast player is not prepared yet.");
            } else {
                // BUFFERING covers the wait for the receiver; the callback then moves to PLAYING
                // or reports an error.
                setPlaybackState(PlaybackState.BUFFERING);
                mRemotePlayer.play(mApiClient).setResultCallback(new ResultCallback<MediaChannelResult>() {
                    @Override
                    public void onResult(MediaChannelResult mediaChannelResult) {
                        if (mediaChannelResult.getStatus().isSuccess()) {
                            setPlaybackState(PlaybackState.PLAYING);
                        } else {
                            onError(new RemoteDeviceLostException(), "Start command failed.");
                        }
                    }
                });
            }
        }
    }

    @Override
    public void pause() {
        // Without a remote player the pause request is ignored silently, unlike play and seekTo.
        if (mRemotePlayer != null) {
            mRemotePlayer.pause(mApiClient).setResultCallback(new ResultCallback<MediaChannelResult>() {
                @Override
                public void onResult(MediaChannelResult mediaChannelResult) {
                    if (!mediaChannelResult.getStatus().isSuccess()) {
                        onError(new RemoteDeviceLostException(), "Pause command failed.");
                    }
                }
            });
        }
    }

    @Override
    public void seekTo(final int position) {
        if (!isSeekSupported()) {
            Log.w(TAG, "Cannot seek, it not supported by this player or data source.");
        } else {
            Log.d(TAG, "seekTo: " + position);
            if (!(getPlaybackState().isPrepared())) {
                Log.w(TAG, "Cannot seek, player is not prepared yet.");
            } else if (position < 0) {
                Log.w(TAG, "Cannot seek to wrong position: " + position);
            } else if (getPlaybackState().isCompleted()) {
                Log.w(TAG, "Seek after complete, need re-open video with new position.");
                getPlaybackTimeline().setPosition(position);
                open(getDataSource());
            } else if (mRemotePlayer == null) {
                onError(new RemoteDeviceLostException(), "Connection with remote renderer has been lost!");
            } else {
                // The state before seeking is restored when the receiver answers, whether the seek
                // succeeded or not; RESUME_STATE_UNCHANGED keeps playing or paused as it was.
                final PlaybackState previousState = getPlaybackState();
                setPlaybackState(PlaybackState.SEEKING);
                mRemotePlayer.seek(mApiClient, position, RemoteMediaPlayer.RESUME_STATE_UNCHANGED)
                        .setResultCallback(new ResultCallback<MediaChannelResult>() {
                            @Override
                            public void onResult(final MediaChannelResult result) {
                                setPlaybackState(previousState);
                            }
                        });
            }
        }
    }

    @Override
    public int getPosition() {
        // Returns 0 without a session; otherwise the receiver's estimated position in milliseconds
        // is narrowed to int.
        return mRemotePlayer == null ? 0 : (int) mRemotePlayer.getApproximateStreamPosition();
    }

    @Override
    public int getDuration() {
        return mRemotePlayer == null ? 0 : (int) mRemotePlayer.getStreamDuration();
    }

    @Override
    public void release() {
        super.release();

        // Removing the listener stops controller errors from reaching a released player.
        if (mChromecastDeviceController != null) {
            mChromecastDeviceController.removeListener(mChromecastControllerListener);
        }

        if (mRemotePlayer != null) {
            // Stop is sent only while playing and with a client to send it on; the status listener
            // is cleared so late updates no longer change the state.
            if (getPlaybackState().isPlaying()
                    && mApiClient != null) {
                mRemotePlayer.stop(mApiClient);
            }
            mRemotePlayer.setOnStatusUpdatedListener(null);
        }
        // Detaching also nulls mRemotePlayer, so later commands see no session.
        detachMediaPlayer();
        mWebServerManager.stopServer();

        // An error stays, so that onError reports it only once.
        if (getPlaybackState() != PlaybackState.ERROR) {
            setPlaybackState(PlaybackState.IDLE);
        }
        mRemotePlayer = null;
        // The guard allows release to run more than once, for example from onError and again from
        // the caller.
        if (mEventBus.isRegistered(this)) {
            mEventBus.unregister(this);
        }
    }

    // --- data source methods ---

    @Override
    public void open(final DataSource dataSource) {
        // The superclass keeps the data source, which seekTo and onPlayerAttached read back
        // through getDataSource.
        super.open(dataSource);
        // initialize data source
        if (setChromecastDataSource(dataSource)) {
            // prepare player
            prepareAsync();
        }
    }

    /**
     * Returns false after reporting an error when the local web server cannot start, so open skips
     * preparation; otherwise it builds mChromecastDataSource and returns true.
     */
    private boolean setChromecastDataSource(final DataSource dataSource) {
        String url = dataSource.getStream().getUrl();
        // A local path cannot be fetched by the receiver, so the file's folder is served over HTTP
        // and the URL is replaced with the server's URL for that file.
        final boolean isLocal = FileUtils.isLocalPath(url);
        if (isLocal) {
            // serve local file through the embedded WEB server
            File localFile = new File(url);
            mWebServerManager.setServer(getWebServer(getContext(), localFile));
            boolean isStarted = mWebServerManager.startServer();
            if (isStarted) {
                url = mWebServerManager.getResourceUrl(localFile);
            } else {
                onError(new PlayerException(R.string.media_error_server_died),
                        "Failed to launch WEB server!");
                return false;
            }
        }

        String mimeType = "video/mp4"; // TODO: proper detection of MIME type is needed

        // construct metadata
        final Metadata metadata = dataSource.getMetadata();
        // Title, artist and art are only added when present, so missing metadata leaves those keys
        // unset rather than null.
        final MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_TV_SHOW);

        final String title = metadata.getTitle();
        if (title != null) {
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);
        }
        final String artist = metadata.getCreator();
        if (artist != null) {
            mediaMetadata.putString(MediaMetadata.KEY_ARTIST, artist);
        }
        String artUrl = metadata.getArtUrl();
        if (artUrl != null) {
            Uri image = Uri.parse(artUrl);
            mediaMetadata.addImage(new WebImage(image));
        }
        // BUFFERED marks the stream as finite content with a known duration, which seekTo and
        // getDuration rely on.
        mChromecastDataSource = new MediaInfo.Builder(url).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mimeType).setMetadata(mediaMetadata).build();

        return true;
    }

    /**
     * Create appropriate WEB server instance for given local file.
     *
     * @param context to use
     * @param file    file to serve
     * @return WEB server
     */
    private WebServer getWebServer(final Context context, final File file) {
        // The ETag hashes the concatenated absolute path, modification time and length, so
        // editing, replacing or moving the file yields a new tag; the quotes match HTTP entity-tag
        // syntax.
        Map<String, String> headers = Maps.newHashMap();
        final String absolutePath = file.getAbsolutePath();
        final String etag = "\"" + Integer.toHexString((absolutePath + file.lastModified() + file.length()).hashCode()) + "\"";
        headers.put("ETag", etag);
        // The resource base is the file's parent folder, so files next to the chosen one are
        // reachable too.
        ResourceBase resource = new ResourceBase(file.getParent());
        return new JettyWebServer(context, resource, headers);
    }

    /**
     * Reports an error once: the ERROR check makes any nested onError from release, such as a
     * detach failure, do nothing.
     */
    public void onError(final PlayerException ex, final String log) {
        if (getPlaybackState() != PlaybackState.ERROR) {
            Log.e(TAG, "Chromecast media player error: " + log);
            fireEvent(new PlayerEvent.Error(ex));
            // ERROR is set before release so release keeps it instead of moving to IDLE.
            setPlaybackState(PlaybackState.ERROR);
            release();
        }
    }

    // --- event handlers ---

    @Override
    public void onEventMainThread(final ConnectionEvent.ConnectionSuspendedEvent event) {
        // The remote player is kept, so the restore handler can register it again.
        // The flag ensures the restore handler acts only after a suspension has actually been
        // seen.
        mWaitingForReconnect = true;
    }

    @Override
    public void onEventMainThread(final ConnectionEvent.ConnectionRestoredEvent event) {
        // A restore without an earlier suspension is ignored, as is a second restore after the
        // flag is cleared.
        if (mWaitingForReconnect) {
            mWaitingForReconnect = false;
            Bundle hint = event.getConnectionHint();
            // When the receiver app has stopped, its old message channel is gone, so registering
            // callbacks again would not help.
            if (hint != null && hint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
                Log.d(TAG, "App is no longer running... No need to reattach player.");
            } else {
                // Re-create the custom message channel
                reattachMediaPlayer();
            }
        }
    }

    @Override
    public void onEventMainThread(final ReceiverEvent.ReceiverStoppedEvent event) {
        // After the receiver stops, the session is dropped, so play and seekTo then report a lost
        // connection.
        detachMediaPlayer();
    }

    // --- service connection / disconnection methods ---

    /**
     * Prepare chromecast player.
     */
    private void prepareAsync() throws IllegalStateException {
        // open only calls this after setChromecastDataSource succeeded, which sets the data source
        // this check requires.
        Preconditions.checkNotNull(mChromecastDataSource, "Data source must not be null!");

        mChromecastDeviceController = OutputDeviceManager.getInstance()
                .getOutputDeviceController(ChromecastDeviceController.class);
        if (mChromecastDeviceController == null) {
            onError(new RemoteDeviceLostException(), "Chromecast controller is not initialized!");
            return;
        }
        final ListenableFuture<GoogleApiClient> future = mChromecastDeviceController.getApiClientFuture();
        if (future == null) {
            onError(new RemoteDeviceLostException(), "Google API client future is not initialized!");
            return;
        }

        // The listener is added only after both checks pass, so early failures leave the
        // controller untouched.
        mChromecastDeviceController.addListener(mChromecastControllerListener);
        // The client arrives asynchronously; on success it is stored before onPrepared, which
        // reads mApiClient.
        Futures.addCallback(future, new FutureCallback<GoogleApiClient>() {
            @Override
            public void onSuccess(final GoogleApiClient apiClient) {
                if (apiClient == null) {
                    onError(new RemoteDeviceLostException(), "Failed to get Google API client!");
                } else {
                    mApiClient = apiClient;
                    onPrepared();
                }
            }

            @Override
            public void onFailure(final Throwable throwable) {
               onError(new RemoteDeviceLostException(), "Failed to get Google API client!");
            }
        });
    }

    /**
     * Handler to attach media player once Google API client is available.
     */
    private void onPrepared() {
        // Guards direct calls; from prepareAsync the client is already stored.
        if (mApiClient == null) {
            onError(new RemoteDeviceLostException(), "Google API client was not initialized!");
            return;
        }

        // Attachment can fail and call onError, which releases and nulls mRemotePlayer, so the
        // check below covers that case.
        attachMediaPlayer();
        // Wait for the response from the receiver before loading media
        if (!mApiClient.isConnected() || mRemotePlayer == null) {
            onError(new RemoteDeviceLostException(),
                    "Google API client is not connected or remote player hasn't been initialized!");
            return;
        }
        Log.d(TAG, "requesting current media status");
        // Asking for the current status first confirms the media channel answers before any load
        // is sent.
        mRemotePlayer.requestStatus(mApiClient).setResultCallback(
                new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {

                    @Override
                    public void onResult(final MediaChannelResult result) {
                        Status status = result.getStatus();
                        if (status.isSuccess()) {
                            // The session can be detached while the status request is pending, for
                            // example by a receiver-stopped event; then only a log is written.
                            if (mRemotePlayer == null) {
                                Log.e(TAG, "Trying to play media resource with no active media session!");
                            } else {
                                onPlayerAttached();
                            }
                        } else {
                            onError(new RemoteDeviceLostException(), "Media channel result failed");
                        }
                    }
                });
    }

    /**
     * Handler to load data source on Chromecast device when player is instantiated.
     */
    private void onPlayerAttached() {
        // Registration waits until a session exists, so connection events only reach a player with
        // something to detach or reattach.
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }
        // Negative start positions are clamped, for example -1 becomes 0.
        int startPosition = Math.max(getStartPosition(), 0);
        // Load media...
        mRemotePlayer.load(mApiClient, mChromecastDataSource, /*autoPlay*/false, startPosition)
                .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                    @Override
                    public void onResult(final MediaChannelResult result) {
                        if (result.getStatus().isSuccess()) {
                            // The media is always loaded paused; PREPARED is set first because
                            // play refuses to run unless the state is prepared.
                            setPlaybackState(PlaybackState.PREPARED);
                            if (getDataSource().isAutoPlay()) {
                                play(); // auto-play
                            } else {
                                setPlaybackState(PlaybackState.PAUSED);
                                // Setting autoplay on the data source makes a later open of the
                                // same source, such as a seek after completion, start playing.
                                getDataSource().setAutoPlay(true);
                            }
                        } else {
                            onError(new PlayerException(R.string.media_error_malformed),
                                    "Loading data source failed.");
                        }
                    }
                });

    }

    /**
     * Attach Chromecast media player.
     */
    private void attachMediaPlayer() {
        // Creates a player only when none exists, so a second call keeps the current session.
        if (mRemotePlayer == null) {
            mRemotePlayer = new RemoteMediaPlayer();
            if (!mApiClient.isConnected()) {
                onError(new RemoteDeviceLostException(), "Google API client is not connected!");
            } else {
                // Register the RemoteMediaPlayer Message Stream callback and set the
                // RemoteMediaPlayer.OnStatusUpdatedListener.
                try {
                    // Routes messages on the player's namespace to mRemotePlayer; without this the
                    // player gets no status updates or command results.
                    Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemotePlayer.getNamespace(), mRemotePlayer);
                } catch (IOException e) {
                    onError(new RemoteDeviceLostException(),
                            "Exception while launching application attachMediaPlayer()");
                    return;
                }

                mRemotePlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
                    @Override
                    public void onStatusUpdated() {
                        // The null check skips updates that arrive after detach or release.
                        if (mRemotePlayer != null) {
                            updatePlaybackState(mRemotePlayer.getMediaStatus());
                        }
                    }
                });
            }
        }
    }

    /**
     * Maps the receiver's player state to PlaybackState; a null status or an unlisted state leaves
     * the current state as it is.
     */
    private void updatePlaybackState(final MediaStatus mediaStatus) {
        if (mediaStatus != null) {
            int playerState = mediaStatus.getPlayerState();
            switch (playerState) {
                case MediaStatus.PLAYER_STATE_IDLE:
                    // IDLE alone does not say why the receiver stopped, so the idle reason decides
                    // between error, completion and idle.
                    processIdleReason(mediaStatus.getIdleReason());
                    break;
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    setPlaybackState(PlaybackState.BUFFERING);
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    setPlaybackState(PlaybackState.PAUSED);
                    break;
                case MediaStatus.PLAYER_STATE_PLAYING:
                    setPlaybackState(PlaybackState.PLAYING);
                    break;
                case MediaStatus.PLAYER_STATE_UNKNOWN:
                    setPlaybackState(PlaybackState.ERROR);
                    break;
                default:
                    // none
                    break;
            }
        }
    }

    /**
     * Only error, finished and none change the state; canceled, interrupted and other reasons
     * leave it unchanged.
     */
    private void processIdleReason(final int idleReason) {
        switch (idleReason) {
            case MediaStatus.IDLE_REASON_ERROR:
                setPlaybackState(PlaybackState.ERROR);
                break;
            case MediaStatus.IDLE_REASON_FINISHED:
                makeCompletedState();
                break;
            case MediaStatus.IDLE_REASON_NONE:
                setPlaybackState(PlaybackState.IDLE);
                break;
            case MediaStatus.IDLE_REASON_CANCELED: // fall through
            case MediaStatus.IDLE_REASON_INTERRUPTED: // fall through
            default:
                // none
                break;
        }
    }

    /**
     * Restore chromecast player.
     */
    private void reattachMediaPlayer() {
        // Keeps the existing RemoteMediaPlayer and only registers its message callbacks again on
        // the restored client.
        if (mRemotePlayer != null && mApiClient != null) {
            try {
                Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemotePlayer.getNamespace(), mRemotePlayer);
            } catch (IOException e) {
                onError(new RemoteDeviceLostException(),
                        "Exception while launching application reattachMediaPlayer()");
            }
        }
    }

    /**
     * Detach chromecast player.
     */
    private void detachMediaPlayer() {
        // Callbacks are removed only when both player and client exist, but the player is dropped
        // in every case, so detaching twice is harmless.
        if (mRemotePlayer != null && mApiClient != null) {
            try {
                Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mRemotePlayer.getNamespace());
            } catch (IOException e) {
                onError(new RemoteDeviceLostException(),
                        "Exception while launching application detachMediaPlayer()");
            }
        }
        mRemotePlayer = null;
    }
}
