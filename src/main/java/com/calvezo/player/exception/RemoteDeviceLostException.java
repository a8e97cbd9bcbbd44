package com.calvezo.player.exception;

/**
 * The connection to the remote playback device was lost.
 */
public class RemoteDeviceLostException extends PlayerException {
}
