/*
 * Turns one banner entry of the init answer's ads section into fixed values read once in the
 * constructor.
 */
package com.calvezo.app.api.model;

import org.json.JSONObject;

import java.util.Locale;

/**
 * A banner place and the ad unit that fills it.
 */
public class Banner {

    public enum BannerType {
        HEADER, FOOTER, CHANNELS_TOP, UNKNOWN
    }

    /**
     * The ad network that serves a banner.
     */
    public enum Provider {
        DFP, MOPUB
    }

    private final BannerType mType;
    private final Provider mProvider;
    private final String mAdUnitId;

    public Banner(JSONObject json) {
        BannerType type;
        try {
            // The type name is upper-cased in Locale.US, so "channels_top" gives CHANNELS_TOP. A
            // missing type reads as an empty string, and that or any unknown name makes valueOf
            // throw, which gives UNKNOWN.
            type = BannerType.valueOf(json.optString("type").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            type = BannerType.UNKNOWN;
        }
        mType = type;
        // Only "mopub", in any case, selects MOPUB; anything else, including a missing provider,
        // gives DFP.
        mProvider = "mopub".equalsIgnoreCase(json.optString("provider")) ? Provider.MOPUB : Provider.DFP;
        mAdUnitId = json.optString("adUnitId");
    }

    public BannerType getType() {
        return mType;
    }

    public Provider getProvider() {
        return mProvider;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }
}
