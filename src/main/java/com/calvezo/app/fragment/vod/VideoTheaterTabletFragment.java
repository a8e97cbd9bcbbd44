/*
 * Points the inherited mInfoLayout at the preview layout and requests the movie on every start,
 * after the superclass has started.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.view.View;

import com.calvezo.app.R;

/**
 * Tablet variant: any orientation, the movie is requested as soon as the theater starts.
 */
public class VideoTheaterTabletFragment extends VideoTheaterFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mInfoLayout = view.findViewById(R.id.preview_layout);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs again each time the fragment comes back to the foreground.
        requestMovie();
    }
}
