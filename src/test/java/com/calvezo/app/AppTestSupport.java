package com.calvezo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvezo.app.activity.helper.ChannelHelper;
import com.calvezo.app.api.API;
import com.calvezo.app.util.PrefUtils;
import com.calvezo.host.MediaInfoProvider;
import com.calvezo.host.server.ApiServer;
import com.calvezo.mediainfo.dictionary.MediaInfoDictionary;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/** What the app's screen tests share: the server stand-in, its streams, and waiting for its answers. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Starts the server stand-in and installs the media-info provider of the other program; the drawer counts
     * as learned (it would open over the screen on a first start) and the channel list is loaded anew.
     */
    public static void startServer() throws Exception {
        ApiServer.start();
        Robolectric.setupContentProvider(MediaInfoProvider.class, MediaInfoDictionary.PROVIDER_NAME);
        PrefUtils.setDrawerLearned(RuntimeEnvironment.getApplication(), true);
        ChannelHelper.resetAdapter();
    }

    /** Lets the main looper run, 10 ms at a time, while the server answers, until done (at most the tries). */
    public static void waitUntil(int tries, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < tries && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.call());
    }

    /** Robolectric's MediaPlayer plays nothing it has no duration for: each channel stream of the server's data gets an hour. */
    public static void giveStreamsDurations() throws Exception {
        InputStream in = ApiServer.class.getResourceAsStream("server-data.json");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
        }
        in.close();
        JSONArray channels = new JSONObject(data.toString("UTF-8")).getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONArray streams = channels.getJSONObject(i).optJSONArray("streams");
            for (int s = 0; streams != null && s < streams.length(); s++) {
                String url = API.androidApiUrl + streams.getJSONObject(s).getString("path").substring(1);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
            }
        }
    }
}
