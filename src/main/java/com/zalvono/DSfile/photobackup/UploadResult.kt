package com.zalvono.DSfile.photobackup

/**
 * Outcome code reported for a single upload attempt.
 */
enum class UploadResult {
    SUCCESS,
    UNKNOWN,
    FAILED_CONNECTION,
    BAD_PATH,
    NO_PERMISSION,
    UPLOAD_EXCEED_QUOTA,
    PHOTOBACKUP_DUPLICATE_MD5,
    PHOTOBACKUP_SUBPATH_NO_PERMISSION,
    FILE_TOO_LARGE,
    FILE_EXISTS
}
