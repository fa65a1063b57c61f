/*
 * Serves the download_tasks table through the ContentProvider interface. onCreate resolves the
 * authority once with getAuthority and registers the two URI shapes with a UriMatcher. query,
 * update and delete branch on the match code: table URIs pass the caller's selection straight
 * through, while row URIs replace it with an _id filter. Each successful write calls notifyChange
 * on the given URI, and query sets that URI on the cursor so observers of the cursor see later
 * writes. DatabaseHelper owns the schema.
 */
package com.zalvono.sylibx.sydownloadmanager.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The task store of the download manager: one SQLite table with a row per download task. The
 * authority is the value of the application meta-data "DownloadContnetProviderAuth", so that it
 * matches the URI DownloadManager.getProviderAuthority builds; without it the provider answers to
 * DEFAULT_AUTHORITY.
 * <p>
 * content://AUTHORITY addresses the whole table and takes the caller's selection;
 * content://AUTHORITY/ID addresses one row by its _id.
 */
public class SynoDownloadContentProvider extends ContentProvider {

    /**
     * The application meta-data key that getAuthority reads; the constant's spelling is the key
     * the host app must use.
     */
    public static final String META_DATA_AUTHORITY = "DownloadContnetProviderAuth";
    public static final String DEFAULT_AUTHORITY = "com.zalvono.sylibx.sydownloadmanager.provider";
    /**
     * This URI reaches the table only when the provider answers to DEFAULT_AUTHORITY, that is,
     * when the meta-data value is missing or empty.
     */
    public static final Uri DOWNLOAD_URI = Uri.parse("content://" + DEFAULT_AUTHORITY);

    /**
     * The value of the download_type column. Rows added without a type are NORMAL downloads.
     */
    public enum ENUM_DOWNLOAD_TYPE {
        NORMAL,
        WEBDAV
    }

    /**
     * Also part of the MIME types that getType builds.
     */
    public static final String TABLE_NAME = "download_tasks";

    /**
     * The integer primary key. Row URIs carry this value as their last segment.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FILENAME = "filename";
    public static final String COLUMN_URL = "url";
    /**
     * Defaults to -1 when an insert leaves it out.
     */
    public static final String COLUMN_TOTAL_SIZE = "total_size";
    public static final String COLUMN_DOWNLOAD_PATH = "download_path";
    public static final String COLUMN_DOWNLOAD_TYPE = "download_type";
    public static final String COLUMN_HEADER_ETAG = "headerETag";
    public static final String COLUMN_HEADER_AUTH = "headerAuth";
    public static final String COLUMN_USER_INPUT_ADDRESS = "userInputAddress";
    public static final String COLUMN_QUICKCONNECT_ID = "quickconnectID";
    public static final String COLUMN_STATUS = "status";
    /**
     * Defaults to 0 when an insert leaves it out.
     */
    public static final String COLUMN_ERROR_CODE = "error_code";

    private static final String DATABASE_NAME = "sydownloadmanager.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file to decide between
     * onCreate and onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Codes returned by UriMatcher. Any other URI gives NO_MATCH and reaches the default branches.
     */
    private static final int MATCH_TASKS = 1;
    private static final int MATCH_TASK_ID = 2;

    /**
     * Set in onCreate; no other method creates it.
     */
    private DatabaseHelper mDbHelper;
    private UriMatcher mUriMatcher;

    /**
     * The authority from the application meta-data, or DEFAULT_AUTHORITY when it is missing.
     */
    public static String getAuthority(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String value = bundle != null ? bundle.getString(META_DATA_AUTHORITY) : null;
            // TextUtils.isEmpty is true for both null and "", so an empty meta-data value also
            // falls back to the default.
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // fall back to the default authority
        }
        return DEFAULT_AUTHORITY;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        mDbHelper = new DatabaseHelper(context);
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        String authority = getAuthority(context);
        mUriMatcher.addURI(authority, null, MATCH_TASKS);
        mUriMatcher.addURI(authority, "#", MATCH_TASK_ID);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor;
        switch (match(uri)) {
            case MATCH_TASKS:
                cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case MATCH_TASK_ID:
                // The caller's selection and selectionArgs are ignored for row URIs; the id from
                // the URI is bound as an argument instead.
                cursor = db.query(TABLE_NAME, projection, COLUMN_ID + " = ?",
                        new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Registers the cursor for notifications on the queried URI, which the notifyChange calls
        // in insert, update and delete target.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case MATCH_TASKS:
                // With authority "a.b" this gives "vnd.android.cursor.dir/vnd.a.b.download_tasks";
                // the item type differs only in "item".
                return "vnd.android.cursor.dir/vnd." + uri.getAuthority() + "." + TABLE_NAME;
            case MATCH_TASK_ID:
                return "vnd.android.cursor.item/vnd." + uri.getAuthority() + "." + TABLE_NAME;
            default:
                // Unknown URIs give null here, whereas the other methods throw.
                return null;
        }
    }

    /**
     * Rows are added only on the table URI. Returns the new row's URI, or null when the insert
     * failed.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting on a row URI is rejected, because the database picks the new _id.
        if (match(uri) != MATCH_TASKS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        long rowId = mDbHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
        // SQLiteDatabase.insert reports failure as -1.
        if (rowId < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        switch (match(uri)) {
            case MATCH_TASKS:
                // A null selection deletes every row.
                count = db.delete(TABLE_NAME, selection, selectionArgs);
                break;
            case MATCH_TASK_ID:
                count = db.delete(TABLE_NAME, COLUMN_ID + " = ?",
                        new String[]{String.valueOf(ContentUris.parseId(uri))});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are told only when rows actually changed.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        switch (match(uri)) {
            case MATCH_TASKS:
                // A null selection updates every row.
                count = db.update(TABLE_NAME, values, selection, selectionArgs);
                break;
            case MATCH_TASK_ID:
                count = db.update(TABLE_NAME, values, COLUMN_ID + " = ?",
                        new String[]{String.valueOf(ContentUris.parseId(uri))});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private int match(Uri uri) {
        return mUriMatcher.match(uri);
    }

    private void notifyChange(Uri uri) {
        // A null observer means no observer is excluded from the notification.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet. The defaults make NORMAL the
            // type of any row inserted without one.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_FILENAME + " TEXT, "
                    + COLUMN_URL + " TEXT, "
                    + COLUMN_TOTAL_SIZE + " INTEGER DEFAULT -1, "
                    + COLUMN_DOWNLOAD_PATH + " TEXT, "
                    + COLUMN_DOWNLOAD_TYPE + " TEXT NOT NULL DEFAULT '" + ENUM_DOWNLOAD_TYPE.NORMAL.name() + "', "
                    + COLUMN_HEADER_ETAG + " TEXT, "
                    + COLUMN_HEADER_AUTH + " TEXT, "
                    + COLUMN_USER_INPUT_ADDRESS + " TEXT, "
                    + COLUMN_QUICKCONNECT_ID + " TEXT, "
                    + COLUMN_STATUS + " TEXT, "
                    + COLUMN_ERROR_CODE + " INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists so far.
        }
    }
}
