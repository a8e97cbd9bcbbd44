// Stand-in for android.support.v7.app.MediaRouteActionProvider (support mediarouter-v7, not
// served): puts a MediaRouteButton in the action bar, visible while a route other than the default
// one matches the selector.
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;

public class MediaRouteActionProvider extends ActionProvider {
    private final MediaRouter mRouter;
    private MediaRouteSelector mSelector = MediaRouteSelector.EMPTY;
    private MediaRouteButton mButton;

    private final MediaRouter.Callback mCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshVisibility();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshVisibility();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshVisibility();
        }
    };

    public MediaRouteActionProvider(Context context) {
        super(context);
        mRouter = MediaRouter.getInstance(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if (!mSelector.equals(selector)) {
            mRouter.removeCallback(mCallback);
            if (!selector.isEmpty()) {
                mRouter.addCallback(selector, mCallback);
            }
            mSelector = selector;
            refreshVisibility();
            if (mButton != null) {
                mButton.setRouteSelector(selector);
            }
        }
    }

    public MediaRouteButton getMediaRouteButton() {
        return mButton;
    }

    public MediaRouteButton onCreateMediaRouteButton() {
        return new MediaRouteButton(getContext());
    }

    @Override
    public View onCreateActionView() {
        // Unlike the support library, which also hands the new button its dialog factory and
        // layout parameters, this stub passes only the selector, so the button keeps the default
        // dialog factory.
        mButton = onCreateMediaRouteButton();
        mButton.setRouteSelector(mSelector);
        return mButton;
    }

    @Override
    public boolean onPerformDefaultAction() {
        return mButton != null && mButton.showDialog();
    }

    @Override
    public boolean overridesItemVisibility() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return mRouter.isRouteAvailable(mSelector);
    }
}
