/*
 * Default LayerFactory that builds one LayerView per overlay state. Every layer gets the player
 * fragment's activity as its Context. Layers that post events, such as idle and playback, also get
 * the shared EventBus. Subclasses can replace any create method and reach the fragment, context
 * and bus through the protected getters.
 */
package com.calvezo.player.controller.overlay.factory;

import android.content.Context;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.controller.overlay.layer.error.ErrorLayerViewFactory;
import com.calvezo.player.controller.overlay.layer.idle.IdleLayerView;
import com.calvezo.player.controller.overlay.layer.loading.LoadingLayerView;
import com.calvezo.player.controller.overlay.layer.playback.PlaybackLayerView;

import de.greenrobot.event.EventBus;

public class BaseLayerFactory implements LayerFactory {
    private final VideoPlayerFragment mPlayerFragment;
    private final EventBus mEventBus;

    public BaseLayerFactory(VideoPlayerFragment playerFragment, EventBus eventBus) {
        mPlayerFragment = playerFragment;
        mEventBus = eventBus;
    }

    protected VideoPlayerFragment getFragment() {
        return mPlayerFragment;
    }

    /**
     * The Context is read from the fragment each time a layer is created. Creating layers while
     * the fragment has no activity hands the views a null Context.
     */
    protected Context getContext() {
        return mPlayerFragment.getActivity();
    }

    protected EventBus getEventBus() {
        return mEventBus;
    }

    @Override
    public LayerView createEmpty() {
        return new LayerView(getContext());
    }

    @Override
    public LayerView createIdle() {
        return new IdleLayerView(getContext(), getEventBus());
    }

    @Override
    public LayerView createLoading() {
        return new LoadingLayerView(getContext());
    }

    @Override
    public LayerView createPlayback() {
        return new PlaybackLayerView(getContext(), getEventBus());
    }

    /**
     * No real controls exist at this level; the controls state falls back to a blank invisible
     * layer unless a subclass overrides this.
     */
    @Override
    public LayerView createControls() {
        return createEmpty();
    }

    @Override
    public LayerView createError() {
        // Each call builds a fresh ErrorLayerViewFactory, which receives the whole fragment rather
        // than just a Context and decides which error view to return.
        return new ErrorLayerViewFactory(getFragment(), getEventBus()).create();
    }
}
