/*
 * Opens and versions the SQLite database that records backed-up files, one row per path. A new
 * install gets the full table from BackupDBConstants in onCreate. A version-1 database is handled
 * in onUpgrade, which adds the UPLOADED column and marks image-source rows as uploaded.
 * SQLiteOpenHelper chooses between these hooks on first open by comparing dbVersion with the
 * stored version, so raising dbVersion needs a matching branch in onUpgrade.
 */
package com.zalvono.DSfile.photobackup

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zalvono.DSfile.photobackup.BackupDBConstants.ADDED_TIME
import com.zalvono.DSfile.photobackup.BackupDBConstants.BOOL_TRUE
import com.zalvono.DSfile.photobackup.BackupDBConstants.BackupTableName
import com.zalvono.DSfile.photobackup.BackupDBConstants.DB_TYPE
import com.zalvono.DSfile.photobackup.BackupDBConstants.HAD_BEEN_CLEANED
import com.zalvono.DSfile.photobackup.BackupDBConstants.MD5
import com.zalvono.DSfile.photobackup.BackupDBConstants.MODIFIED_TIME
import com.zalvono.DSfile.photobackup.BackupDBConstants.PATH
import com.zalvono.DSfile.photobackup.BackupDBConstants.TAKEN_TIME
import com.zalvono.DSfile.photobackup.BackupDBConstants.UPLOADED
import com.zalvono.DSfile.photobackup.BackupDBConstants.UPLOAD_TIME
import com.zalvono.syphotobackup.item.MediaStoreSource

class BackupRecordDBHelper(context: Context) : SQLiteOpenHelper(context,dbName, null, dbVersion) {

    companion object{
        // Update DB Version If need
        private const val dbName = "DS_Photo_Backup.db"
        /**
         * The step from 1 to 2 is the one that adds UPLOADED.
         */
        private const val dbVersion = 2
    }

    override fun onCreate(db: SQLiteDatabase) {
        // PATH is the primary key, so each file path has at most one row.
        db.execSQL("CREATE TABLE IF NOT EXISTS $BackupTableName( $PATH VARCHAR PRIMARY KEY, $MODIFIED_TIME INTEGER, $ADDED_TIME INTEGER, $TAKEN_TIME INTEGER, $UPLOAD_TIME INTEGER, $MD5 VARCHAR, $DB_TYPE INTEGER, $HAD_BEEN_CLEANED INTEGER, $UPLOADED INTEGER);")
    }

    override fun onUpgrade( sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only oldVersion 1 has a branch; any other value throws, so opening the database fails.
        when (oldVersion) {
            // Existing rows first get 0 from the default, then the update below sets image rows to
            // 1.
            1 -> {sqLiteDatabase.execSQL( "ALTER TABLE $BackupTableName ADD COLUMN $UPLOADED INTEGER default 0")
                upgradeV2SetUploaded(sqLiteDatabase)}
            else -> throw IllegalStateException("onUpgrade() with unknown oldVersion $oldVersion")
        }
    }

    private fun upgradeV2SetUploaded(sqLiteDatabase: SQLiteDatabase){
        //After the upgrade, all the record for photo file should be uploaded
        val type : String = MediaStoreSource.EXTERNAL_IMAGE.toLong().toString()
        val values = ContentValues().apply { put(UPLOADED, BOOL_TRUE)  }
        val selection = "$DB_TYPE=?"
        val selectionArgs= arrayOf(type)
        sqLiteDatabase.update(BackupTableName,values,selection, selectionArgs)
    }
}
