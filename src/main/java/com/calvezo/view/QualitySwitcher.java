/*
 * Builds its two TextView segments in code, LOW on the left and HIGH on the right, and selects
 * HIGH at the end of construction. A click goes through the segment's listener, which compares the
 * segment with mSelected; setButtonSelected restyles both segments and serves both the click path
 * and outside callers.
 */
package com.calvezo.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Two-segment quality toggle (low | high). A click on the segment that is not selected selects it
 * and tells the listener; selecting from code does not.
 */
public class QualitySwitcher extends LinearLayout {

    /**
     * Used both as indexes into mButtons and as the value passed to the listener.
     */
    public static final int LOW = 0;
    public static final int HIGH = 1;

    private static final int COLOR_SELECTED = Color.rgb(0x1E, 0x88, 0xE5);
    private static final int COLOR_NORMAL = Color.rgb(0x42, 0x42, 0x42);
    private static final int TEXT_COLOR_SELECTED = Color.WHITE;
    private static final int TEXT_COLOR_NORMAL = Color.rgb(0xBD, 0xBD, 0xBD);

    public interface OnChangeQualityListener {
        void onChangeQuality(int buttonIndex);
    }

    private final TextView[] mButtons = new TextView[2];
    /**
     * Holds -1 only until the constructor selects HIGH.
     */
    private int mSelected = -1;
    private OnChangeQualityListener mListener;

    public QualitySwitcher(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Each segment is added as it is created, so LOW sits to the left of HIGH.
        mButtons[LOW] = createButton(LOW, "SD");
        mButtons[HIGH] = createButton(HIGH, "HD");
        setButtonSelected(HIGH);
    }

    private TextView createButton(final int index, final String text) {
        final TextView button = new TextView(getContext());
        // 8 dp converted to pixels, for example 16 px at density 2, with half of that above and
        // below the text.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        button.setPadding(padding, padding / 2, padding, padding / 2);
        button.setGravity(Gravity.CENTER);
        button.setText(text);
        button.setClickable(true);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the segment already selected does nothing, so the listener hears only
                // real changes.
                if (mSelected != index) {
                    // State and colors change before the listener runs, so the listener sees the
                    // new selection.
                    setButtonSelected(index);
                    if (mListener != null) {
                        mListener.onChangeQuality(index);
                    }
                }
            }
        });
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    public void setOnChangeQualityListener(final OnChangeQualityListener listener) {
        mListener = listener;
    }

    public void setButtonLowText(final String text) {
        mButtons[LOW].setText(text);
    }

    public void setButtonHighText(final String text) {
        mButtons[HIGH].setText(text);
    }

    /**
     * Sets the selected state, background and text color of both segments without notifying the
     * listener; an index other than LOW or HIGH leaves both segments unselected.
     */
    public void setButtonSelected(final int buttonIndex) {
        mSelected = buttonIndex;
        for (int i = 0; i < mButtons.length; i++) {
            final boolean selected = i == buttonIndex;
            mButtons[i].setSelected(selected);
            mButtons[i].setBackgroundColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
            mButtons[i].setTextColor(selected ? TEXT_COLOR_SELECTED : TEXT_COLOR_NORMAL);
        }
    }
}
