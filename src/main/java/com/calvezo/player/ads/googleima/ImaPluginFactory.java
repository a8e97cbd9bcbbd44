/*
 * Creates an IMA ad plugin for a given player, event bus and ad holder view. Every plugin it
 * creates shares the one ImaConfig given at construction.
 */
package com.calvezo.player.ads.googleima;

import android.view.ViewGroup;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.config.AdsConfig;
import com.calvezo.player.ads.plugin.AdsPlugin;
import com.calvezo.player.ads.plugin.AdsPluginFactory;
import com.google.common.base.Preconditions;

import de.greenrobot.event.EventBus;

/**
 * Google IMA ads plugin factory.
 *
 */
public class ImaPluginFactory implements AdsPluginFactory {

    private final AdsConfig mConfig;

    public ImaPluginFactory(ImaConfig config) {
        // A null config is rejected. The field is typed as AdsConfig but always holds an
        // ImaConfig, which the plugin's cast relies on.
        Preconditions.checkArgument(config != null);
        mConfig = config;
    }

    @Override
    public AdsPlugin create(VideoPlayerFragment player, EventBus eventBus, ViewGroup adHolder) {
        return new ImaPlugin(player, eventBus, adHolder, mConfig);
    }

    @Override
    public AdsConfig getConfig() {
        return mConfig;
    }

}
