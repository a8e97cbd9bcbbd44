package com.calvezo.player;

import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvezo.player.ads.AdsProvider;
import com.calvezo.player.controller.BufferingController;
import com.calvezo.player.controller.Controller;
import com.calvezo.player.controller.HotkeyController;
import com.calvezo.player.controller.WatchTimeoutController;
import com.calvezo.player.controller.overlay.OverlayController;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.player.core.PlaybackTimelineUpdater;
import com.calvezo.player.core.Player;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.factory.PlayerFactory;
import com.calvezo.player.core.view.PlayerView;
import com.calvezo.player.exception.IllegalPlayerStateException;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.exception.UpnpIsNotAllowedException;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.output.OutputDeviceTracker;
import com.calvezo.player.output.OutputDeviceTracker.DeviceTrackingCallback;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.QualityDataSource;
import com.calvezo.player.source.Stream;
import com.calvezo.util.Log;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Fragment for playing video.
 */
public class VideoPlayerFragment extends BasePlayerFragment {
    /**
     * Log cat TAG.
     */
    private static final String TAG = Log.makeLogTag(VideoPlayerFragment.class);

    /**
     * Keyed by each controller's runtime class, so there is at most one controller per concrete
     * class. The linked map keeps registration order, and destroyControllers() follows that order.
     */
    private final Map<Class<? extends Controller>, Controller> mControllerMap = Maps.newLinkedHashMap();
    private DataSource mCurrentDataSource;
    private Player mPlayer;
    private PlayerView mPlayerView;
    private PlaybackTimelineUpdater mTimelineUpdater;
    private boolean mAdsEnabled;
    private AdsProvider mAdsProvider;
    private OutputDeviceTracker mOutputDeviceTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view must exist before the ads provider and the controllers below, because they are
        // handed mPlayerView or its ad holder.
        createPlayerView();

        // This must be created before anything can call setPlayer(), which uses it without a null
        // check.
        mTimelineUpdater = new PlaybackTimelineUpdater(getEventBus());

        mAdsProvider = new AdsProvider(this, getEventBus(), mPlayerView.getAdHolder());
        // Ads are on by default. The flag is only read when a source is opened.
        setAdsEnabled(true);

        mOutputDeviceTracker = new OutputDeviceTracker(new DeviceSelectionCallback());
        // Detached again in onDestroy().
        mOutputDeviceTracker.attach();

        registerController(new OverlayController(this, mPlayerView, getEventBus()));
        registerController(new BufferingController(getActivity(), mPlayerView, getEventBus()));
        registerController(new HotkeyController(this, getEventBus()));
        registerController(new WatchTimeoutController(this, getEventBus()));
    }

    private void createPlayerView() {
        mPlayerView = new PlayerView(getActivity(), getEventBus());
        mPlayerView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Registering a second controller of the same concrete class destroys the old one and replaces
     * it. A subclass gets its own entry.
     */
    protected void registerController(Controller controller) {
        Class<? extends Controller> key = controller.getClass();
        if (this.mControllerMap.containsKey(key)) {
            Controller oldController = this.mControllerMap.get(key);
            oldController.destroy();
        }
        this.mControllerMap.put(key, controller);
    }

    private void destroyControllers() {
        for (Controller controller : mControllerMap.values()) {
            controller.destroy();
        }
        mControllerMap.clear();
    }

    /**
     * The lookup matches the exact class only, so a registered subclass is not found by its parent
     * class. Returns null when nothing is registered.
     */
    public <T extends Controller> T getController(Class<T> clazz) {
        Controller controller = mControllerMap.get(clazz);
        return controller == null ? null : clazz.cast(controller);
    }

    /**
     * Enable or disable ads for next time.
     * @param enabled true to enable ads
     */
    public void setAdsEnabled(boolean enabled) {
        mAdsEnabled = enabled;
    }

    /**
     * Check whether ads are enabled.
     * @return enabled or disabled ads
     */
    public boolean isAdsEnabled() {
        return mAdsEnabled;
    }

    @Override
    public void onDestroy() {
        // The view lives as long as the fragment, as the controllers and the ads provider built in
        // onCreate() hold it.
        if (mPlayerView != null) {
            mPlayerView.destroy();
            mPlayerView.removeAllViews();
            mPlayerView = null;
        }
        // Cleared before teardown so isReady() is false and route callbacks ignore device changes
        // from here on.
        mCurrentDataSource = null;
        stopPlayback();
        destroyControllers();
        if (mTimelineUpdater != null) {
            mTimelineUpdater.destroy();
            mTimelineUpdater = null;
        }
        if (mAdsProvider != null) {
            mAdsProvider.destroy();
            mAdsProvider = null;
        }
        if (mOutputDeviceTracker != null) {
            mOutputDeviceTracker.detach();
            mOutputDeviceTracker = null;
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mPlayerView is built in onCreate() and dropped in onDestroy(), so a view made again
        // without onCreate(), e.g. on a return from the back stack, is the same one.
        mPlayerView.addView(new SurfaceView(getActivity()), new RelativeLayout.LayoutParams(0, 0));
        return mPlayerView;
    }

    /**
     * Open current data source.
     */
    public void open() {
        if (mCurrentDataSource == null) {
            Log.w(TAG, "Cannot resume, data source not found.");
        } else {
            open(mCurrentDataSource);
        }
    }

    /**
     * Start to init player to play data source.
     *
     * @param dataSource source to open
     */
    public void open(DataSource dataSource) {
        // The previous player is released even when the permission check or an ad request below
        // stops this call early.
        stopPlayback();

        // On refusal, the helper has already stored the source and posted the error.
        if (!checkUpnpPermissions(dataSource)) return;

        // When an ad is requested, content is not opened now. AdsProvider calls open() again with
        // the same source on resume or error. requestAd() then returns false because the source is
        // unchanged, and content opens.
        if (prepareAds(dataSource)) return;

        // Stored only once content actually goes on to open.
        mCurrentDataSource = dataSource;
        PlayerFactory playerFactory = OutputDeviceManager.getInstance()
                .getMediaPlayerFactory(mCurrentDataSource, getEventBus());
        // No factory means no new player is created, and an error is reported instead.
        if (playerFactory == null) {
            setError(new PlayerException(R.string.media_error_unknown));
        } else {
            // The player is bound to the timeline updater and the view before open() starts it.
            setPlayer(playerFactory.createPlayer());
            mPlayer.open(dataSource);
        }
    }

    /**
     * Close player and end of playback.
     */
    public void close() {
        // Cleared first so a later open() without arguments only logs.
        mCurrentDataSource = null;
        stopPlayback();
        getEventBus().post(new PlayerEvent.Close());
    }

    /**
     * Returns false only when the source disallows UPnP and a non-local route is selected.
     * DataSourceChanged is posted before Error so listeners know which source the error refers to.
     */
    private boolean checkUpnpPermissions(DataSource dataSource) {
        if (dataSource.isUpnpEnabled()) return true;

        RouteInfo selectedRoute = OutputDeviceManager.getInstance().getSelectedRoute();
        if (selectedRoute != null && selectedRoute.getPlaybackType() != RouteInfo.PLAYBACK_TYPE_LOCAL) {
            mCurrentDataSource = dataSource;
            getEventBus().post(new PlayerEvent.DataSourceChanged(mCurrentDataSource));
            getEventBus().post(new PlayerEvent.Error(new UpnpIsNotAllowedException()));
            return false;
        }
        return true;
    }

    /**
     * Check need to play ads and play first if needed.
     *
     * @param dataSource content source
     * @return true if should play ads before play content
     */
    private boolean prepareAds(DataSource dataSource) {
        // Short-circuits, so the provider is never asked when ads are disabled.
        return isAdsEnabled() && mAdsProvider.requestAd(dataSource);
    }

    /**
     * Null is allowed. It unbinds the timeline updater but leaves the view's placeholder as it is.
     */
    private void setPlayer(Player player) {
        mPlayer = player;
        mTimelineUpdater.setPlayer(player);
        if (player != null) {
            mPlayerView.setPlaybackPlaceholder(player.getView());
        }
    }

    /**
     * Change stream quality.
     * @param quality target quality
     */
    public void changeQuality(Stream.StreamQuality quality) {
        // Only QualityDataSource supports switching quality.
        if (mCurrentDataSource == null || !(mCurrentDataSource instanceof QualityDataSource)) {
            Log.w(TAG, "Cannot change stream, data source not found or quality not supported.");
            return;
        }

        Log.i(TAG, "Change quality to: " + quality);
        QualityDataSource dataSource = (QualityDataSource) mCurrentDataSource;
        getEventBus().post(new OverlayControllerEvent.QualityChanged(quality));
        dataSource.setQuality(quality);
        // Reopens the same source object, so the ads check lets content through without requesting
        // a new ad.
        open();
    }

    /**
     * Current open data source.
     *
     * @return resource or null if no source selected
     * @see #isReady()
     */
    public DataSource getDataSource() {
        return mCurrentDataSource;
    }

    /**
     * Return the state of player.
     *
     * @return true if player ready for control actions.
     * @see #getDataSource()
     * @see #getPlaybackState()
     */
    public boolean isReady() {
        // Both a player and a source are required. Every control method below depends on this.
        return mPlayer != null && mCurrentDataSource != null;
    }

    private void checkPlayerState() throws IllegalPlayerStateException {
        if (!isReady()) {
            throw new IllegalPlayerStateException("Player not ready for actions.");
        }
    }

    /**
     * Start playback stream on {@link #getDataSource()}
     *
     * @throws IllegalPlayerStateException if player not ready
     */
    public void play() throws IllegalPlayerStateException {
        checkPlayerState();
        mPlayer.play();
    }

    /**
     * Check ability to play.
     *
     * @throws IllegalPlayerStateException if player not ready
     */
    public boolean canPlay() throws IllegalPlayerStateException {
        checkPlayerState();
        return mPlayer.canPlay();
    }

    /**
     * Pause playback if possible.
     *
     * @throws IllegalPlayerStateException if player not ready
     * @see #togglePlayPause()
     */
    public void pause() throws IllegalPlayerStateException {
        checkPlayerState();
        mPlayer.pause();
    }

    /**
     * Check ability to pause.
     *
     * @throws IllegalPlayerStateException if player not ready
     */
    public boolean canPause() throws IllegalPlayerStateException {
        checkPlayerState();
        return mPlayer.canPause();
    }

    /**
     * Pause or play current data source
     *
     * @throws IllegalPlayerStateException if player not ready
     */
    public void togglePlayPause() throws IllegalPlayerStateException {
        checkPlayerState();
        // When both actions are possible, pause wins.
        if (mPlayer.canPause()) {
            mPlayer.pause();
        } else if (mPlayer.canPlay()) {
            mPlayer.play();
        } else {
            Log.w(TAG, "Cannot play/pause on state: " + getPlaybackState());
        }
    }

    /**
     * Stop any playback and free player resources.
     */
    public void stopPlayback() {
        // A player whose state cannot stop is left in place and not released. A null player lands
        // here too.
        if (mPlayer != null && mPlayer.getPlaybackState().canStop()) {
            mPlayer.release();
            setPlayer(null);
        } else {
            Log.w(TAG, "You cannot stop not opened player.");
        }
    }

    /**
     * Seek to specified position. Re-opens the source if playback has completed.
     *
     * @param position target position
     * @throws IllegalPlayerStateException if player not ready
     */
    public void seekTo(int position) throws IllegalPlayerStateException {
        checkPlayerState();
        // A completed player is not sought directly. The position is written to the updater's
        // timeline, and the source is reopened.
        if (getPlaybackState().isCompleted()) {
            Log.w(TAG, "Seek after complete, need re-open video with new position.");
            PlaybackTimeline timeline = getPlaybackTimeline();
            timeline.setPosition(position);
            open();
        } else {
            mPlayer.seekTo(position);
        }
    }

    /**
     * Return current playback timeline.
     *
     * @return timeline
     */
    public PlaybackTimeline getPlaybackTimeline() {
        return mTimelineUpdater.getTimeline();
    }

    /**
     * Set player in fullscreen mode or exit from this mode.
     *
     * @param enabled enabled or disable
     */
    public void setFullscreen(boolean enabled) {
        if (mPlayerView != null) {
            mPlayerView.setFullscreen(enabled);
        }
    }

    /**
     * Check player in fullscreen mode.
     *
     * @return player in fullscreen mode
     */
    public boolean isFullscreen() {
        return mPlayerView != null && mPlayerView.isFullscreen();
    }

    /**
     * Current state of playback or IDLE when player not ready.
     *
     * @return the player state.
     */
    public PlaybackState getPlaybackState() {
        // Returns IDLE rather than throwing, so callers may query it without checking isReady()
        // first.
        return isReady() ? mPlayer.getPlaybackState() : PlaybackState.IDLE;
    }

    /**
     * Reopens the current source on route changes so playback moves to the newly chosen output.
     */
    private class DeviceSelectionCallback extends DeviceTrackingCallback {

        @Override
        public void onRouteSelected(MediaRouter mediaRouter, RouteInfo routeInfo) {
            fireAction(routeInfo);
        }

        @Override
        public void onRouteUnselected(MediaRouter mediaRouter, RouteInfo routeInfo) {
            fireAction(routeInfo);
        }

        @Override
        protected void fireAction(RouteInfo routeInfo) {
            if (getDataSource() == null) {
                Log.d(TAG, "Data source is null, ignoring the device change...");
                return;
            }

            // Routes no longer in the remote list are ignored here.
            if (!OutputDeviceManager.getInstance().getRemoteRoutes().contains(routeInfo)) {
                Log.d(TAG, "Remote device has been lost, ignoring the device change and expect "
                        + "appropriate device controller to handle this...");
                return;
            }

            DataSource dataSource = getDataSource();
            // Playback resumes on the new route only if it was playing, or is still being opened
            // to play, as on the second change of a switch from one device to another. A paused
            // source stays paused.
            dataSource.setAutoPlay(getPlaybackState() == PlaybackState.PLAYING
                    || (getPlaybackState().isPreparing() && dataSource.isAutoPlay()));
            open(dataSource);
        }
    }
}
