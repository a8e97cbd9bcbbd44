/*
 * Turns the PlayerKeyEvents posted on the EventBus into calls on VideoPlayerFragment. onEvent
 * works out whether the key is down and whether it is the first down. onKey acts only on that
 * first down, yet it reports the repeats and the up of every key it takes as handled, so those
 * never reach other handlers. The controller registers itself in its constructor and stays on the
 * bus until destroy is called.
 */
package com.calvezo.player.controller;

import android.view.KeyEvent;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.exception.IllegalPlayerStateException;
import com.calvezo.player.util.keyhandler.PlayerKeyEvent;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

/**
 * Plays, pauses, stops and seeks the player on media keys, and leaves fullscreen on BACK. It acts
 * on the first key down and takes the key up of the keys it handles too.
 */
public class HotkeyController implements Controller {
    private static final String TAG = Log.makeLogTag(HotkeyController.class);

    /**
     * Fast forward / rewind step, in milliseconds.
     */
    private static final int SEEK_STEP = 10000;

    private final VideoPlayerFragment mPlayerFragment;
    private final EventBus mEventBus;

    public HotkeyController(VideoPlayerFragment playerFragment, EventBus eventBus) {
        mPlayerFragment = playerFragment;
        mEventBus = eventBus;
        mEventBus.register(this);
    }

    @Override
    public void destroy() {
        mEventBus.unregister(this);
    }

    /**
     * Delivered on the posting thread, so the key is marked before the poster reads it.
     */
    public void onEvent(PlayerKeyEvent event) {
        final KeyEvent keyEvent = event.getKeyEvent();
        // A PlayerKeyEvent without a KeyEvent counts as a single fresh press: down, with no
        // repeats, so it acts at once.
        final boolean down = keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN;
        final boolean firstDown = down && (keyEvent == null || keyEvent.getRepeatCount() == 0);
        try {
            // If onKey throws, setHandled is never called, and the key keeps whatever handled
            // state the event already had.
            event.setHandled(onKey(event.getKeyCode(), firstDown, down));
        } catch (IllegalPlayerStateException e) {
            Log.wtf(TAG, e);
        }
    }

    private boolean onKey(int keyCode, boolean act, boolean down) throws IllegalPlayerStateException {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // only a down in fullscreen; its up then finds no fullscreen and nothing to do
            if (down && mPlayerFragment.isFullscreen()) {
                if (act) {
                    mPlayerFragment.setFullscreen(false);
                }
                return true;
            }
            return false;
        }
        // Every key but BACK is left unhandled until the fragment is ready, so it can reach other
        // handlers.
        if (!mPlayerFragment.isReady()) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (act) {
                    mPlayerFragment.togglePlayPause();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (act && mPlayerFragment.canPlay()) {
                    mPlayerFragment.play();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (act && mPlayerFragment.canPause()) {
                    mPlayerFragment.pause();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (act) {
                    mPlayerFragment.close();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // For a live source both seek keys are left unhandled.
                if (mPlayerFragment.getDataSource().isLive()) {
                    return false;
                }
                if (act) {
                    final int step = keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ? -SEEK_STEP : SEEK_STEP;
                    // Steps are relative to the timeline position and clamped at zero. Rewinding
                    // at 4000 ms gives 4000 - 10000 = -6000, so the seek goes to 0. Nothing caps a
                    // forward step at the duration.
                    final int position = mPlayerFragment.getPlaybackTimeline().getPosition() + step;
                    mPlayerFragment.seekTo(Math.max(0, position));
                }
                return true;
            default:
                return false;
        }
    }
}
