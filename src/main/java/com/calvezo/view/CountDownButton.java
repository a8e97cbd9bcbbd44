/*
 * A Runnable posted on the view every second lowers mSecondsLeft and refreshes the enabled state
 * and text until it reaches 0. Call setTimeout, then reset to load the seconds, then
 * startCountDown; start runs only while seconds are left, so it does nothing before a reset.
 */
package com.calvezo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.calvezo.player.R;

/**
 * Button that stays disabled and shows the seconds left while it counts down, and becomes active
 * with its own text at 0. A timeout of 0 or less means active at once.
 */
public class CountDownButton extends Button {
    private static final long TICK_MS = 1000;

    /**
     * The text from the layout, read at construction and shown again when the count ends.
     */
    private final CharSequence mText;
    private int mTimeout;
    private int mSecondsLeft;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // With a timeout of 3, reset shows 3 and disabled, the ticks then show 2 and 1, and
            // the third tick shows the own text, enabled, without posting again.
            mSecondsLeft--;
            update();
            if (mSecondsLeft > 0) {
                postDelayed(this, TICK_MS);
            }
        }
    };

    public CountDownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mText = getText();
    }

    public void setTimeout(int seconds) {
        mTimeout = seconds;
    }

    public int getTimeout() {
        return mTimeout;
    }

    /**
     * Stops any countdown and shows the full timeout again.
     */
    public void reset() {
        cancelCountDown();
        mSecondsLeft = Math.max(mTimeout, 0);
        update();
    }

    public void startCountDown() {
        // Removes a pending tick first, so repeated starts never run two chains at double speed.
        cancelCountDown();
        if (mSecondsLeft > 0) {
            postDelayed(mTick, TICK_MS);
        }
    }

    public void cancelCountDown() {
        // mSecondsLeft is kept, so a later start resumes from where the count stopped.
        removeCallbacks(mTick);
    }

    private void update() {
        setEnabled(mSecondsLeft <= 0);
        setText(mSecondsLeft > 0
                ? getContext().getString(R.string.ad_skip_countdown, mSecondsLeft) : mText);
    }
}
