// Stand-in for Google Play services' com.google.android.gms.cast.CastDevice: a Cast device, as
// carried in the extras of its media route.
package com.google.android.gms.cast;

import android.os.Bundle;

public final class CastDevice {
    private static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";
    private static final String EXTRA_FRIENDLY_NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME";

    private final String mDeviceId;
    private final String mFriendlyName;

    CastDevice(String deviceId, String friendlyName) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
    }

    /**
     * @return the device in the bundle, or null if it holds none
     */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString(EXTRA_DEVICE_ID) == null) {
            return null;
        }
        return new CastDevice(extras.getString(EXTRA_DEVICE_ID), extras.getString(EXTRA_FRIENDLY_NAME));
    }

    /**
     * The device is written here as two string extras, whereas Play services' CastDevice is
     * Parcelable and puts itself into the bundle as one extra.
     */
    public void putInBundle(Bundle extras) {
        extras.putString(EXTRA_DEVICE_ID, mDeviceId);
        extras.putString(EXTRA_FRIENDLY_NAME, mFriendlyName);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    @Override
    public String toString() {
        return "\"" + mFriendlyName + "\" (" + mDeviceId + ")";
    }
}
