/*
 * Holds the settings that data source implementations share: metadata, read-only custom vars, live
 * and UPnP flags, and a mutable start position and auto-play flag. Subclasses supply only
 * getStream, and toString relies on it too. A null metadata or custom var map is replaced with a
 * default at construction.
 */
package com.calvezo.player.source;

import com.calvezo.player.core.PlaybackTimeline;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract implementation of the {@link DataSource} with all necessary methods implemented.
 */
/*package*/ abstract class AbstractDataSource implements DataSource {
    private final Metadata mMetadata;
    private final Map<MetaKey, String> mCustomVars;
    private final boolean mIsLive;
    private final boolean mIsUpnpEnabled;
    private PlaybackTimeline mStartPosition;
    /**
     * Defaults to true and is not a constructor argument; it changes only through setAutoPlay.
     */
    private boolean mAutoPlay = true;

    public AbstractDataSource(Metadata metadata, Map<MetaKey, String> customVars,
                              boolean isLive, boolean isUpnpEnabled, PlaybackTimeline startPosition) {

        // initialize metadata
        if (metadata == null) {
            // The default built here has "Unknown" for each text field and an empty art URL.
            mMetadata = new Metadata.Builder().build();
        } else {
            mMetadata = metadata;
        }

        // initialize custom data
        if (customVars == null) {
            mCustomVars = Collections.unmodifiableMap(new HashMap<MetaKey, String>());
        } else {
            // unmodifiableMap wraps the given map as a read-only view, so later changes to that
            // map through other references stay visible here.
            mCustomVars = Collections.unmodifiableMap(customVars);
        }

        // set up settings
        mIsLive = isLive;
        mIsUpnpEnabled = isUpnpEnabled;
        // Not defaulted, unlike metadata, so getStartPosition can return null if null was passed.
        mStartPosition = startPosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Metadata getMetadata() {
        return mMetadata;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<MetaKey, String> getCustomVars() {
        return mCustomVars;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLive() {
        return mIsLive;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUpnpEnabled() {
        return mIsUpnpEnabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PlaybackTimeline getStartPosition() {
        return mStartPosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStartPosition(PlaybackTimeline startPosition) {
        mStartPosition = startPosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAutoPlay() {
        return mAutoPlay;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Prints the active stream's URL, which requires getStream to return a non-null stream.
        return getStream().getUrl();
    }
}
