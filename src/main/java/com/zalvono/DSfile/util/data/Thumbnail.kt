/*
 * Pairs numeric thumbnail levels with size names; several levels share one name.
 */
package com.zalvono.DSfile.util.data

enum class Thumbnail(val value: Int, val type: String) {
    THUMB_SMALL(0, "small"),
    THUMB_BIG(1, "small"),
    THUMB_MEDIUM(4, "medium"),
    THUMB_LARGE(5, "large"),
    THUMB_XLARGE(12, "large");
}
