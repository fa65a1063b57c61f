/*
 * Deserializes one page of a listing reply whose items may arrive under any of several keys.
 */
package com.zalvono.DSfile.vos

import com.google.gson.annotations.SerializedName

class FileStationShareAdapterVo(
    val data: Shares,
) : BaseVo() {

    /**
     * Gson reads the item list from "shares", "files", "favorites" or "folders".
     */
    data class Shares(
        @SerializedName("offset")
        val offset: Int = 0,

        @SerializedName("total")
        val total: Int = 0,

        @SerializedName("finished")
        val isFinished: Boolean = false,

        @SerializedName(value = "shares", alternate = ["files", "favorites", "folders"])
        val shareList: List<Share> = emptyList(),
    )
}
