package com.zalvono.DSfile.provider;

import static com.zalvono.DSfile.provider.DSFileProvider.CONTENT_URI_TASKLISTS;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvono.DSfile.command.Command.CommandName;
import com.zalvono.DSfile.command.Get;
import com.zalvono.DSfile.command.ListDir;
import com.zalvono.DSfile.command.Pin;
import com.zalvono.DSfile.command.Put;
import com.zalvono.DSfile.command.TransferCommand;
import com.zalvono.DSfile.command.UploadDir;
import com.zalvono.DSfile.item.local.PinFileItem;
import com.zalvono.DSfile.provider.DSFileProvider.PinFilesTable.PinFiles_Column;
import com.zalvono.DSfile.provider.DSFileProvider.TaskListTable;
import com.zalvono.DSfile.provider.DSFileProvider.TaskListTable.TaskList_Column;
import com.zalvono.DSfile.provider.DSFileProvider.TaskListTable.TaskStatus;
import com.zalvono.DSfile.util.SynoLog;
import com.zalvono.DSfile.util.data.OverWriteMode;
import com.zalvono.lib.util.Utilities;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Utilities of DSFileProvider
 */
public class DSFileDatabaseUtils {

    private static final String LOG_TAG = DSFileDatabaseUtils.class.getSimpleName();

    /*
     * Task list
     */
    public static long addTransferCmd(final Context mContext, TransferCommand cmd,
                                      String fileName) {
        final String type = cmd.getCmdName().toString();
        final String src = cmd.getFilePath();
        final String dst = cmd.getDst();
        final long contentLength = cmd.getContentLength();
        final boolean isFinished = cmd.isFinished();

        final ContentValues values = new ContentValues();
        values.put(DSFileProvider.TaskListTable.TaskList_Column.TYPE, type);
        values.put(DSFileProvider.TaskListTable.TaskList_Column.SRC, src);
        values.put(DSFileProvider.TaskListTable.TaskList_Column.DST, dst);
        values.put(DSFileProvider.TaskListTable.TaskList_Column.FILENAME, fileName);
        values.put(DSFileProvider.TaskListTable.TaskList_Column.CONTENT_LENGTH, contentLength);
        values.put(DSFileProvider.TaskListTable.TaskList_Column.TASK_STATUS, isFinished ?
                TaskListTable.TaskStatus.FINISH.toString() : TaskListTable.TaskStatus.WAIT.toString());

        if (cmd instanceof Pin) {
            final String server = ((Pin) cmd).getServer();
            final long lastUpdate = ((Pin) cmd).getLastUpdate();
            values.put(DSFileProvider.TaskListTable.TaskList_Column.SERVER, server);
            values.put(DSFileProvider.TaskListTable.TaskList_Column.LAST_UPDATE, lastUpdate);
        } else if (cmd instanceof Put) {
            final String overwriteMode = ((Put) cmd).getOverWriteMode().name();
            values.put(TaskList_Column.OVERWRITE_MODE, overwriteMode);
        }

        Uri returnUri = mContext.getContentResolver().insert(
                CONTENT_URI_TASKLISTS, values);
        return Long.parseLong(returnUri.getLastPathSegment());
    }

    public static void updateTransferCmd(final Context mContext,
            final long _id,final String type, final String src, final String dst, final long contentLength,
            final long sentLength, final boolean isFinished, final int responseCode) {
        final ContentValues values = new ContentValues();
        values.put(DSFileProvider.TaskListTable.TaskList_Column.CONTENT_LENGTH, contentLength);
        values.put(DSFileProvider.TaskListTable.TaskList_Column.SENT_LENGTH, sentLength);
        values.put(DSFileProvider.TaskListTable.TaskList_Column.RESPONSE_CODE, responseCode);
        values.put(DSFileProvider.TaskListTable.TaskList_Column.TASK_STATUS, isFinished ?
                TaskListTable.TaskStatus.FINISH.toString() :
                TaskStatus.DOWNLOADING.toString());

        String[] selectionArgs = new String[] { String.valueOf(_id) };
        mContext.getContentResolver().update(CONTENT_URI_TASKLISTS, values,
                TaskListTable.TaskList_Column._ID +
                " =? ", 
                selectionArgs);
    }

    public static List<TransferCommand> loadTransferCmdList(Context mContext) {

        ContentResolver resolver = mContext.getContentResolver();
        List<TransferCommand> taskList = new LinkedList<TransferCommand>();
        String[] projection = {
                TaskList_Column._ID, TaskList_Column.TYPE,
                TaskList_Column.SRC, TaskList_Column.FILENAME, TaskList_Column.DST,
                TaskList_Column.CONTENT_LENGTH, TaskList_Column.SENT_LENGTH,
                TaskList_Column.TASK_STATUS, TaskList_Column.RESPONSE_CODE,
                TaskList_Column.SERVER, TaskList_Column.LAST_UPDATE,
                TaskList_Column.OVERWRITE_MODE,
        };

        Cursor cursor = resolver.query(CONTENT_URI_TASKLISTS, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    final TransferCommand cmd;

                    long id = cursor.getLong(cursor.getColumnIndex(TaskList_Column._ID));
                    final String type = cursor.getString(cursor.getColumnIndex(TaskList_Column.TYPE));
                    final String src = cursor.getString(cursor.getColumnIndex(TaskList_Column.SRC));
                    final String dst = cursor.getString(cursor.getColumnIndex(TaskList_Column.DST));
                    final long contentLength = cursor.getLong(cursor.getColumnIndex(TaskList_Column.CONTENT_LENGTH));
                    long sentLength = cursor.getLong(cursor.getColumnIndex(TaskList_Column.SENT_LENGTH));
                    String task_status = cursor.getString(cursor.getColumnIndex(TaskList_Column.TASK_STATUS));
                    int response_code = cursor.getInt(cursor.getColumnIndex(TaskList_Column.RESPONSE_CODE));
                    String fileName = cursor.getString(cursor.getColumnIndex(TaskList_Column.FILENAME));
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = Utilities.getLastName(src);
                    }

                    if (CommandName.GET.toString().equals(type)) {
                        cmd = new Get(src, dst, contentLength);
                    } else if (CommandName.PIN.toString().equals(type)) {
                        final String server = cursor.getString(cursor
                                .getColumnIndex(TaskList_Column.SERVER));
                        final long lastUpdate = cursor.getLong(cursor
                                .getColumnIndex(TaskList_Column.LAST_UPDATE));
                        cmd = new Pin(src, dst, contentLength, server, lastUpdate);
                    } else if (CommandName.LIST.toString().equals(type)) {
                        cmd = new ListDir(src, dst);
                    } else if (CommandName.PUT.toString().equals(type)) {
                        OverWriteMode overwriteMode = OverWriteMode.valueOf(cursor
                                .getString(cursor.getColumnIndex(TaskList_Column.OVERWRITE_MODE)));
                        cmd = new Put(src, dst, fileName, contentLength, overwriteMode);
                    } else if (CommandName.UPLOAD_DIR.toString().equals(type)) {
                        cmd = new UploadDir(src, dst, Utilities.getLastName(src));
                    } else {
                        SynoLog.e(LOG_TAG, " loadTransferCmdList(): Unknown command type");
                        continue;
                    }
                    cmd.setId(id);
                    cmd.setSentLength(sentLength);
                    cmd.setResponseCode(response_code);
                    if (TaskListTable.TaskStatus.FINISH.toString().equals(task_status)) {
                        cmd.setFinished();
                        cmd.setSentLength(contentLength);
                    } else if (TaskStatus.DOWNLOADING.toString()
                            .equals(task_status)
                            && new File(dst).exists()) {
                        // change DOWNLOADING to FINISH if file exist
                        cmd.setFinished();
                        cmd.setSentLength(contentLength);
                        cmd.setResponseCode(HttpURLConnection.HTTP_OK);
                    }
                    taskList.add(cmd);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return taskList;
    }

    public static void deleteAllTransferCmd(Context mContext) {
        mContext.getContentResolver().delete(CONTENT_URI_TASKLISTS, null, null);
    }

    public static void deleteTransferCmd(Context mContext, final String src,
            final String dst) {
        String where = TaskList_Column.SRC + " =? " + " AND "
                + TaskList_Column.DST + " =? ";

        String[] selectionArgs = new String[] { src,
                dst };
        ContentResolver resolver = mContext.getContentResolver();
        resolver.delete(CONTENT_URI_TASKLISTS, where, selectionArgs);
    }

    /*
     * Pinned files
     */
    public static long addPinFile(final Context context, final String server,
            final String serverPath, final String localPath, final long lastUpdate) {
        long result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put(PinFiles_Column.SERVER, server);
            values.put(PinFiles_Column.SERVER_PATH, serverPath);
            values.put(PinFiles_Column.LOCAL_PATH, localPath);
            values.put(PinFiles_Column.LAST_UPDATED, lastUpdate);
            Uri returnUri = context.getContentResolver().insert(
                    DSFileProvider.CONTENT_URI_PINFILES, values);
            result = Long.parseLong(returnUri.getLastPathSegment());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void updatePinFile(final Context context, final String server,
            final String serverPath, final String localPath, final long lastUpdate) {
        try {
            ContentValues values = new ContentValues();
            values.put(PinFiles_Column.SERVER, server);
            values.put(PinFiles_Column.SERVER_PATH, serverPath);
            values.put(PinFiles_Column.LOCAL_PATH, localPath);
            values.put(PinFiles_Column.LAST_UPDATED, lastUpdate);

            String whereClause = PinFiles_Column.SERVER + " = ? AND " +
                    PinFiles_Column.SERVER_PATH + "= ? ";
            String[] args = { server, serverPath };
            context.getContentResolver().update(DSFileProvider.CONTENT_URI_PINFILES,
                    values, whereClause, args);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void deletePinFile(final Context context, final String server,
            final String serverPath) {
        try {
            ContentResolver resolver = context.getContentResolver();
            String whereClause = PinFiles_Column.SERVER + " = ? AND " +
                    PinFiles_Column.SERVER_PATH + "= ? ";
            String[] args = { server, serverPath };
            resolver.delete(DSFileProvider.CONTENT_URI_PINFILES, whereClause, args);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static boolean isPinFileExist(final Context context, final String server,
            final String serverPath) {
        boolean isExist = false;
        ContentResolver resolver = context.getContentResolver();
        try {
            String[] projection = {
                    PinFiles_Column._ID,
                    PinFiles_Column.SERVER,
                    PinFiles_Column.SERVER_PATH,
                    PinFiles_Column.LOCAL_PATH,
                    PinFiles_Column.LAST_UPDATED,
                    };
            String whereClause = PinFiles_Column.SERVER + " = ? AND " +
                    PinFiles_Column.SERVER_PATH + "= ? ";
            String[] args = { server, serverPath };
            Cursor cursor = resolver.query(DSFileProvider.CONTENT_URI_PINFILES,
                    projection, whereClause, args, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    isExist = true;
                }
                cursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return isExist;
    }

    public static PinFileItem getPinFileItem(Context context, final String server,
            final String serverPath) {
        ContentResolver resolver = context.getContentResolver();
        PinFileItem item = null;
        try {
            String[] projection = {
                    PinFiles_Column._ID,
                    PinFiles_Column.SERVER,
                    PinFiles_Column.SERVER_PATH,
                    PinFiles_Column.LOCAL_PATH,
                    PinFiles_Column.LAST_UPDATED,
                    };
            String whereClause = PinFiles_Column.SERVER + " = ? AND " +
                    PinFiles_Column.SERVER_PATH + "= ? ";
            String[] args = { server, serverPath };
            Cursor cursor = resolver.query(DSFileProvider.CONTENT_URI_PINFILES,
                    projection, whereClause, args, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final String curServer = server;
                    final String curServerPath = serverPath;
                    final String localPath = cursor.getString(
                            cursor.getColumnIndex(PinFiles_Column.LOCAL_PATH));
                    final long lastUpdated = cursor.getLong(
                            cursor.getColumnIndex(PinFiles_Column.LAST_UPDATED));
                    item = PinFileItem.newInstance(curServer, curServerPath, localPath, lastUpdated);
                }
                cursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return item;
    }

    public static List<PinFileItem> getPinFileList(final Context context) {
        ContentResolver resolver = context.getContentResolver();
        List<PinFileItem> pinFileList = new ArrayList<PinFileItem>();
        try {
            String[] projection = {
                    PinFiles_Column._ID,
                    PinFiles_Column.SERVER,
                    PinFiles_Column.SERVER_PATH,
                    PinFiles_Column.LOCAL_PATH,
                    PinFiles_Column.LAST_UPDATED,
                    };
            Cursor cursor = resolver.query(DSFileProvider.CONTENT_URI_PINFILES,
                    projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        final String server = cursor.getString(
                                cursor.getColumnIndex(PinFiles_Column.SERVER));
                        final String serverPath = cursor.getString(
                                cursor.getColumnIndex(PinFiles_Column.SERVER_PATH));
                        final String localPath = cursor.getString(
                                cursor.getColumnIndex(PinFiles_Column.LOCAL_PATH));
                        final long lastUpdated = cursor.getLong(
                                cursor.getColumnIndex(PinFiles_Column.LAST_UPDATED));
                        pinFileList.add(PinFileItem.newInstance(
                                server, serverPath, localPath, lastUpdated));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return pinFileList;
    }
}
