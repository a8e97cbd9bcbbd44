/*
 * Tracks one pinch at a time from raw touch events: the second finger going down records the
 * starting distance, moves compare the current distance with it, and a lifted finger or a cancel
 * ends tracking. The caller feeds every MotionEvent in order; the return value is true while a
 * pinch is being measured.
 */
package com.calvezo.util;

import android.view.MotionEvent;

/**
 * Detects two-finger pinch open and pinch close gestures. Each gesture is reported at most once.
 */
public class GesturePinchListener {

    /**
     * Fingers spread to this factor of the starting distance count as pinch open; pinch close is
     * the inverse factor.
     */
    private static final float PINCH_RATIO = 1.5F;

    /**
     * Starting distances below this (pixels) are too small to measure a pinch from.
     */
    private static final float MIN_START_DISTANCE = 10F;

    public interface OnGesturePinchListener {
        void onOpen();

        void onClose();
    }

    private final OnGesturePinchListener mListener;

    private float mStartDistance;
    private boolean mTracking;

    public GesturePinchListener(final OnGesturePinchListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a measurement; a third finger does not reset it.
                if (event.getPointerCount() == 2) {
                    mStartDistance = distance(event);
                    // A start that is too close is not tracked, which also keeps the ratio below
                    // from dividing by a tiny distance.
                    mTracking = mStartDistance >= MIN_START_DISTANCE;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTracking && event.getPointerCount() >= 2) {
                    // Starting at 200 px, spreading to 300 gives 1.5 and onOpen; closing to 130
                    // gives 0.65, under 1/1.5, and onClose.
                    final float ratio = distance(event) / mStartDistance;
                    if (ratio >= PINCH_RATIO) {
                        // Cleared before the callback, so a gesture is reported once until a new
                        // second finger goes down.
                        mTracking = false;
                        mListener.onOpen();
                    } else if (ratio <= 1F / PINCH_RATIO) {
                        mTracking = false;
                        mListener.onClose();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any finger lifting ends the pinch, even while other fingers stay down.
                mTracking = false;
                break;
            default:
                break;
        }
        return mTracking;
    }

    private static float distance(final MotionEvent event) {
        // Uses pointer indices 0 and 1, the first two pointers in the event.
        final float dx = event.getX(0) - event.getX(1);
        final float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
