/*
 * Base overlay layer: a RelativeLayout that starts invisible, with empty lifecycle hooks for
 * subclasses. setVisible calls onShow before the view becomes visible and onHide after it turns
 * invisible.
 */
package com.calvezo.player.controller.overlay.layer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class LayerView extends RelativeLayout {
    private final Context mContext;

    /**
     * The flag is only stored here, and other code decides whether to animate.
     */
    private boolean mAnimationEnabled;

    public LayerView(Context context) {
        super(context);
        mContext = context;

        // Layers start hidden so that nothing shows until setVisible(true) is called.
        setVisibility(View.INVISIBLE);

        mAnimationEnabled = true;
    }

    protected LayoutInflater getInflater() {
        return LayoutInflater.from(mContext);
    }

    public void setAnimationEnabled(boolean enabled) {
        mAnimationEnabled = enabled;
    }

    public boolean isAnimationEnabled() {
        return mAnimationEnabled;
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    public boolean isVisible() {
        // Both INVISIBLE and GONE count as not visible.
        return getVisibility() == View.VISIBLE;
    }

    public void setVisible(boolean visible) {
        if (visible) {
            // onShow runs before the view becomes visible, so subclass state is ready when the
            // layer appears, and focus is requested once it is showing.
            onShow();
            setVisibility(View.VISIBLE);
            requestFocus();
        } else {
            setVisibility(View.INVISIBLE);
            onHide();
        }
    }

    public void onShow() {
    }

    public void onHide() {
    }
}
