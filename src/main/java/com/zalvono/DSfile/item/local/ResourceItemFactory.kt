package com.zalvono.DSfile.item.local

import com.zalvono.sylibx.synofile.SynoFile
import java.io.File
import kotlin.jvm.JvmStatic

/**
 *
 * This factory is used for creating ResourceItem from local files.
 *
 */
object ResourceItemFactory {

    /**
     * Used for creating ResourceItem and setting file.
     *
     * @return ResourceItem
     */
    @JvmStatic
    fun getFromFile(file: File): ResourceItem {
        // Only directories become CollectionItem; a path that is not a directory, including one
        // that does not exist, becomes a FileItem.
        val item = if (file.isDirectory) CollectionItem(file.absolutePath)
                   else FileItem(file.absolutePath)

        // Only a SynoFile instance is attached to the item; a plain File is not stored.
        if (file is SynoFile) {
            item.file = file
        }

        item.title = file.name
        item.setLastModified(file.lastModified())
        item.contentLength = file.length()

        return item
    }

    /**
     * Used for creating ResourceItem with setting file specific name.
     * @return ResourceItem
     */
    @JvmStatic
    fun getFromFileForRoot(file: File, name: String): ResourceItem {
        val item = if (file.isDirectory) CollectionItem(file.absolutePath)
                   else FileItem(file.absolutePath)

        if (file is SynoFile) {
            item.file = file
        }

        // The caller's name replaces file.name as the title, while the id stays the absolute path.
        item.title = name
        item.setLastModified(file.lastModified())
        item.contentLength = file.length()

        return item
    }

    /**
     * Create parent [ResourceItem] of given file.
     *
     * @return parent [ResourceItem], null if the file has no parent.
     */
    @JvmStatic
    fun getParentFromFile(file: File): ResourceItem? {
        // A file without a parent gives null instead of an item.
        val parentFile = file.parentFile ?: return null
        return CollectionItem(parentFile.absolutePath)
    }
}
