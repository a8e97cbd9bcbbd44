/*
 * Registers a MediaRouter callback that reacts only to routes in the DLNA control category. On
 * selection it cuts the device id out of the route id and searches the connector's filtered device
 * list for it. It stores the first match in Dlna and only then listens to the registry for that
 * device leaving. On unselection it stops listening, sends a stop request through a route request
 * handler and clears the selection, in that order. Failures reach listeners through onError.
 */
package com.calvezo.player.dlna.output;

import android.content.Intent;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.dlna.controller.command.DlnaRouteControlRequestHandler;
import com.calvezo.player.dlna.controller.main.Dlna;
import com.calvezo.player.dlna.controller.service.UpnpServiceConnector;
import com.calvezo.player.dlna.model.device.UpnpDevice;
import com.calvezo.player.dlna.model.registry.CallableFilter;
import com.calvezo.player.dlna.model.registry.RegistryListener;
import com.calvezo.player.output.AbstractOutputDeviceController;

import java.util.Collection;

/**
 * Follows the selection of DLNA routes: the renderer of a selected route becomes
 * {@link Dlna#getSelectedDevice()}, and is stopped and let go when its route is unselected. A selected
 * renderer that cannot be found or leaves the network is reported through onError.
 */
public class DlnaDeviceController extends AbstractOutputDeviceController {

    /**
     * This listener is added only after a successful select and removed on unselect. Added devices
     * are ignored, and a removed device is matched to the selection by UID equality.
     */
    private final RegistryListener mRegistryListener = new RegistryListener() {
        @Override
        public void deviceAdded(UpnpDevice device) {
        }

        @Override
        public void deviceRemoved(UpnpDevice device) {
            if (device.equals(Dlna.getInstance().getSelectedDevice())) {
                // The selection is cleared before onError, so listeners already see no selected
                // device.
                Dlna.getInstance().setSelectedDevice(null);
                onError("Renderer " + device.getFriendlyName() + " has left the network.");
            }
        }
    };

    public DlnaDeviceController() {
        setMediaRouterCallback(new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                if (route.supportsControlCategory(DlnaMediaRouteProvider.CATEGORY_DLNA_ROUTE)) {
                    select(route);
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                if (route.supportsControlCategory(DlnaMediaRouteProvider.CATEGORY_DLNA_ROUTE)) {
                    unselect();
                }
            }
        });
    }

    private void select(MediaRouter.RouteInfo route) {
        // The route id is "<provider>:<descriptor id>", and the descriptor id (the device UDN,
        // "uuid:...") holds ':' itself.
        final String uid = route.getId().substring(route.getId().indexOf(':') + 1);
        final UpnpServiceConnector connector = getServiceConnector();
        final Collection<UpnpDevice> devices = connector.getFilteredDeviceList(new CallableFilter() {
            private UpnpDevice mDevice;

            @Override
            public void setDevice(UpnpDevice device) {
                mDevice = device;
            }

            @Override
            public Boolean call() {
                return uid.equals(mDevice.getUID());
            }
        });
        if (devices.isEmpty()) {
            onError("Renderer " + route.getName() + " is not on the network.");
        } else {
            // With several matches, the iteration order of the returned collection decides which
            // device is kept.
            Dlna.getInstance().setSelectedDevice(devices.iterator().next());
            connector.addRegistryListener(mRegistryListener);
        }
    }

    private void unselect() {
        getServiceConnector().removeRegistryListener(mRegistryListener);
        new DlnaRouteControlRequestHandler().handle(new Intent("Stop"), null);
        Dlna.getInstance().setSelectedDevice(null);
    }

    private static UpnpServiceConnector getServiceConnector() {
        return Dlna.getInstance().getUpnpServiceController().getServiceConnector();
    }
}
