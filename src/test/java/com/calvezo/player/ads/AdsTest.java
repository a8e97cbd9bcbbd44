/*
 * Robolectric tests of ad playback in the player: each test registers ad plugin factories with the
 * AdsManager singleton, opens a content source, then runs the main looper until the player's data
 * source and playback state show an ad, the content, or an interstitial dialog. setUp starts
 * ApiServer, gives ShadowMediaPlayer a 60-second duration for both content URLs and a 15-second
 * one for the ad, creates the manager before the activity is built, and subscribes an event
 * recorder to the player's bus. tearDown destroys the activity before the manager, bracketing each
 * test's use of the singleton. The idling times rest on those durations: 16 seconds outlasts the
 * ad and 61 outlasts the content.
 */
package com.calvezo.player.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.calvezo.app.api.API;
import com.calvezo.host.server.ApiServer;
import com.calvezo.player.PlayerScreen;
import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.config.AdsConfig;
import com.calvezo.player.ads.event.AdEventType;
import com.calvezo.player.ads.event.AdsPluginEvent;
import com.calvezo.player.ads.googleima.ImaConfig;
import com.calvezo.player.ads.googleima.ImaPluginFactory;
import com.calvezo.player.ads.interstitial.InterstitialAdsConfig;
import com.calvezo.player.ads.interstitial.InterstitialAdsPluginFactory;
import com.calvezo.player.ads.plugin.AdsPlugin;
import com.calvezo.player.ads.plugin.AdsPluginFactory;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.source.AdDataSource;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.MetaKey;
import com.calvezo.player.source.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String CONTENT_URL = "http://127.0.0.1/vod/content.mp4";
    private static final String OTHER_URL = "http://127.0.0.1/vod/other.mp4";

    /** Records the ad events on the player's bus. */
    public static class AdEvents {
        /**
         * Event types in arrival order; onEventMainThread delivery means entries appear only while
         * the main looper runs, which is why tests wait on this list through waitFor.
         */
        final List<AdEventType> mTypes = new ArrayList<AdEventType>();

        public void onEventMainThread(AdsPluginEvent.AdEvent event) {
            mTypes.add(event.getEventType());
        }
    }

    private final AdEvents mAdEvents = new AdEvents();
    private ActivityController<PlayerScreen> mActivity;
    private VideoPlayerFragment mPlayer;
    private String mAdUrl;

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        // The ad media URL shares the API.androidApiUrl base with the VAST URL from imaConfig, and
        // the first test asserts the ad the plugin opens has exactly this URL.
        mAdUrl = API.androidApiUrl + "ads/preroll.mp4";
        ShadowMediaPlayer.addMediaInfo(toDataSource(CONTENT_URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(toDataSource(OTHER_URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Durations are in milliseconds; they decide when each source completes as the looper
        // clock advances, so idleFor(16) ends the 15000 ms ad and idleFor(61) ends the 60000 ms
        // content.
        ShadowMediaPlayer.addMediaInfo(toDataSource(mAdUrl), new ShadowMediaPlayer.MediaInfo(15000, 0));
        AdsManager.getInstance().create();
        mActivity = Robolectric.buildActivity(PlayerScreen.class).setup();
        mPlayer = mActivity.get().getPlayer();
        mPlayer.addListener(mAdEvents);
    }

    @After
    public void tearDown() {
        if (mActivity != null) {
            // Lifecycle steps go in Android's order, and the idle runs the work they posted before
            // the ads manager is destroyed below.
            mActivity.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        AdsManager.getInstance().destroy();
    }

    /**
     * Every call builds a new object, and playing() compares by identity, so a test must keep the
     * reference it passed to open.
     */
    private static DataSource content(String url) {
        return new DataSourceBuilder(new Stream.Builder(url).build()).setLive(false).build();
    }

    /** The IMA plugin, as MainActivity.initAds adds it from the server's config. */
    private static ImaConfig imaConfig(String ad) {
        // The ad query parameter picks what the server answers: "preroll" leads to the ad at
        // mAdUrl, while "missing" leads to the ad error the second test expects.
        ImaConfig config = new ImaConfig(API.androidApiUrl + "ads/vast?ad=" + ad);
        // Five seconds of countdown: the skip button reads "Skip ad in 5" when the ad starts and
        // turns enabled five seconds later.
        config.setSkipTime(5);
        return config;
    }

    private Button skipButton() {
        return (Button) mPlayer.getView().findViewById(R.id.skip_button);
    }

    private boolean playing(DataSource dataSource) {
        // Identity, not equals: a fresh source with the same URL does not count as the content
        // that was opened.
        return mPlayer.getDataSource() == dataSource && mPlayer.getPlaybackState() == PlaybackState.PLAYING;
    }

    private boolean playingAd() {
        // Any AdDataSource counts, whatever its URL, so this holds for the pre-roll and for the
        // post-roll the test opens itself.
        return mPlayer.getDataSource() instanceof AdDataSource
                && mPlayer.getPlaybackState() == PlaybackState.PLAYING;
    }

    /** Runs the main looper (the SDK stand-in loads over HTTP meanwhile) until the condition holds. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // The failure message carries the current source and state, so a timeout shows where
        // playback stopped.
        if (!PlayerScreen.waitFor(mPlayer, true, 2000, condition)) {
            fail("timed out; source " + mPlayer.getDataSource() + ", state " + mPlayer.getPlaybackState());
        }
    }

    /** Lets time pass second by second, as the player's and the countdown's timers run. */
    private void idleFor(int seconds) {
        // One-second steps run every task due in each second, so countdown text can be checked at
        // whole seconds, as in idleFor(2) turning "Skip ad in 5" into "Skip ad in 3".
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void channelWithAdsPlaysTheImaAdInThePlayerThenTheContent() throws Exception {
        AdsManager.getInstance().addPlugin(new ImaPluginFactory(imaConfig("preroll")));
        DataSource content = content(CONTENT_URL);
        mPlayer.open(content);
        // With an enabled plugin, open sets no source at once: the player stays without one until
        // the ad or the content is opened.
        assertNull(mPlayer.getDataSource());

        waitFor(this::playingAd);
        assertEquals(mAdUrl, mPlayer.getDataSource().getStream().getUrl());
        assertTrue(skipButton().isShown());

        // Sixteen seconds passes the 15000 ms ad, so it completes and the content takes over.
        idleFor(16);
        waitFor(() -> playing(content));
        assertFalse(skipButton().isShown());
    }

    @Test
    public void adErrorOpensTheContentAtOnceAndTheNextPluginGetsItsTurn() throws Exception {
        AdsManager.getInstance().addPlugin(new ImaPluginFactory(imaConfig("missing")));
        // A second plugin after the failing IMA one, to show the error does not end the plugin
        // chain.
        AdsManager.getInstance().addPlugin(new InterstitialAdsPluginFactory(mActivity.get(),
                new InterstitialAdsConfig("ca-app-pub-0000000000000000/1000000001")));
        DataSource content = content(CONTENT_URL);
        mPlayer.open(content);
        waitFor(() -> playing(content));
        // The failed ad does not hold up the content, and no dialog is shown on this first open.
        assertNull(ShadowDialog.getLatestDialog());

        mPlayer.open(content(OTHER_URL));
        // Running posted work lets the interstitial plugin show its dialog on this second open.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void disabledOrRemovedPluginShowsNoAd() {
        ImaConfig disabled = imaConfig("preroll");
        disabled.setEnabled(false);
        AdsManager.getInstance().addPlugin(new ImaPluginFactory(disabled));
        DataSource content = content(CONTENT_URL);
        mPlayer.open(content);
        // A disabled plugin leaves open synchronous: the very content object is set at once.
        assertSame(content, mPlayer.getDataSource());

        ImaPluginFactory ima = new ImaPluginFactory(imaConfig("preroll"));
        // addPlugin returns the manager, so the same factory is removed straight away and the next
        // open again sets its source at once.
        AdsManager.getInstance().addPlugin(ima).removePlugin(ima);
        DataSource other = content(OTHER_URL);
        mPlayer.open(other);
        assertSame(other, mPlayer.getDataSource());
    }

    @Test
    public void skipIsOfferedAfterTheCountdown() throws Exception {
        AdsManager.getInstance().addPlugin(new ImaPluginFactory(imaConfig("preroll")));
        DataSource content = content(CONTENT_URL);
        mPlayer.open(content);
        // Waits on the STARTED event rather than on playingAd, so the countdown is read at its
        // first value.
        waitFor(() -> mAdEvents.mTypes.contains(AdEventType.STARTED));
        assertFalse(skipButton().isEnabled());
        assertEquals("Skip ad in 5", skipButton().getText().toString());

        idleFor(2);
        // After 2 of 5 seconds, 5 - 2 = 3 remain.
        assertEquals("Skip ad in 3", skipButton().getText().toString());
        idleFor(3);
        // After 5 seconds in all the countdown ends: the button is enabled and its text drops the
        // number.
        assertTrue(skipButton().isEnabled());
        assertEquals("Skip ad", skipButton().getText().toString());

        // Skipping before the 15-second ad ends must still bring the same content object back to
        // playing.
        skipButton().performClick();
        waitFor(() -> playing(content));
    }

    @Test
    public void contentEndedBeforeAPostRollReopensAsCompleted() throws Exception {
        final ImaPluginFactory ima = new ImaPluginFactory(imaConfig("preroll"));
        // A one-slot array lets the anonymous factory store the bus the manager hands to the
        // plugin, so the test can post events on it as the IMA plugin would.
        final EventBus[] bus = new EventBus[1];
        // Wraps the IMA factory, delegating creation and config, only to capture that bus.
        AdsManager.getInstance().addPlugin(new AdsPluginFactory() {
            @Override
            public AdsPlugin create(VideoPlayerFragment player, EventBus eventBus, ViewGroup adHolder) {
                bus[0] = eventBus;
                return ima.create(player, eventBus, adHolder);
            }

            @Override
            public AdsConfig getConfig() {
                return ima.getConfig();
            }
        });
        DataSource content = content(CONTENT_URL);
        mPlayer.open(content);
        waitFor(this::playingAd);
        idleFor(16);
        waitFor(() -> playing(content));
        // Sixty-one seconds outlasts the 60000 ms content, so it reaches COMPLETED before the
        // post-roll.
        idleFor(61);
        waitFor(() -> mPlayer.getPlaybackState() == PlaybackState.COMPLETED);

        // a post-roll, as IMA runs it after contentComplete()
        bus[0].post(new AdsPluginEvent.AdEvent(AdEventType.CONTENT_PAUSE_REQUESTED, ima.getConfig()));
        // The post-roll ad is opened directly, between the pause and resume requests.
        mPlayer.open(new AdDataSource(mAdUrl));
        waitFor(this::playingAd);
        idleFor(16);
        bus[0].post(new AdsPluginEvent.AdEvent(AdEventType.CONTENT_RESUME_REQUESTED, ima.getConfig()));
        // PLAYING is accepted too, so that a content restarted after the post-roll fails the
        // assertion below rather than timing out.
        waitFor(() -> mPlayer.getDataSource() == content && (mPlayer.getPlaybackState() == PlaybackState.COMPLETED
                || mPlayer.getPlaybackState() == PlaybackState.PLAYING));
        assertSame(PlaybackState.COMPLETED, mPlayer.getPlaybackState());
    }

    @Test
    public void customVarsFillTheAdTemplateWithTheirValuesAsWrittenInAnyLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            ImaConfig config = imaConfig("preroll");
            config.setCustomVarsTemplate(Collections.singletonMap("cust", "id={channelid}&t={channeltitle}&g={groupname}"));
            DataSource source = new DataSourceBuilder(new Stream.Builder(CONTENT_URL).build())
                    .putCustomVar(MetaKey.CHANNEL_ID, "7").putCustomVar(MetaKey.CHANNEL_TITLE, "Rock $1 \\ Roll")
                    .putCustomVar(MetaKey.GROUP_NAME, null).build();
            assertEquals("id=7&t=Rock $1 \\ Roll&g=", config.getCustomVars(source).get("cust"));
        } finally {
            // The JVM-wide default is restored even when the assertion fails, so later tests keep
            // their locale.
            Locale.setDefault(locale);
        }
    }
}
