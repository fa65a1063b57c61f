package com.zalvono.DSfile.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.provider.DSFileProvider.PinFilesTable.PinFiles_Column;
import com.zalvono.DSfile.provider.DSFileProvider.TaskListTable.TaskList_Column;
import com.zalvono.DSfile.util.SynoLog;

public class DSFileProvider extends ContentProvider {

    private static final String LOG_TAG = DSFileProvider.class.getSimpleName();

    public static final String AUTHORITY = "com.zalvono.DSFile.db";

    private static final String PATH_TASKLISTS = "taskLists";
    public static final Uri CONTENT_URI_TASKLISTS = Uri
            .parse("content://" + AUTHORITY + "/" + PATH_TASKLISTS);
    private static final int TASKLISTS = 1;

    public static final String TASKLIST_TABLE_NAME = "taskList_table";

    private static final String PATH_PINFILES = "pinFiles";
    public static final Uri CONTENT_URI_PINFILES = Uri
            .parse("content://" + AUTHORITY + "/" + PATH_PINFILES);

    public static final String DB_NAME = "dsfile.db";
    private static final int DB_VERSION = 5;

    private static final int PINFILES = 2;
    public static final String PINFILES_TABLE_NAME = "pinFiles_table";

    private SQLiteDatabase mDb;
    private MyDatabaseHelper mDBHelper;

    public static class TaskListTable {
        public static class TaskList_Column implements BaseColumns {
            public final static String TYPE = "type";
            public final static String SRC = "src";
            public final static String DST = "dst";
            public final static String FILENAME = "fileName";
            public final static String CONTENT_LENGTH = "contentLength";
            public final static String OVERWRITE_MODE = "overwrite_mode";
            public final static String SENT_LENGTH = "sentLength";
            public final static String TASK_STATUS = "task_status";
            public final static String RESPONSE_CODE = "response_code";
            public final static String SERVER = "server";
            public final static String LAST_UPDATE = "last_update";

        }

        public static enum TaskStatus {
            UNKNOWN,
            WAIT, // waiting
            DOWNLOADING, // downloading
            PAUSE, // pause
            DELETE, // delete
            FINISH,
        }
        public static final String CREATE_TABLE = "create table if not exists "
                + TASKLIST_TABLE_NAME
                + "(" + TaskList_Column._ID + " integer primary key autoincrement, "
                + TaskList_Column.TYPE + " text not null, "
                + TaskList_Column.SRC + " text not null, "
                + TaskList_Column.DST + " text not null, "
                + TaskList_Column.FILENAME + " text, "
                + TaskList_Column.CONTENT_LENGTH + " long, "
                + TaskList_Column.OVERWRITE_MODE + " text not null default NONE, "
                + TaskList_Column.SENT_LENGTH + " long default 0, "
                + TaskList_Column.TASK_STATUS
                + " text not null, "
                + TaskList_Column.RESPONSE_CODE + " integer default 0, "
                + TaskList_Column.SERVER + " text , "
                + TaskList_Column.LAST_UPDATE + " long"
                + ");";
    }

    public static class PinFilesTable {
        public static class PinFiles_Column implements BaseColumns {
            public static final String SERVER = "server";
            public static final String SERVER_PATH = "server_path";
            public static final String LOCAL_PATH = "local_path";
            public static final String LAST_UPDATED = "last_updated";
        }

        public static final String CREATE_TABLE = "create table if not exists "
                + PINFILES_TABLE_NAME
                + "(" + PinFiles_Column._ID + " integer primary key autoincrement, "
                + PinFiles_Column.SERVER + " text not null, "
                + PinFiles_Column.SERVER_PATH + " text not null, "
                + PinFiles_Column.LOCAL_PATH + " text not null, "
                + PinFiles_Column.LAST_UPDATED + " long, "
                + " unique ( "
                + PinFiles_Column.SERVER + " , "
                + PinFiles_Column.SERVER_PATH + " )"
                + " );";
    }

    private static class MyDatabaseHelper extends SQLiteOpenHelper {
        public MyDatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TaskListTable.CREATE_TABLE);
            db.execSQL(PinFilesTable.CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            SynoLog.i(LOG_TAG, "onUpgrade(): oldVersion:" + oldVersion +
                    ", newVersion:" + newVersion);
            while (oldVersion < newVersion) {
                boolean success = true;
                db.beginTransaction();
                switch (oldVersion) {
                    case 1:
                        String cmdUpdate = "create table if not exists "
                                + PINFILES_TABLE_NAME
                                + "(" + PinFiles_Column._ID + " integer primary key autoincrement, "
                                + PinFiles_Column.SERVER + " text not null, "
                                + PinFiles_Column.SERVER_PATH + " text not null, "
                                + PinFiles_Column.LOCAL_PATH + " text not null, "
                                + PinFiles_Column.LAST_UPDATED + " long, "
                                + " unique ( "
                                + PinFiles_Column.SERVER + " , "
                                + PinFiles_Column.SERVER_PATH + " )"
                                + " );";
                        db.execSQL(cmdUpdate);
                        oldVersion++;
                        break;
                    case 2:
                        db.execSQL(PinFilesTable.CREATE_TABLE);

                        cmdUpdate = "ALTER TABLE " + TASKLIST_TABLE_NAME + 
                                " add column " + TaskList_Column.SERVER + " text ";
                        db.execSQL(cmdUpdate);

                        cmdUpdate = "ALTER TABLE " + TASKLIST_TABLE_NAME + 
                                " add column " + TaskList_Column.LAST_UPDATE + " long ";
                        db.execSQL(cmdUpdate);
                        oldVersion++;
                        break;
                    case 3:
                        cmdUpdate = "ALTER TABLE " + TASKLIST_TABLE_NAME +
                                " add column " + TaskList_Column.OVERWRITE_MODE +
                                " text not null default NONE ";
                        db.execSQL(cmdUpdate);
                        oldVersion++;
                        break;
                    case 4:
                        cmdUpdate = "ALTER TABLE " + TASKLIST_TABLE_NAME +
                                " add column " + TaskList_Column.FILENAME +
                                " text ";
                        db.execSQL(cmdUpdate);
                        oldVersion++;
                        break;
                    default:
                        success = false;
                        break;
                }

                if (success) {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
            }
        }
    }

    private static final UriMatcher sUriMatcher;
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "taskLists", TASKLISTS);
        sUriMatcher.addURI(AUTHORITY, "pinFiles", PINFILES);
    }

    @Override
    public boolean onCreate() {
        mDBHelper = new MyDatabaseHelper(App.getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        mDb = mDBHelper.getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
            case TASKLISTS:
                qb.setTables(TASKLIST_TABLE_NAME);
                break;
            case PINFILES:
                qb.setTables(PINFILES_TABLE_NAME);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        Cursor c = qb.query(
                mDb, projection, selection,
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mDb = mDBHelper.getWritableDatabase();
        String table = "";

        // validate uri
        switch (sUriMatcher.match(uri)) {
            case TASKLISTS:
                table = TASKLIST_TABLE_NAME;
                break;
            case PINFILES:
                table = PINFILES_TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        long rowId = mDb.insert(table, null, values);

        //If record is added successfully
        if (rowId > 0) {
            Uri insertedRecord = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(insertedRecord, null);
            return insertedRecord;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int count = 0;

        mDb = mDBHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            count = values.length;
            for (int i = 0; i < count; i++) {
                insert(uri, values[i]);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;

        mDb = mDBHelper.getWritableDatabase();
        String table = "";

        switch (sUriMatcher.match(uri)) {
            case TASKLISTS:
                table = TASKLIST_TABLE_NAME;
                break;
            case PINFILES:
                table = PINFILES_TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (values == null) {
            values = new ContentValues();
        }
        count = mDb.update(table, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        mDb = mDBHelper.getWritableDatabase();
        String table = "";

        switch (sUriMatcher.match(uri)) {
            case TASKLISTS:
                table = TASKLIST_TABLE_NAME;
                break;
            case PINFILES:
                table = PINFILES_TABLE_NAME;
                break;
            default:
               throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        count = mDb.delete(table, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    public void dropDatabase() {
        // get database from this helper object:
        mDb = mDBHelper.getWritableDatabase();
        // This will remove all tables of this object:
        mDb.execSQL("drop table if exists " + TASKLIST_TABLE_NAME);
        mDb.execSQL("drop table if exists " + PINFILES_TABLE_NAME);
        // creating DB again:
        String cmdCreateTaskList = "create table if not exists " +
                TASKLIST_TABLE_NAME +
                "(" + TaskList_Column._ID + " integer primary key autoincrement, "
                + TaskList_Column.TYPE + " text not null, "
                + TaskList_Column.SRC + " text not null, "
                + TaskList_Column.DST + " text not null, "
                + TaskList_Column.FILENAME + " text, "
                + TaskList_Column.CONTENT_LENGTH + " long, "
                + TaskList_Column.OVERWRITE_MODE + " text not null default NONE, "
                + TaskList_Column.SENT_LENGTH + " long default 0, "
                + TaskList_Column.TASK_STATUS
                + " text not null, "
                + TaskList_Column.RESPONSE_CODE + " integer default 0, "
                + TaskList_Column.SERVER + " text , "
                + TaskList_Column.LAST_UPDATE + " long"
                + ");";
        mDb.execSQL(cmdCreateTaskList);
        mDb.execSQL(PinFilesTable.CREATE_TABLE);
    }
}
