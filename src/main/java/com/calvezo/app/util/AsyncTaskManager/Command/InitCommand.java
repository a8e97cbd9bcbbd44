/*
 * Starts the session through API.getInstance().init(); unlike the other commands it lets
 * exceptions through, so the Task logs them and its result becomes null.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

import android.content.Context;

import com.calvezo.app.api.API;

/**
 * The init request: opens the session and loads groups, channels and settings. Its result is the
 * map of {@link API#init()}.
 */
public class InitCommand extends AbstractCommand {

    /**
     * Takes no state, because the request reads everything from API.
     */
    public InitCommand() {
    }

    /**
     * The context is not needed: everything the request sends is in API's static fields.
     */
    public InitCommand(Context context) {
        this();
    }

    @Override
    public String getCommandName() {
        return "Init";
    }

    @Override
    public Object execute() throws Exception {
        // Exceptions are not caught here; Task.doInBackground logs them and returns null.
        return API.getInstance().init();
    }
}
