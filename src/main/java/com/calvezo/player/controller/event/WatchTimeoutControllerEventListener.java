/*
 * Split per event, so a subscriber implements only the onEventMainThread handlers it needs, and
 * EventBus calls them on the main thread.
 */
package com.calvezo.player.controller.event;

/**
 * Each nested interface receives one WatchTimeoutControllerEvent type.
 */
public interface WatchTimeoutControllerEventListener {
    interface TimeoutExpired {
        void onEventMainThread(WatchTimeoutControllerEvent.TimeoutExpired event);
    }
    interface TimeoutChanged {
        void onEventMainThread(WatchTimeoutControllerEvent.TimeoutChanged event);
    }
}
