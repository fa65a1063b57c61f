package com.zalvono.DSfile.photobackup

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.zalvono.DSfile.R
import com.zalvono.DSfile.activities.ToolbarActivity
import com.zalvono.DSfile.util.SynoLog
import com.zalvono.DSfile.widget.UnCancelableBackgroundWork
import com.zalvono.syphotobackup.core.MediaPathHelper
import com.zalvono.syphotobackup.core.PBServiceManager
import com.zalvono.syphotobackup.core.SyPhotoBackup
import com.zalvono.syphotobackup.item.BackupRecordItem
import com.zalvono.syphotobackup.item.MediaStoreSource
import com.zalvono.syphotobackup.util.SdkVerUtils

/**
 * Frees device space: deletes from the device the photos and videos that the backup already
 * uploaded, and marks their backup records as cleaned so they are neither listed nor uploaded
 * again. The page shows how many such items there are and how much space they take.
 */
class PBReleaseSpaceActivity : ToolbarActivity() {

    /**
     * A backed-up item still on the device: its MediaStore row and its size in bytes.
     */
    private class ReleasableItem(val uri: Uri, val size: Long)

    private lateinit var tvSummary: TextView
    private lateinit var btnRelease: Button

    private var mItems: List<ReleasableItem> = emptyList()

    /**
     * Items the system asks the user about before deleting them (SDK 30 and later); they are
     * already marked as cleaned and are marked back if the user declines.
     */
    private var mPendingConfirmItems: List<ReleasableItem> = emptyList()
    private var mReleasedSize = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_backup_release_space)
        setTitle(R.string.pb_release_space_title)
        setDisplayHomeAsUpEnabled(true)

        tvSummary = findViewById(R.id.tv_release_space_summary)
        btnRelease = findViewById(R.id.btn_release_space)
        btnRelease.setOnClickListener { releaseSpace() }

        loadItems()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun loadItems() {
        UnCancelableBackgroundWork(this, doInBackground = {
            findReleasableItems()
        }, onPostExecute = { items ->
            mItems = items
            updateSummary()
        }).execute()
    }

    private fun updateSummary() {
        if (mItems.isEmpty()) {
            tvSummary.setText(R.string.pb_release_space_none)
            btnRelease.isEnabled = false
        } else {
            val size = Formatter.formatShortFileSize(this, mItems.sumOf { it.size })
            tvSummary.text = getString(R.string.pb_release_space_summary, mItems.size, size)
            btnRelease.isEnabled = true
        }
    }

    /**
     * The uploaded records that are not cleaned yet and whose file is still in MediaStore.
     */
    private fun findReleasableItems(): List<ReleasableItem> {
        return SyPhotoBackup.backupDbManager.listAllUploadedFilePath().mapNotNull { record ->
            findMediaStoreItem(record)
        }
    }

    /**
     * Records that know their MediaStore row are looked up by id, others by their file path.
     */
    private fun findMediaStoreItem(record: BackupRecordItem): ReleasableItem? {
        val source = MediaStoreSource.fromLong(record.dbType)
        val selection: String
        val selectionArgs: Array<String>
        if (record.dbId >= 0) {
            selection = "${MediaStore.MediaColumns._ID} = ?"
            selectionArgs = arrayOf(record.dbId.toString())
        } else {
            @Suppress("DEPRECATION")
            selection = "${MediaStore.MediaColumns.DATA} = ?"
            selectionArgs = arrayOf(MediaPathHelper.fromCustomizedPath(record.path).getAbsolutePath())
        }
        return try {
            contentResolver.query(
                source.uri,
                arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.SIZE),
                selection,
                selectionArgs,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))
                    val sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
                    val size = if (sizeIndex >= 0) cursor.getLong(sizeIndex) else 0L
                    ReleasableItem(ContentUris.withAppendedId(source.uri, id), size)
                } else null
            }
        } catch (e: Exception) {
            SynoLog.e(LOG_TAG, "Query of backed-up item failed: " + record.path, e)
            null
        }
    }

    private fun releaseSpace() {
        val items = mItems
        if (items.isEmpty()) return
        btnRelease.isEnabled = false
        PBServiceManager.isReleaseSpaceRunning = true
        UnCancelableBackgroundWork(this, doInBackground = {
            deleteItems(items)
        }, onPostExecute = { needConfirm ->
            if (needConfirm.isNotEmpty() && SdkVerUtils.isSdk30()) {
                requestDeleteConfirmation(needConfirm)
            } else {
                onReleaseFinished()
            }
        }).execute()
    }

    /**
     * Deletes the items the app may delete itself and returns those the system refused with a
     * SecurityException, which need the user's consent.
     */
    private fun deleteItems(items: List<ReleasableItem>): List<ReleasableItem> {
        val dbManager = SyPhotoBackup.backupDbManager
        val needConfirm = ArrayList<ReleasableItem>()
        mReleasedSize = 0L
        for (item in items) {
            // Marked first: the record is found through the MediaStore row, which the delete
            // removes.
            dbManager.markPhotoDeleted(item.uri, true)
            try {
                if (contentResolver.delete(item.uri, null, null) > 0) {
                    mReleasedSize += item.size
                } else {
                    dbManager.markPhotoDeleted(item.uri, false)
                }
            } catch (e: SecurityException) {
                if (SdkVerUtils.isSdk30()) {
                    needConfirm.add(item)
                } else {
                    dbManager.markPhotoDeleted(item.uri, false)
                }
            }
        }
        return needConfirm
    }

    private fun requestDeleteConfirmation(items: List<ReleasableItem>) {
        mPendingConfirmItems = items
        try {
            val request = MediaStore.createDeleteRequest(contentResolver, items.map { it.uri })
            startIntentSenderForResult(request.intentSender, REQUEST_DELETE_CONFIRM, null, 0, 0, 0)
        } catch (e: Exception) {
            SynoLog.e(LOG_TAG, "Delete request failed", e)
            onDeleteConfirmed(false)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_DELETE_CONFIRM) {
            onDeleteConfirmed(resultCode == Activity.RESULT_OK)
        }
    }

    private fun onDeleteConfirmed(confirmed: Boolean) {
        val items = mPendingConfirmItems
        mPendingConfirmItems = emptyList()
        if (confirmed) {
            mReleasedSize += items.sumOf { it.size }
            onReleaseFinished()
        } else {
            UnCancelableBackgroundWork(this, doInBackground = {
                items.forEach { SyPhotoBackup.backupDbManager.markPhotoDeleted(it.uri, false) }
            }, onPostExecute = {
                onReleaseFinished()
            }).execute()
        }
    }

    private fun onReleaseFinished() {
        PBServiceManager.isReleaseSpaceRunning = false
        Toast.makeText(this, getString(R.string.pb_release_space_done,
            Formatter.formatShortFileSize(this, mReleasedSize)), Toast.LENGTH_SHORT).show()
        loadItems()
    }

    companion object {
        private const val LOG_TAG = "PBReleaseSpaceActivity"
        private const val REQUEST_DELETE_CONFIRM = 1
    }
}
