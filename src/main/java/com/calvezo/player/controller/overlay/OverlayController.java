package com.calvezo.player.controller.overlay;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.event.AdsPluginEvent;
import com.calvezo.player.ads.event.AdsPluginEventListener;
import com.calvezo.player.controller.Controller;
import com.calvezo.player.controller.event.ControllerEvent;
import com.calvezo.player.controller.event.ControllerEventListener;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.controller.overlay.event.OverlayControllerEventListener;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.controller.overlay.view.OverlayLayout;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.core.view.PlayerView;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.util.SystemUiHider;

import de.greenrobot.event.EventBus;

/**
 * Subscribes to player, ad and controller events and switches the overlay layer through
 * LayerPicker. It also keeps the system UI and action bar in step with fullscreen.
 */
public class OverlayController implements
        AdsPluginEventListener.AdEvent,
        Controller,
        ControllerEventListener.Tap,
        OverlayControllerEventListener.Close,
        OverlayControllerEventListener.FullscreenChanged,
        PlayerEventListener.Close,
        PlayerEventListener.DataSourceChanged,
        PlayerEventListener.Error,
        PlayerEventListener.Open,
        PlayerEventListener.StateChanged {
    // default priorities
    public static final int LAYER_PRIORITY_NORMAL = 50;
    /**
     * LayerCorrespondence writes these values into the Layer constants before every pick.
     */
    public static final int LAYER_PRIORITY_HIGH = 100;

    private final OverlayLayout mLayout;
    private final LayerViewProvider mLayerViewProvider;
    private final LayerPicker mLayerPicker;
    private final EventBus mEventBus;
    private final VideoPlayerFragment mFragment;
    private final PlayerView mPlayerView;
    private final SystemUiHider mSystemUiHider;

    private boolean mBackButtonEnabled;

    public OverlayController(VideoPlayerFragment fragment, PlayerView playerView, EventBus eventBus) {
        super();

        mFragment = fragment;
        mPlayerView = playerView;
        mEventBus = eventBus;

        // register for player events
        mEventBus.register(this);

        // create overlay layout
        mLayout = new OverlayLayout(fragment.getActivity());
        mLayerViewProvider = new LayerViewProvider(fragment, eventBus);
        mLayerPicker = new LayerPicker(mFragment);
        // A view exists for every layer before the layout is attached and IDLE is activated.
        createLayerViews();

        // initialize overlay itself
        playerView.addView(mLayout);
        // This bypasses setLayer, so the initial IDLE posts no LayerChanged event and does not
        // update the system UI.
        mLayout.setActiveLayer(Layer.IDLE, false);

        // hack the system UI
        mSystemUiHider = SystemUiHider.getInstance(fragment.getActivity(), playerView);
        mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
            @Override
            public void onVisibilityChange(boolean visible) {
                // When system UI reappears during fullscreen playback, the same toggle as a tap
                // runs. For regular content that brings up CONTROLS, and during an ad it stays on
                // PLAYBACK.
                if (visible && getLayer() == Layer.PLAYBACK && mPlayerView.isFullscreen()) {
                    switchLayerByControllerEvent(true);
                }
            }
        });
    }

    protected final Context getContext() {
        return mFragment.getActivity();
    }

    protected final VideoPlayerFragment getFragment() {
        return mFragment;
    }

    protected final EventBus getEventBus() {
        return mEventBus;
    }

    /**
     * Unregistering first stops events from reaching a layout that is being destroyed.
     */
    @Override
    public void destroy() {
        // unregister for player events
        mEventBus.unregister(this);
        // remove layout
        mLayout.destroy();
        mPlayerView.removeView(mLayout);
    }

    /**
     * The layout is updated even for the same layer. LayerChanged and the system UI update happen
     * only on a real change.
     */
    public void setLayer(Layer layer, boolean animated) {
        Layer oldLayer = getLayer();

        mLayout.setActiveLayer(layer, animated);

        if (oldLayer != layer) {
            onLayerChanged(layer);
        }
    }

    public void setBackButtonEnabled(boolean backButtonEnabled) {
        mBackButtonEnabled = backButtonEnabled;
    }

    public boolean isBackButtonEnabled() {
        return mBackButtonEnabled;
    }

    protected void onLayerChanged(Layer layer) {
        // send event to notify listeners
        mEventBus.post(new OverlayControllerEvent.LayerChanged(layer));
        // update the system UI elements
        updateSystemUi();
    }

    public Layer getLayer() {
        return mLayout.getActiveLayer();
    }

    /**
     * Replaces the view of every layer. It runs again whenever the data source changes.
     */
    private void createLayerViews() {
        for (Layer layer : Layer.values()) {
            LayerView layerView = mLayerViewProvider.create(layer);
            mLayout.setLayer(layer, layerView);
        }
    }

    private void updateLayerViews(DataSource dataSource) {
        mLayerViewProvider.setDataSource(dataSource);
        createLayerViews();
    }

    @Override
    public void onEventMainThread(PlayerEvent.Open event) {
        updateLayerViews(event.getDataSource());
    }

    @Override
    public void onEventMainThread(PlayerEvent.Close event) {
        // Views fall back to the base factory before the switch to IDLE.
        updateLayerViews(null);
        switchLayerByPlayerEvent(event);
    }

    @Override
    public void onEventMainThread(PlayerEvent.DataSourceChanged event) {
        updateLayerViews(event.getDataSource());
    }

    @Override
    public void onEventMainThread(PlayerEvent.Error event) {
        switchLayerByPlayerEvent(event);
    }

    // Close or Error
    private void switchLayerByPlayerEvent(PlayerEvent event) {
        Layer targetLayer = mLayerPicker.pick(event);

        if (targetLayer != null) {
            // Other targets, such as IDLE on Close, always apply.
            if (targetLayer != Layer.ERROR || getLayer() == Layer.IDLE) {
                // the error layer is only shown when the overlay is idle
                setLayer(targetLayer, false);
            }
        }
    }

    @Override
    public void onEventMainThread(AdsPluginEvent.AdEvent event) {
        Layer targetLayer = mLayerPicker.pick(event);

        if (targetLayer != null) {
            setLayer(targetLayer, true);
        }
    }

    @Override
    public void onEventMainThread(ControllerEvent.Tap event) {
        // we have to switch layer when user taps
        switchLayerByControllerEvent(true);
    }

    @Override
    public void onEventMainThread(OverlayControllerEvent.Close event) {
        // we have to switch layer when the overlay is closed
        switchLayerByControllerEvent(true);
    }

    // Tap or Close
    private void switchLayerByControllerEvent(boolean animated) {
        Layer currentLayer = getLayer();
        Layer targetLayer = mLayerPicker.pick(currentLayer);

        if (targetLayer != null) {
            setLayer(targetLayer, animated);
        }
    }

    // state has changed, so we may need to switch the layer - e.g. at the end of playback
    @Override
    public void onEventMainThread(PlayerEvent.StateChanged event) {
        Layer targetLayer = mLayerPicker.pick(event.getPlaybackState());

        // While CONTROLS is showing, a PLAYBACK target counts as already active, so a state change
        // does not hide the controls.
        if (targetLayer != null && !isActiveLayer(targetLayer)) {
            setLayer(targetLayer, false);
        }
    }

    private boolean isActiveLayer(Layer targetLayer) {
        Layer currentLayer = getLayer();
        // The && binds tighter than ||. This is true for an exact match, or for a PLAYBACK target
        // while CONTROLS is shown.
        return currentLayer != null && (targetLayer == Layer.PLAYBACK && currentLayer == Layer.CONTROLS || currentLayer == targetLayer);
    }

    @Override
    public void onEventMainThread(OverlayControllerEvent.FullscreenChanged event) {
        // switch current layer if needed
        if (event.isFullscreen() && getLayer() == Layer.CONTROLS) {
            // The switch must come before updateSystemUi so that the system UI follows the new
            // layer.
            switchLayerByControllerEvent(false); // switch to Playback layer without animation
        }
        // enable layout adjustment for fullscreen
        mSystemUiHider.setFitsSystemWindows(mLayout, event.isFullscreen());
        // update system UI visibility
        updateSystemUi();
        // if switched to fullscreen, hide action bar
        setActionBarVisible(!event.isFullscreen());
    }

    /**
     * Updates system UI visibility according to current Overlay Layer.
     */
    private void updateSystemUi() {
        if (!mPlayerView.isFullscreen()) {
            // regular mode, so show system UI elements
            mSystemUiHider.show();
        } else {
            // fullscreen mode
            Layer currentLayer = getLayer();
            // In CONTROLS the system UI is shown once playback completes. Otherwise it is left as
            // it was.
            if (currentLayer == Layer.CONTROLS) {
                // when in playback controls, show system UI elements once playback is completed
                if (mFragment.getPlaybackState() == PlaybackState.COMPLETED) {
                    mSystemUiHider.show();
                }
            } else if (currentLayer == Layer.PLAYBACK || currentLayer == Layer.LOADING) {
                // when in playback stream, hide system UI elements
                mSystemUiHider.hide();
            } else {
                // always show when in idle or error layer
                mSystemUiHider.show();
            }
        }
    }

    /**
     * Only ActionBarActivity hosts that have a support action bar are affected. Other hosts are
     * ignored.
     */
    private void setActionBarVisible(boolean visible) {
        Activity activity = mFragment.getActivity();
        if (activity instanceof ActionBarActivity) {
            ActionBarActivity actionBarActivity = (ActionBarActivity) activity;
            ActionBar actionBar = actionBarActivity.getSupportActionBar();
            if (actionBar != null) {
                if (visible) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            }
        }
    }

    /**
     * Overlay layer enumeration
     */
    public enum Layer {
        IDLE,       // idle layer
        LOADING,    // loading layer
        PLAYBACK,   // playback layer
        CONTROLS,   // playback controls layer
        ERROR;      // error layer

        /**
         * Enum fields are shared by every controller and picker in the process, so the last
         * priority update wins.
         */
        private int mPriority = LAYER_PRIORITY_NORMAL;   // all priorities are initially equal

        /**
         * Returns priority for specific layer
         */
        public int getPriority() {
            return mPriority;
        }

        /**
         * Sets priority for specific layer, package-local
         */
        void setPriority(int priority) {
            mPriority = priority;
        }
    }
}
