/*
 * Response whose data describes file service capabilities: whether sharing is supported and
 * whether the account is a manager.
 */
package com.zalvono.DSfile.vos;

public class FileStationInfoVo extends BaseVo {

    private FileStationInfo data;

    public FileStationInfo getData() { return data; }

    public static class FileStationInfo {

        /**
         * hostname is parsed but has no getter.
         */
        private String hostname;
        private boolean is_manager;
        private boolean support_sharing;

        public boolean isSupportSharing() {
            return support_sharing;
        }

        public boolean isManager() {
            return is_manager;
        }

    }
}
