package com.calvezo.player.source;

import com.calvezo.player.core.PlaybackTimeline;

import java.util.Map;

/**
 * Main interface to read play-able streams.
 * All streams should be wrapped into this source with corresponding settings.
 * Also all source data can be assigned at any place of data orchestration logic for
 * player and underlying representation: statistics, upnp and etc.
 *
 */
public interface DataSource {

    /**
     * Main stream that should be played by player.
     *
     * @return active stream
     */
    Stream getStream();

    /**
     * Start position of playback.
     *
     * @return start position.
     */
    PlaybackTimeline getStartPosition();

    /**
     * Start position for playback.
     *
     * @param position start position.
     */
    void setStartPosition(PlaybackTimeline position);

    /**
     * Auto play parameter. Default is true.
     *
     * @param autoPlay true to autoplay activeStream.
     */
    void setAutoPlay(boolean autoPlay);

    /**
     * Auto play parameter. Default is true.
     *
     * @return true if the activeStream can be start playing right after create.
     */
    boolean isAutoPlay();

    /**
     * Metadata assigned with stream.
     *
     * @return data that describes stream.
     */
    Metadata getMetadata();

    /**
     * Any custom data assigned to the stream.
     *
     * @return custom vars for stream.
     */
    Map<MetaKey, String> getCustomVars();

    /**
     * Determines if stream is live.
     *
     * @return true if stream is live.
     */
    boolean isLive();

    /**
     * Is UPnP allowed for stream.
     *
     * @return true if upps can be applied to stream
     */
    boolean isUpnpEnabled();
}
