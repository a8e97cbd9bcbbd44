/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the members that the
 * DLNA classes call.
 */
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/** What the bound UPnP service's binder offers. */
public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}
