/*
 * A stateful predicate over devices: the device is set first, then call returns the Boolean
 * verdict for it.
 */
package com.calvezo.player.dlna.model.registry;

import com.calvezo.player.dlna.model.device.UpnpDevice;

import java.util.concurrent.Callable;

/**
 * A device test: {@link #setDevice} is called before each {@link #call}.
 */
public interface CallableFilter extends Callable<Boolean> {

    void setDevice(UpnpDevice device);
}
