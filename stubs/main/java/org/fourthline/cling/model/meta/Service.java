/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the members that the
 * DLNA classes call.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDAServiceType;

/** A service of a device, e.g. AVTransport. */
public class Service {

    private final Device mDevice;
    private final UDAServiceType mServiceType;

    public Service(Device device, UDAServiceType serviceType) {
        mDevice = device;
        mServiceType = serviceType;
    }

    public Device getDevice() {
        return mDevice;
    }

    public UDAServiceType getServiceType() {
        return mServiceType;
    }
}
