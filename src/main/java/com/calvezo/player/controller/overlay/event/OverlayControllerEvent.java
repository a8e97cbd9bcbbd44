/*
 * Immutable event objects that overlay code posts on an EventBus, each matched by a listener
 * interface of the same name. Each event fixes its payload when it is built, and none exposes a
 * setter. LayerChanged, FullscreenChanged and QualityChanged carry a value passed in by the
 * sender. Close carries nothing. RecordStart and RecordStop stamp the current time themselves.
 */
package com.calvezo.player.controller.overlay.event;

import com.calvezo.player.controller.overlay.OverlayController;
import com.calvezo.player.source.Stream;

public interface OverlayControllerEvent {
    final class LayerChanged {
        private final OverlayController.Layer mLayer;

        public LayerChanged(OverlayController.Layer layer) {
            mLayer = layer;
        }

        public OverlayController.Layer getLayer() {
            return mLayer;
        }
    }

    /**
     * Carries no data, so subscribers react to its type alone.
     */
    final class Close {}

    final class FullscreenChanged {
        private final boolean mIsFullscreen;

        public FullscreenChanged(boolean isFullscreen) {
            mIsFullscreen = isFullscreen;
        }

        public boolean isFullscreen() {
            return mIsFullscreen;
        }
    }

    final class RecordStart {
        private final long mStartTime;

        /**
         * The time is read from System.currentTimeMillis when the event is constructed, so it
         * marks when the sender built the event, not when a subscriber receives it.
         */
        public RecordStart() {
            mStartTime = System.currentTimeMillis();
        }

        public long getStartTime() {
            return mStartTime;
        }
    }

    final class RecordStop {
        private final long mStopTime;

        public RecordStop() {
            mStopTime = System.currentTimeMillis();
        }

        public long getStopTime() {
            return mStopTime;
        }
    }

    final class QualityChanged {
        private final Stream.StreamQuality mQuality;

        public QualityChanged(Stream.StreamQuality quality) {
            mQuality = quality;
        }

        public Stream.StreamQuality getQuality() {
            return mQuality;
        }
    }
}
