/*
 * Builds a full-window overlay in three steps: insertShowcaseView creates it hidden, show() lays
 * it out and fades it in, and hide() fades it out and removes it. Each draw and each touch asks
 * the ViewTarget for its point again and converts it into this view's coordinates with
 * getLocationInWindow, so the circle follows the target if the target moves. Three flags track its
 * life. mShown is set by show(), mHiding lets hide() act only once, and mHidden makes the did-hide
 * callback fire once, whether the fade ends first or the window goes away first.
 */
package com.jalnovia.showcaseview.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvezo.oneshot.OneShotExecutor;
import com.calvezo.player.R;
import com.jalnovia.showcaseview.drawing.ButtonPlacer;
import com.jalnovia.showcaseview.targetitem.ViewTarget;

/**
 * Overlay over the whole activity that darkens everything but a circle around the target view,
 * with a title, details and a button that hides it. Touches inside the circle reach the target.
 */
public class ShowcaseView extends RelativeLayout {
    /**
     * Base radius of the cleared circle in dp. The constructor multiplies it by the density and by
     * the options' scale, so density 2 and scale 1 give 188 px.
     */
    private static final int SHOWCASE_RADIUS_DP = 94;

    private final Activity mActivity;
    private final ViewTarget mTarget;
    private final ShowcaseOptions mOptions;
    private final LinearLayout mTextHolder;
    /**
     * Paints with CLEAR, which erases the dim fill that dispatchDraw laid down just before and
     * leaves a transparent hole.
     */
    private final Paint mEraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Radius in pixels, used for three things: drawing the circle, placing the texts and deciding
     * which touches pass through.
     */
    private final float mRadius;
    private OnShowcaseEventListener mListener;
    private boolean mShown;
    /**
     * Set when hide() starts and never reset, so repeated taps on the button or outside the circle
     * start only one fade-out.
     */
    private boolean mHiding;
    /**
     * Guards didHide, so onShowcaseViewDidHide runs once even when both the fade's end action and
     * onDetachedFromWindow reach it.
     */
    private boolean mHidden;

    private ShowcaseView(Activity activity, ViewTarget target, String title, String details, ShowcaseOptions options) {
        super(activity);
        mActivity = activity;
        mTarget = target;
        mOptions = options;
        float density = getResources().getDisplayMetrics().density;
        mRadius = SHOWCASE_RADIUS_DP * density * options.getScale();
        // ViewGroups are flagged by default as not drawing themselves; clearing the flag lets the
        // overlay paint its own dim fill and circle.
        setWillNotDraw(false);
        // A software layer gives this view a buffer of its own, so the CLEAR circle erases only
        // this view's pixels and the activity beneath shows through.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(4 * density);
        mRingPaint.setColor(Color.rgb(33, 150, 243));

        mTextHolder = new LinearLayout(activity);
        mTextHolder.setOrientation(LinearLayout.VERTICAL);
        mTextHolder.setGravity(Gravity.CENTER_HORIZONTAL);
        // The 24 sp title is added before the 18 sp details, because the vertical holder stacks
        // them in the order they are added.
        addText(title, 24);
        addText(details, 18);
        addView(mTextHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Button button = new Button(activity);
        button.setText(R.string.showcase_button_ok);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        // ButtonPlacer supplies the layout params that position the OK button within this
        // RelativeLayout.
        addView(button, new ButtonPlacer(activity));
        // Starts GONE, so the overlay neither draws nor takes touches until show() makes it
        // visible.
        setVisibility(GONE);
    }

    private void addText(String text, int sizeSp) {
        // Null or empty text adds no view, so the holder can end up with zero, one or two lines.
        if (text != null && text.length() > 0) {
            TextView textView = new TextView(getContext());
            textView.setText(text);
            textView.setTextSize(sizeSp);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
            mTextHolder.addView(textView);
        }
    }

    /**
     * Adds the overlay to the activity's window, hidden: show() exposes it.
     */
    public static ShowcaseView insertShowcaseView(ViewTarget target, Activity activity, String title,
                                                  String details, ShowcaseOptions options) {
        // The decor view is the window's root, so the MATCH_PARENT overlay covers the whole
        // window, action bar included.
        ShowcaseView showcaseView = new ShowcaseView(activity, target, title, details, options);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(showcaseView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return showcaseView;
    }

    public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
        mListener = listener;
    }

    public ShowcaseOptions getConfigOptions() {
        return mOptions;
    }

    /**
     * False once the overlay or its target has left the window, or the activity is finishing.
     */
    public boolean isActual() {
        // All three conditions must hold. For example, a target view that was removed has a null
        // window token, which makes this false even while the overlay itself is still attached.
        return getParent() != null && mTarget.getView().getWindowToken() != null && !mActivity.isFinishing();
    }

    public void show() {
        Point point = mTarget.getPoint();
        int[] location = new int[2];
        // The overlay's own offset in the window is subtracted from the target point, which turns
        // the point into a position inside this view.
        getLocationInWindow(location);
        // The texts go below the circle when the target is in the upper half, above it otherwise.
        LayoutParams params = (LayoutParams) mTextHolder.getLayoutParams();
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Example for the upper half: with a screen height of 1920, target y 400, overlay at y 0
        // and radius 188, the texts start at 400 + 188 = 588, just under the circle.
        if (point.y < screenHeight / 2) {
            params.topMargin = (int) (point.y - location[1] + mRadius);
        } else {
            // Example for the lower half: the holder is pinned to the bottom, and target y 1500
            // gives a bottom margin of 1920 - 1500 + 188 = 608, which ends the texts just above
            // the circle.
            params.addRule(ALIGN_PARENT_BOTTOM);
            params.bottomMargin = (int) (screenHeight - point.y + mRadius);
        }
        mTextHolder.setLayoutParams(params);
        // Marks the overlay shown; only then does onDetachedFromWindow report it as hidden.
        mShown = true;
        // Alpha is set to 0 before VISIBLE, so the first visible frame is transparent and the
        // fade-in starts from nothing.
        setAlpha(0f);
        setVisibility(VISIBLE);
        // setListener(null) drops any listener still set on the view's shared animator.
        animate().alpha(1f).setDuration(mOptions.getFadeInDuration()).setListener(null);
        if (mListener != null) {
            mListener.onShowcaseViewShow(this);
        }
    }

    /**
     * Fades out and leaves the window; a one-shot showcase is stored as shot, so it is not shown
     * again.
     */
    public void hide() {
        if (mHiding) {
            return;
        }
        mHiding = true;
        // A shot type of 1 stores the showcase id through OneShotExecutor before the fade starts,
        // so the mark is written even if the fade never finishes.
        if (mOptions.getShotType() == 1) {
            new OneShotExecutor(getContext()).setHasShot(null, String.valueOf(mOptions.getShowcaseId()), true);
        }
        // onShowcaseViewHide fires as soon as the fade starts; onShowcaseViewDidHide comes only
        // after the overlay has been removed.
        if (mListener != null) {
            mListener.onShowcaseViewHide(this);
        }
        // Cancels a fade-in that may still be running, so the fade-out starts from the current
        // alpha.
        animate().cancel();
        animate().alpha(0f).setDuration(mOptions.getFadeOutDuration()).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
                // The overlay may already be detached by the time the fade ends, for example when
                // its window went away, so it is removed only if it still has a parent.
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(ShowcaseView.this);
                }
                didHide();
            }
        });
    }

    private void didHide() {
        if (!mHidden) {
            mHidden = true;
            if (mListener != null) {
                mListener.onShowcaseViewDidHide(this);
            }
        }
    }

    /**
     * A shown showcase whose window goes away (e.g. the activity is destroyed) counts as hidden.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // An overlay that was inserted but never shown stays silent when it is detached.
        if (mShown) {
            didHide();
        }
    }

    /**
     * The whole surface is filled with a translucent black, the circle at the target is cleared,
     * and the ring is stroked over its edge. Only then does super draw the texts and the button,
     * so they sit on top of the dimming.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        Point point = mTarget.getPoint();
        int[] location = new int[2];
        getLocationInWindow(location);
        float x = point.x - location[0];
        float y = point.y - location[1];
        canvas.drawColor(Color.argb(190, 0, 0, 0));
        canvas.drawCircle(x, y, mRadius, mEraserPaint);
        canvas.drawCircle(x, y, mRadius, mRingPaint);
        super.dispatchDraw(canvas);
    }

    /**
     * Touches inside the circle are passed on to the target. Outside they are kept, and hide the
     * showcase if the options say so.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Point point = mTarget.getPoint();
        int[] location = new int[2];
        getLocationInWindow(location);
        // Event coordinates are local to the overlay, so location is added to compare them with
        // the target point in window coordinates. Example: with radius 188, a touch 100 px right
        // of and 100 px below the point lies about 141 px away, which is inside the circle.
        double distance = Math.hypot(event.getX() + location[0] - point.x, event.getY() + location[1] - point.y);
        if (distance <= mRadius) {
            // Returning false leaves the event unhandled, so the window can pass it on to the
            // views beneath, the target among them.
            return false;
        }
        // Only ACTION_UP hides the overlay, once at the end of a gesture outside the circle. Every
        // outside event is still consumed, so nothing beneath reacts.
        if (mOptions.isHideOnClickOutside() && event.getAction() == MotionEvent.ACTION_UP) {
            hide();
        }
        return true;
    }
}
