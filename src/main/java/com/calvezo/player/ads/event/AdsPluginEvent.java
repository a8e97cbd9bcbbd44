/*
 * Types posted on the player's EventBus between ads plugins and the player: AdEvent reports a life
 * cycle step of one plugin, and Skip and Subscribe carry user requests with no data, so their type
 * alone is the message.
 */
package com.calvezo.player.ads.event;

import com.calvezo.player.ads.config.AdsConfig;

/**
 * Marker type for the ad events posted on the player's EventBus.
 */
public interface AdsPluginEvent {

    /**
     * An ad life cycle step, tagged with the config of the plugin that fired it.
     */
    final class AdEvent implements AdsPluginEvent {
        /**
         * The step that was reached.
         */
        private final AdEventType mEventType;
        private final AdsConfig mConfig;

        /**
         * The config tells listeners which plugin an event comes from when several are active.
         */
        public AdEvent(AdEventType eventType, AdsConfig config) {
            mEventType = eventType;
            mConfig = config;
        }

        public AdEventType getEventType() {
            return mEventType;
        }

        public AdsConfig getConfig() {
            return mConfig;
        }
    }

    /**
     * The user asked to skip the current ad.
     */
    final class Skip implements AdsPluginEvent {
        // nothing
    }

    /**
     * The user asked to subscribe instead of watching ads.
     */
    final class Subscribe implements AdsPluginEvent {
        // nothing
    }
}
