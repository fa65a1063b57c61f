/*
 * Declares incremental loading: check whether more remains, then fetch the next chunk.
 */
package com.zalvono.DSfile

interface PagelessLoader<T> {
    val isNeedLoadMore: Boolean

    @Throws(Exception::class)
    fun loadMore(): T
}
