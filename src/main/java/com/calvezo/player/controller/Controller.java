package com.calvezo.player.controller;

/**
 * A part of the player registered on VideoPlayerFragment.
 */
public interface Controller {

    /**
     * Unregisters from the bus and removes the views the controller added.
     */
    void destroy();
}
