/*
 * A lazily created singleton that registers plugins with the MediaRouter while at least one client
 * is connected. Plugins must be added first. The first connect builds a selector from all their
 * categories, then adds each controller callback and then each provider; later connects only raise
 * the count. The last disconnect posts release to the main thread, which undoes the registration
 * unless a connect arrived in the meantime. Player creation asks the plugins, in the order they
 * were added, whether they support the selected route.
 */
package com.calvezo.player.output;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.core.factory.PlayerFactory;
import com.calvezo.player.source.DataSource;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Joins the output device plugins (local player, DLNA, Chromecast) with the MediaRouter: their
 * categories make up the route selector, their providers publish routes, their controllers follow
 * the selection, and the plugin that supports the selected route makes the player.
 * connect/disconnect are counted: the last disconnect lets everything go, plugins included.
 */
public final class OutputDeviceManager {
    private static OutputDeviceManager sInstance;

    private final List<OutputDeviceManagerPlugin> mPlugins = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRelease = new Runnable() {
        @Override
        public void run() {
            release();
        }
    };
    private Context mContext;
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    /**
     * Counts connect calls not yet matched by a disconnect. It never goes below 0, because
     * disconnect ignores a call at 0.
     */
    private int mConnections;

    private OutputDeviceManager() {
    }

    public static synchronized OutputDeviceManager getInstance() {
        if (sInstance == null) {
            sInstance = new OutputDeviceManager();
        }
        return sInstance;
    }

    /**
     * A plugin of a class already present is not added again.
     */
    public void addPlugin(OutputDeviceManagerPlugin... plugins) {
        for (OutputDeviceManagerPlugin plugin : plugins) {
            // Plugins are compared by exact class, so an instance of a subclass of an added plugin
            // still counts as new.
            if (getPlugin(plugin.getClass()) == null) {
                mPlugins.add(plugin);
            }
        }
    }

    private OutputDeviceManagerPlugin getPlugin(Class<?> type) {
        for (OutputDeviceManagerPlugin plugin : mPlugins) {
            if (plugin.getClass() == type) {
                return plugin;
            }
        }
        return null;
    }

    public boolean isConnected() {
        return mConnections > 0;
    }

    /**
     * The first call registers the plugins with the MediaRouter: controller callbacks go first, so
     * they hear of a selection before any OutputDeviceTracker does. Later calls only count.
     */
    public void connect(Context context) {
        // The post-increment lets only the call that sees 0 go on to register: a count going from
        // 0 to 1 registers, while 1 to 2 returns.
        if (mConnections++ > 0) {
            return;
        }
        // The application context keeps the router and later factories from holding an activity.
        mContext = context.getApplicationContext();
        mMediaRouter = MediaRouter.getInstance(mContext);
        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        for (OutputDeviceManagerPlugin plugin : mPlugins) {
            builder.addControlCategory(plugin.getControlCategory());
        }
        mMediaRouteSelector = builder.build();
        for (OutputDeviceManagerPlugin plugin : mPlugins) {
            OutputDeviceController controller = plugin.getOutputDeviceController();
            // Plugins without a controller, and controllers without a callback, are skipped.
            if (controller != null && controller.getMediaRouterCallback() != null) {
                mMediaRouter.addCallback(mMediaRouteSelector, controller.getMediaRouterCallback());
            }
        }
        for (OutputDeviceManagerPlugin plugin : mPlugins) {
            MediaRouteProvider provider = plugin.getMediaRouteProvider();
            if (provider != null) {
                mMediaRouter.addProvider(provider);
            }
        }
    }

    /**
     * After the last call the default route is selected and the plugins are unregistered and
     * dropped. That is posted, so an activity recreated at once (e.g. on rotation) connects again
     * first and playback stays on the chosen device.
     */
    public void disconnect() {
        // An unmatched disconnect at 0 is ignored. Otherwise the count drops, and only reaching 0
        // posts the release: 2 to 1 returns, while 1 to 0 posts.
        if (mConnections == 0 || --mConnections > 0) {
            return;
        }
        // Posting twice before the first runs queues two runs; the second finds the selector null
        // and returns.
        mHandler.post(mRelease);
    }

    private void release() {
        // Either a connect after the post raised the count again, or the release already ran; in
        // both cases nothing is undone.
        if (mConnections > 0 || mMediaRouteSelector == null) {
            return;
        }
        mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
        for (OutputDeviceManagerPlugin plugin : mPlugins) {
            OutputDeviceController controller = plugin.getOutputDeviceController();
            if (controller != null && controller.getMediaRouterCallback() != null) {
                mMediaRouter.removeCallback(controller.getMediaRouterCallback());
            }
            if (plugin.getMediaRouteProvider() != null) {
                mMediaRouter.removeProvider(plugin.getMediaRouteProvider());
            }
        }
        // Plugins are dropped too, so after a full release addPlugin must run again before the
        // next connect registers anything.
        mPlugins.clear();
        // A null selector marks the released state that release() checks.
        mMediaRouteSelector = null;
    }

    public MediaRouter getMediaRouter() {
        return mMediaRouter;
    }

    public MediaRouteSelector getMediaRouteSelector() {
        return mMediaRouteSelector;
    }

    /**
     * Null while not connected.
     */
    public MediaRouter.RouteInfo getSelectedRoute() {
        return isConnected() ? mMediaRouter.getSelectedRoute() : null;
    }

    /**
     * The remote routes the plugins can play on.
     */
    public List<MediaRouter.RouteInfo> getRemoteRoutes() {
        // The result is empty, not null, while disconnected.
        List<MediaRouter.RouteInfo> routes = new ArrayList<>();
        if (isConnected()) {
            for (MediaRouter.RouteInfo route : mMediaRouter.getRoutes()) {
                if (!route.isDefault() && route.matchesSelector(mMediaRouteSelector)
                        && route.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE) {
                    routes.add(route);
                }
            }
        }
        return routes;
    }

    /**
     * The factory of the first plugin that supports the source on the selected route, or null.
     */
    public PlayerFactory getMediaPlayerFactory(DataSource dataSource, EventBus eventBus) {
        MediaRouter.RouteInfo route = getSelectedRoute();
        if (route != null) {
            // Plugins are asked in the order they were added, so the first that accepts wins; if
            // none accepts, the result is null.
            for (OutputDeviceManagerPlugin plugin : mPlugins) {
                if (plugin.supports(dataSource, route)) {
                    // The factory gets the application context saved at connect.
                    return plugin.getPlayerFactory(mContext, eventBus, dataSource);
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends OutputDeviceController> T getOutputDeviceController(Class<T> type) {
        for (OutputDeviceManagerPlugin plugin : mPlugins) {
            // isInstance is false for null, so plugins without a controller are passed over. The
            // first controller of the given type, subclasses included, is returned.
            if (type.isInstance(plugin.getOutputDeviceController())) {
                return (T) plugin.getOutputDeviceController();
            }
        }
        return null;
    }
}
