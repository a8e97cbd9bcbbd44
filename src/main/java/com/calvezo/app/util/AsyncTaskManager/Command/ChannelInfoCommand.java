/*
 * Fetches the streams of one channel in the chosen quality through the API singleton, and turns
 * any failure into a null result so the listener sees null rather than an exception.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;
import com.calvezo.util.Log;

/**
 * Asks for a channel's streams. Its result is the ChannelInfo, or null when the server refused or
 * could not be reached.
 */
public class ChannelInfoCommand extends AbstractCommand {

    /**
     * The channel whose streams are asked for; getId lets the listener tell which channel a result
     * belongs to.
     */
    private final int mId;
    private final String mQuality;

    /**
     * @param quality "low" or "high"
     */
    public ChannelInfoCommand(int channelId, String quality) {
        mId = channelId;
        mQuality = quality;
    }

    public int getId() {
        return mId;
    }

    @Override
    public String getCommandName() {
        return "ChannelInfo";
    }

    @Override
    public Object execute() {
        try {
            // Runs on the task's worker thread.
            return API.getInstance().getChannelInfo(mId, mQuality);
        } catch (Exception e) {
            Log.d("ChannelInfoCommand: " + e.getMessage());
            return null;
        }
    }
}
