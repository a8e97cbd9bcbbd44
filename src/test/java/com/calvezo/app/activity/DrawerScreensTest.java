/*
 * Drives the screens reached from the drawer end to end in Robolectric. Each test starts ApiServer
 * and initialises the API, then opens screens through launch(), which records every controller so
 * tearDown can close them all. Screens hand over through the intents and results that Robolectric
 * records: one screen's started intent or result is fed into the next launch or into
 * receiveResult, so each test follows a user's path across several activities.
 */
package com.calvezo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvezo.app.AppTestSupport;
import com.calvezo.app.R;
import com.calvezo.app.adapter.ChannelsAdapter;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Recording;
import com.calvezo.app.api.model.RecordingRequest;
import com.calvezo.app.util.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    /**
     * Every launched screen in launch order. guideReturnsTheChannelThatMainPlays reads index 0 to
     * get main's controller back.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        // The API is initialised after the server has started and before any test logs in.
        API.getInstance().init();
    }

    @After
    public void tearDown() {
        AppTestSupport.finish(mControllers);
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // 500 tries give each wait about 5 s of real time and 5 s of looper time.
        AppTestSupport.waitUntil(500, done);
    }

    private <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume and makes it visible, so its
        // views exist and are laid out.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    private MainActivity launchMain(Intent intent) throws Exception {
        final MainActivity activity = launch(MainActivity.class, intent);
        // Main counts as ready only once its channel list has arrived from the server.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getChannelHelper().isChannelListLoaded();
            }
        });
        return activity;
    }

    /** Waits until the screen's list (R.id.list) was filled from the server. */
    private static ListView loadedList(final Activity activity) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        // Once the adapter is set, idling lets the list lay out its rows, so getChildAt returns
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        SubscriptionsActivity host = launch(SubscriptionsActivity.class, null);
        ListView drawer = (ListView) host.findViewById(R.id.drawer_fragment);
        shadowOf(Looper.getMainLooper()).idle();
        Class<?>[] screens = {MainActivity.class, VodActivity.class, RecordingsActivity.class,
                LoginActivity.class, AboutActivity.class};
        String[] titles = {"Live TV", "Movies", "My recordings", "Login", "About"};
        // Six rows serve five target screens: position 3 is the host's own item. Indices 0 to 2
        // keep their positions, and indices 3 and 4 move to positions 4 and 5.
        assertEquals(6, drawer.getCount());
        ShadowActivity shadow = shadowOf(host);
        for (int i = 0; i < screens.length; i++) {
            // Example: i = 3 (Login) gives position 4, which skips the host's row.
            int position = i < 3 ? i : i + 1;
            assertEquals(titles[i], ((TextView) drawer.getChildAt(position).findViewById(R.id.title)).getText().toString());
            drawer.performItemClick(drawer.getChildAt(position), position, position);
            // getNextStartedActivity takes the intent off the queue, so each click's intent is
            // checked on its own.
            Intent started = shadow.getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // its own item stays on the screen, highlighted
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        // Clicking the host's own item starts nothing, and the row stays checked.
        assertNull(shadow.getNextStartedActivity());
        assertEquals(3, drawer.getCheckedItemPosition());

        // the user has learned the drawer once it was open
        PrefUtils.setDrawerLearned(host, false);
        host.openDrawer();
        // A second of looper time lets the open animation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the next frame ends the slide
        host.findViewById(R.id.drawer_layout).computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isDrawerOpen());
        assertTrue(PrefUtils.isDrawerLearned(host));
    }

    @Test
    public void guideReturnsTheChannelThatMainPlays() throws Exception {
        // The login happens before main starts, so the screen comes up with a session.
        assertTrue(API.getInstance().login("anna", "anna-pass"));
        MainActivity main = launchMain(null);
        // showTvGuide(1) starts the guide for a result. The recorded request intent is then used
        // to launch the guide, so the guide receives main's own intent.
        main.showTvGuide(1);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();

        TvGuideActivity guide = launch(TvGuideActivity.class, request.intent);
        ListView programs = loadedList(guide);
        assertTrue(programs.getCount() > 0);
        // Watch sets the guide's result and finishes it.
        guide.findViewById(R.id.tvguide_watch).performClick();
        assertTrue(guide.isFinishing());

        ActivityController<?> mainController = mControllers.get(0);
        // Main is paused and stopped before the result arrives and restarted afterwards, the order
        // Android follows when a screen returns to the front.
        mainController.pause().stop();
        shadowOf(main).receiveResult(request.intent, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
        mainController.restart().resume();
        // The stream URL contains /live/1/, the channel whose guide was opened.
        assertTrue(AppTestSupport.waitForPlayer(main).getStream().getUrl().contains("/live/1/"));
    }

    @Test
    public void loginKeepsTheFormUntilTheServerTakesTheCredentials() throws Exception {
        // The needFreeSD value of 2 has to come back as redirectToFreeChannel in the result
        // intent.
        final LoginActivity login = launch(LoginActivity.class, new Intent().putExtra("needFreeSD", 2));
        final TextView message = (TextView) login.findViewById(R.id.login_message);
        EditText user = (EditText) login.findViewById(R.id.login_user);
        EditText password = (EditText) login.findViewById(R.id.login_password);

        user.setText("anna");
        login.findViewById(R.id.login_button).performClick();
        // With an empty password the form refuses locally: the message shows and no task is
        // working.
        assertEquals(login.getString(R.string.login_empty), message.getText().toString());
        assertFalse(login.getAsyncTaskManager().isWorking());

        password.setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        // The refusal comes with the server's answer, so the test waits for the message text to
        // appear.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.length() > 0;
            }
        });
        assertEquals(login.getString(R.string.login_refused), message.getText().toString());
        assertFalse(login.isFinishing());
        assertFalse(API.getInstance().isLoggedIn());

        password.setText("anna-pass");
        login.findViewById(R.id.login_button).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertTrue(API.getInstance().isLoggedIn());
        assertEquals(MainActivity.ACTIVITY_RESULT_OK, shadowOf(login).getResultCode());
        Intent result = shadowOf(login).getResultIntent();
        assertTrue(result.getBooleanExtra("logged", false));
        assertEquals(2, result.getIntExtra("redirectToFreeChannel", 0));
    }

    @Test
    public void logoutFromTheDrawerReloadsTheChannelList() throws Exception {
        assertTrue(API.getInstance().login("anna", "anna-pass"));
        final MainActivity main = launchMain(null);
        // Kept so the check below can see that logout built a new adapter instance.
        final ChannelsAdapter before = main.getChannelHelper().getAdapter();

        main.selectDrawerItem(R.id.drawer_item_login);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Also waits for the task manager to go idle, so the logout request is complete
                // before the session is checked.
                return main.getChannelHelper().getAdapter() != before && !main.getAsyncTaskManager().isWorking();
            }
        });
        assertFalse(API.getInstance().isLoggedIn());
        assertNotSame(before, main.getChannelHelper().getAdapter());
    }

    @Test
    public void chosenRecordingPlaysInMain() throws Exception {
        assertTrue(API.getInstance().login("anna", "anna-pass"));
        long now = System.currentTimeMillis();
        // A request for channel 1 covering the last two minutes; the test expects it to be first
        // in the server's recording list.
        RecordingRequest request = new RecordingRequest(1, now - 120000, now);
        request.setTitle("Evening news");
        assertTrue(API.getInstance().record(request).isSuccessful());
        Recording recording = API.getInstance().getRecordings().get(0);

        RecordingsActivity recordings = launch(RecordingsActivity.class, null);
        ListView list = loadedList(recordings);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent started = shadowOf(recordings).getNextStartedActivity();
        // The recordings screen puts the recording's URL in the playDvr extra, and main is
        // launched with that very intent.
        assertEquals(recording.getUrl(), started.getStringExtra("playDvr"));

        MainActivity main = launchMain(started);
        assertEquals(recording.getUrl(), AppTestSupport.waitForPlayer(main).getStream().getUrl());
    }
}
