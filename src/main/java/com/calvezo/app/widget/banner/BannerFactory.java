/*
 * A base for one ad network's banner factory: it filters the banners of API.getInstance() down to
 * its own provider, and subclasses wrap each one in a BannerView. The filter runs on every call,
 * so isEnabled and getBanners follow the latest server data without caching.
 */
package com.calvezo.app.widget.banner;

import android.content.Context;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Banner;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Makes banner views for the server's banners of one ad network. A factory is enabled when the
 * server configured at least one banner for its network.
 */
public abstract class BannerFactory {
    private final Context mContext;
    private final Banner.Provider mProvider;

    protected BannerFactory(Context context, Banner.Provider provider) {
        mContext = context;
        mProvider = provider;
    }

    /**
     * Filters the whole banner list again on each call.
     */
    public boolean isEnabled() {
        return !getBanners().isEmpty();
    }

    /**
     * Returns a new list each time, so callers may change it without touching the API's list.
     */
    public Collection<Banner> getBanners() {
        Collection<Banner> banners = new ArrayList<Banner>();
        for (Banner banner : API.getInstance().getBanners()) {
            // Providers are enum constants, so identity comparison is enough.
            if (banner.getProvider() == mProvider) {
                banners.add(banner);
            }
        }
        return banners;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Subclasses build the network's own view from the banner's ad unit id.
     */
    public abstract BannerView createBannerView(Banner banner);
}
