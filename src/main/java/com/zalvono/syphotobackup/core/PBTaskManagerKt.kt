/*
 * Bundles a MediaStore query's projection, selection, arguments and sort order.
 */
package com.zalvono.syphotobackup.core

data class UploadJobQueryParameters(
    val projection: Array<String>,
    val selection: String,
    val selectionArgs: Array<String>,
    val sortOrder: String
)
