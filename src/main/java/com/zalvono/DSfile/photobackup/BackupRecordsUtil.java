/*
 * Stores one SQLite row per backed-up file path, with its times, md5, media source type and
 * uploaded and cleaned flags. getInstance keeps a shared instance whose static database handle
 * every query uses. addEntry updates or inserts by path, the exact-match queries look up a path or
 * md5, the max-time queries scan a folder's direct children for one media source, and
 * listAllUploadedFilePath and markPhotoDeleted track which uploaded files were cleaned.
 */
package com.zalvono.DSfile.photobackup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalvono.DSfile.SynoLog;
import com.zalvono.DSfile.app.App;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BackupRecordsUtil {
    private static final String LOG_TAG = BackupRecordsUtil.class.getSimpleName();

    private Context context = null;
    private BackupRecordsOpenHelper mDBhelper = null;
    /**
     * Static handle shared by all queries; it is null when opening the database failed.
     */
    private static SQLiteDatabase mDB = null;
    private static BackupRecordsUtil instance = null;

    /**
     * Builds a new instance when none exists or the handle is null or closed, so a failed open is
     * tried again on the next call.
     */
    public static synchronized BackupRecordsUtil getInstance() {
        if (null == instance || null == mDB || !mDB.isOpen())
            instance = new BackupRecordsUtil();
        return instance;
    }

    private BackupRecordsUtil() {
        context = App.getContext();
        mDBhelper = new BackupRecordsOpenHelper(context);
        try {
            mDB = mDBhelper.getWritableDatabase();
        } catch (SQLiteException e) {
            SynoLog.e(LOG_TAG, "Opening the database failed");
            mDB = null;
        }
    }

    private class BackupRecordsOpenHelper extends SQLiteOpenHelper {
        private static final String _DBName = "DS_Photo_Backup.db";
        private static final int _DBVersion = 2;

        /**
         * _path is the primary key, so the table holds at most one row per path.
         */
        private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + BackupDBConstants.BackupTableName +
                "( " +
                BackupDBConstants._PATH + " VARCHAR PRIMARY KEY, " +
                BackupDBConstants._MODIFIED_TIME + " INTEGER, " +
                BackupDBConstants._ADDED_TIME + " INTEGER, " +
                BackupDBConstants._TAKEN_TIME + " INTEGER, " +
                BackupDBConstants._UPLOAD_TIME + " INTEGER, " +
                BackupDBConstants._MD5 + " VARCHAR, " +
                BackupDBConstants._DB_TYPE + " INTEGER, " +
                BackupDBConstants._HAD_BEEN_CLEANED + " INTEGER, " +
                BackupDBConstants._UPLOADED + " INTEGER" +
                ");";

        public BackupRecordsOpenHelper(Context context) {
            super(context, _DBName, null, _DBVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SQL);
        }

        /**
         * Only an old version of 1 is handled; any other value throws IllegalStateException.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            switch (oldVersion) {
                case 1:
                    // Version 2 adds the _uploaded column.
                    String upgradeV1toV2SQL1 = "ALTER TABLE " + BackupDBConstants.BackupTableName +
                            " ADD COLUMN " + BackupDBConstants._UPLOADED + " INTEGER default " +
                            BackupDBConstants.BOOL_FALSE;
                    // The column must exist before the update below can set it; existing rows
                    // start at BOOL_FALSE through the column default.
                    db.execSQL(upgradeV1toV2SQL1);
                    upgradeV2SetUploaded(db);
                    break;
                default:
                    throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
            }
        }

        private void upgradeV2SetUploaded(SQLiteDatabase db) {
            // Mark existing external image records as uploaded.
            int iDBType =
                PBUtils.MediaStoreSourceToInt(PBUtils.MediaStoreSource.EXTERNAL_IMAGE);
            // Rows are matched by the integer PBUtils maps EXTERNAL_IMAGE to.
            String where = BackupDBConstants._DB_TYPE + "=?";
            String[] whereArgs = {String.valueOf(iDBType)};
            ContentValues values = new ContentValues();
            values.put(BackupDBConstants._UPLOADED, BackupDBConstants.BOOL_TRUE);
            db.update(BackupDBConstants.BackupTableName, values, where, whereArgs);
        }
    }

    public boolean addEntry(String path, long added_time, long taken_time, long modified_time, String md5, int dbType, boolean uploaded) {

        // Upload time is the current wall-clock time in milliseconds, taken when the entry is
        // written.
        long upload_time = Calendar.getInstance().getTimeInMillis();

        ContentValues values = new ContentValues();
        values.put(BackupDBConstants._PATH, path);
        values.put(BackupDBConstants._ADDED_TIME, added_time);
        values.put(BackupDBConstants._TAKEN_TIME, taken_time);
        values.put(BackupDBConstants._MODIFIED_TIME, modified_time);
        values.put(BackupDBConstants._UPLOAD_TIME, upload_time);
        values.put(BackupDBConstants._MD5, md5);
        values.put(BackupDBConstants._DB_TYPE, dbType);
        // Default to FALSE.
        values.put(BackupDBConstants._HAD_BEEN_CLEANED, BackupDBConstants.BOOL_FALSE);
        values.put(BackupDBConstants._UPLOADED, (uploaded) ? BackupDBConstants.BOOL_TRUE : BackupDBConstants.BOOL_FALSE);

        // Updates when a row with this path exists, otherwise inserts; an update succeeds if at
        // least one row changed, and an insert if it returned a row id of 1 or more, since
        // SQLiteDatabase.insert returns -1 on failure.
        if (queryPathExist(mDB,path)) {
            String where = BackupDBConstants._PATH + "=?";
            String[] whereArgs = {path};
            int affectedRows = mDB.update(BackupDBConstants.BackupTableName, values, where, whereArgs);
            return (affectedRows >= 1) ? true : false;
        }
        else {
            long newRowId = mDB.insert(BackupDBConstants.BackupTableName, null, values);
            return (newRowId >= 1) ? true : false;
        }
    }

    private boolean queryPathExist(SQLiteDatabase db, String path) {
        return queryColumnHasValue(db, BackupDBConstants._PATH, path);
    }

    public boolean queryMD5Exist(String md5) {
        return queryColumnHasValue(mDB, BackupDBConstants._MD5, md5);
    }

    /**
     * True when at least one row has exactly this value; the cursor is closed in finally on both
     * outcomes.
     */
    private boolean queryColumnHasValue(SQLiteDatabase db, String targetColumn, String value) {
        String where = targetColumn + "=?";
        String[] whereArgs = {value};
        Cursor cursor = db.query(BackupDBConstants.BackupTableName, null, where, whereArgs, null, null, null);

        if (cursor == null) {
            return false;
        }

        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public long queryTakenTime(String path) {
        return queryLongOfColumnWithPath(BackupDBConstants._TAKEN_TIME, path);
    }

    /**
     * Returns -1 when the query gives no cursor, the column is absent or no row has this path.
     */
    private long queryLongOfColumnWithPath(String requiredColumn, String path) {
        long ret = -1;
        String where = BackupDBConstants._PATH + "=?";
        String[] whereArgs = {path};
        Cursor cursor = mDB.query(BackupDBConstants.BackupTableName, new String[]{requiredColumn}, where, whereArgs, null, null, null);

        if (cursor == null) {
            return ret;
        }

        try {
            int colIdx =cursor.getColumnIndex(requiredColumn);
            if ( -1 == colIdx) return ret;

            if (cursor.moveToFirst()) {
                return cursor.getLong(colIdx);
            } else {
                return ret;
            }

        } finally {
            cursor.close();
        }
    }

    /**
     * The helper returns -1 only when the query gives no cursor, and that is reported as 0, the
     * same as finding no rows.
     */
    public long queryMaxAddedTime(PBUtils.MediaStoreSource source, String path) {
        long addedTime = queryMaxLongOfColumnWithPath(BackupDBConstants._ADDED_TIME, path, source);
        if (addedTime == -1) addedTime = 0;
        return addedTime;
    }

    public long queryMaxTakenTime(PBUtils.MediaStoreSource source, String path) {
        long takenTime = queryMaxLongOfColumnWithPath(BackupDBConstants._TAKEN_TIME, path, source);
        if (takenTime == -1) takenTime = 0;
        return takenTime;
    }

    public long queryMaxModifiedTime(PBUtils.MediaStoreSource source, String path) {
        long modifiedTime = queryMaxLongOfColumnWithPath(BackupDBConstants._MODIFIED_TIME, path, source);
        if (modifiedTime == -1) modifiedTime = 0;
        return modifiedTime;
    }

    /**
     * Returns the largest value among rows of the given source that sit directly inside the
     * folder; values of 0 or below never win, because the maximum starts at 0.
     */
    private long queryMaxLongOfColumnWithPath(String requiredColumn, String path, PBUtils.MediaStoreSource source) {
        long ret = -1;

        String where = BackupDBConstants._DB_TYPE + "=? AND " + BackupDBConstants._PATH + " LIKE ? ESCAPE '\\'";
        String[] whereArgs = new String[2];
        whereArgs[0] = Integer.toString(PBUtils.MediaStoreSourceToInt(source));
        // Backslash, percent and underscore are escaped so they match literally: "/sd/My_Pics"
        // becomes "/sd/My\_Pics/%".
        whereArgs[1] = path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%";
        Cursor cursor = mDB.query(BackupDBConstants.BackupTableName, new String[]{BackupDBConstants._PATH, requiredColumn}, where, whereArgs, null, null, null);
        if (cursor == null) {
            return ret;
        }

        try {
            // With path "/sd/DCIM" (2 slashes), "/sd/DCIM/a.jpg" has 3 and is counted, while
            // "/sd/DCIM/x/b.jpg" has 4 and is skipped.
            int depth = StringUtils.countMatches(path, "/");
            int colReqIdx = cursor.getColumnIndex(requiredColumn);
            int colPathIdx = cursor.getColumnIndex(BackupDBConstants._PATH);

            // Only direct children of the given folder are considered.
            long maxValue = 0;
            if (-1 != colReqIdx && -1 != colPathIdx && cursor.moveToFirst()) {
                do {
                    String thisPath = cursor.getString(colPathIdx);
                    int thisDepth = StringUtils.countMatches(thisPath, "/");
                    if (depth + 1 == thisDepth) {
                        long thisLongValue = cursor.getLong(colReqIdx);
                        if (thisLongValue > maxValue) {
                            maxValue = thisLongValue;
                        }
                    }
                } while (cursor.moveToNext());
            }
            return maxValue;
        } finally {
            cursor.close();
        }
    }

    /**
     * Lists paths that are uploaded and not cleaned; a null md5 is kept, because only an exact
     * FAKE_MD5 is skipped.
     */
    public List<String> listAllUploadedFilePath() {

        String[] projection = { BackupDBConstants._PATH, BackupDBConstants._MD5 };
        String where = String.format("%s=? AND %s=?",
                BackupDBConstants._HAD_BEEN_CLEANED, BackupDBConstants._UPLOADED);
        String[] whereArgs = {
                String.valueOf(BackupDBConstants.BOOL_FALSE),
                String.valueOf(BackupDBConstants.BOOL_TRUE)
        };
        Cursor cursor = mDB.query(BackupDBConstants.BackupTableName, projection, where, whereArgs, null, null, null);
        if (cursor == null) {
            return new ArrayList<String>();
        }

        try {
            List<String> list = new ArrayList<String>();
            int columnIndexPath = cursor.getColumnIndex(BackupDBConstants._PATH);
            int columnIndexMd5 = cursor.getColumnIndex(BackupDBConstants._MD5);

            if (cursor.moveToFirst()) {
                 do {
                     String md5 = cursor.getString(columnIndexMd5);
                     if (!BackupDBConstants.FAKE_MD5.equals(md5)) {
                         list.add(cursor.getString(columnIndexPath));
                     }
                 } while (cursor.moveToNext());
            }
            return list;
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets or clears the cleaned flag for an exact path; a path with no row changes nothing.
     */
    public void markPhotoDeleted(String path, boolean isDeleted) {
        int clean = isDeleted ? BackupDBConstants.BOOL_TRUE : BackupDBConstants.BOOL_FALSE;

        ContentValues values = new ContentValues();
        values.put(BackupDBConstants._HAD_BEEN_CLEANED, clean);

        String where = BackupDBConstants._PATH + "=?";
        String[] whereArgs = { path };

        mDB.update(BackupDBConstants.BackupTableName, values, where, whereArgs);
    }

    /**
     * Deletes every row and returns how many were removed.
     */
    public int clearDB() {
        return mDB.delete(BackupDBConstants.BackupTableName, null, null);
    }
}
