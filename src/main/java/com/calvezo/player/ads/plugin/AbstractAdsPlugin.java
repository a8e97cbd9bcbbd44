/*
 * Base for ad plugins. It registers on the event bus when constructed and unregisters in destroy,
 * so destroy must be called to stop receiving events. fireAdEvent posts ad events tagged with the
 * subclass's config, and player completion events are filtered so onContentComplete runs only when
 * the finished source is not an ad.
 */
package com.calvezo.player.ads.plugin;

import com.calvezo.player.ads.event.AdEventType;
import com.calvezo.player.ads.event.AdsPluginEvent;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.source.AdDataSource;

import de.greenrobot.event.EventBus;

public abstract class AbstractAdsPlugin implements AdsPlugin, PlayerEventListener.Complete {

    private final EventBus mEventBus;

    public AbstractAdsPlugin(EventBus eventBus) {
        mEventBus = eventBus;
        mEventBus.register(this);
    }

    @Override
    public void destroy() {
        mEventBus.unregister(this);
    }

    protected final void fireAdEvent(AdEventType event) {
        // getConfig comes from the subclass, so listeners can read that plugin's settings, such as
        // its skip time.
        mEventBus.post(new AdsPluginEvent.AdEvent(event, getConfig()));
    }

    @Override
    public void onEventMainThread(PlayerEvent.Complete event) {
        // only completion of content, not of an ad, is passed on
        if (!(event.getDataSource() instanceof AdDataSource)) {
            onContentComplete();
        }
    }

    protected void onContentComplete() {
        // hook for subclasses
    }
}
