/*
 * Listens for media button broadcasts at a priority just below the system's high mark. It turns
 * the carried KeyEvent into a PlayerKeyEvent and posts it on the bus. If a subscriber marks the
 * event handled and the broadcast is ordered, the broadcast is aborted so lower-priority receivers
 * do not also act on the button.
 */
package com.calvezo.player.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.calvezo.player.util.keyhandler.PlayerKeyEvent;

import de.greenrobot.event.EventBus;

/**
 * Hands the media buttons (e.g. of a headset) of the activity's player to its bus, as keys.
 */
public final class MediaButtonReceiver extends PlayerBroadcastReceiver {

    public MediaButtonReceiver(Activity activity, EventBus bus) {
        super(bus);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        // Intents without a key event post nothing.
        final KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (keyEvent != null) {
            final PlayerKeyEvent event = new PlayerKeyEvent(keyEvent.getKeyCode(), keyEvent);
            fireEvent(event);
            // isHandled is read right after fireEvent, so it reflects the subscribers that ran on
            // this thread during the post.
            if (event.isHandled() && isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    }

    @Override
    protected IntentFilter getFilter() {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
        return filter;
    }
}
