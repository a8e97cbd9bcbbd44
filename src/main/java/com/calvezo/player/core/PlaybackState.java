/*
 * Lists the playback states and groups them with predicates that decide what the player may do.
 */
package com.calvezo.player.core;

public enum PlaybackState {
    // initial state
    IDLE,
    // transitional state
    PREPARING,
    PREPARED,
    PLAYING, PAUSED,
    BUFFERING, SEEKING,
    // completed state
    COMPLETED,
    // it's error state
    ERROR;

    public boolean isIdle() {
        return this == IDLE;
    }

    public boolean isPreparing() {
        return this == PREPARING;
    }

    public boolean isPrepared() {
        // Every state from PREPARED through SEEKING counts as prepared; IDLE, PREPARING, COMPLETED
        // and ERROR do not.
        return this == PREPARED || this == PLAYING || this == PAUSED || this == BUFFERING || this == SEEKING;
    }

    public boolean isPlaying() {
        return this == PLAYING;
    }

    public boolean isPaused() {
        return this == PAUSED;
    }

    public boolean isBuffering() {
        return this == BUFFERING;
    }

    public boolean isSeeking() {
        return this == SEEKING;
    }

    public boolean isCompleted() {
        return this == COMPLETED;
    }

    public boolean isError() {
        return this == ERROR;
    }

    public boolean isInactive() {
        // PAUSED counts as inactive along with the initial and end states.
        return this == IDLE || this == COMPLETED || this == ERROR || this == PAUSED;
    }

    public boolean canStop() {
        // Stopping is allowed only from PREPARING through SEEKING.
        return this != IDLE && this != ERROR && this != COMPLETED;
    }
}
