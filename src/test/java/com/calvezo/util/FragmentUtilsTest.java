/*
 * Checks that a back key sent to an activity reaches a VideoPlayerFragment nested as a child
 * fragment. HolderActivity adds a HolderFragment to its content, and that fragment adds the player
 * to its own child fragment manager once its view exists. The test puts the player in fullscreen,
 * sends back down and up to the activity, and expects the key down to be handled and fullscreen to
 * end.
 */
package com.calvezo.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvezo.app.activity.BaseActivity;
import com.calvezo.player.VideoPlayerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentUtilsTest {

    /** Holds the player as a child fragment, the way the on-demand screen does. */
    public static class HolderFragment extends Fragment {
        VideoPlayerFragment mPlayer;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout layout = new FrameLayout(getActivity());
            // A fragment can only be added into a container that has an id, so each FrameLayout
            // gets a generated one.
            layout.setId(View.generateViewId());
            return layout;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            mPlayer = new VideoPlayerFragment();
            // commitNow adds the player at once, so mPlayer is attached as soon as the holder's
            // view is created and the test can use it right after setup().
            getChildFragmentManager().beginTransaction().add(view.getId(), mPlayer).commitNow();
        }
    }

    public static class HolderActivity extends BaseActivity {
        /**
         * Created with the activity and kept in a field, so the test can reach the player through
         * it.
         */
        final HolderFragment mHolder = new HolderFragment();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(View.generateViewId());
            setContentView(root);
            getSupportFragmentManager().beginTransaction().add(root.getId(), mHolder).commitNow();
        }
    }

    @Test
    public void keyOfTheScreenReachesThePlayerInAChildFragment() {
        HolderActivity activity = Robolectric.buildActivity(HolderActivity.class).setup().get();
        VideoPlayerFragment player = activity.mHolder.mPlayer;
        player.setFullscreen(true);

        // onKeyDown must return true, meaning the activity handled the key; the matching key up
        // follows before fullscreen is checked.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(player.isFullscreen());
    }
}
