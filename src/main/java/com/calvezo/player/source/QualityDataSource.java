package com.calvezo.player.source;

import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.player.source.Stream.StreamQuality;
import com.calvezo.util.Log;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

/**
 * Multi stream with different quality of the same source.
 * Support fetching list of the streams that are available.
 * Active {@link Stream} with selected {@link StreamQuality} will be returned
 * with {@link #getStream()}.
 *
 */
public final class QualityDataSource extends AbstractDataSource {

    private static final String TAG = Log.makeLogTag(QualityDataSource.class);

    // stream configuration
    private final List<Stream> mStreamList;
    private Stream mActiveStream;

    /*package*/ QualityDataSource(Metadata metadata, Map<MetaKey, String> customVars, boolean isLive,
                                  boolean isUpnpEnabled, PlaybackTimeline startPosition,
                                  List<Stream> streamList, Stream active) {
        super(metadata, customVars, isLive, isUpnpEnabled, startPosition);

        // The list must be non-empty. It is kept as given, not copied.
        Preconditions.checkNotNull(streamList);
        Preconditions.checkArgument(!streamList.isEmpty());
        mStreamList = streamList;
        mActiveStream = active;

        // A null active stream falls back to the first stream in the list.
        if (mActiveStream == null) {
            mActiveStream = mStreamList.get(0);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Stream getStream() {
        return mActiveStream;
    }

    /**
     * Retrieve full list of the streams with their quality.
     *
     * @return full list with quality.
     */
    public List<Stream> getStreamList() {
        // Returns the stored list itself, so changes to it affect later quality lookups.
        return mStreamList;
    }

    /**
     * Select quality for played stream.
     * Requested quality must be one of the available qualities - otherwise active stream is not changed.
     *
     * @param quality new requested quality.
     * @return selected stream.
     */
    public Stream setQuality(StreamQuality quality) {
        return setActiveStream(quality);
    }

    /**
     * Never returns null. A null quality, UNKNOWN, the current quality, or a quality not in the
     * list all leave the active stream unchanged and return it.
     */
    private Stream setActiveStream(StreamQuality quality) {
        final Stream out;
        if (quality == null) {
            Log.w(TAG, "Quality is not defined.");
            out = mActiveStream;
        } else if (quality == StreamQuality.UNKNOWN) {
            Log.w(TAG, "Cannot switch quality to unknown quality");
            out = mActiveStream;
        } else {
            final StreamQuality currentQuality = mActiveStream.getQuality();
            if (currentQuality != quality) {
                Stream newStream = null;
                // The first stream in list order with the requested quality wins.
                for (final Stream s : mStreamList) {
                    if (s.getQuality() == quality) {
                        newStream = s;
                        break;
                    }
                }
                if (newStream != null) {
                    mActiveStream = newStream;
                    out = mActiveStream;
                    Log.i(TAG, "Quality selected to: " + quality +  ", with stream: " + newStream);
                } else {
                    out = mActiveStream;
                    Log.w(TAG, "Request quality not found!");
                }
            } else {
                Log.w(TAG, "This quality already selected, skip...");
                out = mActiveStream;
            }
        }
        return out;
    }
}
