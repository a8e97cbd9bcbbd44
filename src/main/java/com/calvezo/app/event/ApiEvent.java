package com.calvezo.app.event;

/**
 * Events of the API, posted on the default EventBus.
 */
public interface ApiEvent {

    /**
     * Posted when the user logs in or out.
     */
    class AuthorizationChanged implements ApiEvent {
    }

}
