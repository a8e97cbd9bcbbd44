/*
 * Transparent overlay that inflates the ad layer, exposes its ad holder, and posts Subscribe and
 * Skip events from its two buttons. It listens for ad events on the bus. A content-pause request
 * sets the skip countdown from the config and shows the layer. A start event starts the countdown,
 * and a resume request hides the layer and cancels it. destroy unregisters from the bus and
 * cancels any running countdown.
 */
package com.calvezo.player.ads.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calvezo.player.R;
import com.calvezo.player.ads.config.AdsConfig;
import com.calvezo.player.ads.event.AdEventType;
import com.calvezo.player.ads.event.AdsPluginEvent;
import com.calvezo.player.ads.event.AdsPluginEventListener;
import com.calvezo.view.CountDownButton;

import de.greenrobot.event.EventBus;

@SuppressLint("ViewConstructor")
public class AdView extends LinearLayout implements AdsPluginEventListener.AdEvent {
    private final EventBus mEventBus;
    private final ViewGroup mAdHolder;
    private final CountDownButton mSkipButton;

    public AdView(Context context, EventBus eventBus) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);

        mEventBus = eventBus;
        mEventBus.register(this);

        LayoutInflater.from(context).inflate(R.layout.ad_layer, this, true);

        mAdHolder = (ViewGroup) findViewById(R.id.ad_holder);
        findViewById(R.id.subscribe_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mEventBus.post(new AdsPluginEvent.Subscribe());
            }
        });

        mSkipButton = (CountDownButton) findViewById(R.id.skip_button);
        // The skip button stays hidden until an ad's config allows skipping.
        mSkipButton.setVisibility(GONE);
        mSkipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mEventBus.post(new AdsPluginEvent.Skip());
            }
        });
    }

    public void destroy() {
        mEventBus.unregister(this);
        mSkipButton.cancelCountDown();
    }

    public ViewGroup getAdHolder() {
        return mAdHolder;
    }

    @Override
    public void onEventMainThread(AdsPluginEvent.AdEvent event) {
        final AdEventType eventType = event.getEventType();
        // Separate checks, so each event type is handled on its own.
        if (eventType == AdEventType.CONTENT_PAUSE_REQUESTED) {
            updateSkipButton(event.getConfig());
            setVisibility(VISIBLE);
        }
        if (eventType == AdEventType.STARTED) {
            startSkipButton();
        }
        if (eventType == AdEventType.CONTENT_RESUME_REQUESTED) {
            setVisibility(GONE);
            stopSkipButton();
        }
    }

    private void updateSkipButton(AdsConfig config) {
        final int timeout = config.getSkipTime();
        mSkipButton.setTimeout(timeout);
        mSkipButton.reset();
        // A negative skip time hides the button so the ad cannot be skipped; zero or more shows
        // it.
        mSkipButton.setVisibility(timeout >= 0 ? VISIBLE : GONE);
    }

    private void startSkipButton() {
        // The countdown runs only for a positive timeout. Setting the timeout to 0 afterwards
        // means a repeated STARTED for the same ad does not restart it: with skip time 5, the
        // first STARTED counts down and later ones are ignored until updateSkipButton sets the
        // time again.
        if (mSkipButton.getTimeout() > 0) {
            mSkipButton.startCountDown();
            mSkipButton.setTimeout(0);
        }
    }

    private void stopSkipButton() {
        mSkipButton.cancelCountDown();
    }
}
