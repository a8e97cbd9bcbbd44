/*
 * Shows and hides the status bar by switching the activity window between fullscreen and forced
 * non-fullscreen flags, and keeps visibility in a field of its own; the factory picks it below
 * Honeycomb.
 */
package com.calvezo.player.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class SystemUiHiderBase extends SystemUiHider {
    private boolean mVisible = true;

    protected SystemUiHiderBase(Activity activity, View anchorView) {
        super(activity, anchorView);
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public void hide() {
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Clearing the opposite flag leaves only one of the pair set, so hide and show can
        // alternate in any order.
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        View decorView = mActivity.findViewById(android.R.id.content);
        if (decorView != null) {
            decorView.requestLayout();
        }
        // The listener runs before mVisible changes, so a call to isVisible() from the callback
        // still returns the old state.
        mOnVisibilityChangeListener.onVisibilityChange(false);
        mVisible = false;
    }

    @Override
    public void show() {
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = mActivity.findViewById(android.R.id.content);
        if (decorView != null) {
            decorView.requestLayout();
        }
        mOnVisibilityChangeListener.onVisibilityChange(true);
        mVisible = true;
    }
}
