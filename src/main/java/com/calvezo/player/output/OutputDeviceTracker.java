/*
 * Connects a client's route callback to the shared MediaRouter of OutputDeviceManager. attach adds
 * the callback with the manager's selector and a discovery request, then fires it once; detach
 * removes it. Because the manager adds controller callbacks at connect, a tracker attached later
 * is registered after them.
 */
package com.calvezo.player.output;

import android.support.v7.media.MediaRouter;

/**
 * Lets a callback follow the output device routes of OutputDeviceManager. While attached it also
 * asks the route providers to discover devices.
 */
public class OutputDeviceTracker {
    private final DeviceTrackingCallback mCallback;

    public OutputDeviceTracker(DeviceTrackingCallback callback) {
        mCallback = callback;
    }

    /**
     * May be called again; the callback is registered once. It is then told once, with a null
     * route, so it can match the routes already known. Does nothing while the manager is not
     * connected.
     */
    public void attach() {
        OutputDeviceManager manager = OutputDeviceManager.getInstance();
        if (manager.isConnected()) {
            manager.getMediaRouter().addCallback(manager.getMediaRouteSelector(), mCallback,
                    MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            mCallback.fireAction(null);
        }
    }

    public void detach() {
        MediaRouter router = OutputDeviceManager.getInstance().getMediaRouter();
        // The router stays null until the manager's first connect, so detaching before then does
        // nothing.
        if (router != null) {
            router.removeCallback(mCallback);
        }
    }

    /**
     * Route callback of a tracker. Subclasses choose which route changes call fireAction.
     */
    public static abstract class DeviceTrackingCallback extends MediaRouter.Callback {
        protected abstract void fireAction(MediaRouter.RouteInfo route);
    }
}
