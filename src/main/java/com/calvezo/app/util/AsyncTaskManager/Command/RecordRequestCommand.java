/*
 * Sends one RecordingRequest through API.getInstance().record and catches every failure, so the
 * listener gets null instead of an exception.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.RecordingRequest;
import com.calvezo.util.Log;

/**
 * Sends a recording to the server. Its result is the server's HttpResponse, or null when the
 * server could not be reached.
 */
public class RecordRequestCommand extends AbstractCommand {

    /**
     * The recording sent on each execute call.
     */
    private final RecordingRequest mRecording;

    public RecordRequestCommand(RecordingRequest recording) {
        mRecording = recording;
    }

    @Override
    public String getCommandName() {
        return "RecordRequest";
    }

    @Override
    public Object execute() {
        try {
            // Runs on the task's worker thread.
            return API.getInstance().record(mRecording);
        } catch (Exception e) {
            Log.d("RecordRequestCommand: " + e.getMessage());
            return null;
        }
    }
}
