/*
 * Maps each control intent onto a UPnP ActionInvocation on the device that Dlna has selected and
 * runs it asynchronously through the cling control point. handle picks the RenderingControl
 * service for volume actions and AVTransport for the rest, and fills the action's inputs from the
 * extras. On success, getResult turns whatever outputs are present into a Bundle. Failures, and a
 * missing renderer or service, go to onError. Every call looks up the selected device and its
 * service anew.
 */
package com.calvezo.player.dlna.controller.command;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.dlna.controller.main.Dlna;
import com.calvezo.player.dlna.model.device.UpnpDevice;
import com.calvezo.util.Log;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * Runs a route's control requests on the selected renderer: the intent's action names the UPnP action
 * (GetVolume, SetVolume, SetAVTransportURI, Play, Pause, Stop, Seek, GetPositionInfo, GetTransportInfo).
 * Extras: "VolumeLevel" (0..100), "CurrentURI", "Position" (ms). The callback, which may be null,
 * hears the result on the main thread: "VolumeLevel", "Position" and "Duration" (ms),
 * "TransportState".
 */
public class DlnaRouteControlRequestHandler {

    private static final String TAG = Log.makeLogTag(DlnaRouteControlRequestHandler.class);

    public void handle(Intent intent, final MediaRouter.ControlRequestCallback callback) {
        final String action = intent.getAction();
        final boolean volumeAction = "GetVolume".equals(action) || "SetVolume".equals(action);
        final UpnpDevice device = Dlna.getInstance().getSelectedDevice();
        final AndroidUpnpService upnpService =
                Dlna.getInstance().getUpnpServiceController().getServiceConnector().getUpnpService();
        final Service service = device == null ? null
                : device.getDevice().findService(volumeAction ? Dlna.RENDERING_CONTROL : Dlna.AV_TRANSPORT);
        // With no UPnP service, or no selected device offering that service, the callback fails at
        // once on the calling thread, before handle returns.
        if (upnpService == null || service == null) {
            onError(callback, "No renderer for " + action);
            return;
        }

        final ActionInvocation invocation = new ActionInvocation(service, action);
        // All actions address instance 0; volume actions also address the Master channel.
        invocation.setInput("InstanceID", 0);
        if (volumeAction) {
            invocation.setInput("Channel", "Master");
        }
        if ("SetVolume".equals(action)) {
            // A SetVolume without the extra sets the volume to 0.
            invocation.setInput("DesiredVolume", intent.getIntExtra("VolumeLevel", 0));
        } else if ("SetAVTransportURI".equals(action)) {
            invocation.setInput("CurrentURI", intent.getStringExtra("CurrentURI"));
            invocation.setInput("CurrentURIMetaData", "");
        } else if ("Play".equals(action)) {
            invocation.setInput("Speed", "1");
        } else if ("Seek".equals(action)) {
            invocation.setInput("Unit", "REL_TIME");
            // The position in milliseconds is cut to whole seconds, so 12750 ms seeks to 12 s.
            invocation.setInput("Target", ModelUtil.toTimeString(intent.getIntExtra("Position", 0) / 1000));
        }

        upnpService.getControlPoint().execute(new ActionCallback(invocation) {
            @Override
            public void success(ActionInvocation invocation) {
                // Success and failure are both delivered from the control point's callback, after
                // handle has returned.
                if (callback != null) {
                    callback.onResult(getResult(invocation));
                }
            }

            @Override
            public void failure(ActionInvocation invocation, String defaultMsg) {
                onError(callback, action + " failed: " + defaultMsg);
            }
        });
    }

    private static Bundle getResult(ActionInvocation invocation) {
        final Bundle result = new Bundle();
        final Object volume = invocation.getOutput("CurrentVolume");
        if (volume != null) {
            result.putInt("VolumeLevel", (Integer) volume);
        }
        final Object position = invocation.getOutput("RelTime");
        if (position != null) {
            // RelTime and TrackDuration are time strings. Each is parsed to seconds, cast to int,
            // then scaled to milliseconds, so 0:01:30 gives 90 and then 90000.
            result.putInt("Position", (int) ModelUtil.fromTimeString((String) position) * 1000);
            result.putInt("Duration",
                    (int) ModelUtil.fromTimeString((String) invocation.getOutput("TrackDuration")) * 1000);
        }
        final Object transportState = invocation.getOutput("CurrentTransportState");
        // Outputs absent from the answer are not put, so an action without any of these outputs
        // yields an empty Bundle.
        if (transportState != null) {
            result.putString("TransportState", (String) transportState);
        }
        return result;
    }

    /**
     * Every failure is logged, even when there is no callback, and the callback receives no data
     * Bundle.
     */
    private static void onError(MediaRouter.ControlRequestCallback callback, String error) {
        Log.w(TAG, error);
        if (callback != null) {
            callback.onError(error, null);
        }
    }
}
