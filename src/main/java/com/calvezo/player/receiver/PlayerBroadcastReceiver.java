/*
 * Base for receivers that turn broadcasts into player events: a subclass supplies the IntentFilter
 * and passes the events it builds to fireEvent, which posts them on the EventBus given to the
 * constructor. The owner calls register and later unregister with the same Context; unregistering
 * twice, or without registering first, only logs a warning.
 */
package com.calvezo.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

/**
 * A broadcast receiver of the player that turns broadcasts into events on the player's bus.
 */
public abstract class PlayerBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = Log.makeLogTag(PlayerBroadcastReceiver.class);

    private final EventBus mEventBus;

    protected PlayerBroadcastReceiver(EventBus eventBus) {
        mEventBus = eventBus;
    }

    protected void fireEvent(Object event) {
        mEventBus.post(event);
    }

    /**
     * The broadcasts this receiver listens to.
     */
    protected abstract IntentFilter getFilter();

    public void register(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // the system's broadcasts still arrive; other apps' don't
            context.registerReceiver(this, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below Android 13 the filter is registered without an export flag.
            context.registerReceiver(this, getFilter());
        }
    }

    public void unregister(Context context) {
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            // Thrown when this receiver is not registered with the context; it is only logged, so
            // teardown can call unregister unconditionally.
            Log.w(TAG, "Receiver was not registered: " + e.getMessage());
        }
    }
}
