/*
 * An output device that also exposes the Cling Device it came from.
 */
package com.calvezo.player.dlna.model.device;

import org.fourthline.cling.model.meta.Device;

/**
 * An output device found through UPnP.
 */
public interface UpnpDevice extends OutputDevice {

    Device getDevice();
}
