/*
 * Robolectric tests moving playback between the local player and Cast routes of the shared
 * MediaRouter. setUp answers every source with a 60-second duration, starts the CastRouteInstaller
 * content provider so Cast routes appear, builds the player screen and takes the router from
 * OutputDeviceManager. Tests open a stream locally, select a Cast route, run the main looper, then
 * compare the CastReceiverDevice's media status with the player's state, or take the device
 * offline to reach the error layer. tearDown selects the default route before destroying the
 * activity and shutting the provider down, then waits for the local player's release so no test
 * starts while the previous one's player is still held.
 */
package com.calvezo.player.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouter;
import android.view.View;

import com.calvezo.player.PlayerScreen;
import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.Stream;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastReceiverDevice;
import com.google.android.gms.cast.CastRouteInstaller;
import com.google.android.gms.cast.CastRouteProvider;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChromecastPlayerTest {
    private static final String URL = "http://127.0.0.1:8080/movie.mp4";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private ActivityController<PlayerScreen> mActivity;
    private VideoPlayerFragment mPlayer;
    private MediaRouter mRouter;
    private CastRouteInstaller mCastRoutes;

    @Before
    public void setUp() {
        // One provider for all sources, so the temporary file's path also gets 60000 ms and the
        // 61-second idle outlasts any stream.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Android starts the content providers of the manifest with the app; Robolectric does not.
        mCastRoutes = Robolectric.setupContentProvider(CastRouteInstaller.class);
        mActivity = Robolectric.buildActivity(PlayerScreen.class).setup();
        mPlayer = mActivity.get().getPlayer();
        // Taken after the activity is set up, so the routes the installer provides are already
        // known to this router.
        mRouter = OutputDeviceManager.getInstance().getMediaRouter();
    }

    @After
    public void tearDown() throws Exception {
        // Back on the phone first, so every test ends with the default route selected whatever it
        // cast to.
        mRouter.selectRoute(mRouter.getDefaultRoute());
        mActivity.pause().stop().destroy();
        mCastRoutes.shutdown();
        // the local player is let go on its own thread, which must be done before the next test
        PlayerScreen.waitForRelease();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(String url) throws Exception {
        mPlayer.open(new DataSourceBuilder(new Stream.Builder(url).build()).build());
        // Blocks until PLAYING, so every cast starts from a playing local session.
        PlayerScreen.waitFor(mPlayer, PlaybackState.PLAYING);
    }

    /** The route of the Cast device with the id, or of the first Cast device when the id is null. */
    private MediaRouter.RouteInfo castRoute(String deviceId) {
        for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
            CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
            // Non-Cast routes carry no CastDevice in their extras and are skipped; a null id takes
            // the first Cast route in the router's order.
            if (castDevice != null && (deviceId == null || deviceId.equals(castDevice.getDeviceId()))) {
                return route;
            }
        }
        // An AssertionError fails the test right away when no Cast route was published.
        throw new AssertionError("no Cast route");
    }

    private CastReceiverDevice castToDevice(MediaRouter.RouteInfo route) {
        mRouter.selectRoute(route);
        // Selecting only starts the switch; idling runs the session setup before the device is
        // looked up.
        idle();
        return CastReceiverDevice.find(CastDevice.getFromBundle(route.getExtras()));
    }

    private CastReceiverDevice castToDevice() {
        return castToDevice(castRoute(null));
    }

    /** Counts the errors on the player's bus. */
    public static class Errors {
        /**
         * Bumped on the main thread as errors are posted, so it is read after an idle.
         */
        int mCount;

        public void onEventMainThread(PlayerEvent.Error event) {
            mCount++;
        }
    }

    @Test
    public void castRouteTakesPlaybackToTheDeviceAndDefaultRouteBringsItBack() throws Exception {
        open(URL);
        CastReceiverDevice device = castToDevice();
        // For an HTTP stream the device receives the same URL as its content id, and the local
        // state stays PLAYING while the device plays.
        assertEquals(URL, device.getContentId());
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device.getMediaStatus().getPlayerState());
        assertEquals(PlaybackState.PLAYING, mPlayer.getPlaybackState());

        mPlayer.pause();
        idle();
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device.getMediaStatus().getPlayerState());
        assertEquals(PlaybackState.PAUSED, mPlayer.getPlaybackState());

        mPlayer.seekTo(30000);
        // One second of clock lets the seek reach the device and its 30000 ms status come back to
        // the timeline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(30000, device.getMediaStatus().getStreamPosition());
        assertEquals(30000, mPlayer.getPlaybackTimeline().getPosition());

        mRouter.selectRoute(mRouter.getDefaultRoute());
        idle();
        // Back on the default route the local player resumes paused, and playing locally leaves
        // the device paused.
        PlayerScreen.waitFor(mPlayer, PlaybackState.PAUSED);
        mPlayer.play();
        PlayerScreen.waitFor(mPlayer, PlaybackState.PLAYING);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device.getMediaStatus().getPlayerState());
    }

    @Test
    public void endOfTheStreamOnTheDeviceCompletesPlayback() throws Exception {
        open(URL);
        castToDevice();
        // Sixty-one seconds passes the 60000 ms duration on the device, and its end completes
        // local playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(PlaybackState.COMPLETED, mPlayer.getPlaybackState());
    }

    @Test
    public void playbackGoesOnWhenTheDeviceIsBackInTime() throws Exception {
        open(URL);
        CastReceiverDevice device = castToDevice();
        device.setOnline(false);
        idle();
        device.setOnline(true);
        // Online again before RECONNECT_DELAY_MS ends, the session is reconnected, which the pause
        // reaching the device shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GoogleApiClient.RECONNECT_DELAY_MS));

        mPlayer.pause();
        idle();
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device.getMediaStatus().getPlayerState());
    }

    @Test
    public void lostDeviceEndsInTheRemoteErrorLayer() throws Exception {
        open(URL);
        CastReceiverDevice device = castToDevice();
        device.setOnline(false);
        // Offline for the whole reconnect delay, the device is given up and the error layer with
        // its play-locally link appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GoogleApiClient.RECONNECT_DELAY_MS));

        View playLocally = mActivity.get().findViewById(R.id.try_locally_link);
        assertNotNull(playLocally);
        assertTrue(playLocally.isShown());
    }

    @Test
    public void localFileIsServedToTheDevice() throws Exception {
        // The space in the name must survive into the URL the device is given, since that URL is
        // opened below.
        File file = mFolder.newFile("my movie.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A thousand zero bytes: only the length matters for the range request.
            out.write(new byte[1000]);
        }
        open(file.getPath());
        CastReceiverDevice device = castToDevice();

        String url = device.getContentId();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The range is inclusive, 100 through 199, so the partial 206 answer is 100 bytes long.
        connection.setRequestProperty("Range", "bytes=100-199");
        assertEquals(206, connection.getResponseCode());
        assertEquals(100, connection.getContentLength());
        // The expected tag is the hex hashCode of the absolute path, last-modified time and length
        // joined as strings, in quotes, so it changes when the file does.
        String etag = "\"" + Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode()) + "\"";
        assertEquals(etag, connection.getHeaderField("ETag"));
        connection.disconnect();

        // Playing on the phone again, the file is no longer served.
        mRouter.selectRoute(mRouter.getDefaultRoute());
        idle();
        // Once casting ends the served URL no longer answers, and opening it throws IOException.
        assertThrows(IOException.class, () -> new URL(url).openStream());
    }

    @Test
    public void openingWhileTheDeviceIsAwayReportsOneError() throws Exception {
        open(URL);
        castToDevice().setOnline(false);
        idle();
        Errors errors = new Errors();
        // Added after the device went offline, so only errors from the next open are counted.
        mPlayer.addListener(errors);
        mPlayer.open(new DataSourceBuilder(new Stream.Builder(URL).build()).build());
        idle();
        // Exactly one error for the open, however the player retries the absent device.
        assertEquals(1, errors.mCount);
    }

    @Test
    public void deviceThatCannotBeReachedEndsInTheRemoteErrorLayer() throws Exception {
        MediaRouter.RouteInfo route = castRoute(null);
        // The device is offline before its route is selected, so the session never starts.
        CastReceiverDevice.find(CastDevice.getFromBundle(route.getExtras())).setOnline(false);
        castToDevice(route);
        mPlayer.open(new DataSourceBuilder(new Stream.Builder(URL).build()).build());
        idle();
        assertTrue(mActivity.get().findViewById(R.id.try_locally_link).isShown());
    }

    @Test
    public void switchingToAnotherCastDeviceGoesOnPlayingThereAndLetsGoOfTheFirst() throws Exception {
        CastReceiverDevice second = new CastReceiverDevice("cast-0002", "Bedroom TV");
        // A second provider publishes a second Cast route, found below by its device id; it is
        // removed at the end because the router outlives the test.
        MediaRouteProvider provider = new CastRouteProvider(mActivity.get(), second.getCastDevice());
        mRouter.addProvider(provider);
        open(URL);
        CastReceiverDevice first = castToDevice();

        castToDevice(castRoute("cast-0002"));
        PlayerScreen.waitFor(mPlayer, PlaybackState.PLAYING);
        assertEquals(URL, second.getContentId());
        // the first device is switched off; playback on the second goes on
        first.setOnline(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GoogleApiClient.RECONNECT_DELAY_MS));
        idle();
        assertEquals(PlaybackState.PLAYING, mPlayer.getPlaybackState());
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, second.getMediaStatus().getPlayerState());
        mRouter.removeProvider(provider);
    }
}
