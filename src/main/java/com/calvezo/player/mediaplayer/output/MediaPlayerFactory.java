/*
 * Picks LiveNativePlayer when the data source reports live content and PlainNativePlayer
 * otherwise. It then wraps the choice in ThreadPlayer with the same event bus, so callers always
 * get the wrapper rather than the native player itself.
 */
package com.calvezo.player.mediaplayer.output;

import android.content.Context;

import com.calvezo.player.core.Player;
import com.calvezo.player.core.ThreadPlayer;
import com.calvezo.player.core.factory.AbstractPlayerFactory;
import com.calvezo.player.mediaplayer.LiveNativePlayer;
import com.calvezo.player.mediaplayer.PlainNativePlayer;
import com.calvezo.player.source.DataSource;

import de.greenrobot.event.EventBus;

/**
 * Creates the native player for the source (live or on demand), run on its own worker thread.
 */
public class MediaPlayerFactory extends AbstractPlayerFactory {

    public MediaPlayerFactory(Context context, EventBus eventBus, DataSource dataSource) {
        super(context, eventBus, dataSource);
    }

    @Override
    public Player createPlayer() {
        // isLive is read once, at creation, so a source that changes later keeps the player chosen
        // here.
        final Player player = getDataSource().isLive()
                ? new LiveNativePlayer(getEventBus(), getContext())
                : new PlainNativePlayer(getEventBus(), getContext());
        return new ThreadPlayer(player, getEventBus());
    }
}
