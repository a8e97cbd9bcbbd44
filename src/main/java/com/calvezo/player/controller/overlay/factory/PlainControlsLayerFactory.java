/*
 * Only createControls is overridden, returning a PlainControlsLayerView built with the fragment
 * and bus held by BaseLayerFactory. Everything else is inherited from BaseLayerFactory.
 */
package com.calvezo.player.controller.overlay.factory;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.controller.overlay.layer.controls.PlainControlsLayerView;

import de.greenrobot.event.EventBus;

/**
 * Layers of an on-demand source: the controls have the seek bar.
 */
public class PlainControlsLayerFactory extends BaseLayerFactory {

    public PlainControlsLayerFactory(VideoPlayerFragment playerFragment, EventBus eventBus) {
        super(playerFragment, eventBus);
    }

    @Override
    public LayerView createControls() {
        return new PlainControlsLayerView(getFragment(), getEventBus());
    }
}
