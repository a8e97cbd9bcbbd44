/*
 * Hosts the player UI: a centred placeholder that receives the playback view, an AdView drawn
 * above it, and a touch listener that turns gestures into controller events on the shared bus. It
 * tracks fullscreen state, posts each change, and lays itself out again after the platform's
 * medium animation time. While the playback state is not inactive it keeps the screen on.
 * ZoomAction events posted by the touch listener come back here into setFullscreen. destroy clears
 * queued work, releases children and unregisters.
 */
package com.calvezo.player.core.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvezo.player.Config;
import com.calvezo.player.ads.view.AdView;
import com.calvezo.player.controller.event.ControllerEvent;
import com.calvezo.player.controller.event.ControllerEventListener;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;

import de.greenrobot.event.EventBus;

public class PlayerView extends RelativeLayout
        implements ControllerEventListener.DoubleTap,
                   ControllerEventListener.ZoomAction,
                   PlayerEventListener.StateChanged {

    private final EventBus mEventBus;

    private final ViewGroup mPlaybackPlaceholder;
    private final AdView mAdView;

    /**
     * Bound to the Looper of the thread that builds the view; destroy clears its queue.
     */
    private final Handler mHandler;

    private boolean mFullscreen;

    public PlayerView(Context context) {
        this(context, (EventBus) null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyle) {
        // The layout's attributes (id, visibility, padding...) go to the view.
        this(context, attrs, defStyle, null);
    }

    public PlayerView(Context context, EventBus eventBus) {
        this(context, null, 0, eventBus);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private PlayerView(Context context, AttributeSet attrs, int defStyle, EventBus eventBus) {
        super(context, attrs, defStyle);

        mEventBus = eventBus;
        mHandler = new Handler();

        // Gets the same bus, possibly null; then gestures are still detected but nothing is
        // posted.
        setOnTouchListener(new ViewTouchListener(context, eventBus));
        setBackgroundColor(Config.View.BACKGROUND_COLOR);

        // WRAP_CONTENT with CENTER_IN_PARENT lets the playback view measure itself, as
        // PlayerSurfaceView does to fit its ratio, and sit centred.
        mPlaybackPlaceholder = new FrameLayout(context);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mPlaybackPlaceholder, params);

        // Added after the placeholder, so when visible it draws above the playback view.
        mAdView = new AdView(context, eventBus);
        mAdView.setVisibility(View.GONE); // hidden by default
        addView(mAdView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        if (mEventBus != null) {
            mEventBus.register(this);
        }
    }

    /**
     * Clears mHandler's queue, detaches the playback view, releases the ad view and leaves the
     * bus.
     */
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mPlaybackPlaceholder.removeAllViews();
        mAdView.destroy();

        if (mEventBus != null) {
            mEventBus.unregister(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (mEventBus != null) {
            mEventBus.post(new ControllerEvent.WindowFocusChanged(hasWindowFocus));
        }
    }

    /**
     * A null view is ignored and the current child stays; otherwise the old child is replaced, so
     * this method leaves one child in the placeholder.
     */
    public void setPlaybackPlaceholder(View playbackView) {
        if (playbackView != null) {
            mPlaybackPlaceholder.removeAllViews();
            mPlaybackPlaceholder.addView(playbackView);
        }
    }

    public ViewGroup getAdHolder() {
        return mAdView.getAdHolder();
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    /**
     * Posts FullscreenChanged and schedules a relayout only when the value actually changes;
     * setting the same value again only stores it. Nothing is resized here; the delayed
     * requestLayout picks up new bounds after config_mediumAnimTime.
     */
    public void setFullscreen(boolean fullscreen) {
        final boolean changed = (mFullscreen != fullscreen);
        mFullscreen = fullscreen;

        if (changed) {
            if (mEventBus != null) {
                mEventBus.post(new OverlayControllerEvent.FullscreenChanged(fullscreen));
            }

            final int animTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
            updateLayoutBoundsAfterAnimation(animTime);
        }
    }

    /**
     * Runs through View.postDelayed, so requestLayout runs on the UI thread after the delay in
     * milliseconds.
     */
    private void updateLayoutBoundsAfterAnimation(int delay) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        }, delay);
    }

    @Override
    public void onEventMainThread(ControllerEvent.ZoomAction event) {
        setFullscreen(event.isFullscreen());
    }

    @Override
    public void onEventMainThread(PlayerEvent.StateChanged event) {
        final PlaybackState state = event.getPlaybackState();
        setKeepScreenOn(!state.isInactive());
    }

    @Override
    public void onEventMainThread(ControllerEvent.DoubleTap event) {
        invalidate();
    }
}
