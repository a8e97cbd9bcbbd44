/*
 * Lays out, left to right, the elapsed text, a weighted SeekBar and the duration text, all built
 * in code. Playback code calls setTime repeatedly. The SeekBar's listener marks a drag between the
 * start and stop of tracking and reports moves and the release to the OnThumbListener. While the
 * drag flag is set, setTime updates only the max, the buffered part and the duration. Progress,
 * max and secondary progress are all in milliseconds.
 */
package com.calvezo.view;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Seek bar between the elapsed and the total time, with the buffered part as secondary progress.
 * While the thumb is dragged, setTime leaves the thumb alone; the release reports the position.
 */
public class TimeBar extends LinearLayout {

    /**
     * Listener of the thumb dragged by the user. Positions are in milliseconds.
     */
    public interface OnThumbListener {
        void onThumbStart();

        void onThumbMove(int position);

        void onThumbEnd(int position);
    }

    /**
     * OnThumbListener with empty methods.
     */
    public abstract static class ThumbAdapter implements OnThumbListener {
        @Override
        public void onThumbStart() {
        }

        @Override
        public void onThumbMove(int position) {
        }

        @Override
        public void onThumbEnd(int position) {
        }
    }

    private final TextView mElapsedText;
    private final TextView mDurationText;
    private final SeekBar mSeekBar;
    private OnThumbListener mThumbListener;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch.
     */
    private boolean mDragging;

    public TimeBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Children are added as they are created, so the creation order here is the order on
        // screen.
        mElapsedText = createTimeText();
        mSeekBar = new SeekBar(context);
        // Zero width with weight 1 gives the bar all the width the two texts leave.
        addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1F));
        mDurationText = createTimeText();
        mSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
    }

    private TextView createTimeText() {
        final TextView text = new TextView(getContext());
        text.setTextColor(Color.WHITE);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return text;
    }

    public void setThumbListener(final OnThumbListener listener) {
        mThumbListener = listener;
    }

    public void resetTime() {
        // Also cleared, so the reset moves the thumb even if a drag never finished.
        mDragging = false;
        setTime(0, 0, 0);
    }

    /**
     * @param position position, ms
     * @param duration duration, ms; 0 when unknown (seeking is then off)
     * @param bufferedPercent buffered part of the duration, 0..100
     */
    public void setTime(final int position, final int duration, final int bufferedPercent) {
        mSeekBar.setMax(duration);
        // Computed in long because 30,000,000 ms times 100 would pass Integer.MAX_VALUE; for
        // example, 600,000 ms at 25 percent gives 150,000.
        mSeekBar.setSecondaryProgress((int) ((long) duration * bufferedPercent / 100));
        // With no duration there is nothing to seek in, so the bar is disabled.
        mSeekBar.setEnabled(duration > 0);
        mDurationText.setText(toTime(duration));
        // During a drag the thumb and the elapsed text follow the user, so playback updates do not
        // pull them back.
        if (!mDragging) {
            mSeekBar.setProgress(position);
            mElapsedText.setText(toTime(position));
        }
    }

    private static String toTime(final int ms) {
        // Whole seconds, rounded down: 65,999 ms shows as 01:05.
        return DateUtils.formatElapsedTime(ms / 1000L);
    }

    private final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setTime's setProgress also arrives here, with fromUser false, so only drags update
            // the text and notify the listener.
            if (fromUser) {
                mElapsedText.setText(toTime(progress));
                if (mThumbListener != null) {
                    mThumbListener.onThumbMove(progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mDragging = true;
            if (mThumbListener != null) {
                mThumbListener.onThumbStart();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Cleared before the callback, so a setTime that the listener makes from onThumbEnd
            // already moves the thumb.
            mDragging = false;
            if (mThumbListener != null) {
                mThumbListener.onThumbEnd(seekBar.getProgress());
            }
        }
    }
}
