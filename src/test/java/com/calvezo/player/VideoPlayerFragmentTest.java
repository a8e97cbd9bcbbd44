/*
 * Tests VideoPlayerFragment inside PlayerScreen, with Robolectric's ShadowMediaPlayer in place of
 * real media. It covers live and on-demand playback, controls and keys, going to the background,
 * completion and seeking, quality changes and fallback, watch timeouts, recreation, and
 * ThreadPlayer's release watchdog. setUp gives each URL a fake duration, captures the newest
 * MediaPlayer created, and subscribes a Recorder to the player's events. Tests then open a
 * DataSource and poll with waitFor until state and overlay layer match. tearDown destroys the
 * screen and waits for the worker thread's permit, because the next test's player cannot open
 * before it is free.
 */
package com.calvezo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvezo.app.AppTestSupport;
import com.calvezo.player.controller.WatchTimeoutController;
import com.calvezo.player.controller.event.ControllerEvent;
import com.calvezo.player.controller.event.WatchTimeoutControllerEvent;
import com.calvezo.player.controller.overlay.OverlayController;
import com.calvezo.player.controller.overlay.OverlayController.Layer;
import com.calvezo.player.core.AbstractHandlerThreadSync;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.Player;
import com.calvezo.player.core.ThreadPlayer;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.exception.IllegalPlayerStateException;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.QualityDataSource;
import com.calvezo.player.source.Stream;
import com.calvezo.player.source.Stream.StreamQuality;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerFragmentTest {
    /**
     * These URLs are never fetched; they only serve as keys for the media info given to
     * ShadowMediaPlayer in setUp.
     */
    private static final String LIVE_URL = "http://127.0.0.1/live/channel.m3u8";
    private static final String VOD_URL = "http://127.0.0.1/vod/movie.mp4";
    private static final String LOW_URL = "http://127.0.0.1/live/low.m3u8";
    private static final String HIGH_URL = "http://127.0.0.1/live/high.m3u8";

    /** Records what the player posts. */
    public static class Recorder {
        /**
         * Filled in the order events are posted; EventBus delivers them to these onEventMainThread
         * methods on the main thread.
         */
        final List<Object> mEvents = new ArrayList<Object>();

        public void onEventMainThread(PlayerEvent.TimelineReceived event) {
            mEvents.add(event);
        }

        public void onEventMainThread(WatchTimeoutControllerEvent.TimeoutExpired event) {
            mEvents.add(event);
        }

        int count(Class<?> type) {
            int count = 0;
            for (Object event : mEvents) {
                // isInstance also counts events whose class is a subclass of type.
                count += type.isInstance(event) ? 1 : 0;
            }
            return count;
        }
    }

    private ActivityController<PlayerScreen> mActivity;
    private VideoPlayerFragment mPlayer;
    /**
     * volatile, so the value set in the create listener is seen by the test whichever thread
     * created the MediaPlayer.
     */
    private volatile MediaPlayer mMediaPlayer;
    private final Recorder mRecorder = new Recorder();

    @Before
    public void setUp() {
        for (String url : Arrays.asList(LIVE_URL, LOW_URL, HIGH_URL)) {
            // The live URLs last an hour, so they never end during a test; the on-demand URL lasts
            // 60000 ms, so its end can be reached.
            ShadowMediaPlayer.addMediaInfo(toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        ShadowMediaPlayer.addMediaInfo(toDataSource(VOD_URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Each new MediaPlayer replaces the last one, so after a reopen this field holds the
        // player now open.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mMediaPlayer = player);
        mActivity = Robolectric.buildActivity(PlayerScreen.class).setup();
        mPlayer = mActivity.get().getPlayer();
        mPlayer.setAdsEnabled(false);
        mPlayer.addListener(mRecorder);
    }

    @After
    public void tearDown() throws Exception {
        mActivity.pause().stop().destroy();
        // the player is let go on its own thread, which must be done before the next test opens one
        if (!PlayerScreen.waitForRelease()) {
            // The message gives the state and layer, to show where the release stalled.
            fail("timed out; state " + mPlayer.getPlaybackState() + ", layer " + layer());
        }
    }

    private static DataSource source(String url, boolean live, long watchTimeout) {
        // watchTimeout is passed straight to the stream; the tests pass -1 when no limit is
        // wanted, and small values such as 2 or 3 that run out within a few seconds of idled
        // looper time.
        Stream stream = new Stream.Builder(url).setRecordable(true).setWatchTimeout(watchTimeout).build();
        return new DataSourceBuilder(stream).setLive(live).build();
    }

    private Layer layer() {
        // The overlay layer (loading, playback, controls, error, idle) is what the tests wait on
        // alongside the playback state.
        return mPlayer.getController(OverlayController.class).getLayer();
    }

    /** Runs the main looper (and lets the player's worker thread run) until the condition holds. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, true);
    }

    private void waitFor(Callable<Boolean> condition, boolean surfaces) throws Exception {
        if (!PlayerScreen.waitFor(mPlayer, surfaces, 500, condition)) {
            fail("timed out; state " + mPlayer.getPlaybackState() + ", layer " + layer());
        }
    }

    private void waitForPlayback() throws Exception {
        waitFor(() -> mPlayer.getPlaybackState() == PlaybackState.PLAYING && layer() == Layer.PLAYBACK);
    }

    private static TextView shownText(View view, int id) {
        // Hidden subtrees are skipped, so a text view is found only if it and all its ancestors
        // are visible.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search is depth first, and the first visible match wins.
                TextView found = shownText(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A key pressed on the app's screen; true if the screen took it. */
    private boolean key(int keyCode) {
        // The key goes through the activity, so the screen's routing to the player is covered; the
        // up event is sent too, but only the down result is returned.
        boolean down = mActivity.get().onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        mActivity.get().onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return down;
    }

    private boolean playerTakesKey(int keyCode) {
        // Skips the activity and asks the player directly whether it takes the key.
        return mPlayer.onKeyPress(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void liveSourcePlaysAndTapBringsLiveControls() throws Exception {
        mPlayer.open(source(LIVE_URL, true, -1));
        // LOADING is polled without creating surfaces, so playback cannot start before the layer
        // has been seen.
        waitFor(() -> layer() == Layer.LOADING, false);
        waitForPlayback();

        // A Tap posted on the player's bus stands for a touch on the video.
        mPlayer.getEventBus().post(new ControllerEvent.Tap());
        assertEquals(Layer.CONTROLS, layer());
        // The record button shows because the source is live and its stream was built as
        // recordable.
        assertTrue(mPlayer.getView().findViewById(R.id.record_button).isShown());

        // a live pause lets the stream go; play opens it again
        mPlayer.togglePlayPause();
        waitFor(() -> mPlayer.getPlaybackState() == PlaybackState.PAUSED);
        mPlayer.togglePlayPause();
        waitFor(() -> mPlayer.getPlaybackState() == PlaybackState.PLAYING);
    }

    @Test
    public void onDemandSourcePlaysWithTimelineAndMediaKeys() throws Exception {
        mPlayer.open(source(VOD_URL, false, -1));
        waitForPlayback();
        // Exactly one timeline event; the duration of 60000 is then read from the timeline.
        waitFor(() -> mRecorder.count(PlayerEvent.TimelineReceived.class) == 1);
        assertEquals(60000, mPlayer.getPlaybackTimeline().getDuration());

        mPlayer.getEventBus().post(new ControllerEvent.Tap());
        assertTrue(mPlayer.getView().findViewById(R.id.timebar).isShown());

        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        waitFor(() -> mPlayer.getPlaybackState() == PlaybackState.PAUSED && layer() == Layer.CONTROLS);
        // A play key sent as a media button broadcast, not through the activity's key handlers,
        // also resumes playback.
        mActivity.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        waitFor(() -> mPlayer.getPlaybackState() == PlaybackState.PLAYING);
        // While the player is on screen, the volume keys control the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, mActivity.get().getVolumeControlStream());

        mPlayer.setFullscreen(true);
        // Back in fullscreen is taken and leaves fullscreen; once out of fullscreen, the player no
        // longer takes Back.
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        assertFalse(mPlayer.isFullscreen());
        assertFalse(playerTakesKey(KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backgroundPausesAndForegroundResumes() throws Exception {
        mPlayer.open(source(VOD_URL, false, -1));
        waitForPlayback();

        // Pausing and stopping the activity together stand for the app going to the background.
        mActivity.pause().stop();
        waitFor(() -> mPlayer.getPlaybackState() == PlaybackState.PAUSED);
        mActivity.start().resume();
        waitFor(() -> mPlayer.getPlaybackState() == PlaybackState.PLAYING);
    }

    @Test
    public void commandsAreRefusedWithoutAPlayerAndACompletedSourceReopensWhereSought() throws Exception {
        try {
            mPlayer.play();
            fail("played with nothing open");
        } catch (IllegalPlayerStateException expected) {
            // nothing open
        }
        // With nothing open, play throws IllegalPlayerStateException and a media key is not taken.
        assertFalse(playerTakesKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));

        mPlayer.open(source(VOD_URL, false, -1));
        waitForPlayback();
        // 61 seconds of idled looper time carry the 60-second media past its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> mPlayer.getPlaybackState() == PlaybackState.COMPLETED && layer() == Layer.CONTROLS);
        // At completion the position sits at the full duration of 60000.
        assertEquals(60000, mPlayer.getPlaybackTimeline().getPosition());

        // Seeking after completion opens the source again and plays from there; the check allows
        // one second of drift, so positions 20000 to 20999 pass.
        mPlayer.seekTo(20000);
        waitForPlayback();
        int position = mMediaPlayer.getCurrentPosition();
        assertTrue("at " + position, position >= 20000 && position < 21000);
    }

    @Test
    public void qualitySwitchReopensTheOtherStream() throws Exception {
        DataSource source = new DataSourceBuilder(Arrays.asList(
                new Stream.Builder(LOW_URL).setQuality(StreamQuality.LOW).build(),
                new Stream.Builder(HIGH_URL).setQuality(StreamQuality.HIGH).build()))
                .setLive(true).setActiveStream(StreamQuality.LOW).build();
        mPlayer.open(source);
        waitForPlayback();
        // ShadowMediaPlayer keeps the data source each MediaPlayer was given, so comparing it with
        // toDataSource(url) shows which stream is open.
        assertEquals(toDataSource(LOW_URL), shadowOf(mMediaPlayer).getDataSource());

        mPlayer.changeQuality(StreamQuality.HIGH);
        // mMediaPlayer always holds the latest created player, so the check below reads the player
        // that is open now.
        waitForPlayback();
        assertEquals(toDataSource(HIGH_URL), shadowOf(mMediaPlayer).getDataSource());
    }

    @Test
    public void failingStreamShowsItsErrorMessageAndFallsBackToLowQuality() throws Exception {
        DataSource source = new DataSourceBuilder(Arrays.asList(
                new Stream.Builder(LOW_URL).setQuality(StreamQuality.LOW).build(),
                new Stream.Builder(HIGH_URL).setQuality(StreamQuality.HIGH).build()))
                .setLive(true).setActiveStream(StreamQuality.HIGH).build();
        mPlayer.open(source);
        waitForPlayback();

        // MediaPlayer reports these codes in "what", with extra 0
        shadowOf(mMediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        waitFor(() -> layer() == Layer.ERROR);
        assertEquals(PlaybackState.ERROR, mPlayer.getPlaybackState());
        assertEquals(mActivity.get().getString(R.string.media_error_server_died),
                shownText(mPlayer.getView(), R.id.error_text).getText().toString());
        // After the error the source's active stream has been switched from HIGH to LOW.
        assertEquals(StreamQuality.LOW, ((QualityDataSource) source).getStream().getQuality());
    }

    @Test
    public void watchTimeoutClosesThePlayerWhenItExpires() throws Exception {
        mPlayer.open(source(LIVE_URL, true, 2));
        waitForPlayback();
        // Five seconds of idled looper time go past the limit of 2 given to the stream.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Exactly one event, so the expiry is not posted again while the looper idles on.
        assertEquals(1, mRecorder.count(WatchTimeoutControllerEvent.TimeoutExpired.class));
        assertEquals(Layer.IDLE, layer());
        assertEquals(PlaybackState.IDLE, mPlayer.getPlaybackState());
        assertEquals(mActivity.get().getString(R.string.videoplayer_watchtimeout_expired),
                shownText(mPlayer.getView(), R.id.idle_text).getText().toString());
    }

    @Test
    public void watchTimeoutCountsAgainForALimitedStreamAfterAnUnlimitedOne() throws Exception {
        // The same DataSource object is opened twice, with an unlimited on-demand source in
        // between; on the second open its limit of 3 must still run out within 6 seconds of looper
        // time.
        DataSource limited = source(LIVE_URL, true, 3);
        mPlayer.open(limited);
        waitForPlayback();
        mPlayer.open(source(VOD_URL, false, -1));
        waitForPlayback();
        mPlayer.open(limited);
        waitForPlayback();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertTrue(mPlayer.getController(WatchTimeoutController.class).isWatchTimeoutExpired());
        assertEquals(Layer.IDLE, layer());
    }

    @Test
    public void recreatedScreenKeepsOneStartStopHandlerAndARecreatedViewStillPlays() throws Exception {
        // recreate destroys the activity; mPlayer still points at the old fragment, so it is
        // fetched again.
        mActivity.recreate();
        mPlayer = mActivity.get().getPlayer();
        // Recreation must leave exactly one StartStopHandlerFragment among the player's children,
        // not add a second.
        assertEquals(1, AppTestSupport.fragmentsOf(mPlayer.getChildFragmentManager(), StartStopHandlerFragment.class).size());

        // the view goes and comes back without onCreate, as on a return from the back stack
        FragmentManager fragments = mActivity.get().getSupportFragmentManager();
        // Detach and attach, each with commitNow, destroy and rebuild only the view while the
        // fragment object stays.
        fragments.beginTransaction().detach(mPlayer).commitNow();
        fragments.beginTransaction().attach(mPlayer).commitNow();
        // The recreated fragment is a new object, so ads are turned off on it again; the Recorder
        // is still subscribed only to the old one.
        mPlayer.setAdsEnabled(false);
        mPlayer.open(source(VOD_URL, false, -1));
        waitForPlayback();
    }

    /** A wrapped player that records what it opens; with a latch, its release hangs until its thread is interrupted. */
    private static Player fakePlayer(List<Object> opened, CountDownLatch hangingRelease) {
        // A dynamic proxy answers every Player call with null; only open and release do anything,
        // open recording its source and release possibly hanging.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("open")) {
                        opened.add(args[0]);
                    } else if (method.getName().equals("release") && hangingRelease != null) {
                        // The latch is counted down before the sleep, so the test knows release
                        // has begun before it blocks.
                        hangingRelease.countDown();
                        try {
                            // Sleeps until interrupted, so the only way out of this release is the
                            // thread being interrupted.
                            Thread.sleep(Long.MAX_VALUE);
                        } catch (InterruptedException stopped) {
                            // the thread was stopped
                        }
                    }
                    return null;
                });
    }

    @Test
    public void hangingReleaseIsStoppedByItsWatchdogAndTheNewestOpenWaitingForItThenRuns() throws Exception {
        // The probe instance only exposes the semaphore; the test uses it to see a thread queued
        // on it and to check at the end that its permit is back.
        AbstractHandlerThreadSync.SyncSemaphore permit = new AbstractHandlerThreadSync("probe", 0) {
            SyncSemaphore permit() {
                return getSemaphore();
            }
        }.permit();
        List<Object> opened = new CopyOnWriteArrayList<Object>();
        CountDownLatch releasing = new CountDownLatch(1);
        ThreadPlayer hanging = new ThreadPlayer(fakePlayer(opened, releasing), new EventBus());
        // hanging's release blocks its thread inside the fake and keeps the permit; the latch
        // confirms it got that far.
        hanging.release();
        assertTrue(releasing.await(5, TimeUnit.SECONDS));

        ThreadPlayer next = new ThreadPlayer(fakePlayer(opened, null), new EventBus());
        DataSource first = source(VOD_URL, false, -1);
        DataSource second = source(LIVE_URL, true, -1);
        next.open(first);
        // Waits until the first open is queued on the semaphore, so the second open comes while
        // the first is still waiting.
        for (int i = 0; i < 500 && !permit.hasQueuedThreads(); i++) {
            Thread.sleep(10);
        }
        next.open(second);
        // Eleven seconds of looper time let the watchdog stop the hanging release, which frees the
        // permit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        hanging.join(5000);
        assertFalse(hanging.isAlive());
        for (int i = 0; i < 500 && opened.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // Only second was opened: first, which was superseded while it waited, never reached the
        // wrapped player.
        assertEquals(Arrays.asList(second), opened);

        next.release();
        next.join(5000);
        // Once next is released and its thread has ended, the single permit is free again.
        assertEquals(1, permit.availablePermits());
    }
}
