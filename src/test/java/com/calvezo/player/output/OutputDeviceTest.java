/*
 * Robolectric tests of casting the player to a renderer. RendererProvider publishes made-up remote
 * routes into the support MediaRouter. Each test then drives the cast button, the chooser and
 * controller dialogs, or MediaRouter.selectRoute directly, and checks the shared
 * OutputDeviceManager, the router's selected route and which views the player shows. setUp clears
 * any connection left from an earlier test, gives ShadowMediaPlayer a duration for URL and adds
 * the provider. tearDown returns to the default route, closes every screen that startActivity or a
 * test recorded in mActivities, removes the provider and waits for the local player to be
 * released.
 */
package com.calvezo.player.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calvezo.app.util.PrefUtils;
import com.calvezo.player.PlayerScreen;
import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.layer.error.ErrorLayerViewRemote;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.view.RemotePlayerSurfaceView;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.Stream;
import com.calvezo.player.dlna.output.DlnaMediaRouteProvider;
import com.calvezo.player.output.view.MediaRouterButtonExt;
import com.jalnovia.showcaseview.view.ShowcaseView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OutputDeviceTest {
    /**
     * Only a key: setUp registers media info for it with ShadowMediaPlayer, and the round-trip
     * test checks that the player's data source still has this URL after casting and coming back.
     */
    private static final String URL = "http://127.0.0.1/vod/movie.mp4";

    /** A screen of the app with the cast button in its action bar and the player. */
    public static class PlayerActivity extends PlayerScreen {
        @Override
        protected boolean isMediaRouteButtonEnabled() {
            // Always true, so every screen built here has a cast button; the button test looks for
            // a MediaRouterButtonExt in the decor view and asserts it is there.
            return true;
        }
    }

    /** Publishes renderers the way the DLNA discovery does, as routes of the DLNA category. */
    static class RendererProvider extends MediaRouteProvider {
        RendererProvider(Context context) {
            super(context);
        }

        /**
         * Each call replaces the provider's whole descriptor, so a route left out of a later call
         * disappears. Route ids are "uuid:" plus the name, so publish("Bedroom TV", "Kitchen TV")
         * after publish("Bedroom TV") keeps the same Bedroom TV route and adds Kitchen TV.
         */
        void publish(String... names) {
            MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();
            for (String name : names) {
                IntentFilter filter = new IntentFilter();
                filter.addCategory(DlnaMediaRouteProvider.CATEGORY_DLNA_ROUTE);
                // The name is both the route's id suffix and the name shown in the chooser, which
                // route() and the chooser test match on; PLAYBACK_TYPE_REMOTE marks it as a remote
                // renderer rather than local output.
                builder.addRoute(new MediaRouteDescriptor.Builder("uuid:" + name, name)
                        .addControlFilter(filter)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .build());
            }
            setDescriptor(builder.build());
        }
    }

    /**
     * Every controller a test builds, so tearDown can close the screens the test left open; it
     * also holds ones the test already destroyed, which tearDown skips.
     */
    private final List<ActivityController<PlayerActivity>> mActivities = new ArrayList<>();
    private RendererProvider mProvider;
    private MediaRouter mRouter;

    @Before
    public void setUp() {
        // Screens other tests left open would keep the shared connection.
        while (OutputDeviceManager.getInstance().isConnected()) {
            OutputDeviceManager.getInstance().disconnect();
        }
        // Runs the work the disconnects posted to the main looper before this test builds
        // anything.
        idle();
        // MediaInfo(60000, 0) gives URL a 60000 ms duration and no preparation delay, so the
        // shadow player can prepare it and reach PLAYING.
        ShadowMediaPlayer.addMediaInfo(toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        PrefUtils.setDrawerLearned(RuntimeEnvironment.getApplication(), true);
        // The router is a singleton for the application; adding the provider makes the routes it
        // publishes appear in mRouter.getRoutes() and in the cast chooser.
        mRouter = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
        mProvider = new RendererProvider(RuntimeEnvironment.getApplication());
        mRouter.addProvider(mProvider);
    }

    @After
    public void tearDown() throws Exception {
        // Route selection is global to the router, so a renderer one test selected would otherwise
        // still be selected when the next test starts.
        mRouter.selectRoute(mRouter.getDefaultRoute());
        for (ActivityController<PlayerActivity> activity : mActivities) {
            // Skips controllers the test already destroyed itself, such as both screens of the
            // shared-connection test.
            if (activity.get().getWindow() != null && !activity.get().isDestroyed()) {
                activity.pause().stop().destroy();
            }
        }
        // Removes this test's provider so its routes do not sit beside the next test's new
        // provider.
        mRouter.removeProvider(mProvider);
        // the local player is let go on its own thread, which must be done before another test opens one
        PlayerScreen.waitForRelease();
    }

    /**
     * setup() takes the screen through create, start, resume and visible; idle() then runs
     * whatever those steps posted to the main looper.
     */
    private PlayerActivity startActivity() {
        ActivityController<PlayerActivity> activity = Robolectric.buildActivity(PlayerActivity.class);
        mActivities.add(activity);
        activity.setup();
        idle();
        return activity.get();
    }

    /**
     * Runs only the main-looper tasks due now without moving the clock on; delayed work needs
     * idleFor, as the hint test uses.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the first fragment whose dialog is showing, or null. Callers call getDialog() on the
     * result without a check, so a missing dialog fails the test with a NullPointerException.
     */
    private static DialogFragment shownDialog(PlayerActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void castButtonOffersAPublishedRendererAndControlsItOnceChosen() {
        PlayerActivity activity = startActivity();
        View decor = activity.getWindow().getDecorView();
        mProvider.publish("Bedroom TV");
        idle();
        // Depth-first search of the whole window, so it finds the button wherever the action bar
        // puts it.
        MediaRouterButtonExt button = findView(decor, MediaRouterButtonExt.class);
        assertNotNull(button);
        button.performClick();
        idle();
        AlertDialog chooser = (AlertDialog) shownDialog(activity).getDialog();
        ListAdapter routes = chooser.getListView().getAdapter();
        List<Object> names = new ArrayList<>();
        // Compares the adapter's items with the route names, so the chooser list must hold the
        // names themselves; "This device" is the local route's entry.
        for (int i = 0; i < routes.getCount(); i++) {
            names.add(routes.getItem(i));
        }
        assertTrue(names.contains("This device"));
        int renderer = names.indexOf("Bedroom TV");
        // If "Bedroom TV" is missing, indexOf gives -1 and the click lands on no row; the
        // assertion after it then fails on the selected route.
        chooser.getListView().performItemClick(null, renderer, renderer);
        idle();
        assertEquals("Bedroom TV", OutputDeviceManager.getInstance().getSelectedRoute().getName());

        // Tapped again while connected, it opens the controller dialog, whose button stops casting.
        button.performClick();
        idle();
        AlertDialog controller = (AlertDialog) shownDialog(activity).getDialog();
        assertEquals("Bedroom TV", shadowOf(controller).getTitle().toString());
        controller.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(OutputDeviceManager.getInstance().getSelectedRoute().isDefault());
    }

    /**
     * Looks a route up by its shown name in the router. A name that is not there fails the test
     * with an AssertionError naming it instead of returning null.
     */
    private MediaRouter.RouteInfo route(String name) {
        for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
            if (route.getName().equals(name)) {
                return route;
            }
        }
        throw new AssertionError("no route " + name);
    }

    /** Runs the main looper, giving the video surface its surface, until the condition holds. */
    private static void waitFor(VideoPlayerFragment player, Callable<Boolean> condition) throws Exception {
        PlayerScreen.waitFor(player, true, 500, condition);
        // Checks the condition once more after the wait, so a timeout fails with the player's
        // playback state in the message.
        assertTrue("timed out in state " + player.getPlaybackState(), condition.call());
    }

    /**
     * Gives the view itself when it matches, else the first match among its descendants in child
     * order, else null.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void choosingARendererMovesTheOpenStreamThereAndPlayingLocallyBringsItBack() throws Exception {
        PlayerActivity activity = startActivity();
        mProvider.publish("Bedroom TV");
        activity.getPlayer().setAdsEnabled(false);
        final VideoPlayerFragment player = activity.getPlayer();
        player.open(new DataSourceBuilder(new Stream.Builder(URL).build()).build());
        waitFor(player, () -> player.getPlaybackState() == PlaybackState.PLAYING);

        // Selects the renderer on the router directly, without the button, while the local stream
        // is PLAYING.
        mRouter.selectRoute(route("Bedroom TV"));
        waitFor(player, () -> findView(player.getView(), RemotePlayerSurfaceView.class) != null);
        RemotePlayerSurfaceView remote = findView(player.getView(), RemotePlayerSurfaceView.class);
        // The first TextView inside the remote surface is the label naming the renderer.
        assertEquals("Playing on Bedroom TV", findView(remote, TextView.class).getText().toString());

        // no renderer answers there, so the remote error layer offers to play on this device
        waitFor(player, () -> player.getView().findViewById(R.id.try_locally_link) != null
                && player.getView().findViewById(R.id.try_locally_link).isShown());
        TextView playLocally = (TextView) player.getView().findViewById(R.id.try_locally_link);
        assertEquals("Play on this device", playLocally.getText().toString());
        // After the tap the wait needs both conditions together: the remote surface gone and local
        // playback back to PLAYING. The router's route and the stream's URL are checked only after
        // that.
        playLocally.performClick();
        waitFor(player, () -> findView(player.getView(), RemotePlayerSurfaceView.class) == null
                && player.getPlaybackState() == PlaybackState.PLAYING);
        assertTrue(mRouter.getSelectedRoute().isDefault());
        assertEquals(URL, player.getDataSource().getStream().getUrl());
    }

    @Test
    public void screensShareOneConnectionThatOutlivesARecreatedScreenAndEndsWithTheLast() {
        // Two screens are open at once, both set up before the renderer is published and selected.
        ActivityController<PlayerActivity> first = Robolectric.buildActivity(PlayerActivity.class);
        ActivityController<PlayerActivity> second = Robolectric.buildActivity(PlayerActivity.class);
        mActivities.add(first);
        mActivities.add(second);
        first.setup();
        second.setup();
        mProvider.publish("Bedroom TV");
        idle();
        mRouter.selectRoute(route("Bedroom TV"));
        OutputDeviceManager manager = OutputDeviceManager.getInstance();

        // The first screen is closed and the second is destroyed and created again by recreate();
        // the connection and the remote route list must survive both.
        first.pause().stop().destroy();
        second.recreate();
        idle();
        assertTrue(manager.isConnected());
        assertEquals("Bedroom TV", manager.getSelectedRoute().getName());
        assertTrue(manager.getRemoteRoutes().contains(route("Bedroom TV")));

        // Closing the last open screen ends the connection: the manager is disconnected, the
        // router is back on its default route and the selected route is null.
        second.pause().stop().destroy();
        idle();
        assertFalse(manager.isConnected());
        assertTrue(mRouter.getSelectedRoute().isDefault());
        assertNull(manager.getSelectedRoute());
    }

    @Test
    public void castButtonOfThePlayerControlsGetsItsHintOnce() throws Exception {
        PlayerActivity activity = startActivity();
        final VideoPlayerFragment player = activity.getPlayer();
        player.setAdsEnabled(false);
        player.open(new DataSourceBuilder(new Stream.Builder(URL).build()).build());
        waitFor(player, () -> player.getPlaybackState() == PlaybackState.PLAYING);
        mProvider.publish("Bedroom TV");
        // a tap on the picture brings the controls
        long now = SystemClock.uptimeMillis();
        player.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        player.getView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();
        ShowcaseView hint = findView(decor, ShowcaseView.class);
        assertTrue(hint.isShown());
        assertEquals(activity.getString(R.string.chromecast_showcase), findView(hint, TextView.class).getText().toString());

        // tapping the button puts the hint away for good
        findView(player.getView(), MediaRouterButtonExt.class).performClick();
        // Three seconds of clock run whatever delayed work follows the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(findView(decor, ShowcaseView.class));
        // A change in the published routes, here Kitchen TV added, must not bring the hint back:
        // it is shown only once.
        mProvider.publish("Bedroom TV", "Kitchen TV");
        idle();
        assertNull(findView(decor, ShowcaseView.class));
    }

    @Test
    public void rendererChosenWhileThePlayerHasNoViewTakesTheStreamShownOnceTheViewIsBack() throws Exception {
        PlayerActivity activity = startActivity();
        mProvider.publish("Bedroom TV");
        final VideoPlayerFragment player = activity.getPlayer();
        player.setAdsEnabled(false);
        player.open(new DataSourceBuilder(new Stream.Builder(URL).build()).build());
        waitFor(player, () -> player.getPlaybackState() == PlaybackState.PLAYING);
        FragmentManager fragments = activity.getSupportFragmentManager();
        // commitNow detaches the player at once, so it has no view when the route is chosen.
        fragments.beginTransaction().detach(player).commitNow();

        mRouter.selectRoute(route("Bedroom TV"));
        idle();
        // Attaching again builds a new view, which must show the remote surface for the renderer
        // chosen while the player was detached.
        fragments.beginTransaction().attach(player).commitNow();
        waitFor(player, () -> findView(player.getView(), RemotePlayerSurfaceView.class) != null);
    }

    @Test
    public void playLocallyTappedWhileTheManagerIsNotConnectedSaysItCannot() {
        PlayerActivity activity = startActivity();
        // Makes sure no renderer is connected before the tap.
        OutputDeviceManager.getInstance().disconnect();
        idle();
        // Built directly around the player with a fresh EventBus and not added to any window; only
        // the link's click handler is exercised.
        ErrorLayerViewRemote layer = new ErrorLayerViewRemote(activity.getPlayer(), new EventBus());
        layer.findViewById(R.id.try_locally_link).performClick();
        // ShadowToast records the last toast shown, so this checks the message the click produced.
        assertEquals(activity.getString(R.string.cannot_play_on_current_device), ShadowToast.getTextOfLatestToast());
    }
}
