/*
 * Event types for the on-demand screens. Loaded carries the content item, which may be a Movie or
 * another ContentItem, and SubscribeClick carries nothing.
 */
package com.calvezo.app.fragment.vod.event;

import com.calvezo.app.api.model.vod.ContentItem;

/**
 * Events of the on-demand screens, posted on the default EventBus.
 */
public interface VideoInfoFragmentEvent {

    /**
     * A movie or series was loaded or picked.
     */
    class Loaded implements VideoInfoFragmentEvent {
        private final ContentItem mContentItem;

        public Loaded(ContentItem contentItem) {
            // Stored as given, without a check.
            mContentItem = contentItem;
        }

        public ContentItem getContentItem() {
            return mContentItem;
        }
    }

    /**
     * The user asked to subscribe.
     */
    class SubscribeClick implements VideoInfoFragmentEvent {
    }
}
