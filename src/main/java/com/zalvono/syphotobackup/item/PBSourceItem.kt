/*
 * Describes a backup source folder as DCIM, a DCIM subfolder or a non-DCIM folder, together with
 * its path. Factory methods set the type, and the type decides how the display folder name is
 * produced.
 */
package com.zalvono.syphotobackup.item

import com.zalvono.syphotobackup.util.FileUtils
import com.zalvono.syphotobackup.util.PBUtils

data class PBSourceItem(var type: SourceFolderType, var folderPath: String, var isShowFullPath: Boolean = false) {
    companion object {
        /**
         * The path comes from PBUtils.getDCIMPath rather than from a caller.
         */
        fun getDCIMInstance(): PBSourceItem {
            return PBSourceItem(SourceFolderType.DCIM, PBUtils.getDCIMPath())
        }

        fun getDCIMSubFolderInstance(path: String): PBSourceItem {
            return PBSourceItem(SourceFolderType.DCIM_SUBFOLDER, path)
        }

        fun getNonDCIMInstance(path: String): PBSourceItem {
            return PBSourceItem(SourceFolderType.NON_DCIM, path)
        }
    }

    fun isDCIM(): Boolean {
        return type == SourceFolderType.DCIM
    }

    fun isDCIMSubFolder(): Boolean {
        return type == SourceFolderType.DCIM_SUBFOLDER
    }

    /**
     * A DCIM item always returns the literal "DCIM", whatever its folderPath. Other types take the
     * name from the path.
     */
    fun getFolderName(): String {
        return if (isDCIM()) {
            "DCIM"
        } else {
            FileUtils.getFolderName(folderPath)
        }
    }

    enum class SourceFolderType {
        DCIM, DCIM_SUBFOLDER, NON_DCIM
    }
}
