/*
 * Minimal view of a playback target: a unique id and a name to show.
 */
package com.calvezo.player.dlna.model.device;

/**
 * A device that playback can be sent to.
 */
public interface OutputDevice {

    String getUID();

    String getFriendlyName();
}
