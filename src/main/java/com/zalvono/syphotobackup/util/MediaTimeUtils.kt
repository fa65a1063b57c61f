package com.zalvono.syphotobackup.util

import android.content.Context
import android.media.ExifInterface
import android.net.Uri
import android.provider.DocumentsContract
import com.zalvono.syphotobackup.item.FileATMTime
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import kotlin.math.abs

/**
 * Utility functions for retrieving media time information.
 */
object MediaTimeUtils {
    const val MILLIS_PER_SECOND = 1000

    /**
     * Determines the ATM (add/taken/modified) time values of a file with hierarchical fallback logic.
     *
     * Fallback hierarchy:
     * - Add-time: Uses media store add time
     * - Taken-time: EXIF → media store taken → media store modified (if enabled) → 0
     * - Modified-time: media store modified → document modified → computed from EXIF → media store taken (if enabled) → system time
     *
     * @param context Android context
     * @param uri File content URI
     * @param mediaStoreAddTimeSec Media store add time in seconds
     * @param mediaStoreTakenTimeMillis Media store taken time in milliseconds
     * @param mediaStoreModifiedTimeSec Media store modified time in seconds
     * @param allowModifiedTimeForTaken Allow using media store modified time as fallback for taken time (default: true)
     * @param allowTakenTimeForModified Allow using media store taken time as fallback for modified time (default: true)
     * @return FileATMTime containing normalized ATM time values
     */
    fun getFileATMTime(
        context: Context,
        uri: Uri,
        mediaStoreAddTimeSec: Long,
        mediaStoreTakenTimeMillis: Long,
        mediaStoreModifiedTimeSec: Long,
        allowModifiedTimeForTaken: Boolean = true,
        allowTakenTimeForModified: Boolean = true,
    ): FileATMTime {
        val exifTakenTime = getExifTakenTime(context, uri)

        // Taken time is local wall-clock time written as epoch millis. EXIF is parsed as if UTC,
        // and the media store value gets the system offset added; at UTC+8 that adds 28,800,000
        // ms.
        val finalTakenTimeMillis = when {
            exifTakenTime?.takenTimeSec.orZero() > 0 ->
                exifTakenTime!!.takenTimeSec!! * MediaTimeUtils.MILLIS_PER_SECOND
            mediaStoreTakenTimeMillis > 0 ->
                mediaStoreTakenTimeMillis + getSystemTimeZoneOffsetSec() * MediaTimeUtils.MILLIS_PER_SECOND
            mediaStoreModifiedTimeSec > 0 && allowModifiedTimeForTaken ->
                (mediaStoreModifiedTimeSec + getSystemTimeZoneOffsetSec()) * MediaTimeUtils.MILLIS_PER_SECOND
            else -> 0L
        }

        val docMTimeSec = getDocMTimeSec(context, uri)

        val finalModifiedTimeSec = when {
            // Modified time prefers the media store over EXIF, the reverse of the order used for
            // taken time.
            mediaStoreModifiedTimeSec > 0 -> mediaStoreModifiedTimeSec
            docMTimeSec > 0 -> docMTimeSec
            // Modified time is a true UTC instant, so the EXIF offset is subtracted: 12:00 with
            // +02:00 gives 10:00 UTC. Without OffsetTime, the current system offset is used.
            exifTakenTime?.takenTimeSec.orZero() > 0 -> exifTakenTime!!.takenTimeSec!! - (exifTakenTime.takenTimeZoneOffsetSec ?: getSystemTimeZoneOffsetSec())
            mediaStoreTakenTimeMillis > 0 && allowTakenTimeForModified -> mediaStoreTakenTimeMillis / MediaTimeUtils.MILLIS_PER_SECOND
            else -> ObjectProvider.provideSystemTime() / MediaTimeUtils.MILLIS_PER_SECOND
        }

        // Each value goes through ensureTimeUnit, so a field given in the other unit is converted
        // by its digit count.
        return FileATMTime(
            addedTime = ensureTimeUnit(mediaStoreAddTimeSec, TimeUnit.SECONDS),
            takenTime = ensureTimeUnit(finalTakenTimeMillis, TimeUnit.MILLISECONDS),
            modifiedTime = ensureTimeUnit(finalModifiedTimeSec, TimeUnit.SECONDS),
        )
    }

    /**
     * takenTimeSec holds wall-clock seconds read as UTC, and takenTimeZoneOffsetSec is null when
     * OffsetTime is absent or cannot be parsed.
     */
    data class ExifTakenTime(
        val takenTimeSec: Long?,
        val takenTimeZoneOffsetSec: Int?,
    )

    /**
     * Gets the EXIF metadata information from a photo file.
     *
     * @param context The context used to access the EXIF information.
     * @param uri The URI of the photo file.
     *
     * @return [ExifTakenTime] containing the photo's taken time and its time zone offset,
     *   or `null` if an error occurred.
     */
    fun getExifTakenTime(context: Context, uri: Uri): ExifTakenTime? {
        try {
            return context.contentResolver.openFileDescriptor(uri, "r").use { pfd ->
                pfd ?: return null
                val exif = ExifInterface(pfd.fileDescriptor)
                // use all 3 fields if one field is not present
                val originalTime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                val digitalTime = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED)
                val dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME)
                // If all three tags are missing or malformed, parsing throws and the whole result
                // is null, which drops the offset as well.
                val takenTime = originalTime ?: digitalTime ?: dateTime
                ExifTakenTime(
                    takenTimeSec = parseExifRawTakenTime(takenTime),
                    takenTimeZoneOffsetSec = parseExifRawOffset(exif.getAttribute(ExifInterface.TAG_OFFSET_TIME)),
                )
            }
        } catch (e: Throwable) {
            // Ignore and return null.
            return null
        }
    }

    private fun parseExifRawOffset(rawOffset: String?) = if (!rawOffset.isNullOrBlank()) {
        // An offset that cannot be parsed becomes null instead of failing the whole EXIF read.
        runCatching { ZoneOffset.of(rawOffset).totalSeconds }.getOrNull()
    } else {
        null
    }

    private fun parseExifRawTakenTime(rawTakenTime: String?): Long {
        // EXIF time has no zone, so it is read at offset 0; the result is wall-clock seconds.
        // Throws on null or a bad format.
        val formatter = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")
        return LocalDateTime.parse(rawTakenTime, formatter).toEpochSecond(ZoneOffset.ofHours(0))
    }

    /**
     * This function guesses the time unit of [timestamp] by its digit count and converts it to [preferTimeUnit].
     *
     * @param timestamp the time to convert
     * @param preferTimeUnit the new time unit
     * @return Unix timestamp in the given [preferTimeUnit]
     */
    fun ensureTimeUnit(timestamp: Long, preferTimeUnit: TimeUnit): Long {
        // Uses digit count: up to 10 digits counts as seconds and 11–14 as millis. For example,
        // 1700000000 in MILLISECONDS gives 1700000000000. Longer values pass through unchanged.
        if (timestamp == 0L) {
            return 0
        }

        // Uses the absolute value so that negative timestamps are classed by magnitude.
        val length = abs(timestamp).toString().length
        return when (length) {
            in 1..10 -> when (preferTimeUnit) {
                TimeUnit.SECONDS -> timestamp // Seconds to seconds: no change
                TimeUnit.MILLISECONDS -> timestamp * MILLIS_PER_SECOND // Seconds to milliseconds
            }
            in 11..14 -> when (preferTimeUnit) {
                TimeUnit.MILLISECONDS -> timestamp // Milliseconds to milliseconds: no change
                TimeUnit.SECONDS -> timestamp / MILLIS_PER_SECOND // Milliseconds to seconds
            }
            else -> timestamp // Unknown length: no change
        }
    }

    private fun Long?.orZero(): Long = this ?: 0

    /**
     * Returns the last modification timestamp of a document, if available.
     *
     * It queries the [DocumentsContract.Document.COLUMN_LAST_MODIFIED] column of
     * the document associated with the given [uri]. If the column is not found or the timestamp
     * cannot be retrieved, this function returns 0.
     *
     * @param context The [Context] used to access the document.
     * @param uri The URI of the target document.
     * @return Last modified time in seconds since epoch.
     */
    fun getDocMTimeSec(context: Context, uri: Uri): Long {
        val contentResolver = context.contentResolver
        return runCatching {
            contentResolver.query(
                uri,
                arrayOf(DocumentsContract.Document.COLUMN_LAST_MODIFIED),
                null,
                null,
                null,
            ).use { cursor ->
                val idx = cursor?.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED) ?: return 0L
                // A missing column (-1) or an empty cursor gives 0. COLUMN_LAST_MODIFIED is in
                // millis, hence the division.
                return if (cursor.moveToFirst() && idx != -1) {
                    cursor.getLong(idx) / MediaTimeUtils.MILLIS_PER_SECOND
                } else {
                    0L
                }
            }
        }.getOrDefault(0L)
    }

    /**
     * Get system time zone offset.
     * @return time zone offset in seconds
     */
    fun getSystemTimeZoneOffsetSec(): Int {
        // The offset is taken at the current instant, so daylight saving applies as of now, not as
        // of the media's date.
        return TimeZone.getDefault().getOffset(ObjectProvider.provideSystemTime()) / MediaTimeUtils.MILLIS_PER_SECOND
    }
}
