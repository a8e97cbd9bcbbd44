// Stand-in for Google Play services' com.google.android.gms.cast.CastMediaControlIntent: the media
// route control categories of Cast receiver applications.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    /** Every Cast category starts with this. */
    static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    /**
     * @return the category of the routes that can play media with the given receiver application
     */
    public static String categoryForRemotePlayback(String applicationId) {
        // A null application id is not rejected here, whereas Play services throws
        // IllegalArgumentException.
        return CATEGORY_CAST + "_REMOTE_PLAYBACK/" + applicationId;
    }
}
