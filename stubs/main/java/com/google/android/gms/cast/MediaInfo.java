// Stand-in for Google Play services' com.google.android.gms.cast.MediaInfo: the media item a Cast
// receiver loads (its content id is the URL).
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String mContentId;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    public String getContentId() {
        return mContentId;
    }

    public static final class Builder {
        private final MediaInfo mInfo;

        public Builder(String contentId) {
            if (contentId == null || contentId.isEmpty()) {
                throw new IllegalArgumentException("content ID cannot be empty");
            }
            mInfo = new MediaInfo(contentId);
        }

        /**
         * Stream type, content type and metadata are dropped here, whereas the real builder keeps
         * them in the MediaInfo.
         */
        public Builder setStreamType(int streamType) {
            return this;
        }

        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            return this;
        }

        public MediaInfo build() {
            return mInfo;
        }
    }
}
