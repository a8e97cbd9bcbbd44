/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the members that the
 * DLNA classes call.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The devices known on the network, and who listens to their coming and going. */
public class Registry {

    private final Set<Device> mDevices = new LinkedHashSet<Device>();
    private final Set<RegistryListener> mListeners = new CopyOnWriteArraySet<RegistryListener>();

    public synchronized Collection<Device> getDevices() {
        return new ArrayList<Device>(mDevices);
    }

    public void addListener(RegistryListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(RegistryListener listener) {
        mListeners.remove(listener);
    }

    public synchronized boolean hasDevice(Device device) {
        return mDevices.contains(device);
    }

    /** A device announced itself; listeners hear of it once. */
    public void addDevice(Device device) {
        synchronized (this) {
            if (!mDevices.add(device)) {
                return;
            }
        }
        for (RegistryListener listener : mListeners) {
            // Listeners run on the caller's thread before addDevice returns, while Cling hands
            // these notifications to its listener executor.
            listener.deviceAdded(this, device);
        }
    }

    /** A device left the network (said bye-bye or stopped answering). */
    public boolean removeDevice(Device device) {
        synchronized (this) {
            if (!mDevices.remove(device)) {
                return false;
            }
        }
        for (RegistryListener listener : mListeners) {
            listener.deviceRemoved(this, device);
        }
        return true;
    }
}
