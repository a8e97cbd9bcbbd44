/*
 * Defines a playable stream by URL, quality, recordable flag and watch timeout, with PlayerStream
 * as the implementation. Builder is the outside route to PlayerStream's private quality and
 * timeout setters. Equality and hashing use only the URL, so two streams with the same URL but
 * different qualities compare equal.
 */
package com.calvezo.player.source;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Represents Media Stream.
 */
public interface Stream {

    /**
     * Supported protocols for playback.
     */
    enum StreamProtocol {
        HLS, RTSP, RTMP, HTTP, FILE, UNKNOWN
    }

    enum StreamQuality {
        LOW, HIGH, UNKNOWN;

        /**
         * Parses case-insensitively, and any failure falls back to UNKNOWN. For example, "high"
         * gives HIGH, "medium" gives UNKNOWN (IllegalArgumentException), and null gives UNKNOWN
         * (NullPointerException).
         */
        public static StreamQuality create(String quality) {
            StreamQuality result;
            try {
                // Locale.US keeps uppercasing independent of the device locale, so a locale such
                // as Turkish cannot alter the letter i.
                result = valueOf(quality.toUpperCase(Locale.US));
            } catch (Exception e) {
                result = UNKNOWN;
            }
            return result;
        }
    }

    Stream.StreamQuality getQuality();

    static class Builder {
        private final PlayerStream mStream;

        public Builder(String url) {
            // The URL is validated here, so an invalid URL fails when the Builder is created
            // rather than at build().
            mStream = new PlayerStream(url);
        }

        public Builder setQuality(StreamQuality quality) {
            mStream.setQuality(quality);
            return this;
        }

        public Builder setRecordable(boolean recordable) {
            mStream.setRecordable(recordable);
            return this;
        }

        public Builder setWatchTimeout(long timeout) {
            mStream.setWatchTimeout(timeout);
            return this;
        }

        /**
         * Returns the builder's single PlayerStream, so setters called after build still change
         * that stream.
         */
        public Stream build() {
            return mStream;
        }

    }

    boolean isRecordable();

    long getWatchTimeout();

    String getName();

    String getUrl();

    static class PlayerStream implements Stream {
        private String mName;
        private String mUrl;
        private Stream.StreamQuality mQuality;
        private boolean mRecordable;
        private long mWatchTimeout;

        public PlayerStream(String url) {
            this.mQuality = Stream.StreamQuality.UNKNOWN;
            // Long.MIN_VALUE is the value returned when no watch timeout was set.
            this.mWatchTimeout = Long.MIN_VALUE;
            // TextUtils.isEmpty treats both null and "" as empty, and either one throws.
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("Stream url null or empty!");
            } else {
                this.mName = "";
                this.mUrl = url;
                this.mRecordable = false;
                mWatchTimeout = Long.MIN_VALUE;
            }

        }

        @Override
        public StreamQuality getQuality() {
            return this.mQuality;
        }

        private void setQuality(Stream.StreamQuality quality) {
            this.mQuality = quality;
        }

        @Override
        public boolean isRecordable() {
            return this.mRecordable;
        }

        public void setRecordable(boolean recordable) {
            this.mRecordable = recordable;
        }

        @Override
        public long getWatchTimeout() {
            return mWatchTimeout;
        }

        private void setWatchTimeout(long timeout) {
            mWatchTimeout = timeout;
        }

        public void setName(String name) {
            this.mName = name;
        }

        @Override
        public String getName() {
            return this.mName;
        }

        @Override
        public String getUrl() {
            return this.mUrl;
        }

        @Override
        public boolean equals(Object o) {
            boolean result;
            if (this == o) {
                result = true;
            } else if (o != null && this.getClass() == o.getClass()) {
                Stream stream = (Stream) o;
                result = this.mUrl.equals(stream.getUrl());
            } else {
                result = false;
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Uses the URL, as equals does, so equal streams hash alike in lists and maps.
            return this.mUrl.hashCode();
        }

        @Override
        public String toString() {
            // The URL alone is printed, which is what the data sources' toString shows.
            return this.mUrl;
        }

    }
}
