/*
 * Converts WebDAV results into user-facing text or JsonResponse codes: HTTP status codes map to
 * string resources, and a ResponseVo maps to one of three JsonResponse values.
 */
package com.zalvono.DSfile.util

import android.content.Context
import com.zalvono.DSfile.R
import com.zalvono.DSfile.util.data.JsonResponse
import com.zalvono.DSfile.vos.webdav.ResponseVo

object Translator {
    const val KEY = "key"
    const val SUCCESS = "success"
    const val ERROR_INFO = "err_info"
    const val KEY_ID_NOT_FOUND = "id_not_found"

    @JvmStatic
    fun getHttpStatusMessage(context: Context, status: Int): String {
        // Any 2xx status reads as success and 0 as still processing; unlisted codes fall to -1 as
        // a sentinel.
        val resId = when (status) {
            in 200..299 -> R.string.success
            0 -> R.string.task_processing
            409 -> R.string.error_folder_in_destination_exist
            403, 405 -> R.string.error_privilege_not_enough
            423 -> R.string.error_file_lock
            507 -> R.string.dest_no_space
            404 -> R.string.error_no_path
            412 -> R.string.already_existed
            408 -> R.string.error_connection_interrupt
            401 -> R.string.error_noprivilege
            else -> -1
        }
        return context.resources.run {
            if (-1 == resId) {
                // Example: status 500 fills the [__STATUS__] placeholder of the generic WebDAV
                // error text with 500.
                getString(R.string.error_webdav_response).replace("[__STATUS__]", "$status")
            } else {
                getString(resId)
            }
        }
    }

    @JvmStatic
    fun getResponse(response: ResponseVo): JsonResponse = when {
        response.success -> JsonResponse.SUCCESS
        // Success is tested first, so a successful response never reaches the error-key check.
        response.errorInfo.key == KEY_ID_NOT_FOUND -> JsonResponse.ID_NOT_FOUND
        else -> JsonResponse.DEFAULT_ERROR
    }

}
