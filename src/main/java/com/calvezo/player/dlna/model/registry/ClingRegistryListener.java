/*
 * Adapts a RegistryListener of this package to Cling's registry listener interface. Each added or
 * removed Cling Device is wrapped in a new DlnaDevice before it is passed on. Equality and the
 * hash delegate to the wrapped listener.
 */
package com.calvezo.player.dlna.model.registry;

import com.calvezo.player.dlna.model.device.DlnaDevice;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.registry.Registry;

/**
 * Hands the registry's devices to a {@link RegistryListener}. Equal to any other wrapper of the same
 * listener, so that a new wrapper removes the one that was added.
 */
public class ClingRegistryListener implements org.fourthline.cling.registry.RegistryListener {

    private final RegistryListener mRegistryListener;

    public ClingRegistryListener(RegistryListener registryListener) {
        mRegistryListener = registryListener;
    }

    @Override
    public void deviceAdded(Registry registry, Device device) {
        // A fresh wrapper is made on each call, which is why DlnaDevice compares by UID rather
        // than by identity.
        mRegistryListener.deviceAdded(new DlnaDevice(device));
    }

    @Override
    public void deviceRemoved(Registry registry, Device device) {
        mRegistryListener.deviceRemoved(new DlnaDevice(device));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClingRegistryListener
                && mRegistryListener.equals(((ClingRegistryListener) o).mRegistryListener);
    }

    @Override
    public int hashCode() {
        return mRegistryListener.hashCode();
    }
}
