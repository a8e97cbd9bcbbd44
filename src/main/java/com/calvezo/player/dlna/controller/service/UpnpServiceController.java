/*
 * Binds the Cling Android UPnP service on resume and unbinds it on pause, using the application
 * context so the binding is not tied to one activity. Its own ServiceConnection sits in front of
 * the connector's. It forwards only bindings whose binder is an AndroidUpnpService, and it
 * forwards a disconnect only while the connector is connected. The constructor adds the renderer
 * discovery once as a registry listener of the connector, so discovery hears devices whenever the
 * service is bound.
 */
package com.calvezo.player.dlna.controller.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calvezo.player.dlna.controller.discovery.RendererDiscovery;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;

/**
 * Binds the UPnP service while discovery is wanted and hands its registry to the renderer discovery.
 */
public class UpnpServiceController {

    private final UpnpServiceConnectorImpl mServiceConnector = new UpnpServiceConnectorImpl();
    private final RendererDiscovery mRendererDiscovery = new RendererDiscovery();
    /**
     * Hands the connector only a binder of the UPnP stack: a binding without one (no service) leaves
     * the connector disconnected.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof AndroidUpnpService) {
                mServiceConnector.getServiceConnection().onServiceConnected(name, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This guard keeps a disconnect from pause(), or a repeated one, from reaching a
            // connector that was never connected or already is not.
            if (mServiceConnector.isConnected()) {
                mServiceConnector.getServiceConnection().onServiceDisconnected(name);
            }
        }
    };
    private Context mContext;

    public UpnpServiceController() {
        mServiceConnector.addRegistryListener(mRendererDiscovery);
    }

    /** Binds the service once; later calls while bound do nothing. */
    public void resume(Context context) {
        if (mContext != null) {
            return;
        }
        // While non-null, this field marks the service as bound for both resume() and pause().
        mContext = context.getApplicationContext();
        mContext.bindService(new Intent(mContext, AndroidUpnpServiceImpl.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    public void pause() {
        if (mContext == null) {
            return;
        }
        mContext.unbindService(mServiceConnection);
        mContext = null;
        // Unbinding does not report a disconnection, so the connector is told here.
        mServiceConnection.onServiceDisconnected(null);
    }

    public UpnpServiceConnector getServiceConnector() {
        return mServiceConnector;
    }

    public RendererDiscovery getRendererDiscovery() {
        return mRendererDiscovery;
    }
}
