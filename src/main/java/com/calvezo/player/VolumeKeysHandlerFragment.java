/*
 * Sends the volume keys to the remote route selected in OutputDeviceManager when it is remote and
 * has variable volume, and otherwise leaves them to the activity. onKeyPress returns true only
 * when the key went to the remote device; on false the activity's default handling changes the
 * stream chosen in onCreate.
 */
package com.calvezo.player;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;

import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.util.FragmentUtils;
import com.calvezo.util.Log;

/**
 * The volume keys of the activity: they change the selected remote device's volume while one
 * plays, and the media volume otherwise.
 */
public class VolumeKeysHandlerFragment extends Fragment implements FragmentUtils.FragmentKeyPress {
    public static final String TAG = Log.makeLogTag(VolumeKeysHandlerFragment.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the volume keys change the media stream rather than the ringer whenever this
        // fragment does not consume them.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean onKeyPress(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Other keys are not handled here.
            return false;
        }
        final MediaRouter.RouteInfo route = OutputDeviceManager.getInstance().getSelectedRoute();
        if (route == null || route.getPlaybackType() != MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE
                || route.getVolumeHandling() != MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE) {
            // Routes that are local or have fixed volume fall back to the phone's media volume.
            return false;
        }
        // Both the down and up events are consumed so neither reaches the local volume, but only
        // the down event changes the volume, one step per press; a held key sends repeated down
        // events.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            route.requestUpdateVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
        }
        return true;
    }
}
