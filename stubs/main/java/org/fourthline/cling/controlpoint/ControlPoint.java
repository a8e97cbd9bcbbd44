/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the members that the
 * DLNA classes call.
 */
package org.fourthline.cling.controlpoint;

import android.os.Handler;
import android.os.Looper;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.registry.Registry;

/**
 * Searches the network and runs actions on its devices. Actions run asynchronously: the callback hears
 * the answer on the main thread.
 */
public class ControlPoint {

    private final Registry mRegistry;
    private final Device[] mNetwork;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ControlPoint(Registry registry, Device... network) {
        mRegistry = registry;
        mNetwork = network;
    }

    /** Every device on the network answers and joins the registry. */
    public void search() {
        // Devices join the registry, and listeners hear of them, before search returns; Cling only
        // sends a multicast query, and devices arrive later as they answer.
        for (Device device : mNetwork) {
            mRegistry.addDevice(device);
        }
    }

    public void execute(final ActionCallback callback) {
        // Cling runs action callbacks on a background executor thread, not on the main thread as
        // here.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final ActionInvocation invocation = callback.getActionInvocation();
                final Device device = invocation.getService().getDevice();
                if (!mRegistry.hasDevice(device)) {
                    callback.failure(invocation, "Device is not reachable");
                    return;
                }
                try {
                    device.invoke(invocation);
                } catch (RuntimeException e) {
                    callback.failure(invocation, e.getMessage());
                    return;
                }
                callback.success(invocation);
            }
        });
    }
}
