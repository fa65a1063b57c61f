/*
 * Looks up pinned-file sort types by lowercase key; fromValue returns NAME when the key is null or
 * unknown.
 */
package com.zalvono.DSfile.util.data

enum class PinFileSortType(val value: String) {

    NAME("name"),
    SIZE("size"),
    SOURCE("source");

    companion object {
        private val map: Map<String, PinFileSortType> = values().associateBy { it.value }

        fun fromValue(type: String?) = map.getOrDefault(type, NAME)

    }
}
