/*
 * Pairs a backup source folder with a counted number of items.
 */
package com.zalvono.syphotobackup.item

data class FolderCountItem(var sourceFolder: PBSourceItem, var count: Int)
