/*
 * Receives every task that an AsyncTaskManager delivers through onTaskComplete.
 */
package com.calvezo.app.util.AsyncTaskManager;

/**
 * Told on the main thread when a task of an {@link AsyncTaskManager} has finished or was
 * cancelled.
 */
public interface OnTaskCompleteListener {

    void onTaskComplete(Task task);
}
