/*
 * Chooses one ads plugin from the enabled factories that AdsManager reports, and routes the
 * opening of content through it. The fragment calls requestAd before it opens content, and ad
 * events from the plugin on the event bus decide when the fragment reopens that content. Manager
 * updates replace the plugin when its factory leaves the enabled set, and an ad error moves on to
 * the next factory. The constructor registers with both the bus and the manager, so destroy must
 * be called to undo both.
 */
package com.calvezo.player.ads;

import android.view.ViewGroup;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.event.AdsPluginEvent;
import com.calvezo.player.ads.event.AdsPluginEventListener;
import com.calvezo.player.ads.plugin.AdsPlugin;
import com.calvezo.player.ads.plugin.AdsPluginFactory;
import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.player.source.AdDataSource;
import com.calvezo.player.source.DataSource;
import com.calvezo.util.Log;
import com.google.common.collect.Iterators;

import de.greenrobot.event.EventBus;

import java.util.Iterator;
import java.util.Set;

/**
 * Ads provider.
 */
public class AdsProvider implements AdsManager.OnUpdateListener,
        AdsPluginEventListener.AdEvent, AdsPluginEventListener.Skip {
    /**
     * Log cat TAG.
     */
    private static final String TAG = Log.makeLogTag(AdsProvider.class);

    private final VideoPlayerFragment mPlayer;
    private final EventBus mEventBus;
    private final ViewGroup mAdHolder;
    /**
     * Content source whose ad was last requested. It is kept so that events can reopen the content
     * later.
     */
    private DataSource mDataSource;
    private AdsPlugin mPlugin;
    private Set<AdsPluginFactory> mPlugins;
    private AdsPluginFactory mPluginFactory;

    /**
     * Default constructor.
     *
     * @param player for bind to ads provider for play ads
     * @param eventBus for listen ads events
     * @param adHolder to show ad
     */
    public AdsProvider(VideoPlayerFragment player, EventBus eventBus, ViewGroup adHolder) {
        mPlayer = player;
        mEventBus = eventBus;
        mEventBus.register(this);
        mAdHolder = adHolder;

        AdsManager adsManager = AdsManager.getInstance();
        adsManager.addUpdateListener(this);
        // Starts from enabled plugins only, as later updates do.
        selectPlugin(adsManager.getPlugins(true));
    }

    public void destroy() {
        mEventBus.unregister(this);
        AdsManager.getInstance().removeUpdateListener(this);
        destroyPlugin();
    }

    @Override
    public void onUpdate(Set<AdsPluginFactory> plugins) {
        selectPlugin(plugins);
    }

    /**
     * Keeps the current plugin while its factory is still in the new set. Otherwise destroyPlugin
     * clears mPluginFactory, so pickNextFactory creates a plugin from the first factory in the
     * set's order.
     */
    private void selectPlugin(Set<AdsPluginFactory> plugins) {
        mPlugins = plugins;
        // check current plugin in plugins set and pick new one
        if (mPluginFactory == null || !mPlugins.contains(mPluginFactory)) {
            destroyPlugin();
            pickNextFactory();
        }
    }

    @Override
    public void onEventMainThread(AdsPluginEvent.AdEvent event) {
        if (mDataSource == null) {
            // no watching at this time
            return;
        }
        switch (event.getEventType()) {
            case CONTENT_PAUSE_REQUESTED:
                // The position is saved only when the content has been prepared or has finished
                // with a known position and duration. For example, content paused at 30s for an ad
                // records 30s, so the later reopen resumes there.
                if (mPlayer.getPlaybackState().isPrepared() || isCompletedTimeline()) {
                    mDataSource.setStartPosition(mPlayer.getPlaybackTimeline());
                }
                // otherwise use start position from previous request
                break;
            case CONTENT_RESUME_REQUESTED:
                mPlayer.open(mDataSource);
                break;
            case ERROR:
                // Reopening with the same source makes requestAd return false, so the content
                // plays without another ad. After that, the failing plugin is replaced by the next
                // factory.
                mPlayer.open(mDataSource);
                pickNextFactory();
                break;
        }
    }

    private boolean isCompletedTimeline() {
        PlaybackTimeline timeline = mPlayer.getPlaybackTimeline();
        return mPlayer.getPlaybackState().isCompleted()
                && timeline.getPosition() > 0 && timeline.getDuration() > 0;
    }

    private void pickNextFactory() {
        // With no factories, mPlugin stays null, so requestAd returns false and content opens
        // without ads.
        if (mPlugins.isEmpty()) {
            Log.w(TAG, "Ads disabled. Ads manager don't have any plugins.");
            return;
        }
        // The cycle wraps around. With A, B, C and current B, A is passed over, B is destroyed,
        // and C is created. With current C, the wrap reaches A.
        for (Iterator<AdsPluginFactory> iterator = Iterators.cycle(mPlugins); iterator.hasNext(); ) {
            AdsPluginFactory pickedPlugin = iterator.next();
            if (mPluginFactory == null) {
                // pick any
                createPlugin(pickedPlugin);
                return;
            } else if (mPluginFactory == pickedPlugin) {
                // drop current, so the next one gets picked
                destroyPlugin();
            }
        }
        // never happen
        throw new AssertionError();
    }

    private void createPlugin(AdsPluginFactory factory) {
        mPluginFactory = factory;
        mPlugin = factory.create(mPlayer, mEventBus, mAdHolder);
    }

    private void destroyPlugin() {
        mPluginFactory = null;
        if (mPlugin != null) {
            mPlugin.destroy();
            mPlugin = null;
        }
    }

    @Override
    public void onEventMainThread(AdsPluginEvent.Skip event) {
        skipAd();
    }

    /**
     * Request to ads system to open selected data source.
     *
     * @param dataSource content source
     * @return true if ad requested and should display something
     */
    public boolean requestAd(DataSource dataSource) {
        if (mPlugin == null) {
            Log.e(TAG, "Plugin didn't initialized to request ads.");
        } else {
            // The same-source check ends the loop when an event reopens mDataSource through the
            // fragment's open, which calls back here. Ad sources are never sent for an ad.
            if (mDataSource != dataSource && !(dataSource instanceof AdDataSource)) {
                mDataSource = dataSource;
                mPlugin.requestAd(dataSource);
                return true;
            }
        }
        return false;
    }

    public void skipAd() {
        if (mPlugin != null) {
            mPlugin.skipAd();
        }
    }

}
