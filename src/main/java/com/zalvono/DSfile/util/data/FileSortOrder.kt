/*
 * Maps sort-direction strings to enum constants; fromValue returns ASC for null or unknown input.
 */
package com.zalvono.DSfile.util.data

enum class FileSortOrder(val value: String) {

    ASC("asc"),
    DESC("desc");

    companion object {

        private val map: Map<String, FileSortOrder> = values().associateBy { it.value }

        fun fromValue(type: String?) = map.getOrDefault(type, ASC)
    }
}
