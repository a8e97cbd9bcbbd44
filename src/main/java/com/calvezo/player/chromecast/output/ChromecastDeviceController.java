/*
 * Connects to a Google Cast receiver when the MediaRouter selects a Cast route, and releases it
 * when the route is unselected. Selecting a route creates a new settable future and a
 * GoogleApiClient for the route's CastDevice. Once the client connects, a status request is sent
 * and the receiver application is launched; only then is the future completed with the client and
 * the custom message channel registered. Unselecting sends a disconnect message over that channel
 * and then leaves or stops the application, after which the shared stop callback clears the future
 * and posts ReceiverStoppedEvent. The client, future and channel fields are shared by all these
 * callbacks and are reassigned as routes change.
 */
package com.calvezo.player.chromecast.output;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.calvezo.player.chromecast.event.ConnectionEvent;
import com.calvezo.player.chromecast.event.ReceiverEvent;
import com.calvezo.player.exception.RemoteDeviceLostException;
import com.calvezo.player.output.AbstractOutputDeviceController;
import com.calvezo.player.output.OutputDeviceManager;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Google Cast output device controller implementation.
 *
 */
public final class ChromecastDeviceController extends AbstractOutputDeviceController {

    private static final String TAG = ChromecastDeviceController.class.getName();

    /**
     * Application ID of Google Cast application.
     */
    public static final String RECEIVER_APPLICATION_ID = "YOUR_CAST_APP_ID";

    /**
     * MediaRouter control category.
     */
    public static final String CONTROL_CATEGORY =
            CastMediaControlIntent.categoryForRemotePlayback(RECEIVER_APPLICATION_ID);

    /**
     * Registered for one namespace after the receiver application launches. Once mCustomChannel is
     * set, releaseCastApp sends a disconnect message over this namespace before leaving.
     */
    private static class CustomChannel implements Cast.MessageReceivedCallback {

        public String getNamespace() {
            return "urn:x-cast:com.calvezo";
        }

        @Override
        public void onMessageReceived(final CastDevice castDevice, final String namespace, final String message) {
        }
    }

    private final Context mContext;

    /**
     * Created again on each route selection. It is completed with the client after a successful
     * launch, failed with RemoteDeviceLostException when connecting or launching fails, and set to
     * null once the application stops successfully.
     */
    private SettableFuture<GoogleApiClient> mApiClientSettableFuture;

    private GoogleApiClient mApiClient;

    private CustomChannel mCustomChannel;

    /**
     * Handles the results of both leaveApplication and stopApplication. On success it drops the
     * future, so getApiClientFuture returns null, and announces the stop; on failure it reports
     * through onError.
     */
    private ResultCallback<Status> mStopCallback = new ResultCallback<Status>() {
        @Override
        public void onResult(final Status result) {
            if (result.isSuccess()) {
                mApiClientSettableFuture = null;
                mEventBus.post(new ReceiverEvent.ReceiverStoppedEvent());
            } else {
                onError("Failed to stop cast application!");
            }
        }
    };

    private final EventBus mEventBus;

    /**
     * The MediaRouterCallback passed on here calls initApiClient on route selection and
     * releaseCastApp on unselection.
     */
    public ChromecastDeviceController(final Context context) {
        mContext = context;
        setMediaRouterCallback(new MediaRouterCallback());
        mEventBus = EventBus.getDefault();
    }

    private void launchCastApp() {
        if (mApiClient != null) {
            // Does nothing without a client. The false argument asks Cast to join the receiver
            // application if it is already running instead of relaunching it.
            final PendingResult<Cast.ApplicationConnectionResult> result = Cast.CastApi.launchApplication(mApiClient,
                    RECEIVER_APPLICATION_ID, false);

            result.setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                @Override
                public void onResult(final Cast.ApplicationConnectionResult result) {
                    final Status status = result.getStatus();

                    // A null status falls through to the success branch. Both branches skip the
                    // future if a stop has cleared it in the meantime.
                    if (status != null && !status.isSuccess()) {
                        if (mApiClientSettableFuture != null) {
                            Log.w(TAG, "Connection to application failed launchApplication()");
                            mApiClientSettableFuture.setException(new RemoteDeviceLostException());
                        }
                    } else {
                        if (mApiClientSettableFuture != null) {
                            mApiClientSettableFuture.set(mApiClient);

                            // The channel is registered only after a successful launch, so
                            // releaseCastApp sends the disconnect message only to a launched
                            // application.
                            initCustomChannel();
                        }
                    }
                }
            });
        }
    }

    private void initCustomChannel() {
        mCustomChannel = new CustomChannel();
        try {
            Cast.CastApi.setMessageReceivedCallbacks(mApiClient,
                    mCustomChannel.getNamespace(),
                    mCustomChannel);
        } catch (IOException e) {
            // A registration IOException is logged and not rethrown.
            Log.e(TAG, "Exception while creating channel", e);
        }
    }

    /**
     * Does nothing unless the client is connected. Without a channel the application is stopped
     * directly. With a channel, the receiver is first sent {"type":"disconnect"}; if that succeeds
     * the sender only leaves the application, and if it fails the application is stopped.
     */
    private void releaseCastApp() {
        if (mApiClient != null && mApiClient.isConnected()) {
            if (mCustomChannel == null) {
                stopCastApp();
            } else {
                final Map<String,String> message = new HashMap<String,String>();
                message.put("type", "disconnect");
                final String messageString = new JSONObject(message).toString();
                final GoogleApiClient apiClient = mApiClient;
                final PendingResult<Status> result = Cast.CastApi.sendMessage(
                        mApiClient, mCustomChannel.getNamespace(), messageString);
                result.setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(final Status status) {
                        // Another route was selected meanwhile; initApiClient let go of this client.
                        if (apiClient != mApiClient) {
                            return;
                        }
                        if (status.isSuccess()) {
                            Cast.CastApi.leaveApplication(mApiClient).setResultCallback(mStopCallback);
                        } else {
                            stopCastApp();
                        }
                    }
                });
            }
        }
    }

    /**
     * Also the fallback when the disconnect message fails; it is a no-op when the client is
     * missing or disconnected.
     */
    private void stopCastApp() {
        if (mApiClient != null && mApiClient.isConnected()) {
            Cast.CastApi.stopApplication(mApiClient).setResultCallback(mStopCallback);
        }
    }

    private void initApiClient(final MediaRouter.RouteInfo route) {
        // A new future is made for every selection, even when the route turns out to carry no
        // CastDevice.
        mApiClientSettableFuture = SettableFuture.create();
        final ApiClientConnectionCallbacks apiClientConnectionCallbacks = new ApiClientConnectionCallbacks();
        final ApiClientConnectionFailedListener apiClientConnectionFailedListener = new ApiClientConnectionFailedListener();

        final CastDevice selectedDevice = CastDevice.getFromBundle(route.getExtras());
        // A route whose extras hold no CastDevice ends the current session: listeners are told the
        // receiver stopped, and the client is disconnected and dropped.
        if (selectedDevice == null) {
            mEventBus.post(new ReceiverEvent.ReceiverStoppedEvent());
            if (mApiClient != null && mApiClient.isConnected()) {
                mApiClient.disconnect();
            }
            mApiClient = null;
        } else {
            Log.d(TAG, "Acquiring controller for " + selectedDevice);
            try {
                final Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(selectedDevice,
                        new CastListener());
                apiOptionsBuilder.setVerboseLoggingEnabled(true);

                // The previous route's client is disconnected before it is replaced, so only one
                // client is held at a time.
                if (mApiClient != null) {
                    mApiClient.disconnect();
                }
                mApiClient = new GoogleApiClient.Builder(mContext)
                        .addApi(Cast.API, apiOptionsBuilder.build())
                        .addConnectionCallbacks(apiClientConnectionCallbacks)
                        .addOnConnectionFailedListener(apiClientConnectionFailedListener)
                        .build();

                // connect() is asynchronous; the session continues in
                // ApiClientConnectionCallbacks.onConnected or in
                // ApiClientConnectionFailedListener.
                mApiClient.connect();
            } catch (final IllegalStateException e) {
                onError("Failed to initialize Google API client!");
            }
        }
    }

    /**
     * Null before the first route selection and after a successful stop. Otherwise it is the
     * future of the latest selection, which completes once the receiver application has launched.
     */
    public ListenableFuture<GoogleApiClient> getApiClientFuture() {
        return mApiClientSettableFuture;
    }

    private class MediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteSelected(final MediaRouter router, final MediaRouter.RouteInfo route) {
            initApiClient(route);
        }

        @Override
        public void onRouteUnselected(final MediaRouter router, final MediaRouter.RouteInfo route) {
            releaseCastApp();
        }
    }

    private class ApiClientConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnectionSuspended(final int cause) {
            mEventBus.post(new ConnectionEvent.ConnectionSuspendedEvent(cause));
        }

        @Override
        public void onConnected(final Bundle connectionHint) {
            // If the status request fails, the error is reported and the method returns, so no
            // ConnectionRestoredEvent is posted and the application is not launched.
            if (mApiClient != null) {

                try {
                    Cast.CastApi.requestStatus(mApiClient);
                } catch (final IOException e) {
                    onError("Error requesting status, IOException!");
                    return;
                } catch (final IllegalStateException e) {
                    onError("Error requesting status, IllegalStateException!");
                    return;
                }

                mEventBus.post(new ConnectionEvent.ConnectionRestoredEvent(connectionHint));
                launchCastApp();
            }
        }
    }

    private class ApiClientConnectionFailedListener implements
            GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(final ConnectionResult result) {
            // The null check covers a failure that arrives after a stop has cleared the future;
            // onError is called either way.
            if (mApiClientSettableFuture != null) {
                mApiClientSettableFuture.setException(new RemoteDeviceLostException());
            }
            onError("Connection to application failed!");
        }
    }

    private class CastListener extends Cast.Listener {
        @Override
        public void onApplicationDisconnected(final int statusCode) {
            // Only APPLICATION_NOT_RUNNING is handled, by switching the shared MediaRouter back to
            // its default route; other status codes are ignored.
            if (statusCode == CastStatusCodes.APPLICATION_NOT_RUNNING) {
                Log.i(TAG, "Application is no longer running, setting default route!");

                final OutputDeviceManager outputDeviceManager = OutputDeviceManager.getInstance();
                final MediaRouter mediaRouter = outputDeviceManager.getMediaRouter();
                mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
            }
        }
    }
}
