/*
 * Layer view that closes the overlay on its own after a timeout. Showing the layer or any touch on
 * it restarts a delayed message on AutoCloseHandler, and hiding or destroying the layer cancels
 * it. When the message fires, a Close event is posted only if the fragment reports that playback
 * is running. The handler holds the fragment and bus through weak references, so a pending message
 * does not keep them alive.
 */
package com.calvezo.player.controller.overlay.layer;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.calvezo.player.Config;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public abstract class AutoCloseableLayerView extends LayerView {
    private final AutoCloseHandler mAutoCloseHandler;

    public AutoCloseableLayerView(VideoPlayerFragment playerFragment, EventBus eventBus) {
        super(playerFragment.getActivity());
        mAutoCloseHandler = new AutoCloseHandler(playerFragment, eventBus);

    }

    /**
     * Runs for touches headed to this layer's children, so any interaction restarts the countdown.
     * Returning the superclass result leaves event routing unchanged.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        updateCloseTimeout();
        return super.onInterceptTouchEvent(event);
    }

    /**
     * A negative value disables auto-close, and subclasses override it to change the delay.
     */
    protected int getCloseTimeout() {
        return Config.OverlayController.SHOW_TIMEOUT;
    }

    private void updateCloseTimeout() {
        final int timeout = getCloseTimeout();
        // A timeout of 0 still schedules a message, which fires on the next loop pass.
        if (timeout >= 0) {
            mAutoCloseHandler.requestClose(timeout);
        }
    }

    @Override
    public void onShow() {
        updateCloseTimeout();
    }

    @Override
    public void onHide() {
        mAutoCloseHandler.resetClose();
    }

    @Override
    public void onDestroy() {
        mAutoCloseHandler.resetClose();
    }

    static class AutoCloseHandler extends Handler {
        private final WeakReference<VideoPlayerFragment> mPlayerFragment;
        private final WeakReference<EventBus> mEventBus;

        public AutoCloseHandler(VideoPlayerFragment playerFragment, EventBus eventBus) {
            mPlayerFragment = new WeakReference<>(playerFragment);
            mEventBus = new WeakReference<>(eventBus);
        }

        public void requestClose(int timeout) {
            // Clearing pending messages first keeps at most one close pending. With 3000 ms, a
            // touch at 1 s moves the close from 3 s to 4 s.
            removeCallbacksAndMessages(null);
            sendEmptyMessageDelayed(0, timeout);
        }

        public void resetClose() {
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message msg) {
            final VideoPlayerFragment playerFragment = mPlayerFragment.get();
            final EventBus eventBus = mEventBus.get();
            // If either object has been collected, the message is dropped silently.
            if (playerFragment == null || eventBus == null) {
                return;
            }

            // close overlay if video is playing
            if (playerFragment.getPlaybackState().isPlaying()) {
                resetClose();
                eventBus.post(new OverlayControllerEvent.Close());
            }
        }
    }
}
