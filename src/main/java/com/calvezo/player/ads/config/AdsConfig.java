/*
 * Contract for the ad settings that ad plugins read.
 */
package com.calvezo.player.ads.config;

import java.util.Map;

public interface AdsConfig {

    /**
     * Sentinel for no skip timeout, set to the lowest int value.
     */
    int NO_SKIP_TIMEOUT = Integer.MIN_VALUE;

    boolean isEnabled();

    int getSkipTime();

    Map<String, String> getCustomVarsTemplate();

    @SuppressWarnings("unused")
    void setCustomVarsTemplate(Map<String, String> customVarsTemplate);
}
