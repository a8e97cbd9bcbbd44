/*
 * Each implementation builds the Player used for its own output route.
 */
package com.calvezo.player.core.factory;

import com.calvezo.player.core.Player;

/**
 * Creates the player for one output route.
 */
public interface PlayerFactory {

    Player createPlayer();
}
