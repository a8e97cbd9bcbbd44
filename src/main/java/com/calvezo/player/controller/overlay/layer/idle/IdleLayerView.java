/*
 * Idle overlay that shows a logo and a text line. The text stays hidden until a watch-timeout
 * expiry event fills it with the expiry message, and it is hidden again on the next player open
 * event. Unlike layers that register in onCreate, this one registers on the bus in its constructor
 * and unregisters in onDestroy.
 */
package com.calvezo.player.controller.overlay.layer.idle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvezo.player.R;
import com.calvezo.player.controller.event.WatchTimeoutControllerEvent;
import com.calvezo.player.controller.event.WatchTimeoutControllerEventListener;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;

import de.greenrobot.event.EventBus;

/**
 * Idle player state overlay layout.
 */
@SuppressLint("ViewConstructor")
public final class IdleLayerView extends LayerView implements WatchTimeoutControllerEventListener.TimeoutExpired, PlayerEventListener.Open {
    private final EventBus mEventBus;
    private final TextView mIdleText;

    /**
     * Creates layer view.
     *
     * @param context context
     * @param eventBus event bus to register in
     */
    public IdleLayerView(Context context, EventBus eventBus) {
        super(context);

        mEventBus = eventBus;
        // Registering here means events arrive from construction onward, before onCreate runs.
        mEventBus.register(this);

        getInflater().inflate(R.layout.idle_layer, this, true);

        ImageView logoImage = (ImageView) findViewById(R.id.idle_logo);
        // A drawable already set by the layout is kept; the default logo is used only when there
        // is none.
        if (logoImage.getDrawable() == null) {
            logoImage.setImageResource(R.drawable.idle_logo);
        }

        mIdleText = (TextView) findViewById(R.id.idle_text);
        // Hidden until a timeout expires.
        mIdleText.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mEventBus.unregister(this);
    }

    @Override
    public void onEventMainThread(PlayerEvent.Open event) {
        // A new open clears any expiry message left from the last session.
        mIdleText.setVisibility(View.GONE);
    }

    @Override
    public void onEventMainThread(WatchTimeoutControllerEvent.TimeoutExpired event) {
        mIdleText.setText(R.string.videoplayer_watchtimeout_expired);
        mIdleText.setVisibility(View.VISIBLE);
    }
}
