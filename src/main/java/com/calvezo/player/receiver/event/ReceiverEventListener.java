/*
 * One single-method interface per ReceiverEvent class, so a subscriber implements only the events
 * it wants; greenrobot EventBus finds methods named onEventMainThread and calls them on the main
 * thread.
 */
package com.calvezo.player.receiver.event;

/**
 * Each nested interface receives one ReceiverEvent type.
 */
public interface ReceiverEventListener {
    interface OnStart {
        void onEventMainThread(ReceiverEvent.OnStart event);
    }
    interface OnStop {
        void onEventMainThread(ReceiverEvent.OnStop event);
    }
    interface KeyGuardGone {
        void onEventMainThread(ReceiverEvent.KeyGuardGone event);
    }
    interface NetworkStateChanged {
        void onEventMainThread(ReceiverEvent.NetworkStateChanged event);
    }
}
