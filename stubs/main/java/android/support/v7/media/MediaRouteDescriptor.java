// Stand-in for android.support.v7.media.MediaRouteDescriptor (support mediarouter-v7, not served):
// what a provider publishes about one route.
package android.support.v7.media;

import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class MediaRouteDescriptor {
    final String mId;
    final String mName;
    final List<IntentFilter> mControlFilters = new ArrayList<>();
    int mPlaybackType = MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE;
    int mVolumeHandling = MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED;
    int mVolume;
    int mVolumeMax;
    Bundle mExtras;

    private MediaRouteDescriptor(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public static final class Builder {
        private final MediaRouteDescriptor mDescriptor;

        public Builder(String id, String name) {
            mDescriptor = new MediaRouteDescriptor(id, name);
        }

        /**
         * Drops the description, so no descriptor carries one; the library builder stores it.
         */
        public Builder setDescription(String description) {
            return this;
        }

        public Builder addControlFilter(IntentFilter filter) {
            mDescriptor.mControlFilters.add(filter);
            return this;
        }

        public Builder addControlFilters(Collection<IntentFilter> filters) {
            mDescriptor.mControlFilters.addAll(filters);
            return this;
        }

        public Builder setPlaybackType(int playbackType) {
            mDescriptor.mPlaybackType = playbackType;
            return this;
        }

        public Builder setVolumeHandling(int volumeHandling) {
            mDescriptor.mVolumeHandling = volumeHandling;
            return this;
        }

        public Builder setVolume(int volume) {
            mDescriptor.mVolume = volume;
            return this;
        }

        public Builder setVolumeMax(int volumeMax) {
            mDescriptor.mVolumeMax = volumeMax;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mDescriptor.mExtras = extras;
            return this;
        }

        public MediaRouteDescriptor build() {
            return mDescriptor;
        }
    }
}
