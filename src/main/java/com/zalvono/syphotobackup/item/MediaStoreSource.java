package com.zalvono.syphotobackup.item;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * The MediaStore collections photo backup scans. The numbers of toLong are stored in the backup
 * records (db type), so they must not change: 1 for images, 2 for videos.
 */
public enum MediaStoreSource {
    EXTERNAL_IMAGE(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.DATE_TAKEN, 1L),
    EXTERNAL_VIDEO(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.VideoColumns.DATE_TAKEN, 2L);

    private final Uri uri;
    private final String mediaStoreDateTakenColumnName;
    private final long dbType;

    MediaStoreSource(Uri uri, String mediaStoreDateTakenColumnName, long dbType) {
        this.uri = uri;
        this.mediaStoreDateTakenColumnName = mediaStoreDateTakenColumnName;
        this.dbType = dbType;
    }

    /**
     * The collection URI; a row's URI is this with the row's _ID appended.
     */
    public Uri getUri() {
        return uri;
    }

    /**
     * The column holding the time the media was taken, in milliseconds.
     */
    public String getMediaStoreDateTakenColumnName() {
        return mediaStoreDateTakenColumnName;
    }

    public boolean isVideo() {
        return this == EXTERNAL_VIDEO;
    }

    public long toLong() {
        return dbType;
    }

    /**
     * The inverse of toLong. An unknown number gives EXTERNAL_IMAGE, so a row URI can always be
     * built from a record.
     */
    public static MediaStoreSource fromLong(long dbType) {
        for (MediaStoreSource source : values()) {
            if (source.dbType == dbType) {
                return source;
            }
        }
        return EXTERNAL_IMAGE;
    }

    /**
     * The source whose collection URI the given URI lies under, e.g.
     * "content://media/external/video/media/12" gives EXTERNAL_VIDEO. Any other URI gives
     * EXTERNAL_IMAGE.
     */
    public static MediaStoreSource fromUri(Uri uri) {
        String uriString = uri.toString();
        for (MediaStoreSource source : values()) {
            if (uriString.startsWith(source.uri.toString())) {
                return source;
            }
        }
        return EXTERNAL_IMAGE;
    }
}
