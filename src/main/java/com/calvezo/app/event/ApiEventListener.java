/*
 * Callback for AuthorizationChanged; the method name makes EventBus deliver the event on the main
 * thread.
 */
package com.calvezo.app.event;

/**
 * Subscribers of the default EventBus to {@link ApiEvent}s.
 */
public interface ApiEventListener {

    interface AuthorizationChanged {
        void onEventMainThread(ApiEvent.AuthorizationChanged event);
    }

}
