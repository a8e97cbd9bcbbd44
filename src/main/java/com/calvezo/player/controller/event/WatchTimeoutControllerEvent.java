/*
 * Holds two timeout events: one carries a new timeout value fixed at construction, and the other
 * carries nothing when the timeout expires.
 */
package com.calvezo.player.controller.event;

public interface WatchTimeoutControllerEvent {
    final class TimeoutChanged {
        private final long mTimeout;

        public TimeoutChanged(long timeout) {
            mTimeout = timeout;
        }

        public long getTimeout() {
            return mTimeout;
        }
    }
    final class TimeoutExpired {}
}
