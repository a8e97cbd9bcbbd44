/*
 * Wraps a Cling Device and reads its identity from it. The UID is the identifier string of the
 * device's UDN, and the friendly name comes from the device details.
 */
package com.calvezo.player.dlna.model.device;

import org.fourthline.cling.model.meta.Device;

/**
 * A UPnP device of the registry. Two wrappers of the same device (same UDN) are equal, since every
 * registry callback wraps the device anew.
 */
public class DlnaDevice implements UpnpDevice {

    private final Device mDevice;

    public DlnaDevice(Device device) {
        mDevice = device;
    }

    @Override
    public Device getDevice() {
        return mDevice;
    }

    @Override
    public String getUID() {
        return mDevice.getIdentity().getUdn().getIdentifierString();
    }

    @Override
    public String getFriendlyName() {
        return mDevice.getDetails().getFriendlyName();
    }

    @Override
    public boolean equals(Object o) {
        // Equality and the hash use only the UID, which is read anew on every call. A wrapper made
        // in a later callback therefore finds the earlier one in a set or list.
        return o instanceof DlnaDevice && getUID().equals(((DlnaDevice) o).getUID());
    }

    @Override
    public int hashCode() {
        return getUID().hashCode();
    }
}
