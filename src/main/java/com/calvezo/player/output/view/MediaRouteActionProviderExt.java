/*
 * Extends the media route action provider so that a showcase hint points at the route button while
 * the button is visible, and the hint is hidden when the button becomes hidden or is clicked.
 * Action bar visibility arrives as sticky EventBus events, and these set the flag that gates the
 * showcase. pause() clears the flag and unregisters. resume() registers again, so the latest
 * sticky event restores the flag from the current bar state.
 */
package com.calvezo.player.output.view;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;
import android.view.View;

import com.jalnovia.showcaseview.view.ShowcaseOptions;
import com.calvezo.player.R;
import com.calvezo.showcaseview.ShowcaseManager;

import de.greenrobot.event.EventBus;

public class MediaRouteActionProviderExt extends MediaRouteActionProvider  implements ActionBarVisibilityEvent.Listener {
    /**
     * Derived from the string's hashCode, so the same id is produced on every run and matches
     * between the show and hide calls.
     */
    public static final int MEDIA_ROUTER_BUTTON_SHOWCASE_ID = "MediaRouteButton".hashCode();

    private boolean mShowcaseEnabled = true;

    public MediaRouteActionProviderExt(Context context) {
        super(context);
        // Sticky registration delivers the last posted ActionBarVisibilityEvent right away, so the
        // flag reflects the bar's state before any new event arrives.
        EventBus.getDefault().registerSticky(this);
    }

    public void pause() {
        // Cleared before unregistering, so refreshVisibility calls made while paused neither show
        // nor hide the showcase. resume() does not set it back; only a delivered event or
        // setShowcaseEnabled does.
        mShowcaseEnabled = false;
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    public void resume() {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().registerSticky(this);
    }

    public boolean isShowcaseEnabled() {
        return mShowcaseEnabled;
    }

    @Override
    public void onEvent(ActionBarVisibilityEvent event) {
        setShowcaseEnabled(event.isVisible());
    }

    public void setShowcaseEnabled(boolean enabled) {
        mShowcaseEnabled = enabled;
        refreshVisibility();
    }

    @Override
    public void refreshVisibility() {
        super.refreshVisibility();
        // When disabled, neither branch runs, so a showcase already on screen is left as it is.
        if (isShowcaseEnabled()) {
            if (isVisible()) {
                showMediaRouteButtonShowcase();
            } else {
                hideMediaRouteButtonShowcase();
            }
        }
    }

    @Override
    public MediaRouteButton onCreateMediaRouteButton() {
        MediaRouteButton mediaRouteButton = new MediaRouterButtonExt(getContext());
        mediaRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMediaRouteButtonShowcase();
            }
        });
        return mediaRouteButton;
    }

    @Override
    public View onCreateActionView() {
        View view = super.onCreateActionView();
        if (isVisible()) {
            showMediaRouteButtonShowcase();
        }
        return view;
    }

    private void showMediaRouteButtonShowcase() {
        // Needs a created button to anchor to and an Activity context to pass to ShowcaseManager;
        // otherwise nothing is shown.
        if (getMediaRouteButton() != null && getContext() instanceof Activity) {
            ShowcaseOptions options = new ShowcaseOptions.Builder()
                    .setShowcaseId(MEDIA_ROUTER_BUTTON_SHOWCASE_ID)
                    .setFadeInDuration(2000)
                    .setFadeOutDuration(2000)
                    .setScale(0.5f)
                    .create();
            ShowcaseManager.getInstance().show(MEDIA_ROUTER_BUTTON_SHOWCASE_ID,
                    getMediaRouteButton(), (Activity)getContext(), -1, R.string.chromecast_showcase, options);
        }
    }

    private void hideMediaRouteButtonShowcase() {
        ShowcaseManager.getInstance().hide(MEDIA_ROUTER_BUTTON_SHOWCASE_ID);
    }
}
