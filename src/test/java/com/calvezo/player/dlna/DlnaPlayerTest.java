/*
 * Robolectric tests of DLNA rendering through a MediaRouter route: setUp rebinds the process-wide
 * UPnP service, builds the player screen and takes the first registered device as the renderer,
 * after an idle lets discovery publish it. Tests play a stream on the phone, select the DLNA
 * route, then check the renderer's AVTransport and RenderingControl outputs alongside the player's
 * state and timeline, also calling actions on the renderer as its own remote would. Other tests
 * remove the renderer from the registry, or let the service go, and check the route, the error
 * layer and the registry listeners. tearDown returns to the default route, destroys the activity
 * and waits for the local player's release before the next test.
 */
package com.calvezo.player.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.media.MediaRouter;

import com.calvezo.app.AppTestSupport;
import com.calvezo.player.PlayerScreen;
import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.dlna.controller.main.Dlna;
import com.calvezo.player.dlna.controller.service.UpnpServiceConnector;
import com.calvezo.player.dlna.model.device.UpnpDevice;
import com.calvezo.player.dlna.model.registry.RegistryListener;
import com.calvezo.player.dlna.output.DlnaMediaRouteProvider;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.Stream;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.types.UDAServiceType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DlnaPlayerTest {
    private static final String URL = "http://127.0.0.1:8080/live/channel1.m3u8";

    private ActivityController<PlayerScreen> mActivity;
    private VideoPlayerFragment mPlayer;
    private MediaRouter mRouter;
    private AndroidUpnpService mUpnp;
    private Device mRenderer;

    @Before
    public void setUp() {
        // The process-wide DLNA state outlives each test's application: it binds anew.
        Dlna.getInstance().getUpnpServiceController().pause();
        // Binding after the pause gives this test's service; the registry read later comes from
        // it.
        mUpnp = (AndroidUpnpService) AppTestSupport.bind(AndroidUpnpServiceImpl.class);

        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        mActivity = Robolectric.buildActivity(PlayerScreen.class).setup();
        mPlayer = mActivity.get().getPlayer();
        mRouter = OutputDeviceManager.getInstance().getMediaRouter();
        // Lets discovery run, so the renderer is registered; setUp takes the first device, and the
        // last test expects exactly one.
        idle();
        mRenderer = mUpnp.getRegistry().getDevices().iterator().next();
    }

    @After
    public void tearDown() throws Exception {
        mRouter.selectRoute(mRouter.getDefaultRoute());
        mActivity.pause().stop().destroy();
        idle();
        // the local player is let go on its own thread, which must be done before the next test
        PlayerScreen.waitForRelease();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private MediaRouter.RouteInfo findDlnaRoute() {
        for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
            // The route is found by its DLNA control category, not by name; null when none is
            // left, as after the renderer leaves.
            if (route.supportsControlCategory(DlnaMediaRouteProvider.CATEGORY_DLNA_ROUTE)) {
                return route;
            }
        }
        return null;
    }

    /** Plays a stream on the phone, then moves it to the renderer. */
    private MediaRouter.RouteInfo playOnRenderer() throws Exception {
        mPlayer.open(new DataSourceBuilder(new Stream.Builder(URL).build()).build());
        PlayerScreen.waitFor(mPlayer, PlaybackState.PLAYING);
        MediaRouter.RouteInfo route = findDlnaRoute();
        assertEquals("Bedroom TV", route.getName());
        mRouter.selectRoute(route);
        // The switch to the renderer runs on the main looper, so callers see its effects only
        // after this idle.
        idle();
        return route;
    }

    /** Runs an action on the renderer as its own remote control would. */
    private ActionInvocation onRenderer(String service, String action, Integer desiredVolume) {
        ActionInvocation invocation = new ActionInvocation(mRenderer.findService(new UDAServiceType(service)), action);
        // The volume input is set on every invocation, null for actions other than SetVolume.
        invocation.setInput("DesiredVolume", desiredVolume);
        mRenderer.invoke(invocation);
        return invocation;
    }

    private Object transport(String action, String output) {
        // The output is null for Play, whose result is not read.
        return onRenderer("AVTransport", action, null).getOutput(output);
    }

    @Test
    public void selectedRendererPlaysTheOpenStreamAndReportsItsStateBack() throws Exception {
        MediaRouter.RouteInfo route = playOnRenderer();
        assertEquals(URL, transport("GetPositionInfo", "TrackURI"));
        assertEquals("PLAYING", transport("GetTransportInfo", "CurrentTransportState"));
        assertEquals(PlaybackState.PLAYING, mPlayer.getPlaybackState());

        mPlayer.pause();
        idle();
        assertEquals("PAUSED_PLAYBACK", transport("GetTransportInfo", "CurrentTransportState"));
        assertEquals(PlaybackState.PAUSED, mPlayer.getPlaybackState());

        mPlayer.seekTo(30000);
        idle();
        // The 30000 ms seek shows on the renderer as H:MM:SS time, "0:00:30".
        assertEquals("0:00:30", transport("GetPositionInfo", "RelTime"));

        // Played on the TV's own remote, the player follows.
        transport("Play", null);
        idleFor(2);
        assertEquals(PlaybackState.PLAYING, mPlayer.getPlaybackState());

        // The time bar has the stream's duration and the position the renderer last reported: a step from it,
        // as FAST_FORWARD makes, goes on from where the renderer plays.
        assertEquals(60000, mPlayer.getPlaybackTimeline().getDuration());
        // The asserted "0:00:41" means the timeline held 31000 ms here, so 31000 + 10000 = 41000;
        // two seconds later the timeline shows 42000, the position the renderer reported.
        mPlayer.seekTo(mPlayer.getPlaybackTimeline().getPosition() + 10000);
        idle();
        assertEquals("0:00:41", transport("GetPositionInfo", "RelTime"));
        idleFor(2);
        assertEquals(PlaybackState.PLAYING, mPlayer.getPlaybackState());
        assertEquals(42000, mPlayer.getPlaybackTimeline().getPosition());

        // Route volume 0..20 is the renderer's percentage.
        route.requestSetVolume(7);
        idle();
        assertEquals(35, onRenderer("RenderingControl", "GetVolume", null).getOutput("CurrentVolume"));
        onRenderer("RenderingControl", "SetVolume", 80);
        idleFor(2);
        assertEquals(16, route.getVolume());

        // Back on the phone, the renderer is stopped.
        mRouter.selectRoute(mRouter.getDefaultRoute());
        idle();
        assertEquals("STOPPED", transport("GetTransportInfo", "CurrentTransportState"));
    }

    @Test
    public void rendererLeavingTheNetworkEndsPlaybackAndItsRoute() throws Exception {
        playOnRenderer();
        // The renderer leaves the registry while it plays, as if gone from the network.
        mUpnp.getRegistry().removeDevice(mRenderer);
        idle();

        assertNull(findDlnaRoute());
        assertTrue(mRouter.getSelectedRoute().isDefault());
        // Its route is gone, the default route is selected, and the play-locally link of the error
        // layer shows.
        assertTrue(mActivity.get().findViewById(R.id.try_locally_link).isShown());
    }

    @Test
    public void registryListenerRemovedHearsNoMore() {
        List<UpnpDevice> heard = new ArrayList<>();
        RegistryListener listener = new RegistryListener() {
            @Override
            public void deviceAdded(UpnpDevice device) {
                heard.add(device);
            }

            @Override
            public void deviceRemoved(UpnpDevice device) {
                heard.add(device);
            }
        };
        UpnpServiceConnector connector = Dlna.getInstance().getUpnpServiceController().getServiceConnector();
        connector.addRegistryListener(listener);
        connector.removeRegistryListener(listener);
        // Removed before this, the listener must not hear the renderer leave.
        mUpnp.getRegistry().removeDevice(mRenderer);
        // Only the renderer already known was told, when the listener was added.
        assertEquals(1, heard.size());
    }

    @Test
    public void deviceListIsEmptyOnceTheServiceIsLetGo() {
        UpnpServiceConnector connector = Dlna.getInstance().getUpnpServiceController().getServiceConnector();
        assertEquals(1, connector.getDeviceList().size());
        // After the pause the connector's list is empty, not the devices last seen.
        Dlna.getInstance().getUpnpServiceController().pause();
        assertTrue(connector.getDeviceList().isEmpty());
    }
}
