/*
 * Declares one single-method subscriber interface per PlayerEvent class, so a class opts into
 * exactly the events it handles by implementing the matching interfaces and registering on the
 * EventBus. Method names follow the greenrobot EventBus convention: onEventMainThread handlers are
 * delivered on the main thread.
 */
package com.calvezo.player.core.event;

public interface PlayerEventListener {

    interface Open {
        void onEventMainThread(PlayerEvent.Open event);
    }

    interface Close {
        void onEventMainThread(PlayerEvent.Close event);
    }

    interface DataSourceChanged {
        void onEventMainThread(PlayerEvent.DataSourceChanged event);
    }

    interface TimelineReceived {
        void onEventMainThread(PlayerEvent.TimelineReceived event);
    }

    interface TimelineChanged {
        void onEventMainThread(PlayerEvent.TimelineChanged event);
    }

    interface Complete {
        void onEventMainThread(PlayerEvent.Complete event);
    }

    interface Error {
        void onEventMainThread(PlayerEvent.Error event);
    }

    interface VideoSizeChanged {
        void onEventMainThread(PlayerEvent.VideoSizeChanged event);
    }

    interface BufferingStart {
        void onEventMainThread(PlayerEvent.BufferingStart event);
    }

    interface BufferingEnd {
        void onEventMainThread(PlayerEvent.BufferingEnd event);
    }

    interface StateChanged {
        void onEventMainThread(PlayerEvent.StateChanged event);
    }

    /**
     * The surface interfaces use onEvent, which greenrobot EventBus delivers on the thread that
     * posted; PlayerSurfaceView posts these from its SurfaceHolder callbacks.
     */
    interface SurfaceCreated {
        void onEvent(PlayerEvent.SurfaceCreated event);
    }

    interface SurfaceDestroyed {
        void onEvent(PlayerEvent.SurfaceDestroyed event);
    }

    interface SurfaceChanged {
        void onEvent(PlayerEvent.SurfaceChanged event);
    }
}
