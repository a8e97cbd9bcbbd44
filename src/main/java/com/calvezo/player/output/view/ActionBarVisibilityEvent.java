/*
 * An immutable event holding whether the action bar is visible. The nested Listener is the method
 * an EventBus subscriber implements to receive it.
 */
package com.calvezo.player.output.view;

/**
 * Posted sticky on the default EventBus when the action bar is shown or hidden.
 */
public class ActionBarVisibilityEvent {
    private final boolean mVisible;

    public ActionBarVisibilityEvent(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Delivered on the posting thread.
     */
    public interface Listener {
        void onEvent(ActionBarVisibilityEvent event);
    }
}
