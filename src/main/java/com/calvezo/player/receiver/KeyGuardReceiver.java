/*
 * Registers for the user-present broadcast, which is sent once the user gets past the lock screen.
 * Each one becomes a KeyGuardGone event on the bus through fireEvent.
 */
package com.calvezo.player.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calvezo.player.receiver.event.ReceiverEvent;

import de.greenrobot.event.EventBus;

/**
 * Reports that the user dismissed the lock screen.
 */
public final class KeyGuardReceiver extends PlayerBroadcastReceiver {

    public KeyGuardReceiver(EventBus bus) {
        super(bus);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is checked again, so only user-present intents post the event.
        if (intent != null && Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            fireEvent(new ReceiverEvent.KeyGuardGone());
        }
    }

    @Override
    protected IntentFilter getFilter() {
        return new IntentFilter(Intent.ACTION_USER_PRESENT);
    }
}
