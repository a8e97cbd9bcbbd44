/*
 * Everything OutputDeviceManager needs from one kind of output: a category for the route selector,
 * an optional controller and provider for registration, a supports test and a player factory. The
 * manager calls getPlayerFactory only on the first plugin whose supports returns true for the
 * selected route.
 */
package com.calvezo.player.output;

import android.content.Context;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.core.factory.PlayerFactory;
import com.calvezo.player.source.DataSource;

import de.greenrobot.event.EventBus;

/**
 * One kind of output device (local player, DLNA, Chromecast) as OutputDeviceManager sees it.
 */
public interface OutputDeviceManagerPlugin {
    /**
     * The media route control category of this plugin's routes; it goes into the manager's selector.
     */
    String getControlCategory();

    /**
     * Called with the application context that the manager saved at connect.
     */
    PlayerFactory getPlayerFactory(Context context, EventBus eventBus, DataSource dataSource);

    /**
     * The controller that follows route selection for this plugin, or null.
     */
    OutputDeviceController getOutputDeviceController();

    /**
     * The provider that publishes this plugin's routes to the MediaRouter, or null.
     */
    MediaRouteProvider getMediaRouteProvider();

    /**
     * True if this plugin's player can play the source on the given route.
     */
    boolean supports(DataSource dataSource, MediaRouter.RouteInfo route);
}
