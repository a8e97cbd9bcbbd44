/*
 * Wraps an AbstractCommand in an AsyncTask: the command runs on a worker thread, and both normal
 * completion and cancellation end in finish on the main thread. finish sets the finished flag and
 * tells the attached manager, if there is one. setManager checks that flag, so a task that
 * finished while detached is still reported when a manager takes it over.
 */
package com.calvezo.app.util.AsyncTaskManager;

import android.os.AsyncTask;

import com.calvezo.app.util.AsyncTaskManager.Command.AbstractCommand;
import com.calvezo.util.Log;

/**
 * Runs one command off the main thread. get() gives the command's result, or null when the
 * command failed.
 */
public class Task extends AsyncTask<Void, Void, Object> {

    private final AbstractCommand mCommand;
    /**
     * Empty until setMessage is called, so the dialog then shows no text.
     */
    private String mMessage = "";
    /**
     * Null while detached; then finish only records the end.
     */
    private AsyncTaskManager mManager;
    /**
     * Set only on the main thread by finish, and read by the manager and by setManager.
     */
    private boolean mFinished;

    public Task(AbstractCommand command) {
        mCommand = command;
    }

    public AbstractCommand getCommand() {
        return mCommand;
    }

    public String getCommandName() {
        return mCommand.getCommandName();
    }

    /**
     * The text of the progress dialog.
     */
    public void setMessage(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isFinished() {
        return mFinished;
    }

    /**
     * A finished task reports to a manager at once; null detaches it.
     */
    void setManager(AsyncTaskManager manager) {
        mManager = manager;
        // Covers a task that finished between retainTask and handleRetainedTask.
        if (mFinished && manager != null) {
            manager.onTaskFinished(this);
        }
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            // Any exception of the command becomes a null result, so get() never throws an
            // ExecutionException from a command failure.
            return mCommand.execute();
        } catch (Exception e) {
            Log.d("Task " + getCommandName() + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        finish();
    }

    @Override
    protected void onCancelled(Object result) {
        // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so the
        // manager is told in both cases.
        finish();
    }

    private void finish() {
        // The flag is set before the manager is told, so a manager attached later through
        // setManager still sees the task as finished.
        mFinished = true;
        if (mManager != null) {
            mManager.onTaskFinished(this);
        }
    }
}
