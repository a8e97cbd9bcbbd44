/*
 * Child fragment that pauses or releases the parent VideoPlayerFragment when the screen stops and
 * restores it when it returns. On deactivation it records the current playback state as pending
 * and saves the timeline. On activation it replays that pending state by opening or playing.
 * Activation comes from onStart, from onResume before Honeycomb, or from a KeyGuardGone event
 * while the parent is resumed. Deactivation comes from onStop, and from onPause before Honeycomb.
 * Both are skipped while a remote media route is selected, and a destroyed surface forces a full
 * release. The fragment is subscribed to the parent's bus from onCreate to onDestroy.
 */
package com.calvezo.player;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.exception.IllegalPlayerStateException;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.receiver.event.ReceiverEvent;
import com.calvezo.player.receiver.event.ReceiverEventListener;
import com.calvezo.player.source.DataSource;
import com.calvezo.util.AndroidUtils;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

public final class StartStopHandlerFragment extends Fragment
  implements PlayerEventListener.SurfaceDestroyed, ReceiverEventListener.KeyGuardGone {
  static final String TAG = Log.makeLogTag(StartStopHandlerFragment.class);

  private VideoPlayerFragment mPlayerFragment;
  private EventBus mEventBus;

  /**
   * Set by applyPending when the player is stopped and cleared only by takePendingState on a
   * successful resume.
   */
  private PlaybackState mPendingPlaybackState;
  /**
   * Timeline saved at each stop, later used as the start position when reopening into a paused
   * state.
   */
  private PlaybackTimeline mLastTimeline;

  private boolean mStarted = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mPlayerFragment = (VideoPlayerFragment) getParentFragment();
    mEventBus = mPlayerFragment.getEventBus();

    mEventBus.register(this);
  }

  @Override
  public void onDestroy() {
    mEventBus.unregister(this);
    super.onDestroy();
  }

  @Override
  public void onStart() {
    super.onStart();

    // While the lock screen is shown, activation waits for the KeyGuardGone event.
    if (!AndroidUtils.isLockScreenPresented(mPlayerFragment.getActivity())) {
      activatePlayer();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Before Honeycomb the player was deactivated on pause, so it is activated again here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB &&
      !AndroidUtils.isLockScreenPresented(mPlayerFragment.getActivity())) {
      activatePlayer();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      deactivatePlayer();
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    deactivatePlayer();
  }

  private void activatePlayer() {
    // mStarted makes activation and deactivation idempotent across onStart, onResume,
    // KeyGuardGone, onPause and onStop.
    if (!mStarted) {
      mStarted = true;
      if (mEventBus != null) {
        mEventBus.post(new ReceiverEvent.OnStart());
      }
      resumePlayer();
    }
  }

  private void deactivatePlayer() {
    // With remote output the player keeps running and mStarted stays true, so the next
    // activatePlayer does nothing.
    if (mStarted && !isRemoteOutput()) {
      mStarted = false;
      if (mEventBus != null) {
        mEventBus.post(new ReceiverEvent.OnStop());
      }
      stopPlayer(false);
    }
  }

  private boolean isRemoteOutput() {
    OutputDeviceManager outputDeviceManager = OutputDeviceManager.getInstance();
    MediaRouter.RouteInfo selectedRoute = outputDeviceManager.getSelectedRoute();

    return selectedRoute != null &&
      selectedRoute.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE;
  }

  private void resumePlayer() {
    // Nothing to restore unless a state was saved and the parent still has a data source.
    if (isPending() && mPlayerFragment.getDataSource() != null) {
      PlaybackState playerState = mPlayerFragment.getPlaybackState();
      // These returns leave the pending state untaken, so a later activation can still apply it.
      if ((playerState.isPlaying() || playerState.isBuffering() ||
        playerState.isSeeking() || playerState.isCompleted())) {
        Log.v(TAG, "Player already resumed or completed, cannot resume it again.");
        return;
      }

      if (playerState.isPreparing()) {
        Log.w(TAG, "Player is preparing itself, skip resume previous state.");
        return;
      }

      PlaybackState pending = takePendingState();
      try {
        // Example: pending PAUSED with an unprepared player turns autoplay off, sets the saved
        // start position and opens, leaving it prepared at that point; pending PLAYING with a
        // prepared player just calls play.
        if (pending == PlaybackState.COMPLETED) {
          Log.v(TAG, "Player in completed state before, skip.");
        } else if (pending == PlaybackState.PAUSED) {
          if (!playerState.isPrepared()) {
            Log.v(TAG, "Resume player to paused prepared state.");
            DataSource dataSource = mPlayerFragment.getDataSource();
            dataSource.setAutoPlay(false);
            if (mLastTimeline != null) {
              dataSource.setStartPosition(mLastTimeline);
            }
            mPlayerFragment.open();
          } else {
            Log.v(TAG, "Player in paused state before, skip.");
          }
        } else if (pending == PlaybackState.PREPARING || pending == PlaybackState.PLAYING ||
                   pending == PlaybackState.BUFFERING || pending == PlaybackState.SEEKING) {
          Log.v(TAG, "Resume player to playing state.");
          if (playerState.isPrepared()) {
            mPlayerFragment.play();
          } else {
            mPlayerFragment.open();
          }
        }
      } catch (IllegalPlayerStateException e) {
        Log.wtf(e);
      }
    }
  }

  private void stopPlayer(boolean forceRelease) {
    PlaybackState playbackState = mPlayerFragment.getPlaybackState();

    // A player that is not ready, idle or in error leaves the pending state and timeline
    // unchanged.
    if (!mPlayerFragment.isReady() || playbackState.isIdle() || playbackState.isError()) {
      return;
    }

    // Recorded before pausing, so the state saved is the one the user saw, not PAUSED.
    applyPending(playbackState);
    mLastTimeline = mPlayerFragment.getPlaybackTimeline();

    try {
      // Only the surface-destroyed path passes true; onStop passes false.
      if (forceRelease) {
        mPlayerFragment.stopPlayback();
      } else if (playbackState.isInactive()) {
        Log.v(TAG, "Player already paused or inactive.");
      } else if (mPlayerFragment.canPause()) {
        mPlayerFragment.pause();
      } else {
        Log.w(TAG, "Player cannot be paused, stop and release it.");
        mPlayerFragment.stopPlayback();
      }
    } catch (IllegalPlayerStateException e) {
      Log.wtf(e);
    }
  }

  @Override
  public void onEventMainThread(ReceiverEvent.KeyGuardGone event) {
    // When the parent is not resumed, its next onStart or onResume performs the activation
    // instead.
    if (mPlayerFragment.isResumed()) {
      activatePlayer();
    }
  }

  @Override
  public void onEvent(PlayerEvent.SurfaceDestroyed event) {
    // A lost local surface cannot keep showing video, so the player is released even if it could
    // be paused.
    if (!isRemoteOutput()) {
      stopPlayer(true);
    }
  }

  /**
   * The earliest state wins: if a surface loss saved PLAYING, a later onStop keeps PLAYING, so
   * resume returns to playing rather than to the later state.
   */
  private void applyPending(PlaybackState state) {
    if (mPendingPlaybackState != null) {
      Log.v(TAG, "Apply pending state skipped.");
    } else {
      Log.v(TAG, "Apply pending state: " + state);
      mPendingPlaybackState = state;
    }
  }

  private PlaybackState takePendingState() {
    PlaybackState state = mPendingPlaybackState;
    mPendingPlaybackState = null;
    return state;
  }

  private boolean isPending() {
    return mPendingPlaybackState != null;
  }
}
