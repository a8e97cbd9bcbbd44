/*
 * Checks the ads a guest sees on the main screen: an interstitial dialog before a channel plays,
 * and banners in three holders that disappear after a subscriber logs in. AdsManager is one shared
 * instance, so it is destroyed before and after each test, and every test starts as a guest with a
 * freshly initialised API. tearDown closes the screen, then the ads, then the server.
 */
package com.calvezo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.calvezo.app.AppTestSupport;
import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.widget.banner.BannerView;
import com.calvezo.host.server.ApiServer;
import com.calvezo.player.ads.AdsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityAdsTest {

    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        // Destroyed before the API starts, so no ad state from an earlier test carries over.
        AdsManager.getInstance().destroy();
        API.getInstance().init();
        if (API.getInstance().isLoggedIn()) {
            API.getInstance().logout();
        }
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        AdsManager.getInstance().destroy();
        ApiServer.stop();
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        AppTestSupport.waitUntil(2000, done);
    }

    private MainActivity launch() throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = mController.get();
        waitUntil(() -> activity.getChannelHelper().isChannelListLoaded());
        return activity;
    }

    private static boolean showsBanner(MainActivity activity, int holderId) {
        ViewGroup holder = (ViewGroup) activity.findViewById(holderId);
        // A holder passes only with exactly one child, a BannerView that isShown, which also
        // requires every ancestor to be visible.
        return holder.getChildCount() == 1 && holder.getChildAt(0) instanceof BannerView
                && holder.getChildAt(0).isShown();
    }

    @Test
    public void guestSeesAnInterstitialBeforeAChannelWithAds() throws Exception {
        final MainActivity activity = launch();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.channels_list);
        // Group 1, child 0 is turned into a flat position; subtracting the first visible position
        // gives the row's child index in the list.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);

        // the interstitial's full-screen dialog, not the alert that shows while the channel loads
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof AlertDialog));
        // The player has no source while the interstitial is up, so the channel is held back
        // behind the dialog.
        assertNull(activity.getPlayerFragment().getDataSource());
        ShadowDialog.getLatestDialog().dismiss();
        waitUntil(() -> activity.getPlayerFragment().getDataSource() != null);
        assertTrue(activity.getPlayerFragment().getDataSource().getStream().getUrl().contains("/live/1/"));
    }

    @Test
    public void guestSeesBannersAndTheyGoWhenASubscriberLogsIn() throws Exception {
        final MainActivity activity = launch();
        assertTrue(showsBanner(activity, R.id.banner_header_holder));
        assertTrue(showsBanner(activity, R.id.banner_footer_holder));
        assertTrue(showsBanner(activity, R.id.banner_channels_top_holder));

        // The login happens while the screen is stopped, and the banners are expected to go only
        // once the screen starts and resumes again.
        mController.pause().stop();
        assertTrue(API.getInstance().login("anna", "anna-pass"));
        mController.start().resume();
        // The test waits for the header holder to empty, then checks the footer holder straight
        // away.
        waitUntil(() -> ((ViewGroup) activity.findViewById(R.id.banner_header_holder)).getChildCount() == 0);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.banner_footer_holder)).getChildCount());
    }
}
