/*
 * Turns raw touches on the player view into controller events posted on an optional bus. A
 * GestureDetector recognises taps, double taps and long presses, and a GesturePinchListener
 * reports pinch open and close. Every touch goes to both detectors, pinch first. Gestures the
 * player does not use, such as scroll and fling, return false.
 */
package com.calvezo.player.core.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.calvezo.player.controller.event.ControllerEvent;
import com.calvezo.util.GesturePinchListener;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

class ViewTouchListener implements
        GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener,
        View.OnTouchListener,
        GesturePinchListener.OnGesturePinchListener {
    private static final String TAG = Log.makeLogTag(ViewTouchListener.class);

    private final EventBus mEventBus;
    private final GestureDetector mGestureDetector;
    private final GesturePinchListener mPinchDetector;

    ViewTouchListener(Context context, EventBus eventBus) {
        mEventBus = eventBus;
        mGestureDetector = new GestureDetector(context, ViewTouchListener.this);
        mPinchDetector = new GesturePinchListener(ViewTouchListener.this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A failure in the pinch detector is logged and swallowed, so the same event still reaches
        // the gesture detector.
        try {
            mPinchDetector.onTouchEvent(event);
        } catch (Exception e) {
            Log.e(TAG, "PinchDetector", e);
        }
        mGestureDetector.onTouchEvent(event);
        // Returning true consumes every touch, including the down, so the view keeps sending this
        // listener the moves and ups that gestures need.
        return true;
    }

    private void fireEvent(Object event) {
        if (mEventBus != null) {
            mEventBus.post(event);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // do nothing
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // do nothing
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        fireEvent(new ControllerEvent.LongPress());
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // do nothing
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // do nothing
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        fireEvent(new ControllerEvent.DoubleTap());
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // do nothing
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        fireEvent(new ControllerEvent.Tap());
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // do nothing
        return false;
    }

    @Override
    public void onOpen() {
        fireEvent(new ControllerEvent.ZoomAction(true));
    }

    @Override
    public void onClose() {
        fireEvent(new ControllerEvent.ZoomAction(false));
    }
}
