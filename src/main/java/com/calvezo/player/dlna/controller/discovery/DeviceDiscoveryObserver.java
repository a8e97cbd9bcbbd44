/*
 * Callbacks that RendererDiscovery makes for each renderer that joins or leaves the registry.
 */
package com.calvezo.player.dlna.controller.discovery;

import com.calvezo.player.dlna.model.device.UpnpDevice;

/**
 * Hears the devices that a discovery finds and loses.
 */
public interface DeviceDiscoveryObserver {

    void addedDevice(UpnpDevice device);

    void removedDevice(UpnpDevice device);
}
