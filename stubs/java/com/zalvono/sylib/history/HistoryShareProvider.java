// Stand-in for the maker's history library: the content provider through which the maker's apps
// read one another's saved logins (ShareHistoryManager.queryHistoryFromOtherApp). Its authority is
// "<history name>" + ShareHistoryManager.SHARE_AUTHORITY_SUFFIX, where the history name is the one
// the app passes to ShareHistoryManager.getInstance; it serves those records (latest first),
// without passwords, one row each.
package com.zalvono.sylib.history;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class HistoryShareProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String authority = uri.getAuthority();
        if (authority == null || !authority.endsWith(ShareHistoryManager.SHARE_AUTHORITY_SUFFIX)) {
            return null;
        }
        String name = authority.substring(0, authority.length() - ShareHistoryManager.SHARE_AUTHORITY_SUFFIX.length());
        MatrixCursor cursor = new MatrixCursor(ShareHistoryManager.SHARE_COLUMNS);
        for (HistoryRecord record : ShareHistoryManager.getInstance(getContext(), name).getSavedRecords()) {
            cursor.addRow(new Object[]{record.getAddress(), record.getAccount(), record.getPath(),
                    record.getHttpPort(), record.getHttpsPort(), record.isHttps() ? 1 : 0,
                    record.getService() == null ? null : record.getService().name()});
        }
        return cursor;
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
