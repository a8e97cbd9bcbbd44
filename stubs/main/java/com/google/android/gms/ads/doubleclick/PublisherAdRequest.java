// Stand-in for Google Mobile Ads' DFP PublisherAdRequest. No ad network is asked, so it carries
// nothing.
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
