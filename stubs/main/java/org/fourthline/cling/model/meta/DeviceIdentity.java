/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the members that the
 * DLNA classes call.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDN;

/** Who a device is. */
public class DeviceIdentity {

    private final UDN mUdn;

    public DeviceIdentity(UDN udn) {
        mUdn = udn;
    }

    public UDN getUdn() {
        return mUdn;
    }
}
