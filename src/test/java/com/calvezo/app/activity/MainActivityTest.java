/*
 * Exercises MainActivity against ApiServer in Robolectric. Each test signs in as a user or as a
 * guest, launches the screen, waits for its channel list, and then acts through the list, the
 * toolbar, dialogs, connectivity broadcasts or recreation. tap turns a group and child into the
 * list row to click, and dialog finds a shown alert by its message text. Waits allow 2000 tries of
 * 10 ms real sleep plus 10 ms of looper time. tearDown closes the screen if one is still open and
 * always stops the server.
 */
package com.calvezo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ToggleButton;

import com.calvezo.app.AppTestSupport;
import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.Group;
import com.calvezo.app.api.model.Recording;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.host.server.ApiServer;
import com.calvezo.mediainfo.dictionary.MediaInfoDictionary.LastWatchedMediaTable;
import com.calvezo.player.VolumeKeysHandlerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        ApiServer.stop();
    }

    /** Opens a session on the server, as the user given or as a guest. */
    private static void signIn(String login) throws Exception {
        // The API is initialised first. Then the user either logs in, with the name plus "-pass"
        // as the password, or any open session is logged out, so a guest test never inherits a
        // session.
        API.getInstance().init();
        if (login != null) {
            assertTrue(API.getInstance().login(login, login + "-pass"));
        } else if (API.getInstance().isLoggedIn()) {
            API.getInstance().logout();
        }
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        AppTestSupport.waitUntil(2000, done);
    }

    /** The shown dialog with this message, or null. */
    private static AlertDialog dialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing message into the text "null" instead of throwing, so
            // such dialogs just fail to match.
            if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private MainActivity launch(Intent intent) throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        final MainActivity activity = mController.get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getChannelHelper().isChannelListLoaded();
            }
        });
        return activity;
    }

    private static ExpandableListView list(MainActivity activity) {
        return (ExpandableListView) activity.findViewById(R.id.channels_list);
    }

    private static void tap(ExpandableListView list, int group, int child) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // performItemClick needs the row view, found at the flat position minus the first visible
        // position. The flat position is passed as the position and 0 as the id.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
    }

    @Test
    public void launchShowsTheServersGroupsAndChannels() throws Exception {
        signIn(null);
        MainActivity activity = launch(null);

        ExpandableListAdapter adapter = list(activity).getExpandableListAdapter();
        StringBuilder shown = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            shown.append(((Group) adapter.getGroup(g)).getTitle()).append(':');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                shown.append(' ').append(((Channel) adapter.getChild(g, c)).getTitle());
            }
            shown.append('\n');
        }
        // One line per group: its title, a colon, then its channels' titles in adapter order. A
        // channel may appear in more than one group, as Sport One does.
        assertEquals("Featured: Sport One CalveZo News\n"
                + "News: CalveZo News World 24\n"
                + "Sports: Sport One Arena Local\n"
                + "Movies and Kids: Late Cinema Kids Land On demand\n", shown.toString());
        // Group 3 is expected to be expanded at launch.
        assertTrue(list(activity).isGroupExpanded(3));
        assertFalse(activity.isLoadingScreen());
    }

    @Test
    public void tappedChannelPlaysAndItsLastWatchedLinkOpensItAgain() throws Exception {
        signIn("anna");
        MainActivity activity = launch(null);
        // Group 1, child 0 is the channel whose stream URL contains /live/1/.
        tap(list(activity), 1, 0);

        assertTrue(AppTestSupport.waitForPlayer(activity).getStream().getUrl().contains("/live/1/"));
        // Playing writes a last-watched row through the provider that startServer installed. That
        // row's APP_RESOURCE_URI is a link back into the app.
        Cursor row = activity.getContentResolver().query(LastWatchedMediaTable.CONTENT_URI, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("CalveZo News", row.getString(row.getColumnIndex(LastWatchedMediaTable.TITLE)));
        String link = row.getString(row.getColumnIndex(LastWatchedMediaTable.APP_RESOURCE_URI));
        row.close();

        mController.pause().stop().destroy();
        // A new screen launched with ACTION_VIEW on that link must play the same channel.
        MainActivity again = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertTrue(AppTestSupport.waitForPlayer(again).getStream().getUrl().contains("/live/1/"));
    }

    @Test
    public void searchKeepsTheMatchingChannels() throws Exception {
        signIn(null);
        final MainActivity activity = launch(null);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.action_bar);
        MenuItem search = toolbar.getMenu().findItem(R.id.menu_item_search);
        // The search item is expanded and the query is set without submitting it; the filtered
        // count changes later, so it is awaited.
        MenuItemCompat.expandActionView(search);
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery("sport!", false);

        final ExpandableListAdapter adapter = list(activity).getExpandableListAdapter();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getGroupCount() == 2;
            }
        });
        assertEquals("Sport One", ((Channel) adapter.getChild(0, 0)).getTitle());
        assertEquals("Sports", ((Group) adapter.getGroup(1)).getTitle());
        assertEquals(1, adapter.getChildrenCount(1));

        // Collapsing the search clears the filter, and all four groups come back.
        MenuItemCompat.collapseActionView(search);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getGroupCount() == 4;
            }
        });
    }

    @Test
    public void parentalBlockedChannelShowsItsDialogAndPlaysNothing() throws Exception {
        // For this user, group 3 child 0 is blocked. A second of looper time lets the request and
        // the restriction dialog go through.
        signIn("ben");
        MainActivity activity = launch(null);
        tap(list(activity), 3, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNotNull(dialog(activity.getString(R.string.parental_control_restricted)));
        // No task is left working and no source is set: the block stops the channel before it
        // plays.
        assertFalse(activity.getAsyncTaskManager().isWorking());
        assertNull(activity.getPlayerFragment().getDataSource());
    }

    @Test
    public void recordingStopSendsTheRecordRequest() throws Exception {
        signIn("anna");
        final MainActivity activity = launch(null);
        tap(list(activity), 1, 0);
        AppTestSupport.waitForPlayer(activity);

        // the record button of the live controls: a part shorter than a minute is refused
        ToggleButton record = (ToggleButton) activity.findViewById(R.id.record_button);
        record.setChecked(true);
        // The recorded span is measured in looper time: 59 s is under a minute and brings the
        // too-short toast, while 61 s is over it and opens the save dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        record.setChecked(false);
        assertEquals(activity.getString(R.string.record_error_small), ShadowToast.getTextOfLatestToast());

        record.setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        record.setChecked(false);
        // The title field of the save dialog is filled in, and its positive button sends the
        // request; the recorded toast marks the server's answer.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.recordings_save_title_text)).setText("Evening news");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.recordings_recorded).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        List<Recording> recordings = API.getInstance().getRecordings();
        // The new recording is expected first in the server's list.
        assertEquals("Evening news", recordings.get(0).getTitle());
    }

    @Test
    public void lostConnectionShowsTheOfflineDialogUntilItIsBack() throws Exception {
        signIn(null);
        MainActivity activity = launch(null);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network followed by a connectivity broadcast makes the screen see itself
        // as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog offline = dialog(activity.getString(R.string.wifi_notconnected_message));
        assertTrue(offline.isShowing());
        // a channel tapped while offline shows the dialog anew, in place of the first
        tap(list(activity), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The newest dialog is the offline dialog shown again for the tap.
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Restoring the network and broadcasting again closes both the first and the second
        // offline dialog.
        assertFalse(offline.isShowing());
        assertFalse(again.isShowing());
    }

    @Test
    public void failedLoadShowsTheErrorDialogAndRetryLoads() throws Exception {
        // The server is stopped before launch and nobody signs in, so the first load fails and the
        // test waits for the error dialog by its message.
        ApiServer.stop();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = mController.get();
        final String message = activity.getString(R.string.api_error_init_message);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog(message) != null;
            }
        });

        // The server restarts before Retry is clicked, so the reload reaches a running server.
        ApiServer.start();
        dialog(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getChannelHelper().isChannelListLoaded();
            }
        });
    }

    @Test
    public void initRunningWhileTheScreenIsRecreatedReachesTheNewScreen() throws Exception {
        signIn(null);
        MainActivity activity = launch(null);
        final List<Runnable> background = new ArrayList<Runnable>();
        // From here on, AsyncTask work is queued in background instead of run, so the reload stays
        // pending across the recreation.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                background.add(command);
            }
        });
        // a reload, as the 30-minute refresh sends it
        activity.getChannelHelper().sendInitRequest();
        // The task manager holds the pending reload task.
        Task init = activity.getAsyncTaskManager().getTask();
        assertNotNull(init);

        final MainActivity again = mController.recreate().get();
        // The recreated screen's manager holds the same task object, so the task survived the
        // recreation.
        assertSame(init, again.getAsyncTaskManager().getTask());
        // The queued work runs only now, so the task finishes after the recreation, and the new
        // screen must still receive the list.
        background.remove(0).run();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.getChannelHelper().isChannelListLoaded();
            }
        });
    }

    @Test
    public void recreatedScreenShowsTheKeptListInItselfWithOneVolumeKeysHandler() throws Exception {
        signIn(null);
        launch(null);
        final MainActivity again = mController.recreate().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.getChannelHelper().isChannelListLoaded();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The first row's context must be the new screen, not the destroyed one that first built
        // the list.
        assertSame(again, list(again).getChildAt(0).getContext());
        // Exactly one VolumeKeysHandlerFragment must exist after recreation, not a kept one plus a
        // new one.
        assertEquals(1, AppTestSupport.fragmentsOf(again.getSupportFragmentManager(), VolumeKeysHandlerFragment.class).size());
    }

    @Test
    public void closedScreenKeepsNoRefreshPending() throws Exception {
        signIn(null);
        MainActivity activity = launch(null);
        mController.pause().stop().destroy();
        // Cleared so tearDown does not close the destroyed screen a second time.
        mController = null;
        // After destroy, the screen's async handler must hold no message with what equal to 0.
        assertFalse(activity.getAsyncHandler().hasMessages(0));
    }
}
