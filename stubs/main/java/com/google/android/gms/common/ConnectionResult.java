// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: why a
// GoogleApiClient could not connect.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int NETWORK_ERROR = 7;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{" + mErrorCode + "}";
    }
}
