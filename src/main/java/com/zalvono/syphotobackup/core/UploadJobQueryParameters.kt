/*
 * Bundles the projection, selection, arguments and sort order for one content query.
 */
package com.zalvono.syphotobackup.core

internal class UploadJobQueryParameters(
    val projection: Array<String>,
    val selection: String,
    val selectionArgs: Array<String>,
    val sortOrder: String
)
