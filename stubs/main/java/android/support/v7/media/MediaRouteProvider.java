// Stand-in for android.support.v7.media.MediaRouteProvider (support mediarouter-v7, not served):
// publishes routes to the MediaRouter and makes a controller for the one selected.
package android.support.v7.media;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public abstract class MediaRouteProvider {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaRouteDiscoveryRequest mDiscoveryRequest;
    private MediaRouteProviderDescriptor mDescriptor;
    private Callback mCallback;

    public MediaRouteProvider(Context context) {
        mContext = context;
    }

    public final Context getContext() {
        return mContext;
    }

    /**
     * Called by the router; the provider hears of it only when the request changes.
     */
    public final void setDiscoveryRequest(MediaRouteDiscoveryRequest request) {
        // Delivers the change at once; the library requires the main thread and delivers it later.
        if (request == null ? mDiscoveryRequest != null : !request.equals(mDiscoveryRequest)) {
            mDiscoveryRequest = request;
            onDiscoveryRequestChanged(request);
        }
    }

    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
    }

    public final MediaRouteProviderDescriptor getDescriptor() {
        return mDescriptor;
    }

    /**
     * Publishes the provider's routes. The router hears of them on the main thread.
     */
    public final void setDescriptor(final MediaRouteProviderDescriptor descriptor) {
        // Reposts off the main thread, where the library throws; tells the callback at once, even
        // of the same descriptor.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setDescriptor(descriptor);
                }
            });
            return;
        }
        mDescriptor = descriptor;
        if (mCallback != null) {
            mCallback.onDescriptorChanged(this, descriptor);
        }
    }

    final void setCallback(Callback callback) {
        mCallback = callback;
    }

    public RouteController onCreateRouteController(String routeId) {
        return null;
    }

    interface Callback {
        void onDescriptorChanged(MediaRouteProvider provider, MediaRouteProviderDescriptor descriptor);
    }

    /**
     * Drives one route while it is selected.
     */
    public static abstract class RouteController {
        public void onRelease() {
        }

        public void onSelect() {
        }

        public void onUnselect() {
        }

        public void onSetVolume(int volume) {
        }

        public void onUpdateVolume(int delta) {
        }

        public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
            return false;
        }
    }
}
