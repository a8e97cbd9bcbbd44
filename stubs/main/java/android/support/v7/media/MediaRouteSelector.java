// Stand-in for android.support.v7.media.MediaRouteSelector (support mediarouter-v7, not served):
// a set of control categories a route must support one of.
package android.support.v7.media;

import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class MediaRouteSelector {
    public static final MediaRouteSelector EMPTY = new Builder().build();

    private final List<String> mControlCategories;

    private MediaRouteSelector(Set<String> categories) {
        mControlCategories = Collections.unmodifiableList(new ArrayList<>(categories));
    }

    public List<String> getControlCategories() {
        return mControlCategories;
    }

    public boolean isEmpty() {
        return mControlCategories.isEmpty();
    }

    /**
     * True if one of the filters names one of this selector's categories.
     */
    public boolean matchesControlFilters(List<IntentFilter> filters) {
        if (filters != null) {
            for (IntentFilter filter : filters) {
                for (String category : mControlCategories) {
                    // A null entry in filters throws NullPointerException here, where the library
                    // skips it.
                    if (filter.hasCategory(category)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaRouteSelector
                && ((MediaRouteSelector) o).mControlCategories.equals(mControlCategories);
    }

    @Override
    public int hashCode() {
        return mControlCategories.hashCode();
    }

    @Override
    public String toString() {
        return "MediaRouteSelector" + mControlCategories;
    }

    public static final class Builder {
        private final Set<String> mCategories = new LinkedHashSet<>();

        /**
         * Adds a null category, which the library rejects with IllegalArgumentException.
         */
        public Builder addControlCategory(String category) {
            mCategories.add(category);
            return this;
        }

        public Builder addSelector(MediaRouteSelector selector) {
            mCategories.addAll(selector.mControlCategories);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(mCategories);
        }
    }
}
