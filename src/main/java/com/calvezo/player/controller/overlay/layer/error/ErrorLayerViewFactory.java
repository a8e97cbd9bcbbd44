/*
 * Reads the selected route from the OutputDeviceManager singleton on every create call. It then
 * builds the matching error layer with the fragment and bus given at construction.
 */
package com.calvezo.player.controller.overlay.layer.error;

import android.support.v7.media.MediaRouter;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.output.OutputDeviceManager;

import de.greenrobot.event.EventBus;

/**
 * Makes the error layer for the selected route: the remote one (retry, play locally) while a
 * non-local route is selected, the local one otherwise.
 */
public class ErrorLayerViewFactory {
    private final VideoPlayerFragment mPlayerFragment;
    private final EventBus mEventBus;

    public ErrorLayerViewFactory(VideoPlayerFragment playerFragment, EventBus eventBus) {
        mPlayerFragment = playerFragment;
        mEventBus = eventBus;
    }

    public LayerView create() {
        MediaRouter.RouteInfo selectedRoute = OutputDeviceManager.getInstance().getSelectedRoute();
        // No selected route counts as local, so create never returns null. For example, a route
        // with PLAYBACK_TYPE_REMOTE gives the remote layer and a null route gives the local one.
        if (selectedRoute != null
                && selectedRoute.getPlaybackType() != MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL) {
            return new ErrorLayerViewRemote(mPlayerFragment, mEventBus);
        }
        return new ErrorLayerViewLocal(mPlayerFragment, mEventBus);
    }
}
