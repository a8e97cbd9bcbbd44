/*
 * Gives each fragment its own SpiceManager, backed by the uncached service, and ties its life to
 * onStart and onStop. executeSpiceRequest hands a request and its listener to that manager.
 */
package com.calvezo.app.fragment.vod;

import android.support.v4.app.Fragment;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Fragment that runs robospice requests. Its SpiceManager is bound to the service while the
 * fragment is started; listeners are called on the main thread.
 */
public abstract class VideoRoboFragment extends Fragment {

    private final SpiceManager mSpiceManager = new SpiceManager(UncachedSpiceService.class);

    @Override
    public void onStart() {
        // The manager starts before super.onStart, so a subclass that sends requests in its own
        // onStart finds it running.
        mSpiceManager.start(getActivity());
        super.onStart();
    }

    @Override
    public void onStop() {
        mSpiceManager.shouldStop();
        super.onStop();
    }

    protected <T> void executeSpiceRequest(SpiceRequest<T> request, RequestListener<T> listener) {
        mSpiceManager.execute(request, listener);
    }
}
