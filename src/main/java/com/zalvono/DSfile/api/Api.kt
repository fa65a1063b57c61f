/*
 * Describes one API entry that Gson deserializes: the range of versions it supports, its path, and
 * a request format that callers can read only through isRequestFormatJson.
 */
package com.zalvono.DSfile.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Api(
    @SerializedName("maxVersion")
    val maxVersion: Int,

    @SerializedName("minVersion")
    val minVersion: Int,

    @SerializedName("path")
    val path: String,

    @SerializedName("requestFormat")
    private val mRequestFormat: String
) : Serializable {

    companion object {
        private const val FORMAT_JSON = "JSON"
        private const val serialVersionUID = -6911016844444078762L
    }

    /**
     * The match is case-sensitive, so any other value, such as lowercase json, gives false.
     */
    val isRequestFormatJson: Boolean
        get() = FORMAT_JSON == mRequestFormat
}
