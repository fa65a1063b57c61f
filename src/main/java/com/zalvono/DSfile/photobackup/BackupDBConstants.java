/*
 * Names the backup record table, its columns, the integers stored in its boolean columns and two
 * marker strings for the md5 column; BackupRecordsUtil builds its schema and queries from these.
 */
package com.zalvono.DSfile.photobackup;

import android.provider.BaseColumns;

/**
 * DS file backup DB constants
 */
public interface BackupDBConstants extends BaseColumns {
    /**
     * The table name to scan md5 files.
     */
    public static final String BackupTableName = "MD5LIST";

    /**
     * file path
     * <P>Type: TEXT</P>
     */
    public static final String _PATH = "_path";

    public static final String _MODIFIED_TIME = "_modified_time";
    public static final String _ADDED_TIME = "_added_time";
    public static final String _TAKEN_TIME = "_taken_time";
    public static final String _UPLOAD_TIME = "_upload_time";
    public static final String _MD5 = "_md5";
    public static final String _DB_TYPE = "_db_type";
    public static final String _HAD_BEEN_CLEANED = "_had_been_cleaned";
    public static final String _UPLOADED = "_uploaded";

    /**
     * The _uploaded and _had_been_cleaned columns are declared INTEGER and hold these values.
     */
    public static final int BOOL_FALSE = 0;
    public static final int BOOL_TRUE = 1;

    /**
     * Rows whose md5 is FAKE_MD5 are left out of listAllUploadedFilePath.
     */
    public static final String FAKE_MD5 = "FAKE_MD5";
    public static final String MD5_NOT_EXIST = "FILE_DELETED";
}
