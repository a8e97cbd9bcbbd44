/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the members that the
 * DLNA classes call.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;

/** Hears devices join and leave the registry. */
public interface RegistryListener {

    /**
     * Cling's listener instead has separate callbacks for remote and local devices, among others.
     */
    void deviceAdded(Registry registry, Device device);

    void deviceRemoved(Registry registry, Device device);
}
