/*
 * Gson-deserialized reply of the desktop init-data call, holding session version fields and
 * deriving a display string and a numeric major.minor version from them.
 */
package com.zalvono.DSfile.vos

import com.google.gson.annotations.SerializedName

class CoreDeskInitDataVo(
    val data: InitData,
) : BaseVo() {

    data class InitData(
        @SerializedName("Session")
        val session: Session?,
    )

    data class Session(
        @SerializedName("productversion")
        val productVersion: String?,
        @SerializedName("majorversion")
        val majorVersion: String?,
        @SerializedName("minorversion")
        val minorVersion: String?,
        @SerializedName("smallfixnumber")
        val patchVersion: String?,
        @SerializedName("version")
        val buildVersion: String?,
    ) {
        val version: String
            get() {
                // Any missing part gives an empty string instead of text containing "null".
                if (majorVersion == null || minorVersion == null || buildVersion == null) return ""
                // For example, major 7, minor 2 and build 64570 give "7.2-64570"; patchVersion is
                // not used.
                return "$majorVersion.$minorVersion-$buildVersion"
            }

        val majorAndMinorVersionNumber: Double?
            get() {
                if (majorVersion == null || minorVersion == null) return null
                // Major 7 and minor 2 parse to 7.2; a non-numeric part makes the result null.
                return "$majorVersion.$minorVersion".toDoubleOrNull()
            }
    }

    companion object {
        /**
         * Names of the API and its methods used to request this data.
         */
        const val API_NAME = "SYNO.Core.Desktop.Initdata"
        const val METHOD_GET = "get"
        const val METHOD_GET_USER_SERVICE = "get_user_service"
    }
}
