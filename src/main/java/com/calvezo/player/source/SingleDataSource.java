/*
 * A data source with exactly one stream, fixed for its lifetime. All other settings come from
 * AbstractDataSource.
 */
package com.calvezo.player.source;

import com.calvezo.player.core.PlaybackTimeline;
import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * Single streamable source.
 * Definite {@link Stream}.
 *
  */
public final class SingleDataSource extends AbstractDataSource {
    private final Stream mStream;

    /*package*/ SingleDataSource(Metadata metadata, Map<MetaKey, String> customVars, boolean isLive,
                                 boolean isUpnpEnabled, PlaybackTimeline startPosition, Stream stream) {
        super(metadata, customVars, isLive, isUpnpEnabled, startPosition);

        // Checked after the superclass has stored its settings. A null stream throws
        // NullPointerException.
        Preconditions.checkNotNull(stream);
        mStream = stream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Stream getStream() {
        return mStream;
    }
}
