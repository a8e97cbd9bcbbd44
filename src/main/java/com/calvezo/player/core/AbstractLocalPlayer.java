/*
 * Only reorders the constructor arguments into AbstractPlayer's (context, eventBus) order and adds
 * no behaviour of its own.
 */
package com.calvezo.player.core;

import android.content.Context;

import de.greenrobot.event.EventBus;

/**
 * Base of the players that play on this device.
 */
public abstract class AbstractLocalPlayer extends AbstractPlayer {

    protected AbstractLocalPlayer(final EventBus eventBus, final Context context) {
        super(context, eventBus);
    }
}
