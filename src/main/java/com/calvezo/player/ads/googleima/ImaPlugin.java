/*
 * Runs Google IMA ads for the player. The constructor builds the IMA loader, the display container
 * and one 300 by 50 companion slot. Each requestAd call builds the ad tag URL with custom
 * variables and asks the loader for ads. When the loader returns an ads manager, the plugin
 * listens to it, calls init and starts it on LOADED. IMA events are mapped to the app's
 * AdEventType and passed to fireAdEvent. The ads manager is the only per-ad state. It is destroyed
 * before a new request, on ALL_ADS_COMPLETED, when a non-skippable ad is skipped, and in destroy.
 */
package com.calvezo.player.ads.googleima;

import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.config.AdsConfig;
import com.calvezo.player.ads.event.AdEventType;
import com.calvezo.player.ads.plugin.AbstractAdsPlugin;
import com.calvezo.player.source.DataSource;
import com.calvezo.util.Log;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * Google IMA ads plugin.
 *
 */
class ImaPlugin extends AbstractAdsPlugin
        implements
        AdErrorEvent.AdErrorListener,
        AdEvent.AdEventListener,
        AdsLoader.AdsLoadedListener {

    private static boolean LOG_ENABLED = BuildConfig.DEBUG;

    private static final String TAG = Log.makeLogTag(ImaPlugin.class);

    // ads config and SDK objects
    private final ImaConfig mConfig;
    private final ImaSdkFactory mSdkFactory;
    private final AdsLoader mAdsLoader;
    private final AdDisplayContainer mAdDisplayContainer;
    // ads controller class, created for every ad, then destroyed
    private AdsManager mAdsManager;
    private final ViewGroup mAdHolder;
    private final ImaPlayerAdapter mPlayerAdapter;

    public ImaPlugin(VideoPlayerFragment player, EventBus eventBus, ViewGroup adHolder, AdsConfig config) {
        super(eventBus);
        mAdHolder = adHolder;
        // The cast needs an ImaConfig; any other AdsConfig throws ClassCastException here.
        mConfig = (ImaConfig) config;

        mSdkFactory = ImaSdkFactory.getInstance();
        mAdsLoader = mSdkFactory.createAdsLoader(player.getActivity());
        // Loaded ads managers reach onAdsManagerLoaded, and load errors reach onAdError.
        mAdsLoader.addAdsLoadedListener(this);
        mAdsLoader.addAdErrorListener(this);

        mAdDisplayContainer = mSdkFactory.createAdDisplayContainer();
        mPlayerAdapter = new ImaPlayerAdapter(player);
        // IMA plays ads through the adapter, which routes them to the same player fragment that
        // plays content.
        mAdDisplayContainer.setPlayer(mPlayerAdapter);
        mAdDisplayContainer.setAdContainer(adHolder);

        ArrayList<CompanionAdSlot> companionAdSlots = new ArrayList<CompanionAdSlot>();
        CompanionAdSlot companionAdSlot = mSdkFactory.createCompanionAdSlot();
        companionAdSlot.setContainer(adHolder);
        // The single companion slot shares the ad holder view with the video ads.
        companionAdSlot.setSize(300, 50);
        companionAdSlots.add(companionAdSlot);
        mAdDisplayContainer.setCompanionSlots(companionAdSlots);

        if (LOG_ENABLED) {
            Log.i(TAG, "Plugin initialized.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        // Destroys any live ads manager first, then unhooks the loader listeners so later loader
        // callbacks no longer reach this plugin. Clearing the holder views removes the ad UI, and
        // the adapter stops listening to the fragment.
        if (mAdsManager != null) {
            mAdsManager.destroy();
            mAdsManager = null;
        }

        mAdsLoader.removeAdsLoadedListener(this);
        mAdsLoader.removeAdErrorListener(this);

        mAdHolder.removeAllViews();
        mPlayerAdapter.destroy();

        if (LOG_ENABLED) {
            Log.i(TAG, "Plugin destroyed.");
        }
    }

    @Override
    public AdsConfig getConfig() {
        return mConfig;
    }

    /**
     * Main request method.
     *
     * Custom variables are appended to the ad tag URL wrapped into cust_params.
     */
    @Override
    public void requestAd(DataSource dataSource) {
        if (LOG_ENABLED) {
            Log.d(TAG, "*** REQUEST AD ***");
        }
        // Only one ads manager is kept, so an earlier one is destroyed and its events cannot mix
        // with those of the new request.
        if (mAdsManager != null) {
            if (LOG_ENABLED) {
                Log.v(TAG, "Previous ads manager exists, remove it before new request...");
            }
            mAdsManager.destroy();
            mAdsManager = null;
        }
        // LOADING is fired before the request. The result comes later through onAdsManagerLoaded
        // or onAdError.
        fireAdEvent(AdEventType.LOADING);

        // init ads request params
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(getRequestUrl(dataSource));
        request.setAdDisplayContainer(mAdDisplayContainer);

        // request ad
        mAdsLoader.requestAds(request);
    }

    /**
     * Constructs VAST request URL including the custom variables filled in from the data source.
     */
    private String getRequestUrl(DataSource dataSource) {
        String url = appendCustomVars(mConfig.getVastUrl(), dataSource);
        if (LOG_ENABLED) {
            Log.v(TAG, "VAST URL: " + url);
        }
        return url;
    }

    /**
     * Sends all custom variables as one cust_params query parameter. Pairs with a null or empty
     * name or value are skipped. When no pair remains, the URL is returned unchanged. Because the
     * parameter is added with &, the base URL needs to already carry a query string.
     */
    private String appendCustomVars(String url, DataSource dataSource) {
        // get custom variables ready to be URL encoded
        Map<String, String> customVars = mConfig.getCustomVars(dataSource);
        if (customVars != null && !customVars.isEmpty()) {
            StringBuilder customVarsLine = new StringBuilder();
            for (Map.Entry<String, String> customVar : customVars.entrySet()) {
                String name = customVar.getKey();
                String value = customVar.getValue();
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                    // The value is encoded on its own, so "&" or "=" in it cannot split the pairs.
                    String customVarPair = name + "=" + Uri.encode(value);
                    if (customVarsLine.length() > 0) {
                        customVarsLine.append("&");
                    }
                    customVarsLine.append(customVarPair);
                }
            }
            try {
                if (customVarsLine.length() > 0) {
                    url += "&cust_params=";
                    // The whole line is encoded once more, so "a=x y" becomes "a%3Dx%2520y".
                    url += URLEncoder.encode(customVarsLine.toString(), "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                // this exception should never occur, UTF-8 is always supported
                Log.wtf(TAG, e);
            }
        }
        return url;
    }

    /**
     * Request for skipping current ad.
     */
    @Override
    public void skipAd() {
        // A skippable current ad is skipped through IMA. Otherwise the whole ads manager is
        // destroyed, which ends the ad. In every case, even with no manager,
        // CONTENT_RESUME_REQUESTED is fired so the content can go on.
        if (mAdsManager != null) {
            Ad currentAd = mAdsManager.getCurrentAd();
            if (currentAd != null && currentAd.isSkippable()) {
                if (LOG_ENABLED) {
                    Log.d(TAG, "Skip skippable ad.");
                }
                mAdsManager.skip();
            } else {
                if (LOG_ENABLED) {
                    Log.d(TAG, "Skip ad.");
                }
                mAdsManager.destroy();
                mAdsManager = null;
            }
        } else {
            if (LOG_ENABLED) {
                Log.d(TAG, "Cannot skip, ads manager not found.");
            }
        }
        fireAdEvent(AdEventType.CONTENT_RESUME_REQUESTED);
    }

    @Override
    protected void onContentComplete() {
        super.onContentComplete();
        if (LOG_ENABLED) {
            Log.i(TAG, "Player content completed!");
        }
        // Tells the loader that the content has ended, so IMA can play ads scheduled after the
        // content.
        mAdsLoader.contentComplete();
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
        // The new manager replaces mAdsManager, and its events and errors come back to this
        // plugin. After init, the LOADED event handled in onAdEvent starts the ad.
        mAdsManager = event.getAdsManager();
        mAdsManager.addAdEventListener(this);
        mAdsManager.addAdErrorListener(this);
        if (LOG_ENABLED) {
            Log.v(TAG, "Ads Manager Loaded, init it...");
        }
        mAdsManager.init();
    }

    @Override
    public void onAdEvent(AdEvent event) {
        if (LOG_ENABLED) {
            Log.w(TAG, "AD EVENT: " + event.getType());
        }
        // IMA events without a mapping are dropped. LOADED starts the ad at once.
        // ALL_ADS_COMPLETED frees the manager only after the event is fired, so listeners see the
        // event first.
        AdEventType eventType = getAdEventType(event.getType());
        if (eventType != null) {
            fireAdEvent(eventType);
            if (eventType == AdEventType.LOADED) {
                playAd();
            }
            if (eventType == AdEventType.ALL_ADS_COMPLETED && mAdsManager != null) {
                mAdsManager.destroy();
                mAdsManager = null;
            }
        }
    }

    /**
     * A null manager is logged as an error whatever the debug flag is.
     */
    private void playAd() {
        if (mAdsManager != null) {
            if (LOG_ENABLED) {
                Log.i(TAG, "--- SHOW AD ---");
            }
            mAdsManager.start();
        } else {
            Log.e(TAG, "Ads manager is null, cant start ad!");
        }
    }

    @Override
    public void onAdError(AdErrorEvent event) {
        if (LOG_ENABLED) {
            Log.e(TAG, "AD ERROR", event.getError());
        }
        fireAdEvent(AdEventType.ERROR);
    }

    /**
     * Translates IMA event types one to one by name. Any other type gives null, which onAdEvent
     * ignores.
     */
    private AdEventType getAdEventType(AdEvent.AdEventType type) {
        AdEventType eventType;
        switch (type) {
            case LOADED:
                eventType = AdEventType.LOADED;
                break;
            case STARTED:
                eventType = AdEventType.STARTED;
                break;
            case PAUSED:
                eventType = AdEventType.PAUSED;
                break;
            case RESUMED:
                eventType = AdEventType.RESUMED;
                break;
            case SKIPPED:
                eventType = AdEventType.SKIPPED;
                break;
            case CLICKED:
                eventType = AdEventType.CLICKED;
                break;
            case COMPLETED:
                eventType = AdEventType.COMPLETED;
                break;
            case ALL_ADS_COMPLETED:
                eventType = AdEventType.ALL_ADS_COMPLETED;
                break;
            case CONTENT_PAUSE_REQUESTED:
                eventType = AdEventType.CONTENT_PAUSE_REQUESTED;
                break;
            case CONTENT_RESUME_REQUESTED:
                eventType = AdEventType.CONTENT_RESUME_REQUESTED;
                break;
            default:
                eventType = null;
                break;
        }
        return eventType;
    }
}
