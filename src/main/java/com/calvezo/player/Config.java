/*
 * Constants for the player: overlay timing and animation, stream fallback on errors, and the
 * view's background color. The class only groups them and cannot be instantiated.
 */
package com.calvezo.player;

import android.graphics.Color;

/**
 * Player settings.
 */
public final class Config {

    private Config() {
    }

    public static final class OverlayController {
        /**
         * Milliseconds the controls stay up while playing; negative disables auto-close.
         */
        public static final int SHOW_TIMEOUT = 4000;
        public static final boolean CONTROLS_ANIMATION_ENABLED = true;
    }

    public static final class Player {
        /**
         * Falls back to the LOW stream of a quality source after an error.
         */
        public static final boolean CHANGE_STREAM_QUALITY_ON_ERROR = true;
    }

    public static final class View {
        public static final int BACKGROUND_COLOR = Color.BLACK;
    }
}
