/*
 * Event types for the Google Cast connection: one for a suspended connection and one, with the
 * connection hint, for a connection made or restored.
 */
package com.calvezo.player.chromecast.event;

import android.os.Bundle;

/**
 * Events about the connection to the Google Cast device, posted on the default EventBus.
 */
public interface ConnectionEvent {

    /**
     * The connection to the device was suspended; the client tries to restore it.
     */
    final class ConnectionSuspendedEvent implements ConnectionEvent {
        /**
         * The cause is not stored, so listeners learn only that a suspension happened.
         */
        public ConnectionSuspendedEvent(int cause) {
        }
    }

    /**
     * The connection to the device was made or restored.
     */
    final class ConnectionRestoredEvent implements ConnectionEvent {
        /**
         * Kept as given, including null.
         */
        private final Bundle mConnectionHint;

        public ConnectionRestoredEvent(Bundle connectionHint) {
            mConnectionHint = connectionHint;
        }

        /**
         * @return the hint of the connection, may be null
         */
        public Bundle getConnectionHint() {
            return mConnectionHint;
        }
    }
}
