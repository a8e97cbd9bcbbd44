// Stand-in for the Google IMA SDK's VideoAdPlayer (the older API without volume/ad progress):
// the player the app hands to the SDK to play the ad media in.
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {
    void loadAd(String url);

    void playAd();

    void resumeAd();

    void pauseAd();

    void stopAd();

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    VideoProgressUpdate getProgress();

    /**
     * The player reports its ad playback through these.
     */
    interface VideoAdPlayerCallback {
        void onPlay();

        void onPause();

        void onResume();

        void onEnded();

        void onError();
    }
}
