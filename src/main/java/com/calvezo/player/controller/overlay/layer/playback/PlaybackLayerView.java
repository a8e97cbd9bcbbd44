/*
 * Playback overlay with a blinking record indicator, shown between record start and stop events,
 * and a watch-timeout countdown. The countdown shows once the remaining seconds are at or below
 * the limit and is hidden by a player open event. The layer registers on the bus in onCreate and
 * unregisters in onDestroy only when a bus was given. With a null bus no events arrive, so both
 * views stay hidden.
 */
package com.calvezo.player.controller.overlay.layer.playback;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.calvezo.player.R;
import com.calvezo.player.controller.event.WatchTimeoutControllerEvent;
import com.calvezo.player.controller.event.WatchTimeoutControllerEventListener;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.controller.overlay.event.OverlayControllerEventListener;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.util.PlayerUtils;

import de.greenrobot.event.EventBus;

/**
 * Playback local device state overlays layout.
 */
public final class PlaybackLayerView extends LayerView implements WatchTimeoutControllerEventListener.TimeoutChanged, OverlayControllerEventListener.RecordStart, OverlayControllerEventListener.RecordStop, PlayerEventListener.Open {
    // watch timeout text is shown once the remaining time drops to this many seconds
    private static final long WATCH_TIMEOUT_TIME_SHOW_IN_SEC = 600L;

    private final EventBus mEventBus;
    private final View mRecordIndicator;
    private final TextView mWatchTimeoutText;

    /**
     * Creates layer view.
     *
     * @param context context
     * @param eventBus event bus to register in, may be null
     */
    public PlaybackLayerView(Context context, EventBus eventBus) {
        super(context);
        getInflater().inflate(R.layout.playback_layer, this, true);
        // May be null; onCreate and onDestroy check it before any bus call.
        mEventBus = eventBus;

        mRecordIndicator = findViewById(R.id.indicator_rec);
        // Hidden until a record start event arrives.
        mRecordIndicator.setVisibility(View.GONE);

        mWatchTimeoutText = (TextView) findViewById(R.id.watch_timeout_text);
        mWatchTimeoutText.setVisibility(View.GONE);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (mEventBus != null) {
            mEventBus.register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mEventBus != null) {
            mEventBus.unregister(this);
        }
    }

    @Override
    public void onEventMainThread(OverlayControllerEvent.RecordStart event) {
        setRecordButtonVisible(true);
    }

    @Override
    public void onEventMainThread(OverlayControllerEvent.RecordStop event) {
        setRecordButtonVisible(false);
    }

    private void setRecordButtonVisible(boolean visible) {
        // Any running blink is cleared first, so a repeated start replaces the animation instead
        // of stacking, and a stop leaves no animation running.
        mRecordIndicator.clearAnimation();

        if (!visible) {
            mRecordIndicator.setVisibility(View.GONE);
        } else {
            // Alpha fades from 1 to 0 over 1000 ms, then reverses without end, so one full blink
            // takes two seconds.
            Animation animation = new AlphaAnimation(1F, 0F);
            animation.setDuration(1000L);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);

            mRecordIndicator.setVisibility(View.VISIBLE);
            mRecordIndicator.startAnimation(animation);
        }
    }

    @Override
    public void onEventMainThread(PlayerEvent.Open event) {
        // force hide watch timeout text on open event
        mWatchTimeoutText.setVisibility(View.GONE);
    }

    @Override
    public void onEventMainThread(WatchTimeoutControllerEvent.TimeoutChanged event) {
        final long watchTimeout = event.getTimeout();
        // The value is copied into a final local and the update is posted to the text view's
        // queue, so it runs on a later pass of the UI thread, not inside the event delivery.
        mWatchTimeoutText.post(new Runnable() {
            @Override
            public void run() {
                updateWatchTimeoutView(watchTimeout);
            }
        });
    }

    private void updateWatchTimeoutView(long watchTimeout) {
        // The limit is inclusive: 600 shows the text, with 600 * 1000 ms passed to toTime, while
        // 601 hides it if it is visible.
        if (watchTimeout <= WATCH_TIMEOUT_TIME_SHOW_IN_SEC) {
            Context context = getContext();
            // Without a context nothing is updated and the text keeps its last state.
            if (context != null) {
                // The timeout is in seconds and toTime takes milliseconds, hence the factor of
                // 1000.
                String time = PlayerUtils.toTime(watchTimeout * 1000L);
                mWatchTimeoutText.setText(Html.fromHtml(context.getString(R.string.watch_timeout, time)));
                // Visibility changes only when the text is hidden, so later ticks just update the
                // text.
                if (mWatchTimeoutText.getVisibility() == GONE) {
                    mWatchTimeoutText.setVisibility(View.VISIBLE);
                }
            }
        } else if (mWatchTimeoutText.getVisibility() == View.VISIBLE) {
            mWatchTimeoutText.setVisibility(View.GONE);
        }
    }
}
