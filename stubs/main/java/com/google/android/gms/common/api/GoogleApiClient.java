// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: the
// link to one service (here Cast). Callbacks run on the main thread. When the service side loses
// the link, the client reports the suspension and tries once to connect again after
// RECONNECT_DELAY_MS; if that fails, it reports the connection as failed.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public final class GoogleApiClient {
    public static final long RECONNECT_DELAY_MS = 5000;

    public interface ConnectionCallbacks {
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private Api<Object> mApi;
        private Object mOptions;
        private ConnectionCallbacks mConnectionCallbacks;
        private OnConnectionFailedListener mFailedListener;

        public Builder(Context context) {
        }

        @SuppressWarnings("unchecked")
        public <O> Builder addApi(Api<O> api, O options) {
            // Only the last added API is kept, whereas the real builder collects every API added.
            mApi = (Api<Object>) api;
            mOptions = options;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            // Only the last callbacks are kept, whereas the real builder registers every set
            // added.
            mConnectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            if (mApi == null) {
                throw new IllegalStateException("Must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Api<Object> mApi;
    private final Object mOptions;
    private final ConnectionCallbacks mConnectionCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private boolean mConnected;
    /** True from connect() until disconnect(). */
    private boolean mWanted;

    private GoogleApiClient(Builder builder) {
        mApi = builder.mApi;
        mOptions = builder.mOptions;
        mConnectionCallbacks = builder.mConnectionCallbacks;
        mFailedListener = builder.mFailedListener;
    }

    public void connect() {
        if (mWanted) {
            return;
        }
        mWanted = true;
        mHandler.post(mConnectTask);
    }

    public void disconnect() {
        mWanted = false;
        mHandler.removeCallbacks(mConnectTask);
        mConnected = false;
        mApi.disconnect(this, mOptions);
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Called by the service side when the link to it is lost.
     */
    public void onServiceLost() {
        if (!mConnected) {
            return;
        }
        mConnected = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConnectionCallbacks != null) {
                    mConnectionCallbacks.onConnectionSuspended(ConnectionCallbacks.CAUSE_NETWORK_LOST);
                }
                if (mWanted) {
                    mHandler.postDelayed(mConnectTask, RECONNECT_DELAY_MS);
                }
            }
        });
    }

    private final Runnable mConnectTask = new Runnable() {
        @Override
        public void run() {
            if (!mWanted || mConnected) {
                return;
            }
            final Bundle hint = mApi.connect(GoogleApiClient.this, mOptions);
            if (hint == null) {
                mWanted = false;
                if (mFailedListener != null) {
                    mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
                }
            } else {
                mConnected = true;
                if (mConnectionCallbacks != null) {
                    mConnectionCallbacks.onConnected(hint);
                }
            }
        }
    };
}
