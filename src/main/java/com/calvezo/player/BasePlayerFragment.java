/*
 * Base fragment that owns a private EventBus through which its receivers, key handler, listeners
 * and a child start/stop fragment all talk. On first creation it adds the StartStopHandlerFragment
 * child, which subscribes to this bus. Once the activity exists it registers three broadcast
 * receivers that post to the bus. On destroy it unregisters those receivers and every listener
 * still added through addListener. Key presses go to a PlayerKeysHandler bound to the same bus,
 * and setError posts an error event.
 */
package com.calvezo.player;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.receiver.KeyGuardReceiver;
import com.calvezo.player.receiver.MediaButtonReceiver;
import com.calvezo.player.receiver.NetworkReceiver;
import com.calvezo.player.receiver.PlayerBroadcastReceiver;
import com.calvezo.player.util.keyhandler.PlayerKeysHandler;
import com.calvezo.util.FragmentUtils;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

abstract class BasePlayerFragment extends Fragment implements FragmentUtils.FragmentKeyPress {

  /**
   * Created in the constructor so it already exists when the child fragment and the key handler
   * need it.
   */
  private final EventBus mEventBus;
  /**
   * Records listeners from addListener so onDestroy can unregister any the caller never removed.
   */
  private final Set<Object> mRegisteredEventListener;
  private final Set<PlayerBroadcastReceiver> mBroadcastReceivers;

  protected final PlayerKeysHandler mPlayerKeysHandler;

  public BasePlayerFragment() {
    mEventBus = new EventBus();
    mRegisteredEventListener = new HashSet<Object>();
    mBroadcastReceivers = new HashSet<PlayerBroadcastReceiver>();

    mPlayerKeysHandler = new PlayerKeysHandler(mEventBus);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The child fragment casts its parent to VideoPlayerFragment and subscribes to this bus in its
    // own onCreate. A restored fragment gets its child back with its state, so none is added then.
    if (savedInstanceState == null) {
      getChildFragmentManager().beginTransaction().
        add(new StartStopHandlerFragment(), StartStopHandlerFragment.TAG).
        commit();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Receivers are registered here because they need the activity, which is set by this point.
    registerReceivers();
  }

  @Override
  public void onDestroy() {
    unregisterReceivers();

    for (Object listener : mRegisteredEventListener) {
      mEventBus.unregister(listener);
    }
    mRegisteredEventListener.clear();

    super.onDestroy();
  }

  private void registerReceivers() {
    registerReceiver(new MediaButtonReceiver(getActivity(), getEventBus()));
    registerReceiver(new KeyGuardReceiver(getEventBus()));
    registerReceiver(new NetworkReceiver(getEventBus()));
  }

  private void registerReceiver(PlayerBroadcastReceiver receiver) {
    // The receiver is registered with the activity only when the set reports it as new, so a
    // receiver already held is not registered twice.
    if (mBroadcastReceivers.add(receiver)) {
      receiver.register(getActivity());
    }
  }

  private void unregisterReceivers() {
    Context context = getActivity();

    // Removing through the iterator empties the set while looping over it without a
    // ConcurrentModificationException.
    for (Iterator<PlayerBroadcastReceiver> it = mBroadcastReceivers.iterator(); it.hasNext(); ) {
      PlayerBroadcastReceiver receiver = it.next();
      receiver.unregister(context);
      it.remove();
    }
  }

  protected final EventBus getEventBus() {
    return mEventBus;
  }

  protected void setError(PlayerException error) {
    mEventBus.post(new PlayerEvent.Error(error));
  }

  /**
   * Add object that will be subscribed to eventbus to receive player events.
   */
  public void addListener(Object listener) {
    if (listener != null) {
      mEventBus.register(listener);
      mRegisteredEventListener.add(listener);
    }
  }

  /**
   * Remove object from listeners subscribed to eventbus.
   */
  public void removeListener(Object listener) {
    if (listener != null) {
      // Dropped from the set first, so onDestroy will not try to unregister it again.
      mRegisteredEventListener.remove(listener);
      mEventBus.unregister(listener);
    }
  }

  @Override
  public boolean onKeyPress(int keyCode, KeyEvent event) {
    // Returns the handler's answer, which tells the caller whether the key was consumed.
    return mPlayerKeysHandler.onKeyPress(keyCode, event);
  }
}
