// Stand-in for the Google IMA SDK's AdsLoader: fetches the VAST document of the ad tag URL off the
// main thread, takes the media file of its linear ad and hands an AdsManager for it to the
// listeners on the main thread, or an AdErrorEvent when anything fails.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches the VAST document of the ad tag URL on a background thread, then reports on the main
 * thread to every listener, either with an AdsManager for its linear ad or with an AdErrorEvent on
 * any failure.
 */
public class AdsLoader {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<AdsLoadedListener> mLoadedListeners = new ArrayList<AdsLoadedListener>();
    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        mLoadedListeners.add(listener);
    }

    public void removeAdsLoadedListener(AdsLoadedListener listener) {
        mLoadedListeners.remove(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.add(listener);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.remove(listener);
    }

    public void requestAds(final AdsRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Ad ad = loadVast(request.getAdTagUrl());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AdsManager manager = new AdsManager(request.getAdDisplayContainer().getPlayer(), ad);
                            for (AdsLoadedListener listener : new ArrayList<AdsLoadedListener>(mLoadedListeners)) {
                                listener.onAdsManagerLoaded(new AdsManagerLoadedEvent(manager));
                            }
                        }
                    });
                } catch (Exception e) {
                    final AdErrorEvent event = new AdErrorEvent(new AdError("Cannot load ad: " + e, e));
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (AdErrorEvent.AdErrorListener listener
                                    : new ArrayList<AdErrorEvent.AdErrorListener>(mErrorListeners)) {
                                listener.onAdError(event);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * A single VAST document schedules no post-roll, so the end of content plays nothing more.
     */
    public void contentComplete() {
        // nothing scheduled after content
    }

    private static Ad loadVast(String adTagUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(adTagUrl).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            Element vast = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            // This stub takes the first MediaFile in the document and never follows a VAST wrapper
            // redirect, whereas the IMA SDK resolves wrappers before it picks the ad media.
            NodeList mediaFiles = vast.getElementsByTagName("MediaFile");
            if (mediaFiles.getLength() == 0 || mediaFiles.item(0).getTextContent().trim().isEmpty()) {
                throw new IllegalStateException("No linear ad media file in VAST");
            }
            Element linear = (Element) vast.getElementsByTagName("Linear").item(0);
            boolean skippable = linear != null && linear.hasAttribute("skipoffset");
            return new Ad(mediaFiles.item(0).getTextContent().trim(), skippable);
        } finally {
            connection.disconnect();
        }
    }
}
