/*
 * Lists the numeric error codes the file web API can return and turns a reported number into a
 * localized message. getErrorString builds two fresh maps on each call: number to constant from
 * getStatusCodeMap, then constant to string resource from getErrorCodeMap. It reads the text
 * through the resources of App.getContext(). A number with no constant, or a constant with no
 * resource entry, falls back to the unknown-error text followed by a colon and the number. Only
 * getErrorCodeMap decides a constant's text; the comments beside the constants are not read by any
 * code.
 */
package com.zalvono.DSfile;

import com.zalvono.DSfile.app.App;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants are grouped by operation through their number ranges: 400s for general failures, 800s
 * for favorites, 1000s for move and copy, 1300s for compress and 1400s for extract.
 */
public enum WebApiErrorCode {
    WEBFMERR_NO_PERMISSION(105),/* error_noprivilege */
    WEBFMERR_INVALID_PARAMETER(400),/* error_error_system */
    WEBFMERR_PROGRAM_FAILED(401),
    WEBFMERR_SYSTEM_BUSY(402),
    WEBFMERR_NO_SUCH_USER(403),/* error_invalid_user_group*/
    WEBFMERR_NO_SUCH_GROUP(404),
    WEBFMERR_NO_SUCH_USER_GROUP(405),
    WEBFMERR_DISCONNECT_FROM_DC(406),/* error_testjoin */
    WEBFMERR_INSUFFICIENT_PRIVILEGE(407),/* error_privilege_not_enough */
    WEBFMERR_NOT_FOUND(408),/* file not found, error_no_path */
    WEBFMERR_FS_NO_SUPPORT(409),/* error_privilege_not_enough */
    WEBFMERR_SERVER_UNREACHABLE(410),/* conn_rv_fail */
    WEBFMERR_VOLUME_READ_ONLY(411),/* error_fs_ro */
    WEBFMERR_NAME_TOO_LONG(412),/* error_long_path */
    WEBFMERR_ENC_NAME_TOO_LONG(413),
    WEBFMERR_FILE_EXISTS(414),/* error_file_exist */
    WEBFMERR_NOT_ENOUGH_QUOTA(415),
    WEBFMERR_NOT_ENOUGH_VOLUME_SPACE(416),
    WEBFMERR_DISK_IO_FAILED(417),/* error_io */
    WEBFMERR_INVALID_PATHNAME(418),
    WEBFMERR_FAT_FILENAME_ILLEGAL(419),
    WEBFMERR_DEVICE_BUSY(420),
    WEBFMERR_MOUNT_POINT_BUSY(421),/* error_folder_busy */
    /**
     * WEBFMERR_SEARCH_CACHE has no entry in getErrorCodeMap, so getErrorString(600) yields the
     * unknown-error text plus ":600".
     */
    WEBFMERR_SEARCH_CACHE(600),

    // file favorite
    WEBFMERR_FAVORITE_SAME_PATH(800),/* same_favorite_path */
    WEBFMERR_FAVORITE_SAME_NAME(801),/* same_favorite_name */
    WEBFMERR_FAVORITE_LIMIT(802),/* over_limit */

    WEBFMERR_DELETE_ERR(900),/* delete_error_rmdir */

    /**
     * WEBFMERR_COPY_ERR, WEBFMERR_MOVE_ERR and WEBFMERR_MVCP_NO_OVERWRITE_INFO also have no
     * resource entry, so for example 1001 is shown as the unknown-error text plus ":1001".
     */
    WEBFMERR_COPY_ERR(1000),
    WEBFMERR_MOVE_ERR(1001),
    WEBFMERR_MVCP_DEST_ERR(1002),/* error_privilege_not_enough */
    WEBFMERR_MVCP_NO_OVERWRITE_INFO(1003),
    WEBFMERR_MVCP_OVERWRITE_FAIL(1004),/* error_overwrite_fail */
    WEBFMERR_MVCP_PATH_CONFLICT(1005),/* error_select_conflict */
    WEBFMERR_MVCP_FAT_FILENAME_ILLEGAL(1006),/* mvcp_filename_illegal */
    WEBFMERR_MVCP_FILESIZE_TOO_LARGE(1007),/* mvcp_file_too_big */

    WEBFMERR_MKDIR_ERR(1100),/* error_system */
    WEBFMERR_TOO_MANY_DIR(1101),/* error_too_many_folder */

    WEBFMERR_RENAME_ERR(1200),/* error_system */

    // compress
    WEBFMERR_COMPRESS_ERR(1300),/* error_system */
    WEBFMERR_COMPRESS_ARCHIVE_NAME_TOO_LONG(1301),/* compress_error_long_name */

    // extract
    WEBFMERR_EXTRACT_ERR(1400),/* error_system */
    WEBFMERR_EXTRACT_INVALID_ARCHIVE(1401),/* error_invalid_archive */
    WEBFMERR_EXTRACT_INVALID_ARCHIVE_DATA(1402),/* error_invalid_archive_data */
    WEBFMERR_EXTRACT_INCORRECT_PASSWORD(1403),/* error_password */
    WEBFMERR_EXTRACT_LIST_FAIL(1404),/* error_system */
    WEBFMERR_EXTRACT_INVALID_ITEMID(1405),/* error_system */


    /**
     * The semicolon closes the constant list; a new constant goes before it, needs a number not
     * used by any other constant, and needs a getErrorCodeMap entry to get its own message.
     */
    WEBFMERR_SHARE_OVER_ACCOUNT_LIMIT(2001);/* over_account_limit */

    /**
     * The number the server reports; getStatusCodeMap keys its lookup on this value.
     */
    private final int statusCode;

    WebApiErrorCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Each code by its number, for looking up the number a server or an exception reports.
     */
    public static Map<Integer, WebApiErrorCode> getStatusCodeMap() {
        // Built anew on every call; put overwrites, so if two constants ever shared a number the
        // one declared later would win. Every number declared here is distinct.
        Map<Integer, WebApiErrorCode> statusCodeMap = new HashMap<>();
        for (WebApiErrorCode code : values()) {
            statusCodeMap.put(code.statusCode, code);
        }
        return statusCodeMap;
    }

    /**
     * Worked example: 408 finds WEBFMERR_NOT_FOUND, which maps to R.string.error_no_path, and that
     * string is returned.
     */
    public static String getErrorString(int error) {
        Map<WebApiErrorCode, Integer> errorCodeMap = getErrorCodeMap();
        // A number with no constant, such as 9999, gives null here rather than an exception.
        WebApiErrorCode code = getStatusCodeMap().get(error);
        // No null key is ever put into errorCodeMap, so a null code fails this test and goes to
        // the fallback.
        if (errorCodeMap.containsKey(code)) {
            return App.getContext().getResources().getString(errorCodeMap.get(code));
        }
        // For example, 9999 gives the unknown-error text followed by ":9999".
        return App.getContext().getResources().getString(R.string.str_unknown_error) + ":" + error;
    }

    /**
     * Returns a new map on each call, so a caller may change it without affecting other callers.
     * Many codes share one message: 400, 401, 402, 419, 420, 1100, 1200, 1300, 1400, 1404 and 1405
     * all map to error_error_system.
     */
    public static Map<WebApiErrorCode, Integer> getErrorCodeMap() {
        Map<WebApiErrorCode, Integer> errorCodeMap = new HashMap<>();
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_NO_PERMISSION, R.string.error_noprivilege);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_INVALID_PARAMETER, R.string.error_error_system);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_PROGRAM_FAILED, R.string.error_error_system);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_SYSTEM_BUSY, R.string.error_error_system);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_NO_SUCH_USER, R.string.error_invalid_user_group);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_NO_SUCH_GROUP, R.string.error_invalid_user_group);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_NO_SUCH_USER_GROUP, R.string.error_invalid_user_group);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_DISCONNECT_FROM_DC, R.string.error_testjoin);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_INSUFFICIENT_PRIVILEGE, R.string.error_privilege_not_enough);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_NOT_FOUND, R.string.error_no_path);
        // WEBFMERR_FS_NO_SUPPORT shares error_privilege_not_enough with 407, as
        // WEBFMERR_MVCP_DEST_ERR does further down.
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_FS_NO_SUPPORT, R.string.error_privilege_not_enough);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_SERVER_UNREACHABLE, R.string.conn_rv_fail);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_VOLUME_READ_ONLY, R.string.error_fs_ro);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_NAME_TOO_LONG, R.string.error_long_path);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_ENC_NAME_TOO_LONG, R.string.error_encryption_long_path);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_FILE_EXISTS, R.string.error_file_exist);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_NOT_ENOUGH_QUOTA, R.string.error_quota_not_enough);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_NOT_ENOUGH_VOLUME_SPACE, R.string.error_space_not_enough);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_DISK_IO_FAILED, R.string.error_io);
        // WEBFMERR_INVALID_PATHNAME is shown with the reserved-name message.
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_INVALID_PATHNAME, R.string.error_reserved_name);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_FAT_FILENAME_ILLEGAL, R.string.error_error_system);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_DEVICE_BUSY, R.string.error_error_system);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_MOUNT_POINT_BUSY, R.string.error_folder_busy);

        errorCodeMap.put(WebApiErrorCode.WEBFMERR_FAVORITE_SAME_PATH, R.string.same_favorite_path);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_FAVORITE_SAME_NAME, R.string.same_favorite_name);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_FAVORITE_LIMIT, R.string.over_limit);

        errorCodeMap.put(WebApiErrorCode.WEBFMERR_DELETE_ERR, R.string.delete_error_rmdir);

        errorCodeMap.put(WebApiErrorCode.WEBFMERR_MVCP_OVERWRITE_FAIL, R.string.error_overwrite_fail);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_MVCP_PATH_CONFLICT, R.string.error_select_conflict);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_MVCP_FAT_FILENAME_ILLEGAL, R.string.mvcp_filename_illegal);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_MVCP_FILESIZE_TOO_LARGE, R.string.mvcp_file_too_big);

        errorCodeMap.put(WebApiErrorCode.WEBFMERR_MKDIR_ERR, R.string.error_error_system);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_TOO_MANY_DIR, R.string.error_too_many_folder);

        errorCodeMap.put(WebApiErrorCode.WEBFMERR_RENAME_ERR, R.string.error_error_system);

        errorCodeMap.put(WebApiErrorCode.WEBFMERR_COMPRESS_ERR, R.string.error_error_system);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_COMPRESS_ARCHIVE_NAME_TOO_LONG, R.string.compress_error_long_name);

        errorCodeMap.put(WebApiErrorCode.WEBFMERR_EXTRACT_ERR, R.string.error_error_system);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_EXTRACT_INVALID_ARCHIVE, R.string.error_invalid_archive);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_EXTRACT_INVALID_ARCHIVE_DATA, R.string.error_invalid_archive_data);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_EXTRACT_INCORRECT_PASSWORD, R.string.error_password);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_EXTRACT_LIST_FAIL, R.string.error_error_system);
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_EXTRACT_INVALID_ITEMID, R.string.error_error_system);

        // Placed after the other groups; a HashMap keeps no order, so where an entry sits has no
        // effect on lookups.
        errorCodeMap.put(WebApiErrorCode.WEBFMERR_MVCP_DEST_ERR, R.string.error_privilege_not_enough);

        errorCodeMap.put(WebApiErrorCode.WEBFMERR_SHARE_OVER_ACCOUNT_LIMIT, R.string.over_account_limit);
        return errorCodeMap;
    }
}
