/*
 * Serves read-only access to files in the app's private temp directory through content URIs. The
 * last path segment of a URI names the file, which queryDownloadFile resolves against
 * Utils.getPrivateTempPath(). query builds a one-row cursor describing that file, getType derives
 * its MIME type from the name, and openFile returns a read-only descriptor. insert, delete and
 * update change nothing.
 */
package com.zalvono.DSfile.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.zalvono.DSfile.util.SynoLog;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.sylib.ui3.util.FileInfoHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class ExternalAccessProvider extends ContentProvider {

    public static final String PATH_FOR_TEMP_FILE = "temp";
    public static final String AUTHORITY = "com.zalvono.dsfile.external";

    private static final String LOG_TAG = ExternalAccessProvider.class.getSimpleName();

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_MIME_TYPE = "mime_type";
    private static final String COLUMN_DISPLAY_NAME = "_display_name";
    private static final String COLUMN_DATA = "_data";
    private static final String COLUMN_SIZE = "_size";

    /**
     * Default projection when the caller passes none; mime_type is not in it, so that column is
     * filled only when requested explicitly.
     */
    private final static String[] ALL_COLUMNS = new String[]{
            COLUMN_ID,
            COLUMN_DISPLAY_NAME,
            COLUMN_DATA,
            COLUMN_SIZE,
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return queryTempFileInfo(uri, projection);
    }

    @Override
    public String getType(Uri uri) {
        String fileName = getFileNameFromUri(uri);

        // get mime type
        return FileInfoHelper.getInstance().getMimeTypeByFileName(fileName);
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
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only read access is granted: "r" gives MODE_READ_ONLY, "rw" logs the error but still
        // opens read-only, and "w" alone leaves m at 0 and throws.
        int m = 0;
        if (mode.contains("w") || mode.contains("+")) {
            SynoLog.e(LOG_TAG, "Don't support write mode and append mode");
        }
        if (mode.contains("r")) {
            m |= ParcelFileDescriptor.MODE_READ_ONLY;
        }
        if (m == 0) {
            throw new FileNotFoundException("Unsupported mode: " + mode);
        }

        File file = queryDownloadFile(uri);
        ParcelFileDescriptor pfd = null;
        if (file != null) {
            // ParcelFileDescriptor.open throws FileNotFoundException when the file does not exist;
            // the null path here means the temp directory could not be resolved.
            pfd = ParcelFileDescriptor.open(file, m);
        } else {
            SynoLog.e(LOG_TAG, "The download path for the temp file is null");
        }

        return pfd;
    }

    private String getFileNameFromUri(Uri uri) {
        String[] str = uri.toString().split(File.separator);
        String fileName = null;
        if (str.length > 1) {
            fileName = str[(str.length - 1)];
        }
        return fileName;
    }

    private Cursor queryTempFileInfo(Uri uri, String[] projection) {
        String[] cols;
        if (projection != null && projection.length != 0) {
            cols = projection;
        } else {
            cols = ALL_COLUMNS;
        }
        File file = queryDownloadFile(uri);

        MatrixCursor cursor = new MatrixCursor(cols);
        // An unresolvable temp directory yields an empty cursor with the requested columns rather
        // than null.
        if (file == null) {
            return cursor;
        }
        List<Object> row = new ArrayList<Object>();

        // Values are added in the order of cols so each lines up with its column; _id is always 1
        // since a URI names a single file, and unknown columns get null to keep the row length
        // equal to the column count.
        for (String col : cols) {
            switch (col) {
                case COLUMN_ID:
                    row.add(1);
                    break;
                case COLUMN_DISPLAY_NAME:
                    row.add(file.getName());
                    break;
                case COLUMN_DATA:
                    row.add("");
                    break;
                case COLUMN_SIZE:
                    row.add(file.length());
                    break;
                case COLUMN_MIME_TYPE:
                    String mimeType = FileInfoHelper.getInstance().getMimeTypeByFileName(file.getName());
                    row.add(mimeType);
                    break;
                default:
                    row.add(null);
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    private File queryDownloadFile(Uri uri){
        String dir;
        try {
            dir = Utils.getPrivateTempPath();
        } catch (FileNotFoundException e) {
            // A missing temp directory is reported as null, which query turns into an empty cursor
            // and openFile into a null descriptor.
            return null;
        }
        String fileName = getFileNameFromUri(uri);
        String path = dir + File.separator + fileName;
        return (!TextUtils.isEmpty(path)) ? new File(path) : null;
    }
}
