/*
 * Tracks device rotation with a sensor-driven orientation listener and reports each switch between
 * portrait (fullscreen off) and landscape (fullscreen on) to a callback. enable, disable and
 * isFullscreenOrientation all go through getOrientationListener. That method checks the system
 * auto-rotate setting on each call and picks either a real listener or a variant whose enable and
 * disable do nothing. The fullscreen flag starts from the current configuration and changes only
 * when the sensor angle falls within the threshold of 0, 90 or 270 degrees.
 */
package com.calvezo.player.util;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.calvezo.util.AndroidUtils;

public class FullscreenOrientationHandler {
    public interface OnFullscreenOrientationChangedListener {
        void onFullscreenOrientationChanged(boolean fullscreen);
    }

    private ScreenOrientationEventListener mOrientationListener;
    private boolean mOrientationListenerEnabled;
    /**
     * Half-width in degrees of the window around each target angle; setThreshold ignores zero or
     * negative values and keeps the previous one.
     */
    private int mThreshold = 30;

    private final Context mContext;
    private final OnFullscreenOrientationChangedListener mListener;

    public FullscreenOrientationHandler(Context context, OnFullscreenOrientationChangedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void enable() {
        getOrientationListener().enable();
    }

    public void disable() {
        getOrientationListener().disable();
    }

    public boolean isFullscreenOrientation() {
        return getOrientationListener().isFullscreenOrientation();
    }

    public void setThreshold(int threshold) {
        if (threshold > 0) {
            mThreshold = threshold;
        }
    }

    /**
     * The auto-rotate setting is re-read on every call, and a new listener replaces the old one,
     * which is disabled, when it changed; the new one starts from the current configuration
     * orientation, not the old listener's state.
     */
    private ScreenOrientationEventListener getOrientationListener() {
        boolean oldOrientationListenerEnabled = mOrientationListenerEnabled;
        mOrientationListenerEnabled = AndroidUtils.isDisplayAutoRotateEnabled(mContext.getContentResolver());

        if (mOrientationListener == null) {
            mOrientationListener = createOrientationListener(mOrientationListenerEnabled);
        } else if (mOrientationListenerEnabled != oldOrientationListenerEnabled) {
            mOrientationListener.disable();
            mOrientationListener = createOrientationListener(mOrientationListenerEnabled);
        }
        return mOrientationListener;
    }

    private ScreenOrientationEventListener createOrientationListener(boolean enable) {
        return enable ? new ScreenOrientationEventListener(mContext) : new DisabledOrientationEventListener(mContext);
    }

    private class ScreenOrientationEventListener extends OrientationEventListener {
        private boolean mFullscreen;

        public ScreenOrientationEventListener(final Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
            // Any configuration orientation other than portrait counts as fullscreen at the start.
            mFullscreen = context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            boolean previousFullscreen = mFullscreen;

            // Angles outside every window, such as 180 or 45 with the default of 30, leave the
            // flag unchanged, so the callback fires only on an actual switch.
            if (near(orientation, 0)) {
                mFullscreen = false;
            }
            if (near(orientation, 90) || near(orientation, 270)) {
                mFullscreen = true;
            }
            if (mFullscreen != previousFullscreen) {
                mListener.onFullscreenOrientationChanged(mFullscreen);
            }
        }

        private boolean near(int value, int expected) {
            return between(expected - mThreshold, value, expected + mThreshold);
        }

        private boolean between(int min, int value, int max) {
            // a range starting below zero wraps around 360 degrees
            if (min < 0) {
                // With a threshold of 30, near(350, 0) gives min -30, so between(330, 350, 360) is
                // true; near(15, 0) matches through the second half, 0 to 30.
                return between(360 + min, value, 360) || between(0, value, max);
            }
            return !(min > value || value > max);
        }

        public boolean isFullscreenOrientation() {
            return mFullscreen;
        }
    }

    /**
     * Used when auto-rotate is off: its empty enable keeps sensor updates from starting, so the
     * flag stays at its starting value.
     */
    private class DisabledOrientationEventListener extends ScreenOrientationEventListener {
        public DisabledOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void enable() {
        }

        @Override
        public void disable() {
        }
    }
}
