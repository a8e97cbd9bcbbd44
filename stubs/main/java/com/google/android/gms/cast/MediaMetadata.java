// Stand-in for Google Play services' com.google.android.gms.cast.MediaMetadata: the descriptive
// data of a media item sent to a Cast receiver.
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public class MediaMetadata {
    public static final int MEDIA_TYPE_TV_SHOW = 2;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_ARTIST = "com.google.android.gms.cast.metadata.ARTIST";

    private final Bundle mValues = new Bundle();
    private final List<WebImage> mImages = new ArrayList<WebImage>();

    /**
     * The media type is ignored and not kept here, whereas the real class returns it from
     * getMediaType().
     */
    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
        mValues.putString(key, value);
    }

    public void addImage(WebImage image) {
        mImages.add(image);
    }
}
