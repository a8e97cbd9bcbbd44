/*
 * Only createControls is overridden, returning a LiveControlsLayerView built with the fragment and
 * bus held by BaseLayerFactory. Everything else is inherited from BaseLayerFactory.
 */
package com.calvezo.player.controller.overlay.factory;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.controller.overlay.layer.controls.LiveControlsLayerView;

import de.greenrobot.event.EventBus;

/**
 * Layers of a live source: the controls have the record toggle and the live label.
 */
public class LiveControlsLayerFactory extends BaseLayerFactory {

    public LiveControlsLayerFactory(VideoPlayerFragment playerFragment, EventBus eventBus) {
        super(playerFragment, eventBus);
    }

    @Override
    public LayerView createControls() {
        return new LiveControlsLayerView(getFragment(), getEventBus());
    }
}
