/*
 * Routes activity key events into the fragment tree and looks up fragments by type. Dispatch walks
 * depth first: each added fragment is asked, then its child fragments, before the next sibling,
 * and the first true stops the walk and is returned to the activity. Lookups read only the given
 * manager, not the child managers.
 */
package com.calvezo.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Key dispatch to fragments and fragment lookups.
 */
public final class FragmentUtils {

    /**
     * A fragment that wants the activity's key events (both key down and key up).
     */
    public interface FragmentKeyPress {
        boolean onKeyPress(int keyCode, KeyEvent event);
    }

    /**
     * A fragment that wants the activity's long key presses.
     */
    public interface FragmentKeyLongPress {
        boolean onKeyLongPress(int keyCode, KeyEvent event);
    }

    private FragmentUtils() {
    }

    /**
     * Offers the key to every added fragment, child fragments included, until one consumes it.
     */
    public static boolean onKeyPress(final FragmentManager manager, final int keyCode, final KeyEvent event) {
        // Example: with fragments A (which has child A1) and B, the order is A, A1, B.
        for (Fragment fragment : getAddedFragments(manager)) {
            // A fragment without the interface is skipped, but its children are still searched.
            if (fragment instanceof FragmentKeyPress && ((FragmentKeyPress) fragment).onKeyPress(keyCode, event)) {
                return true;
            }
            if (onKeyPress(fragment.getChildFragmentManager(), keyCode, event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offers the long press to every added fragment, child fragments included, until one consumes it.
     */
    public static boolean onKeyLongPress(final FragmentManager manager, final int keyCode, final KeyEvent event) {
        for (Fragment fragment : getAddedFragments(manager)) {
            if (fragment instanceof FragmentKeyLongPress
                    && ((FragmentKeyLongPress) fragment).onKeyLongPress(keyCode, event)) {
                return true;
            }
            // The same walk as onKeyPress, for long presses.
            if (onKeyLongPress(fragment.getChildFragmentManager(), keyCode, event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The added fragments of the manager that are instances of the class.
     */
    public static <T> List<T> getFilteredFragments(final FragmentManager manager, final Class<T> cls) {
        final List<T> result = new ArrayList<>();
        for (Fragment fragment : getAddedFragments(manager)) {
            if (cls.isInstance(fragment)) {
                result.add(cls.cast(fragment));
            }
        }
        return result;
    }

    private static List<Fragment> getAddedFragments(final FragmentManager manager) {
        final List<Fragment> result = new ArrayList<>();
        // A null manager or a null list yields an empty list, so callers can loop without checks.
        final List<Fragment> fragments = manager == null ? null : manager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                // Null entries and fragments not currently added are left out.
                if (fragment != null && fragment.isAdded()) {
                    result.add(fragment);
                }
            }
        }
        return result;
    }
}
