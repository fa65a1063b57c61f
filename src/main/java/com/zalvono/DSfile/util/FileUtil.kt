/*
 * Resolves file names, extensions, parent paths, sizes and default local folders for both plain
 * paths and content URIs, and deletes, renames and migrates local files. Name lookups go from
 * getFileName to a content-resolver query, with getLastName and getPathWithoutSlashSuffix
 * underneath most path helpers. getDefaultFolder feeds getPinFolder and getLocalFolder, so all
 * three read external-storage state at each call. WORM checks read the in-memory cache entry for
 * "/" and compare each item's top-level share name against it.
 */
package com.zalvono.DSfile.util

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.zalvono.DSfile.CacheManager
import com.zalvono.DSfile.item.resource.CollectionItem
import com.zalvono.DSfile.item.resource.ResourceItem
import com.zalvono.DSfile.provider.ObjectProvider
import com.zalvono.sylibx.synofile.PermissionUtils
import com.zalvono.sylibx.synofile.SAFUtils
import com.zalvono.sylibx.synofile.SynoFile
import java.io.BufferedInputStream
import java.io.EOFException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URLDecoder
import java.nio.file.Paths

object FileUtil {
    /**
     * Folder names under the external storage root; getDefaultFolder prefers the capitalized one
     * and falls back to the lowercase one only when the capitalized one is absent.
     */
    private const val DEFAULT_PATH = "DSfile"
    private const val DEFAULT_PATH_DEPRECATED = "dsfile"
    /**
     * 16 KiB (65536 / 4) read-ahead for the wrapping stream; the byte-counting loop in
     * getContentLength reads in full 64 KiB chunks. BUFFER_SIZE is declared first, as READ_SIZE
     * reads it.
     */
    private const val BUFFER_SIZE = 64 * 1024
    private const val READ_SIZE = BUFFER_SIZE / 4

    @JvmStatic
    fun getFileName(context: Context, src: String): String {
        // Content URIs get their name from the provider; any other string uses its last path
        // segment.
        return if (src.startsWith("content://")) {
            val uri = Uri.parse(src)
            getFileNameFromUri(context, uri)
        } else {
            val lastName = getLastName(src)
            val pattern = Regex(".+://.*%[0-9A-Fa-f]{2}.*")
            if (pattern.matches(src)) {
                // Decoding with URLDecoder changes "+" into blank whitespace, so we do a trick;
                // change "+" into "%2B" before decoding
                URLDecoder.decode(lastName.replace("+", "%2B"), "UTF-8")
            } else {
                lastName
            }
        }
    }

    @JvmStatic
    fun getFileNameFromUri(context: Context, contentUri: Uri): String {
        return getFileNameFromUri(context, contentUri, true)
    }

    @JvmStatic
    fun getFileNameFromUri(context: Context, contentUri: Uri, withData: Boolean): String {
        // The first query also asks for the DATA column; if it throws, the catch retries once
        // without it.
        return try {
            val projection = if (withData) arrayOf(OpenableColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA) else arrayOf(OpenableColumns.DISPLAY_NAME)
            val cursor = context.contentResolver.query(contentUri, projection, null, null, null)
            queryName(cursor)
        } catch (e: Exception) {
            if (withData) {
                return getFileNameFromUri(context, contentUri, false)
            }
            // On the second failure only these four exception types are logged and replaced by the
            // URI's last path segment, or by a timestamp string when the URI has no path; others
            // propagate.
            if (e is SecurityException
                || e is NullPointerException
                || e is UnsupportedOperationException
                || e is IllegalArgumentException) {
                CrashlyticsHelper.logException(RuntimeException("Exception on getFileNameFromUri()", e))
                contentUri.path?.takeIf { path -> path.isNotEmpty() }?.let { path ->
                    getLastName(path)
                } ?: ObjectProvider.provideTimestampString()
            } else {
                throw e
            }
        }
    }

    /**
     * Returns "" for a null cursor or no rows; `use` closes the cursor on every path.
     */
    private fun queryName(cursor: Cursor?): String {
        var name: String? = ""
        if (cursor == null) {
            return ""
        }
        cursor.use {
            // Get the column indexes, move to the first row in the Cursor
            // and read the name from it.
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)

            if (cursor.moveToFirst()) {
                if (nameIndex > -1) {
                    name = cursor.getString(nameIndex)
                    if (name.isNullOrEmpty()) {
                        name = ""
                    }
                }
                // DATA is read only when DISPLAY_NAME is missing or empty, and is reduced to its
                // last segment.
                if (name?.isEmpty() == true && dataIndex > -1) { // Backup plan: get name from file path.
                    val filePath = cursor.getString(dataIndex)
                    if (filePath.isNullOrEmpty()) {
                        name = ""
                    } else {
                        name = getLastName(filePath)
                    }
                }
            } else {
                name = ""
            }
        }
        return name ?: ""
    }

    @JvmStatic
    fun getLastName(path: String): String {
        if (path.isEmpty()) {
            return ""
        }

        val pathWithoutSlashSuffix = getPathWithoutSlashSuffix(path)
        val lastSlashIndex = pathWithoutSlashSuffix.lastIndexOf("/")
        // The length check keeps a one-character path such as "a" as it is; "/a/b/" becomes "/a/b"
        // and returns "b", and "/" returns "".
        return if (lastSlashIndex < 0 || 1 >= pathWithoutSlashSuffix.length) {
            pathWithoutSlashSuffix
        } else pathWithoutSlashSuffix.substring(lastSlashIndex + 1)
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun getInputStream(context: Context, uri: Uri): BufferedInputStream {
        val contentResolver = context.contentResolver
        return BufferedInputStream(contentResolver.openInputStream(uri), READ_SIZE)
    }

    @JvmStatic
    fun getContentLengthFromPath(path: String?): Long {
        if (path == null) {
            return -1
        }

        val file = File(path)
        return if (file.exists() && file.isFile) {
            file.length()
        } else -1
    }

    @JvmStatic
    fun getContentLength(context: Context, uri: Uri): Long {
        if (!uri.path.isNullOrEmpty()) {
            // The path is treated as a local file only for the "file" scheme, and only a length of
            // 0 or more is accepted.
            getContentLengthFromPath(uri.path).takeIf {
                uri.scheme != null && uri.scheme == "file"
            }?.let {
                if (it > -1) { // Successfully retrieved the file size.
                    return it
                }
            }
            var size = -1L
            // Any other URI, or a missing local file, is sized by reading the whole stream and
            // summing byte counts until read() returns -1. EOFException must be caught before
            // IOException, its supertype, or the partial count would be lost.
            try {
                BufferedInputStream(context.contentResolver.openInputStream(uri), READ_SIZE).use {
                    val buffer = ByteArray(BUFFER_SIZE)
                    size = 0L
                    var n: Int
                    do {
                        n = it.read(buffer, 0, buffer.size)
                        if (n > 0) size += n
                    } while (n > 0)
                    return size
                }
            } catch (e: EOFException) {
                // Report the bytes counted so far
                println(e)
                return size
            } catch (e: FileNotFoundException) {
                println(e)
            } catch (e: SecurityException) {
            } catch (e: IOException) {
                println(e)
            }

        }
        // -1 means an empty URI path or a failure to open or read the stream.
        return -1
    }

    @JvmStatic
    fun getDirPath(name: String): String {
        val lastSlashIndex = name.lastIndexOf("/")

        // "/a/b" gives "/a", "a" and "/" stay unchanged, and "/a" gives "".
        return if (lastSlashIndex < 0 || 1 >= name.length) {
            name
        } else name.substring(0, lastSlashIndex)
    }

    @JvmStatic
    fun hasSDCard(): Boolean {
        var status = false
        val state = Environment.getExternalStorageState()
        if (state == Environment.MEDIA_MOUNTED) {
            status = true
        }

        return status
    }

    @JvmStatic
    fun getExt(path: String): String {
        // The extension is taken from the last name only, after its last dot: "x.tar.gz" gives
        // "gz" and ".rc" gives "rc".
        val name = getLastName(path)
        // Check if name has the pattern "some_file_name.file.extension"
        return if (!name.contains(".")) {
            ""
        } else name.substring(name.lastIndexOf(".") + 1)
    }

    @JvmStatic
    fun getNameWithoutExt(name: String): String {
        // Searches the whole string passed in, so a dot in a folder part of a path would cut
        // there; callers should pass a bare name.
        val index = name.lastIndexOf(".")
        return if (index >= 0) {
            name.substring(0, index)
        } else name
    }

    @JvmStatic
    fun getParentFolderPath(path: String): String {
        return File(path).parent ?: ""
    }

    @JvmStatic
    fun getParentFolderName(path: String): String {
        // Otherwise "/a/b.txt" gives "a", and "/a" gives "" because the root's name is empty.
        if (path == "/") {
            return path
        }

        return File(getParentFolderPath(path)).name
    }

    @JvmStatic
    fun hasExternalStorage(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state
    }

    /**
     * @return The recommended default value of save path path on downloading, should use logic below:
     * 1, If SDCard is mounted, return the external path.
     * 2, If SDCard is NOT mounted, return the root path.
     */
    @JvmStatic
    fun getDefaultFolder(): String {
        val rootDir = SAFUtils.getExternalStorageRoot()
        val defaultPath = rootDir + File.separator + DEFAULT_PATH
        val defaultPathDeprecated = rootDir + File.separator + DEFAULT_PATH_DEPRECATED

        if (hasExternalStorage()) {
            val defaultFile = SynoFile(defaultPath)
            val defaultFileDeprecated = SynoFile(defaultPathDeprecated)

            // matchCaseExist lists the parent and compares names exactly, so a folder differing
            // only in letter case does not count as a match.
            if (matchCaseExist(defaultFile, DEFAULT_PATH)) {
                return defaultPath // Desired DSfile with correct name exists
            }

            if(matchCaseExist(defaultFileDeprecated, DEFAULT_PATH_DEPRECATED)) {
                return defaultPathDeprecated; // Only the deprecated folder exists
            }

            // Creating the folder is the third choice; if that fails too, the storage root itself
            // is returned, and "/" when external storage is not mounted.
            if(defaultFile.mkdir()) {
                return defaultPath // Desired DSfile has just been created.
            }

            return rootDir
        } else {
            return "/"
        }
    }

    private fun matchCaseExist(file: SynoFile, name: String): Boolean {
        val parent = file.parentSynoFile
        if (parent == null) return false
        val children = parent.listFiles()
        if (children.isEmpty()) return false

        children.forEach {
            if (it.name == name) return true
        }
        return false
    }

    @JvmStatic
    fun getPinFolder(): String {
        // Pinned files go under "<default folder>/PinFiles", which is created on demand; if
        // creation fails the default folder is used.
        val defaultLocalPath = getDefaultFolder()
        val pinFile = "$defaultLocalPath/PinFiles"
        val synoFile = SynoFile(pinFile)

        return if(synoFile.exists() || synoFile.mkdir()) { pinFile } else { defaultLocalPath }
    }

    @JvmStatic
    fun getLocalFolder(): String {
        // A non-empty saved preference overrides the computed default.
        val localPath = PreferenceHelper.localPath
        return if(localPath.isNotEmpty()) { localPath } else { getDefaultFolder() }
    }

    @JvmStatic
    fun getPathHierarchy(path: String): ArrayList<String> {
        // Remember to add "/" as root
        val fileHierarchy = arrayListOf("/")
        val unBrowsablePathList = Common.getUnBrowsablePathList();

        // Search starts at index 1, skipping the leading slash: "/a/b/c" yields "/", "/a", "/a/b",
        // then "/a/b/c" after the loop.
        var cut = 0;
        while (true) {
            cut = path.indexOf("/", cut + 1)
            if (cut <= 0) break
            val subPath = path.substring(0, cut)
            // Only the listed prefix itself is skipped; deeper prefixes under it are still added.
            if (unBrowsablePathList.contains(subPath)) continue
            fileHierarchy.add(subPath)
        }

        // Remember to add last entry without "/"
        if (!path.endsWith("/")) {
            fileHierarchy.add(path)
        }
        return fileHierarchy
    }

    /**
     * Delete file recursively
     *
     * Even if the file exists, there are folders that can't be deleted without authorization.
     * If any of them can't be deleted, return a false.
     *
     * @param file File or folder to be deleted
     * @return <tt>true</tt> if all of files/folders have been deleted
     * <tt>false</tt> if any cannot be deleted because there are read-only files/folders.
     */
    @JvmStatic
    fun deleteFileRecursively(file: File?) : Boolean {
        return if(file != null && file.exists()) { SynoFile(file).deleteRecursively() } else { false }
    }

    @JvmStatic
    fun getRenameFile(dstFile: File): File {
        // Falls back to cutting the path at its last "/" when File reports no parent.
        val parent = dstFile.parent ?: dstFile.path.substringBeforeLast("/")

        // check filename duplicated
        val parentFiles = SynoFile(parent).list()
        val fileNameSet: Set<String> = HashSet(listOf(*parentFiles))
        // The existing sibling names are passed as a set so the helper can choose a name that does
        // not collide with them.
        val fullFileName: String = Utils.findUsableFilePathInSet(dstFile.name, fileNameSet)
        return File(parent, fullFileName)
    }

    fun getCacheDir(context: Context): File {
        // Debug builds prefer the external cache dir when it is available
        if(ObjectProvider.provideIsDebugBuild()) {
            return context.externalCacheDir ?: context.cacheDir;
        }
        return context.cacheDir;
    }

    @JvmStatic
    fun pinFilesMigration() {
        // Runs once: the flag is set only when permission is granted, so a denied call retries
        // next time.
        if(PreferenceHelper.pinMigration) { return }

        var pinFolder = SynoFile(getPinFolder())

        if(PermissionUtils.checkGrantStatus(pinFolder).isGranted) { // Permission available
            PreferenceHelper.pinMigration = true

            // Only files one level inside each pin subfolder are checked; ".sydownload" matching
            // ignores case.
            for(folder in pinFolder.listFiles()) { // Iterate folders
                for(file in folder.listFiles()) { // Iterate files in each folder
                    if (file.isFile && file.path.endsWith(".sydownload",true)) {
                        file.delete()
                    }
                }
            }
        }
    }

    @JvmStatic
    fun isInWormShare(itemList: List<ResourceItem>): Boolean {
        // Top-level share names of the items.
        val sharedDirNames = itemList.map { resourceItem ->
            val path = Paths.get(resourceItem.href)
            // "/photos/trip/a.jpg" maps to "photos", the share name matched against the root cache
            // titles.
            if (path.nameCount < 1) "" else path.subpath(0, 1).toString()
        }.toSet()

        val rootCache = CacheManager.getInstance().getMemCache("/")
        // True when any root collection with one of those titles is flagged as a WORM share.
        return rootCache.resourceItems.stream().anyMatch { resourceItem ->
            (resourceItem as? CollectionItem)?.run {
                sharedDirNames.contains(title) && isWormShare
            } ?: false
        }
    }

    @JvmStatic
    fun containsLockedFile(itemList: Array<ResourceItem>): Boolean {
        // Folders inside a WORM share count as locked.
        val inWormShare = isInWormShare(itemList.toList())

        // The WORM result covers the whole array, so if any item sits in a WORM share, every
        // folder in the array counts as locked.
        return itemList.any { resourceItem ->
            resourceItem.wormState.isLocked() || (inWormShare && resourceItem.isFolder)
        };
    }

    @JvmStatic
    fun getPathWithoutSlashSuffix(path: String): String {
        // Trailing slashes are stripped by scanning backwards: "/a//" gives "/a" and "///" gives
        // "".
        var lastIdx = path.length - 1;
        while(lastIdx > -1) {
            if(path[lastIdx] != '/') {
                return path.substring(0, lastIdx + 1)
            }
            lastIdx--;
        }
        return ""
    }
}
