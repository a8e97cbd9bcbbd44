package com.calvezo.showcaseview;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.jalnovia.showcaseview.targetitem.ViewTarget;
import com.jalnovia.showcaseview.view.OnShowcaseEventListener;
import com.jalnovia.showcaseview.view.ShowcaseOptions;
import com.jalnovia.showcaseview.view.ShowcaseView;
import com.calvezo.oneshot.OneShotExecutor;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Process-wide queue of showcase overlays. Only the head of the queue is exposed at a time; the
 * rest wait until it has hidden.
 */
public final class ShowcaseManager {
    private static final String TAG = ShowcaseManager.class.getName();

    /**
     * Pass this as title or details to use an empty string instead of loading a resource.
     */
    public static final int EMPTY_STRING_ID = -1;

    /**
     * Double-checked locking for thread-safe singleton
     */
    private static volatile ShowcaseManager mInstance = null;

    /**
     * Copying the field into a local variable means the fast path reads the volatile field only
     * once.
     */
    public static ShowcaseManager getInstance() {
        ShowcaseManager result = mInstance;
        if (result == null) {
            synchronized (ShowcaseManager.class) {
                result = mInstance;
                if (result == null) {
                    mInstance = result = new ShowcaseManager();
                }
            }
        }
        return result;
    }

    private final ArrayList<ShowcaseView> mShowcases = Lists.newArrayList();
    /**
     * Volatile because isShowing() reads it without holding the lock.
     */
    private volatile boolean mExpositionBusy;

    private ShowcaseManager() {
    }

    /**
     * Try to show specified view as a showcase one. Showcases are queued and
     * shown one at a time.
     *
     * @param showcaseId
     *            a unique ID for showcase
     * @param targetView
     *            a View around which to draw an overlay
     * @param activity
     *            an Activity in which to insert the overlay
     * @param title
     *            string resource ID of the title, or EMPTY_STRING_ID
     * @param details
     *            string resource ID of the details text, or EMPTY_STRING_ID
     */
    public void show(int showcaseId, View targetView, Activity activity, int title, int details) {
        show(showcaseId, targetView, activity, title, details, null, null);
    }

    /**
     * Try to show specified view as a showcase one. Showcases are queued and
     * shown one at a time.
     *
     * @param showcaseId
     *            a unique ID for showcase
     * @param targetView
     *            a View around which to draw an overlay
     * @param activity
     *            an Activity in which to insert the overlay
     * @param title
     *            string resource ID of the title, or EMPTY_STRING_ID
     * @param details
     *            string resource ID of the details text, or EMPTY_STRING_ID
     * @param eventListener
     *            {@link com.jalnovia.showcaseview.view.OnShowcaseEventListener} will pass events to this listener.
     */
    public void show(int showcaseId, View targetView, Activity activity, int title, int details, OnShowcaseEventListener eventListener) {
        show(showcaseId, targetView, activity, title, details, null, eventListener);
    }

    public void show(int showcaseId, View targetView, Activity activity, int title, int details, ShowcaseOptions options) {
        show(showcaseId, targetView, activity, title , details, options, null);
    }

    public synchronized void show(int showcaseId,
                                  View targetView,
                                  Activity activity,
                                  int title,
                                  int details,
                                  ShowcaseOptions options,
                                  OnShowcaseEventListener eventListener)
    {
        Preconditions.checkNotNull(targetView, "Specified view may not be null!");
        Preconditions.checkNotNull(activity, "Specified activity may not be null!");
        // Queue lookups use the ID stored in the options, so a different ID passed alongside would
        // make lookups miss.
        if (options != null && showcaseId != options.getShowcaseId()) {
            throw new IllegalArgumentException("Specified showcase ID doesn't match one in showcase options!");
        }
        enqueueShowcaseExposure(showcaseId, targetView, activity, title, details, options, eventListener);
    }

    private void enqueueShowcaseExposure(int showcaseId, View targetView, Activity activity, int title, int details, ShowcaseOptions options, OnShowcaseEventListener eventListener) {
        // A request with an ID already queued is dropped, along with its target, texts and
        // listener; the queue is only re-checked.
        ShowcaseView existingShowcase = getShowcaseById(showcaseId);
        if (existingShowcase != null) {
            Log.d(TAG, String.format("Showcase with ID %s is already pending, processing queued showcases...", showcaseId));
            exposeNextShowcase();
        } else {
            ShowcaseOptions showcaseOptions;
            if (options == null) {
                showcaseOptions = getDefaultOptions(showcaseId);
            } else {
                showcaseOptions = options;
            }
            // shot type 1: the showcase is shown only once
            if (showcaseOptions.getShotType() == 1) {
                OneShotExecutor oneShotExecutor = new OneShotExecutor(activity);
                if (oneShotExecutor.hasShot(null, String.valueOf(showcaseId))) {
                    mShowcases.remove(getShowcaseById(showcaseId));
                    Log.d(TAG, String.format("Showcase with ID %s has already shot, checking queued showcases...", showcaseId));
                    exposeNextShowcase();
                    return;
                }
            }
            // The manager calls show() on this view only once it reaches the head of the queue and
            // nothing else is exposed.
            ShowcaseView showcaseView = ShowcaseView.insertShowcaseView(
                    new ViewTarget(targetView),
                    activity,
                    getStringById(activity, title),
                    getStringById(activity, details),
                    showcaseOptions);
            showcaseView.setOnShowcaseEventListener(wrapShowcaseEventListener(eventListener));
            mShowcases.add(showcaseView);
            exposeNextShowcase();
        }
    }

    private OnShowcaseEventListener wrapShowcaseEventListener(final OnShowcaseEventListener listener) {
        return new OnShowcaseEventListener() {
            @Override
            public void onShowcaseViewHide(ShowcaseView showcaseView) {
                if (listener != null) {
                    listener.onShowcaseViewHide(showcaseView);
                }
            }

            @Override
            public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                // The queue entry and the busy flag are cleared before exposing the next showcase,
                // otherwise exposeNextShowcase() would see busy and return. The caller's listener
                // runs after the next showcase may already have been shown.
                mShowcases.remove(showcaseView);
                mExpositionBusy = false;
                Log.d(TAG, String.format("Showcase with ID %s was hidden, checking queued ones...", showcaseView.getConfigOptions().getShowcaseId()));
                exposeNextShowcase();
                if (listener != null) {
                    listener.onShowcaseViewDidHide(showcaseView);
                }
            }

            @Override
            public void onShowcaseViewShow(ShowcaseView showcaseView) {
                if (listener != null) {
                    listener.onShowcaseViewShow(showcaseView);
                }
            }
        };
    }

    private void exposeNextShowcase() {
        // Queued showcases wait here; the did-hide callback of the exposed one resumes the queue.
        if (isExpositionBusy()) {
            Log.d(TAG, "Exposition is busy at the moment, ignoring the call...");
            return;
        }
        Iterator<ShowcaseView> iterator = mShowcases.iterator();
        if (iterator.hasNext()) {
            ShowcaseView showcaseView = iterator.next();
            // Heads that report not actual are dropped one after another until an actual one is
            // found or the queue is empty.
            if (!showcaseView.isActual()) {
                mShowcases.remove(showcaseView);
                Log.d(TAG, String.format("Showcase with ID %s is not actual anymore, checking queued ones...", showcaseView.getConfigOptions().getShowcaseId()));
                exposeNextShowcase();
                return;
            }
            mExpositionBusy = true;
            Log.d(TAG, String.format("Showing showcase with ID %s", showcaseView.getConfigOptions().getShowcaseId()));
            showcaseView.show();
        } else {
            Log.d(TAG, "No queued showcases left!");
        }
    }

    private ShowcaseView getShowcaseById(final int id) {
        Optional<ShowcaseView> showcaseView = FluentIterable.from(mShowcases)
                .firstMatch(new Predicate<ShowcaseView>() {
                    @Override
                    public boolean apply(ShowcaseView input) {
                        // Null entries are skipped, and the first match in queue order wins.
                        return input != null && input.getConfigOptions().getShowcaseId() == id;
                    }
                });
        return showcaseView.orNull();
    }

    private boolean isExpositionBusy() {
        return mExpositionBusy;
    }

    /**
     * Converts string ID to string resource
     *
     * @param activity to get string from
     * @param id id which will be converted to string resource
     * @return string value or empty string if ID equals EMPTY_STRING_ID constant
     */
    private String getStringById(Activity activity, int id) {
        return id == EMPTY_STRING_ID ? "" : activity.getString(id);
    }

    /**
     * Checks whether showcase with specified ID is the one currently shown
     *
     * @param showcaseId
     *            a unique ID for showcase to check it's state
     * @return true if exposition is busy and the showcase is first in the queue, false otherwise
     */
    public boolean isShowing(final int showcaseId) {
        if (!isExpositionBusy()) {
            return false;
        }
        ShowcaseView showcase = getShowcaseById(showcaseId);
        // While busy, the exposed showcase stays at index 0 until its did-hide callback removes
        // it.
        return showcase != null && mShowcases.indexOf(showcase) == 0;
    }

    /**
     * Hides first showcase with specified ID
     *
     * @param showcaseId
     *            a unique ID for showcase
     */
    public synchronized void hide(final int showcaseId) {
        // This only starts the hide; the removal from the queue and the exposure of the next
        // showcase happen in the wrapped did-hide callback.
        ShowcaseView showcaseView = getShowcaseById(showcaseId);
        if (showcaseView == null) {
            Log.d(TAG, "No showcase with such ID was found, ignoring the call...");
        } else {
            showcaseView.hide();
        }
    }

    /**
     * Defaults: shown only once, and not dismissed by clicks outside the overlay.
     */
    private ShowcaseOptions getDefaultOptions(int showcaseId) {
        return new ShowcaseOptions.Builder()
                .setShowcaseId(showcaseId)
                .setHideOnClickOutside(false)
                .setShotType(1)
                .create();
    }
}
