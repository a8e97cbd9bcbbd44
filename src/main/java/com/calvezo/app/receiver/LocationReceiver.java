/*
 * Keeps process-wide static state: one listener, a polling flag and a single Android listener
 * object that gets the network provider's fixes on the main looper. startLocationPoller registers
 * that object once and pushes the last known fix at once. Every fix goes through update, which
 * writes the API's Location and then notifies the listener.
 */
package com.calvezo.app.receiver;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.calvezo.app.api.API;
import com.calvezo.util.Log;

/**
 * Polls the network location every half hour, stores it as the API's location and tells the
 * listener. Without the location permission or a network location provider nothing is polled.
 */
public class LocationReceiver {

    public interface LocationListener {
        void onLocationUpdate();
    }

    /**
     * 30 minutes in ms: 1000 × 60 × 30 = 1,800,000.
     */
    private static final long POLL_INTERVAL = 1000 * 60 * 30;

    private static LocationListener mListener;
    private static boolean mPolling;

    private static final android.location.LocationListener mUpdates = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            update(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static void setListener(LocationListener listener) {
        // Replaces any earlier listener; null stops the notifications.
        mListener = listener;
    }

    /**
     * Starts once per process; later calls do nothing.
     */
    public static void startLocationPoller(Context context) {
        if (mPolling) {
            return;
        }
        LocationManager manager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        try {
            // A minimum distance of 0 means updates are limited only by time.
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, POLL_INTERVAL, 0,
                    mUpdates, Looper.getMainLooper());
            // Set only after the request succeeds, so a call that failed for lack of permission
            // can be made again later.
            mPolling = true;
            Location last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last != null) {
                update(last);
            }
        } catch (RuntimeException e) {
            // SecurityException without the permission, IllegalArgumentException without the provider
            Log.d("Location poller not started: " + e.getMessage());
        }
    }

    private static void update(Location location) {
        // The listener is called after the location is stored, so it reads the new value.
        API.getInstance().getLocation().set(location.getLatitude(), location.getLongitude());
        if (mListener != null) {
            mListener.onLocationUpdate();
        }
    }
}
