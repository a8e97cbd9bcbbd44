/*
 * Tests VideoTheaterActivity and its VideoTheaterFragment against ApiServer: picking a movie in
 * VodActivity's list, a failed request, a reload after login, recreation, and how long the
 * orientation sensor is held. setUp starts the server, initialises the API singleton, binds
 * robospice's uncached service and gives media durations through AppTestSupport. Every activity
 * controller a test builds is kept in mControllers, so tearDown can finish them all. Most checks
 * poll with waitUntil because requests answer on other threads and their results only land when
 * the main looper runs.
 */
package com.calvezo.app.fragment.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import com.calvezo.app.AppTestSupport;
import com.calvezo.app.R;
import com.calvezo.app.activity.VideoTheaterActivity;
import com.calvezo.app.activity.VodActivity;
import com.calvezo.app.api.API;
import com.calvezo.host.server.ApiServer;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.source.QualityDataSource;
import com.calvezo.player.source.Stream;
import com.octo.android.robospice.UncachedSpiceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VideoTheaterTest {

    /**
     * Controllers in the order the tests built them; tearDown passes them all to
     * AppTestSupport.finish, and the sensor test reaches its theater as element 0.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        API.getInstance().init();
        AppTestSupport.bind(UncachedSpiceService.class);
        AppTestSupport.giveMediaDurations();
    }

    @After
    public void tearDown() {
        AppTestSupport.finish(mControllers);
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // robospice retries a failed request a few times, seconds apart
        AppTestSupport.waitUntil(2000, done);
    }

    private VideoTheaterFragment openTheater(Intent intent) {
        ActivityController<VideoTheaterActivity> controller = Robolectric.buildActivity(VideoTheaterActivity.class, intent).setup();
        mControllers.add(controller);
        // The theater is found by the container id of the activity's layout; if it were missing
        // here, every later call on it would throw a NullPointerException.
        return (VideoTheaterFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.video_theater_container);
    }

    /** The stream names of the source that plays once one (other than the given one) plays. */
    private static String waitForStreamNames(final VideoTheaterFragment theater, final Object previous) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Comparing by identity with previous lets a caller wait for a replacement source,
                // as after a login, instead of returning at once on the old one.
                return theater.getPlayer().getDataSource() != null && theater.getPlayer().getDataSource() != previous;
            }
        });
        StringBuilder names = new StringBuilder();
        // The cast expects the theater to give the player a QualityDataSource; each name is
        // followed by ';', so streams SD and HD read "SD;HD;".
        for (Stream stream : ((QualityDataSource) theater.getPlayer().getDataSource()).getStreamList()) {
            names.append(stream.getName()).append(';');
        }
        return names.toString();
    }

    @Test
    public void movieChosenInTheListPlaysItsStreamsNamedByQuality() throws Exception {
        ActivityController<VodActivity> controller = Robolectric.buildActivity(VodActivity.class).setup();
        mControllers.add(controller);
        final ListView list = (ListView) controller.get().findViewById(R.id.list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is set only once the movie list request has answered; clicking
                // before that would hit an empty list.
                return list.getAdapter() != null;
            }
        });
        // One more idle lets the list lay out its rows before getChildAt(1) is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks the row at position 1 with id 1; the title assertion below expects this to be the
        // movie called Harbour Lights.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The click only records an intent to start the theater; the intent is taken here and
        // passed to openTheater, which builds the activity by hand.
        Intent started = shadowOf(controller.get()).getNextStartedActivity();

        VideoTheaterFragment theater = openTheater(started);
        assertEquals("SD;HD;", waitForStreamNames(theater, null));
        assertEquals("Harbour Lights", theater.getActivity().getTitle().toString());
    }

    @Test
    public void failedRequestShowsItsToastAndLeavesFullscreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the server knows no such movie
        final VideoTheaterFragment theater = openTheater(new Intent().putExtra(VideoTheaterFragment.Argument.MOVIE_ID, 99));
        // Fullscreen is entered first, so the test can show that the error path leaves it.
        theater.getPlayer().setFullscreen(true);
        assertTrue(theater.getPlayer().isFullscreen());

        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for any toast at all; the next line checks that it is the init error
                // message.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(app.getString(R.string.api_error_init_message), ShadowToast.getTextOfLatestToast());
        assertFalse(theater.getPlayer().isFullscreen());
        // The request failed, so the player was never given a source.
        assertNull(theater.getPlayer().getDataSource());
    }

    @Test
    public void loginChangeReloadsTheMovie() throws Exception {
        VideoTheaterFragment theater = openTheater(new Intent().putExtra(VideoTheaterFragment.Argument.MOVIE_ID, 12));
        assertEquals("SD;HD;", waitForStreamNames(theater, null));
        // Kept, so the wait below can tell the reloaded source from this one.
        Object guestSource = theater.getPlayer().getDataSource();

        // After login the server's stream names carry "(free)"; no call is made on the theater
        // here, so the new names show that it reloaded by itself.
        assertTrue(API.getInstance().login("anna", "anna-pass"));
        assertEquals("SD (free);HD (free);", waitForStreamNames(theater, guestSource));
    }

    @Test
    public void recreatedTheaterKeepsOnePlayerAndPlaysTheMovieInIt() throws Exception {
        ActivityController<VideoTheaterActivity> controller = Robolectric.buildActivity(VideoTheaterActivity.class,
                new Intent().putExtra(VideoTheaterFragment.Argument.MOVIE_ID, 12)).setup();
        mControllers.add(controller);
        // recreate destroys the activity and builds it again from saved state, so the fragment has
        // to be fetched again from the new activity's manager.
        controller.recreate();
        VideoTheaterFragment theater = (VideoTheaterFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.video_theater_container);
        assertEquals("SD;HD;", waitForStreamNames(theater, null));
        // Exactly one VideoPlayerFragment must remain among the theater's children, and it must be
        // the one getPlayer returns: recreation neither adds a second player nor leaves the
        // theater holding an old one.
        List<VideoPlayerFragment> players = AppTestSupport.fragmentsOf(theater.getChildFragmentManager(), VideoPlayerFragment.class);
        assertEquals(1, players.size());
        assertSame(theater.getPlayer(), players.get(0));
    }

    @Test
    public void orientationSensorIsLetGoOnPauseAfterAutoRotateWasTurnedOff() {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's SensorManager starts with no sensors; adding an accelerometer lets the
        // theater register a listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // With auto-rotate on, opening the theater must register a sensor listener, as the next
        // assertion checks.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        openTheater(new Intent().putExtra(VideoTheaterFragment.Argument.MOVIE_ID, 12));
        assertFalse(shadowOf(sensors).getListeners().isEmpty());

        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        // Auto-rotate is switched off before the pause, and the assertion shows the listener is
        // still dropped on pause.
        mControllers.get(0).pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        mControllers.get(0).resume();
    }
}
