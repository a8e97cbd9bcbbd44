// Stand-in for android.support.v7.app.MediaRouteChooserDialogFragment (support mediarouter-v7, not
// served): lists the routes that match the selector, scanning while shown; a tap selects one.
package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.widget.ArrayAdapter;

import com.calvezo.player.R;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteChooserDialogFragment extends DialogFragment {
    private static final String ARGUMENT_CATEGORIES = "controlCategories";

    private final List<MediaRouter.RouteInfo> mRoutes = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private MediaRouter mRouter;

    private final MediaRouter.Callback mCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            dismissAllowingStateLoss();
        }
    };

    public MediaRouteChooserDialogFragment() {
        setCancelable(true);
    }

    /**
     * Kept in the arguments, so a recreated fragment lists the same routes.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
        Bundle arguments = new Bundle();
        // The support library stores the whole selector as a bundle and also updates a dialog
        // already shown; this stub keeps only the control categories and replaces the arguments on
        // every call.
        arguments.putStringArrayList(ARGUMENT_CATEGORIES, new ArrayList<>(selector.getControlCategories()));
        setArguments(arguments);
    }

    public MediaRouteSelector getRouteSelector() {
        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        if (getArguments() != null && getArguments().getStringArrayList(ARGUMENT_CATEGORIES) != null) {
            for (String category : getArguments().getStringArrayList(ARGUMENT_CATEGORIES)) {
                builder.addControlCategory(category);
            }
        }
        return builder.build();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mRouter = MediaRouter.getInstance(getActivity());
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        refreshRoutes();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.mr_chooser_title)
                .setAdapter(mAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mRouter.selectRoute(mRoutes.get(which));
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        mRouter.addCallback(getRouteSelector(), mCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        refreshRoutes();
    }

    @Override
    public void onStop() {
        mRouter.removeCallback(mCallback);
        super.onStop();
    }

    private void refreshRoutes() {
        MediaRouteSelector selector = getRouteSelector();
        mRoutes.clear();
        mAdapter.clear();
        for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
            // The support library also leaves out the default route and disabled routes and sorts
            // the list by name; this stub keeps every matching route in the router's order.
            if (route.matchesSelector(selector)) {
                mRoutes.add(route);
                mAdapter.add(route.getName());
            }
        }
    }
}
