// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: a result
// that arrives later. The callback runs on the main thread; if the client was disconnected
// before the result could be delivered, the result fails with CANCELED, as Play services does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public abstract class PendingResult<R extends Result> {
    /** Status code of a result cut off by a disconnect. */
    public static final int CANCELED = 16;

    private final GoogleApiClient mClient;
    private Status mStatus;
    private ResultCallback<R> mCallback;

    /**
     * @param client the client the call went through
     */
    protected PendingResult(GoogleApiClient client) {
        mClient = client;
    }

    /**
     * Builds the result with the given status.
     */
    protected abstract R createResult(Status status);

    /**
     * Completes the call; the callback gets the result once both are there.
     */
    public final void setResult(Status status) {
        mStatus = status;
        deliver();
    }

    public final void setResultCallback(ResultCallback<R> callback) {
        mCallback = callback;
        deliver();
    }

    private void deliver() {
        if (mStatus == null || mCallback == null) {
            return;
        }
        final ResultCallback<R> callback = mCallback;
        final Status status = mStatus;
        mCallback = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final boolean connected = mClient != null && mClient.isConnected();
                callback.onResult(createResult(connected ? status : new Status(CANCELED)));
            }
        });
    }
}
