/*
 * Holds the Robolectric setup and teardown that the screen tests share. startServer runs before
 * each test and finish after it; in between, waitUntil and waitForPlayer move the paused main
 * looper forward while ApiServer answers from other threads. The media that ApiServer lists get
 * durations in ShadowMediaPlayer, and bind hands a service's binder to later bindService calls.
 */
package com.calvezo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.activity.helper.ChannelHelper;
import com.calvezo.app.util.PrefUtils;
import com.calvezo.host.MediaInfoProvider;
import com.calvezo.host.server.ApiServer;
import com.calvezo.mediainfo.dictionary.MediaInfoDictionary;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** What the app's screen tests and the start share: the server stand-in, its media, and waiting for its answers. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Starts the server stand-in and installs the media-info provider of the other program; the drawer counts
     * as learned (it would open over the screen on a first start), the channel list is loaded anew and the
     * server's media can be played.
     */
    public static void startServer() throws Exception {
        ApiServer.start();
        Robolectric.setupContentProvider(MediaInfoProvider.class, MediaInfoDictionary.PROVIDER_NAME);
        PrefUtils.setDrawerLearned(RuntimeEnvironment.getApplication(), true);
        ChannelHelper.resetAdapter();
        giveMediaDurations();
    }

    /** Lets the main looper run, 10 ms at a time, while the server answers, until done (at most the tries). */
    public static void waitUntil(int tries, Callable<Boolean> done) throws Exception {
        // done is checked before each pause, so a condition that already holds costs no waiting.
        // The real sleep gives other threads time to answer, and idleFor then runs what they
        // posted and moves the clock on. With 2000 tries that is at most about 20 s of real time
        // and 20 s of looper time.
        for (int i = 0; i < tries && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // A final check turns a timeout into an assertion failure instead of a silent return. done
        // is called once more here, so it must be safe to call repeatedly.
        assertTrue(done.call());
    }

    /** Robolectric's MediaPlayer plays nothing it has no duration for: each medium of the server stand-in gets its own. */
    public static void giveMediaDurations() {
        // Called for each source. Every server key is turned into a DataSource and compared with
        // the source, and on a match its value becomes the duration, with a preparation delay of
        // 0. Sources that match nothing get null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (Map.Entry<String, Long> medium : ApiServer.media().entrySet()) {
                if (DataSource.toDataSource(medium.getKey()).equals(source)) {
                    return new ShadowMediaPlayer.MediaInfo(medium.getValue().intValue(), 0);
                }
            }
            return null;
        });
    }

    /** Android binds a service of the manifest when the app asks; Robolectric is told the binding. The binder. */
    public static IBinder bind(Class<? extends Service> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service);
        // setupService creates the service, and onBind is called directly with the intent.
        // Registering the binder on the application's shadow makes later bindService calls for
        // this intent receive that same binder.
        IBinder binder = Robolectric.setupService(service).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        return binder;
    }

    /** Waits until the screen's player was given a source, and gives it. */
    public static com.calvezo.player.source.DataSource waitForPlayer(MainActivity activity) throws Exception {
        // 2000 tries give the player about 20 s of real time and 20 s of looper time to get its
        // source.
        waitUntil(2000, () -> activity.getPlayerFragment().getDataSource() != null);
        return activity.getPlayerFragment().getDataSource();
    }

    /** Ends the screens and stops the server stand-in. */
    public static void finish(List<ActivityController<?>> controllers) {
        for (ActivityController<?> controller : controllers) {
            // Every screen is closed before the server stops, so whatever the screens do while
            // closing still reaches a running server.
            controller.pause().stop().destroy();
        }
        ApiServer.stop();
    }

    /** The fragments of the type that the manager holds, as a recreated screen counts them. */
    public static <T> List<T> fragmentsOf(FragmentManager fragments, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Fragment fragment : fragments.getFragments()) {
            // isInstance also accepts subclasses of the type, and the result keeps the manager's
            // order.
            if (type.isInstance(fragment)) {
                found.add(type.cast(fragment));
            }
        }
        return found;
    }
}
