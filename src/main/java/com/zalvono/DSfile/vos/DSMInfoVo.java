/*
 * Wraps a nested payload and exposes its version number; getVersion throws NullPointerException if
 * the payload is null.
 */
package com.zalvono.DSfile.vos;

public class DSMInfoVo extends BaseVo {

    private DSMInfo data;

    public int getVersion() {
        return data.version;
    }

    public static class DSMInfo {
        int version;
        String version_string ;
    }
}
