/*
 * A media route button that installs a chain of factory, controller dialog fragment and controller
 * dialog, so the controller dialog it opens is the MediaRouteControllerDialogExt subclass. It can
 * also own an OutputDeviceTracker, which is created lazily and attached or detached through
 * setupDeviceTracker.
 */
package com.calvezo.player.output.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.app.MediaRouteControllerDialog;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;
import android.util.AttributeSet;

import com.calvezo.player.R;
import com.calvezo.player.output.OutputDeviceTracker;

public class MediaRouterButtonExt extends MediaRouteButton {
    private OutputDeviceTracker mOutputDeviceTracker;

    public MediaRouterButtonExt(Context context) {
        this(context, null);
    }

    public MediaRouterButtonExt(Context context, AttributeSet attrs) {
        // The two-argument form falls back to the mediaRouteButtonStyle theme attribute for
        // default styling.
        this(context, attrs, R.attr.mediaRouteButtonStyle);
    }

    public MediaRouterButtonExt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Set in the constructor that the others delegate to, so every construction path installs
        // the custom factory.
        setDialogFactory(new MediaRouteDialogFactoryExt());
    }

    /**
     * A non-null callback creates the tracker on the first call and attaches it. A null callback
     * detaches an existing tracker and does nothing if none exists. Later callbacks are not handed
     * to an existing tracker, so the first one stays in use.
     */
    public void setupDeviceTracker(OutputDeviceTracker.DeviceTrackingCallback callback) {
        if (mOutputDeviceTracker == null) {
            if (callback == null) {
                return;
            } else {
                mOutputDeviceTracker = new OutputDeviceTracker(callback);
            }
        }

        if (callback != null) {
            mOutputDeviceTracker.attach();
        } else {
            mOutputDeviceTracker.detach();
        }
    }

    private class MediaRouteDialogFactoryExt extends MediaRouteDialogFactory {
        @Override
        public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
            return new MediaRouteControllerDialogFragmentExt();
        }
    }

    /**
     * Static, as the fragment framework requires, so the fragment can be recreated without an
     * enclosing button instance.
     */
    public static class MediaRouteControllerDialogFragmentExt extends MediaRouteControllerDialogFragment {
        @Override
        public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
            // Passes the fragment's own theme through to the dialog.
            return new MediaRouteControllerDialogExt(context, getTheme());
        }
    }

    public static class MediaRouteControllerDialogExt extends MediaRouteControllerDialog {
        public MediaRouteControllerDialogExt(Context context, int theme) {
            super(context, theme);
        }
    }
}
