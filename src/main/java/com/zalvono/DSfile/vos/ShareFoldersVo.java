/*
 * Wraps a Shares payload and returns it from getData, which may be null.
 */
package com.zalvono.DSfile.vos;

public class ShareFoldersVo extends BaseVo{
    private Shares data;

    public Shares getData() {
        return data;
    }
}
