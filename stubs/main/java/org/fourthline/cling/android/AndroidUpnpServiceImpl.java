/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the service that
 * binds the UPnP stack. Its network holds one media renderer, which a search finds.
 */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.MediaRendererDevice;
import org.fourthline.cling.registry.Registry;

/** The bound service of the UPnP stack; its binder is the {@link AndroidUpnpService}. */
public class AndroidUpnpServiceImpl extends Service {

    private final Registry mRegistry = new Registry();
    /**
     * One fixed in-process renderer makes up the whole network here, while Cling's service runs a
     * real UPnP stack over the network.
     */
    private final ControlPoint mControlPoint = new ControlPoint(mRegistry, new MediaRendererDevice());
    private final Binder mBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {

        @Override
        public Registry getRegistry() {
            return mRegistry;
        }

        @Override
        public ControlPoint getControlPoint() {
            return mControlPoint;
        }
    }
}
