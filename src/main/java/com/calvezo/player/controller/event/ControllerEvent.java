/*
 * Defines immutable event payloads for gestures, window focus and zoom. The tap, double-tap and
 * long-press classes carry no data, while the focus and zoom events each hold one boolean fixed at
 * construction.
 */
package com.calvezo.player.controller.event;

public interface ControllerEvent {
    final class Tap {}
    final class DoubleTap {}
    final class LongPress {}
    final class WindowFocusChanged {
        private final boolean mHasFocused;

        public WindowFocusChanged(boolean hasFocused) {
            mHasFocused = hasFocused;
        }

        public boolean isFocused() {
            return mHasFocused;
        }
    }
    final class ZoomAction {
        private final boolean mIsFullscreen;

        public ZoomAction(boolean isFullscreen) {
            mIsFullscreen = isFullscreen;
        }

        public boolean isFullscreen() {
            return mIsFullscreen;
        }
    }
}
