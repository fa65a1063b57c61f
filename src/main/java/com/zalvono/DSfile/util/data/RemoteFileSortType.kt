/*
 * Maps sort-field keys to enum constants; fromValue returns NAME for null or unmatched keys.
 */
package com.zalvono.DSfile.util.data

enum class RemoteFileSortType(val value: String) {

    NAME("name"),
    SIZE("size"),
    /**
     * The key for OWNER is "user", so fromValue("owner") returns NAME.
     */
    OWNER("user"),
    GROUP("group"),
    MODIFY_TIME("mtime"),
    ACCESS_TIME("atime"),
    CREATE_TIME("crtime"),
    PRIVILEGE("posix"),
    TYPE("type");

    companion object {

        private val map: Map<String, RemoteFileSortType> = values().associateBy { it.value }

        fun fromValue(type: String?) = map.getOrDefault(type, NAME)
    }
}
