/*
 * One interface per event type, so a subscriber such as VideoInfoFragment implements only the
 * events it handles.
 */
package com.calvezo.app.fragment.vod.event;

/**
 * Subscribers of the default EventBus to {@link VideoInfoFragmentEvent}s.
 */
public interface VideoInfoFragmentEventListener {

    interface Loaded {
        void onEventMainThread(VideoInfoFragmentEvent.Loaded event);
    }

    interface SubscribeClick {
        void onEventMainThread(VideoInfoFragmentEvent.SubscribeClick event);
    }
}
