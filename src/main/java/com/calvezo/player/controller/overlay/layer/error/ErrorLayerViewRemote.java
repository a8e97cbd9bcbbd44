package com.calvezo.player.controller.overlay.layer.error;

import android.annotation.SuppressLint;
import android.support.v7.media.MediaRouter;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.output.OutputDeviceManager;

import de.greenrobot.event.EventBus;

/**
 * Error overlay screen to use for remote media playback error.
 */
@SuppressLint("ViewConstructor")
public final class ErrorLayerViewRemote extends AbstractErrorLayerView {
    private final OutputDeviceManager mOutputDeviceManager;

    /**
     * Creates layer view.
     *
     * @param fragment player fragment to use
     * @param eventBus event bus to register in
     */
    public ErrorLayerViewRemote(VideoPlayerFragment fragment, EventBus eventBus) {
        super(fragment, eventBus);

        mOutputDeviceManager = OutputDeviceManager.getInstance();

        // Remote controls go into the holder supplied by the base class, beside the common error
        // text.
        getInflater().inflate(R.layout.error_layer_remote, super.getViewHolder(), true);

        ImageButton retryButton = (ImageButton) findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryPlayOnSameDevice();
            }
        });

        TextView tryLocallyLink = (TextView) findViewById(R.id.try_locally_link);
        // The string resource is parsed as HTML, so markup inside it is rendered in the link text.
        Spanned linkText = Html.fromHtml(getContext().getString(R.string.play_locally));
        tryLocallyLink.setText(linkText);
        tryLocallyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryPlayLocally();
            }
        });
    }

    private void tryPlayOnSameDevice() {
        MediaRouter.RouteInfo selectedRoute = mOutputDeviceManager.getSelectedRoute();
        // Retry reopens only while a non-local route is selected. With no route or a local one, a
        // toast is shown instead.
        if (selectedRoute != null && selectedRoute.getPlaybackType() != MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL) {
            mPlayerFragment.open();
        } else {
            Toast.makeText(getContext(), R.string.cannot_play_on_current_device, Toast.LENGTH_LONG).show();
        }
    }

    private void tryPlayLocally() {
        // When the manager is not connected, a toast says so, as for a retry that cannot run.
        if (mOutputDeviceManager.isConnected()) {
            MediaRouter mediaRouter = mOutputDeviceManager.getMediaRouter();
            // The default route is selected before open() is called, so playback is reopened after
            // the switch. The route change reopens a failed source paused; here it is to play.
            mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
            if (mPlayerFragment.getDataSource() != null) {
                mPlayerFragment.getDataSource().setAutoPlay(true);
            }
            mPlayerFragment.open();
        } else {
            Toast.makeText(getContext(), R.string.cannot_play_on_current_device, Toast.LENGTH_LONG).show();
        }
    }
}
