/*
 * A checked exception, so callers of commands that throw it must catch or declare it. It carries
 * only a message.
 */
package com.calvezo.player.exception;

/**
 * Thrown when a playback command is given while no player is ready for it.
 */
public class IllegalPlayerStateException extends Exception {

    public IllegalPlayerStateException(String message) {
        super(message);
    }
}
