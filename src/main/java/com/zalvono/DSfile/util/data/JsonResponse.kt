/*
 * Pairs each response outcome with the string resource id of its user-facing message.
 */
package com.zalvono.DSfile.util.data

import com.zalvono.DSfile.R

enum class JsonResponse(val id: Int) {
    SUCCESS(R.string.success),
    ID_NOT_FOUND(R.string.error_file_not_found),
    DEFAULT_ERROR(R.string.err_network),
    COMMON_ERROR(R.string.connection_failed);
}
