/*
 * Groups one single-method callback interface per event class. Each method is named
 * onEventMainThread, which greenrobot EventBus uses to hand the event to the subscriber on the
 * main thread.
 */
package com.calvezo.player.controller.overlay.event;

public interface OverlayControllerEventListener {
    interface LayerChanged {
        void onEventMainThread(OverlayControllerEvent.LayerChanged event);
    }

    /**
     * A subscriber implements only the interfaces for the events it handles.
     */
    interface Close {
        void onEventMainThread(OverlayControllerEvent.Close event);
    }

    interface FullscreenChanged {
        void onEventMainThread(OverlayControllerEvent.FullscreenChanged event);
    }

    interface RecordStart {
        void onEventMainThread(OverlayControllerEvent.RecordStart event);
    }

    interface RecordStop {
        void onEventMainThread(OverlayControllerEvent.RecordStop event);
    }

    interface QualityChanged {
        void onEventMainThread(OverlayControllerEvent.QualityChanged event);
    }
}
