/*
 * EventBus calls this method on the main thread when the receiver stops.
 */
package com.calvezo.player.chromecast.event;

/**
 * Handler of {@link ReceiverEvent}s (EventBus finds it by name).
 */
public interface ReceiverEventListener {

    void onEventMainThread(ReceiverEvent.ReceiverStoppedEvent event);
}
