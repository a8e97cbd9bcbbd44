/*
 * Builds a DlnaPlayer from the context and event bus held by AbstractPlayerFactory. The data
 * source given to the constructor goes to the base class but is not passed to the player here.
 */
package com.calvezo.player.dlna.factory;

import android.content.Context;

import com.calvezo.player.core.Player;
import com.calvezo.player.core.factory.AbstractPlayerFactory;
import com.calvezo.player.dlna.DlnaPlayer;
import com.calvezo.player.source.DataSource;

import de.greenrobot.event.EventBus;

/**
 * Creates the player of a DLNA renderer.
 */
public class DlnaPlayerFactory extends AbstractPlayerFactory {

    public DlnaPlayerFactory(Context context, EventBus eventBus, DataSource dataSource) {
        super(context, eventBus, dataSource);
    }

    @Override
    public Player createPlayer() {
        return new DlnaPlayer(getContext(), getEventBus());
    }
}
