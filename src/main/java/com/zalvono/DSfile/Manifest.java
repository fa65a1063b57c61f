/*
 * String constants with the permission names, grouped under the nested class permission.
 */
package com.zalvono.DSfile;

public final class Manifest {
    public static final class permission {
        public static final String READ = "com.zalvono.dsfile.external.READ";
        public static final String WRITE = "com.zalvono.dsfile.external.WRITE";
        public static final String PERMISSION_HISTORY_DATA = "com.zalvono.PERMISSION_HISTORY_DATA";
    }
}
