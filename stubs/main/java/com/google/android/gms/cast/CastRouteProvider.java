// Stand-in for the media route provider of Google Play services: it publishes the Cast device on
// the network as a remote media route for the Cast categories that apps ask the media router to
// discover. The device's id and name are in the route's extras (see CastDevice.getFromBundle).
package com.google.android.gms.cast;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteDiscoveryRequest;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouter;

import java.util.LinkedHashSet;
import java.util.Set;

public final class CastRouteProvider extends MediaRouteProvider {
    private final CastDevice mCastDevice;
    /** The Cast categories asked for so far. */
    private final Set<String> mCategories = new LinkedHashSet<String>();

    public CastRouteProvider(Context context, CastDevice castDevice) {
        super(context);
        mCastDevice = castDevice;
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        super.onDiscoveryRequestChanged(request);
        // Routes found stay published when discovery stops.
        if (request == null) {
            return;
        }
        boolean changed = false;
        for (String category : request.getSelector().getControlCategories()) {
            if (category.startsWith(CastMediaControlIntent.CATEGORY_CAST)) {
                changed |= mCategories.add(category);
            }
        }
        if (changed) {
            publishRoute();
        }
    }

    private void publishRoute() {
        final IntentFilter filter = new IntentFilter();
        for (String category : mCategories) {
            filter.addCategory(category);
        }
        final Bundle extras = new Bundle();
        mCastDevice.putInBundle(extras);
        // The route's volume is fixed here, so the media router offers no volume control, whereas
        // routes of real Cast devices have variable volume.
        final MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(mCastDevice.getDeviceId(),
                mCastDevice.getFriendlyName())
                .setDescription("Google Cast")
                .addControlFilter(filter)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED)
                .setExtras(extras)
                .build();
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        // The session is handled through the Cast API, not through the route.
        return new RouteController() {
        };
    }
}
