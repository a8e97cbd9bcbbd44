/*
 * Keeps overlay layer views in one full-size frame and shows one layer at a time. Each Layer key
 * maps to its installed LayerView. setLayer swaps a new view into the old one's child slot and
 * then shows the active layer again. setActiveLayer hides every visible view and shows the chosen
 * one, unless the current layer has a higher priority. The map and mActiveLayer are the shared
 * state, and destroy empties both.
 */
package com.calvezo.player.controller.overlay.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calvezo.player.controller.overlay.OverlayController.Layer;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class OverlayLayout extends FrameLayout {
    private static final String TAG = Log.makeLogTag(OverlayLayout.class);

    /**
     * Pre-filled with a null entry for each Layer in enum order, so iteration follows that order
     * and a null value means no view is installed for that layer.
     */
    private final Map<Layer, LayerView> mLayerList;

    /**
     * Null until setActiveLayer first shows a layer, and set back to null by destroy.
     */
    private Layer mActiveLayer;

    public OverlayLayout(final Context context) {
        super(context);

        mLayerList = new LinkedHashMap<Layer, LayerView>(Layer.values().length);
        for (Layer layer : Layer.values()) {
            mLayerList.put(layer, null);
        }

        // Fills the parent in both directions and takes focus, letting a child take it first.
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    public void destroy() {
        // Hides without animation before the views are destroyed and detached.
        hideAllLayers(false);

        for (LayerView layerView : mLayerList.values()) {
            if (layerView != null) {
                layerView.onDestroy();
            }
        }
        // With every key gone, setActiveLayer skips any layer until setLayer installs a view
        // again.
        mLayerList.clear();

        mActiveLayer = null;
        removeAllViews();
    }

    public void setLayer(Layer layer, LayerView view) {
        hideAllLayers(false);

        // The old view is destroyed before the new one is created; replaceScreen then puts the new
        // view at the old view's child index.
        LayerView currentView = mLayerList.get(layer);
        if (currentView != null) {
            currentView.onDestroy();
        }

        view.onCreate();
        mLayerList.put(layer, view);
        replaceScreen(currentView, view);

        // Shows the active layer again, since the earlier hide turned it off even when the
        // replaced view belonged to another layer.
        if (mActiveLayer != null) {
            showLayer(mActiveLayer);
        }
    }

    public Layer getActiveLayer() {
        return mActiveLayer;
    }

    public void setActiveLayer(Layer layer) {
        setActiveLayer(layer, true);
    }

    public void setActiveLayer(final Layer layer, final boolean animationEnabled) {
        if (mActiveLayer == layer) {
            Log.v(TAG, "This layer is already selected.");
            return;
        }

        if (mLayerList.get(layer) == null) {
            Log.v(TAG, "This layer is not set, skip selection.");
            return;
        }

        Log.d(TAG, "Layer changed to: " + layer);
        final Layer activeLayer = getActiveLayer();
        // A lower-priority layer cannot displace a higher one. With the active priority at 2, a
        // request at 1 changes nothing and mActiveLayer stays; a request at 2 or 3 switches.
        if (activeLayer == null || activeLayer.getPriority() <= layer.getPriority()) {
            hideAllLayers(animationEnabled);
            showLayer(layer);
        }
    }

    private void hideAllLayers(final boolean animationEnabled) {
        for (LayerView view : mLayerList.values()) {
            if (view != null && view.isVisible()) {
                // The caller's animation choice applies only to this hide; each view's own flag is
                // restored right after.
                boolean oldAnimationEnabled = view.isAnimationEnabled();
                view.setAnimationEnabled(animationEnabled);
                view.setVisible(false);
                view.setAnimationEnabled(oldAnimationEnabled);
            }
        }
    }

    private void showLayer(final Layer layer) {
        // Asks for layout and focus on the overlay; with FOCUS_AFTER_DESCENDANTS a focusable child
        // of the shown view can take focus.
        requestLayout();
        requestFocus();
        mActiveLayer = layer;
        LayerView view = mLayerList.get(layer);
        if (view != null) {
            view.setVisible(true);
        }
    }

    private void replaceScreen(LayerView search, LayerView replace) {
        // If the old view has no parent, the method returns without adding the replacement. With
        // no old view, the new one is appended on top of this frame.
        if (search != null) {
            ViewGroup parent = (ViewGroup) search.getParent();
            if (parent == null) {
                Log.w(TAG, "Parent not found!");
                return;
            }

            int index = parent.indexOfChild(search);
            parent.removeView(search);

            if (replace != null) {
                parent.addView(replace, index);
            }
        } else if (replace != null) {
            addView(replace);
        }
    }
}
