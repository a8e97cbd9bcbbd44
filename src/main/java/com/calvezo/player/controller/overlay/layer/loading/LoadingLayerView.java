/*
 * The layer holds only an indeterminate ProgressBar at its wrapped size. The CENTER_IN_PARENT rule
 * keeps it centred however large the layer grows.
 */
package com.calvezo.player.controller.overlay.layer.loading;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calvezo.player.controller.overlay.layer.LayerView;

/**
 * Shown while the stream or an ad is loading: a centred spinner.
 */
public class LoadingLayerView extends LayerView {

    public LoadingLayerView(Context context) {
        super(context);

        final ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(progressBar, params);
    }
}
