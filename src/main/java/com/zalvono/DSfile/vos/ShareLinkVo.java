/*
 * Response wrapping a single ShareLink as its data.
 */
package com.zalvono.DSfile.vos;

public class ShareLinkVo extends BaseVo {

    private ShareLink data;

    public ShareLink getData() {
        return data;
    }

}
