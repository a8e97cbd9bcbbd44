// Stand-in for Google Mobile Ads' AdRequest. No ad network is asked, so the targeting extras are
// not kept.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    public static final class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
