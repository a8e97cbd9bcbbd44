/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the members that the
 * DLNA classes call.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.types.UDAServiceType;

import java.util.ArrayList;
import java.util.List;

/** A device on the network and its services. */
public class Device {

    private final DeviceIdentity mIdentity;
    private final DeviceDetails mDetails;
    private final List<Service> mServices = new ArrayList<Service>();

    public Device(DeviceIdentity identity, DeviceDetails details, UDAServiceType... serviceTypes) {
        mIdentity = identity;
        mDetails = details;
        for (UDAServiceType serviceType : serviceTypes) {
            mServices.add(new Service(this, serviceType));
        }
    }

    public DeviceIdentity getIdentity() {
        return mIdentity;
    }

    public DeviceDetails getDetails() {
        return mDetails;
    }

    /** The service of that type, or null when the device has none. */
    public Service findService(UDAServiceType serviceType) {
        for (Service service : mServices) {
            if (service.getServiceType().equals(serviceType)) {
                return service;
            }
        }
        return null;
    }

    /** Runs an action on the device itself (what a control point's message makes it do). */
    public void invoke(ActionInvocation invocation) {
        throw new UnsupportedOperationException("Invalid Action " + invocation.getActionName());
    }
}
