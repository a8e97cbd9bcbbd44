/*
 * Wraps one view and gives its centre in window coordinates for the showcase to point at.
 */
package com.jalnovia.showcaseview.targetitem;

import android.graphics.Point;
import android.view.View;

/**
 * A view the showcase points at.
 */
public class ViewTarget {
    private final View mView;

    public ViewTarget(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }

    /**
     * The centre of the view, in window coordinates.
     */
    public Point getPoint() {
        int[] location = new int[2];
        mView.getLocationInWindow(location);
        // Halves use integer division: a 301×50 view at (100, 200) gives (250, 225).
        return new Point(location[0] + mView.getWidth() / 2, location[1] + mView.getHeight() / 2);
    }
}
