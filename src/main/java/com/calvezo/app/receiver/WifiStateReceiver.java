/*
 * Keeps the last known connection state, sampled in the constructor and updated on each broadcast,
 * and calls its single listener only when that state flips. Any connected network counts, not only
 * Wi-Fi. The static checker flag is shared by all instances: when it is off, getStatus reports
 * connected and no changes are reported.
 */
package com.calvezo.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvezo.app.CalveZoTV;
import com.calvezo.util.Log;

/**
 * Follows the connectivity broadcasts and tells its listener when the connection comes or goes.
 * With the checker off (the user chose to go on offline), the connection counts as present.
 */
public class WifiStateReceiver extends BroadcastReceiver {

    public interface WifiListener {
        void onWifiStateChanged(boolean isActive);
    }

    private static boolean mCheckerEnabled = true;

    private final Context mContext;
    private WifiListener mListener;
    private boolean mConnected;

    public WifiStateReceiver(Context context) {
        mContext = context;
        // Sampling here means the first broadcast notifies only if the state differs from this
        // sample.
        mConnected = isConnected(context);
    }

    /**
     * Type of the active network, such as "WIFI" or "MOBILE"; "NONE" without one.
     */
    public static String getNetworkType() {
        NetworkInfo info = getActiveNetwork(CalveZoTV.getInstance());
        return info == null ? "NONE" : info.getTypeName();
    }

    public static void setCheckerEnabled(boolean enabled) {
        mCheckerEnabled = enabled;
    }

    public boolean getStatus() {
        return !mCheckerEnabled || isConnected(mContext);
    }

    public void setWifiListener(WifiListener listener) {
        mListener = listener;
    }

    public void removeWifiListener(WifiListener listener) {
        // Removing a listener that is not the current one does nothing.
        if (mListener == listener) {
            mListener = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = isConnected(context);
        Log.d("Connectivity changed: " + connected);
        if (connected != mConnected) {
            // The state is stored even while the checker is off, so turning the checker back on
            // does not report a stale change.
            mConnected = connected;
            if (mListener != null && mCheckerEnabled) {
                mListener.onWifiStateChanged(connected);
            }
        }
    }

    private static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as not connected.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
