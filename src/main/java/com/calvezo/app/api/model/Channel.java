/*
 * Holds one channel of the init answer, which API.init keys by getId in its channel map. Every
 * field is final and read once in the constructor from a key of the same meaning. Flags default to
 * false when their key is missing, except watchable.
 */
package com.calvezo.app.api.model;

import org.json.JSONObject;

/**
 * A channel of the list the init request loads.
 */
public class Channel {

    private final int mId;
    private final String mTitle;
    private final String mGroup;
    private final String mAlias;
    private final String mType;
    private final String mLogo;
    private final String mLogoExtraBig;
    private final String mUrl;
    private final String mVodUrl;
    private final boolean mVod;
    private final boolean mVox;
    private final boolean mUpnpEnabled;
    private final boolean mFree;
    private final boolean mFreeSdMode;
    private final boolean mFake;
    private final boolean mWatchable;
    private final boolean mAdultContent;
    private final boolean mHasTvGuide;

    /**
     * Reads the channel object of the init answer.
     */
    public Channel(JSONObject json) {
        // A missing id gives 0, and the init map then files the channel under 0.
        mId = json.optInt("id");
        // optString gives an empty string for a missing key, so none of the text getters returns
        // null.
        mTitle = json.optString("title");
        mGroup = json.optString("group");
        mAlias = json.optString("alias");
        mType = json.optString("type");
        mLogo = json.optString("logo");
        mLogoExtraBig = json.optString("logoExtraBig");
        mUrl = json.optString("url");
        mVodUrl = json.optString("vodUrl");
        // Each of these reads false when its key is missing from the answer.
        mVod = json.optBoolean("vod");
        mVox = json.optBoolean("vox");
        mUpnpEnabled = json.optBoolean("upnp");
        mFree = json.optBoolean("free");
        mFreeSdMode = json.optBoolean("freeSdMode");
        mFake = json.optBoolean("fake");
        // Unlike the other flags this defaults to true, so a channel counts as blocked only when
        // the answer sets watchable to false.
        mWatchable = json.optBoolean("watchable", true);
        mAdultContent = json.optBoolean("adult");
        mHasTvGuide = json.optBoolean("tvGuide");
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The name of the channel's group.
     */
    public String getGroup() {
        return mGroup;
    }

    public String getAlias() {
        return mAlias;
    }

    public String getType() {
        return mType;
    }

    public String getLogo() {
        return mLogo;
    }

    public String getLogoExtraBig() {
        return mLogoExtraBig;
    }

    /**
     * The link a fake channel opens.
     */
    public String getUrl() {
        return mUrl;
    }

    public String getVodUrl() {
        return mVodUrl;
    }

    public boolean isVod() {
        return mVod;
    }

    public boolean isVox() {
        return mVox;
    }

    public boolean isUpnpEnabled() {
        return mUpnpEnabled;
    }

    public boolean isFree() {
        return mFree;
    }

    /**
     * The low quality of this channel is free to watch.
     */
    public boolean isFreeSdMode() {
        return mFreeSdMode;
    }

    /**
     * A link or placeholder in the list, not a channel to play.
     */
    public boolean isFake() {
        return mFake;
    }

    /**
     * False when parental control blocks the channel.
     */
    public boolean isWatchable() {
        return mWatchable;
    }

    public boolean isAdultContent() {
        return mAdultContent;
    }

    public boolean isHasTvGuide() {
        return mHasTvGuide;
    }
}
