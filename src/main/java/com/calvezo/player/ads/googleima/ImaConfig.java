/*
 * Adds the VAST ad tag URL to the shared ad settings. ImaPlugin appends the filled-in custom
 * variables to this URL each time it requests ads.
 */
package com.calvezo.player.ads.googleima;

import com.calvezo.player.ads.config.AbstractAdsConfig;
import com.google.common.base.Preconditions;

/**
 * Configuration of Ads manager (Google IMA).
 *
 */
@SuppressWarnings("WeakerAccess")
public class ImaConfig extends AbstractAdsConfig {

    private final String mVastUrl;

    public ImaConfig(String vastUrl) {
        // A null URL throws IllegalArgumentException, so getVastUrl never returns null.
        Preconditions.checkArgument(vastUrl != null);
        mVastUrl = vastUrl;
    }

    public String getVastUrl() {
        return mVastUrl;
    }

    @Override
    public String toString() {
        return "GoogleImaConfig{"
                + "enabled=" + isEnabled()
                + ", vastUrl=" + getVastUrl()
                + ", skipTime=" + getSkipTime()
                + ", customVars=" + getCustomVarsTemplate()
                + "}";
    }

}
