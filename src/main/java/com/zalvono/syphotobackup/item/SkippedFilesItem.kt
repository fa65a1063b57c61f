/*
 * Records a file skipped during backup, with its type stored in the database as an integer id.
 */
package com.zalvono.syphotobackup.item

data class SkippedFilesItem(
    var uri: String = "",
    var path: String,
    var type: SkippedType,
) {
    companion object {
        @JvmStatic fun fromDb(uri: String, path: String, type: Int) = SkippedFilesItem(uri, path, SkippedType.fromId(type))
    }

    enum class SkippedType(val id: Int) {
        UNSUPPORTED_FORMAT(0),
        CORRUPTED_FILE(1);

        companion object {
            /**
             * Any id other than 1 maps to UNSUPPORTED_FORMAT; for example, 7 becomes
             * UNSUPPORTED_FORMAT.
             */
            fun fromId(id: Int) = if (id == CORRUPTED_FILE.id) CORRUPTED_FILE else UNSUPPORTED_FORMAT
        }
    }
}
