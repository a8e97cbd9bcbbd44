/*
 * Maps lookup conditions to overlay layers and refreshes the priority stored on every Layer
 * constant each time a layer is looked up. Callers fill the map with put, then call get with a
 * condition built from the current state. Before returning the mapped layer, or null, get
 * recomputes priorities from the fragment's data source, the selected media route and the playback
 * state. Conditions serve as map keys whose equality treats a null flag as a wildcard. Because
 * priorities live on the enum constants, every instance shares them.
 */
package com.calvezo.player.controller.overlay;

import android.support.v7.media.MediaRouter;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.event.AdEventType;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.source.AdDataSource;
import com.google.common.collect.Maps;

import java.util.HashMap;

class LayerCorrespondence {
    /**
     * Lookups depend on each Condition subclass's hashCode and equals, including the wildcard rule
     * for null flags.
     */
    private final HashMap<Condition, OverlayController.Layer> mConditionLayerHashMap;
    private final VideoPlayerFragment mVideoPlayerFragment;

    LayerCorrespondence(VideoPlayerFragment videoPlayerFragment) {
        mConditionLayerHashMap = Maps.newHashMap();
        mVideoPlayerFragment = videoPlayerFragment;
    }

    void put(Condition key, OverlayController.Layer layer) {
        mConditionLayerHashMap.put(key, layer);
    }

    /**
     * Priorities are refreshed before every lookup, so Layer.getPriority read after get reflects
     * the state at that moment; returns null when no entry matches the key.
     */
    OverlayController.Layer get(Condition key) {
        updateLayersPriorities();
        return mConditionLayerHashMap.get(key);
    }

    /**
     * Unlike get, this does not refresh layer priorities.
     */
    boolean containsKey(Condition key) {
        return mConditionLayerHashMap.containsKey(key);
    }

    private void updateLayersPriorities() {
        for (OverlayController.Layer currentLayer : OverlayController.Layer.values()) {
            updateLayerPriority(currentLayer);
        }
    }

    /**
     * PLAYBACK becomes high priority only while the data source is an AdDataSource. CONTROLS,
     * LOADING and ERROR become high when a remote route is selected and playback is playing, or
     * when playback is completed. IDLE falls to the default and stays normal.
     */
    private void updateLayerPriority(OverlayController.Layer layer) {
        switch (layer) {
            case PLAYBACK:
                // instanceof is false for a null data source, so having no source yields normal
                // priority.
                boolean isAd = mVideoPlayerFragment.getDataSource() instanceof AdDataSource;
                layer.setPriority(isAd ? OverlayController.LAYER_PRIORITY_HIGH : OverlayController.LAYER_PRIORITY_NORMAL);
                break;
            case CONTROLS:
            case LOADING:
            case ERROR:
                MediaRouter.RouteInfo selectedRoute =
                        OutputDeviceManager.getInstance().getSelectedRoute();
                // The checks run left to right, so a null route short-circuits before
                // getPlaybackType is called.
                boolean isRemoteRouteSelected = selectedRoute != null
                        && selectedRoute.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE
                        && mVideoPlayerFragment.getPlaybackState().isPlaying();
                boolean isPlaybackCompleted = mVideoPlayerFragment.getPlaybackState().isCompleted();
                layer.setPriority((isRemoteRouteSelected || isPlaybackCompleted)
                        ? OverlayController.LAYER_PRIORITY_HIGH
                        : OverlayController.LAYER_PRIORITY_NORMAL);
                break;
            default:
                layer.setPriority(OverlayController.LAYER_PRIORITY_NORMAL);
                break;
        }
    }

    /**
     * Subclasses must supply hashCode and equals so that conditions work as HashMap keys.
     */
    static abstract class Condition {
        public abstract int hashCode();

        public abstract boolean equals(Object object);

        /**
         * Null matches anything: (null, true) and (false, null) are equal, while (true, false) is
         * not. For example, a lookup of (PAUSED, true) finds a stored (PAUSED, null) entry.
         */
        public boolean ternaryEquals(Boolean a, Boolean b) {
            return (a == null || b == null) || a.equals(b);
        }
    }

    /**
     * Matches on the playback state and, optionally, on whether a remote route is selected; a null
     * remote flag matches either value.
     */
    static final class PlaybackStateCondition extends Condition {
        private final PlaybackState mPlaybackState;
        private final Boolean mRemote;

        PlaybackStateCondition(PlaybackState playbackState) {
            this(playbackState, null);
        }

        PlaybackStateCondition(PlaybackState playbackState, Boolean remoteSelected) {
            mPlaybackState = playbackState;
            mRemote = remoteSelected;
        }

        @Override
        public int hashCode() {
            // Only the state is hashed, so entries that differ just in the remote flag share a
            // bucket and the wildcard comparison in equals can reach them.
            return mPlaybackState.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            boolean isEquals = false;
            if (object instanceof PlaybackStateCondition) {
                PlaybackStateCondition condition = ((PlaybackStateCondition)object);
                isEquals = condition.mPlaybackState == mPlaybackState &&
                        ternaryEquals(condition.mRemote, mRemote);
            }
            return isEquals;
        }
    }

    /**
     * Matches on the layer being toggled from and, optionally, on whether the data source is an
     * ad; a null flag matches both values.
     */
    static final class ControlsToggleCondition extends Condition {
        private final OverlayController.Layer mLayer;
        private final Boolean mAdDataSource;

        ControlsToggleCondition(OverlayController.Layer layer) {
            this(layer, null);
        }

        ControlsToggleCondition(OverlayController.Layer layer, Boolean isAdSource) {
            mLayer = layer;
            mAdDataSource = isAdSource;
        }

        @Override
        public int hashCode() {
            // Only the layer is hashed, for the same wildcard reason as in PlaybackStateCondition.
            return mLayer.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            boolean isEquals = false;
            if (object instanceof ControlsToggleCondition) {
                ControlsToggleCondition condition = ((ControlsToggleCondition)object);
                isEquals = condition.mLayer == mLayer &&
                        ternaryEquals(condition.mAdDataSource, mAdDataSource);
            }
            return isEquals;
        }
    }

    /**
     * Matches on the exact event class, so an instance of a subclass of a mapped class finds no
     * entry.
     */
    static final class PlayerEventCondition extends Condition {
        private final Class<? extends PlayerEvent> mPlayerEvent;

        PlayerEventCondition(Class<? extends PlayerEvent> playerEvent) {
            mPlayerEvent = playerEvent;
        }

        @Override
        public int hashCode() {
            return mPlayerEvent.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            boolean isEquals = false;
            if (object instanceof PlayerEventCondition) {
                isEquals = ((PlayerEventCondition)object).mPlayerEvent.equals(mPlayerEvent);
            }
            return isEquals;
        }
    }

    /**
     * Matches on the ad event type alone.
     */
    static final class AdEventCondition extends Condition {
        private final AdEventType mAdEventType;

        AdEventCondition(AdEventType adEventType) {
            mAdEventType = adEventType;
        }

        @Override
        public int hashCode() {
            return mAdEventType.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            boolean isEquals = false;
            if (object instanceof AdEventCondition) {
                isEquals = ((AdEventCondition)object).mAdEventType.equals(mAdEventType);
            }
            return isEquals;
        }
    }
}
