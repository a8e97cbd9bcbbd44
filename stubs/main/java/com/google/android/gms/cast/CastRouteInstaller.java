// Stand-in for Google Play services making its Cast routes known: installed by the device's host
// (the start and the tests), it puts one Cast device, just switched on, on the network and adds
// its route provider to the app's media router; shutdown() takes the route away. It holds no
// content.
package com.google.android.gms.cast;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.media.MediaRouter;

public final class CastRouteInstaller extends ContentProvider {
    /** The route provider in the media router. */
    private CastRouteProvider mRouteProvider;

    @Override
    public boolean onCreate() {
        final CastReceiverDevice device = new CastReceiverDevice("cast-0001", "Living Room TV");
        mRouteProvider = new CastRouteProvider(getContext(), device.getCastDevice());
        MediaRouter.getInstance(getContext()).addProvider(mRouteProvider);
        return true;
    }

    /**
     * Takes the route away again.
     */
    @Override
    public void shutdown() {
        if (mRouteProvider != null) {
            MediaRouter.getInstance(getContext()).removeProvider(mRouteProvider);
            mRouteProvider = null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
