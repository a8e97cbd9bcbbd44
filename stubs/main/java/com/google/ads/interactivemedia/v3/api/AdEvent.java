// Stand-in for the Google IMA SDK's AdEvent: one step of an ad's life cycle.
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    private final AdEventType mType;

    AdEvent(AdEventType type) {
        mType = type;
    }

    public AdEventType getType() {
        return mType;
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    public enum AdEventType {
        LOADED,
        CONTENT_PAUSE_REQUESTED,
        STARTED,
        PAUSED,
        RESUMED,
        CLICKED,
        SKIPPED,
        COMPLETED,
        CONTENT_RESUME_REQUESTED,
        ALL_ADS_COMPLETED
    }
}
