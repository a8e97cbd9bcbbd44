package com.calvezo.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.ChannelInfo;
import com.calvezo.app.api.model.Group;
import com.calvezo.app.api.model.RecordingRequest;
import com.calvezo.app.api.model.Stream;
import com.calvezo.app.api.util.HttpResponse;
import com.calvezo.app.event.ApiEvent;
import com.calvezo.app.util.AsyncTaskManager.AsyncTaskManager;
import com.calvezo.app.util.AsyncTaskManager.Command.AbstractCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.ChannelInfoCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.InitCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.RecordRequestCommand;
import com.calvezo.app.util.AsyncTaskManager.OnTaskCompleteListener;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.host.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private final List<Task> mCompleted = new ArrayList<Task>();
    private AsyncTaskManager mManager;

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mManager = new AsyncTaskManager(activity, new OnTaskCompleteListener() {
            @Override
            public void onTaskComplete(Task task) {
                mCompleted.add(task);
            }
        });
        mManager.setEnabled(true);
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    /** Runs the command as the screens do and gives its result. */
    private Object run(AbstractCommand command) throws Exception {
        Task task = new Task(command);
        assertTrue(mManager.setupTask(task));
        long giveUp = System.currentTimeMillis() + 10000;
        while (!mCompleted.contains(task) && System.currentTimeMillis() < giveUp) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(mCompleted.contains(task));
        assertFalse(mManager.isWorking());
        return task.get();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void initLoadsGroupsChannelsAndSession() throws Exception {
        Map<String, Object> data = (Map<String, Object>) run(new InitCommand());
        Vector<Group> groups = (Vector<Group>) data.get("groups");
        Hashtable<Integer, Channel> channels = (Hashtable<Integer, Channel>) data.get("channels");
        assertEquals(3, groups.size());
        assertEquals("Sports", groups.get(1).getTitle());
        assertEquals("3", groups.get(1).getChannels().get(0));
        assertEquals("Sports", channels.get(3).getGroup());
        assertTrue(channels.get(3000).isFake());
        assertTrue(API.isAvailable());
        assertEquals("Featured", API.getInstance().getFeaturedGroup().getTitle());
        assertFalse(API.getInstance().isLoggedIn());
        assertTrue(API.getInstance().isChannelAdsEnabled(channels.get(1)));
        assertFalse(API.getInstance().isChannelAdsEnabled(channels.get(4)));
    }

    @Test
    public void channelInfoGivesTheAskedQualityFirst() throws Exception {
        run(new InitCommand());
        ChannelInfo low = (ChannelInfo) run(new ChannelInfoCommand(2, "low"));
        List<Stream> streams = new ArrayList<Stream>(low.getStreams());
        assertEquals(Stream.StreamQuality.LOW, streams.get(0).getQuality());
        assertTrue(streams.get(0).getUrl().startsWith(API.androidApiUrl));
        // a guest watches the free low quality without limit and the high one for a while
        assertTrue(streams.get(0).isFree());
        assertEquals(-1, streams.get(0).getWatchTimeout());
        assertEquals(300, streams.get(1).getWatchTimeout());
        assertFalse(low.isRecordSlotExists());

        ChannelInfo high = (ChannelInfo) run(new ChannelInfoCommand(2, "high"));
        assertEquals(Stream.StreamQuality.HIGH, high.getStreams().iterator().next().getQuality());
        assertNull(run(new ChannelInfoCommand(99, "high")));
        assertNull(run(new ChannelInfoCommand(2, "best")));
    }

    @Test
    public void recordRequestIsStoredAndABadOneRefused() throws Exception {
        run(new InitCommand());
        API api = API.getInstance();
        assertTrue(api.login("ben", "ben-pass"));
        long now = System.currentTimeMillis();
        RecordingRequest recording = new RecordingRequest(2, now - 120000, now);
        recording.setTitle("Evening");
        HttpResponse response = (HttpResponse) run(new RecordRequestCommand(recording));
        assertEquals(201, response.getResponseCode());
        assertEquals("Evening", api.getRecordings().get(0).getTitle());

        // the server checks for itself what the client would refuse
        response = api.record(new RecordingRequest(2, now - 1000, now));
        assertEquals(400, response.getResponseCode());
        assertEquals("The recording is too short", response.getResponseMessage());
        // Ben has one record slot
        response = api.record(new RecordingRequest(2, now - 120000, now));
        assertEquals(403, response.getResponseCode());
        assertFalse(api.getChannelInfo(2, "low").isRecordSlotExists());
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        run(new InitCommand());
        API api = API.getInstance();
        AuthorizationEvents subscriber = new AuthorizationEvents();
        List<Object> events = subscriber.mEvents;
        EventBus.getDefault().register(subscriber);
        try {
            assertFalse(api.login("anna", "wrong"));
            assertFalse(api.isLoggedIn());
            assertTrue(events.isEmpty());

            assertTrue(api.login("anna", "anna-pass"));
            assertEquals(1, api.getUser().getId());
            assertEquals(1, events.size());
            // a subscriber's init brings no ads
            run(new InitCommand());
            assertTrue(api.isSubscriber());
            assertTrue(api.getBanners().isEmpty());
            assertTrue(api.getSubscriptions().get(0).isActive());

            api.logout();
            assertFalse(api.isLoggedIn());
            assertEquals(2, events.size());
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public static class AuthorizationEvents {
        final List<Object> mEvents = new ArrayList<Object>();

        public void onEvent(ApiEvent.AuthorizationChanged event) {
            mEvents.add(event);
        }
    }

    @Test
    public void recordingRequestValidity() {
        long now = System.currentTimeMillis();
        assertEquals(RecordingRequest.ERROR_NONE, new RecordingRequest(1, now - 60000, now).getError());
        assertEquals(RecordingRequest.ERROR_TOO_SHORT, new RecordingRequest(1, now - 59999, now).getError());
        assertEquals(RecordingRequest.ERROR_IN_PAST, new RecordingRequest(1, now, now - 60000).getError());
        assertEquals(RecordingRequest.ERROR_IN_PAST,
                new RecordingRequest(1, now - RecordingRequest.KEEP_TIME - 1000, now).getError());
        assertEquals(RecordingRequest.ERROR_NOT_STARTED, new RecordingRequest(1, 0, now).getError());
        assertFalse(new RecordingRequest(1, 0, now).isValid());
    }
}
