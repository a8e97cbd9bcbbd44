/*
 * Holds playback position, duration and buffered percent, clamping or dropping out-of-range
 * values.
 */
package com.calvezo.player.core;

import com.calvezo.util.Log;

public class PlaybackTimeline {
    private static final String TAG = Log.makeLogTag(PlaybackTimeline.class);
    private volatile int mPosition;
    private volatile int mDuration;
    private volatile int mBufferedPercent;

    public PlaybackTimeline() {

    }

    public PlaybackTimeline(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(final int position) {
        // A position is accepted only once the duration is positive; the one-argument constructor
        // is the only way to set it earlier.
        if (mDuration <= 0) {
            Log.w(TAG, "Cannot set position, when duration is not set!");
        } else {
            // Clamped into 0..duration. For example, with duration 5000, 7000 becomes 5000 and -10
            // becomes 0.
            mPosition = Math.min(Math.max(0, position), mDuration);
        }
    }

    public int getDuration() {
        return mDuration;
    }

    void setDuration(final int duration) {
        // Negative values become 0, which also makes setPosition refuse any value.
        mDuration = Math.max(0, duration); // package access modifier
    }

    public int getBufferedPercent() {
        return mBufferedPercent;
    }

    public void setBufferedPercent(final int bufferedPercent) {
        // Values outside 0..100 are ignored and the old percent is kept.
        if (bufferedPercent >= 0 && bufferedPercent <= 100) {
            mBufferedPercent = bufferedPercent;
        }
    }

    @Override
    public String toString() {
        return "PlaybackTimeline {position=" + mPosition + ", duration=" + mDuration + ", buffered=" + mBufferedPercent + "}";
    }
}
