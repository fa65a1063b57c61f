/*
 * Extension readers that fetch a named column from a cursor's current row, yielding null for a
 * null cursor, an SQL NULL value or any read failure.
 */
package com.zalvono.syphotobackup.util

import android.database.Cursor

fun Cursor?.getStringWithNameOrNull(name: String): String? =
    runCatching {
        // An unknown column name makes getColumnIndexOrThrow throw, which runCatching turns into
        // null.
        val columnIndex = this@getStringWithNameOrNull?.getColumnIndexOrThrow(name) ?: return null
        if (this@getStringWithNameOrNull.isNull(columnIndex)) null else this@getStringWithNameOrNull.getString(columnIndex)
    }.getOrNull()

fun Cursor?.getLongWithNameOrNull(name: String): Long? =
    runCatching {
        val columnIndex = this@getLongWithNameOrNull?.getColumnIndexOrThrow(name) ?: return null
        if (this@getLongWithNameOrNull.isNull(columnIndex)) null else this@getLongWithNameOrNull.getLong(columnIndex)
    }.getOrNull()
