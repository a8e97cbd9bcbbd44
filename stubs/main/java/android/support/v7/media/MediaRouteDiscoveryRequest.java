// Stand-in for android.support.v7.media.MediaRouteDiscoveryRequest (support mediarouter-v7, not
// served): what the router asks providers to discover.
package android.support.v7.media;

public final class MediaRouteDiscoveryRequest {
    private final MediaRouteSelector mSelector;
    private final boolean mActiveScan;

    /**
     * Takes a null selector, unlike the library, which throws IllegalArgumentException.
     */
    public MediaRouteDiscoveryRequest(MediaRouteSelector selector, boolean activeScan) {
        mSelector = selector;
        mActiveScan = activeScan;
    }

    public MediaRouteSelector getSelector() {
        return mSelector;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaRouteDiscoveryRequest
                && ((MediaRouteDiscoveryRequest) o).mSelector.equals(mSelector)
                && ((MediaRouteDiscoveryRequest) o).mActiveScan == mActiveScan;
    }

    @Override
    public int hashCode() {
        return mSelector.hashCode() ^ (mActiveScan ? 1 : 0);
    }
}
