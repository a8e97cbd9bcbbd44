/*
 * Shows a buffering overlay on the player view while the playback state reports buffering, and
 * hides it otherwise. The overlay is inflated and added once in the constructor. destroy removes
 * the overlay and unregisters from the event bus.
 */
package com.calvezo.player.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.calvezo.player.R;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.core.view.PlayerView;

import de.greenrobot.event.EventBus;

public class BufferingController implements Controller,
        PlayerEventListener.StateChanged {

    private final PlayerView mPlayerView;
    private final EventBus mEventBus;
    private final View mLayout;

    public BufferingController(final Context context, final PlayerView playerView,
                               final EventBus eventBus) {
        mPlayerView = playerView;
        mEventBus = eventBus;

        // A null bus is tolerated; the overlay is then added but never shown.
        if (mEventBus != null) {
            mEventBus.register(this);
        }

        final LayoutInflater inflater = LayoutInflater.from(context);
        // The overlay is inflated with the player view as parent so its layout params fit, but it
        // is attached by hand at index 1. That places it above the first child and below any later
        // ones, and it starts invisible.
        mLayout = inflater.inflate(R.layout.buffering_layer, mPlayerView, false);

        if (mLayout != null) {
            mLayout.setVisibility(View.INVISIBLE);
            mPlayerView.addView(mLayout, 1);
        }
    }

    @Override
    public void destroy() {
        if (mEventBus != null) {
            mEventBus.unregister(this);
        }
        if (mLayout != null) {
            mPlayerView.removeView(mLayout);
        }
    }

    @Override
    public void onEventMainThread(final PlayerEvent.StateChanged event) {
        final PlaybackState state = event.getPlaybackState();

        // Both checks read the current visibility, so repeated events with the same state change
        // nothing.
        if (isShowing() && !state.isBuffering()) {
            hide();
        }
        if (!isShowing() && state.isBuffering()) {
            show();
        }
    }

    private void show() {
        if (mLayout != null) {
            mLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hide() {
        if (mLayout != null) {
            mLayout.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isShowing()
    {
        return mLayout != null && mLayout.getVisibility() == View.VISIBLE;
    }
}
