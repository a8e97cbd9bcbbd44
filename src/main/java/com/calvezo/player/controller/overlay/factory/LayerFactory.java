/*
 * Lists one creation method for each overlay layer state, letting callers swap layer
 * implementations.
 */
package com.calvezo.player.controller.overlay.factory;

import com.calvezo.player.controller.overlay.layer.LayerView;

public interface LayerFactory {
    LayerView createEmpty();

    LayerView createIdle();

    LayerView createLoading();

    LayerView createPlayback();

    LayerView createControls();

    LayerView createError();
}
