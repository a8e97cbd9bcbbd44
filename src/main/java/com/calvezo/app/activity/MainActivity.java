/*
 * Runs the main live-TV screen: a loading screen until the channel list is ready, then the channel
 * list with an embedded or fullscreen VideoPlayerFragment, banners, search and a drawer. Playing a
 * channel goes through playChannel's checks (fake channel, Wi-Fi, parental control, adult content)
 * and then an async ChannelInfo task. The result comes back through onTaskComplete, a TaskReader
 * posted on the shared Handler, onChannelInfo, processChannelInfo and finally loadChannel, which
 * builds the data source and opens the player. Player, ads and watch-timeout events arrive through
 * the onEventMainThread callbacks, which switch the layout, store the stream quality, drive
 * recording requests or redirect the user to subscriptions or login. Lifecycle methods attach and
 * detach the Wi-Fi, location and player listeners, and every delayed runnable shares one Handler
 * that onDestroy clears.
 */
package com.calvezo.app.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.ScreenHelper;
import com.calvezo.app.activity.helper.ChannelHelper;
import com.calvezo.app.activity.helper.RecordingDialogHelper;
import com.calvezo.app.adapter.ChannelsAdapter;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Banner;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.ChannelInfo;
import com.calvezo.app.api.model.RecordingRequest;
import com.calvezo.app.api.model.Share;
import com.calvezo.app.api.model.Stream;
import com.calvezo.app.api.util.HttpResponse;
import com.calvezo.app.menu.ShareMenu;
import com.calvezo.app.receiver.LocationReceiver;
import com.calvezo.app.receiver.WifiStateReceiver;
import com.calvezo.app.statistics.event.MediaEvent;
import com.calvezo.app.statistics.lastwatched.LastWatchedMediaInfoListener;
import com.calvezo.app.util.AsyncTaskManager.Command.ChannelInfoCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.RecordRequestCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.app.util.GooglePlayServices;
import com.calvezo.app.util.PrefUtils;
import com.calvezo.app.util.easytracking.EasyTracker;
import com.calvezo.app.util.easytracking.TrackerParameterLoader;
import com.calvezo.app.widget.banner.BannerFactory;
import com.calvezo.app.widget.banner.BannerView;
import com.calvezo.app.widget.banner.DfpBannerFactory;
import com.calvezo.app.widget.banner.MopubBannerFactory;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.AdsManager;
import com.calvezo.player.ads.event.AdsPluginEvent;
import com.calvezo.player.ads.event.AdsPluginEventListener;
import com.calvezo.player.ads.googleima.ImaConfig;
import com.calvezo.player.ads.googleima.ImaPluginFactory;
import com.calvezo.player.ads.interstitial.InterstitialAdsConfig;
import com.calvezo.player.ads.interstitial.InterstitialAdsPluginFactory;
import com.calvezo.player.controller.WatchTimeoutController;
import com.calvezo.player.controller.event.WatchTimeoutControllerEvent;
import com.calvezo.player.controller.event.WatchTimeoutControllerEventListener;
import com.calvezo.player.controller.overlay.OverlayController;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.controller.overlay.event.OverlayControllerEventListener;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.MetaKey;
import com.calvezo.player.source.Metadata;
import com.calvezo.util.AndroidUtils;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * Main activity
 */
public class MainActivity extends DrawerActivity implements ViewTreeObserver.OnGlobalLayoutListener,
        RecordingDialogHelper.OnRecordApproveListener, AdsPluginEventListener.Subscribe,
        WatchTimeoutControllerEventListener.TimeoutExpired, OverlayControllerEventListener.FullscreenChanged,
        OverlayControllerEventListener.QualityChanged, OverlayControllerEventListener.RecordStart,
        OverlayControllerEventListener.RecordStop {

    /**
     * Request code that showTvGuide passes to startActivityForResult; onActivityResult matches it
     * to read the channel chosen in the guide.
     */
    public static final int ACTIVITY_REQUEST_TVGUIDE = 1;
    /**
     * Request code used when mWatchTimeoutTask opens LoginActivity; onActivityResult matches it to
     * read the login outcome.
     */
    public static final int ACTIVITY_REQUEST_LOGIN = 2;
    /**
     * Result code the guide and login screens must return for their data to be read. It is
     * compared by value, so a screen returning the platform RESULT_OK (-1) would not match this 1.
     */
    public static final int ACTIVITY_RESULT_OK = 1;
    private static final String TAG = Log.makeLogTag(MainActivity.class);
    /**
     * Static reference assigned in init on every onCreate, so getInstance returns the most
     * recently created activity.
     */
    private static MainActivity mInstance;
    /**
     * Pending CHANNEL or TVGUIDE request taken from the launch or new intent. checkOpenAction
     * consumes it once, and only after the channel list has loaded.
     */
    private OpenAction mOpenAction;
    /**
     * Created lazily by getAsyncHandler. Every delayed runnable in this class is posted here,
     * which lets onDestroy cancel them all at once.
     */
    private Handler mAsyncHandler;
    /**
     * Static, so it keeps its value across activity recreation in the same process;
     * updateLoadingState reads it to choose the loading or the main layout.
     */
    private static boolean mShowLoadingScreen = true;
    /**
     * Channel id returned from the TV guide, waiting to be played on the next start; 0 means none.
     */
    private int mPlayAfterTvguide;
    /**
     * The DVR fields are always written together by setPlayDvr; an empty or null mPlayDvr means no
     * recording is waiting to be played.
     */
    private int mPlayDvrId;
    private String mPlayDvr;
    private String mDvrTitle, mDvrImage;
    private RelativeLayout mLoadingHolder;
    private LinearLayout mActivityHolder;
    private LinearLayout mVideoHolder;
    private View mVideoHolderSeparator;
    private ShareMenu mShareMenu;
    private WifiStateReceiver mWifiReceiver;
    private AlertDialog mWifiDialog;
    //search
    private MenuItem mSearchItem;
    /**
     * Height difference in pixels between the window root and the activity root. onGlobalLayout
     * needs a larger jump than this before it reports a keyboard change.
     */
    private static final int SYSTEM_KEYBOARD_HEIGHT = 150;
    /**
     * Id of the fake channel that opens the on-demand drawer section when vod_enabled is true.
     */
    private static final int CHANNEL_VOD_ID = 3000;
    private View mRootView;
    private View mActivityRootView;
    /**
     * Height difference from the previous layout pass; onGlobalLayout reports a change only when
     * the new difference moves away from it by more than SYSTEM_KEYBOARD_HEIGHT.
     */
    private int mLastKeyboardHeight = 0;
    /**
     * Banner views currently attached to holders. destroyBanners replaces this list with a new,
     * empty one.
     */
    private List<BannerView> mBanners = new ArrayList<BannerView>();
    //Controllers
    private VideoPlayerFragment mPlayerFragment;
    /**
     * Info for the channel most recently passed to processChannelInfo. The record start, record
     * stop and approval callbacks all act on it.
     */
    private ChannelInfo mChannelInfo;
    private LastWatchedMediaInfoListener mLastWatchedMediaInfoListener;
    private BannerFactory mBannerFactory;
    /**
     * Static one-shot flag: the channel list is reloaded for a new location at most once per
     * process.
     */
    private static boolean mUpdateLocationOnStart = true;
    private ChannelHelper mChannelHelper;
    /**
     * Posted 500 ms after each onStart. A pending open action wins; otherwise a channel picked in
     * the TV guide is played; otherwise a pending DVR url is played.
     */
    private final Runnable mOnActivityStartRunnable = new Runnable() {
        @Override
        public void run() {
            if (!checkOpenAction()) {
                int channel = getPlayAfterTvguide();
                if (channel > 0) {
                    // Cleared before playing so a later onStart does not start the same channel
                    // again.
                    setPlayAfterTvguide(0);
                    playChannel(channel);
                } else {
                    String dvrUrl = getPlayDvr();
                    if (!TextUtils.isEmpty(dvrUrl)) {
                        playDvr(dvrUrl);
                        // Cleared after starting playback so the recording is not replayed on the
                        // next start.
                        setPlayDvr(0, "", "", "");
                    }
                }
            }
        }
    };
    /**
     * Reacts to Wi-Fi changes from the shared WifiStateReceiver; registered in onStart and
     * onResume, removed in onPause and onStop.
     */
    private WifiStateReceiver.WifiListener mWifiListener = new WifiStateReceiver.WifiListener() {
        @Override
        public void onWifiStateChanged(boolean isActive) {
            Log.d("WifiStateChanged => " + isActive);
            try {
                if (isActive) {
                    // The channel data is reloaded only when our Wi-Fi dialog is still showing,
                    // which means an earlier loss of Wi-Fi blocked the app.
                    if (mWifiDialog != null && mWifiDialog.isShowing()) {
                        mWifiDialog.dismiss();
                        mWifiDialog = null;
                        getChannelHelper().loadChannelsData();
                    }
                } else {
                    // While the player is playing, losing Wi-Fi does not interrupt the user with
                    // the dialog.
                    if (mPlayerFragment.getPlaybackState().isPlaying()) {
                        Log.d("Player is active, skip wifi dialog...");
                    } else {
                        showWifiDialog();
                    }
                }
            } catch (Exception e) {
                // Any failure here, for example a dialog that cannot be shown, is only logged so
                // the receiver callback never throws.
                Log.d("onWifiStateChanged: " + e.getMessage());
            }
        }
    };
    /**
     * A location update reloads the channel list only when a valid location exists, the list has
     * loaded, nothing is playing and no async task is running.
     */
    private LocationReceiver.LocationListener mLocationListener = new LocationReceiver.LocationListener() {
        @Override
        public void onLocationUpdate() {
            if (mUpdateLocationOnStart
                    && API.getInstance().getLocation().isValid()
                    && getChannelHelper().isChannelListLoaded()
                    && !mPlayerFragment.getPlaybackState().isPlaying()
                    && !getAsyncTaskManager().isWorking()) {
                Log.d("Update channel list by new location");
                // The flag is cleared before the reload is posted, so later location updates are
                // ignored even if this reload never runs.
                mUpdateLocationOnStart = false;
                getAsyncHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), getContext().getString(R.string.main_location_reload), Toast.LENGTH_LONG).show();
                        getChannelHelper().sendInitRequest();
                    }
                }, 1000);
            }
        }
    };
    /**
     * Filters the channel list as the user types; nothing extra happens on submit.
     */
    private final SearchView.OnQueryTextListener mOnSearchTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submission to the SearchView default, because filtering
            // already happens on every change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // A null query is treated as empty text.
            String term = (newText == null ? "" : newText);
            // Keeps only ASCII word characters and spaces, then trims. For example "a-b c!"
            // becomes "ab c" and "Canal Ñ" becomes "Canal", since Java's \w does not match
            // accented letters by default.
            term = term.replaceAll("[^\\w\\d ]", "").trim();
            String empty = term.replaceAll("\\W", "");
            // If no word characters remain, the filter term becomes the empty string, which shows
            // the full list.
            if (empty.length() == 0) {
                term = "";
            }
            ChannelsAdapter expandableListAdapter = getChannelHelper().getAdapter();
            if (expandableListAdapter != null) {
                Log.d("SearchAction filter: " + term);
                // Android filters run asynchronously, so the list updates after this method
                // returns.
                expandableListAdapter.getFilter().filter(term);
            }
            return true;
        }
    };

    /**
     * Returns the instance stored by init, or null before any MainActivity has been created.
     */
    public static MainActivity getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before the player fragment lookup, and init must
        // run before parseRecordingPending because init resets the DVR fields.
        super.onCreate(savedInstanceState);

        Log.d("MainActivity: onCreate()");
        // On tablets the activity is always landscape.
        if (AndroidUtils.isTabletDevice(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        AdsManager manager = AdsManager.getInstance();
        // The ads manager is process-wide and created only once; initAds later adds plugins to it
        // only if it exists.
        if (!manager.isCreated()) {
            manager.create();
        }
        setContentView(R.layout.activity_main);
        setTitle(R.string.drawer_live);
        setOpenAction(getIntent());
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Log.d("CONTENT PROVIDER AUTHORITY: com.ftv.america.provider.MediaInfoProvider");
        mPlayerFragment = (VideoPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.video_player_fragment);
        OverlayController overlayController = mPlayerFragment.getController(OverlayController.class);
        if (overlayController != null) {
            // On large screens the player sits beside the list, so the overlay back button is
            // hidden there.
            overlayController.setBackButtonEnabled(!ScreenHelper.isLargeScreen());
        }
        mPlayerFragment.setAdsEnabled(true);
        init();
        parseRecordingPending();
    }

    // Reads a pending DVR playback request from the launch intent
    private void parseRecordingPending() {
        setPlayDvr(0, "", "", "");
        final Intent intent = getIntent();
        if (intent != null) {
            final int dvrId = intent.getIntExtra("dvrId", 0);
            final String url = intent.getStringExtra("playDvr");
            final String title = intent.getStringExtra("dvrTitle");
            final String image = intent.getStringExtra("dvrImage");

            if (url != null && url.length() > 0) {
                setPlayDvr(dvrId, title, url, image);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setOpenAction(intent);
    }

    private void setOpenAction(Intent intent) {
        mOpenAction = OpenAction.from(intent);
    }

    /**
     * Waits, keeping the action, while the channel list is not loaded. Once loaded, the action is
     * cleared before the channel lookup, so an unknown channel id or another action type drops it
     * for good. Returns true only when a channel was played or the guide was opened.
     */
    private boolean checkOpenAction() {
        boolean processed = false;
        if (mOpenAction != null && getChannelHelper().isChannelListLoaded()) {
            OpenAction action = mOpenAction;
            mOpenAction = null;
            Channel channel = CalveZoTV.getChannel(action.getId());
            if (channel != null) {
                switch (action.getAction()) {
                    case CHANNEL:
                        playChannel(action.getId());
                        processed = true;
                        break;
                    case TVGUIDE:
                        showTvGuide(action.getId(), true);
                        processed = true;
                        break;
                }
            }
        }
        return processed;
    }

    /**
     * Inverts checkOpenAction, so true means no intent action was started.
     */
    public boolean onLoadCompleted() {
        return !checkOpenAction();
    }

    /**
     * new Handler() binds to the looper of the calling thread. Lifecycle callbacks run on the main
     * thread, so in practice posted runnables run there too.
     */
    public Handler getAsyncHandler() {
        if (mAsyncHandler == null) {
            mAsyncHandler = new Handler();
        }
        return mAsyncHandler;
    }

    /**
     * Keeps the screen on while enabled by toggling the window's FLAG_KEEP_SCREEN_ON.
     */
    public void setScreenWaitLock(boolean enabled) {
        if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Does nothing when there is no task manager or no dialog. Request senders set the dialog
     * non-cancelable, and the completion handlers set it back.
     */
    public void setAsyncDialogCancelable(boolean value) {
        if (getAsyncTaskManager() != null) {
            ProgressDialog dialog = getAsyncTaskManager().getDialog();
            if (dialog != null) {
                dialog.setCancelable(value);
            }
        }
    }

    /**
     * Same guards as setAsyncDialogCancelable: silently skipped when there is no progress dialog.
     */
    public void setAsyncDialogOnCancelListener(DialogInterface.OnCancelListener listener) {
        if (getAsyncTaskManager() != null) {
            ProgressDialog dialog = getAsyncTaskManager().getDialog();
            if (dialog != null) {
                dialog.setOnCancelListener(listener);
            }
        }
    }

    public boolean isShowLoadingScreen() {
        return mShowLoadingScreen;
    }

    /**
     * Call updateLoadingState afterwards for the change to show on screen.
     */
    public void setShowLoadingScreen(boolean value) {
        mShowLoadingScreen = value;
    }

    /**
     * mPlayerFragment must already be set by onCreate, because LastWatchedMediaInfoListener is
     * built from it. initView must run before loadConfigurationState, which uses the video holder
     * views.
     */
    private void init() {
        Log.d("MainActivity: init");
        mInstance = this;
        setPlayAfterTvguide(0);
        setPlayDvr(0, "", "", "");
        initView();
        mWifiReceiver = CalveZoTV.getInstance().getWifiStateReceiver();
        // Called only for its side effect of creating the helper eagerly.
        getChannelHelper();
        mLastWatchedMediaInfoListener = new LastWatchedMediaInfoListener(mPlayerFragment);
        mLastWatchedMediaInfoListener.start();
        loadConfigurationState();
        Log.d("MainActivity: after init");
    }

    /**
     * Runs only when the tracker is not already active, so repeated calls do not configure or
     * start it twice. Custom variable slot 1 holds the vendor and slot 2 holds the affiliate id,
     * which is set only when non-empty.
     */
    public void initGoogleTracker() {
        if (!isGoogleTrackerActive()) {
            // Initialize gTracker
            Log.d("GoogleTracker: init");
            TrackerParameterLoader parameterLoader = new TrackerParameterLoader(this);
            EasyTracker.getTracker().setContext(this, parameterLoader);
            if (AndroidUtils.isBlackberry()) {
                EasyTracker.getTracker().setCustomVar(1, "vendor", "blackberry", 1);
            }
            if (!TextUtils.isEmpty(API.androidAffiliateId)) {
                EasyTracker.getTracker().setCustomVar(2, "affiliate", API.androidAffiliateId, 1);
            }
            EasyTracker.getTracker().trackActivityStart(this);
        }
    }

    /**
     * Enables sharing only when share data exists and is enabled; data is passed only when
     * non-null. Before onCreateOptionsMenu creates mShareMenu this does nothing, and it runs again
     * from there.
     */
    private void configureShareMenu() {
        Share data = API.getInstance().getShare();
        boolean enabled = data != null && data.isEnabled();
        if (mShareMenu != null) {
            mShareMenu.setEnabled(enabled);
            if (data != null) {
                mShareMenu.setData(data);
            }
        }
    }

    /**
     * Collapsing the search view clears the filter, so the full channel list comes back whenever
     * search is closed, including through endSearch.
     */
    private void configureSearch(MenuItem item) {
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                //do nothing
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                //return from search
                ChannelsAdapter expandableListAdapter = getChannelHelper().getAdapter();
                if (expandableListAdapter != null) {
                    expandableListAdapter.getFilter().filter("");
                }
                return true;
            }
        });

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint(getString(R.string.buttons_search));
        // Shows a search action key and stops the keyboard from taking the whole screen in
        // landscape.
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchView.setOnQueryTextListener(mOnSearchTextListener);
    }

    public void initShareButton() {
        configureShareMenu();
    }

    /**
     * Ad plugins are added only when the ads manager exists; interstitial and IMA are each added
     * only if the API returned a config. Banners are set up for non-subscribers and torn down for
     * subscribers, whether or not the manager exists.
     */
    public void initAds() {
        Log.d("ADS: init");
        AdsManager manager = AdsManager.getInstance();
        if (manager.isCreated()) {
            //Interstitial ads
            InterstitialAdsConfig intConfig = API.getInstance().getInterstitialAdsConfig();
            if (intConfig != null) {
                manager.addPlugin(new InterstitialAdsPluginFactory(this, intConfig));
            }
            //IMA Ads
            ImaConfig imaConfig = API.getInstance().getGoogleImaConfig();
            if (imaConfig != null) {
                manager.addPlugin(new ImaPluginFactory(imaConfig));
            }
        }
        // Banners
        if (!API.getInstance().isSubscriber()) {
            Log.d("MOPUB banner setup...");
            initBanners();
        } else {
            Log.d("MOPUB disabled for common subscriber...");
            destroyBanners();
        }
    }

    /**
     * DfpBannerFactory is preferred; when it is not enabled, MopubBannerFactory is returned
     * without any enabled check of its own.
     */
    private BannerFactory createBannerFactory() {
        BannerFactory factory = new DfpBannerFactory(this);
        if (!factory.isEnabled()) {
            factory = new MopubBannerFactory(this);
        }
        return factory;
    }

    /**
     * Creates one banner view for each banner the chosen factory reports, placing each in the
     * holder for its type.
     */
    private void initBanners() {
        mBannerFactory = createBannerFactory();
        Collection<Banner> banners = mBannerFactory.getBanners();
        for (Banner banner : banners) {
            initBanner(banner);
        }
    }

    /**
     * A banner type with no holder is skipped. removeAllViews keeps at most one banner in each
     * holder, and the ad starts loading as soon as it is attached.
     */
    private void initBanner(Banner banner) {
        ViewGroup view = getBannerHolder(banner);
        if (view == null) {
            Log.d("No view id for this banner type!");
            return;
        }

        BannerView bannerView = mBannerFactory.createBannerView(banner);
        view.removeAllViews();
        view.addView(bannerView);
        bannerView.loadAd();

        mBanners.add(bannerView);
    }

    /**
     * Channel, guide and DVR keys are consumed here, before normal dispatch reaches focused views;
     * all other keys go the usual way.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isMediaKeyHandled = dispatchMediaKeyEvent(event);
        if (!isMediaKeyHandled) {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    /**
     * Acts on key-down and repeat events only, so holding a channel key keeps switching channels.
     * Nothing is handled while the loading screen is shown. Returns true when the key was
     * consumed.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        boolean handled = false;
        //Key up events are ignored
        if (event.getAction() != KeyEvent.ACTION_UP && !isLoadingScreen()) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    getChannelHelper().changeChannelByKeyboard(keyCode);
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_GUIDE:
                    getChannelHelper().showTvGuide();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_DVR:
                    selectDrawerItem(R.id.drawer_item_recordings);
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        return handled;
    }

    /**
     * Shows or hides every attached banner; empty list means no change.
     */
    public void setBannersVisible(boolean visible) {
        if (!mBanners.isEmpty()) {
            for (BannerView banner : mBanners) {
                setBannerVisible(banner, visible);
            }
        }
    }

    /**
     * Hidden banners use GONE, so they take no layout space.
     */
    private void setBannerVisible(BannerView bannerView, boolean visible) {
        if (bannerView != null) {
            if (visible) {
                bannerView.setVisibility(View.VISIBLE);
            } else {
                bannerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Destroys each banner and detaches it from its holder, then starts with a fresh list so
     * setBannersVisible no longer touches them.
     */
    private void destroyBanners() {
        if (!mBanners.isEmpty()) {
            Log.d("Destroy banners");
            for (BannerView banner : mBanners) {
                destroyBanner(banner);
            }
            mBanners = new ArrayList<BannerView>();
        }
    }

    private void destroyBanner(BannerView banner) {
        Log.d("Try to destroy banner: " + banner);
        // The banner is destroyed first and then removed from its parent; a banner without a
        // ViewGroup parent is only destroyed.
        banner.destroy();
        ViewParent parent = banner.getParent();
        if (parent != null && (parent instanceof ViewGroup)) {
            ((ViewGroup) parent).removeView(banner);
        } else {
            Log.d("Banner destroyed!");
        }
    }

    /**
     * Maps HEADER, FOOTER and CHANNELS_TOP to their holder views; any other type gives null, which
     * initBanner skips.
     */
    private ViewGroup getBannerHolder(Banner banner) {
        ViewGroup layout = null;
        Banner.BannerType bannerType = banner.getType();
        if (bannerType == Banner.BannerType.HEADER) {
            layout = (ViewGroup) findViewById(R.id.banner_header_holder);
        } else if (bannerType == Banner.BannerType.FOOTER) {
            layout = (ViewGroup) findViewById(R.id.banner_footer_holder);
        } else if (bannerType == Banner.BannerType.CHANNELS_TOP) {
            layout = (ViewGroup) findViewById(R.id.banner_channels_top_holder);
        }
        return layout;
    }

    /**
     * Lazily created, so it is available to callers at any point after construction.
     */
    public ChannelHelper getChannelHelper() {
        if (mChannelHelper == null) {
            mChannelHelper = new ChannelHelper();
        }
        return mChannelHelper;
    }

    private void initView() {
        //root view
        mRootView = findViewById(android.R.id.content).getRootView();

        //main root view for keyboard detect
        mActivityRootView = findViewById(R.id.main_activity_root);
        // Without main_activity_root, keyboard detection is off and banners are never hidden for
        // the keyboard.
        if (mActivityRootView != null) {
            ViewTreeObserver observer = mActivityRootView.getViewTreeObserver();
            if (observer != null) {
                observer.addOnGlobalLayoutListener(this);
            }
        }

        mActivityHolder = (LinearLayout) findViewById(R.id.activity_main_holder);
        mLoadingHolder = (RelativeLayout) findViewById(R.id.activity_main_loading);
        //set version
        TextView tvVersion = (TextView) findViewById(R.id.activity_main_loading_version);
        if (tvVersion != null) {
            String version = CalveZoTV.getVersion();
            // Debug builds show " (DEV)" after the version on the loading screen.
            if (API.isAndroidDebug) {
                version += " (DEV)";
            }
            tvVersion.setText(getString(R.string.about_version) + " " + version);
        }

        initActionBarCompat();
        // Needs the loading and main holders found above, because it switches their visibility.
        updateLoadingState();

        mVideoHolder = (LinearLayout) findViewById(R.id.video_holder);
        mVideoHolderSeparator = findViewById(R.id.video_holder_separator);

        //set copyright text with current year
        setCopyrightText(R.id.activity_main_loading_copyright1);
    }

    /**
     * During loading the action bar is hidden and the drawer is locked; updateLoadingState
     * reverses both once loading ends.
     */
    private void initActionBarCompat() {
        hideActionBar();
        getSupportActionBar().setHomeButtonEnabled(true);
        lockDrawer(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // While the drawer is open the share and search items are not added. mShareMenu and
        // mSearchItem then keep whatever they held before.
        if (!isDrawerOpen()) {
            //inflate menu in activity
            MenuInflater menuInflater = getMenuInflater();

            mShareMenu = new ShareMenu(menuInflater, menu);
            configureShareMenu();

            menuInflater.inflate(R.menu.menu_search, menu);
            mSearchItem = menu.findItem(R.id.menu_item_search);
            if (mSearchItem != null) {
                configureSearch(mSearchItem);
            }
        }
        return true;
    }

    /**
     * Collapsing also resets the filter through the expand listener set in configureSearch.
     */
    private void endSearch() {
        if (mSearchItem != null) {
            MenuItemCompat.collapseActionView(mSearchItem);
        }
    }

    /**
     * Clearing focus hides the keyboard but keeps the query and the filter.
     */
    private void hideSearchKeyboard() {
        if (mSearchItem != null && MenuItemCompat.isActionViewExpanded(mSearchItem)) {
            SearchView view = (SearchView) MenuItemCompat.getActionView(mSearchItem);
            if (view != null) {
                view.clearFocus();
            }
        }
    }

    @Override
    public int getDefaultSelectedItem() {
        return R.id.drawer_item_live;
    }

    private void setCopyrightText(int resId) {
        TextView tvCopyright = (TextView) findViewById(resId);
        if (tvCopyright != null) {
            String appName = getString(R.string.app_name);
            int year = Calendar.getInstance().get(Calendar.YEAR);
            tvCopyright.setText(getString(R.string.main_loading_copyright1, year, appName));
        }
    }

    /**
     * Fullscreen layout: landscape by sensor, list and separator hidden, player given MATCH_PARENT
     * instead of its weighted width, banners hidden and the drawer locked.
     */
    public void showPlayer() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        hideSearchKeyboard();
        getChannelHelper().setChannelListVisibility(View.GONE);
        mVideoHolderSeparator.setVisibility(View.GONE);
        mVideoHolder.setVisibility(View.VISIBLE);
        mVideoHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setBannersVisible(false);
        lockDrawer(true);
    }

    /**
     * Small screens free the orientation and stop playback. Large screens keep both, so video goes
     * on beside the list. Big screens show the player at weight 0.7 next to the list; other sizes
     * hide it.
     */
    public void hidePlayer() {
        if (!ScreenHelper.isLargeScreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        if (!ScreenHelper.isLargeScreen()) {
            mPlayerFragment.stopPlayback();
        }
        getChannelHelper().setChannelListVisibility(View.VISIBLE);
        mVideoHolderSeparator.setVisibility(View.GONE);
        if (ScreenHelper.isBig()) {
            mVideoHolder.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.7f));
            mVideoHolder.setVisibility(View.VISIBLE);
            mVideoHolderSeparator.setVisibility(View.VISIBLE);
        } else {
            mVideoHolder.setVisibility(View.GONE);
        }
        setBannersVisible(true);
        lockDrawer(false);
    }

    public int getPlayAfterTvguide() {
        return mPlayAfterTvguide;
    }

    public void setPlayAfterTvguide(int id) {
        mPlayAfterTvguide = id;
    }

    public String getPlayDvr() {
        return mPlayDvr;
    }

    public int getPlayDvrId() {
        return mPlayDvrId;
    }

    public String getDvrTitle() {
        return mDvrTitle;
    }

    /**
     * Callers pass id, title, url, image in that order; passing (0, "", "", "") clears the pending
     * recording.
     */
    public void setPlayDvr(int dvrId, String title, String url, String image) {
        mPlayDvrId = dvrId;
        mDvrTitle = title;
        mPlayDvr = url;
        mDvrImage = image;
    }

    /**
     * Reapplies the split layout used by hidePlayer on big screens, or hides the player elsewhere.
     * In fullscreen nothing changes.
     */
    private void loadConfigurationState() {
        if (!isPlayerFullscreen()) {
            mVideoHolderSeparator.setVisibility(View.GONE);
            if (ScreenHelper.isBig()) {
                mVideoHolder.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.7f));
                mVideoHolder.setVisibility(View.VISIBLE);
                mVideoHolderSeparator.setVisibility(View.VISIBLE);
            } else {
                mVideoHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each branch acts only on a real transition, because it checks the current visibility, so
     * repeated calls do nothing. On leaving the loading screen the drawer opens by itself until
     * PrefUtils reports it as learned.
     */
    public void updateLoadingState() {
        if (isShowLoadingScreen() && mLoadingHolder.getVisibility() == View.GONE) {
            hideActionBar();
            mActivityHolder.setVisibility(View.GONE);
            mLoadingHolder.setVisibility(View.VISIBLE);
            lockDrawer(true);
        }
        if (!isShowLoadingScreen() && mActivityHolder.getVisibility() == View.GONE) {
            showActionBar();
            mLoadingHolder.setVisibility(View.GONE);
            mActivityHolder.setVisibility(View.VISIBLE);
            lockDrawer(false);
            if (!PrefUtils.isDrawerLearned(this)) {
                openDrawer();
            }
        }
    }

    /**
     * True only while the loading holder exists and is visible; media keys and the search key are
     * ignored then.
     */
    public boolean isLoadingScreen() {
        return mLoadingHolder != null && mLoadingHolder.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        // Back never reaches super.onKeyDown. Search is always collapsed; fullscreen video is
        // exited; otherwise, if search was not open, the exit dialog is shown. The method returns
        // false for Back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Hide search
            boolean searchEnabled = mSearchItem != null && MenuItemCompat.isActionViewExpanded(mSearchItem);
            endSearch();
            if (isPlayerFullscreen()) {
                mPlayerFragment.setFullscreen(false);                           // Hide full screen video
            } else if (!searchEnabled) {
                getChannelHelper().showExitDialog();  // Show exit dialog
            }
        } else {
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean processed;
        if (isLoadingScreen()) {
            processed = super.onKeyUp(keyCode, event);
        } else {
            // The search key toggles the search view, but not on the loading screen or in
            // fullscreen.
            if (keyCode == KeyEvent.KEYCODE_SEARCH && mSearchItem != null && !isPlayerFullscreen()) {
                if (MenuItemCompat.isActionViewExpanded(mSearchItem)) {
                    MenuItemCompat.collapseActionView(mSearchItem);
                } else {
                    MenuItemCompat.expandActionView(mSearchItem);
                }
            }
            processed = super.onKeyUp(keyCode, event);
        }
        return processed;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands any running async task to the retained instance so it survives recreation.
        EasyTracker.getTracker().trackActivityRetainNonConfigurationInstance();
        return getAsyncTaskManager().retainTask();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the split or single-pane layout for the new screen configuration.
        loadConfigurationState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("MainActivity: onStart()");
        //set wifi listener
        if (mWifiReceiver != null) {
            mWifiReceiver.setWifiListener(mWifiListener);
        }
        //check location updates
        Log.d("Start location checker...");
        LocationReceiver.setListener(mLocationListener);
        LocationReceiver.startLocationPoller(getContext());
        // May show the Wi-Fi dialog at once when the list is loaded and Wi-Fi is off.
        checkWifi();
        if (isGoogleTrackerActive()) {
            //send start sesion to google analytics
            Log.d("GoogleTracker track start");
            EasyTracker.getTracker().trackActivityStart(this);
        }
        mPlayerFragment.addListener(this);
        WatchTimeoutController watchTimeoutController = mPlayerFragment.getController(WatchTimeoutController.class);
        // A watch timeout that expired while the activity was stopped is handled now, through the
        // same task that the timeout event uses.
        if (watchTimeoutController != null && watchTimeoutController.isWatchTimeoutExpired()) {
            getAsyncHandler().post(mWatchTimeoutTask);
        }
        // The 500 ms delay lets the activity finish starting before any pending channel, guide or
        // DVR request runs.
        getAsyncHandler().postDelayed(mOnActivityStartRunnable, 500);
        // If the login state changed while away, the player is closed and the channel list is
        // reloaded.
        if (getChannelHelper().isNeedReloadChannelByAuthorizationChanged()) {
            updateChannelsByLogin();
        }
    }

    public VideoPlayerFragment getPlayerFragment() {
        return mPlayerFragment;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Offers the Google Play services fix dialog on every resume when those services are
        // unavailable.
        GooglePlayServices.showFixDialogIfUnavailable(this);

        Log.d("MainActivity: onResume()");
        // onPause removes these listeners, so they are attached again here.
        if (mWifiReceiver != null) {
            mWifiReceiver.setWifiListener(mWifiListener);
        }
        LocationReceiver.setListener(mLocationListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("MainActivity: onPause()");
        if (mWifiReceiver != null) {
            mWifiReceiver.removeWifiListener(mWifiListener);
        }
        LocationReceiver.setListener(null);
    }

    @Override
    protected void onStop() {
        Log.d("MainActivity: onStop()");
        if (mWifiReceiver != null) {
            mWifiReceiver.removeWifiListener(mWifiListener);
        }
        LocationReceiver.setListener(null);

        // Closing search before stopping also clears the channel filter.
        endSearch();

        super.onStop();
        // The player listener is removed after super.onStop, so player events stop reaching the
        // callbacks below until the next onStart.
        mPlayerFragment.removeListener(this);
        if (isGoogleTrackerActive()) {
            // Send stop session to google analytics
            Log.d("GoogleTracker track stop");
            EasyTracker.getTracker().trackActivityStop(this);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("MainActivity: onDestroy()");
        try {
            // Banner teardown errors are only logged so the rest of cleanup still runs.
            destroyBanners();
        } catch (Exception e) {
            Log.d("Banners exception: " + e.getMessage());
        }
        if (mLastWatchedMediaInfoListener != null) {
            mLastWatchedMediaInfoListener.stop();
        }
        // Passing null removes every pending runnable and message, including the refresh timer,
        // the local channel timer and any TaskReader.
        getAsyncHandler().removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onTaskComplete(Task task) {
        super.onTaskComplete(task);
        // Any progress dialog becomes cancelable again once a task finishes.
        setAsyncDialogCancelable(true);
        if (task == null) {
            Log.d("Main onTaskComplete: null");
        } else {
            Log.d("MainActivity: onTaskComplete => " + task.getCommandName());
            // The result is read 10 ms later on the Handler, so it is handled after this callback
            // returns.
            getAsyncHandler().postDelayed(new TaskReader(task), 10);
        }
    }

    @Override
    public void onGlobalLayout() {
        if (mRootView != null && mActivityRootView != null) {
            // With the keyboard closed the difference is only the system bars. Example: root 1920
            // and activity 1150 give 770; after a previous value of 50 the jump is 720 > 150, so
            // the keyboard is reported visible.
            final int heightDiff = mRootView.getHeight() - mActivityRootView.getHeight();
            // Small changes, such as a status bar resize, stay under the 150 threshold and are not
            // reported.
            boolean changed = (mLastKeyboardHeight != heightDiff) && (Math.abs(mLastKeyboardHeight - heightDiff) > SYSTEM_KEYBOARD_HEIGHT);
            mLastKeyboardHeight = heightDiff;
            if (changed) {
                onKeyboardVisibilityChanged(heightDiff > SYSTEM_KEYBOARD_HEIGHT);
            }
        }
    }

    /**
     * Banners give way to the keyboard; in fullscreen they stay hidden, as showPlayer left them.
     */
    private void onKeyboardVisibilityChanged(boolean visible) {
        //hide banner banners when keyboard is visible
        if (!isPlayerFullscreen()) {
            setBannersVisible(!visible);
        }
    }

    private boolean isPlayerFullscreen() {
        return mPlayerFragment != null && mPlayerFragment.isFullscreen();
    }

    public String getDvrImage() {
        return mDvrImage;
    }

    /**
     * The overlay's fullscreen toggle drives the whole layout through showPlayer and hidePlayer.
     */
    @Override
    public void onEventMainThread(OverlayControllerEvent.FullscreenChanged fullscreenChanged) {
        if (fullscreenChanged.isFullscreen()) {
            showPlayer();
        } else {
            hidePlayer();
        }
    }

    @Override
    public void onEventMainThread(OverlayControllerEvent.QualityChanged qualityChanged) {
        // The chosen quality is stored globally and used by the next channel info request and the
        // next data source.
        Stream.setCurrentStreamQuality(qualityChanged.getQuality());
    }

    @Override
    public void onEventMainThread(WatchTimeoutControllerEvent.TimeoutExpired timeoutExpired) {
        // Posted rather than run directly, so the redirect happens after the event delivery
        // finishes.
        getAsyncHandler().post(mWatchTimeoutTask);
    }

    @Override
    public void onEventMainThread(AdsPluginEvent.Subscribe subscribe) {
        // An ad's subscribe action opens the subscriptions section of the drawer.
        selectDrawerItem(R.id.drawer_item_subscriptions);
    }

    @Override
    public void onEventMainThread(OverlayControllerEvent.RecordStart recordStart) {
        // Ignored when no channel info has been loaded.
        if (mChannelInfo != null) {
            mChannelInfo.startRecording();
        }
    }

    /**
     * Stopping records the last request. ERROR_IN_PAST shows record_error_past and ERROR_TOO_SHORT
     * shows record_error_small. Any other error shows nothing. A valid request asks the user for a title
     * and description.
     */
    @Override
    public void onEventMainThread(OverlayControllerEvent.RecordStop recordStop) {
        if (mChannelInfo == null) {
            showToast(R.string.error_internal);
        } else {
            // Recording is stopped first; the last recording read next is then checked and
            // reported.
            mChannelInfo.stopRecording();
            RecordingRequest recording = mChannelInfo.getLastRecording();
            if (recording == null) {
                showToast(R.string.error_internal);
            } else if (!recording.isValid()) {
                if (recording.getError() == RecordingRequest.ERROR_IN_PAST) {
                    showToast(R.string.record_error_past);
                }
                if (recording.getError() == RecordingRequest.ERROR_TOO_SHORT) {
                    showToast(R.string.record_error_small);
                }
            } else {
                // The dialog returns the entered title and description through onRecordApprove.
                RecordingDialogHelper.show(getContext(), this);
            }
        }
    }

    /**
     * Reads the last recording again and checks it is still valid before sending. A null title or
     * description keeps the existing value. The progress dialog cannot be cancelled while the
     * request runs; onRecordRequest makes it cancelable again.
     */
    @Override
    public void onRecordApprove(String title, String description) {
        if (mChannelInfo != null) {
            RecordingRequest recording = mChannelInfo.getLastRecording();
            if (recording != null && recording.isValid()) {
                if (title != null) {
                    recording.setTitle(title);
                }
                if (description != null) {
                    recording.setDescription(description);
                }
                Task task = new Task(new RecordRequestCommand(recording));
                task.setMessage(getString(R.string.loading_recordings_request));
                setAsyncDialogCancelable(false);
                getAsyncTaskManager().setupTask(task);
            } else {
                showToast(R.string.error_internal);
            }
        }
    }

    /**
     * Task complete: Channel Info request
     *
     * @param task result
     */
    private void onChannelInfo(Task task) {
        // Restores cancelability even when the task was cancelled.
        setAsyncDialogCancelable(true);
        if (!task.isCancelled()) {
            try {
                // A null result means the server returned no info, so a retry dialog for the same
                // channel id is shown. Exceptions from get or from the casts are only logged.
                ChannelInfo channelInfo = (ChannelInfo) task.get();
                if (channelInfo != null) {
                    processChannelInfo(channelInfo);
                } else {
                    ChannelInfoCommand command = (ChannelInfoCommand) task.getCommand();
                    showErrorNoChannelInfoDialog(command.getId());
                }

            } catch (Exception e) {
                Log.d("ChannelInfo: " + e.getMessage());
            }
        }
    }

    /**
     * Task complete: Record request
     *
     * @param task result
     */
    private void onRecordRequest(Task task) {
        setAsyncDialogCancelable(true);
        try {
            HttpResponse response = (HttpResponse) task.get();
            if (response != null) {
                int code = response.getResponseCode();
                if (code >= 200 && code < 300) {
                    showToast(getString(R.string.recordings_recorded));
                } else {
                    String title = getString(R.string.record_title);
                    String message = title + ". " + response.getResponseMessage();
                    showToast(message);
                }
            } else {
                showToast(R.string.error_internal);
            }
        } catch (Exception e) {
            Log.d("RecordRequest: " + e.getMessage());
        }
    }

    /**
     * One-shot timer: 1000*60*30 = 1,800,000 ms, so tryRefreshChannelList runs again in 30
     * minutes.
     */
    public void setRefreshChannelListInterval() {
        getAsyncHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tryRefreshChannelList();
            }
        }, 1000*60*30);
    }

    /**
     * Reloads only when the list is loaded, nothing is playing and the task manager is enabled and
     * idle; otherwise it tries again in 30 minutes. After a reload starts, no new timer is set
     * here.
     */
    public void tryRefreshChannelList() {
        if (getChannelHelper().isChannelListLoaded() &&
                !mPlayerFragment.getPlaybackState().isPlaying() &&
                getAsyncTaskManager().isEnabled() &&
                !getAsyncTaskManager().isWorking()) {
            getChannelHelper().sendInitRequest();
        } else {
            setRefreshChannelListInterval();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //reset
        setPlayAfterTvguide(0);

        if (requestCode == ACTIVITY_REQUEST_TVGUIDE && resultCode == ACTIVITY_RESULT_OK && data != null) {
            int channel = data.getIntExtra("channel", 0);
            if (channel > 0) {
                // Playback happens on the next onStart through mOnActivityStartRunnable, not here.
                setPlayAfterTvguide(channel);
            }
            boolean openAction = data.getBooleanExtra("open_action", false);
            if (openAction) {
                // A guide opened from an intent action sends the whole task to the background when
                // it returns.
                moveTaskToBack(true);
            }
        }
        if (requestCode == ACTIVITY_REQUEST_LOGIN && resultCode == ACTIVITY_RESULT_OK && data != null) {
            boolean logged = data.getBooleanExtra("logged", false);
            if (logged) {
                // A positive id from the login screen is passed on to the channel helper as the
                // free channel to redirect to.
                if (data.getIntExtra("redirectToFreeChannel", 0) > 0){
                    getChannelHelper().setRedirectToFreeChannel(data.getIntExtra("redirectToFreeChannel", 0));
                }
            }
        }
    }

    /**
     * Update channels list when user login
     */
    private void updateChannelsByLogin() {
        // Playback is closed first; the reload follows 1 s later on the Handler.
        mPlayerFragment.close();
        getAsyncHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getChannelHelper().sendInitRequest();
            }
        }, 1000);
    }

    @Override
    protected void onUserLogout() {
        super.onUserLogout();
        // Playback stops as soon as logout starts; the channel list is reloaded when
        // onUserLogoutComplete runs.
        mPlayerFragment.close();
    }

    @Override
    protected void onUserLogoutComplete() {
        super.onUserLogoutComplete();
        getChannelHelper().sendInitRequest(false);
    }

    public void playChannel(int channelId) {
        // Play selected channel
        Log.d("MainActivity: playChannel => " + channelId);
        // Stored even if a later check blocks playback; mWatchTimeoutTask and showFreeSdDialog use
        // it.
        mCurrentChannelId = channelId;
        hideSearchKeyboard();
        googleSendShowChannel(channelId);
        getChannelHelper().setChannelSelectionDelay(channelId);
        // The current stream is closed before any check, so a blocked channel still stops what was
        // playing.
        mPlayerFragment.close();
        // Checks run in order and stop at the first one that handles the channel. Fake channels
        // open without the Wi-Fi check, and failing Wi-Fi stops everything after the dialog is
        // shown.
        boolean handled = fakeChannelHandled(channelId);
        if (!handled && checkWifi()) {
            handled = parentalControlHandled(channelId);
            if (!handled) {
                handled = adultHandled(channelId);
                if (!handled) {
                    sendChannelInfoRequest(channelId);
                }
            }
        }
    }

    /**
     * Send Channel Info async request
     *
     * @param id channel id
     */
    private void sendChannelInfoRequest(int id) {
        // Ids of zero or below are rejected before any task is created.
        if (id <= 0) {
            Log.d("Invalid channel id for channel info request!");
            return;
        }
        // send request in async mode
        String quality = Stream.getCurrentStreamQuality().name().toLowerCase(java.util.Locale.US);
        Task task = new Task(new ChannelInfoCommand(id, quality));
        task.setMessage(getString(R.string.loading_channel_info));
        // The progress dialog cannot be cancelled while the request runs; onChannelInfo makes it
        // cancelable again.
        setAsyncDialogCancelable(false);
        getAsyncTaskManager().setupTask(task);
    }

    /**
     * Fake channel 3000 opens the on-demand drawer section when vod_enabled is true. Any other
     * fake channel, and 3000 when VOD is off, opens the channel URL with ACTION_VIEW. Unknown ids
     * are not handled.
     */
    private boolean fakeChannelHandled(int channelId) {
        // fake channel: opens the VOD section or its link
        boolean handled;
        Channel channel = CalveZoTV.getChannel(channelId);
        if (channel != null && channel.isFake()) {
            boolean isVodEnabled = getResources().getBoolean(R.bool.vod_enabled);
            if (channelId == CHANNEL_VOD_ID && isVodEnabled) {
                selectDrawerItem(R.id.drawer_item_demand);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(channel.getUrl())));
            }
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * A channel that parental control marks as not watchable shows the restriction dialog and is
     * not played; unknown ids pass.
     */
    private boolean parentalControlHandled(int channelId) {
        boolean handled;
        // parental control
        Channel pChannel = CalveZoTV.getChannel(channelId);
        if (pChannel != null && !pChannel.isWatchable()) {
            showParentalControlDialog();
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * For adult channels, confirming in the dialog sends the info request directly, without
     * running the earlier checks again.
     */
    private boolean adultHandled(int channelId) {
        boolean handled;
        // adult
        Channel aChannel = CalveZoTV.getChannel(channelId);
        if (aChannel != null && aChannel.isAdultContent()) {
            showAdultDialog(channelId);
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Small screens go fullscreen first. A stream is recordable only when the channel allows
     * recording, a record slot exists and the user is logged in.
     */
    private void loadChannel(final ChannelInfo info) {
        Channel channel = CalveZoTV.getChannel(info.getId());
        if (!ScreenHelper.isLargeScreen()) {
            mPlayerFragment.setFullscreen(true);
        }
        Metadata metadata = new Metadata.Builder()
                .setTitle(channel.getTitle())
                .setCreator(channel.getGroup())
                .setArtUrl(channel.getLogoExtraBig())//default image in player
                .build();
        Collection<Stream> streams = info.getStreams();
        for (Stream stream : streams) {
            if (stream != null) {
                stream.setName(createQualityName(channel, stream));
                stream.setRecordable(info.isRecordable()
                        && info.isRecordSlotExists()
                        && API.getInstance().isLoggedIn());
            }
        }
        // Playback is live unless the channel is VOD or VOX, and it starts at the globally stored
        // quality.
        DataSourceBuilder builder = new DataSourceBuilder(streams)
                .setMetadata(metadata)
                .setActiveStream(Stream.getCurrentStreamQuality())
                .setLive(!(channel.isVod() || channel.isVox()))
                .setUpnpEnabled(channel.isUpnpEnabled());
        putChannelCustomVars(builder, channel);
        try {
            // The ads flag and the ChannelOpen event are set before open. If build or open throws
            // IllegalArgumentException for lack of usable streams, it is only logged.
            mPlayerFragment.setAdsEnabled(API.getInstance().isChannelAdsEnabled(channel));
            EventBus.getDefault().post(new MediaEvent.MediaOpen.ChannelOpen(channel, info));
            mPlayerFragment.open(builder.build());
        } catch (IllegalArgumentException exception) {
            Log.w(TAG, "Cannot find any valid video streams.", exception);
        }
    }

    /**
     * Adds the channel, quality, app and guest values to the player's metadata as strings;
     * GROUP_ID is always empty.
     */
    private void putChannelCustomVars(DataSourceBuilder builder, Channel channel) {
        builder.putCustomVar(MetaKey.GROUP_ID, "");
        builder.putCustomVar(MetaKey.GROUP_NAME, channel.getGroup());
        builder.putCustomVar(MetaKey.CHANNEL_ID, Integer.toString(channel.getId()));
        builder.putCustomVar(MetaKey.CHANNEL_TITLE, channel.getTitle());
        builder.putCustomVar(MetaKey.CHANNEL_ALIAS, channel.getAlias());
        builder.putCustomVar(MetaKey.CHANNEL_TYPE, channel.getType());
        builder.putCustomVar(MetaKey.QUALITY, Stream.getCurrentStreamQuality().toString());
        builder.putCustomVar(MetaKey.APP_NAME, getString(R.string.app_name));
        // GUEST is "true" when the user is not logged in.
        builder.putCustomVar(MetaKey.GUEST, String.valueOf(!API.getInstance().isLoggedIn()));
    }

    /**
     * LOW streams are labelled SD, and any other quality HD. Example: a channel in free SD mode
     * that is not free gets quality_sd_free for LOW and quality_hd for HIGH.
     */
    private String createQualityName(Channel channel, Stream stream) {
        String result;
        if (stream.getQuality() == com.calvezo.player.source.Stream.StreamQuality.LOW) {
            result = channel.isFreeSdMode() || channel.isFree() ?
                    getString(R.string.quality_sd_free) : getString(R.string.quality_sd);
        } else {
            result = channel.isFree() ?
                    getString(R.string.quality_hd_free) : getString(R.string.quality_hd);
        }
        return result;
    }

    /**
     * Plays one non-live stream from the DVR url with ads off and UPnP on. The statistics event is
     * sent even when the Wi-Fi check then blocks playback.
     */
    private void playDvr(String dvrUrl) {
        Log.d("MainActivity: playDvr => " + dvrUrl);
        hideSearchKeyboard();
        googleSendShowDvr(getPlayDvrId());
        if (checkWifi()) {
            if (!ScreenHelper.isLargeScreen()) {
                mPlayerFragment.setFullscreen(true);
            }
            Metadata.Builder builder = new Metadata.Builder()
                    .setTitle(getDvrTitle())
                    .setArtUrl(getDvrImage());
            DataSourceBuilder dataSourceBuilder = new DataSourceBuilder(new Stream(dvrUrl))
                    .setMetadata(builder.build())
                    .setLive(false)
                    .setUpnpEnabled(true);
            try {
                mPlayerFragment.setAdsEnabled(false);
                mPlayerFragment.open(dataSourceBuilder.build());
            } catch (IllegalArgumentException exception) {
                Log.w(TAG, "Cannot find any valid video streams.", exception);
            }
        }
    }

    public void showTvGuide(int id) {
        showTvGuide(id, false);
    }

    /**
     * The guide result comes back to onActivityResult under ACTIVITY_REQUEST_TVGUIDE. With
     * openAction, the "open_action" flag is sent along, and a returned flag moves the task to the
     * background.
     */
    public void showTvGuide(int id, boolean openAction) {
        Intent intent = new Intent(getContext(), TvGuideActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("channel_id", id);
        if (openAction) {
            bundle.putBoolean("open_action", true); //open new player from TvGuideActivity
        }
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_REQUEST_TVGUIDE);
    }

    public void showVod(Channel channel) {
        String url = channel.getVodUrl();
        AndroidUtils.openLink(getContext(), url);
    }

    /**
     * Before the channel list loads, and when there is no receiver, the answer is always true.
     * Otherwise a false status also shows the Wi-Fi dialog.
     */
    private boolean checkWifi() {
        boolean status = true;
        if (getChannelHelper().isChannelListLoaded()) {
            if (mWifiReceiver != null) {
                status = mWifiReceiver.getStatus();
                if (!status) {
                    showWifiDialog();
                }
            }
        }
        return status;
    }

    private void resumeAfterWifiError() {
        getChannelHelper().loadChannelsData();
    }

    /**
     * Stops playback and replaces any existing dialog with one that cannot be dismissed. OK turns
     * off the Wi-Fi checker and reloads channel data; Cancel finishes the activity. A failure to
     * show it is only logged.
     */
    public void showWifiDialog() {
        Log.d("MainActivity: showWifiDialog()");
        mPlayerFragment.stopPlayback();
        if (mWifiDialog != null) {
            mWifiDialog.dismiss();
            mWifiDialog = null;
        }
        try {
            mWifiDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.wifi_notconnected_title)
                    .setMessage(R.string.wifi_notconnected_message)
                    .setPositiveButton(R.string.buttons_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Disable checker (WifiStateReceiver) to resume working app
                            WifiStateReceiver.setCheckerEnabled(false);
                            //resume working after error
                            resumeAfterWifiError();
                        }
                    })
                    .setNegativeButton(R.string.buttons_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            Log.d("showWifiDialog(): " + e.getMessage());
        }
    }

    /**
     * Active only when both the API settings and the tracker itself have tracking enabled.
     */
    public static boolean isGoogleTrackerActive() {
        return API.getInstance().isGoogleTrackerEnabled() && EasyTracker.getTracker().isEnabled();
    }

    /**
     * Skipped for unknown channels, ids of zero or below, and empty titles. Example event label:
     * "News (12)" with value 12. Tracker errors are only logged.
     */
    public static void googleSendShowChannel(int channelId) {
        Channel channel = CalveZoTV.getChannel(channelId);
        if (channel != null && channel.getId() > 0) {
            String channelTitle = channel.getTitle();
            if (channelTitle != null && channelTitle.length() > 0) {
                try {
                    EasyTracker.getTracker().trackEvent("Channels", "Clicked", channelTitle + " (" + channelId + ")", channelId);
                } catch (Exception e) {
                    Log.d("googleSendShowChannel: " + e.getMessage());
                }
            }
        }
    }

    /**
     * The DVR id is used as the action, in the label and as the value; errors are only logged.
     */
    public static void googleSendShowDvr(int dvrId) {
        try {
            EasyTracker.getTracker().trackEvent("Show dvr", Integer.toString(dvrId), "Dvr: " + dvrId, dvrId);
        } catch (Exception e) {
            Log.d("googleSendShowDvr: " + e.getMessage());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // check position type
        if (ExpandableListView.getPackedPositionType(((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition) != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            MenuInflater inflater = this.getMenuInflater();
            inflater.inflate(R.menu.channels_context_menu, menu);
            MenuItem tvGuide = menu.findItem(R.id.menu_context_channels_tvguide);
            //dynamic show/hide tv guide context menu item
            if (tvGuide != null) {
                Channel channel = getContextMenuChannel((ExpandableListView.ExpandableListContextMenuInfo) tvGuide.getMenuInfo());
                if (channel != null) {
                    // The TV guide item is hidden for channels without a guide; if the channel
                    // cannot be resolved the item keeps its default visibility.
                    tvGuide.setVisible(channel.isHasTvGuide());
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        int menuItemId = item.getItemId();
        // A channel that cannot be resolved leaves the selection unhandled, returning false.
        Channel channel = getContextMenuChannel((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo());
        if (channel == null) {
            Log.d("ContextInfo cant get channel object");
        } else if (menuItemId == R.id.menu_context_channels_play) {
            playChannel(channel.getId());
            processed = true;
        } else if (menuItemId == R.id.menu_context_channels_tvguide) {
            showTvGuide(channel.getId());
            processed = true;
        }
        return processed;
    }

    /**
     * Returns null for null info, group rows, negative positions, a missing adapter or any adapter
     * exception; otherwise the child channel at that group and child position.
     */
    private Channel getContextMenuChannel(ExpandableListView.ExpandableListContextMenuInfo info) {
        Channel channel = null;
        if (info == null) {
            Log.d("ContextInfo is null");
        } else {
            // Packed position type
            int type = ExpandableListView.getPackedPositionType(info.packedPosition);
            if (type != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                Log.d("ContextInfo position type is not child");
            } else {
                // Group and Child positions:
                int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
                if (group < 0 || child < 0) {
                    Log.d("ContextInfo cant get group or child position");
                } else {
                    try {
                        ChannelsAdapter adapter = getChannelHelper().getAdapter();
                        if (adapter == null) {
                            //skip...
                            Log.d("ContextInfo cant get channels adapter");
                        } else {
                            channel = adapter.getChild(group, child);
                        }
                    } catch (Exception e) {
                        Log.d("ContextInfo error: " + e.getMessage());
                    }
                }
            }
        }
        return channel;
    }

    @Override
    protected boolean isMediaRouteButtonEnabled() {
        // Enables the media route button in the action bar.
        return true;
    }

    /**
     * Informational only; OK just closes the dialog.
     */
    private void showParentalControlDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.activity_preferences_parental_control)
                .setMessage(R.string.parental_control_restricted)
                .setPositiveButton(R.string.buttons_ok, null)
                .show();
    }

    private void showAdultDialog(final int channelId) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.videoplayer_adult_dialog_title)
                .setMessage(R.string.videoplayer_adult_dialog_message)
                .setPositiveButton(R.string.buttons_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirmation sends the info request directly, without rechecking the
                        // channel.
                        sendChannelInfoRequest(channelId);
                    }
                })
                .setNegativeButton(R.string.buttons_no, null)
                .setCancelable(false)
                .show();
    }

    private void showErrorNoChannelInfoDialog(final int channelId) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.api_error_nochannelinfo_message)
                .setPositiveButton(R.string.buttons_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry repeats the request for the same channel id; Close leaves the
                        // player closed.
                        sendChannelInfoRequest(channelId);
                    }
                })
                .setNegativeButton(R.string.buttons_close, null)
                .setCancelable(false)
                .show();
    }

    private void processChannelInfo(final ChannelInfo info) {
        // Stored before branching, so recording actions use this info even while a local channel
        // dialog is waiting.
        mChannelInfo = info;
        if (info.isLocal()) {
            showLocalChannelDialog(info);
        } else {
            loadChannel(info);
        }
    }

    /**
     * Shows dialog and starts delayed task with timeout to load channel
     *
     * @param info channel info
     */
    private void showLocalChannelDialog(final ChannelInfo info) {
        // The server message is used when present; otherwise the built-in local channel text.
        String message = info.getStartTimeoutMessage();
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.videoplayer_localchannel_dialog_message);
        }
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.videoplayer_localchannel_dialog_title)
                .setMessage(message)
                .setNegativeButton(R.string.buttons_cancel, null)
                .setCancelable(false)
                .show();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    // Cancel dismisses the dialog, so the timer then sees it gone and skips
                    // loading. Example: a start timeout of 5 posts the load 5000 ms later.
                    dialog.dismiss();
                    loadChannel(info);
                }
            }
        };
        getAsyncHandler().removeCallbacks(task);
        getAsyncHandler().postDelayed(task, info.getStartTimeout() * 1000);
    }

    private void showFreeSdDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.videoplayer_freesdmode_dialog_title)
                .setMessage(R.string.videoplayer_freesdmode_dialog_message)
                .setPositiveButton(R.string.buttons_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes switches the global quality to LOW and requests the current channel
                        // again; No opens subscriptions.
                        Stream.setCurrentStreamQuality(com.calvezo.player.source.Stream.StreamQuality.LOW);
                        sendChannelInfoRequest(mCurrentChannelId);
                    }
                })
                .setNegativeButton(R.string.buttons_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectDrawerItem(R.id.drawer_item_subscriptions);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Channel id last passed to playChannel; 0 means none. Used by the watch-timeout and free SD
     * flows.
     */
    private int mCurrentChannelId;
    /**
     * Resets the timeout and leaves fullscreen, then redirects. Example: a logged-in user on a
     * free SD channel in HIGH quality gets the free SD dialog; any other logged-in user gets
     * subscriptions; a guest goes to login with "needFreeSD" set to the channel id, or
     * "needSubscription" set to true.
     */
    private final Runnable mWatchTimeoutTask = new Runnable() {
        @Override
        public void run() {
            //reset watch timeout
            WatchTimeoutController watchTimeoutController = mPlayerFragment.getController(WatchTimeoutController.class);
            if (watchTimeoutController != null) {
                watchTimeoutController.resetWatchTimeout();
            }
            //exit fullscreen
            if (mPlayerFragment.isFullscreen()) {
                mPlayerFragment.setFullscreen(false);
            }

            boolean needFreeSdCase = false;
            boolean isHighQuality = Stream.getCurrentStreamQuality() == com.calvezo.player.source.Stream.StreamQuality.HIGH;
            if(mCurrentChannelId > 0) {
                Channel channel = CalveZoTV.getChannel(mCurrentChannelId);
                if (channel != null && channel.isFreeSdMode() && isHighQuality) {
                    needFreeSdCase = true;
                }
            }
            if (API.getInstance().isLoggedIn()) {
                if (needFreeSdCase) {
                    showFreeSdDialog();
                } else {
                    selectDrawerItem(R.id.drawer_item_subscriptions);
                }
            } else {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                if (needFreeSdCase) {
                    intent.putExtra("needFreeSD", mCurrentChannelId);
                } else {
                    intent.putExtra("needSubscription", true);
                }
                startActivityForResult(intent, ACTIVITY_REQUEST_LOGIN);
            }
        }
    };

    /**
     * Dispatches a finished task by its exact command name to the matching handler; tasks with
     * other names are ignored.
     */
    private class TaskReader implements Runnable {
        private Task mTask;

        public TaskReader(Task task) {
            mTask = task;
        }

        @Override
        public void run() {
            if (mTask != null) {
                if (mTask.getCommandName().equals("Init")) {
                    getChannelHelper().onInit(mTask);
                }
                if (mTask.getCommandName().equals("ChannelInfo")) {
                    onChannelInfo(mTask);
                }
                if (mTask.getCommandName().equals("RecordRequest")) {
                    onRecordRequest(mTask);
                }
            }
        }
    }

}
