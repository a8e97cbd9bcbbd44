/*
 * Base for route controllers. A subclass sets its MediaRouter callback and reports failures
 * through onError, which passes each one to every registered listener.
 */
package com.calvezo.player.output;

import android.support.v7.media.MediaRouter;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the MediaRouter callback and the listeners of an output device controller.
 */
public abstract class AbstractOutputDeviceController implements OutputDeviceController {
    /**
     * A copy-on-write set lets listeners be added or removed while onError is iterating, without a
     * ConcurrentModificationException. The loop sees the set as it was when the loop began.
     */
    private final Set<OutputDeviceControllerListener> mListeners = new CopyOnWriteArraySet<>();
    private MediaRouter.Callback mMediaRouterCallback;

    @Override
    public MediaRouter.Callback getMediaRouterCallback() {
        return mMediaRouterCallback;
    }

    protected void setMediaRouterCallback(MediaRouter.Callback callback) {
        mMediaRouterCallback = callback;
    }

    /**
     * Adding a listener twice keeps one copy; removing an absent one does nothing.
     */
    @Override
    public void addListener(OutputDeviceControllerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(OutputDeviceControllerListener listener) {
        mListeners.remove(listener);
    }

    protected void onError(String error) {
        for (OutputDeviceControllerListener listener : mListeners) {
            listener.onError(error);
        }
    }
}
