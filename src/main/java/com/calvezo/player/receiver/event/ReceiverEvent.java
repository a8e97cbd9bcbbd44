/*
 * Marker type shared by the player's event classes; subscribers on the EventBus pick an event by
 * its class, so each kind of event is its own type.
 */
package com.calvezo.player.receiver.event;

/**
 * Events of the player's broadcast receivers and of its start/stop handler.
 */
public interface ReceiverEvent {

    /**
     * Signals by its type alone; it has no fields.
     */
    final class OnStart implements ReceiverEvent {
        // nothing
    }

    final class OnStop implements ReceiverEvent {
        // nothing
    }

    /**
     * The lock screen was dismissed.
     */
    final class KeyGuardGone implements ReceiverEvent {
        // nothing
    }

    final class NetworkStateChanged implements ReceiverEvent {
        public NetworkStateChanged(boolean isOnline) {
        }
    }
}
