// Stand-in for the device's start of the app (see the class comment).
package com.calvezo.host;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calvezo.app.AppTestSupport;
import com.calvezo.host.server.ApiServer;
import com.calvezo.mediainfo.dictionary.MediaInfoDictionary;
import com.google.android.gms.cast.CastRouteInstaller;
import com.octo.android.robospice.UncachedSpiceService;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as the device would, on a TV-sized screen: the server stand-in runs, the
 * media-info provider of the other program and Play services' Cast route are installed, the
 * services are bound, the server's media can be played, and the manifest's launcher activity
 * starts through the app's own Application. Once the channel list shows, it prints the groups and
 * channels and saves the screen to target/start.png. Not part of the test run: mvn -B test
 * -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-xlarge-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer.start();
        Robolectric.setupContentProvider(MediaInfoProvider.class, MediaInfoDictionary.PROVIDER_NAME);
        // Play services' Cast device route, the UPnP service's and robospice's bindings, as the device provides them.
        Robolectric.setupContentProvider(CastRouteInstaller.class);
        AppTestSupport.bind(AndroidUpnpServiceImpl.class);
        AppTestSupport.bind(UncachedSpiceService.class);
        AppTestSupport.giveMediaDurations();

        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        assertNotNull("no launcher activity", launch);
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        int listId = activity.getResources().getIdentifier("channels_list", "id", packageName);
        ExpandableListView list = (ExpandableListView) activity.findViewById(listId);
        long giveUp = System.currentTimeMillis() + 30000;
        while ((list == null || list.getExpandableListAdapter() == null || !list.isShown())
                && System.currentTimeMillis() < giveUp) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            list = (ExpandableListView) activity.findViewById(listId);
        }
        assertNotNull("the channel list did not show", list.getExpandableListAdapter());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            System.out.println(text(adapter.getGroupView(g, true, null, list)));
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                System.out.println("    " + text(adapter.getChildView(g, c, false, null, list)));
            }
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        ApiServer.stop();
    }

    /** The text a row shows. */
    private static CharSequence text(View row) {
        if (row instanceof TextView) {
            return ((TextView) row).getText();
        }
        if (!(row instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) row;
        for (int i = 0; i < group.getChildCount(); i++) {
            CharSequence text = text(group.getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }
}
