/*
 * Hosts a VideoPlayerFragment in a bare BaseActivity for the player tests and provides the polling
 * helpers those tests share. onCreate reuses a player that the fragment manager already holds
 * under a fixed container id, and adds a new one only when there is none. waitFor pumps the main
 * looper, can create pending video surfaces, and polls a condition. waitForRelease polls the
 * player's sync semaphore until a permit is free again.
 */
package com.calvezo.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvezo.app.activity.BaseActivity;
import com.calvezo.player.core.AbstractHandlerThreadSync;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.view.PlayerSurfaceView;

import java.util.concurrent.Callable;

/** A screen of the app with the player, as MainActivity's layout holds it, and the waits of the player's tests. */
public class PlayerScreen extends BaseActivity {
    private VideoPlayerFragment mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        // a fixed id, so that a recreated screen gets its player back
        root.setId(android.R.id.custom);
        setContentView(root);
        // After recreation the fragment manager has already restored the player into the
        // container, so it is found here and not added a second time.
        mPlayer = (VideoPlayerFragment) getSupportFragmentManager().findFragmentById(root.getId());
        if (mPlayer == null) {
            mPlayer = new VideoPlayerFragment();
            // commitNow, so getPlayer returns an attached fragment as soon as onCreate returns.
            getSupportFragmentManager().beginTransaction().add(root.getId(), mPlayer).commitNow();
        }
    }

    public VideoPlayerFragment getPlayer() {
        return mPlayer;
    }

    /**
     * Runs the main looper (and lets the player's worker thread run) until the condition holds, at most the
     * given number of times; with surfaces, the window gives the video surface its surface meanwhile.
     * Whether the condition holds.
     */
    public static boolean waitFor(VideoPlayerFragment player, boolean surfaces, int tries, Callable<Boolean> condition)
            throws Exception {
        for (int i = 0; i < tries; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (surfaces) {
                // Robolectric gives views no real surface, so the surface callback is run by hand
                // on every pass; without it the player would keep waiting for a surface.
                createSurfaces(player.getView());
            }
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Waits until the player is in the state. */
    public static void waitFor(VideoPlayerFragment player, PlaybackState state) throws Exception {
        // 500 tries with a 10 ms sleep each cap the wait at roughly five seconds plus looper time;
        // the assertion then reports the state actually reached.
        waitFor(player, true, 500, () -> player.getPlaybackState() == state);
        assertEquals(state, player.getPlaybackState());
    }

    private static void createSurfaces(View view) {
        // Only a surface that has not been created yet gets the callback, so repeated passes never
        // call surfaceCreated twice on the same view.
        if (view instanceof PlayerSurfaceView && !((PlayerSurfaceView) view).isSurfaceCreated()) {
            ((PlayerSurfaceView) view).surfaceCreated(((PlayerSurfaceView) view).getHolder());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Waits until the local player is let go on its own thread, which must be done before the next test opens
     * one. Whether it was.
     */
    public static boolean waitForRelease() throws Exception {
        // Each try builds a throwaway AbstractHandlerThreadSync only to read its semaphore; a free
        // permit means the released player's thread has given it back. The player is null because
        // no surfaces are created.
        return waitFor(null, false, 500, () -> new AbstractHandlerThreadSync("probe", 0) {
            boolean released() {
                return getSemaphore().availablePermits() > 0;
            }
        }.released());
    }
}
