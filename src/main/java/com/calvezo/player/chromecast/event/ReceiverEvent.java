package com.calvezo.player.chromecast.event;

/**
 * Events about the receiver application on the Google Cast device, posted on the default
 * EventBus.
 */
public interface ReceiverEvent {

    /**
     * The receiver application was stopped or left, or the selected route has no Cast device.
     */
    final class ReceiverStoppedEvent implements ReceiverEvent {
        // nothing
    }
}
