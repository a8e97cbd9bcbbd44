/*
 * Drives API commands through AsyncTaskManager against the ApiServer that is started before each
 * test, the way screens run them, and checks what a refused request hands back. setUp starts the
 * server, builds a Robolectric activity and an enabled manager whose listener collects delivered
 * tasks in mCompleted. run submits one task, pumps the main looper until that list holds it, and
 * returns the task's result. tearDown stops the server, so every test starts with its own.
 */
package com.calvezo.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.calvezo.app.api.model.RecordingRequest;
import com.calvezo.app.api.util.HttpResponse;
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /**
     * The listener fills this on the main looper, so run can tell that a task was delivered and
     * not merely finished.
     */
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
        // Enabled from the start, so a finished task is delivered at once; AsyncTaskManagerTest
        // shows the held case.
        mManager.setEnabled(true);
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    /** Runs the command as the screens do and gives its result. */
    private Object run(AbstractCommand command) throws Exception {
        Task task = new Task(command);
        // setupTask returns false while another task is running, so each run must finish before
        // the next one starts.
        assertTrue(mManager.setupTask(task));
        // A ten-second cap, so a request that never answers fails the assertion below instead of
        // hanging the test.
        long giveUp = System.currentTimeMillis() + 10000;
        while (!mCompleted.contains(task) && System.currentTimeMillis() < giveUp) {
            // Idling the main looper lets the manager deliver the completion; the short sleep
            // gives the worker thread time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(mCompleted.contains(task));
        assertFalse(mManager.isWorking());
        return task.get();
    }

    @Test
    public void refusedRequestsReachTheCaller() throws Exception {
        // InitCommand is run first and to completion, before the commands the assertions check.
        run(new InitCommand());
        // a refused channel gives the screen no channel info
        assertNull(run(new ChannelInfoCommand(99, "high")));
        // a refused recording comes back with the server's reason
        long now = System.currentTimeMillis();
        // The recording window covers the last 120000 ms up to now; with now = 1,000,000 it runs
        // from 880,000 to 1,000,000.
        HttpResponse response = (HttpResponse) run(new RecordRequestCommand(new RecordingRequest(2, now - 120000, now)));
        assertEquals(401, response.getResponseCode());
        assertEquals("Login required", response.getResponseMessage());
    }
}
