/*
 * Response reporting an MD5 computation: whether it has finished and the resulting hash.
 */
package com.zalvono.DSfile.vos;

public class MD5StatusVo extends BaseVo {

    private MD5Status data;

    public MD5Status getData() {
        return data;
    }

    public static class MD5Status {

        private boolean finished;
        /**
         * Holds the hash as text, not as bytes.
         */
        private String md5;

        public boolean isFinished() {
            return finished;
        }

        public String getMD5() {
            return md5;
        }
    }
}
