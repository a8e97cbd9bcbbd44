/*
 * Builds a ChromecastPlayer from the context and bus stored by AbstractPlayerFactory. The
 * DataSource given to the constructor is kept by the base class but is not passed to the player.
 */
package com.calvezo.player.chromecast.factory;

import android.content.Context;

import com.calvezo.player.chromecast.ChromecastPlayer;
import com.calvezo.player.core.Player;
import com.calvezo.player.core.factory.AbstractPlayerFactory;
import com.calvezo.player.source.DataSource;

import de.greenrobot.event.EventBus;

/**
 * Creates the player for the selected Google Cast route. The Cast client calls back on the main
 * thread, so the player is used as it is.
 */
public class ChromecastPlayerFactory extends AbstractPlayerFactory {

    public ChromecastPlayerFactory(final Context context, final EventBus eventBus, final DataSource dataSource) {
        super(context, eventBus, dataSource);
    }

    @Override
    public Player createPlayer() {
        // Each call returns a new player.
        return new ChromecastPlayer(getContext(), getEventBus());
    }
}
