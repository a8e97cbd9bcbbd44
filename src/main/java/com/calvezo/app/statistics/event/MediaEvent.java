/*
 * Event types for the statistics listeners. MediaOpen is abstract, so only a concrete kind such as
 * ChannelOpen, which carries the channel and its info, can be posted.
 */
package com.calvezo.app.statistics.event;

import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.ChannelInfo;

/**
 * Media events posted on the default EventBus for the statistics listeners.
 */
public interface MediaEvent {

    /**
     * Posted right before a media item opens in the player.
     */
    abstract class MediaOpen implements MediaEvent {

        public static class ChannelOpen extends MediaOpen {
            private final Channel mChannel;
            private final ChannelInfo mChannelInfo;

            public ChannelOpen(Channel channel, ChannelInfo channelInfo) {
                // Both are stored as given; LastWatchedMediaInfoListener reads only the channel.
                mChannel = channel;
                mChannelInfo = channelInfo;
            }

            public Channel getChannel() {
                return mChannel;
            }

            public ChannelInfo getChannelInfo() {
                return mChannelInfo;
            }
        }
    }
}
