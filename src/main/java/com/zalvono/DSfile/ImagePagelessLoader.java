/*
 * Lets a caller ask whether more items remain, then load them; loading may throw.
 */
package com.zalvono.DSfile;

public interface ImagePagelessLoader {
    boolean isNeedLoadMore();

    void loadMore() throws Exception;
}
