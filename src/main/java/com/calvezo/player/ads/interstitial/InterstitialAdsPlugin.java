/*
 * Requests interstitial ads and turns their lifecycle into ad events on the bus. Each requestAd
 * call builds a new InterstitialAd with the configured unit id, attaches a listener, and loads it
 * with custom variables from the data source passed as AdMob network extras. The listener maps the
 * SDK callbacks to AdEventType values through fireAdEvent and shows the ad as soon as it loads, so
 * a request leads straight to display. Skipping is not supported, so skipAd does nothing.
 */
package com.calvezo.player.ads.interstitial;

import android.content.Context;
import android.os.Bundle;

import com.calvezo.player.ads.config.AdsConfig;
import com.calvezo.player.ads.event.AdEventType;
import com.calvezo.player.ads.plugin.AbstractAdsPlugin;
import com.calvezo.player.source.DataSource;
import com.calvezo.util.Log;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import de.greenrobot.event.EventBus;

import java.util.Map;

class InterstitialAdsPlugin extends AbstractAdsPlugin {

    private static final String TAG = Log.makeLogTag(InterstitialAdsPlugin.class);

    private final Context mContext;
    private final InterstitialAdsConfig mConfig;

    InterstitialAdsPlugin(Context context, EventBus eventBus, InterstitialAdsConfig config) {
        super(eventBus);
        mContext = context;
        mConfig = config;
    }

    @Override
    public void requestAd(DataSource dataSource) {
        // A fresh ad object is made on every request, and its listener keeps that same object so
        // onAdLoaded shows the ad it belongs to.
        final InterstitialAd interstitialAd = new InterstitialAd(mContext);
        interstitialAd.setAdUnitId(mConfig.getAdUnitId());
        interstitialAd.setAdListener(new InterstitialAdListener(interstitialAd));

        interstitialAd.loadAd(new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, transformCustomVars(dataSource))
                .build());

        Log.d(TAG, "Interstitial ad requested.");
    }

    @Override
    public AdsConfig getConfig() {
        return mConfig;
    }

    @Override
    public void skipAd() {
        // We can't skip interstitial ad
    }

    private Bundle transformCustomVars(DataSource dataSource) {
        final Bundle outputBundle;
        final Map<String, String> filledCustomVars = mConfig.getCustomVars(dataSource);
        // A null or empty map still yields an empty Bundle, so the request builder never receives
        // null; a map with two entries gives a bundle with two string keys.
        if (filledCustomVars == null || filledCustomVars.isEmpty()) {
            outputBundle = new Bundle();
        } else {
            outputBundle = new Bundle();
            for (Map.Entry<String, String> entry : filledCustomVars.entrySet()) {
                outputBundle.putString(entry.getKey(), entry.getValue());
            }
        }
        return outputBundle;
    }

    private class InterstitialAdListener extends AdListener {
        private InterstitialAd mInterstitialAd;

        private InterstitialAdListener(InterstitialAd interstitialAd) {
            mInterstitialAd = interstitialAd;
        }

        @Override
        public void onAdClosed() {
            Log.d(TAG, "Interstitial ad closed.");
            // Closing the ad asks for content to resume, which makes AdView hide its layer and
            // cancel the skip countdown.
            fireAdEvent(AdEventType.CONTENT_RESUME_REQUESTED);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.d(TAG, "Interstitial ad failed to load. Error code: " + errorCode);
            // A load failure posts only ERROR and never a pause or resume request.
            fireAdEvent(AdEventType.ERROR);
        }

        @Override
        public void onAdOpened() {
            Log.d(TAG, "Interstitial ad open.");
            fireAdEvent(AdEventType.STARTED);
        }

        @Override
        public void onAdLeftApplication() {
            Log.d(TAG, "Interstitial ad clicked.");
            // Leaving the application is reported as a click.
            fireAdEvent(AdEventType.CLICKED);
        }

        @Override
        public void onAdLoaded() {
            Log.d(TAG, "Interstitial ad loaded successfully.");
            // LOADED and CONTENT_PAUSE_REQUESTED are posted before show(), so listeners pause
            // content and prepare the skip button before the ad opens and STARTED follows.
            fireAdEvent(AdEventType.LOADED);
            fireAdEvent(AdEventType.CONTENT_PAUSE_REQUESTED);
            mInterstitialAd.show();
        }
    }
}
