// Stand-in for android.support.v7.media.MediaRouter (support mediarouter-v7, not served): gathers the
// routes published by providers plus the default (local) route, matches them against selectors by
// control category, keeps the selection and tells the callbacks of it.
package android.support.v7.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import com.calvezo.player.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_UNFILTERED_EVENTS = 2;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

    private static final int ROUTE_ADDED = 1;
    private static final int ROUTE_REMOVED = 2;
    private static final int ROUTE_CHANGED = 3;
    private static final int ROUTE_VOLUME_CHANGED = 4;
    private static final int ROUTE_SELECTED = 5;
    private static final int ROUTE_UNSELECTED = 6;

    private static MediaRouter sInstance;

    private final Context mContext;
    private final List<MediaRouteProvider> mProviders = new ArrayList<>();
    private final List<RouteInfo> mRoutes = new ArrayList<>();
    private final List<CallbackRecord> mCallbacks = new ArrayList<>();
    private final RouteInfo mDefaultRoute;
    private RouteInfo mSelectedRoute;
    private MediaRouteProvider.RouteController mSelectedController;

    private final MediaRouteProvider.Callback mProviderCallback = new MediaRouteProvider.Callback() {
        @Override
        public void onDescriptorChanged(MediaRouteProvider provider, MediaRouteProviderDescriptor descriptor) {
            updateProviderRoutes(provider, descriptor);
        }
    };

    private MediaRouter(Context context) {
        mContext = context;
        MediaRouteDescriptor descriptor = new MediaRouteDescriptor.Builder("DEFAULT_ROUTE",
                context.getString(R.string.mr_default_route_name))
                .addControlFilter(categoryFilter(MediaControlIntent.CATEGORY_LIVE_AUDIO))
                .addControlFilter(categoryFilter(MediaControlIntent.CATEGORY_LIVE_VIDEO))
                .setPlaybackType(RouteInfo.PLAYBACK_TYPE_LOCAL)
                .build();
        // The default route has no provider and so never gets a controller: its volume stays fixed
        // and volume requests on it do nothing, unlike the library's default route, which the
        // system provider drives.
        mDefaultRoute = new RouteInfo(this, null, "DEFAULT_ROUTE", descriptor);
        // Only this route and those from addProvider are ever listed; the library also lists the
        // system's routes and those of providers published by other apps.
        mRoutes.add(mDefaultRoute);
        mSelectedRoute = mDefaultRoute;
    }

    private static IntentFilter categoryFilter(String category) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(category);
        return filter;
    }

    /**
     * One router per process.
     */
    public static MediaRouter getInstance(Context context) {
        // Gives the same router to every context and does not check the thread; the library
        // returns a router per context over shared state and throws off the main thread.
        if (sInstance == null) {
            sInstance = new MediaRouter(context.getApplicationContext());
        }
        return sInstance;
    }

    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<>(mRoutes));
    }

    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    /**
     * True if a route other than the default one matches the selector.
     */
    public boolean isRouteAvailable(MediaRouteSelector selector) {
        // Always skips the default route; the library's isRouteAvailable takes flags and skips it
        // only with AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE.
        for (RouteInfo route : mRoutes) {
            if (!route.isDefault() && route.matchesSelector(selector)) {
                return true;
            }
        }
        return false;
    }

    public void addProvider(MediaRouteProvider provider) {
        if (!mProviders.contains(provider)) {
            mProviders.add(provider);
            provider.setCallback(mProviderCallback);
            provider.setDiscoveryRequest(getDiscoveryRequest());
            if (provider.getDescriptor() != null) {
                updateProviderRoutes(provider, provider.getDescriptor());
            }
        }
    }

    public void removeProvider(MediaRouteProvider provider) {
        if (mProviders.remove(provider)) {
            provider.setCallback(null);
            provider.setDiscoveryRequest(null);
            updateProviderRoutes(provider, null);
        }
    }

    public void addCallback(MediaRouteSelector selector, Callback callback) {
        addCallback(selector, callback, 0);
    }

    /**
     * A callback added again keeps its place and gets the new selector and flags.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        CallbackRecord record = findCallback(callback);
        if (record == null) {
            record = new CallbackRecord(callback);
            mCallbacks.add(record);
        }
        // Replaces the selector and flags of a callback added again; the library merges the new
        // selector into the old one and adds the new flags to the old ones.
        record.mSelector = selector;
        record.mFlags = flags;
        updateDiscoveryRequest();
    }

    public void removeCallback(Callback callback) {
        CallbackRecord record = findCallback(callback);
        if (record != null) {
            mCallbacks.remove(record);
            updateDiscoveryRequest();
        }
    }

    private CallbackRecord findCallback(Callback callback) {
        for (CallbackRecord record : mCallbacks) {
            if (record.mCallback == callback) {
                return record;
            }
        }
        return null;
    }

    /**
     * The old route's controller lets go first; the callbacks then hear of the unselected route and
     * of the selected one, with getSelectedRoute() already the new route.
     */
    public void selectRoute(RouteInfo route) {
        if (route == null) {
            throw new IllegalArgumentException("route must not be null");
        }
        if (route == mSelectedRoute || !mRoutes.contains(route)) {
            return;
        }
        RouteInfo oldRoute = mSelectedRoute;
        if (mSelectedController != null) {
            mSelectedController.onUnselect();
            mSelectedController.onRelease();
            mSelectedController = null;
        }
        mSelectedRoute = route;
        if (route.mProvider != null) {
            mSelectedController = route.mProvider.onCreateRouteController(route.mDescriptorId);
            if (mSelectedController != null) {
                mSelectedController.onSelect();
            }
        }
        // Callbacks hear at once, inside this call; the library posts these events and delivers
        // them later on the main thread.
        dispatch(ROUTE_UNSELECTED, oldRoute);
        dispatch(ROUTE_SELECTED, route);
    }

    private MediaRouteDiscoveryRequest getDiscoveryRequest() {
        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        boolean discover = false;
        boolean activeScan = false;
        for (CallbackRecord record : mCallbacks) {
            // Takes the selectors only of callbacks that ask for discovery; the library merges
            // every callback's selector once any one asks.
            if ((record.mFlags & (CALLBACK_FLAG_REQUEST_DISCOVERY | CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)) != 0) {
                discover = true;
                builder.addSelector(record.mSelector);
            }
            activeScan |= (record.mFlags & CALLBACK_FLAG_PERFORM_ACTIVE_SCAN) != 0;
        }
        return discover ? new MediaRouteDiscoveryRequest(builder.build(), activeScan) : null;
    }

    private void updateDiscoveryRequest() {
        MediaRouteDiscoveryRequest request = getDiscoveryRequest();
        for (MediaRouteProvider provider : new ArrayList<>(mProviders)) {
            provider.setDiscoveryRequest(request);
        }
    }

    private void updateProviderRoutes(MediaRouteProvider provider, MediaRouteProviderDescriptor descriptor) {
        if (!mProviders.contains(provider) && descriptor != null) {
            return;
        }
        String prefix = new ComponentName(mContext, provider.getClass()).flattenToShortString() + ":";
        List<RouteInfo> published = new ArrayList<>();
        if (descriptor != null) {
            for (MediaRouteDescriptor routeDescriptor : descriptor.getRoutes()) {
                String id = prefix + routeDescriptor.getId();
                RouteInfo route = findRoute(id);
                if (route == null) {
                    route = new RouteInfo(this, provider, id, routeDescriptor);
                    mRoutes.add(route);
                    dispatch(ROUTE_ADDED, route);
                } else {
                    boolean volumeChanged = route.getVolume() != routeDescriptor.mVolume;
                    route.mDescriptor = routeDescriptor;
                    // Sent on every republish, even when nothing changed; the library sends a
                    // route change only when the route really changed.
                    dispatch(ROUTE_CHANGED, route);
                    if (volumeChanged) {
                        dispatch(ROUTE_VOLUME_CHANGED, route);
                    }
                }
                published.add(route);
            }
        }
        for (RouteInfo route : new ArrayList<>(mRoutes)) {
            if (route.mProvider == provider && !published.contains(route)) {
                mRoutes.remove(route);
                dispatch(ROUTE_REMOVED, route);
                if (route == mSelectedRoute) {
                    selectRoute(mDefaultRoute);
                }
            }
        }
    }

    private RouteInfo findRoute(String id) {
        for (RouteInfo route : mRoutes) {
            if (route.mUniqueId.equals(id)) {
                return route;
            }
        }
        return null;
    }

    /**
     * Callbacks hear only of routes that match their selector, unless they asked for all events.
     */
    private void dispatch(int what, RouteInfo route) {
        for (CallbackRecord record : new ArrayList<>(mCallbacks)) {
            if (!mCallbacks.contains(record)
                    || ((record.mFlags & CALLBACK_FLAG_UNFILTERED_EVENTS) == 0 && !route.matchesSelector(record.mSelector))) {
                continue;
            }
            Callback callback = record.mCallback;
            switch (what) {
                case ROUTE_ADDED:
                    callback.onRouteAdded(this, route);
                    break;
                case ROUTE_REMOVED:
                    callback.onRouteRemoved(this, route);
                    break;
                case ROUTE_CHANGED:
                    callback.onRouteChanged(this, route);
                    break;
                case ROUTE_VOLUME_CHANGED:
                    callback.onRouteVolumeChanged(this, route);
                    break;
                case ROUTE_SELECTED:
                    callback.onRouteSelected(this, route);
                    break;
                case ROUTE_UNSELECTED:
                    callback.onRouteUnselected(this, route);
                    break;
            }
        }
    }

    private static final class CallbackRecord {
        final Callback mCallback;
        MediaRouteSelector mSelector;
        int mFlags;

        CallbackRecord(Callback callback) {
            mCallback = callback;
        }
    }

    /**
     * Hears of route changes; every method does nothing unless overridden.
     */
    public static abstract class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteVolumeChanged(MediaRouter router, RouteInfo route) {
        }
    }

    /**
     * The answer to a control request.
     */
    public static abstract class ControlRequestCallback {
        public void onResult(Bundle data) {
        }

        public void onError(String error, Bundle data) {
        }
    }

    /**
     * One route: the default one, or one a provider published.
     */
    public static final class RouteInfo {
        public static final int PLAYBACK_TYPE_LOCAL = 0;
        public static final int PLAYBACK_TYPE_REMOTE = 1;
        public static final int PLAYBACK_VOLUME_FIXED = 0;
        public static final int PLAYBACK_VOLUME_VARIABLE = 1;

        final MediaRouter mRouter;
        final MediaRouteProvider mProvider;
        final String mDescriptorId;
        final String mUniqueId;
        MediaRouteDescriptor mDescriptor;

        RouteInfo(MediaRouter router, MediaRouteProvider provider, String uniqueId, MediaRouteDescriptor descriptor) {
            mRouter = router;
            mProvider = provider;
            mDescriptorId = descriptor.getId();
            mUniqueId = uniqueId;
            mDescriptor = descriptor;
        }

        public String getId() {
            return mUniqueId;
        }

        public String getName() {
            return mDescriptor.mName;
        }

        public int getPlaybackType() {
            return mDescriptor.mPlaybackType;
        }

        public int getVolumeHandling() {
            return mDescriptor.mVolumeHandling;
        }

        public int getVolume() {
            return mDescriptor.mVolume;
        }

        public int getVolumeMax() {
            return mDescriptor.mVolumeMax;
        }

        public Bundle getExtras() {
            return mDescriptor.mExtras;
        }

        public boolean isDefault() {
            return this == mRouter.mDefaultRoute;
        }

        public boolean isSelected() {
            return this == mRouter.mSelectedRoute;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            // A null selector gives false here; the library throws IllegalArgumentException.
            return selector != null && selector.matchesControlFilters(mDescriptor.mControlFilters);
        }

        public boolean supportsControlCategory(String category) {
            for (IntentFilter filter : mDescriptor.mControlFilters) {
                if (filter.hasCategory(category)) {
                    return true;
                }
            }
            return false;
        }

        public void requestSetVolume(int volume) {
            if (isSelected() && mRouter.mSelectedController != null) {
                mRouter.mSelectedController.onSetVolume(Math.max(0, Math.min(volume, getVolumeMax())));
            }
        }

        public void requestUpdateVolume(int delta) {
            if (isSelected() && mRouter.mSelectedController != null && delta != 0) {
                mRouter.mSelectedController.onUpdateVolume(delta);
            }
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ id=" + mUniqueId + ", name=" + getName() + " }";
        }
    }
}
