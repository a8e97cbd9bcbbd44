/*
 * Contract for ad plugins: request an ad for a source, expose its config, skip, release.
 */
package com.calvezo.player.ads.plugin;

import com.calvezo.player.ads.config.AdsConfig;
import com.calvezo.player.source.DataSource;

public interface AdsPlugin {
    void requestAd(DataSource dataSource);
    AdsConfig getConfig();
    void skipAd();
    void destroy();
}
