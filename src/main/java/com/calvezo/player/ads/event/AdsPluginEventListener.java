/*
 * One small interface per event type, so a class implements only the handlers it needs.
 */
package com.calvezo.player.ads.event;

/**
 * greenrobot EventBus picks handlers by method name, so every handler is onEventMainThread.
 */
public interface AdsPluginEventListener {

    /**
     * Receives life cycle steps of every plugin, told apart by their config.
     */
    interface AdEvent {
        void onEventMainThread(AdsPluginEvent.AdEvent event);
    }

    interface Skip {
        void onEventMainThread(AdsPluginEvent.Skip event);
    }

    interface Subscribe {
        void onEventMainThread(AdsPluginEvent.Subscribe event);
    }
}
