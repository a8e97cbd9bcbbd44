package com.calvezo.player.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

/**
 * A utility class that helps with showing and hiding system UI such as the
 * status bar and navigation/system bar.
 * <p/>
 * Use {@link #getInstance} to obtain an instance appropriate for this device.
 */
public abstract class SystemUiHider {
    /**
     * Instance of the {@link SystemUiHider.OnVisibilityChangeListener} used to notify interested parties
     * of visibility changes in the system UI.
     */
    protected OnVisibilityChangeListener mOnVisibilityChangeListener = sDummyListener;
    /**
     * The activity associated with this UI hider object.
     */
    protected Activity mActivity;
    /**
     * The anchor view associated with this UI hider object.
     */
    protected View mAnchorView;
    /**
     * Layout padding saved before system windows fitting is enabled.
     */
    private final Rect mPadding = new Rect();
    /**
     * A dummy no-op callback for use when there is no other listener set.
     */
    private static OnVisibilityChangeListener sDummyListener = new OnVisibilityChangeListener() {
        @Override
        public void onVisibilityChange(boolean visible) {
        }
    };

    protected SystemUiHider(Activity activity, View anchorView) {
        this.mActivity = activity;
        this.mAnchorView = anchorView;
    }

    /**
     * Creates and returns an instance of {@link SystemUiHider} that is appropriate
     * for this device.
     */
    public static SystemUiHider getInstance(Activity activity, View anchorView) {
        // The implementation is picked once by API level; older devices use window fullscreen
        // flags.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                ? new SystemUiHiderHoneycomb(activity, anchorView)
                : new SystemUiHiderBase(activity, anchorView);
    }

    /**
     * Enables or disables fitting the layout to system windows, saving its padding
     * when enabling and restoring it when disabling.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setFitsSystemWindows(View layout, boolean fitsSystemWindows) {
        // Below Ice Cream Sandwich this does nothing: padding is neither saved nor restored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Fitting system windows makes the view's padding follow the window insets, so the
            // original padding is saved first. Restoring only gives the right values after an
            // earlier enabling call.
            if (fitsSystemWindows) {
                mPadding.left = layout.getPaddingLeft();
                mPadding.right = layout.getPaddingRight();
                mPadding.top = layout.getPaddingTop();
                mPadding.bottom = layout.getPaddingBottom();
            } else {
                // Padding is restored before fitting is turned off.
                layout.setPadding(mPadding.left, mPadding.top, mPadding.right, mPadding.bottom);
            }
            layout.setFitsSystemWindows(fitsSystemWindows);
        }
    }

    /**
     * Returns whether or not the system UI is visible.
     */
    public abstract boolean isVisible();

    /**
     * Hide the system UI.
     */
    public abstract void hide();

    /**
     * Show the system UI.
     */
    public abstract void show();

    /**
     * Register a callback to be invoked when the system UI visibility
     * changes.
     */
    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        // Null is replaced by the no-op listener, so subclasses can notify without null checks.
        mOnVisibilityChangeListener = listener == null ? sDummyListener : listener;
    }

    public interface OnVisibilityChangeListener {
        /**
         * Called when the system UI visibility has changed.
         *
         * @param visible True if the system UI is visible.
         */
        void onVisibilityChange(boolean visible);
    }
}
