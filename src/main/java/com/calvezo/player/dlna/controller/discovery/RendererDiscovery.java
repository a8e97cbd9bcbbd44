/*
 * Filters registry device events down to media renderers and forwards them to its observers. Each
 * added or removed device is checked for an AVTransport service and, if it has one, passed to
 * every observer in turn.
 */
package com.calvezo.player.dlna.controller.discovery;

import com.calvezo.player.dlna.controller.main.Dlna;
import com.calvezo.player.dlna.model.device.UpnpDevice;
import com.calvezo.player.dlna.model.registry.RegistryListener;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells its observers about the media renderers that join and leave the registry.
 */
public class RendererDiscovery implements RegistryListener {

    /**
     * In this copy-on-write set, an observer added twice is called once. Callbacks iterate over a
     * snapshot, so observers may be added or cleared during them.
     */
    private final CopyOnWriteArraySet<DeviceDiscoveryObserver> mObservers = new CopyOnWriteArraySet<>();

    public void addObserver(DeviceDiscoveryObserver observer) {
        mObservers.add(observer);
    }

    public void clearObservers() {
        mObservers.clear();
    }

    @Override
    public void deviceAdded(UpnpDevice device) {
        if (!isRenderer(device)) {
            return;
        }
        for (DeviceDiscoveryObserver observer : mObservers) {
            observer.addedDevice(device);
        }
    }

    @Override
    public void deviceRemoved(UpnpDevice device) {
        if (!isRenderer(device)) {
            return;
        }
        for (DeviceDiscoveryObserver observer : mObservers) {
            observer.removedDevice(device);
        }
    }

    /**
     * Media renderers are the devices that can be handed a stream to play (AVTransport).
     */
    private static boolean isRenderer(UpnpDevice device) {
        return device.getDevice().findService(Dlna.AV_TRANSPORT) != null;
    }
}
