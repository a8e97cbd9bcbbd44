/*
 * Hosts a video player and a preview pane for one movie or series episode, loads the movie and
 * feeds its streams to the player. onCreate reads the bundle arguments and adds a
 * VideoPlayerFragment and a VideoPreviewFragment as child fragments. requestMovie does not play
 * its result directly but posts it on the event bus as VideoInfoFragmentEvent.Loaded, and the
 * handler here plays it. Between onStart and onStop the fragment listens to the bus and the player
 * for login changes, fullscreen, quality, watch timeout and ads subscribe events. A change of user
 * id closes the player and forces the movie to be requested and played again.
 */
package com.calvezo.app.fragment.vod;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.activity.DrawerActivity;
import com.calvezo.app.activity.LoginActivity;
import com.calvezo.app.activity.SubscriptionsActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.api.contoller.vod.MovieRequest;
import com.calvezo.app.api.model.Stream;
import com.calvezo.app.api.model.User;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Movie;
import com.calvezo.app.event.ApiEvent;
import com.calvezo.app.event.ApiEventListener;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEvent;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEventListener;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.event.AdsPluginEvent;
import com.calvezo.player.ads.event.AdsPluginEventListener;
import com.calvezo.player.controller.event.WatchTimeoutControllerEvent;
import com.calvezo.player.controller.event.WatchTimeoutControllerEventListener;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.controller.overlay.event.OverlayControllerEventListener;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.Metadata;
import com.calvezo.util.AndroidUtils;
import com.calvezo.util.Log;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import de.greenrobot.event.EventBus;

import java.util.Collection;

public abstract class VideoTheaterFragment extends VideoRoboFragment implements
        ApiEventListener.AuthorizationChanged,
        VideoInfoFragmentEventListener.Loaded,
        AdsPluginEventListener.Subscribe,
        WatchTimeoutControllerEventListener.TimeoutExpired,
        OverlayControllerEventListener.FullscreenChanged,
        OverlayControllerEventListener.QualityChanged {

    public static final String TAG = Log.makeLogTag(VideoTheaterFragment.class);

    private final EventBus mEventBus = EventBus.getDefault();

    private VideoPlayerFragment mPlayerFragment;

    /**
     * Subclasses must assign this during view setup. onFullscreenChanged uses it without a null
     * check.
     */
    protected View mInfoLayout;

    /**
     * User id seen last, with 0 meaning nobody is logged in. It is compared with the current id to
     * detect a login or logout.
     */
    private int mUserId;
    /**
     * Id of the last Movie passed to onMovieLoaded. A repeated Loaded event for the same id is
     * ignored, and a forced request resets it to 0.
     */
    private int mLastLoadedMovieId;
    /**
     * Movie id taken from the arguments; 0 means there is nothing to request.
     */
    private int mRequestedMovieId;

    public static class Argument {
        public static final String SERIES_ID = "seriesId";
        public static final String MOVIE_ID = "movieId";
        public static final String IS_EPISODE = "isEpisode";
    }

    /**
     * Picks the tablet or the mobile subclass, and a null context always yields the mobile one.
     * The given bundle becomes the fragment's arguments.
     */
    public static VideoTheaterFragment create(Context context, Bundle args) {
        VideoTheaterFragment fragment;
        if (context != null && AndroidUtils.isTabletDevice(context)) {
            fragment = new VideoTheaterTabletFragment();
        } else {
            fragment = new VideoTheaterMobileFragment();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the user at creation, so the checkUserChange call in onStart reloads only if the
        // login changed after this point.
        mUserId = getCurrentUserId();
        Bundle args = getArguments();
        setupNestedFragments(args);

    }

    /**
     * The preview is chosen from the arguments. A seriesId of 0 with a positive movieId gives
     * movie(movieId); any positive seriesId gives series(seriesId, movieId, isEpisode). Otherwise
     * nothing is added and mPlayerFragment stays null. Example: seriesId 0, movieId 42 gives
     * movie(42); seriesId 7 with no movieId gives series(7, 0, false).
     */
    private void setupNestedFragments(Bundle args) {
        if (args == null) {
            Log.e(TAG, "You need set bundle arguments for this fragment");
            return;
        }
        int seriesId = args.getInt(Argument.SERIES_ID, 0);
        int movieId = args.getInt(Argument.MOVIE_ID, 0);
        mRequestedMovieId = movieId;
        boolean isEpisode = args.getBoolean(Argument.IS_EPISODE, false);

        VideoPreviewFragment previewFragment;
        if (seriesId == 0 && movieId > 0) {
            previewFragment = VideoPreviewFragment.Factory.movie(movieId);
        } else if (seriesId > 0) {
            previewFragment = VideoPreviewFragment.Factory.series(seriesId, movieId, isEpisode);
        } else {
            Log.e(TAG, "Cannot find series id.");
            return;
        }
        // a recreated fragment gets its player and preview back with its saved state
        mPlayerFragment = (VideoPlayerFragment) getChildFragmentManager().findFragmentById(R.id.player_layout);
        if (mPlayerFragment != null) {
            return;
        }
        // Player and preview are added in one transaction, so both appear together.
        mPlayerFragment = new VideoPlayerFragment();
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.player_layout, mPlayerFragment)
                .add(R.id.preview_layout, previewFragment)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_theater, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bus and player listeners are registered here and removed in onStop, so events arrive
        // only while the fragment is started.
        mEventBus.register(this);
        VideoPlayerFragment player = getPlayer();
        if (player != null) {
            player.addListener(this);
        }
        // Catches a login or logout that happened while stopped, because bus events were not
        // delivered then.
        checkUserChange();
    }

    @Override
    public void onStop() {
        VideoPlayerFragment player = getPlayer();
        if (player != null) {
            player.removeListener(this);
        }
        mEventBus.unregister(this);
        super.onStop();
    }

    /**
     * Hook subclasses can override; the base version sets the activity title and starts playback.
     */
    protected void onMovieLoaded(Movie movie) {
        setActionBarTitle(movie);
        playMovie(movie);
    }

    /**
     * Renames each stream by quality and free flag and builds metadata. It then opens a data
     * source with ads disabled, using the stored preferred quality as the active stream. Nothing
     * happens when the movie has no streams or there is no player.
     */
    private void playMovie(Movie movie) {
        Collection<Stream> movieStreams = movie.getStreams();
        if (movieStreams == null || movieStreams.isEmpty()) {
            Log.w(TAG, "Cannot find video streams.");
            return;
        }
        // Null entries are skipped for naming but stay in the collection handed to
        // DataSourceBuilder.
        for (Stream stream : movieStreams) {
            if (stream != null) {
                stream.setName(createQualityName(stream));
            }
        }
        Metadata metadata = new Metadata.Builder()
                .setTitle(movie.getTitle())
                .setDescription(movie.getDescription())
                .setGenre(movie.getGenresAsCommaString())
                .setArtUrl(movie.getPreviewLogoAsString())
                .build();
        DataSourceBuilder dataSourceBuilder = new DataSourceBuilder(movieStreams)
                .setMetadata(metadata)
                .setActiveStream(Stream.getCurrentStreamQuality())
                .setUpnpEnabled(true);
        VideoPlayerFragment player = getPlayer();
        if (player != null) {
            try {
                player.setAdsEnabled(false);
                player.open(dataSourceBuilder.build());
            } catch (IllegalArgumentException exception) {
                // sometimes may throw exception when cannot find valid streams
                Log.w(TAG, "Cannot find any valid video streams.", exception);
            }
        }
    }

    /**
     * Only LOW counts as SD; every other quality is labelled HD. A free LOW stream gets
     * quality_sd_free, and a paid non-LOW stream gets quality_hd.
     */
    private String createQualityName(Stream stream) {
        if (stream.getQuality() == com.calvezo.player.source.Stream.StreamQuality.LOW) {
            return stream.isFree() ? getString(R.string.quality_sd_free) : getString(R.string.quality_sd);
        }
        return stream.isFree() ? getString(R.string.quality_hd_free) : getString(R.string.quality_hd);
    }

    protected VideoPlayerFragment getPlayer() {
        return mPlayerFragment;
    }

    private void setActionBarTitle(Movie movie) {
        getActivity().setTitle(movie.getTitle());
    }

    @Override
    public void onEventMainThread(ApiEvent.AuthorizationChanged event) {
        checkUserChange();
    }

    private void checkUserChange() {
        int userId = getCurrentUserId();
        if (mUserId != userId) {
            mUserId = userId;
            onUserChanged();
        }
    }

    private int getCurrentUserId() {
        API api = API.getInstance();
        User user = api.getUser();
        // 0 stands for no logged-in user, so logging out from user 5 gives 0 and counts as a
        // change.
        return (user != null) ? user.getId() : 0;
    }

    private void onUserChanged() {
        VideoPlayerFragment player = getPlayer();
        if (player != null) {
            // The player is closed before the new request, so the previous user's stream does not
            // keep playing while the movie is fetched again.
            player.close();
        }
        requestMovie(true);
    }

    protected void requestMovie() {
        requestMovie(false);
    }

    /**
     * force clears mLastLoadedMovieId, so the Loaded handler treats the reply as new even when the
     * id is unchanged. Without it, a reload after a login change would be ignored. The result
     * arrives in mRequestListener below.
     */
    protected void requestMovie(boolean force) {
        if (mRequestedMovieId == 0) {
            Log.w(TAG, "Cannot request movie, movie id not found.");
            return;
        }
        if (force) {
            mLastLoadedMovieId = 0;
        }
        Log.w(TAG, "Request new movie: " + mRequestedMovieId);
        MovieRequest movieRequest = new MovieRequest(mRequestedMovieId);
        executeSpiceRequest(movieRequest, mRequestListener);
    }

    /**
     * Success reposts the item as a Loaded event, so it is played through the same handler as
     * loads posted from elsewhere. Failure shows a toast and leaves fullscreen if the player is in
     * it.
     */
    private final RequestListener<ContentItem> mRequestListener = new RequestListener<ContentItem>() {
        @Override
        public void onRequestSuccess(ContentItem contentItem) {
            mEventBus.post(new VideoInfoFragmentEvent.Loaded(contentItem));
        }

        @Override
        public void onRequestFailure(SpiceException ex) {
            // NetworkException and NoNetworkException get the connection message; any other
            // failure gets the internal error message.
            int messageId = (ex instanceof NetworkException || ex instanceof NoNetworkException) ?
                    R.string.api_error_init_message : R.string.error_internal;
            Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();

            VideoPlayerFragment player = getPlayer();
            if (player != null && player.isFullscreen()) {
                player.setFullscreen(false);
            }
        }
    };

    @Override
    public void onEventMainThread(VideoInfoFragmentEvent.Loaded event) {
        ContentItem item = event.getContentItem();
        // Only Movie items reach the player; null and any other ContentItem type are ignored.
        if (item != null && item instanceof Movie) {
            // With the last id at 42, another event for 42 does not replay. An event for 43 plays
            // the movie and stores 43.
            boolean newEpisode = mLastLoadedMovieId != item.getId();
            mLastLoadedMovieId = item.getId();
            if (newEpisode) {
                onMovieLoaded((Movie) item);
            }
        }
    }

    @Override
    public final void onEventMainThread(OverlayControllerEvent.FullscreenChanged event) {
        onFullscreenChanged(event.isFullscreen());
    }

    /**
     * In fullscreen, hides the info layout and locks the drawer; leaving fullscreen shows the
     * layout and unlocks the drawer.
     */
    protected void onFullscreenChanged(boolean fullscreen) {
        mInfoLayout.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        lockDrawer(fullscreen);
    }

    private void lockDrawer(boolean locked) {
        // Only a DrawerActivity host has a drawer to lock; any other host is left alone.
        if (getActivity() instanceof DrawerActivity) {
            ((DrawerActivity)getActivity()).lockDrawer(locked);
        }
    }

    @Override
    public void onEventMainThread(OverlayControllerEvent.QualityChanged event) {
        // Stores the chosen quality through Stream, and the next playMovie passes it as the active
        // stream.
        Stream.setCurrentStreamQuality(event.getQuality());
    }

    @Override
    public void onEventMainThread(WatchTimeoutControllerEvent.TimeoutExpired event) {
        showWatchTimeoutDialog();
    }

    @Override
    public void onEventMainThread(AdsPluginEvent.Subscribe event) {
        // Turns the player's ads subscribe event into a VideoInfoFragmentEvent for other listeners
        // on the bus.
        mEventBus.post(new VideoInfoFragmentEvent.SubscribeClick());
    }

    /**
     * Not cancelable, so it closes only through its buttons. Login state is read when the dialog
     * is built, to pick the message, and again on click, to pick the screen. The two can differ if
     * the login changes while the dialog is shown.
     */
    private void showWatchTimeoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.videoplayer_watchtimeout_expired);
        builder.setCancelable(false);
        if (API.getInstance().isLoggedIn()) {
            builder.setMessage(R.string.subscriptions_video_ads_subscribe);
        } else {
            builder.setMessage(R.string.subscriptions_login);
        }
        builder.setPositiveButton(R.string.buttons_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (API.getInstance().isLoggedIn()) {
                    startActivity(new Intent(getActivity(), SubscriptionsActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            }
        });
        builder.setNegativeButton(R.string.buttons_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Returns true when the press was used to leave fullscreen; on false the caller handles back
     * itself.
     */
    public boolean onBackPressed() {
        VideoPlayerFragment player = getPlayer();
        if (player != null && player.isFullscreen()) {
            player.setFullscreen(false);
            return true;
        }
        return false;
    }

}
