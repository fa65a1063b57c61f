/*
 * Supplies the current date and time at UTC as a zoneless LocalDateTime.
 */
package com.zalvono.syphotobackup.util

import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset

object DateUtil {
    fun getCurrentUTCDateTime(): LocalDateTime {
        return LocalDateTime.now(ZoneOffset.UTC)
    }
}
