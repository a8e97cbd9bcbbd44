/*
 * Holds the ad settings that every ad config shares: an enabled flag, a skip time and a template
 * of custom variables. getCustomVars builds a new map on each call by filling the template's
 * values from a data source. Subclasses add the fields for their own ad provider. The template map
 * is kept by reference, so later changes to the caller's map show through getCustomVarsTemplate.
 */
package com.calvezo.player.ads.config;

import com.calvezo.player.source.DataSource;
import com.calvezo.player.util.DataSourceUtils;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractAdsConfig implements AdsConfig {

    /**
     * Starts at NO_SKIP_TIMEOUT, so a new config has no skip timeout until setSkipTime is called.
     */
    private int mSkipTime = NO_SKIP_TIMEOUT;
    private boolean mEnabled = true;
    /**
     * Never null, because the setter swaps a null argument for a new empty map.
     */
    private Map<String, String> mCustomVarsTemplate = new HashMap<String, String>();

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public int getSkipTime() {
        return mSkipTime;
    }

    /**
     * The argument can be {@link AdsConfig#NO_SKIP_TIMEOUT} or any integer.
     */
    public void setSkipTime(int skipTime) {
        mSkipTime = skipTime;
    }

    @Override
    public Map<String, String> getCustomVarsTemplate() {
        return mCustomVarsTemplate;
    }

    @Override
    public void setCustomVarsTemplate(Map<String, String> customVarsTemplate) {
        if (customVarsTemplate == null) {
            mCustomVarsTemplate = new HashMap<String, String>();
        } else {
            mCustomVarsTemplate = customVarsTemplate;
        }
    }

    /**
     * Each template value goes through DataSourceUtils.replaceCustomVars with the given data
     * source. An entry is kept only when the result is not null. An empty template yields an empty
     * map, never null, and the template itself is not changed.
     */
    public Map<String, String> getCustomVars(DataSource dataSource) {
        Map<String, String> customVars = new HashMap<String, String>();

        if (getCustomVarsTemplate() != null && !getCustomVarsTemplate().isEmpty()) {

            // fill in the template
            customVars = Maps.newHashMap();
            for (Map.Entry<String, String> customVar : getCustomVarsTemplate().entrySet()) {
                String value = customVar.getValue();
                value = DataSourceUtils.replaceCustomVars(value, dataSource);
                if (value != null) {
                    customVars.put(customVar.getKey(), value);
                }
            }
        }
        return customVars;
    }

    @Override
    public String toString() {
        return "AdsConfig{"
                + "enabled=" + mEnabled
                + ", skipTime=" + mSkipTime
                + ", customVars=" + mCustomVarsTemplate
                + "}";
    }

}
