/*
 * Converts between fixed US-pattern date strings from the server and locale-dependent display
 * strings using java.text formatters. Every call builds its own formatter, so calls share no
 * formatter state. Parsing uses a ParsePosition, which makes a failed parse return null instead of
 * throwing. Each parser then falls back to the current time, so unreadable input shows today's
 * date.
 */
package com.zalvono.DSfile.util

import java.text.DateFormat
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {
    const val DATE_FORMAT_LOCALE = "yyyy-MM-dd"

    @JvmStatic
    fun convertServerDateString(date: String): String {
        // Parsing reads only as much as the pattern needs, so a yyyy-MM-dd value followed by a
        // time part still parses and the rest is ignored.
        val rfc3339Date: Date =
            SimpleDateFormat(DATE_FORMAT_LOCALE, Locale.US).parse(date, ParsePosition(0)) ?: Calendar.getInstance().time

        return formatDate(rfc3339Date)
    }

    @JvmStatic
    fun formatServerDateString(date: String): String {
        val sdf = SimpleDateFormat(DATE_FORMAT_LOCALE, Locale.US)
        val localeDate = parseDate(date)
        return sdf.format(localeDate)
    }

    @JvmStatic
    fun parseDate(date: String): Date {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).parse(date, ParsePosition(0))
            ?: Calendar.getInstance().time
    }

    /**
     * month is Calendar's zero-based month (0 is January), and the time of day keeps the current
     * time.
     */
    @JvmStatic
    fun formatDate(year: Int, month: Int, day: Int): String {
        val calendar = Calendar.getInstance()
        calendar[Calendar.YEAR] = year
        calendar[Calendar.MONTH] = month
        calendar[Calendar.DAY_OF_MONTH] = day
        val date = calendar.time

        return formatDate(date)
    }

    @JvmStatic
    fun formatDate(date: Date): String {
        return formatDate(date, false)
    }

    @JvmStatic
    fun formatDate(date: Date, isSmallSize: Boolean): String {
        return DateFormat.getDateInstance(
            if (isSmallSize) DateFormat.SHORT else DateFormat.MEDIUM,
            Locale.getDefault()
        ).format(date)
    }

    @JvmStatic
    fun formatDateTime(milliseconds: Long): String {
        // DateFormat.format accepts a Number and reads it as milliseconds since the epoch.
        return DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.MEDIUM,
            Locale.getDefault()
        ).format(milliseconds)
    }

    @JvmStatic
    fun formatDateTime(dateTime: Date): String {
        return formatDateTime(dateTime, false)
    }

    @JvmStatic
    fun formatDateTime(dateTime: Date, isSmallSize: Boolean): String {
        // isSmallSize shortens only the date part; the time part stays MEDIUM.
        return DateFormat.getDateTimeInstance(
            if (isSmallSize) DateFormat.SHORT else DateFormat.MEDIUM,
            DateFormat.MEDIUM,
            Locale.getDefault()).format(dateTime)
    }

    @JvmStatic
    fun convertExpireDateTime(dateTime: String): String {
        // Reads a 24-hour date and time with seconds and shows it with a short date and a medium
        // time.
        val dateTimeDate: Date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateTime, ParsePosition(0)) ?:
            Calendar.getInstance().time

        return formatDateTime(dateTimeDate, true)
    }

    @JvmStatic
    fun convertExpireDate(date: String): String {
        // Shows the result in the short date style, falling back to today when the text cannot be
        // parsed.
        val dateDate: Date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date, ParsePosition(0)) ?: Calendar.getInstance().time

        return formatDate(dateDate, true)
    }
}
