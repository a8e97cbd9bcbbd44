// Stand-in for the Google IMA SDK's AdsManager: plays one loaded linear ad through the app's
// VideoAdPlayer and turns the player's callbacks into ad events, or into an AdErrorEvent.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

public class AdsManager implements VideoAdPlayer.VideoAdPlayerCallback {
    private final VideoAdPlayer mPlayer;
    private final Ad mAd;
    private final List<AdEvent.AdEventListener> mEventListeners = new ArrayList<AdEvent.AdEventListener>();
    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();
    // true from start() until the ad ends, fails, is skipped or the manager is destroyed
    private boolean mActive;
    private boolean mStarted;

    AdsManager(VideoAdPlayer player, Ad ad) {
        mPlayer = player;
        mAd = ad;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        mEventListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.add(listener);
    }

    public void init() {
        fire(AdEvent.AdEventType.LOADED);
    }

    /**
     * Content is paused before the ad is handed to the player.
     */
    public void start() {
        mActive = true;
        mPlayer.addCallback(this);
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        mPlayer.loadAd(mAd.getMediaUrl());
        mPlayer.playAd();
    }

    public Ad getCurrentAd() {
        return mActive ? mAd : null;
    }

    public void skip() {
        if (mActive && mAd.isSkippable()) {
            finish();
            mPlayer.stopAd();
            fire(AdEvent.AdEventType.SKIPPED);
            fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
            fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        }
    }

    /**
     * A running ad is stopped.
     */
    public void destroy() {
        if (mActive) {
            finish();
            mPlayer.stopAd();
        }
        mEventListeners.clear();
        mErrorListeners.clear();
    }

    @Override
    public void onPlay() {
        if (mActive) {
            fire(mStarted ? AdEvent.AdEventType.RESUMED : AdEvent.AdEventType.STARTED);
            mStarted = true;
        }
    }

    @Override
    public void onPause() {
        if (mActive) {
            fire(AdEvent.AdEventType.PAUSED);
        }
    }

    @Override
    public void onResume() {
        if (mActive) {
            fire(AdEvent.AdEventType.RESUMED);
        }
    }

    @Override
    public void onEnded() {
        if (mActive) {
            finish();
            fire(AdEvent.AdEventType.COMPLETED);
            fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
            fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        }
    }

    @Override
    public void onError() {
        if (mActive) {
            finish();
            AdErrorEvent event = new AdErrorEvent(new AdError("Cannot play ad " + mAd.getMediaUrl(), null));
            for (AdErrorEvent.AdErrorListener listener : new ArrayList<AdErrorEvent.AdErrorListener>(mErrorListeners)) {
                listener.onAdError(event);
            }
        }
    }

    /**
     * The callback is removed after the player's current dispatch, which may be iterating over it.
     */
    private void finish() {
        mActive = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mPlayer.removeCallback(AdsManager.this);
            }
        });
    }

    private void fire(AdEvent.AdEventType type) {
        AdEvent event = new AdEvent(type);
        for (AdEvent.AdEventListener listener : new ArrayList<AdEvent.AdEventListener>(mEventListeners)) {
            listener.onAdEvent(event);
        }
    }
}
