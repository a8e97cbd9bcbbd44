/*
 * Turns connectivity-change broadcasts, matched by getFilter, into NetworkStateChanged events
 * fired through the base receiver's event bus.
 */
package com.calvezo.player.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.calvezo.player.receiver.event.ReceiverEvent;

import de.greenrobot.event.EventBus;

/**
 * Broadcast receiver to retrieve network state.
 * Trigger on connection state changes.
 */
public final class NetworkReceiver extends PlayerBroadcastReceiver {

    public NetworkReceiver(EventBus bus) {
        super(bus);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Incomplete deliveries are dropped without firing an event.
        if (context == null || intent == null) {
            return;
        }
        // EXTRA_NO_CONNECTIVITY is true only when no network is available. A missing extra
        // defaults to false, so the state is reported as online.
        boolean isOnline = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        fireEvent(new ReceiverEvent.NetworkStateChanged(isOnline));
    }

    @Override
    protected IntentFilter getFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }
}
