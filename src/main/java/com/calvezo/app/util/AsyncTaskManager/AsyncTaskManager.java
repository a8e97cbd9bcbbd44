/*
 * Runs one server task at a time behind an indeterminate progress dialog and reports its end to a
 * single listener. setupTask attaches the manager to a Task and starts it, and the Task calls
 * onTaskFinished back on the main thread. A finished task is reported only while the manager is
 * enabled; otherwise it stays in mTask until setEnabled(true) delivers it. retainTask and
 * handleRetainedTask pass a running task from one manager to the next, and the task's setManager
 * reports it at once if it finished in between.
 */
package com.calvezo.app.util.AsyncTaskManager;

import android.app.ProgressDialog;
import android.content.Context;

import com.calvezo.util.Log;

/**
 * Runs one task at a time with a progress dialog. While disabled (the screen is not visible) a
 * finished task waits, and it is handed to the listener once the manager is enabled again.
 */
public class AsyncTaskManager {

    /**
     * Told once per task, from onTaskFinished, after mTask is cleared.
     */
    private final OnTaskCompleteListener mListener;
    private final ProgressDialog mDialog;
    /**
     * Non-null from setupTask until the listener is told, including while a finished task waits
     * for the manager to be enabled.
     */
    private Task mTask;
    /**
     * Starts false, so nothing is delivered until the owner calls setEnabled(true).
     */
    private boolean mEnabled;
    /**
     * Set by setDialogHidden and reset when a task is delivered, so the hiding applies to one task
     * only.
     */
    private boolean mDialogHidden;

    public AsyncTaskManager(Context context, OnTaskCompleteListener listener) {
        mListener = listener;
        mDialog = new ProgressDialog(context);
        mDialog.setIndeterminate(true);
    }

    /**
     * Starts the task and shows its message.
     *
     * @return false when another task still runs or this one ran before
     */
    public boolean setupTask(Task task) {
        // A Task is an AsyncTask and can run only once, so a running or finished task is refused
        // as well as a second one.
        if (isWorking() || task.getStatus() != Task.Status.PENDING) {
            return false;
        }
        mTask = task;
        // The manager is attached before execute, so the task's finish always finds it.
        task.setManager(this);
        showDialog();
        task.execute();
        return true;
    }

    private void showDialog() {
        // The dialog is skipped for a finished task, as happens when a retained task ended before
        // it was handed over.
        if (!mDialogHidden && mTask != null && !mTask.isFinished()) {
            mDialog.setMessage(mTask.getMessage());
            // A failure to show the dialog is only logged, and the task runs on without it.
            try {
                mDialog.show();
            } catch (Exception e) {
                Log.d("AsyncTaskManager: " + e.getMessage());
            }
        }
    }

    private void dismissDialog() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    void onTaskFinished(Task task) {
        // Results of a task that is no longer the current one are ignored; while disabled the task
        // stays in mTask with its finished flag set and is delivered later by setEnabled.
        if (task == mTask && mEnabled) {
            // Cleared before the listener runs, so isWorking is false there and the listener can
            // start the next task with setupTask.
            mTask = null;
            mDialogHidden = false;
            dismissDialog();
            mListener.onTaskComplete(task);
        }
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        // Delivers a task that finished while the manager was disabled.
        if (enabled && mTask != null && mTask.isFinished()) {
            onTaskFinished(mTask);
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * True from the start of a task until its listener was told.
     */
    public boolean isWorking() {
        return mTask != null;
    }

    public Task getTask() {
        return mTask;
    }

    public ProgressDialog getDialog() {
        return mDialog;
    }

    /**
     * Keeps the dialog of the running or next task hidden, e.g. while a loading screen shows
     * progress instead.
     */
    public void setDialogHidden(boolean hidden) {
        mDialogHidden = hidden;
        if (hidden) {
            dismissDialog();
        }
    }

    /**
     * Detaches the running task, to be handed to the next instance of the screen.
     */
    public Object retainTask() {
        // mTask itself is kept, so isWorking stays true for this manager.
        Task task = mTask;
        if (task != null) {
            // Once detached, the task's finish only sets its flag; the next manager learns of it
            // in setManager.
            task.setManager(null);
        }
        dismissDialog();
        return task;
    }

    /**
     * Takes over a task retained by retainTask(); anything else is ignored.
     */
    public void handleRetainedTask(Object retained) {
        if (retained instanceof Task) {
            mTask = (Task) retained;
            // The dialog is shown before setManager, because a task that has already finished is
            // delivered, and the dialog dismissed, inside setManager.
            showDialog();
            mTask.setManager(this);
        }
    }
}
