/*
 * Steps of an ad's life posted in AdsPluginEvent.AdEvent; ERROR is a step like the others rather
 * than an exception.
 */
package com.calvezo.player.ads.event;

/**
 * Ad life cycle, shared by every ads plugin. LOADING has no IMA counterpart: it is fired before
 * each request and drives the loading overlay.
 */
public enum AdEventType {
    LOADING,
    LOADED,
    STARTED,
    PAUSED,
    RESUMED,
    SKIPPED,
    CLICKED,
    COMPLETED,
    ALL_ADS_COMPLETED,
    CONTENT_PAUSE_REQUESTED,
    CONTENT_RESUME_REQUESTED,
    ERROR
}
