/*
 * Checks AsyncTaskManager on a plain Robolectric activity. A task that has a message shows the
 * manager's dialog, and a second task is refused while one is running. A task that ends while the
 * manager is disabled is kept and only handed to the listener when setEnabled(true) is called.
 */
package com.calvezo.app.util.AsyncTaskManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.calvezo.app.util.AsyncTaskManager.Command.ChannelInfoCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskManagerTest {

    /**
     * One task at a time; a task that ends while the screen is away is handed over when it is back.
     */
    @Test
    public void finishedTaskWaitsUntilEnabled() throws Exception {
        final List<Task> completed = new ArrayList<Task>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AsyncTaskManager manager = new AsyncTaskManager(activity, new OnTaskCompleteListener() {
            @Override
            public void onTaskComplete(Task task) {
                completed.add(task);
            }
        });
        Task task = new Task(new ChannelInfoCommand(1, "low"));
        task.setMessage("Loading");
        assertTrue(manager.setupTask(task));
        assertTrue(manager.getDialog().isShowing());
        // While the first task runs, a second setupTask returns false and the new task is dropped.
        assertFalse(manager.setupTask(new Task(new ChannelInfoCommand(2, "low"))));

        long giveUp = System.currentTimeMillis() + 10000;
        // The loop polls task.isFinished rather than the listener, because the listener is not
        // called while the manager is disabled.
        while (!task.isFinished() && System.currentTimeMillis() < giveUp) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(task.isFinished());
        assertTrue(completed.isEmpty());
        // The manager still counts as working, because the finished task is held and not yet
        // handed over.
        assertTrue(manager.isWorking());

        manager.setEnabled(true);
        // Enabling hands the held task over within this call, then clears the working state and
        // the dialog.
        assertEquals(1, completed.size());
        assertSame(task, completed.get(0));
        assertFalse(manager.isWorking());
        assertFalse(manager.getDialog().isShowing());
        // A task that has already finished is refused if it is set up again.
        assertFalse(manager.setupTask(task));
    }
}
