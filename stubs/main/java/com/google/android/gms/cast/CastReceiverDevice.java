// Stand-in for a Google Cast device on the local network and its receiver application (there is
// none here). It accepts connections, the launch of any application and its messages, and plays
// the loaded media on a TvScreen (a muted platform MediaPlayer), so position, duration, end and
// errors are those of the stream. Its media status is sent to the senders registered for the media
// namespace. Everything runs on the main thread. setOnline(false) takes it off the network.
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calvezo.host.TvScreen;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CastReceiverDevice {
    private static final String TAG = "CastReceiverDevice";
    static final String MEDIA_NAMESPACE = "urn:x-cast:com.google.cast.media";

    /** The devices on the network, by id. */
    private static final Map<String, CastReceiverDevice> sDevices = new HashMap<String, CastReceiverDevice>();
    /** The connections of the senders, by client. */
    private static final Map<GoogleApiClient, Session> sSessions = new HashMap<GoogleApiClient, Session>();

    /**
     * The connection of one sender client.
     */
    static final class Session {
        final CastReceiverDevice mDevice;
        final GoogleApiClient mClient;
        final Cast.Listener mListener;
        final Map<String, Cast.MessageReceivedCallback> mChannels = new HashMap<String, Cast.MessageReceivedCallback>();
        /** True while the sender has joined the running application. */
        boolean mJoined;

        Session(CastReceiverDevice device, GoogleApiClient client, Cast.Listener listener) {
            mDevice = device;
            mClient = client;
            mListener = listener;
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CastDevice mCastDevice;
    private boolean mOnline = true;
    private String mApplicationId;

    // the media session: none while mMediaInfo is null
    private MediaInfo mMediaInfo;
    private TvScreen mScreen;
    private boolean mAutoplay;
    private PendingResult<?> mLoadResult;
    private int mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
    private int mIdleReason = MediaStatus.IDLE_REASON_NONE;

    /**
     * Puts a device on the network.
     */
    public CastReceiverDevice(String deviceId, String friendlyName) {
        mCastDevice = new CastDevice(deviceId, friendlyName);
        sDevices.put(deviceId, this);
    }

    public CastDevice getCastDevice() {
        return mCastDevice;
    }

    /**
     * @return the device on the network with the given id, or null
     */
    public static CastReceiverDevice find(CastDevice castDevice) {
        return castDevice == null ? null : sDevices.get(castDevice.getDeviceId());
    }

    /**
     * Takes the device off the network or puts it back. Its senders lose their connection; the
     * application and the media go on.
     */
    public void setOnline(boolean online) {
        mOnline = online;
        if (!online) {
            for (Session session : sessions()) {
                session.mClient.onServiceLost();
            }
        }
    }

    /**
     * @return the status of the media session, or null when there is none
     */
    public MediaStatus getMediaStatus() {
        if (mMediaInfo == null) {
            return null;
        }
        return new MediaStatus(mPlayerState, mIdleReason, mScreen.getPosition(), mScreen.getDuration());
    }

    /**
     * @return the content id (URL) of the loaded media, or null
     */
    public String getContentId() {
        return mMediaInfo == null ? null : mMediaInfo.getContentId();
    }

    // --- connections ---

    Bundle connect(GoogleApiClient client, Cast.Listener listener) {
        if (!mOnline) {
            return null;
        }
        Session session = sSessions.get(client);
        if (session == null || session.mDevice != this) {
            session = new Session(this, client, listener);
            sSessions.put(client, session);
        }
        final Bundle hint = new Bundle();
        if (session.mJoined && mApplicationId == null) {
            session.mJoined = false;
            hint.putBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING, true);
        }
        return hint;
    }

    static void disconnect(GoogleApiClient client) {
        sSessions.remove(client);
    }

    /**
     * @return the session of a connected client, or null
     */
    static Session sessionOf(GoogleApiClient client) {
        return client != null && client.isConnected() ? sSessions.get(client) : null;
    }

    /**
     * @return the session of a client, also while its connection is suspended, or null
     */
    static Session findSession(GoogleApiClient client) {
        return sSessions.get(client);
    }

    /**
     * @return the device whose receiver application takes media commands from the client; else
     * null, and the result has failed
     */
    static CastReceiverDevice mediaDeviceOf(GoogleApiClient client, PendingResult<?> result) {
        final Session session = sessionOf(client);
        if (session == null) {
            result.setResult(new Status(CastStatusCodes.NETWORK_ERROR));
            return null;
        }
        if (session.mDevice.mApplicationId == null) {
            result.setResult(new Status(CastStatusCodes.APPLICATION_NOT_RUNNING));
            return null;
        }
        return session.mDevice;
    }

    private List<Session> sessions() {
        final List<Session> sessions = new ArrayList<Session>();
        for (Session session : sSessions.values()) {
            if (session.mDevice == this) {
                sessions.add(session);
            }
        }
        return sessions;
    }

    // --- receiver application ---

    Status launchApplication(Session session, String applicationId, boolean relaunchIfRunning) {
        if (mApplicationId != null && (relaunchIfRunning || !mApplicationId.equals(applicationId))) {
            endApplication(null);
        }
        mApplicationId = applicationId;
        session.mJoined = true;
        return new Status(CastStatusCodes.SUCCESS);
    }

    Status leaveApplication(Session session) {
        session.mJoined = false;
        return new Status(CastStatusCodes.SUCCESS);
    }

    Status stopApplication(Session session) {
        if (mApplicationId == null) {
            return new Status(CastStatusCodes.APPLICATION_NOT_RUNNING);
        }
        session.mJoined = false;
        endApplication(session);
        return new Status(CastStatusCodes.SUCCESS);
    }

    /**
     * Ends the running application; the other senders that joined it are told.
     */
    private void endApplication(Session stopper) {
        stop();
        mApplicationId = null;
        for (final Session session : sessions()) {
            if (session.mJoined && session != stopper && session.mListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        session.mListener.onApplicationDisconnected(CastStatusCodes.APPLICATION_NOT_RUNNING);
                    }
                });
            }
            session.mJoined = false;
        }
    }

    /**
     * A message of a sender to the receiver application; the application takes it and answers
     * nothing.
     */
    Status receiveMessage(String namespace, String message) {
        if (mApplicationId == null) {
            return new Status(CastStatusCodes.APPLICATION_NOT_RUNNING);
        }
        Log.d(TAG, "Message on " + namespace + ": " + message);
        return new Status(CastStatusCodes.SUCCESS);
    }

    // --- media ---

    void load(MediaInfo mediaInfo, boolean autoplay, long position, PendingResult<?> result) {
        releaseMedia();
        mMediaInfo = mediaInfo;
        mAutoplay = autoplay;
        mLoadResult = result;
        mPlayerState = MediaStatus.PLAYER_STATE_BUFFERING;
        mIdleReason = MediaStatus.IDLE_REASON_NONE;

        mScreen = new TvScreen(new TvScreen.Listener() {
            @Override
            public void onPrepared() {
                mPlayerState = mAutoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
                finishLoad(CastStatusCodes.SUCCESS);
                sendMediaStatus();
            }

            @Override
            public void onCompletion() {
                endMedia(MediaStatus.IDLE_REASON_FINISHED);
            }

            @Override
            public void onError(int what, int extra) {
                Log.w(TAG, "Media error " + what + "/" + extra + " for " + mMediaInfo.getContentId());
                finishLoad(CastStatusCodes.MEDIA_ERROR);
                endMedia(MediaStatus.IDLE_REASON_ERROR);
            }

            @Override
            public void onBuffering(boolean buffering) {
                if (buffering && mPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
                    setPlayerState(MediaStatus.PLAYER_STATE_BUFFERING);
                } else if (!buffering && mPlayerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                    setPlayerState(MediaStatus.PLAYER_STATE_PLAYING);
                }
            }
        });
        mScreen.seekTo(position);
        if (autoplay) {
            mScreen.play();
        }
        try {
            mScreen.load(mediaInfo.getContentId());
        } catch (Exception e) {
            Log.w(TAG, "Cannot load " + mediaInfo.getContentId(), e);
            finishLoad(CastStatusCodes.MEDIA_ERROR);
            endMedia(MediaStatus.IDLE_REASON_ERROR);
        }
    }

    Status play() {
        if (!isPrepared()) {
            return new Status(CastStatusCodes.INVALID_REQUEST);
        }
        mScreen.play();
        return setPlayerState(MediaStatus.PLAYER_STATE_PLAYING);
    }

    Status pause() {
        if (!isPrepared()) {
            return new Status(CastStatusCodes.INVALID_REQUEST);
        }
        mScreen.pause();
        return setPlayerState(MediaStatus.PLAYER_STATE_PAUSED);
    }

    Status seek(long position, int resumeState) {
        if (!isPrepared()) {
            return new Status(CastStatusCodes.INVALID_REQUEST);
        }
        mScreen.seekTo(position);
        if (resumeState == RemoteMediaPlayer.RESUME_STATE_PLAY) {
            return play();
        } else if (resumeState == RemoteMediaPlayer.RESUME_STATE_PAUSE) {
            return pause();
        }
        return setPlayerState(mPlayerState);
    }

    private boolean isPrepared() {
        return mScreen != null && mScreen.isPrepared();
    }

    Status stop() {
        if (mMediaInfo == null) {
            return new Status(CastStatusCodes.INVALID_REQUEST);
        }
        endMedia(MediaStatus.IDLE_REASON_CANCELED);
        return new Status(CastStatusCodes.SUCCESS);
    }

    Status requestMediaStatus() {
        sendMediaStatus();
        return new Status(CastStatusCodes.SUCCESS);
    }

    private Status setPlayerState(int playerState) {
        mPlayerState = playerState;
        sendMediaStatus();
        return new Status(CastStatusCodes.SUCCESS);
    }

    private void finishLoad(int statusCode) {
        if (mLoadResult != null) {
            mLoadResult.setResult(new Status(statusCode));
            mLoadResult = null;
        }
    }

    /**
     * The media session ends: the last status tells why, then the media is dropped.
     */
    private void endMedia(int idleReason) {
        mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
        mIdleReason = idleReason;
        sendMediaStatus();
        releaseMedia();
    }

    private void releaseMedia() {
        if (mScreen != null) {
            mScreen.release();
            mScreen = null;
        }
        mMediaInfo = null;
        finishLoad(CastStatusCodes.INVALID_REQUEST);
    }

    /**
     * Sends the status as it is now to the senders listening on the media namespace.
     */
    private void sendMediaStatus() {
        final MediaStatus status = getMediaStatus();
        final String message = status == null ? "{}" : status.toJson();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Session session : sessions()) {
                    final Cast.MessageReceivedCallback channel = session.mChannels.get(MEDIA_NAMESPACE);
                    if (channel != null && session.mClient.isConnected()) {
                        channel.onMessageReceived(mCastDevice, MEDIA_NAMESPACE, message);
                    }
                }
            }
        });
    }
}
