/*
 * Classifies the exception from an upload into a BackupResult, with null meaning SUCCESS. The
 * first matching branch of the when wins. This order matters because the socket and SSL exceptions
 * are IOException subclasses and must be matched before the generic IOException branch.
 */
package com.zalvono.syphotobackup.core

import android.text.TextUtils
import com.zalvono.sylibx.syhttp3.relay.RelayException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

enum class BackupResult {
    SUCCESS,
    UNKNOWN,
    FAILED_CONNECTION,
    NETWORK_ERROR,
    NO_SPACE_PERMISSION,
    UPLOAD_EXCEED_QUOTA,
    PHOTOBACKUP_DUPLICATE_MD5,
    PHOTOBACKUP_FILE_NOT_EXIST,
    CANCELED,
    NO_SUCH_API,
    API_ERROR,
    FILE_FORMAT_UNSUPPORTED,
    CERTIFICATE_UNTRUSTED,
    FILE_CORRUPTED;

    companion object {
        @JvmStatic
        fun get(e: Exception?): BackupResult {
            return when (e) {
                null -> SUCCESS
                is ConnectException, is UnknownHostException -> NETWORK_ERROR
                is SocketTimeoutException, is NoRouteToHostException, is RelayException -> FAILED_CONNECTION
                is SSLHandshakeException, is SSLPeerUnverifiedException -> CERTIFICATE_UNTRUSTED
                is SSLException -> if (e.message != null && e.message?.contains("Software caused connection abort") == true) {
                    CANCELED
                } else {
                    UNKNOWN
                }
                is IOException -> {
                    when {
                        // A message equal to "canceled" in any letter case maps to CANCELED before
                        // the read-failure check.
                        !TextUtils.isEmpty(e.message) && e.message.equals("Canceled", ignoreCase = true) -> CANCELED
                        determineReadFailed(e) -> FILE_CORRUPTED
                        else -> UNKNOWN
                    }
                }
                is CancellationException -> CANCELED
                else -> UNKNOWN
            }
        }

        /**
         * True only when the message contains "EIO" and some stack frame is IoBridge.read, so an
         * EIO raised while reading is reported as FILE_CORRUPTED.
         */
        private fun determineReadFailed(e: IOException): Boolean {
            return e.message?.contains("EIO") == true &&
                e.stackTrace.firstOrNull { it.className == "libcore.io.IoBridge" && it.methodName == "read" } != null
        }
    }
}
