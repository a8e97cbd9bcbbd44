/*
 * Holds one eagerly created instance for the whole process, which owns the UPnP service controller
 * and the renderer chosen for playback. Route handling writes the selected renderer and other code
 * reads it through this same instance. The field is volatile so that a write on one thread is seen
 * by readers on another.
 */
package com.calvezo.player.dlna.controller.main;

import com.calvezo.player.dlna.controller.service.UpnpServiceController;
import com.calvezo.player.dlna.model.device.UpnpDevice;

import org.fourthline.cling.model.types.UDAServiceType;

/**
 * The process-wide DLNA state: the UPnP service and the renderer that the selected route plays on.
 */
public final class Dlna {

    /** The service that plays media; a device with it is a media renderer. */
    public static final UDAServiceType AV_TRANSPORT = new UDAServiceType("AVTransport");
    /**
     * UPnP service that controls how a renderer renders, such as its volume.
     */
    public static final UDAServiceType RENDERING_CONTROL = new UDAServiceType("RenderingControl");

    private static final Dlna INSTANCE = new Dlna();

    private final UpnpServiceController mUpnpServiceController = new UpnpServiceController();
    private volatile UpnpDevice mSelectedDevice;

    private Dlna() {
    }

    public static Dlna getInstance() {
        return INSTANCE;
    }

    public UpnpServiceController getUpnpServiceController() {
        return mUpnpServiceController;
    }

    /**
     * The renderer of the selected route, or null when no DLNA route is selected.
     */
    public UpnpDevice getSelectedDevice() {
        return mSelectedDevice;
    }

    public void setSelectedDevice(UpnpDevice device) {
        mSelectedDevice = device;
    }
}
