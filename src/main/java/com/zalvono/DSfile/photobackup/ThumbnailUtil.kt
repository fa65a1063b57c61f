package com.zalvono.DSfile.photobackup

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL
import androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_VERTICAL
import androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL
import androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180
import androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270
import androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90
import androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSPOSE
import androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSVERSE
import androidx.exifinterface.media.ExifInterface.ORIENTATION_UNDEFINED
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zalvono.DSfile.SyRequestBody
import com.zalvono.DSfile.util.FileUtil
import com.zalvono.sylibx.syhttp3.requestBody.SyMultipartBuilder
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import kotlin.Pair
import okhttp3.MediaType.Companion.toMediaTypeOrNull

object ThumbnailUtil {
    private const val PARAM_KEY__THUMB_SMALL = "thumb_small"
    private const val PARAM_KEY__THUMB_MEDIUM = "thumb_medium"
    private const val PARAM_KEY__THUMB_LARGE = "thumb_large"
    /**
     * Sizes are compared with the longer bitmap side in shouldCreateThumb.
     */
    private const val THUMB_SIZE_SMALL = 120
    private const val THUMB_SIZE_MEDIUM = 360
    private const val THUMB_SIZE_LARGE = 1280
    private const val THUMBNAIL_PNG_QUALITY = 100
    private const val THUMBNAIL_JPEG_QUALITY = 90
    private const val DEGREE_90 = 90f
    private const val DEGREE_180 = 180f
    private const val DEGREE_270 = 270f

    @JvmStatic
    fun appendThumbnailBody(builder: SyMultipartBuilder, thumbnailMap: Map<String, File>) {
        // Null entries are skipped. Each part is named by its map key and carries the file's own
        // name.
        thumbnailMap.keys.forEach { type ->
            val file = thumbnailMap[type]
            if (file != null) {
                val body = SyRequestBody.createSyRequestBody(
                        "application/octet-stream".toMediaTypeOrNull(),
                        file
                ) { _, _ -> }
                builder.addFormDataPart(type, file.name, body)
            }
        }
    }

    @JvmStatic
    fun clearThumbnailFiles(thumbnailMap: Map<String, File>) {
        ThumbType.values().forEach { thumbType ->
            thumbnailMap[thumbType.getTypeKey()]?.delete()
        }
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createThumbnailMap(
            context: Context,
            fileName: String,
            extension: String?,
            originalInputStream: InputStream?
    ): Map<String, File> {
        val thumbnailMap = HashMap<String, File>()
        val cacheFile = File(FileUtil.getCacheDir(context), fileName)

        // createNewFile is false when a file with that name already exists, so the map stays empty
        // in that case. A null stream also leaves it empty.
        if (originalInputStream != null && cacheFile.createNewFile()) {
            cacheFile.outputStream().use { originalInputStream.copyTo(it) }

            // Thumbnail files take their names from the cache path plus a suffix, so the delete
            // below leaves them in place.
            thumbnailMap.putAll(createThumbnailMap(context, cacheFile, extension ?: cacheFile.extension))
        }
        cacheFile.delete()

        return thumbnailMap
    }

    fun createThumbnailMap(context: Context, originFile: File, extension: String): Map<String, File> {
        val thumbnailMap = HashMap<String, File>()
        val originPath = originFile.path
        // An image that cannot be decoded yields an empty map.
        var sourceBitmap = getBitmapFromPath(context, originPath) ?: return thumbnailMap
        // Runs Large, Medium, Small in declaration order. Each smaller size is resized from the
        // bitmap the previous step produced.
        ThumbType.values().forEach { thumbType ->
            val (result, triedBitmap) = createThumbnailFile(context, originFile, sourceBitmap, thumbType, extension)
            // Each smaller thumbnail is rendered from the previous one when available
            sourceBitmap = when {
                // If resizing failed but a file was returned, the next source is decoded from that
                // file. A failed decode stops and returns what was collected so far.
                triedBitmap == null -> result?.let { getBitmapFromPath(context, it.path) ?: return thumbnailMap } ?: sourceBitmap
                else -> triedBitmap
            }

            // Entries are keyed by the form field name, e.g. "thumb_large".
            result?.let {
                thumbnailMap[thumbType.getTypeKey()] = it
            }
        }
        return thumbnailMap
    }

    private fun createThumbnailFile(context: Context, srcFile: File, srcBitmap: Bitmap, type: ThumbType, extension: String): Pair<File?, Bitmap?> {
        // For example, "/cache/IMG.jpg" with Large becomes "/cache/IMG.jpg_Large".
        val targetFile = File(srcFile.path + "_${type.name}")

        var format = Bitmap.CompressFormat.JPEG
        var quality = THUMBNAIL_JPEG_QUALITY

        // A null resize means no thumbnail of this type: (null, null). An IOException returns the
        // target file with no bitmap.
        val bitmap = try {
            ImageRenderer.resizeBitmap(context, srcBitmap, type)
        } catch (e: IOException) {
            return Pair(targetFile, null)
        } ?: return Pair(null, null)

        // PNG stays PNG; Android ignores the quality value for PNG. GIF and every other extension
        // are written as JPEG at 90.
        if (extension.equals("png", ignoreCase = true)) {
            format = Bitmap.CompressFormat.PNG
            quality = THUMBNAIL_PNG_QUALITY
        } else if (extension.equals("gif", ignoreCase = true)) {
            format = Bitmap.CompressFormat.JPEG
            quality = THUMBNAIL_JPEG_QUALITY
        }

        // On a write failure the target file is deleted and no file is returned for this type.
        val written = try {
            targetFile.outputStream().use { out -> bitmap.compress(format, quality, out) }
        } catch (e: IOException) {
            // Ignore
            false
        }
        if (!written) {
            targetFile.delete()
            return Pair(null, bitmap)
        }

        return Pair(targetFile, bitmap)
    }

    /**
     * BitmapFactory is tried first, then Glide. Any exception gives null.
     */
    private fun getBitmapFromPath(context: Context, srcPath: String): Bitmap? {
        return try {
            getBitmapFromBitmapFactory(srcPath) ?: getBitmapFromGlide(context, srcPath)
        } catch (e: Exception) {
            null
        }
    }

    private fun getBitmapFromBitmapFactory(srcPath: String): Bitmap? {
        // Only the BitmapFactory path applies the EXIF rotation here.
        return BitmapFactory.decodeFile(srcPath)?.let { rotateBitmapByExif(srcPath, it) }
    }

    private fun getBitmapFromGlide(context: Context, srcPath: String, shortSize: Int = -1): Bitmap? {
        var builder = Glide.with(context)
                .asBitmap()
                .load(srcPath)
        // The default of -1 loads at the original size; a positive value overrides the target
        // size.
        if (shortSize > 0) {
            builder = builder.apply(RequestOptions.noTransformation().override(shortSize))
        }
        // get() blocks the calling thread until Glide finishes.
        return builder
                .submit()
                .get()
    }

    private fun rotateBitmapByExif(filePath: String, bitmap: Bitmap): Bitmap {
        return try {
            // A missing tag reads as normal. Normal, undefined and unreadable EXIF all return the
            // bitmap unchanged.
            ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                    .takeIf { it != ORIENTATION_UNDEFINED && it != ORIENTATION_NORMAL }
                    ?.let { bitmap.convertBitmapToCorrectOrientation(it) }
                    ?: bitmap
        } catch (e: Exception) {
            bitmap
        }
    }

    private fun Bitmap.convertBitmapToCorrectOrientation(exifOrientation: Int): Bitmap {
        val width = width
        val height = height

        return Matrix().run {
            // Rotation is applied first, then any mirror: transpose is 90° plus a horizontal flip,
            // transverse is 270° plus a horizontal flip.
            preRotate(exifOrientation.exifToDegrees())

            when (exifOrientation) {
                ORIENTATION_FLIP_HORIZONTAL, ORIENTATION_TRANSPOSE -> postScale(-1f, 1f, width / 2f, height / 2f)

                ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f, width / 2f, height / 2f)

                ORIENTATION_TRANSVERSE -> postScale(-1f, 1f, width / 2f, height / 2f)

                else -> this
            }
            // filter=false applies no bilinear filtering to the transformed pixels.
            Bitmap.createBitmap(this@convertBitmapToCorrectOrientation, 0, 0, width, height, this, false)
        }
    }

    private fun Int.exifToDegrees(): Float {
        return when (this) {
            ORIENTATION_ROTATE_90, ORIENTATION_TRANSPOSE -> DEGREE_90

            ORIENTATION_ROTATE_180 -> DEGREE_180

            ORIENTATION_ROTATE_270, ORIENTATION_TRANSVERSE -> DEGREE_270

            else -> 0f
        }
    }

    enum class ThumbType(val size: Int) {
        Large(THUMB_SIZE_LARGE),
        Medium(THUMB_SIZE_MEDIUM),
        Small(THUMB_SIZE_SMALL);

        fun getTypeKey(): String {
            return when (this) {
                Large -> PARAM_KEY__THUMB_LARGE

                Medium -> PARAM_KEY__THUMB_MEDIUM

                Small -> PARAM_KEY__THUMB_SMALL
            }
        }

        /**
         * For a 1000x800 bitmap this is false for Large (1280) and true for Medium (360).
         */
        fun shouldCreateThumb(bitmap: Bitmap): Boolean {
            return maxOf(bitmap.height, bitmap.width) > size
        }
    }
}
