/*
 * Pairs the server's answer about one channel, read into final fields, with a recording marker the
 * player drives. startRecording notes a wall-clock start and a monotonic reading. stopRecording
 * turns them into a RecordingRequest for this channel, which getLastRecording hands out for
 * API.record to send. The marker fields use no locking.
 */
package com.calvezo.app.api.model;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What the server tells about a channel before it plays, and the recording the user marks on it.
 */
public class ChannelInfo {

    private final int mId;
    /**
     * Kept in the order of the answer's array; a missing array leaves it empty.
     */
    private final List<Stream> mStreams = new ArrayList<Stream>();
    private final boolean mRecordable;
    private final boolean mRecordSlotExists;
    private final boolean mLocal;
    private final int mStartTimeout;
    private final String mStartTimeoutMessage;

    /**
     * Wall-clock start in milliseconds since the epoch; 0 means no recording is running.
     */
    private long mRecordStart;
    /**
     * The elapsedRealtime reading at the start, used only to measure the length.
     */
    private long mRecordStartElapsed;
    private RecordingRequest mLastRecording;

    public ChannelInfo(JSONObject json) {
        mId = json.optInt("id");
        JSONArray streams = json.optJSONArray("streams");
        if (streams != null) {
            for (int i = 0; i < streams.length(); i++) {
                mStreams.add(new Stream(streams.optJSONObject(i)));
            }
        }
        mRecordable = json.optBoolean("recordable");
        mRecordSlotExists = json.optBoolean("recordSlot");
        mLocal = json.optBoolean("local");
        // A missing start timeout gives 0 seconds.
        mStartTimeout = json.optInt("startTimeout");
        mStartTimeoutMessage = json.optString("startTimeoutMessage");
    }

    public int getId() {
        return mId;
    }

    /**
     * The asked quality first.
     */
    public Collection<Stream> getStreams() {
        // Returns the list itself, not a copy, so a caller's change shows here.
        return mStreams;
    }

    public boolean isRecordable() {
        return mRecordable;
    }

    /**
     * The user has room for one more recording.
     */
    public boolean isRecordSlotExists() {
        return mRecordSlotExists;
    }

    /**
     * A local channel starts only after getStartTimeout() seconds.
     */
    public boolean isLocal() {
        return mLocal;
    }

    public int getStartTimeout() {
        return mStartTimeout;
    }

    /**
     * Empty when the server has none.
     */
    public String getStartTimeoutMessage() {
        return mStartTimeoutMessage;
    }

    public void startRecording() {
        mRecordStart = System.currentTimeMillis();
        mRecordStartElapsed = SystemClock.elapsedRealtime();
        // getLastRecording is null while a new recording runs.
        mLastRecording = null;
    }

    /**
     * Makes the last recording from the start to now; the length is measured on the monotonic
     * clock, so a change of the wall clock does not change it.
     */
    public void stopRecording() {
        // E.g. a start at wall time 1,000,000 ms with elapsed 50,000 and a stop at elapsed 110,000
        // give stop 1,060,000, a 60-second recording. With no running start, the stop is the
        // current wall time and the start stays 0.
        long stop = (mRecordStart > 0)
                ? mRecordStart + SystemClock.elapsedRealtime() - mRecordStartElapsed
                : System.currentTimeMillis();
        mLastRecording = new RecordingRequest(mId, mRecordStart, stop);
        // Resetting the start makes a second stop without a new start take the fallback branch.
        mRecordStart = 0;
    }

    /**
     * Null until recording stopped once.
     */
    public RecordingRequest getLastRecording() {
        return mLastRecording;
    }
}
