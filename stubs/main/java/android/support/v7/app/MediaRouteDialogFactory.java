// Stand-in for android.support.v7.app.MediaRouteDialogFactory (support mediarouter-v7, not served):
// makes the dialog fragments the MediaRouteButton shows.
package android.support.v7.app;

public class MediaRouteDialogFactory {
    private static final MediaRouteDialogFactory sDefault = new MediaRouteDialogFactory();

    public MediaRouteDialogFactory() {
    }

    public static MediaRouteDialogFactory getDefault() {
        return sDefault;
    }

    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new MediaRouteChooserDialogFragment();
    }

    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new MediaRouteControllerDialogFragment();
    }
}
