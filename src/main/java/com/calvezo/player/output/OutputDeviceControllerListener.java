/*
 * Single callback that receives an error as readable text.
 */
package com.calvezo.player.output;

/**
 * Told when the output device controller loses or cannot reach its device.
 */
public interface OutputDeviceControllerListener {
    void onError(String error);
}
