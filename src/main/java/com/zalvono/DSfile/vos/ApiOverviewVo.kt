/*
 * Maps a Gson-parsed JSON response whose nested data object carries the firmware version, read
 * through version.
 */
package com.zalvono.DSfile.vos

import com.google.gson.annotations.SerializedName

class ApiOverviewVo : BaseVo() {

    private lateinit var data: ApiOverview


    class ApiOverview {
        @SerializedName("firmware_ver")
        lateinit var firmwareVer: String
    }

    /**
     * Throws UninitializedPropertyAccessException if data or firmwareVer was never set, such as
     * when missing from the JSON.
     */
    val version: String
        get() = data.firmwareVer
}
