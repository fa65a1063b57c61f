/*
 * Table name, column names and marker values for the backup record table; BackupRecordDBHelper
 * builds its schema and upgrade query from these names.
 */
package com.zalvono.DSfile.photobackup

import android.provider.BaseColumns

object BackupDBConstants: BaseColumns {
    const val MD5_NOT_EXIST = "FILE_DELETED"
    const val FAKE_MD5 = "FAKE_MD5"

    const val BackupTableName = "MD5LIST"
    const val PATH = "_path"
    const val MODIFIED_TIME = "_modified_time"
    const val ADDED_TIME = "_added_time"
    const val TAKEN_TIME = "_taken_time"
    const val UPLOAD_TIME = "_upload_time"
    const val MD5 = "_md5"
    const val DB_TYPE = "_db_type" //storage source / file type
    const val HAD_BEEN_CLEANED = "_had_been_cleaned"

    const val UPLOADED      = "_uploaded"
    /**
     * Integer flags for INTEGER columns such as UPLOADED, since SQLite has no boolean type.
     */
    const val BOOL_TRUE     = 1
    const val BOOL_FALSE    = 0
}
