/*
 * Creates an AdsPlugin for a player, giving it the EventBus to post on and the view group that
 * shows its ads.
 */
package com.calvezo.player.ads.plugin;

import android.view.ViewGroup;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.config.AdsConfig;

import de.greenrobot.event.EventBus;

/**
 * Makes the plugin of one ad source. Equality stays identity: AdsManager keeps factories in a set
 * and AdsProvider compares them with ==.
 */
public interface AdsPluginFactory {
    /**
     * Each call makes a new plugin bound to the given player, bus and holder.
     */
    AdsPlugin create(VideoPlayerFragment player, EventBus eventBus, ViewGroup adHolder);

    /**
     * The config also tags the plugin's AdEvents.
     */
    AdsConfig getConfig();
}
