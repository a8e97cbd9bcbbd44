// Stand-in for android.support.v7.app.MediaRouteControllerDialog (support mediarouter-v7, not
// served): names the selected route, sets its volume and stops casting (selects the default route).
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.widget.SeekBar;

import com.calvezo.player.R;

/**
 * Shows only the route name, a volume slider for variable-volume routes and a stop-casting button;
 * the library dialog also has a disconnect button and playback controls for the route's media.
 */
public class MediaRouteControllerDialog extends AlertDialog {
    private final MediaRouter mRouter;
    private final MediaRouter.RouteInfo mRoute;
    private final SeekBar mVolumeSlider;

    private final MediaRouter.Callback mCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (route == mRoute) {
                dismiss();
            }
        }

        @Override
        public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            if (route == mRoute) {
                // Moves the slider even while the user is dragging it; the library dialog leaves
                // the slider alone then.
                mVolumeSlider.setProgress(route.getVolume());
            }
        }
    };

    public MediaRouteControllerDialog(Context context) {
        this(context, 0);
    }

    public MediaRouteControllerDialog(Context context, int theme) {
        super(context, theme);
        mRouter = MediaRouter.getInstance(context);
        mRoute = mRouter.getSelectedRoute();
        setTitle(mRoute.getName());
        mVolumeSlider = new SeekBar(context);
        if (mRoute.getVolumeHandling() == MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE) {
            mVolumeSlider.setMax(mRoute.getVolumeMax());
            mVolumeSlider.setProgress(mRoute.getVolume());
            mVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        mRoute.requestSetVolume(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            setView(mVolumeSlider);
        }
        setButton(BUTTON_POSITIVE, context.getString(R.string.mr_controller_stop_casting),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mRoute.isSelected()) {
                            mRouter.selectRoute(mRouter.getDefaultRoute());
                        }
                    }
                });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mRouter.addCallback(MediaRouteSelector.EMPTY, mCallback, MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS);
    }

    @Override
    public void onDetachedFromWindow() {
        mRouter.removeCallback(mCallback);
        super.onDetachedFromWindow();
    }
}
