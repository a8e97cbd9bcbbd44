/*
 * Checks whether the Google Play services package is installed, and if not shows a dialog whose
 * positive button opens that package's store page. The last dialog is kept in a static field, so
 * repeated calls for the same activity while it shows do nothing. Availability is judged only by
 * the presence of the package, not by its version.
 */
package com.calvezo.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.calvezo.app.R;
import com.calvezo.util.Log;

/**
 * Google Play services check. The services are an app of their own on the device; without it,
 * casting cannot work, and the user is offered to get it from the store.
 */
public class GooglePlayServices {

    /**
     * The package looked up by isAvailable and opened in the store.
     */
    private static final String PACKAGE = "com.google.android.gms";

    /**
     * Shared by all activities; a dialog owned by another activity does not stop a new one from
     * being shown.
     */
    private static AlertDialog mFixDialog;

    public static void showFixDialogIfUnavailable(final Activity activity) {
        // One dialog per screen: a resume while it shows does not stack another one.
        if (isAvailable(activity) || (mFixDialog != null && mFixDialog.isShowing()
                && mFixDialog.getOwnerActivity() == activity)) {
            return;
        }
        Log.d("Google Play services are missing");
        mFixDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.play_services_title)
                .setMessage(R.string.play_services_missing)
                .setPositiveButton(R.string.play_services_get, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // When no app handles market: links, startActivity throws and the
                            // press is only logged.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + PACKAGE)));
                        } catch (Exception e) {
                            Log.d("No store: " + e.getMessage());
                        }
                    }
                })
                .setNegativeButton(R.string.buttons_close, null)
                .show();
    }

    private static boolean isAvailable(Activity activity) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // is the sole test used.
            activity.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
