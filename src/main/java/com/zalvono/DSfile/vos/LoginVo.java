/*
 * Login response; the two convenience getters read the nested data and fall back to false or null
 * when data is absent, while getData returns it as is, possibly null.
 */
package com.zalvono.DSfile.vos;

public class LoginVo  extends BaseVo{

    private LoginInfo data;

    public boolean isPortalPort() {
        return (data != null) ? data.isPortalPort() : false;
    }

    public String getDid() {
        return (data == null) ? null : data.getDid();
    }

    public LoginInfo getData() {
        return data;
    }

    public static class LoginInfo {

        /**
         * The session id is only reachable through getData().getSid().
         */
        private String sid;
        private String did;
        private boolean is_portal_port;

        public boolean isPortalPort() {
            return is_portal_port;
        }

        public String getSid() {
            return sid;
        }

        public String getDid() {
            return did;
        }
    }
}
