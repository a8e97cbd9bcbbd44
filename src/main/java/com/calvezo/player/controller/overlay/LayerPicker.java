/*
 * Builds a fixed condition-to-layer table once per instance and answers which overlay layer should
 * follow a playback state, a current layer, a player event or an ad event. Each pick overload
 * wraps its argument, plus a live flag such as remote routing or ad source where relevant, in a
 * condition and looks it up. A null result means no layer is mapped.
 */
package com.calvezo.player.controller.overlay;

import android.support.v7.media.MediaRouter;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.event.AdEventType;
import com.calvezo.player.ads.event.AdsPluginEvent;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.source.AdDataSource;
import com.calvezo.player.source.DataSource;
import com.google.common.base.Preconditions;

/**
 * Picks appropriate OverlayController.Layer for different conditions.
 * Also it contains NOT STATIC condition dictionary with layer priorities.
 */
class LayerPicker {
    /**
     * Filled by an anonymous subclass's instance initializer, which runs after the
     * LayerCorrespondence constructor has created the map.
     */
    private final LayerCorrespondence mLayerCorrespondence;
    private final VideoPlayerFragment mVideoPlayerFragment;

    public LayerPicker(VideoPlayerFragment videoPlayerFragment) {
        Preconditions.checkNotNull(videoPlayerFragment, "Video player fragment may not be null!");
        mVideoPlayerFragment = videoPlayerFragment;

        mLayerCorrespondence = new LayerCorrespondence(mVideoPlayerFragment) {
            {
                // Entries without a remote flag match whether or not a remote route is selected.
                put(new PlaybackStateCondition(PlaybackState.PREPARING),
                        OverlayController.Layer.LOADING);
                // Playing locally shows the bare playback layer, while playing on a remote route
                // shows the controls instead.
                put(new PlaybackStateCondition(PlaybackState.PLAYING, false),
                        OverlayController.Layer.PLAYBACK);
                put(new PlaybackStateCondition(PlaybackState.PLAYING, true),
                        OverlayController.Layer.CONTROLS);
                put(new PlaybackStateCondition(PlaybackState.PAUSED),
                        OverlayController.Layer.CONTROLS);
                put(new PlaybackStateCondition(PlaybackState.COMPLETED),
                        OverlayController.Layer.CONTROLS);
                put(new PlaybackStateCondition(PlaybackState.ERROR),
                        OverlayController.Layer.ERROR);
                // Toggling away from playback shows the controls for non-ad content.
                put(new ControlsToggleCondition(OverlayController.Layer.PLAYBACK, false),
                        OverlayController.Layer.CONTROLS);
                // if ad, toggle the ad layer back to playing video
                put(new ControlsToggleCondition(OverlayController.Layer.PLAYBACK, true),
                        OverlayController.Layer.PLAYBACK);

                // The controls always toggle back to playback, whatever the source, because the ad
                // flag is null.
                put(new ControlsToggleCondition(OverlayController.Layer.CONTROLS),
                        OverlayController.Layer.PLAYBACK);

                // Close and Error are keyed by exact class; any other player event gets null.
                put(new PlayerEventCondition(PlayerEvent.Close.class),
                        OverlayController.Layer.IDLE);
                put(new PlayerEventCondition(PlayerEvent.Error.class),
                        OverlayController.Layer.ERROR);

                put(new AdEventCondition(
                        AdEventType.LOADING), OverlayController.Layer.LOADING);
            }
        };
    }

    /**
     * Example: PLAYING with a remote route builds (PLAYING, true) and yields CONTROLS, while
     * PAUSED with any route matches the null-flag entry and also yields CONTROLS. A state with no
     * entry returns null.
     */
    OverlayController.Layer pick(PlaybackState playbackState) {
        return mLayerCorrespondence.get(new LayerCorrespondence.PlaybackStateCondition(playbackState, isRemote()));
    }

    /**
     * From PLAYBACK the result depends on whether the source is an ad, and from CONTROLS it is
     * always PLAYBACK. IDLE, LOADING and ERROR have no entry, so they return null.
     */
    OverlayController.Layer pick(OverlayController.Layer layer) {
        return mLayerCorrespondence.get(new LayerCorrespondence.ControlsToggleCondition(layer, isAd()));
    }

    OverlayController.Layer pick(PlayerEvent playerEvent) {
        return mLayerCorrespondence.get(new LayerCorrespondence.PlayerEventCondition(playerEvent.getClass()));
    }

    /**
     * Only LOADING ad events are mapped; every other ad event type returns null.
     */
    OverlayController.Layer pick(AdsPluginEvent.AdEvent adEvent) {
        return mLayerCorrespondence.get(new LayerCorrespondence.AdEventCondition(adEvent.getEventType()));
    }

    private boolean isAd() {
        boolean isAd = false;
        DataSource dataSource = mVideoPlayerFragment.getDataSource();
        if (dataSource != null && dataSource instanceof AdDataSource) {
            isAd = true;
        }
        return isAd;
    }

    /**
     * True when a route is selected and its playback type is remote; unlike the priority logic, it
     * does not require playback to be in progress.
     */
    private boolean isRemote() {
        OutputDeviceManager outputDeviceManager = OutputDeviceManager.getInstance();

        MediaRouter.RouteInfo selectedRoute = outputDeviceManager.getSelectedRoute();
        return selectedRoute != null &&
                selectedRoute.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE;
    }
}
