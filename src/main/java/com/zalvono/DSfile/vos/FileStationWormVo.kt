/*
 * Holds the result of a WORM "get" call: the payload extends the base WORM state with lock, unlock
 * and last-update timestamps in seconds. Its derived durations pass pairs of these, or the current
 * epoch second, through one helper that yields null when either side is missing or negative.
 */
package com.zalvono.DSfile.vos

import com.google.gson.annotations.SerializedName
import com.zalvono.DSfile.api.parameter.SingleApiParameter
import java.util.concurrent.TimeUnit

class FileStationWormVo(val data: FileWorm): BaseVo() {

    companion object {
        const val API_NAME = "SYNO.FileStation.Worm"
        const val METHOD_GET = "get"
    }

    data class FileWorm(
            /**
             * representing the last time that a file is appended or opened
             * */
            @SerializedName("last_update_time")
            val lastUpdateTimestampSec: Long? = null,
            /**
             * represent when a file is lock
             * */
            @SerializedName("lock_time")
            val lockTimestampSec: Long? = null,
            /**
             * represent when a file can unlock(file is locked)
             * */
            @SerializedName("unlock_time")
            val unLockTimestampSec: Long? = null
    ): WormVo.Worm() {

        /**
         * Seconds from now until locking; this goes negative once the lock time has passed, e.g.
         * lock 1000 and now 1200 give -200.
         */
        val timeToLockSec: Long?
            get() = minus(lockTimestampSec, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()))


        /**
         * Length of the lock span, e.g. unlock 5000 minus lock 1000 gives 4000.
         */
        val retentionSec: Long?
            get() = minus(unLockTimestampSec, lockTimestampSec)

        /**
         * Seconds left until unlocking becomes possible, measured against the current epoch
         * second.
         */
        val timeToExpireSec: Long?
            get() = minus(unLockTimestampSec, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()))

        /**
         * return null if any number is negative or null
         * */
        private fun minus(a: Long?, b: Long?): Long? {
            return if (a == null || b == null) {
                null
            } else {
                if (a < 0 || b < 0) {
                    null
                } else {
                    a - b
                }
            }
        }

        companion object {
            private const val PATH = "path"

            @JvmStatic
            fun getPathSingleApiPara(path: String): SingleApiParameter {
                return SingleApiParameter(PATH, path)
            }
        }
    }
}
