// Stand-in for android.support.v7.app.MediaRouteButton (support mediarouter-v7, not served): the cast
// button. A tap opens the chooser of matching routes, or the controller dialog of the selected one,
// through the activity's support FragmentManager.
package android.support.v7.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

import com.calvezo.player.R;

public class MediaRouteButton extends View {
    private static final String CHOOSER_FRAGMENT_TAG = "android.support.v7.mediarouter:MediaRouteChooserDialogFragment";
    private static final String CONTROLLER_FRAGMENT_TAG = "android.support.v7.mediarouter:MediaRouteControllerDialogFragment";

    private final MediaRouter mRouter;
    private MediaRouteSelector mSelector = MediaRouteSelector.EMPTY;
    private MediaRouteDialogFactory mDialogFactory = MediaRouteDialogFactory.getDefault();
    private boolean mAttachedToWindow;

    private final MediaRouter.Callback mCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute();
        }
    };

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.mediaRouteButtonStyle);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRouter = MediaRouter.getInstance(context);
        setClickable(true);
        setContentDescription(context.getString(R.string.mr_button_content_description));
        refreshRoute();
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if (!mSelector.equals(selector)) {
            mSelector = selector;
            if (mAttachedToWindow) {
                mRouter.addCallback(selector, mCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            }
            refreshRoute();
        }
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        mDialogFactory = factory;
    }

    /**
     * Shows the chooser while the default route (or one the selector does not match) is selected,
     * otherwise the controller dialog of the selected route.
     */
    public boolean showDialog() {
        if (!mAttachedToWindow) {
            return false;
        }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        MediaRouter.RouteInfo route = mRouter.getSelectedRoute();
        if (route.isDefault() || !route.matchesSelector(mSelector)) {
            if (fm.findFragmentByTag(CHOOSER_FRAGMENT_TAG) != null) {
                return false;
            }
            MediaRouteChooserDialogFragment fragment = mDialogFactory.onCreateChooserDialogFragment();
            fragment.setRouteSelector(mSelector);
            fragment.show(fm, CHOOSER_FRAGMENT_TAG);
        } else {
            if (fm.findFragmentByTag(CONTROLLER_FRAGMENT_TAG) != null) {
                return false;
            }
            mDialogFactory.onCreateControllerDialogFragment().show(fm, CONTROLLER_FRAGMENT_TAG);
        }
        return true;
    }

    private FragmentActivity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        throw new IllegalStateException("The MediaRouteButton's Context is not a FragmentActivity.");
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        // The support library also plays the click sound when super.performClick() did not handle
        // the click; this stub plays none.
        return showDialog() || handled;
    }

    /**
     * The button is as large as its art (the background), within what the parent allows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unlike the support library, which sizes the button from its remote indicator drawable
        // plus padding, this stub uses only the background's suggested minimum size.
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
        if (!mSelector.isEmpty()) {
            mRouter.addCallback(mSelector, mCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        }
        refreshRoute();
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttachedToWindow = false;
        mRouter.removeCallback(mCallback);
        super.onDetachedFromWindow();
    }

    /**
     * The art tells a connected button (a selected route the selector matches) from an idle one.
     */
    private void refreshRoute() {
        MediaRouter.RouteInfo route = mRouter.getSelectedRoute();
        boolean connected = !route.isDefault() && route.matchesSelector(mSelector);
        // The support library also enables the button only while a matching non-default route is
        // available, and animates while connecting; this stub only swaps the background, so the
        // button stays enabled.
        setBackgroundResource(connected ? R.drawable.mr_button_connected : R.drawable.mr_button_disconnected);
    }
}
