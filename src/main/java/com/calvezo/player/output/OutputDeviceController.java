/*
 * Contract between OutputDeviceManager and a route controller: the manager registers the
 * controller's callback, and listeners hear its errors.
 */
package com.calvezo.player.output;

import android.support.v7.media.MediaRouter;

/**
 * Follows the selection of its plugin's routes (connects to, and lets go of, the device).
 */
public interface OutputDeviceController {
    /**
     * Registered by OutputDeviceManager on connect, before any OutputDeviceTracker callback.
     */
    MediaRouter.Callback getMediaRouterCallback();

    void addListener(OutputDeviceControllerListener listener);

    void removeListener(OutputDeviceControllerListener listener);
}
