// Stand-in for Google Play services' com.google.android.gms.cast.CastStatusCodes: status codes of
// Cast calls.
package com.google.android.gms.cast;

public final class CastStatusCodes {
    public static final int SUCCESS = 0;
    public static final int NETWORK_ERROR = 7;
    public static final int INVALID_REQUEST = 2001;
    public static final int APPLICATION_NOT_RUNNING = 2005;
    public static final int MEDIA_ERROR = 2100;

    private CastStatusCodes() {
    }
}
