/*
 * Makes a MoPubView for each MoPub banner from the server, set to the banner's ad unit id, and
 * wraps it in a BannerView that forwards load and destroy to it.
 */
package com.calvezo.app.widget.banner;

import android.content.Context;

import com.calvezo.app.api.model.Banner;
import com.mopub.mobileads.MoPubView;

/**
 * MoPub banners, used when no DFP banner is configured.
 */
public class MopubBannerFactory extends BannerFactory {

    public MopubBannerFactory(Context context) {
        super(context, Banner.Provider.MOPUB);
    }

    @Override
    public BannerView createBannerView(Banner banner) {
        // One view per banner; its size is left to the MoPub view.
        final MoPubView adView = new MoPubView(getContext());
        adView.setAdUnitId(banner.getAdUnitId());
        BannerView bannerView = new BannerView(getContext()) {
            @Override
            public void loadAd() {
                // MoPub takes no request object, so every load uses the view's configured ad unit.
                adView.loadAd();
            }

            @Override
            public void destroy() {
                adView.destroy();
            }
        };
        bannerView.addView(adView);
        return bannerView;
    }
}
