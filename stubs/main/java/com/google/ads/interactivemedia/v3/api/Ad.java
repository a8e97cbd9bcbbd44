// Stand-in for the Google IMA SDK's Ad: the linear ad of a VAST document.
package com.google.ads.interactivemedia.v3.api;

public class Ad {
    private final String mMediaUrl;
    private final boolean mSkippable;

    Ad(String mediaUrl, boolean skippable) {
        mMediaUrl = mediaUrl;
        mSkippable = skippable;
    }

    String getMediaUrl() {
        return mMediaUrl;
    }

    /**
     * True when the VAST Linear element has a skipoffset.
     */
    public boolean isSkippable() {
        return mSkippable;
    }
}
