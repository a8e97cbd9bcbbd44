/*
 * Each constructor fills one of three things: a cause, a message resource id, or a what/extra text
 * together with a resource id. The resource id stays 0 when none is given.
 */
package com.calvezo.player.exception;

/**
 * Unchecked error of playback. Carries the string resource of its message (0 = none) and, for
 * native player errors, the what/extra codes reported by MediaPlayer in its text.
 */
public class PlayerException extends RuntimeException {
    private int mMessageResId;

    /**
     * For subclasses that carry no message and no cause.
     */
    protected PlayerException() {
    }

    public PlayerException(Throwable cause) {
        super(cause);
    }

    public PlayerException(int messageResId) {
        mMessageResId = messageResId;
    }

    public PlayerException(int what, int extra, int messageResId) {
        super("what=" + what + ", extra=" + extra);
        mMessageResId = messageResId;
    }

    public int getMessageResId() {
        return mMessageResId;
    }
}
