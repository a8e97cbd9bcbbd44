/*
 * Checks once that the context and config are present, then builds a new InterstitialAdsPlugin on
 * every create call, sharing that context and config with the given event bus. The player and ad
 * holder arguments are not used.
 */
package com.calvezo.player.ads.interstitial;

import android.content.Context;
import android.view.ViewGroup;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.config.AdsConfig;
import com.calvezo.player.ads.plugin.AdsPlugin;
import com.calvezo.player.ads.plugin.AdsPluginFactory;

import de.greenrobot.event.EventBus;

import static com.google.common.base.Preconditions.checkArgument;

public class InterstitialAdsPluginFactory implements AdsPluginFactory {

    private final Context mContext;
    private final InterstitialAdsConfig mConfig;

    public InterstitialAdsPluginFactory(Context context, InterstitialAdsConfig config) {
        // checkArgument throws IllegalArgumentException on null, so a bad factory fails when it is
        // built rather than when a plugin is created.
        checkArgument(context != null);
        checkArgument(config != null);

        mContext = context;
        mConfig = config;
    }

    @Override
    public AdsPlugin create(VideoPlayerFragment player, EventBus eventBus, ViewGroup adHolder) {
        return new InterstitialAdsPlugin(mContext, eventBus, mConfig);
    }

    @Override
    public AdsConfig getConfig() {
        return mConfig;
    }
}
