/*
 * Holds the ad unit id for interstitial ads next to the enabled flag, skip time and
 * custom-variable template inherited from the base config; toString reports all four.
 */
package com.calvezo.player.ads.interstitial;

import com.calvezo.player.ads.config.AbstractAdsConfig;

public class InterstitialAdsConfig extends AbstractAdsConfig {
    private final String mAdUnitId;

    public InterstitialAdsConfig(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    @Override
    public String toString() {
        return "InterstitialAdsConfig{" +
                "enabled=" + isEnabled() +
                ", adUnitId=" + getAdUnitId() +
                ", skipTime=" + getSkipTime() +
                ", customVars=" + getCustomVarsTemplate() +
                '}';
    }
}
