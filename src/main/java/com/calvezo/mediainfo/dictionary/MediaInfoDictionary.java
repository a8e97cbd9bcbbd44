/*
 * Defines the names a content provider and its clients share: one authority, and for each of three
 * tables a nested class holding the table name, its column names and a content URI. Clients use
 * these constants in queries and inserts so that table names, column names and URIs match on both
 * sides.
 */
package com.calvezo.mediainfo.dictionary;

import android.net.Uri;

public abstract class MediaInfoDictionary {
  public static final String PROVIDER_NAME = "com.ftv.america.provider.MediaInfoProvider";

  private static Uri buildContentUri(String contentId) {
    if(contentId == null) {
      throw new NullPointerException("Content ID must not be null.");
    }
    String contentUrl = "content://" + PROVIDER_NAME + "/" + contentId;
    return Uri.parse(contentUrl);
  }

  public static abstract class RecommendedMediaTable {
    public static final String TABLE_NAME = "recommended_media";

    public static final String TITLE = "title";
    public static final String TYPE = "type";
    public static final String DESCRIPTION = "description";
    public static final String WEB_RESOURCE_URI = "web_resource_uri";
    public static final String APP_RESOURCE_URI = "app_resource_uri";

    /**
     * Built once, when this nested class is first initialized, from the table name above.
     */
    public static final Uri CONTENT_URI = buildContentUri(TABLE_NAME);

    public static final String ID = "_id";
  }

  public static abstract class RecommendedMediaImagesTable {
    public static final String TABLE_NAME = "recommended_media_images";

    /**
     * Each image row stores its own resource URI, width and height alongside these two
     * recommendation fields, so several images can be stored per recommendation.
     */
    public static final String RECOMMENDATION_ID = "recommendation_id";
    public static final String RECOMMENDATION_TYPE = "recommendation_type";
    public static final String RESOURCE_URI = "resource_uri";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

    public static final Uri CONTENT_URI = buildContentUri(TABLE_NAME);

    public static final String ID = "_id";
  }

  public static abstract class LastWatchedMediaTable {
    public static final String TABLE_NAME = "last_watched_media";

    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String TIME_WATCHED = "time_watched";
    public static final String DURATION = "duration";
    public static final String TYPE = "type";
    public static final String IMAGE_URI = "image_uri";
    public static final String APP_RESOURCE_URI = "app_resource_uri";

    /**
     * Built the same way as the other tables' URIs, so all three share the one authority and
     * differ only in the final path segment.
     */
    public static final Uri CONTENT_URI = buildContentUri(TABLE_NAME);

    public static final String ID = "_id";
  }
}
