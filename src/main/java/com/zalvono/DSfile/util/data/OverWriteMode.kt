/*
 * Conflict modes, each with a parameter name and an optional overwrite flag; overwriteMsg is
 * "true", "false" or empty when the flag is null.
 */
package com.zalvono.DSfile.util.data

enum class OverWriteMode(val paramName: String, val isNeedOverwrite: Boolean?) {
    RENAME("rename", null),
    OVERWRITE("overwrite", true),
    SKIP("skip", false),
    NONE("", null);

    val overwriteMsg: String = isNeedOverwrite?.toString() ?: ""
}
