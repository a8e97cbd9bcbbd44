// Stand-in for the Google IMA SDK's AdsRequest: the VAST ad tag URL and the container to show in.
package com.google.ads.interactivemedia.v3.api;

public class AdsRequest {
    private String mAdTagUrl;
    private AdDisplayContainer mAdDisplayContainer;

    public void setAdTagUrl(String adTagUrl) {
        mAdTagUrl = adTagUrl;
    }

    String getAdTagUrl() {
        return mAdTagUrl;
    }

    public void setAdDisplayContainer(AdDisplayContainer adDisplayContainer) {
        mAdDisplayContainer = adDisplayContainer;
    }

    AdDisplayContainer getAdDisplayContainer() {
        return mAdDisplayContainer;
    }
}
