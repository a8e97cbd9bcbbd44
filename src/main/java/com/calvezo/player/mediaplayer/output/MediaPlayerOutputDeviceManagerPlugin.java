/*
 * Plugin for playing on the device itself. It claims the live video control category and supplies
 * a MediaPlayerFactory, and it has neither a controller nor a provider because the default route
 * already exists. OutputDeviceManager skips the null controller and provider when registering, so
 * only the category and the factory take part.
 */
package com.calvezo.player.mediaplayer.output;

import android.content.Context;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.core.factory.PlayerFactory;
import com.calvezo.player.output.OutputDeviceController;
import com.calvezo.player.output.OutputDeviceManagerPlugin;
import com.calvezo.player.source.DataSource;

import de.greenrobot.event.EventBus;

/**
 * Plays on this device (the default, local route) with the native media player.
 */
public class MediaPlayerOutputDeviceManagerPlugin implements OutputDeviceManagerPlugin {

    @Override
    public String getControlCategory() {
        return MediaControlIntent.CATEGORY_LIVE_VIDEO;
    }

    @Override
    public PlayerFactory getPlayerFactory(Context context, EventBus eventBus, DataSource dataSource) {
        // Returns a new factory on each call; the data source given here decides between live and
        // on-demand playback.
        return new MediaPlayerFactory(context, eventBus, dataSource);
    }

    /**
     * The local route needs no device controller.
     */
    @Override
    public OutputDeviceController getOutputDeviceController() {
        return null;
    }

    /**
     * The local route is the media router's own default route.
     */
    @Override
    public MediaRouteProvider getMediaRouteProvider() {
        return null;
    }

    /**
     * Only the local route; whether the stream itself can be played is up to the player.
     */
    @Override
    public boolean supports(DataSource dataSource, MediaRouter.RouteInfo route) {
        // A null route or any remote route gives false, so getMediaPlayerFactory moves on to the
        // next plugin.
        return route != null && route.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL;
    }
}
