/*
 * Receives registry devices already wrapped as UpnpDevice, one call per addition or removal.
 */
package com.calvezo.player.dlna.model.registry;

import com.calvezo.player.dlna.model.device.UpnpDevice;

/**
 * Hears devices added to and removed from the UPnP registry.
 */
public interface RegistryListener {

    void deviceAdded(UpnpDevice device);

    void deviceRemoved(UpnpDevice device);
}
