/*
 * Live-stream variant of the controls layer: it asks the base for the live bottom panel, adds a
 * record toggle that posts record start and stop events on the bus, and a live label whose right
 * margin depends on whether the back button or the fullscreen toggle is in use.
 */
package com.calvezo.player.controller.overlay.layer.controls;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.Stream;

import de.greenrobot.event.EventBus;

@SuppressLint("ViewConstructor")
public final class LiveControlsLayerView extends AbstractControlsLayerView {

    private final ToggleButton mRecordButton;
    private final View mLiveLabel;
    private final int mLiveLabelMarginRight;

    public LiveControlsLayerView(final VideoPlayerFragment playerFragment, EventBus eventBus) {
        super(playerFragment, eventBus, true);
        // Record button and live label are looked up from the live bottom layout that the base
        // inflates when passed true.
        mRecordButton = (ToggleButton) findViewById(R.id.record_button);
        mRecordButton.setOnCheckedChangeListener(new RecordButtonChangeListener());
        mLiveLabel = findViewById(R.id.live_label);
        mLiveLabelMarginRight = getResources().getDimensionPixelOffset(R.dimen.controller_title_margin);
    }

    @Override
    public void onShow() {
        super.onShow();

        // Record button visibility is re-evaluated on each show from the fragment's current
        // stream; no data source or no stream hides it.
        mRecordButton.setVisibility(isRecordable() ? View.VISIBLE : View.GONE);
    }

    private boolean isRecordable() {
        boolean recordable = false;
        DataSource dataSource = getPlayerFragment().getDataSource();
        if (dataSource != null) {
            Stream stream = dataSource.getStream();
            recordable = stream != null && stream.isRecordable();
        }
        return recordable;
    }

    @Override
    protected void updateFullscreenButton(boolean isFullscreen) {
        super.updateFullscreenButton(isFullscreen);
        setEnabledLiveLabelMarginRight(false);
    }

    @Override
    protected void updateBackButton(boolean isFullscreen) {
        super.updateBackButton(isFullscreen);
        setEnabledLiveLabelMarginRight(true);
    }

    private void setEnabledLiveLabelMarginRight(boolean isEnabled) {
        // The margin is controller_title_margin in back-button mode and zero with the fullscreen
        // toggle; the params are cast to LinearLayout.LayoutParams, so the label must sit in a
        // LinearLayout.
        LinearLayout.LayoutParams liveLabelLayoutParams = (LinearLayout.LayoutParams) mLiveLabel.getLayoutParams();
        liveLabelLayoutParams.rightMargin = isEnabled ? mLiveLabelMarginRight : 0;
        mLiveLabel.setLayoutParams(liveLabelLayoutParams);
    }

    private class RecordButtonChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Fires on every checked change, including programmatic setChecked calls, and each one
            // posts an event.
            if (isChecked) {
                fireEvent(new OverlayControllerEvent.RecordStart());
            } else {
                fireEvent(new OverlayControllerEvent.RecordStop());
            }
        }
    }
}
