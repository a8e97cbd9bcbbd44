/*
 * Adds nothing to AbstractErrorLayerView; ErrorLayerViewFactory creates it whenever no route, or a
 * local route, is selected.
 */
package com.calvezo.player.controller.overlay.layer.error;

import android.annotation.SuppressLint;

import com.calvezo.player.VideoPlayerFragment;

import de.greenrobot.event.EventBus;

/**
 * Error overlay screen for local media playback: the error message only.
 */
@SuppressLint("ViewConstructor")
public final class ErrorLayerViewLocal extends AbstractErrorLayerView {

    public ErrorLayerViewLocal(VideoPlayerFragment fragment, EventBus eventBus) {
        super(fragment, eventBus);
    }
}
