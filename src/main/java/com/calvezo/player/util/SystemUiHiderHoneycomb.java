/*
 * The hide flags are chosen once in the constructor from the API level, and hide and show only
 * write flags to the anchor view. mVisible changes only when the system reports a new visibility
 * through the listener, which then tells mOnVisibilityChangeListener.
 */
package com.calvezo.player.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Hides the system bars through the anchor view's system UI visibility flags, and reports when
 * the system shows them again (e.g. after a touch).
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SystemUiHiderHoneycomb extends SystemUiHider {
    private final int mHideFlags;
    private boolean mVisible = true;

    protected SystemUiHiderHoneycomb(Activity activity, View anchorView) {
        super(activity, anchorView);

        // Low profile is the base; navigation hiding and fullscreen are added only on API levels
        // that have them.
        int hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            hideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            hideFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        mHideFlags = hideFlags;

        mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Visible only once none of the hide flags remain: after hide() the callback
                // carries mHideFlags and gives false, and after show() it carries 0 and gives
                // true.
                final boolean visible = (visibility & mHideFlags) == 0;
                // Repeated callbacks with an unchanged state do not notify again.
                if (visible != mVisible) {
                    mVisible = visible;
                    mOnVisibilityChangeListener.onVisibilityChange(visible);
                }
            }
        });
    }

    @Override
    public boolean isVisible() {
        // Follows the last system callback, not the last hide or show call, so it can lag behind
        // them.
        return mVisible;
    }

    @Override
    public void hide() {
        mAnchorView.setSystemUiVisibility(mHideFlags);
    }

    @Override
    public void show() {
        mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
