package com.calvezo.player.exception;

/**
 * The content may not be played on a UPnP / remote route.
 */
public class UpnpIsNotAllowedException extends PlayerException {
}
