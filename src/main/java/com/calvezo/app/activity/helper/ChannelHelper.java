/*
 * Loads the channel list into the main activity's expandable list and then starts playback
 * helpers. Construction posts init, which checks the Wi-Fi receiver and then either reattaches an
 * adapter kept from earlier or starts an asynchronous init task through the activity's task
 * manager. When that task finishes, onInit unpacks a map of groups and channels, builds a new
 * ChannelsAdapter and attaches it, and afterLoadInit sets up the share button, tracker and ads and
 * may auto-play a default or redirected channel. Failures show a retry-or-close dialog, and
 * cancelling the loading dialog asks whether to exit. The adapter, recorded login state, retry
 * count and play-default flag are static, so they outlive each helper instance.
 */
package com.calvezo.app.activity.helper;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.ScreenHelper;
import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.adapter.ChannelsAdapter;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.Group;
import com.calvezo.app.receiver.WifiStateReceiver;
import com.calvezo.app.util.AsyncTaskManager.AsyncTaskManager;
import com.calvezo.app.util.AsyncTaskManager.Command.InitCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.source.Stream;
import com.calvezo.util.ImageLoaderUtils;
import com.calvezo.util.Log;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ChannelHelper {

    private MainActivity mActivity;

    private Context mContext;

    /**
     * Static, so once afterLoadInit clears it, later helper instances never auto-play the default
     * channel; nothing here sets it back to true.
     */
    private static boolean mPlayDefaultChannelOnLoad = true;

    /**
     * Per instance; becomes true only after an adapter is attached, which turns loadChannelsData
     * into a no-op and stops sendInitRequest from showing the loading screen or scheduling
     * retries.
     */
    private boolean mChannelListLoaded = false;

    /**
     * Channel id to play once the list is loaded; 0 means none, and mPlayFreeChannel resets it to
     * 0 after use.
     */
    private int mRedirectToFreeChannel = 0;

    /**
     * Login state captured at the last successful onInit; null means none recorded, which makes
     * isNeedReloadChannelByAuthorizationChanged return false.
     */
    private static Boolean mUserLoggedIn;

    private RelativeLayout mListLayout;

    private ExpandableListView mListView;

    /**
     * Counts consecutive failures to start the init task, shared across instances; it is reset to
     * 0 on a successful start or after giving up.
     */
    private static int mInitRunErrorCount;

    /**
     * Static so that a later helper can reattach the same list without a new request while the API
     * is available.
     */
    private static ChannelsAdapter mListAdapter;

    public ChannelHelper() {
        Log.d("Construct: ChannelHelper()");

        // Assumes the MainActivity instance already exists and its layout is inflated; without the
        // list view, init is never scheduled.
        mActivity = MainActivity.getInstance();
        mContext = mActivity.getContext();

        mListLayout = (RelativeLayout) mActivity.findViewById(R.id.channels_list_layout);
        mListView = (ExpandableListView) mActivity.findViewById(R.id.channels_list);
        if (mListView != null) {
            ImageLoader imageLoader = ImageLoaderUtils.getInstance(mContext);
            // Image loading keeps running during ordinary scrolling but pauses while the list is
            // flung.
            PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, false, true);
            mListView.setOnScrollListener(listener);

            // Posted so that init runs on the UI thread after the constructor returns and the view
            // is attached.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            });
        }
    }

    public ChannelsAdapter getAdapter() {
        return mListAdapter;
    }
    private void init() {
        // Without a receiver, data loads at once; with a receiver that reports no connection, only
        // the Wi-Fi dialog is shown and nothing loads here.
        WifiStateReceiver receiver = CalveZoTV.getInstance().getWifiStateReceiver();
        if (receiver != null) {
            if (receiver.getStatus()) {
                loadChannelsData();
            } else {
                mActivity.showWifiDialog();
            }
        } else {
            loadChannelsData();
        }

        Log.d("ChannelHelper(): after init");
    }

    public void loadChannelsData() {
        // we already inited data
        if (mChannelListLoaded) {
            return;
        }
        // reuse the existing adapter if the api is available
        if (!API.isAvailable() || mListAdapter == null) {
            sendInitRequest();
        } else {
            setChannelList();
        }
    }

    private void setChannelList() {
        setChannelList(false);
    }

    private void setChannelList(boolean newAdapter) {
        if (mListAdapter == null) {
            showErrorDialog();
        } else {

            // Rebinds the adapter to this helper's list view, because a reused adapter may have
            // been created for an earlier instance's view.
            mListAdapter.setListView(mListView);
            mListView.setAdapter(mListAdapter);
            mActivity.registerForContextMenu(mListView);

            // A freshly built adapter expands all groups if the setting asks for it; a reused one
            // keeps its state and instead reapplies an empty filter.
            if (newAdapter) {
                if (API.isAvailable() && API.getInstance().getSetting().isExpandGroups()) {
                    mListAdapter.expandAll();
                }
            } else {
                // Invoke second load for filtering
                mListAdapter.getFilter().filter("");

            }

            mChannelListLoaded = true;
            afterLoadInit();
        }
    }

    /**
     * Runs after every attach, whether the adapter is new or reused.
     */
    private void afterLoadInit() {
        Log.d("ChannelHelper: afterLoadInit");

        mActivity.initShareButton();
        mActivity.initGoogleTracker();
        mActivity.initAds();

        // default setup quality to low for small screens
        try {
            Log.d("Detect screen size...");
            if (ScreenHelper.isLowScreenDevice()) {
                Log.d("Screen size detected as low!");
                API.getInstance().getSetting().setCurrentQuality(false);
            }
        } catch (Exception e) {
            Log.d("SetLowQuality: " + e.getMessage());
        }

        try {
            // Releases the lock acquired in sendInitRequest.
            mActivity.setScreenWaitLock(false);
        } catch (Exception e) {
            Log.d("WakeLock release: " + e.getMessage());
        }

        // Auto-play is considered only when the activity reports that loading has completed.
        if(mActivity.onLoadCompleted()) {

            VideoPlayerFragment player = mActivity.getPlayerFragment();

            // Example: on a big screen, in a non-debug build, with a windowed player that has no
            // data source and a stored channel play setting of 5, channel 5 is selected and played
            // 100 ms later; if any condition fails, nothing plays.
            boolean playDefault = mPlayDefaultChannelOnLoad
                    // only on big screens
                    && ScreenHelper.isBig()
                    // not in debug mode
                    && (player != null)
                    && !API.isAndroidDebug
                    && !player.isFullscreen()
                    && (player.getDataSource() == null)
                    && (API.getInstance().getSetting().getChannelPlay() > 0)
                    && (mListView != null)
                    && (mListAdapter != null);
            
            // One time playable
            if (playDefault) {
                // Move action to queue after render loading interface
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("ChannelHelper: show default channel");
                        int channelID = API.getInstance().getSetting().getChannelPlay();
                        Toast.makeText(mContext, mContext.getString(R.string.activity_main_play_default_channel), Toast.LENGTH_SHORT).show();
                        mListAdapter.selectChannelAndPlay(channelID);
                    }
                }, 100L);
            }
            // Cleared even when playDefault was false, so a first load in fullscreen or on a small
            // screen means no later load auto-plays.
            mPlayDefaultChannelOnLoad = false;

            // The redirected channel runs on its own delayed post, independent of the
            // default-channel decision.
            if (mRedirectToFreeChannel > 0 && mListView != null) {
                mListView.postDelayed(mPlayFreeChannel, 100L);
            }
        }
    }

    public void setRedirectToFreeChannel(int channel) {
        mRedirectToFreeChannel = channel;
    }
    public boolean isChannelListLoaded() {
        return mChannelListLoaded;
    }

    /**
     * True only when onInit has recorded a login state and the current state differs from it.
     */
    public boolean isNeedReloadChannelByAuthorizationChanged() {
        return mUserLoggedIn != null && ((mUserLoggedIn != API.getInstance().isLoggedIn()));
    }
    public void sendInitRequest() {
        sendInitRequest(true);
    }

    /**
     * The retry button in showErrorDialog passes false, which builds InitCommand without the
     * context.
     */
    public void sendInitRequest(boolean firstRequest) {
        Log.d("ChannelHelper: sendInitRequest " + firstRequest);

        try {
            mActivity.setScreenWaitLock(true);
        } catch (Exception e) {
            Log.d("WakeLock acquire: " + e.getMessage());
        }

        Task task;
        if (firstRequest) {
            task = new Task(new InitCommand(mContext));
        } else {
            task = new Task(new InitCommand());
        }

        if (!mChannelListLoaded) {
            showLoadingScreen();
        }

        task.setMessage(mContext.getString(R.string.loading_channel_list));
        mActivity.setAsyncDialogCancelable(true);
        mActivity.setAsyncDialogOnCancelListener(mLoadingDialogCancelListener);

        // setupTask reports whether the task could be started; a started task clears the failure
        // streak.
        boolean requestStarted = mActivity.getAsyncTaskManager().setupTask(task);
        // Clear error if request started success
        if (requestStarted) {
            mInitRunErrorCount = 0;
        }
        // request not started: retry a few times, then close the activity
        if (!mChannelListLoaded && !requestStarted) {
            if (mInitRunErrorCount < 3) {
                mInitRunErrorCount++;
                mActivity.getAsyncHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Retry init request: " + mInitRunErrorCount);
                        sendInitRequest(true);
                    }
                }, 5000L);
            } else {
                Log.d("Finish activity after retry init requests!");
                mInitRunErrorCount = 0;
                mActivity.finish();

                // show message after finish
                mActivity.getAsyncHandler().postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        Log.d("Show finish report!");
                        try {
                            Context context = CalveZoTV.getInstance().getApplicationContext();
                            if (context != null) {
                                Toast.makeText(context, context.getString(R.string.api_error_init_message_closed), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Log.d("Show finish report: " + e.getMessage());
                        }
                    }

                }, 2500);
            }
        }
    }

    public void setChannelListVisibility(int visibility) {
        if (mListLayout != null) {
            mListLayout.setVisibility(visibility);
        }
    }

    /**
     * Posting defers selection until the list has processed pending work; ids of 0 or below are
     * ignored in delaySelect.
     */
    public void setChannelSelectionDelay(int channel) {
        if (mListView != null) {
            mListView.post(new delaySelect(channel));
        }
    }

    private class delaySelect implements Runnable {

        private int mSelectChannel = 0;

        public delaySelect(int channel) {
            mSelectChannel = channel;
        }

        @Override
        public void run() {
            if (mSelectChannel > 0) {
                setSelectedChannel(mSelectChannel);
            }
        }
    }

    /**
     * MEDIA_NEXT, PAGE_DOWN and, on API 11 and later, CHANNEL_DOWN move to the next channel; any
     * other key moves to the previous one.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void changeChannelByKeyboard(int key) {
        if (mListAdapter != null) {
            boolean isNext = (key == KeyEvent.KEYCODE_MEDIA_NEXT || key == KeyEvent.KEYCODE_PAGE_DOWN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                isNext = isNext || key == KeyEvent.KEYCODE_CHANNEL_DOWN;
            }
            mListAdapter.changeChannel(isNext);
        }
    }

    public void showTvGuide() {
        // A toast appears only when an adapter exists and refuses to show the guide.
        if (mListAdapter != null && !mListAdapter.showTvGuide()) {
            Toast.makeText(mActivity, mActivity.getString(R.string.videoplayer_not_ready), Toast.LENGTH_SHORT).show();
        }
    }

    // reset for new authorization state
    public static void resetAdapter() {
        // Clearing both forces the next loadChannelsData to send a new init request and disables
        // the authorization-change check until onInit records a state again.
        mListAdapter = null;
        mUserLoggedIn = null;
    }

    private void setSelectedChannel(int channel) {

        ChannelsAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.selectChannel(channel);
        }
    }

    /**
     * Reads and clears the pending channel before playing, so each redirect plays once.
     */
    private Runnable mPlayFreeChannel = new Runnable() {
        @Override
        public void run() {
            int ch = mRedirectToFreeChannel;
            mRedirectToFreeChannel = 0;
            // free channel plays with low quality stream
            com.calvezo.app.api.model.Stream.setCurrentStreamQuality(Stream.StreamQuality.LOW);
            mActivity.playChannel(ch);
        }
    };

    /**
     * Cancelling the loading dialog asks for exit confirmation instead of simply dropping the
     * request.
     */
    private DialogInterface.OnCancelListener mLoadingDialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            showExitDialog();
        }
    };

    /**
     * Sets the activity's loading-screen flag only while updateLoadingState runs, then hides the
     * task manager's progress dialog so that only the loading layout shows.
     */
    public void showLoadingScreen() {
        // temporary suspend hide service
        mActivity.setShowLoadingScreen(true);
        // update loading layout state for set async task dialog flags
        mActivity.updateLoadingState();

        // close dialog
        mActivity.setShowLoadingScreen(false);
        mActivity.getAsyncTaskManager().setDialogHidden(true);
    }

    public void initData(Map<String, Object> data) {
        loadChannelList(data);
    }

    /**
     * Expects "groups" as a Vector of Group and "channels" as a Hashtable keyed by integer channel
     * id; if either is missing, the error dialog is shown instead.
     */
    public void loadChannelList(Map<String, Object> data) {
        @SuppressWarnings("unchecked")
        Vector<Group> mapGroups = (Vector<Group>) data.get("groups");
        @SuppressWarnings("unchecked")
        Hashtable<Integer, Channel> mapChannels = (Hashtable<Integer, Channel>) data.get("channels");

        if (mapGroups != null && mapChannels != null) {
            CalveZoTV.getInstance().setChannels(mapChannels);

            List<Group> groups = new ArrayList<Group>();
            List<List<Channel>> channels = new ArrayList<List<Channel>>();
            // featured group goes first
            Group g = API.getInstance().getFeaturedGroup();
            if (g != null) {
                // Inserts the featured group at index 0 of the caller's own Vector, so it comes
                // first in the list.
                mapGroups.add(0, g);
            }

            for(Group group : mapGroups) {
                groups.add(group);
                Vector<String> gc = group.getChannels();
                List<Channel> cs = new ArrayList<Channel>();
                for(String cid : gc) {
                    // Group channel ids are strings parsed to int, so a non-numeric id throws; ids
                    // missing from the map are dropped, so ids "3" and "7" with only 3 known yield
                    // just channel 3, and a group with no known channels stays with an empty list.
                    int channel = Integer.parseInt(cid);
                    if (mapChannels.containsKey(channel)) {
                        Channel c = mapChannels.get(channel);
                        cs.add(c);
                    }
                }
                channels.add(cs);
            }
            // Built with the application context, since the adapter is kept in a static field
            // beyond this activity.
            mListAdapter = new ChannelsAdapter(mContext.getApplicationContext(), groups, channels);
            setChannelList(true);
        } else {
            showErrorDialog();
        }
    }

    @SuppressWarnings("unchecked")
    public void onInit(Task task) {
        if (task.isCancelled()) {
            Log.d("Init canceled!");
            showErrorDialog(mContext.getString(R.string.api_error_init_message_cancelled));
            return;
        }

        // clear old subscriptions
        CalveZoTV.getInstance().setSubscriptions(null);

        Object object;
        try {
            object = task.get();
        } catch(Exception e) {
            Log.d("onInit: " + e.getMessage());
            showErrorDialog();
            return;
        }

        if (object == null || !(object instanceof Map<?,?>)) {
            showErrorDialog();
            return;
        }

        mActivity.updateLoadingState();
        initData((Map<String, Object>) object);
        mActivity.setRefreshChannelListInterval();
        // Recorded only after the list is built, forming the baseline for
        // isNeedReloadChannelByAuthorizationChanged.
        mUserLoggedIn = API.getInstance().isLoggedIn();
    }

    public void showErrorDialog() {
        showErrorDialog(null);
    }
    
    /**
     * A null or empty message falls back to the default init error; the dialog cannot be dismissed
     * except through Retry or Close, and any exception from showing it is only logged.
     */
    public void showErrorDialog(String message) {
        Log.d("ChannelHelper: showErrorDialog()");

        if (message == null || message.length() <= 0) {
            message = mContext.getString(R.string.api_error_init_message);
        }
        try {
            new AlertDialog.Builder(mContext)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.buttons_retry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendInitRequest(false);
                    }
    
                 })
                .setNegativeButton(R.string.buttons_close, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                    }
    
                })
                .setCancelable(false)
                .show();
        } catch (Exception e) {
            Log.d("showErrorDialog(): " + e.getMessage());
        }
    }
    
    public void showExitDialog() {
        Log.d("ChannelHelper: showExitDialog()");

        try {
            new AlertDialog.Builder(mContext)
                .setTitle(R.string.dialog_exit_title)
                .setMessage(R.string.dialog_exit_message)
                .setPositiveButton(R.string.buttons_yes, new DialogInterface.OnClickListener() {

                    // Yes cancels any running task with interruption, closes the player and
                    // finishes the activity.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AsyncTaskManager manager = mActivity.getAsyncTaskManager();
                        // Cancel init request
                        Task task = manager.getTask();
                        if (task != null) {
                            task.cancel(true);
                        }

                        VideoPlayerFragment player = mActivity.getPlayerFragment();
                        if (player != null) {
                            player.close();
                        }

                        // Exit app
                        mActivity.finish();
                    }
                })
                .setNegativeButton(R.string.buttons_no, new DialogInterface.OnClickListener() {
        
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No brings back the task manager's progress dialog only while a task is
                        // still running, the dialog is hidden and the activity is not on its
                        // loading screen.
                        AsyncTaskManager manager = mActivity.getAsyncTaskManager();
                        if (manager != null && manager.isWorking()) {
                            ProgressDialog progressDialog = manager.getDialog();
                            if (progressDialog != null && !progressDialog.isShowing()) {
                                if (!mActivity.isLoadingScreen()) {
                                    progressDialog.show();
                                }
                            }
                        }
                    }
                })
                .setCancelable(false)
                .show();
        } catch (Exception e) {
            Log.d("showExitDialog(): " + e.getMessage());
        }
    }
}
