/*
 * Publishes one remote-playback MediaRouter route for each discovered DLNA renderer. Discovery
 * callbacks update a list of output devices and rebuild the whole provider descriptor on the
 * handler thread. Discovery-request changes start the UPnP service controller and register for
 * renderer discovery, or clear the observers and pause it. A selected route's controller runs a
 * GetVolume request through a RendererVolumeUpdater and relays volume changes to the renderer.
 * Volume is kept as one 0–20 level shared by all routes and sent to the renderer as a 0–100
 * percentage.
 */
package com.calvezo.player.dlna.output;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteDiscoveryRequest;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.dlna.controller.command.DlnaRouteControlRequestHandler;
import com.calvezo.player.dlna.controller.discovery.DeviceDiscoveryObserver;
import com.calvezo.player.dlna.controller.main.Dlna;
import com.calvezo.player.dlna.controller.renderer.RemotePlayerStateUpdater;
import com.calvezo.player.dlna.controller.service.UpnpServiceController;
import com.calvezo.player.dlna.model.device.OutputDevice;
import com.calvezo.player.dlna.model.device.UpnpDevice;
import com.calvezo.player.output.OutputDeviceManager;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DlnaMediaRouteProvider extends MediaRouteProvider implements DeviceDiscoveryObserver {

    /**
     * Put in every route's control filter; DlnaOutputDeviceManagerPlugin matches routes by this
     * category.
     */
    public static final String CATEGORY_DLNA_ROUTE = "com.calvezo.CATEGORY_DLNA_ROUTE";

    private static final String DLNA_RENDERER_DESCRIPTION = "DLNA renderer";

    /**
     * Route volume runs from 0 to this value; the renderer side uses percentages, converted by the
     * helpers in DlnaRouteController.
     */
    private static final int DLNA_ROUTE_MAX_VOLUME = 20;

    /**
     * Copy-on-write, so the posted Runnable in publishRoutes iterates a snapshot even if discovery
     * changes the list meanwhile.
     */
    private final CopyOnWriteArrayList<OutputDevice> mOutputDevices = Lists.newCopyOnWriteArrayList();
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the provider.
     */
    private final Handler mUiHandler = new Handler();

    /**
     * A single level for all routes, starting at the maximum.
     */
    private int mCurrentVolumeLevel = DLNA_ROUTE_MAX_VOLUME;

    public DlnaMediaRouteProvider(final Context context) {
        super(context);
    }

    public void initialize() {
        final UpnpServiceController upnpServiceController = Dlna.getInstance().getUpnpServiceController();
        upnpServiceController.resume(getContext());
        upnpServiceController.getRendererDiscovery().addObserver(this);
    }

    public void release() {
        final UpnpServiceController upnpServiceController = Dlna.getInstance().getUpnpServiceController();
        upnpServiceController.getRendererDiscovery().clearObservers();
        upnpServiceController.pause();
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        super.onDiscoveryRequestChanged(request);

        // A non-null request starts discovery and a null request stops it.
        if (request != null) {
            initialize();
        } else {
            release();
        }
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        // The routeId is ignored; each call makes a new controller with its own request handler.
        return new DlnaRouteController();
    }

    /**
     * The descriptor is rebuilt from the full device list on each call, and every route carries
     * the same volume and maximum.
     */
    private void publishRoutes() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                final MediaRouteProviderDescriptor.Builder mediaRouteProviderDescriptorBuilder =
                        new MediaRouteProviderDescriptor.Builder();
                for (final OutputDevice currentDevice : mOutputDevices) {
                    final MediaRouteDescriptor routeDescriptor = new MediaRouteDescriptor
                            .Builder(currentDevice.getUID(), currentDevice.getFriendlyName())
                            .addControlFilters(getControlFilters())
                            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                            .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                            .setVolumeMax(DLNA_ROUTE_MAX_VOLUME)
                            .setVolume(mCurrentVolumeLevel)
                            .setDescription(DLNA_RENDERER_DESCRIPTION)
                            .build();
                    mediaRouteProviderDescriptorBuilder.addRoute(routeDescriptor);
                }
                setDescriptor(mediaRouteProviderDescriptorBuilder.build());
            }
        });
    }

    private List<IntentFilter> getControlFilters() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory(CATEGORY_DLNA_ROUTE);
        return Lists.newArrayList(intentFilter);
    }

    @Override
    public void addedDevice(UpnpDevice device) {
        if (device != null) {
            // indexOf matches by equals. An equal device already listed is replaced in place so
            // its route keeps its position; otherwise the device is appended.
            final int position = mOutputDevices.indexOf(device);
            if (position >= 0) {
                mOutputDevices.set(position, device);
            } else {
                mOutputDevices.add(device);
            }
            publishRoutes();
        }
    }

    @Override
    public void removedDevice(UpnpDevice device) {
        // Republishes even when the device was not in the list.
        mOutputDevices.remove(device);
        publishRoutes();
    }

    public class DlnaRouteController extends RouteController {

        private DlnaRouteControlRequestHandler mControlRequestHandler = new DlnaRouteControlRequestHandler();

        private RendererVolumeUpdater mRendererVolumeUpdater;

        @Override
        public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
            mControlRequestHandler.handle(intent, callback);
            // Returns true for every intent, whatever the handler does with it.
            return true;
        }

        @Override
        public void onSelect() {
            startVolumeUpdater();
        }

        @Override
        public void onUnselect() {
            stopVolumeUpdater();
        }

        private void startVolumeUpdater() {
            Runnable volumeUpdateRunnable = new Runnable() {
                @Override
                public void run() {
                    final Intent intent = new Intent();
                    intent.setAction("GetVolume");
                    onControlRequest(intent, new MediaRouter.ControlRequestCallback() {
                        @Override
                        public void onResult(Bundle data) {
                            if (data != null) {
                                // -1 marks a missing level, and that result is ignored.
                                final int volumeLevel = data.getInt("VolumeLevel", -1);
                                if (volumeLevel != -1) {
                                    // The renderer reports a percentage. For example, 47 →
                                    // round(47 × 20 / 100) = round(9.4) = 9.
                                    mCurrentVolumeLevel = getAbsoluteVolumeLevel(volumeLevel);

                                    final MediaRouter.RouteInfo routeInfo = OutputDeviceManager.getInstance().getSelectedRoute();
                                    // Republishes only when the selected route's volume differs,
                                    // which avoids redundant descriptor updates on each poll.
                                    if (routeInfo != null && routeInfo.getVolume() != mCurrentVolumeLevel) {
                                        publishRoutes();
                                    }
                                }
                            }
                        }
                    });
                }
            };
            mRendererVolumeUpdater = new RendererVolumeUpdater(volumeUpdateRunnable);
            mRendererVolumeUpdater.start();
        }

        private void stopVolumeUpdater() {
            if (mRendererVolumeUpdater != null) {
                mRendererVolumeUpdater.stop();
            }
        }

        @Override
        public void onSetVolume(int volume) {
            // The route level is clamped, published, then sent as a percentage. For example, 25 is
            // clamped to 20 and sent as 100.
            mCurrentVolumeLevel = getNormalizedVolumeLevel(volume);
            publishRoutes();
            setRemoteVolume(getRelativeVolumeLevel(mCurrentVolumeLevel));
        }

        @Override
        public void onUpdateVolume(int delta) {
            // For example, level 19 with delta +3 clamps to 20 and sends 100, and level 1 with
            // delta −5 clamps to 0 and sends 0.
            mCurrentVolumeLevel = getNormalizedVolumeLevel(mCurrentVolumeLevel + delta);
            publishRoutes();
            setRemoteVolume(getRelativeVolumeLevel(mCurrentVolumeLevel));
        }

        private void setRemoteVolume(int volume) {
            final Intent intent = new Intent();
            intent.setAction("SetVolume");
            intent.putExtra("VolumeLevel", volume);
            // The null callback means the renderer's reply is not examined.
            onControlRequest(intent, null);
        }

        private int getRelativeVolumeLevel(int volume) {
            final double volumeDualPrecision = getNormalizedVolumeLevel(volume);
            // Clamps first, then scales to a percentage. For example, 7 → round(7 × 100 / 20) =
            // 35.
            return (int) Math.round(volumeDualPrecision * 100.0d / DLNA_ROUTE_MAX_VOLUME);
        }

        private int getAbsoluteVolumeLevel(int volume) {
            final double volumeDualPrecision = volume;
            // Rounds, then clamps. For example, 150 → 30 → 20, and 2 → round(0.4) = 0.
            final double absoluteVolume = Math.round(volumeDualPrecision * DLNA_ROUTE_MAX_VOLUME / 100.0d);
            return getNormalizedVolumeLevel((int) absoluteVolume);
        }

        private int getNormalizedVolumeLevel(int volume) {
            return Math.max(Math.min(volume, DLNA_ROUTE_MAX_VOLUME), 0);
        }

        private class RendererVolumeUpdater extends RemotePlayerStateUpdater {
            private RendererVolumeUpdater(Runnable updateRunnable) {
                super(updateRunnable);
            }

            @Override
            protected boolean isReady() {
                return true;
            }
        }
    }
}
