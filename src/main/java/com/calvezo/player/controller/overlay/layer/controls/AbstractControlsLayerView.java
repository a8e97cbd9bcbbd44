/*
 * Builds the player's on-screen controls layer. The constructor inflates a shared layout plus a
 * live or on-demand bottom panel, then wires the play/pause, fullscreen, back, quality and
 * media-route widgets. Between onCreate and onDestroy the layer is registered on the event bus,
 * and player open, playback-state and fullscreen events refresh the widgets; onShow pulls the same
 * state straight from the fragment. setVisible either toggles the layer directly or, with
 * animation on, slides the panels and fades the play button, while mVisible keeps the requested
 * state so late animation callbacks can tell whether to really hide. A showcase hint for the
 * media-route button is shown or hidden as the button appears, the layer shows or hides, and
 * fullscreen changes.
 */
package com.calvezo.player.controller.overlay.layer.controls;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalnovia.showcaseview.view.OnShowcaseEventListener;
import com.jalnovia.showcaseview.view.ShowcaseOptions;
import com.jalnovia.showcaseview.view.ShowcaseView;
import com.calvezo.player.Config;
import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.OverlayController;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.controller.overlay.event.OverlayControllerEventListener;
import com.calvezo.player.controller.overlay.layer.AutoCloseableLayerView;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.exception.IllegalPlayerStateException;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.output.OutputDeviceTracker;
import com.calvezo.player.output.view.MediaRouteActionProviderExt;
import com.calvezo.player.output.view.MediaRouterButtonExt;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.Metadata;
import com.calvezo.player.source.QualityDataSource;
import com.calvezo.player.source.Stream;
import com.calvezo.showcaseview.ShowcaseManager;
import com.calvezo.util.AndroidUtils;
import com.calvezo.util.Log;
import com.calvezo.view.QualitySwitcher;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Subclasses pass only the live flag and add their own widgets; the fullscreen and back-button
 * updates are protected so a subclass can adjust its layout around them.
 */
public abstract class AbstractControlsLayerView extends AutoCloseableLayerView
    implements OverlayControllerEventListener.FullscreenChanged, PlayerEventListener.Open,
    PlayerEventListener.StateChanged {
    private static final String TAG = Log.makeLogTag(AbstractControlsLayerView.class);

    private final Context mContext;
    private final Resources mResources;
    private final VideoPlayerFragment mFragment;
    private final EventBus mEventBus;

    /**
     * Requested visibility, which can differ from the view's real visibility while a hide
     * animation is still running; isVisible reports this field, not the view.
     */
    private boolean mVisible;
    private final View mPanelTop;
    private final View mPanelBottom;
    private final ImageButton mPausePlayButton;
    private final ToggleButton mFullscreenButton;
    private final View mBackButton;
    private final TextView mTitle;
    private final TextView mDescription;
    private final View mMediaRouterButtonHolder;
    private final MediaRouterButtonExt mMediaRouterButton;
    private final QualitySwitcher mQualitySwitcher;

    /**
     * The live flag only picks which layout the bottom-panel stub inflates; every other widget is
     * looked up by id after inflation.
     */
    protected AbstractControlsLayerView(VideoPlayerFragment playerFragment, EventBus eventBus,
                                              boolean live) {
        super(playerFragment, eventBus);
        mContext = playerFragment.getActivity();
        mResources = getResources();
        mFragment = playerFragment;
        mEventBus = eventBus;

        // add controls
        View controls = getInflater().inflate(R.layout.controls_layer, this, true);
        if (controls != null) {
            ViewStub stub = (ViewStub) controls.findViewById(R.id.panel_bottom_stub);
            if (stub != null) {
                // Giving the inflated panel the panel_bottom id lets the lookup below find it
                // whichever layout was chosen.
                stub.setInflatedId(R.id.panel_bottom);
                stub.setLayoutResource(live ? R.layout.controls_bottom_live :
                    R.layout.controls_bottom_demand);
                stub.inflate();
            }
        }

        // Seeds mVisible from the initial view visibility so isVisible is correct before the first
        // setVisible call.
        mVisible = getVisibility() == View.VISIBLE;

        mPanelTop = findViewById(R.id.panel_top);
        mPanelBottom = findViewById(R.id.panel_bottom);

        mPausePlayButton = (ImageButton) findViewById(R.id.play_pause_button);
        mPausePlayButton.setOnClickListener(new PausePlayButtonClickListener());
        OnClickListener fullscreenClickListener = new FullscreenButtonClickListener();
        mFullscreenButton = (ToggleButton) findViewById(R.id.fullscreen_button);
        mFullscreenButton.setOnClickListener(fullscreenClickListener);
        mBackButton = findViewById(R.id.back_button);
        // The back button shares the fullscreen listener; since it is only visible in fullscreen,
        // pressing it toggles fullscreen off.
        mBackButton.setOnClickListener(fullscreenClickListener);
        // Back button, title and description start hidden; updateFullscreenViews and updateTitles
        // decide later whether to show them.
        mBackButton.setVisibility(View.GONE);
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setVisibility(View.GONE);
        mDescription = (TextView) findViewById(R.id.description);
        mDescription.setVisibility(View.GONE);
        mMediaRouterButtonHolder = findViewById(R.id.media_route_button_holder);
        OutputDeviceManager deviceManager = OutputDeviceManager.getInstance();
        mMediaRouterButton = (MediaRouterButtonExt) findViewById(R.id.media_route_button);
        // The route selector is set only when the device manager is already connected at
        // construction time.
        if (mMediaRouterButton != null && deviceManager.isConnected()) {
            mMediaRouterButton.setRouteSelector(deviceManager.getMediaRouteSelector());
        }
        mQualitySwitcher = (QualitySwitcher) findViewById(R.id.quality_switcher);
        mQualitySwitcher.setOnChangeQualityListener(new QualityChangeListener());
        mQualitySwitcher.setVisibility(View.GONE);
        // With animation on, panels and play button start GONE so the first showAnimation has a
        // real visibility change to animate; animateView does nothing for a view already at its
        // target visibility.
        if (Config.OverlayController.CONTROLS_ANIMATION_ENABLED) {
            mPausePlayButton.setVisibility(View.GONE);
            mPanelTop.setVisibility(View.GONE);
            mPanelBottom.setVisibility(View.GONE);
        }
    }

    protected final VideoPlayerFragment getPlayerFragment() {
        return mFragment;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (mEventBus != null) {
            mEventBus.register(this);
        }
        if (mMediaRouterButton != null) {
            mMediaRouterButton.setupDeviceTracker(new MediaRouteButtonAppearanceCallback());
            // Tapping the route button dismisses its showcase hint.
            mMediaRouterButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMediaRouteButtonShowcase();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mEventBus != null) {
            mEventBus.unregister(this);
        }
        if (mMediaRouterButton != null) {
            // Passing null detaches the tracking callback set in onCreate.
            mMediaRouterButton.setupDeviceTracker(null);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        VideoPlayerFragment playerFragment = getPlayerFragment();
        updateFullscreenViews(playerFragment.isFullscreen());
        updatePlayPauseButton(playerFragment.getPlaybackState());
        DataSource dataSource = getPlayerFragment().getDataSource();
        if (dataSource != null) {
            updateQualitySwitcher(dataSource);
            updateTitles(dataSource.getMetadata());
        }
    }

    private void showMediaRouteButtonShowcase() {
        // Runs only when the route button is actually on screen (isShown also requires every
        // ancestor to be visible) and the context is an Activity, because the manager is handed an
        // Activity.
        if (mMediaRouterButton != null && mMediaRouterButton.isShown()
            && mContext instanceof Activity) {
            // While the showcase is on screen the layer is hidden through the base class directly,
            // bypassing this class's setVisible so mVisible and the panel animations are
            // untouched; the layer comes back only once the showcase has fully faded out.
            OnShowcaseEventListener showcaseEventListener = new OnShowcaseEventListener() {

                @Override
                public void onShowcaseViewHide(ShowcaseView showcaseView) {
                    // ignore
                }

                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                    AbstractControlsLayerView.super.onShow();
                }

                @Override
                public void onShowcaseViewShow(ShowcaseView showcaseView) {
                    AbstractControlsLayerView.super.onHide();
                }
            };
            // The same showcase id is used here and in hideMediaRouteButtonShowcase, so a hide
            // always targets this hint; it fades in and out over 2000 ms each and is drawn at half
            // scale.
            ShowcaseOptions showcaseOptions =
                new ShowcaseOptions.Builder()
                    .setShowcaseId(MediaRouteActionProviderExt.MEDIA_ROUTER_BUTTON_SHOWCASE_ID)
                    .setFadeInDuration(2000)
                    .setFadeOutDuration(2000)
                    .setScale(0.5F)
                    .create();
            ShowcaseManager mediaRouteButtonShowcaseManager = ShowcaseManager.getInstance();
            mediaRouteButtonShowcaseManager.show(MediaRouteActionProviderExt.MEDIA_ROUTER_BUTTON_SHOWCASE_ID,
                mMediaRouterButton, (Activity) getContext(), -1,
                R.string.chromecast_showcase, showcaseOptions, showcaseEventListener);
        }
    }

    private void hideMediaRouteButtonShowcase() {
        // Called from the route tap, the hide animation, leaving fullscreen and losing all routes;
        // it only asks the manager to hide the showcase by its id.
        ShowcaseManager mediaRouteButtonShowcaseManager = ShowcaseManager.getInstance();
        mediaRouteButtonShowcaseManager.hide(MediaRouteActionProviderExt.MEDIA_ROUTER_BUTTON_SHOWCASE_ID);
    }

    @Override
    public void setVisible(boolean visible) {
        mVisible = visible;
        // In the animated path, hiding leaves the layer itself visible. The play/pause fade-out's
        // end callback calls hideControlsLayer, which hides the layer, or hideAnimation does when
        // that fade-out cannot run.
        if (Config.OverlayController.CONTROLS_ANIMATION_ENABLED && isAnimationEnabled()) {
            // Showing makes the layer visible first so the slide-ins are on screen; in this path
            // the showcase starts from the top panel's animation end, not here.
            if (visible) {
                super.setVisible(true);
                showAnimation();
            } else {
                hideAnimation();
            }
        } else {
            // Without animation the layer and the showcase follow the requested visibility at
            // once.
            super.setVisible(visible);
            if (visible) {
                showMediaRouteButtonShowcase();
            } else {
                hideMediaRouteButtonShowcase();
            }
        }
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    protected final void fireEvent(Object event) {
        // With a null bus the event is silently dropped.
        if (mEventBus != null) {
            mEventBus.post(event);
        }
    }

    private void showAnimation() {
        // The top panel slides in only if it holds some visible widget, so an empty bar is never
        // shown; in that case the showcase is not started from here.
        if (isTopBarNeedShow()) {
            animateView(mPanelTop, View.VISIBLE, R.anim.slide_in_top, new FallbackAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    showMediaRouteButtonShowcase();
                }

                @Override
                public void onAnimationFail() {
                    showMediaRouteButtonShowcase();
                }
            });
        }
        animateView(mPanelBottom, View.VISIBLE, R.anim.slide_in_bottom, null);
        // While playback is busy the play button is left alone; updatePlayPauseButton keeps it
        // INVISIBLE until the busy state ends.
        if (!isPlayPauseBusy()) {
            animateView(mPausePlayButton, View.VISIBLE, R.anim.fade_in, null);
        }
    }

    private void hideAnimation() {
        // The top panel always gets a slide-out request; if it is already GONE, animateView
        // returns without calling the listener, so the showcase is not hidden from here.
        animateView(mPanelTop, View.GONE, R.anim.slide_out_top, new FallbackAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                hideMediaRouteButtonShowcase();
            }

            @Override
            public void onAnimationFail() {
                hideMediaRouteButtonShowcase();
            }
        });
        animateView(mPanelBottom, View.GONE, R.anim.slide_out_bottom, null);
        // The play button's fade-out decides when the whole layer hides; when busy there is no
        // fade to wait for, so the layer hides at once while the panel slide-outs may still be
        // running.
        if (!isPlayPauseBusy()) {
            animateView(mPausePlayButton, View.GONE, R.anim.fade_out, new FallbackAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    hideControlsLayer();
                }

                @Override
                public void onAnimationFail() {
                    hideControlsLayer();
                }
            });
        } else {
            hideControlsLayer();
        }
    }

    private void hideControlsLayer() {
        // Checks mVisible rather than the view, so a show request during the fade-out cancels the
        // pending hide: hide then show before the fade ends leaves mVisible true and the layer
        // stays up.
        if (!isVisible()) {
            super.setVisible(false);
        }
    }

    /**
     * Clears any running animation, then acts only when the visibility really changes. The new
     * visibility is set right after the animation starts, so the end state does not depend on the
     * animation. If the animation resource cannot be loaded, the view just snaps to its new
     * visibility and onAnimationFail runs in place of the end callback, after the visibility is
     * set.
     */
    private void animateView(View v, int visibility,
                             int resAnimation, FallbackAnimationListener fallbackAnimationListener) {
        v.clearAnimation();
        if (v.getVisibility() != visibility) {
            Animation animation = null;
            try {
                animation = AnimationUtils.loadAnimation(mContext, resAnimation);
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, "Failed to load animation!");
            }
            if (animation != null) {
                if (fallbackAnimationListener != null) {
                    animation.setAnimationListener(fallbackAnimationListener);
                }
                v.startAnimation(animation);
            }
            v.setVisibility(visibility);
            if (animation == null && fallbackAnimationListener != null) {
                fallbackAnimationListener.onAnimationFail();
            }
        }
    }

    @Override
    public void onEventMainThread(PlayerEvent.StateChanged event) {
        PlaybackState state = event.getPlaybackState();
        updatePlayPauseButton(state);
    }

    @Override
    public void onEventMainThread(OverlayControllerEvent.FullscreenChanged event) {
        updateFullscreenViews(event.isFullscreen());
    }

    private void updateFullscreenViews(boolean isFullscreen) {
        // When the overlay controller enables the back button it replaces the fullscreen toggle;
        // the route button holder follows fullscreen in both modes.
        if (isBackButtonEnabled()) {
            updateBackButton(isFullscreen);
        } else {
            updateFullscreenButton(isFullscreen);
        }
        updateMediaRouteButtonHolder(isFullscreen);
    }

    private void updateMediaRouteButtonHolder(boolean isFullscreen) {
        if (mMediaRouterButtonHolder != null) {
            // On devices AndroidUtils reports as mobile the route holder is always shown;
            // elsewhere it is shown only in fullscreen.
            if (AndroidUtils.isMobileDevice(mContext) || isFullscreen) {
                mMediaRouterButtonHolder.setVisibility(View.VISIBLE);
                showMediaRouteButtonShowcase();
            } else {
                mMediaRouterButtonHolder.setVisibility(View.GONE);
                hideMediaRouteButtonShowcase();
            }
        }
    }

    private boolean isBackButtonEnabled() {
        OverlayController controller = mFragment.getController(OverlayController.class);
        // A missing overlay controller counts as back button disabled.
        return controller != null && controller.isBackButtonEnabled();
    }

    @Override
    public void onEventMainThread(PlayerEvent.Open event) {
        // Uses the source carried by the event rather than the fragment's, so the widgets reflect
        // the source just opened.
        DataSource dataSource = event.getDataSource();
        updateQualitySwitcher(dataSource);
        updateTitles(dataSource.getMetadata());
    }

    /**
     * Sources without quality variants hide the switcher. For a quality source, each LOW or HIGH
     * stream names its button, and with two LOW streams the later name wins. A current stream that
     * is not LOW, whatever its quality, selects HIGH: streams LOW and HIGH with the HIGH one
     * playing select HIGH.
     */
    private void updateQualitySwitcher(DataSource dataSource) {
        if (dataSource instanceof QualityDataSource) {
            QualityDataSource qualityDataSource = (QualityDataSource) dataSource;
            List<Stream> streamList = qualityDataSource.getStreamList();
            for (Stream stream : streamList) {
                if (stream.getQuality() == Stream.StreamQuality.LOW) {
                    mQualitySwitcher.setButtonLowText(stream.getName());
                }
                if (stream.getQuality() == Stream.StreamQuality.HIGH) {
                    mQualitySwitcher.setButtonHighText(stream.getName());
                }
            }
            if (dataSource.getStream().getQuality() == Stream.StreamQuality.LOW) {
                mQualitySwitcher.setButtonSelected(QualitySwitcher.LOW);
            } else {
                mQualitySwitcher.setButtonSelected(QualitySwitcher.HIGH);
            }
            mQualitySwitcher.setVisibility(View.VISIBLE);
        } else {
            mQualitySwitcher.setVisibility(View.GONE);
        }
    }

    private void updateTitles(Metadata metadata) {
        String title = metadata != null ? metadata.getTitle() : null;
        String description = metadata != null ? metadata.getDescription() : null;
        // Metadata.UNKNOWN counts as no title. Clearing the text as well as hiding it stops
        // stale text from a previous source coming back.
        if (!TextUtils.isEmpty(title) && !title.equals(Metadata.UNKNOWN)) {
            mTitle.setText(title);
            mTitle.setVisibility(View.VISIBLE);
        } else {
            mTitle.setText(null);
            mTitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(description) && !description.equals(Metadata.UNKNOWN)) {
            mDescription.setText(description);
            mDescription.setVisibility(View.VISIBLE);
        } else {
            mDescription.setText(null);
            mDescription.setVisibility(View.GONE);
        }
    }

    protected void updatePlayPauseButton(PlaybackState state) {
        // While busy the button goes INVISIBLE, keeping its space in the layout. Once not busy it
        // is made VISIBLE only if it was INVISIBLE, so a GONE button hidden by the animated path
        // stays hidden. States matching none of the branches leave the icon unchanged.
        if (isPlayPauseBusy()) {
            mPausePlayButton.setVisibility(View.INVISIBLE);
        } else {
            if (mPausePlayButton.getVisibility() == View.INVISIBLE) {
                mPausePlayButton.setVisibility(View.VISIBLE);
            }
            // Playing shows pause, paused or idle shows play, and completed shows replay, matching
            // what a tap will do.
            if (state.isPlaying()) {
                Log.v(TAG, "Play/Pause button update to: pause");
                mPausePlayButton.setImageResource(R.drawable.button_pause);
            } else if (state.isPaused() || state.isIdle()) {
                Log.v(TAG, "Play/Pause button update to: play");
                mPausePlayButton.setImageResource(R.drawable.button_play);
            } else if (state.isCompleted()) {
                Log.v(TAG, "Play/Pause button update to: replay");
                mPausePlayButton.setImageResource(R.drawable.button_replay);
            }
        }
    }

    private boolean isPlayPauseBusy() {
        // Busy is judged from the fragment's current state, not from an event's state: idle,
        // preparing, buffering or seeking.
        PlaybackState playbackState = getPlayerFragment().getPlaybackState();
        return playbackState.isIdle() || playbackState.isPreparing()
            || playbackState.isBuffering() || playbackState.isSeeking();
    }

    protected void updateFullscreenButton(boolean isFullscreen) {
        mFullscreenButton.setChecked(isFullscreen);
        mFullscreenButton.setVisibility(View.VISIBLE);
    }

    protected void updateBackButton(boolean isFullscreen) {
        // In back-button mode the fullscreen toggle is always hidden and the back button appears
        // only in fullscreen; title and description lose their left padding in fullscreen and get
        // controller_title_margin otherwise.
        mFullscreenButton.setVisibility(View.GONE);
        mBackButton.setVisibility(isFullscreen ? View.VISIBLE : View.GONE);
        int titlePaddingLeft =
            mResources.getDimensionPixelOffset(R.dimen.controller_title_margin);
        if (isFullscreen) {
            mTitle.setPadding(0, 0, 0, 0);
            mDescription.setPadding(0, 0, 0, 0);
        } else {
            mTitle.setPadding(titlePaddingLeft, 0, 0, 0);
            mDescription.setPadding(titlePaddingLeft, 0, 0, 0);
        }
    }

    protected boolean isTopBarNeedShow() {
        // True when any top-panel widget is VISIBLE; showAnimation uses it to skip sliding in an
        // empty top bar.
        return isVisibleView(mBackButton) || isVisibleView(mTitle) || isVisibleView(mDescription)
            || isVisibleView(mQualitySwitcher) || isVisibleView(mMediaRouterButton);
    }

    private boolean isVisibleView(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Animation listener with empty defaults plus onAnimationFail, which animateView calls when
     * the animation cannot be loaded, so callers put the same follow-up in both the normal
     * callback and the fail callback.
     */
    private class FallbackAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationFail() {
        }
    }

    /**
     * Keeps the route button visible exactly while the device manager reports at least one remote
     * route; adding and removing a route both recompute from the full list, whichever route
     * changed.
     */
    private final class MediaRouteButtonAppearanceCallback extends OutputDeviceTracker.DeviceTrackingCallback {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            fireAction(null);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            fireAction(null);
        }

        @Override
        protected void fireAction(MediaRouter.RouteInfo route) {
            updateButtonVisibility();
        }

        private void updateButtonVisibility() {
            if (mMediaRouterButton != null) {
                boolean mediaRouteButtonVisibility =
                    OutputDeviceManager.getInstance().getRemoteRoutes().size() > 0;
                mMediaRouterButton
                    .setVisibility(mediaRouteButtonVisibility ? View.VISIBLE : View.GONE);
                if (mediaRouteButtonVisibility) {
                    showMediaRouteButtonShowcase();
                } else {
                    hideMediaRouteButtonShowcase();
                }
            }
        }
    }

    protected class QualityChangeListener implements QualitySwitcher.OnChangeQualityListener {
        @Override
        public void onChangeQuality(int buttonIndex) {
            getPlayerFragment().changeQuality(
                buttonIndex == QualitySwitcher.HIGH ? Stream.StreamQuality.HIGH : Stream.StreamQuality.LOW);
        }
    }

    protected class FullscreenButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            VideoPlayerFragment playerFragment = getPlayerFragment();
            // Toggles relative to the fragment's fullscreen state, not the button's checked state.
            playerFragment.setFullscreen(!playerFragment.isFullscreen());
        }
    }

    protected class PausePlayButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Taps before the fragment is ready do nothing. After completion, a tap resets the
            // start position to a fresh PlaybackTimeline and reopens the source instead of
            // toggling; in any other state it toggles play and pause. Player state errors are
            // logged with wtf rather than thrown.
            try {
                if (getPlayerFragment().isReady()) {
                    if (getPlayerFragment().getPlaybackState().isCompleted()) {
                        DataSource dataSource = getPlayerFragment().getDataSource();
                        if (dataSource != null) { // reset start position
                            dataSource.setStartPosition(new PlaybackTimeline());
                        }
                        getPlayerFragment().open();
                    } else {
                        getPlayerFragment().togglePlayPause();
                    }
                }
            } catch (IllegalPlayerStateException e) {
                Log.wtf(TAG, e);
            }
        }
    }
}
