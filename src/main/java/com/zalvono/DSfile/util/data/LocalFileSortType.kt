/*
 * Resolves uppercase sort-key strings to local file sort types; fromValue returns NAME for null or
 * unrecognized keys.
 */
package com.zalvono.DSfile.util.data

enum class LocalFileSortType(val value: String) {
    NAME("NAME"),
    SIZE("SIZE"),
    TIME("TIME");

    companion object {

        private val map: Map<String, LocalFileSortType> = values().associateBy { it.value }

        fun fromValue(type: String?) = map.getOrDefault(type, NAME)
    }
}
