// Stand-in for android.support.v7.media.MediaControlIntent (support mediarouter-v7, not served):
// the route control categories the app names.
package android.support.v7.media;

/**
 * Only live categories here; the library defines more.
 */
public final class MediaControlIntent {
    public static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
    public static final String CATEGORY_LIVE_VIDEO = "android.media.intent.category.LIVE_VIDEO";

    private MediaControlIntent() {
    }
}
