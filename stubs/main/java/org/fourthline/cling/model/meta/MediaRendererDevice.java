/*
 * Stand-in for a UPnP media renderer on the network (a TV): it plays the URI it is given on a TvScreen (a muted
 * platform MediaPlayer), so that the track duration, the position and the end are those of the stream, keeps its
 * transport state and its volume, and answers the AVTransport and RenderingControl actions on them. A URI it
 * cannot load fails SetAVTransportURI; at the end of the stream, or on an error in it, it stops. It runs on the
 * main thread, where the control point's actions and the screen's callbacks come.
 */
package org.fourthline.cling.model.meta;

import com.calvezo.host.TvScreen;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.model.types.UDN;

public class MediaRendererDevice extends Device {

    private final TvScreen.Listener mScreenListener = new TvScreen.Listener() {
        @Override
        public void onCompletion() {
            mTransportState = "STOPPED";
        }
    };

    private String mTransportState = "NO_MEDIA_PRESENT";
    private String mUri;
    private TvScreen mScreen;
    private int mVolume = 50;

    public MediaRendererDevice() {
        super(new DeviceIdentity(new UDN("uuid:5f9ec1b3-ed59-49da-9e1b-3c2a7d0e4f10")),
                new DeviceDetails("Bedroom TV"),
                new UDAServiceType("AVTransport"), new UDAServiceType("RenderingControl"));
    }

    @Override
    public void invoke(ActionInvocation invocation) {
        // InstanceID, and Channel for the volume actions, are never read, so every instance and
        // channel share one transport state and one volume.
        final String action = invocation.getActionName();
        if ("SetAVTransportURI".equals(action)) {
            load((String) invocation.getInput("CurrentURI"));
        } else if ("Play".equals(action)) {
            checkMedia();
            if (!isPlaying()) {
                mScreen.play();
                mTransportState = "PLAYING";
            }
        } else if ("Pause".equals(action)) {
            if (!isPlaying()) {
                throw new IllegalStateException("Transition not available");
            }
            mScreen.pause();
            mTransportState = "PAUSED_PLAYBACK";
        } else if ("Stop".equals(action)) {
            checkMedia();
            mScreen.pause();
            mScreen.seekTo(0);
            mTransportState = "STOPPED";
        } else if ("Seek".equals(action)) {
            checkMedia();
            // Only Target is read, always as H:MM:SS; the Unit argument of a UPnP Seek, such as
            // REL_TIME or TRACK_NR, is ignored.
            mScreen.seekTo(ModelUtil.fromTimeString((String) invocation.getInput("Target")) * 1000);
        } else if ("GetPositionInfo".equals(action)) {
            invocation.setOutput("TrackURI", mUri);
            invocation.setOutput("TrackDuration",
                    ModelUtil.toTimeString(mScreen == null ? 0 : mScreen.getDuration() / 1000));
            invocation.setOutput("RelTime", ModelUtil.toTimeString(mScreen == null ? 0 : mScreen.getPosition() / 1000));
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

    /**
     * Drops the media it has and loads the URI, stopped at its start.
     */
    private void load(String uri) {
        if (mScreen != null) {
            mScreen.release();
            mScreen = null;
        }
        mUri = null;
        mTransportState = "NO_MEDIA_PRESENT";
        final TvScreen screen = new TvScreen(mScreenListener);
        try {
            screen.load(uri);
        } catch (Exception e) {
            screen.release();
            throw new IllegalArgumentException("Resource not found");
        }
        mScreen = screen;
        mUri = uri;
        mTransportState = "STOPPED";
    }

    private boolean isPlaying() {
        return "PLAYING".equals(mTransportState);
    }

    private void checkMedia() {
        if (mUri == null) {
            throw new IllegalStateException("Transition not available");
        }
    }
}
