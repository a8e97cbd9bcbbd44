package com.calvezo.player.ads;

import com.calvezo.player.ads.plugin.AdsPluginFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * News ads manager for single place to store different ads providers plugins to main app.
 */
public class AdsManager {

    /**
     * Listeners receive a read-only copy of the enabled plugins.
     */
    interface OnUpdateListener {
        void onUpdate(Set<AdsPluginFactory> plugins);
    }

    /**
     * Instance.
     */
    private static volatile AdsManager mInstance;

    /**
     * Plugins set.
     */
    private Set<AdsPluginFactory> mPlugins;

    /**
     * Update listeners.
     */
    private final List<OnUpdateListener> mUpdateListeners = new ArrayList<OnUpdateListener>();

    /**
     * Protected constructor.
     */
    protected AdsManager() {
    }

    /**
     * Get instance.
     *
     * @return instance
     */
    public static AdsManager getInstance() {
        // Double-checked locking. The field is volatile so the second check sees a fully built
        // instance.
        if (mInstance == null) {
            synchronized (AdsManager.class) {
                if (mInstance == null) {
                    mInstance = new AdsManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Create manager.
     *
     * @see #destroy()
     */
    public void create() {
        // Each call starts from an empty set and drops any plugins added before. Insertion order
        // is kept, and equal plugins are stored once.
        mPlugins = Sets.newLinkedHashSet();
    }

    /**
     * Destroy manager.
     *
     * @see #create()
     */
    public void destroy() {
        // Listeners are dropped as well. Until create() runs again, add and remove throw
        // IllegalStateException.
        mUpdateListeners.clear();
        if (mPlugins != null) {
            mPlugins.clear();
            mPlugins = null;
        }
    }

    /**
     * Check manager can work.
     *
     * @return true if created and may be used
     * @see #create()
     */
    public boolean isCreated() {
        return mPlugins != null;
    }

    /**
     * Add ads plugin to storage.
     *
     * @param plugin to add
     * @return this ads manager
     */
    public AdsManager addPlugin(AdsPluginFactory plugin) {
        checkState();
        Preconditions.checkNotNull(plugin, "Plugin factory may not be null!");
        mPlugins.add(plugin);
        // Listeners are notified even when the set did not change.
        notifyUpdateListeners();
        return this;
    }

    /**
     * Remove plugin from storage.
     *
     * @param plugin to remove
     * @return this ads manager
     */
    public AdsManager removePlugin(AdsPluginFactory plugin) {
        checkState();
        Preconditions.checkNotNull(plugin, "Plugin factory may not be null!");
        mPlugins.remove(plugin);
        notifyUpdateListeners();
        return this;
    }

    /**
     * Return storage plugins.
     *
     * @param onlyEnabled plugins
     * @return plugins
     */
    public Set<AdsPluginFactory> getPlugins(boolean onlyEnabled) {
        // Before create(), or after destroy(), callers get an empty set rather than null.
        if (mPlugins == null) {
            return Collections.unmodifiableSet(new HashSet<AdsPluginFactory>());
        }
        if (!onlyEnabled) {
            // A live read-only view that reflects later adds and removes.
            return Collections.unmodifiableSet(mPlugins);
        }

        // The filtered result is a snapshot copy in insertion order.
        Set<AdsPluginFactory> filtrate = Sets.newLinkedHashSet(mPlugins);
        for (Iterator<AdsPluginFactory> iterator = filtrate.iterator(); iterator.hasNext(); ) {
            AdsPluginFactory factory = iterator.next();
            if (!factory.getConfig().isEnabled()) {
                iterator.remove();
            }
        }
        return Collections.unmodifiableSet(filtrate);
    }

    private void checkState() {
        Preconditions.checkState(mPlugins != null, "Ads manager didn't created, create it first.");
    }

    public void addUpdateListener(OnUpdateListener listener) {
        mUpdateListeners.add(listener);
    }

    public void removeUpdateListener(OnUpdateListener updateListener) {
        mUpdateListeners.remove(updateListener);
    }

    private void notifyUpdateListeners() {
        // Listeners get the enabled plugins only. The list is iterated directly, so onUpdate
        // must not add or remove listeners.
        Set<AdsPluginFactory> plugins = getPlugins(true);
        for (OnUpdateListener listener : mUpdateListeners) {
            listener.onUpdate(plugins);
        }
    }
}
