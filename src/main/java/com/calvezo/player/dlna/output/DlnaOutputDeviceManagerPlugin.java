/*
 * Supplies the DLNA pieces to the output device manager: a device controller, a media route
 * provider and a player factory. Both the controller and the provider are created once in the
 * constructor and returned on every request. Route support is decided only by whether the route
 * advertises the DLNA control category that DlnaMediaRouteProvider puts in its route filters.
 */
package com.calvezo.player.dlna.output;

import android.content.Context;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.core.factory.AbstractPlayerFactory;
import com.calvezo.player.dlna.factory.DlnaPlayerFactory;
import com.calvezo.player.output.AbstractOutputDeviceController;
import com.calvezo.player.output.OutputDeviceManagerPlugin;
import com.calvezo.player.source.DataSource;
import com.google.common.base.Preconditions;

import de.greenrobot.event.EventBus;

public class DlnaOutputDeviceManagerPlugin implements OutputDeviceManagerPlugin {

    private final AbstractOutputDeviceController mOutputDeviceController;
    private final MediaRouteProvider mMediaRouteProvider;

    public DlnaOutputDeviceManagerPlugin(Context context) {
        Preconditions.checkNotNull(context, "Specified context may not be null!");

        mOutputDeviceController = new DlnaDeviceController();
        mMediaRouteProvider = new DlnaMediaRouteProvider(context);
    }

    @Override
    public String getControlCategory() {
        return DlnaMediaRouteProvider.CATEGORY_DLNA_ROUTE;
    }

    @Override
    public AbstractPlayerFactory getPlayerFactory(Context context, EventBus eventBus, DataSource dataSource) {
        // A new factory is built on each call from the given context, event bus and data source.
        return new DlnaPlayerFactory(context, eventBus, dataSource);
    }

    @Override
    public boolean supports(final DataSource dataSource, final MediaRouter.RouteInfo route) {
        // The data source must be non-null but plays no part in the decision; only the route's
        // category counts.
        Preconditions.checkNotNull(dataSource, "Specified data source may not be null!");
        Preconditions.checkNotNull(route, "Specified route source may not be null!");

        return route.supportsControlCategory(getControlCategory());
    }

    @Override
    public AbstractOutputDeviceController getOutputDeviceController() {
        return mOutputDeviceController;
    }

    @Override
    public MediaRouteProvider getMediaRouteProvider() {
        return mMediaRouteProvider;
    }
}
