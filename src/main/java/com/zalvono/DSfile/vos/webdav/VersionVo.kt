/*
 * Holds the version reply, with JSON fields mapped by SerializedName; text fields default to empty
 * and flags to false.
 */
package com.zalvono.DSfile.vos.webdav

import com.google.gson.annotations.SerializedName

class VersionVo{
    var success = false
    @JvmField
    @SerializedName("ext_auth")
    var supportExtAuth = false
    @JvmField
    @SerializedName("build")
    var buildNumber = ""
    @JvmField
    @SerializedName("major")
    var majorVersion = ""
    @JvmField
    @SerializedName("minor")
    var minorVersion = ""
}
