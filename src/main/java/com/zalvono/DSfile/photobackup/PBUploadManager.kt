/*
 * Uploads one queued backup item and reports the outcome as a PhotoBackupResult. doPhotoBackup
 * drops non-media and listed downloaded files, requires a positive size and modified time and an
 * existing file, then checks the file's MD5 against earlier records before uploading through the
 * shared WebApiConnectionManager photo-backup instance. Files outside DCIM go into a subfolder of
 * the upload folder that createFolderForNonDCIM makes first. currentBackupTask holds the task
 * being uploaded until cancelCurrentTask stops the connection's upload and clears it.
 */
package com.zalvono.DSfile.photobackup

import com.zalvono.DSfile.WebApiConnectionManager
import com.zalvono.DSfile.WebApiErrorCode
import com.zalvono.DSfile.WebIOException
import com.zalvono.DSfile.app.App
import com.zalvono.DSfile.util.SynoLog
import com.zalvono.DSfile.util.Utils
import com.zalvono.sylibx.synofile.SynoFile
import com.zalvono.syphotobackup.core.BackupResult
import com.zalvono.syphotobackup.core.BackupUploadManager
import com.zalvono.syphotobackup.db.BackupQueueTable
import com.zalvono.syphotobackup.util.PBUtils
import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.greenrobot.eventbus.EventBus

class PBUploadManager : BackupUploadManager() {

    /**
     * Set once doPhotoBackup passes its early filters; cancelCurrentTask resets it to null.
     */
    var currentBackupTask: BackupQueueTable? = null

    companion object {
        private const val TAG = "PBUploadManager"
        private var sInstance: PBUploadManager? = null
        /**
         * Created on the first call and then reused, so every caller of getInstance shares
         * currentBackupTask.
         */
        fun getInstance(): PBUploadManager = sInstance ?: PBUploadManager().also { sInstance = it }
    }

    override fun cancelCurrentTask() {
        WebApiConnectionManager.getPBInstance().cancelPhotoBackup()
        currentBackupTask = null
    }

    override fun isCurrentTaskVideo(): Boolean {
        return false
    }

    override fun doPhotoBackup(backupTask: BackupQueueTable): PhotoBackupResult {
        SynoLog.d(PBConfig.LOG_TAG, "doPhotoBackup()")
        val context = App.getContext()
        // The queued record path is converted with toMediaPath and then adjusted for external
        // storage; the skip list, existence check and DCIM test all use this path.
        val absolutePath = adjustExternalPath(backupTask.backupRecordPath.toMediaPath(), context!!)
        // Files that are neither pictures nor videos are reported as SUCCESS without any upload.
        if (!Utils.isPicture(absolutePath) && !Utils.isVideo(absolutePath)) {
            return PhotoBackupResult(BackupResult.SUCCESS)
        } else {
            // A path equal to an entry of the downloaded-file list is reported as
            // PHOTOBACKUP_DUPLICATE_MD5 without reading the file.
            for (skippedFile in BackupRecordsUtil.getDownloadedFileList()) {
                if (skippedFile.path == absolutePath) {
                    SynoLog.d(PBConfig.LOG_TAG, "Skip downloaded path: $absolutePath")
                    return PhotoBackupResult(BackupResult.PHOTOBACKUP_DUPLICATE_MD5)
                }
            }
        }
        currentBackupTask = backupTask
        val source = backupTask.source

        // Progress restarts at 0 for each task; the listener on BackupItem then posts every later
        // value through the same event.
        EventBus.getDefault().post(PBServiceEvent.updateProgress(0))
        val backupItem = BackupItem(context, backupTask, BackupFileBody.OnProgressChangeListener { progress ->
            EventBus.getDefault().post(PBServiceEvent.updateProgress(progress))
        })

        val fileSize = backupItem.backupBody.fileSize
        val modifiedTime = backupItem.modifiedTime
        val file = SynoFile(absolutePath)
        // Under scoped storage the file counts as present without calling exists().
        val isExist = file.isScopedStorage || file.exists()
        SynoLog.i(TAG, "size = $fileSize")
        SynoLog.i(TAG, "modifiedTime = $modifiedTime")
        SynoLog.i(TAG, "file path = $absolutePath")
        SynoLog.i(TAG, "file exist = $isExist")
        // A size or modified time of zero or less, or a missing file, yields
        // PHOTOBACKUP_FILE_NOT_EXIST.
        if (fileSize > 0L && modifiedTime > 0L && isExist) {
            val isPhotoOnly = PBConfig.uploadPhotoOnly
            val isVideo = source.isVideo
            // Falls back to the FILE_DELETED sentinel when there is no input stream or reading
            // throws; the sentinel skips the duplicate lookup below but the upload is still tried.
            val fileMD5 = try {
                backupItem.backupBody.getFileInputStream()?.let {
                    BackupRecordsUtil.readFileMD5(it, fileSize)
                } ?: "FILE_DELETED"
            } catch (e: IOException) {
                e.printStackTrace()
                "FILE_DELETED"
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
                "FILE_DELETED"
            }
            // With photo-only on, a video counts as SUCCESS without uploading, though its MD5 has
            // already been read.
            return if (isPhotoOnly && isVideo) {
                PhotoBackupResult(BackupResult.SUCCESS)
            } else if ("FILE_DELETED" != fileMD5 &&
                    BackupRecordsUtil.queryMD5Exist(fileMD5)) {
                PhotoBackupResult(BackupResult.PHOTOBACKUP_DUPLICATE_MD5)
            } else {
                val uploadFolder = PBConfig.getUploadFolder()
                val pbInstance = WebApiConnectionManager.getPBInstance()
                // DCIM files go straight into the upload folder; others need their subfolder
                // first, and a folder failure is returned as is without uploading.
                val result = if (PBUtils.isDCIMPath(absolutePath)) {
                    pbInstance.doPhotoBackup(uploadFolder, backupItem)
                } else {
                    val result = createFolderForNonDCIM(absolutePath)
                    if (result == UploadResult.SUCCESS) {
                        // If getFolderNameOfFilePath returns Screenshots and the upload folder is
                        // /home/backup, the target becomes /home/backup/Screenshots.
                        val destFolder = uploadFolder + "/" + PhotoBackupUtils.getFolderNameOfFilePath(absolutePath)
                        val adjustResult = pbInstance.doPhotoBackup(destFolder, backupItem)
                        SynoLog.i(TAG, "result = $adjustResult")
                        // A refusal inside the subfolder is reported apart from a refusal on
                        // making it, so the two map to different error codes below.
                        if (adjustResult == UploadResult.NO_PERMISSION) {
                            UploadResult.PHOTOBACKUP_SUBPATH_NO_PERMISSION
                        } else {
                            adjustResult
                        }
                    } else {
                        result
                    }
                }
                // code stays -1 unless the result has its own PBConfig error code; both permission
                // results become NO_SPACE_PERMISSION with different codes, FILE_TOO_LARGE is
                // reported as UPLOAD_EXCEED_QUOTA and any unlisted result as UNKNOWN.
                val code: Int
                val backupResult = when (result) {
                    UploadResult.SUCCESS -> {
                        code = -1
                        BackupResult.SUCCESS
                    }
                    UploadResult.FAILED_CONNECTION -> {
                        code = -1
                        BackupResult.FAILED_CONNECTION
                    }
                    UploadResult.BAD_PATH -> {
                        code = PBConfig.ERROR_CODE_BAD_PATH
                        BackupResult.API_ERROR
                    }
                    UploadResult.NO_PERMISSION -> {
                        code = PBConfig.ERROR_CODE_NO_PERMISSION
                        BackupResult.NO_SPACE_PERMISSION
                    }
                    UploadResult.PHOTOBACKUP_SUBPATH_NO_PERMISSION -> {
                        code = PBConfig.ERROR_CODE_NO_SUB_PATH_PERMISSION
                        BackupResult.NO_SPACE_PERMISSION
                    }
                    UploadResult.UPLOAD_EXCEED_QUOTA -> {
                        code = -1
                        BackupResult.UPLOAD_EXCEED_QUOTA
                    }
                    UploadResult.PHOTOBACKUP_DUPLICATE_MD5 -> {
                        code = -1
                        BackupResult.PHOTOBACKUP_DUPLICATE_MD5
                    }
                    UploadResult.FILE_TOO_LARGE -> {
                        code = -1
                        BackupResult.UPLOAD_EXCEED_QUOTA
                    }
                    else -> {
                        code = -1
                        BackupResult.UNKNOWN
                    }
                }
                PhotoBackupResult(backupResult, errCode = code)
            }
        } else {
            return PhotoBackupResult(BackupResult.PHOTOBACKUP_FILE_NOT_EXIST)
        }
    }

    /*
     * 1. create the folder if not exist first. (maybe permission issue)
     * 2. upload to destinationFolder + "/" + foldername
     */
    private fun createFolderForNonDCIM(filePath: String): UploadResult {
        val foldername = PhotoBackupUtils.getFolderNameOfFilePath(filePath)
        val destinationFolder = PBConfig.getUploadFolder()
        val pbInstance = WebApiConnectionManager.getPBInstance()
        try {
            // An existing folder is not an error, since FILE_EXISTS maps to SUCCESS, so this can
            // run for every non-DCIM file.
            pbInstance.makeDir(destinationFolder, foldername)
        } catch (e: WebIOException) {
            // An insufficient-privilege status becomes NO_PERMISSION; any other status, including
            // one absent from the map, becomes FAILED_CONNECTION.
            val apiStatusCode = WebApiErrorCode.getStatusCodeMap()[e.statusCode]
            return when (apiStatusCode) {
                WebApiErrorCode.WEBFMERR_FILE_EXISTS -> {
                    UploadResult.SUCCESS
                }
                WebApiErrorCode.WEBFMERR_INSUFFICIENT_PRIVILEGE -> {
                    UploadResult.NO_PERMISSION
                }
                else -> {
                    SynoLog.d(PBConfig.LOG_TAG, "createFolder error, status code : " + e.statusCode)
                    UploadResult.FAILED_CONNECTION
                }
            }
        } catch (e: IOException) {
            // Other IOExceptions are wrapped in a WebIOException so the same status lookup and
            // mapping apply.
            val webException = WebIOException(e)
            val apiStatusCode = WebApiErrorCode.getStatusCodeMap()[webException.statusCode]
            return when (apiStatusCode) {
                WebApiErrorCode.WEBFMERR_FILE_EXISTS -> {
                    UploadResult.SUCCESS
                }
                WebApiErrorCode.WEBFMERR_INSUFFICIENT_PRIVILEGE -> {
                    UploadResult.NO_PERMISSION
                }
                else -> {
                    SynoLog.d(PBConfig.LOG_TAG, "createFolder error, status code : " + webException.statusCode)
                    UploadResult.FAILED_CONNECTION
                }
            }
        }
        return UploadResult.SUCCESS
    }
}
