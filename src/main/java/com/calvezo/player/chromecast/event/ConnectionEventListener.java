/*
 * EventBus calls both methods on the main thread, when the Cast connection is suspended and when
 * it is restored.
 */
package com.calvezo.player.chromecast.event;

/**
 * Handlers of {@link ConnectionEvent}s (EventBus finds them by name).
 */
public interface ConnectionEventListener {

    void onEventMainThread(ConnectionEvent.ConnectionSuspendedEvent event);

    void onEventMainThread(ConnectionEvent.ConnectionRestoredEvent event);
}
