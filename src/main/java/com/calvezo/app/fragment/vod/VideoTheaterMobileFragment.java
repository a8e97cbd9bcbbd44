/*
 * Phone variant that ties fullscreen playback to device orientation. A
 * FullscreenOrientationHandler, enabled between onResume and onPause, reports orientation changes,
 * and these set the player's fullscreen state. Each fullscreen change then locks the activity to
 * sensor landscape or portrait and switches the player layout's fullscreen mode. One second after
 * start, the movie is requested unless a VideoInfoFragment is present.
 */
package com.calvezo.app.fragment.vod;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.calvezo.app.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.util.FullscreenOrientationHandler;
import com.calvezo.util.FragmentUtils;
import com.calvezo.view.AspectRatioFrameLayout;

public class VideoTheaterMobileFragment extends VideoTheaterFragment implements FullscreenOrientationHandler.OnFullscreenOrientationChangedListener {

    private AspectRatioFrameLayout mPlayerLayout;
    private FullscreenOrientationHandler mOrientationHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOrientationHandler = new FullscreenOrientationHandler(getActivity(), this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills the base class's mInfoLayout, which onFullscreenChanged hides in fullscreen.
        mInfoLayout = view.findViewById(R.id.preview_layout);
        mPlayerLayout = (AspectRatioFrameLayout) view.findViewById(R.id.player_layout);
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = getView();
        if (view != null) {
            // Runs one second later and checks again that the fragment is resumed and visible,
            // since it may have been paused or hidden in the meantime.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isResumed() || !isVisible()) {
                        return;
                    }
                    // request the movie only when no VideoInfoFragment is shown
                    if (FragmentUtils.getFilteredFragments(getFragmentManager(), VideoInfoFragment.class).isEmpty()) {
                        requestMovie();
                    }
                }
            }, 1000L);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mOrientationHandler.enable();
        // Brings fullscreen in line with the current orientation on every resume, because changes
        // made while paused were not reported.
        setPlayerFullscreen(mOrientationHandler.isFullscreenOrientation());
    }

    @Override
    public void onPause() {
        super.onPause();

        mOrientationHandler.disable();
    }

    @Override
    protected void onFullscreenChanged(boolean fullscreen) {
        super.onFullscreenChanged(fullscreen);

        // Locks to sensor landscape in fullscreen and to portrait otherwise.
        setOrientationLock(fullscreen);
        mPlayerLayout.setFullscreen(fullscreen);
    }

    @Override
    public void onFullscreenOrientationChanged(boolean orientationFullscreen) {
        setPlayerFullscreen(orientationFullscreen);
    }

    private void setOrientationLock(boolean fullscreen) {
        getActivity().setRequestedOrientation(fullscreen ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void setPlayerFullscreen(boolean fullscreen) {
        VideoPlayerFragment player = getPlayer();
        if (player != null) {
            player.setFullscreen(fullscreen);
        }
    }

}
