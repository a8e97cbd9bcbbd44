/*
 * Wraps each key in a fresh PlayerKeyEvent, posts it, and reports whether a subscriber marked it
 * handled.
 */
package com.calvezo.player.util.keyhandler;

import android.view.KeyEvent;

import de.greenrobot.event.EventBus;

/**
 * Hands the keys the activity passes to the player fragment (both halves, down and up) to the
 * player's bus, where HotkeyController acts on them.
 */
public class PlayerKeysHandler {
    private final EventBus mEventBus;

    public PlayerKeysHandler(EventBus eventBus) {
        mEventBus = eventBus;
    }

    /**
     * @return true if the player took the key
     */
    public boolean onKeyPress(int keyCode, KeyEvent event) {
        final PlayerKeyEvent keyEvent = new PlayerKeyEvent(keyCode, event);
        mEventBus.post(keyEvent);
        // The flag is read right after post, so only a subscriber that runs during post can make
        // this return true.
        return keyEvent.isHandled();
    }
}
