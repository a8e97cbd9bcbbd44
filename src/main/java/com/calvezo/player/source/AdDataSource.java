/*
 * A standalone data source for a single ad stream with fixed answers: never live, UPnP always
 * allowed, empty metadata and custom vars. Only the start position and the auto-play flag can
 * change.
 */
package com.calvezo.player.source;

import com.calvezo.player.core.PlaybackTimeline;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AdDataSource implements DataSource {
    private final Stream mStream;
    private PlaybackTimeline mStartPosition;
    private boolean mAutoPlay;

    public AdDataSource(Stream stream) {
        // A null stream throws NullPointerException before any field is set.
        Preconditions.checkNotNull(stream);
        // Starts from a new PlaybackTimeline with auto-play on, matching the defaults the builder
        // uses.
        mStartPosition = new PlaybackTimeline();
        mAutoPlay = true;
        mStream = stream;
    }

    public AdDataSource(String stream) {
        // Wraps the URL in a PlayerStream, which throws IllegalArgumentException for a null or
        // empty URL.
        this(new Stream.PlayerStream(stream));
    }

    @Override
    public Stream getStream() {
        return mStream;
    }

    @Override
    public PlaybackTimeline getStartPosition() {
        return mStartPosition;
    }

    @Override
    public void setStartPosition(PlaybackTimeline startPosition) {
        mStartPosition = startPosition;
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    @Override
    public boolean isAutoPlay() {
        return mAutoPlay;
    }

    @Override
    public Metadata getMetadata() {
        // Builds a fresh empty Metadata on each call, so two calls never return the same instance.
        return new Metadata.Builder().build();
    }

    @Override
    public Map<MetaKey, String> getCustomVars() {
        return Collections.unmodifiableMap(new HashMap<MetaKey, String>());
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public boolean isUpnpEnabled() {
        return true;
    }

    @Override
    public String toString() {
        // For a PlayerStream this is the URL.
        return mStream.toString();
    }
}
