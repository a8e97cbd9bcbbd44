/*
 * Declares one callback interface per controller event type, each with a single onEventMainThread
 * method taking the matching ControllerEvent payload, so a class implements only the events it
 * handles.
 */
package com.calvezo.player.controller.event;

public interface ControllerEventListener {
    interface ZoomAction {
        void onEventMainThread(ControllerEvent.ZoomAction event);
    }
    interface WindowFocusChanged {
        void onEventMainThread(ControllerEvent.WindowFocusChanged event);
    }
    interface LongPress {
        void onEventMainThread(ControllerEvent.LongPress event);
    }
    interface DoubleTap {
        void onEventMainThread(ControllerEvent.DoubleTap event);
    }
    interface Tap {
        void onEventMainThread(ControllerEvent.Tap event);
    }
}
