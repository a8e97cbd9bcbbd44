/*
 * Maps a PlayerException to a string resource and loads the text through the Context given at
 * construction.
 */
package com.calvezo.player.controller.overlay.layer.error;

import android.content.Context;

import com.calvezo.player.R;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.exception.RemoteDeviceLostException;
import com.calvezo.player.exception.UpnpIsNotAllowedException;

/**
 * Turns a player error into the text shown to the user.
 */
public class ErrorMessageFactory {
    private final Context mContext;

    public ErrorMessageFactory(Context context) {
        mContext = context;
    }

    /**
     * The exception's own message, else the text of its kind, else the unknown-error text.
     */
    public String create(PlayerException exception) {
        int messageResId = exception.getMessageResId();
        // A resource id of 0 means the exception carries no message, so one is chosen by type. For
        // example, a RemoteDeviceLostException without its own id gives error_remote_device_lost.
        if (messageResId == 0) {
            if (exception instanceof UpnpIsNotAllowedException) {
                messageResId = R.string.error_upnp_not_allowed;
            } else if (exception instanceof RemoteDeviceLostException) {
                messageResId = R.string.error_remote_device_lost;
            } else {
                messageResId = R.string.media_error_unknown;
            }
        }
        return mContext.getString(messageResId);
    }
}
