/*
 * A FrameLayout that a banner factory fills with one ad network's view, so callers can load and
 * destroy ads without knowing the network.
 */
package com.calvezo.app.widget.banner;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Holds the ad network's banner view.
 */
public abstract class BannerView extends FrameLayout {

    public BannerView(Context context) {
        super(context);
    }

    /**
     * Starts an ad request; the view is expected to be attached already.
     */
    public abstract void loadAd();

    /**
     * Frees the network's view; the banner should not be used afterwards.
     */
    public abstract void destroy();
}
