/*
 * Mutable carrier for one key posted on the player's bus: the key code and KeyEvent are fixed when
 * it is built, and the handled flag starts false until a subscriber sets it and the poster reads
 * it back.
 */
package com.calvezo.player.util.keyhandler;

import android.view.KeyEvent;

/**
 * A key (or media button) given to the player. Delivered synchronously, so the subscriber that
 * acts on it marks it handled before the poster returns.
 */
public final class PlayerKeyEvent {
    private final int mKeyCode;
    private final KeyEvent mKeyEvent;
    private boolean mHandled;

    public PlayerKeyEvent(int keyCode, KeyEvent keyEvent) {
        mKeyCode = keyCode;
        mKeyEvent = keyEvent;
    }

    public int getKeyCode() {
        return mKeyCode;
    }

    public KeyEvent getKeyEvent() {
        return mKeyEvent;
    }

    public boolean isHandled() {
        return mHandled;
    }

    public void setHandled(boolean handled) {
        mHandled = handled;
    }
}
