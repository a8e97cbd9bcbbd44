/*
 * Measures itself from the width spec alone in normal mode and from the parent's height in
 * fullscreen; setFullscreen switches between the modes and forces a new layout.
 */
package com.calvezo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Keeps a 16:9 video aspect ratio from its width, or fills the space its parent offers in
 * fullscreen.
 */
public class AspectRatioFrameLayout extends FrameLayout {

    private static final float ASPECT_RATIO = 16F / 9F;

    private boolean mFullscreen;

    public AspectRatioFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFullscreen(final boolean fullscreen) {
        // Requests layout only on a real change, because onMeasure reads the flag.
        if (mFullscreen != fullscreen) {
            mFullscreen = fullscreen;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // In normal mode a width of 1280 gives a height of round(1280 / (16/9)) = 720.
        final int height = mFullscreen ? MeasureSpec.getSize(heightMeasureSpec) : Math.round(width / ASPECT_RATIO);
        // An unspecified height gives no usable size, so fullscreen then measures like a plain
        // FrameLayout.
        if (mFullscreen && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Both sizes are EXACTLY, so the children are measured inside the computed box.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
