// Stand-in for Google Play services' com.google.android.gms.cast.Cast: the Cast API of a
// GoogleApiClient. Calls go to the CastReceiverDevice the client is connected to; results come
// back on the main thread.
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {
    /** Connection hint: the receiver application stopped while the connection was suspended. */
    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";

    public static final Api<CastOptions> API = new Api<CastOptions>() {
        @Override
        protected Bundle connect(GoogleApiClient client, CastOptions options) {
            final CastReceiverDevice device = CastReceiverDevice.find(options.mDevice);
            return device == null ? null : device.connect(client, options.mListener);
        }

        @Override
        protected void disconnect(GoogleApiClient client, CastOptions options) {
            CastReceiverDevice.disconnect(client);
        }
    };

    public static final CastApi CastApi = new CastApi() {
        @Override
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                String applicationId, boolean relaunchIfRunning) {
            final ApplicationResult result = new ApplicationResult(client);
            final CastReceiverDevice.Session session = CastReceiverDevice.sessionOf(client);
            result.setResult(session == null ? new Status(CastStatusCodes.NETWORK_ERROR)
                    : session.mDevice.launchApplication(session, applicationId, relaunchIfRunning));
            return result;
        }

        @Override
        public PendingResult<Status> leaveApplication(GoogleApiClient client) {
            final StatusResult result = new StatusResult(client);
            final CastReceiverDevice.Session session = CastReceiverDevice.sessionOf(client);
            result.setResult(session == null ? new Status(CastStatusCodes.NETWORK_ERROR)
                    : session.mDevice.leaveApplication(session));
            return result;
        }

        @Override
        public PendingResult<Status> stopApplication(GoogleApiClient client) {
            final StatusResult result = new StatusResult(client);
            final CastReceiverDevice.Session session = CastReceiverDevice.sessionOf(client);
            result.setResult(session == null ? new Status(CastStatusCodes.NETWORK_ERROR)
                    : session.mDevice.stopApplication(session));
            return result;
        }

        @Override
        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            final StatusResult result = new StatusResult(client);
            final CastReceiverDevice.Session session = CastReceiverDevice.sessionOf(client);
            result.setResult(session == null ? new Status(CastStatusCodes.NETWORK_ERROR)
                    : session.mDevice.receiveMessage(namespace, message));
            return result;
        }

        @Override
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException {
            final CastReceiverDevice.Session session = CastReceiverDevice.sessionOf(client);
            if (session == null) {
                throw new IllegalStateException("Not connected to a device");
            }
            session.mChannels.put(namespace, callbacks);
        }

        @Override
        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            final CastReceiverDevice.Session session = CastReceiverDevice.findSession(client);
            if (session != null) {
                session.mChannels.remove(namespace);
            }
        }

        @Override
        public void requestStatus(GoogleApiClient client) throws IOException, IllegalStateException {
            // Only the connection is checked here, and no request reaches the receiver; Play
            // services asks the receiver for its status and reports it through the Cast.Listener.
            if (CastReceiverDevice.sessionOf(client) == null) {
                throw new IllegalStateException("Not connected to a device");
            }
        }
    };

    private Cast() {
    }

    public interface CastApi {
        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId,
                boolean relaunchIfRunning);

        PendingResult<Status> leaveApplication(GoogleApiClient client);

        PendingResult<Status> stopApplication(GoogleApiClient client);

        PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message);

        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks)
                throws IOException;

        void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException;

        void requestStatus(GoogleApiClient client) throws IOException, IllegalStateException;
    }

    public static final class CastOptions {
        final CastDevice mDevice;
        final Listener mListener;

        private CastOptions(Builder builder) {
            mDevice = builder.mDevice;
            mListener = builder.mListener;
        }

        public static Builder builder(CastDevice castDevice, Listener castListener) {
            return new Builder(castDevice, castListener);
        }

        public static final class Builder {
            private final CastDevice mDevice;
            private final Listener mListener;

            private Builder(CastDevice device, Listener listener) {
                mDevice = device;
                mListener = listener;
            }

            public Builder setVerboseLoggingEnabled(boolean enabled) {
                // The flag is ignored here, while Play services turns on verbose Cast logging with
                // it.
                return this;
            }

            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }

    public abstract static class Listener {
        /**
         * The receiver application this client joined has ended.
         */
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
    }

    static final class StatusResult extends PendingResult<Status> {
        StatusResult(GoogleApiClient client) {
            super(client);
        }

        @Override
        protected Status createResult(Status status) {
            return status;
        }
    }

    private static final class ApplicationResult extends PendingResult<ApplicationConnectionResult> {
        ApplicationResult(GoogleApiClient client) {
            super(client);
        }

        @Override
        protected ApplicationConnectionResult createResult(final Status status) {
            return new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            };
        }
    }
}
