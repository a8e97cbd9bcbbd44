// Stand-in for the Google IMA SDK's AdErrorEvent, raised when an ad cannot be loaded or played.
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {
    private final AdError mError;

    AdErrorEvent(AdError error) {
        mError = error;
    }

    public AdError getError() {
        return mError;
    }

    public interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }
}
