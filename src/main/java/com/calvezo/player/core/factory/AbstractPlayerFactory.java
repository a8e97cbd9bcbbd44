/*
 * Holds the Context, EventBus and DataSource passed at construction and exposes them to subclasses
 * through protected getters, leaving only createPlayer to implement. None of them is checked for
 * null.
 */
package com.calvezo.player.core.factory;

import android.content.Context;

import com.calvezo.player.source.DataSource;

import de.greenrobot.event.EventBus;

/**
 * Base of the factories of the output plugins: keeps what a player is created with.
 */
public abstract class AbstractPlayerFactory implements PlayerFactory {
    private final Context mContext;
    private final EventBus mEventBus;
    private final DataSource mDataSource;

    public AbstractPlayerFactory(Context context, EventBus eventBus, DataSource dataSource) {
        mContext = context;
        mEventBus = eventBus;
        mDataSource = dataSource;
    }

    protected Context getContext() {
        return mContext;
    }

    protected EventBus getEventBus() {
        return mEventBus;
    }

    protected DataSource getDataSource() {
        return mDataSource;
    }
}
