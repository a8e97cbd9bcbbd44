/*
 * Bridges an Android service binding to a Cling AndroidUpnpService. The ServiceConnection from
 * getServiceConnection stores the bound service, notifies connection listeners, attaches registry
 * listeners that were queued while unbound, and then starts a device search. Registry listeners
 * added while connected are attached at once, and each also receives a deviceAdded call for every
 * device already in the registry. The device queries wrap each Cling Device in a new DlnaDevice
 * and return an empty list while unbound. The shared state is mUpnpService, which is null whenever
 * no service is connected.
 */
package com.calvezo.player.dlna.controller.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.calvezo.player.dlna.model.device.DlnaDevice;
import com.calvezo.player.dlna.model.device.UpnpDevice;
import com.calvezo.player.dlna.model.registry.CallableFilter;
import com.calvezo.player.dlna.model.registry.ClingRegistryListener;
import com.calvezo.player.dlna.model.registry.RegistryListener;

import java.util.ArrayList;
import java.util.Collection;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.Device;

public class UpnpServiceConnectorImpl implements UpnpServiceConnector {
    private static final String TAG = UpnpServiceConnectorImpl.class.getName();

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; isConnected reports
     * exactly this.
     */
    protected AndroidUpnpService mUpnpService;
    protected ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "UPnP service connected.");
            mUpnpService = (AndroidUpnpService) service;
            // Connection listeners hear about the service before the queued registry listeners are
            // attached, so they see it before any deviceAdded replay from this path.
            notifyServiceConnected();
            // Each queued listener is registered with the Cling registry and then gets the devices
            // the registry already holds.
            for (RegistryListener registryListener : mWaitingListeners) {
                addRegistryListenerSafe(registryListener);
            }
            // The search starts only after all listeners are attached, so devices it finds reach
            // them through registry callbacks.
            mUpnpService.getControlPoint().search();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "UPnP service disconnected.");
            // Listeners are notified while mUpnpService still holds the departing service, which
            // is passed to them; it is cleared only afterwards.
            notifyServiceDisconnected();
            mUpnpService = null;
        }
    };
    /**
     * Registry listeners added while no service was bound; they are attached when the connection
     * arrives.
     */
    protected ArrayList<RegistryListener> mWaitingListeners = new ArrayList<RegistryListener>();
    /**
     * Kept free of nulls and duplicates by addConnectionListener.
     */
    protected ArrayList<UpnpServiceConnectionListener> mConnectionListeners =
            new ArrayList<UpnpServiceConnectionListener>();

    @Override
    public void refresh() {
        // Dereferences mUpnpService directly, so it needs a connected service.
        mUpnpService.getControlPoint().search();
    }

    @Override
    public Collection<UpnpDevice> getDeviceList() {
        final ArrayList<UpnpDevice> deviceList = new ArrayList<UpnpDevice>();
        // When not connected, this returns an empty list, as getFilteredDeviceList does.
        if (mUpnpService != null) {
            // A new DlnaDevice wrapper is made per device on every call.
            for (Device device : mUpnpService.getRegistry().getDevices()) {
                deviceList.add(new DlnaDevice(device));
            }
        }
        return deviceList;
    }

    @Override
    public Collection<UpnpDevice> getFilteredDeviceList(final CallableFilter filter) {
        final ArrayList<UpnpDevice> filteredDeviceList = new ArrayList<UpnpDevice>();
        if (mUpnpService != null) {
            Collection<Device> deviceList = mUpnpService.getRegistry().getDevices();
            for (Device device : deviceList) {
                UpnpDevice upnpDevice = new DlnaDevice(device);
                filter.setDevice(upnpDevice);
                try {
                    if (filter.call()) {
                        filteredDeviceList.add(upnpDevice);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return filteredDeviceList;
    }

    @Override
    public ServiceConnection getServiceConnection() {
        return mServiceConnection;
    }

    public AndroidUpnpService getUpnpService() {
        return mUpnpService;
    }

    @Override
    public void addRegistryListener(RegistryListener registryListener) {
        if (mUpnpService != null) {
            addRegistryListenerSafe(registryListener);
        } else {
            mWaitingListeners.add(registryListener);
        }
    }

    /**
     * Callers ensure the service is bound. For example, if the registry holds two devices, the
     * listener gets two deviceAdded calls right after it is registered.
     */
    private void addRegistryListenerSafe(RegistryListener registryListener) {
        assert mUpnpService != null;

        mUpnpService.getRegistry().addListener(
                new ClingRegistryListener(registryListener)
        );

        for (Device device : mUpnpService.getRegistry().getDevices()) {
            registryListener.deviceAdded(new DlnaDevice(device));
        }
    }

    @Override
    public void removeRegistryListener(RegistryListener registryListener) {
        if (mUpnpService != null) {
            removeRegistryListenerSafe(registryListener);
        } else {
            mWaitingListeners.remove(registryListener);
        }
    }

    private void removeRegistryListenerSafe(RegistryListener registryListener) {
        assert mUpnpService != null;

        mUpnpService.getRegistry().removeListener(
                new ClingRegistryListener(registryListener)
        );
    }

    @Override
    public void clearRegistryListeners() {
        // Only the waiting queue is cleared; listeners already attached to the Cling registry stay
        // registered.
        mWaitingListeners.clear();
    }

    @Override
    public void addConnectionListener(UpnpServiceConnectionListener listener) {
        // Null and already-present listeners are ignored.
        if (listener != null && !mConnectionListeners.contains(listener)) {
            mConnectionListeners.add(listener);
        }
    }

    @Override
    public void removeConnectionListener(UpnpServiceConnectionListener listener) {
        if (listener != null && mConnectionListeners.contains(listener)) {
            mConnectionListeners.remove(listener);
        }
    }

    @Override
    public void clearConnectionListeners() {
        mConnectionListeners.clear();
    }

    /**
     * Passes the current service to each non-null listener.
     */
    private void notifyServiceConnected() {
        for (UpnpServiceConnectionListener currentListener : mConnectionListeners) {
            if (currentListener != null) {
                currentListener.onServiceConnected(mUpnpService);
            }
        }
    }

    private void notifyServiceDisconnected() {
        for (UpnpServiceConnectionListener currentListener : mConnectionListeners) {
            if (currentListener != null) {
                currentListener.onServiceDisconnected(mUpnpService);
            }
        }
    }

    @Override
    public boolean isConnected() {
        return mUpnpService != null;
    }
}
