package com.calvezo.player.source;

import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.player.source.Stream.StreamQuality;
import com.calvezo.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Main builder to construct {@link DataSource}.
 * Create and return necessary type of the source based on added {@link Stream}.
 * By default source allows immutably add {@link StreamQuality} number of streams.
 * You can specify active stream with {@link #setActiveStream(StreamQuality)} or any basic stream
 * by {@link #setActiveStream(Stream)}.
 *
 */
public final class DataSourceBuilder {
    private static final String TAG = Log.makeLogTag(DataSourceBuilder.class);

    // stream configuration
    private final List<Stream> mStreamList;
    private Stream mActiveStream;
    private Stream.StreamQuality mActiveQuality;

    // playback configuration
    private boolean mIsUpnpEnabled;
    private PlaybackTimeline mStartPosition;

    // metadata
    private Metadata mMetadata;
    private boolean mIsLive;

    // miscellaneous
    private final Map<MetaKey, String> mCustomVars;
    /**
     * Boxed so that null means the mode is not decided yet. The first added stream fixes it, and
     * it never changes afterwards.
     */
    private Boolean mIsQualitySupport;

    public DataSourceBuilder() {
        mIsUpnpEnabled = true;
        mStartPosition = new PlaybackTimeline();
        mStreamList = new LinkedList<>();
        mCustomVars = new HashMap<>();
    }

    public DataSourceBuilder(Stream stream) {
        this();
        add(stream);
    }

    public DataSourceBuilder(Collection<? extends Stream> streams) {
        this();
        add(streams);
    }

    /**
     * Only the first call has any effect.
     */
    private void setQualitySupport(boolean isQualitySupport) {
        if (mIsQualitySupport == null) {
            mIsQualitySupport = isQualitySupport;
        }
    }

    /**
     * Metadata assigned to the stream.
     *
     * @param metadata set metadata for stream.
     * @return builder with metadata.
     */
    public DataSourceBuilder setMetadata(Metadata metadata) {
        mMetadata = metadata;
        return this;
    }

    /**
     * Any custom data assigned to the stream.
     *
     * @param key meta key.
     * @param value data.
     * @return builder with metadata.
     */
    public DataSourceBuilder putCustomVar(MetaKey key, String value) {
        mCustomVars.put(key, value);
        return this;
    }

    /**
     * Set true if stream is LIVE translation.
     *
     * @param isLive true if stream is LIVE.
     * @return builder with metadata.
     */
    public DataSourceBuilder setLive(boolean isLive) {
        mIsLive = isLive;
        return this;
    }

    /**
     * Set true if stream can be used for UPnP casting.
     *
     * @param isUpnpEnabled true if activeStream must applies upnp.
     * @return builder with metadata.
     */
    public DataSourceBuilder setUpnpEnabled(boolean isUpnpEnabled) {
        mIsUpnpEnabled = isUpnpEnabled;
        return this;
    }

    /**
     * Set start position for playback.
     * By default is zero.
     *
     * @param position start position for the new data source.
     * @return builder with metadata.
     */
    public DataSourceBuilder setStartPosition(PlaybackTimeline position) {
        mStartPosition = position;
        return this;
    }

    /**
     * Define a basic activeStream to be played.
     *
     * @param stream active activeStream.
     * @return builder with metadata.
     */
    public DataSourceBuilder setActiveStream(Stream stream) {
        mActiveStream = stream;
        return this;
    }

    /**
     * Set quality to be played.
     *
     * @param quality quality for activeStream.
     * @return builder with metadata.
     */
    public DataSourceBuilder setActiveStream(StreamQuality quality) {
        mActiveQuality = quality;
        return this;
    }

    /**
     * Adds list of the streams to the data source internal list.
     *
     * @param streams list of the streams.
     * @return builder with metadata.
     */
    public DataSourceBuilder add(Collection<? extends Stream> streams) {
        // Null elements are skipped. A null collection throws NullPointerException.
        for (final Stream s : streams) {
            if (s != null) {
                add(s);
            }
        }
        return this;
    }

    /**
     * Adds stream to the data source internal list.
     * In case the list is empty - stream is set by default as active.
     *
     * @param stream new stream.
     * @return builder with metadata.
     */
    public DataSourceBuilder add(Stream stream) {
        if (stream == null) {
            Log.w(TAG, "You cannot add null as stream!");
        } else {
            // The first stream decides the mode. A known quality starts quality mode; UNKNOWN
            // starts single mode.
            if (mStreamList.isEmpty()) {
                setQualitySupport(isQualityStream(stream));
            }

            // Duplicates are judged by equals(). For PlayerStream that compares URL only, so the
            // same URL with another quality is rejected.
            if (mStreamList.contains(stream)) {
                Log.w(TAG, "Stream: " + stream + " is already exists at the source.");
            } else if (mIsQualitySupport && isQualityStream(stream)) {
                addQualityStream(stream);
            } else if (!mIsQualitySupport && !isQualityStream(stream)) {
                addSingleStream(stream);
            } else {
                // A stream that does not match the mode is dropped with a warning, not thrown.
                Log.w(TAG, "Cannot mix quality and non-quality streams.");
            }
        }

        return this;
    }

    private boolean isQualityStream(Stream stream) {
        return stream != null && stream.getQuality() != StreamQuality.UNKNOWN;
    }

    private void addQualityStream(Stream stream) {
        // At most two quality streams, and the second must differ in quality from the first. For
        // example, LOW then HIGH keeps both, while LOW then LOW drops the second.
        if (mStreamList.size() > 1) {
            Log.w(TAG, "You cannot add more 2 quality streams!");
        } else {
            if (mStreamList.size() > 0) {
                StreamQuality firstQuality = mStreamList.get(0).getQuality();
                StreamQuality secondQuality = stream.getQuality();

                if (firstQuality == secondQuality) {
                    Log.w(TAG, "Quality: " + firstQuality + " is already added!");
                    return;
                }
            }
            Log.v(TAG, "Added quality stream: " + stream);
            mStreamList.add(stream);
        }
    }

    private void addSingleStream(Stream stream) {
        // Single mode keeps exactly one stream; later ones are dropped.
        if (mStreamList.size() > 0) {
            Log.w(TAG, "You cannot add more 1 basic stream!");
        } else {
            Log.v(TAG, "Added basic stream: " + stream);
            mStreamList.add(stream);
        }
    }

    /**
     * Priority: the requested quality in quality mode, then an explicitly set stream that was
     * added, then the first stream. Only build() calls this, and only with a non-empty list.
     */
    private Stream getActiveStream() {
        final Stream out;
        if (mActiveQuality != null && mIsQualitySupport) {
            out = getQualityStream();
        } else if (mActiveStream != null && mStreamList.contains(mActiveStream)) {
            out = mActiveStream;
        } else {
            Log.v(TAG, "First stream selected as active.");
            out = mStreamList.get(0);
        }
        return out;
    }

    private Stream getQualityStream() {
        for (final Stream s : mStreamList) {
            if (mActiveQuality == s.getQuality()) {
                Log.v(TAG, "Quality selected: " + mActiveQuality);
                return s;
            }
        }
        Log.v(TAG, "Quality not found: set active stream as first added!");
        // An unmatched quality falls back to the first added stream rather than failing.
        return mStreamList.get(0);
    }

    /**
     * Construct source from added streams.
     *
     * @return source with list of the streams.
     */
    public DataSource build() {
        if (mStreamList.isEmpty()) {
            throw new IllegalArgumentException("You cannot create empty data source.");
        } else {
            // A single quality stream still yields a SingleDataSource. The builder's own list and
            // custom vars map are handed over without copying, so adding to this builder after
            // build() shows up in the built source.
            return mIsQualitySupport && mStreamList.size() > 1 ?
                    new QualityDataSource(mMetadata, mCustomVars, mIsLive, mIsUpnpEnabled, mStartPosition, mStreamList, getActiveStream()) :
                    new SingleDataSource(mMetadata, mCustomVars, mIsLive, mIsUpnpEnabled, mStartPosition, getActiveStream());
        }
    }
}
