/*
 * Describes the link to the UPnP service: the Android ServiceConnection that binds it, the bound
 * service, its device list (whole or filtered), and registration of registry and connection
 * listeners.
 */
package com.calvezo.player.dlna.controller.service;

import android.content.ServiceConnection;

import com.calvezo.player.dlna.model.device.UpnpDevice;
import com.calvezo.player.dlna.model.registry.CallableFilter;
import com.calvezo.player.dlna.model.registry.RegistryListener;

import org.fourthline.cling.android.AndroidUpnpService;

import java.util.Collection;

/**
 * Connection to the UPnP service and its device registry.
 */
public interface UpnpServiceConnector {

    void refresh();

    Collection<UpnpDevice> getDeviceList();

    /**
     * Returns the devices for which the filter answers true; CallableFilter describes the order in
     * which it is called.
     */
    Collection<UpnpDevice> getFilteredDeviceList(CallableFilter filter);

    ServiceConnection getServiceConnection();

    /** The bound service, or null while not connected. */
    AndroidUpnpService getUpnpService();

    void addRegistryListener(RegistryListener registryListener);

    void removeRegistryListener(RegistryListener registryListener);

    void clearRegistryListeners();

    void addConnectionListener(UpnpServiceConnectionListener listener);

    void removeConnectionListener(UpnpServiceConnectionListener listener);

    void clearConnectionListeners();

    boolean isConnected();
}
