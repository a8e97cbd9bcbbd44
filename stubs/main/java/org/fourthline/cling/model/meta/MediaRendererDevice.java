/*
 * Stand-in for a UPnP media renderer on the network (a TV): it keeps its transport state, the URI it was given,
 * a position that moves while it plays, and its volume, and answers the AVTransport and RenderingControl
 * actions on them.
 */
package org.fourthline.cling.model.meta;

import android.os.SystemClock;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.model.types.UDN;

/** A media renderer. It cannot know a stream's length, so it reports a track duration of zero. */
public class MediaRendererDevice extends Device {

    private String mTransportState = "NO_MEDIA_PRESENT";
    private String mUri;
    private long mPositionMs;
    private long mPlayingSinceMs;
    private int mVolume = 50;

    public MediaRendererDevice() {
        super(new DeviceIdentity(new UDN("uuid:5f9ec1b3-ed59-49da-9e1b-3c2a7d0e4f10")),
                new DeviceDetails("Bedroom TV"),
                new UDAServiceType("AVTransport"), new UDAServiceType("RenderingControl"));
    }

    @Override
    public synchronized void invoke(ActionInvocation invocation) {
        final String action = invocation.getActionName();
        if ("SetAVTransportURI".equals(action)) {
            mUri = (String) invocation.getInput("CurrentURI");
            mTransportState = "STOPPED";
            mPositionMs = 0;
        } else if ("Play".equals(action)) {
            checkMedia();
            if (!isPlaying()) {
                mPlayingSinceMs = SystemClock.elapsedRealtime();
                mTransportState = "PLAYING";
            }
        } else if ("Pause".equals(action)) {
            if (!isPlaying()) {
                throw new IllegalStateException("Transition not available");
            }
            mPositionMs = getPositionMs();
            mTransportState = "PAUSED_PLAYBACK";
        } else if ("Stop".equals(action)) {
            checkMedia();
            mPositionMs = 0;
            mTransportState = "STOPPED";
        } else if ("Seek".equals(action)) {
            checkMedia();
            mPositionMs = ModelUtil.fromTimeString((String) invocation.getInput("Target")) * 1000;
            mPlayingSinceMs = SystemClock.elapsedRealtime();
        } else if ("GetPositionInfo".equals(action)) {
            invocation.setOutput("TrackURI", mUri);
            invocation.setOutput("TrackDuration", ModelUtil.toTimeString(0));
            invocation.setOutput("RelTime", ModelUtil.toTimeString(getPositionMs() / 1000));
        } else if ("GetTransportInfo".equals(action)) {
            invocation.setOutput("CurrentTransportState", mTransportState);
        } else if ("GetVolume".equals(action)) {
            invocation.setOutput("CurrentVolume", mVolume);
        } else if ("SetVolume".equals(action)) {
            final int volume = (Integer) invocation.getInput("DesiredVolume");
            if (volume < 0 || volume > 100) {
                throw new IllegalArgumentException("Argument Value Out of Range");
            }
            mVolume = volume;
        } else {
            super.invoke(invocation);
        }
    }

    private boolean isPlaying() {
        return "PLAYING".equals(mTransportState);
    }

    private void checkMedia() {
        if (mUri == null) {
            throw new IllegalStateException("Transition not available");
        }
    }

    private long getPositionMs() {
        return isPlaying() ? mPositionMs + SystemClock.elapsedRealtime() - mPlayingSinceMs : mPositionMs;
    }
}
