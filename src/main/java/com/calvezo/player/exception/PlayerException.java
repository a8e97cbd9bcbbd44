package com.calvezo.player.exception;

/**
 * Unchecked error of playback. Carries the string resource of its message (0 = none) and, for
 * native player errors, the what/extra codes reported by MediaPlayer.
 */
public class PlayerException extends RuntimeException {
    private int mMessageResId;
    private int mWhat;
    private int mExtra;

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
        mWhat = what;
        mExtra = extra;
        mMessageResId = messageResId;
    }

    public int getMessageResId() {
        return mMessageResId;
    }

    public int getWhat() {
        return mWhat;
    }

    public int getExtra() {
        return mExtra;
    }
}
