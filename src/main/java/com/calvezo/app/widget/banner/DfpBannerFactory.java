/*
 * Makes a Google DFP PublisherAdView for each DFP banner and wraps it in a BannerView that
 * forwards load and destroy to it.
 */
package com.calvezo.app.widget.banner;

import android.content.Context;

import com.calvezo.app.api.model.Banner;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

/**
 * Google DFP banners.
 */
public class DfpBannerFactory extends BannerFactory {

    public DfpBannerFactory(Context context) {
        super(context, Banner.Provider.DFP);
    }

    @Override
    public BannerView createBannerView(Banner banner) {
        // One ad view per banner, created with the factory's context.
        final PublisherAdView adView = new PublisherAdView(getContext());
        adView.setAdUnitId(banner.getAdUnitId());
        // Only the standard BANNER size is requested, whatever the banner's slot.
        adView.setAdSizes(AdSize.BANNER);
        // The anonymous subclass keeps adView, so loadAd and destroy reach this banner's own view.
        BannerView bannerView = new BannerView(getContext()) {
            @Override
            public void loadAd() {
                // Each load builds a new empty request with no targeting.
                adView.loadAd(new PublisherAdRequest.Builder().build());
            }

            @Override
            public void destroy() {
                adView.destroy();
            }
        };
        // The ad view becomes the only child of the wrapper.
        bannerView.addView(adView);
        return bannerView;
    }
}
