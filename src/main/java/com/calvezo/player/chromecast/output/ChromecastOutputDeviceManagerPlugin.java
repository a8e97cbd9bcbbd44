/*
 * Plugs Google Cast into the output device manager. It owns one ChromecastDeviceController for the
 * plugin's lifetime and reports the Cast control category used to match routes. It also builds a
 * Chromecast player factory for each request, and supports() decides whether a given stream may
 * play on a given route.
 */
package com.calvezo.player.chromecast.output;

import android.content.Context;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.chromecast.factory.ChromecastPlayerFactory;
import com.calvezo.player.core.factory.PlayerFactory;
import com.calvezo.player.output.AbstractOutputDeviceController;
import com.calvezo.player.output.OutputDeviceController;
import com.calvezo.player.output.OutputDeviceManagerPlugin;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.Stream;
import com.calvezo.player.util.StreamUtils;
import com.google.common.base.Preconditions;

import de.greenrobot.event.EventBus;

/**
 * Google Cast and MediaRouter plug in for the output device manager.
 */
public class ChromecastOutputDeviceManagerPlugin implements OutputDeviceManagerPlugin {

    private final AbstractOutputDeviceController mOutputDeviceController;

    /**
     * Creates Google Cast output device manager plug in instance.
     * @param context application context
     */
    public ChromecastOutputDeviceManagerPlugin(final Context context) {
        Preconditions.checkNotNull(context, "Specified context may not be null!");

        // This single controller is returned by every getOutputDeviceController call.
        mOutputDeviceController = new ChromecastDeviceController(context);
    }

    @Override
    public String getControlCategory() {
        return ChromecastDeviceController.CONTROL_CATEGORY;
    }

    @Override
    public PlayerFactory getPlayerFactory(final Context context, final EventBus eventBus,
                                          final DataSource dataSource) {
        // A new factory is created on each call; none is cached.
        return new ChromecastPlayerFactory(context, eventBus, dataSource);
    }

    @Override
    public OutputDeviceController getOutputDeviceController() {
        return mOutputDeviceController;
    }

    @Override
    public MediaRouteProvider getMediaRouteProvider() {
        // Returns null, so this plugin supplies no MediaRouteProvider of its own.
        return null;
    }

    @Override
    public boolean supports(final DataSource dataSource, final MediaRouter.RouteInfo routeInfo) {
        Preconditions.checkNotNull(dataSource, "Specified data source may not be null!");
        Preconditions.checkNotNull(routeInfo, "Specified route source may not be null!");

        // The protocol is taken from the stream URL. Streams that resolve to RTMP or RTSP are
        // refused on every route; any other protocol is accepted only when the route supports the
        // Cast control category.
        final Stream.StreamProtocol streamProtocol = StreamUtils.getStreamProtocolFromUrl(dataSource.getStream().getUrl());

        return !streamProtocol.equals(Stream.StreamProtocol.RTMP) &&
                !streamProtocol.equals(Stream.StreamProtocol.RTSP) &&
                routeInfo.supportsControlCategory(getControlCategory());
    }
}
