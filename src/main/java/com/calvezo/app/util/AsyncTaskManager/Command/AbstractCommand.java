package com.calvezo.app.util.AsyncTaskManager.Command;

/**
 * A server request a {@link com.calvezo.app.util.AsyncTaskManager.Task} runs off the main thread.
 */
public abstract class AbstractCommand {

    /**
     * The name the task's listener tells the results apart by.
     */
    public abstract String getCommandName();

    /**
     * Runs on a worker thread.
     *
     * @return the task's result
     */
    public abstract Object execute() throws Exception;
}
