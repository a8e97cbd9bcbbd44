// Stand-in for the media-info provider of another program on the device (see the class comment).
package com.calvezo.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.calvezo.mediainfo.dictionary.MediaInfoDictionary.LastWatchedMediaTable;

/**
 * Stands in for the media-info provider of another program on the device (authority
 * MediaInfoDictionary.PROVIDER_NAME): keeps the last-watched rows the app writes in an in-memory
 * database and returns them.
 */
public class MediaInfoProvider extends ContentProvider {

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + LastWatchedMediaTable.TABLE_NAME + " ("
                        + LastWatchedMediaTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + LastWatchedMediaTable.TITLE + " TEXT, "
                        + LastWatchedMediaTable.DESCRIPTION + " TEXT, "
                        + LastWatchedMediaTable.TIME_WATCHED + " INTEGER, "
                        + LastWatchedMediaTable.DURATION + " INTEGER, "
                        + LastWatchedMediaTable.TYPE + " TEXT, "
                        + LastWatchedMediaTable.IMAGE_URI + " TEXT, "
                        + LastWatchedMediaTable.APP_RESOURCE_URI + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The one table there is; any other URI is refused. */
    private String table(Uri uri) {
        if (!LastWatchedMediaTable.CONTENT_URI.equals(uri)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return LastWatchedMediaTable.TABLE_NAME;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
