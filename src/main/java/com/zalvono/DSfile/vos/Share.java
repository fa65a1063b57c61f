package com.zalvono.DSfile.vos;

import com.google.gson.annotations.SerializedName;

/**
 * Describes one shared file or folder entry: flags and names at the top level, with optional
 * details nested in Additional, which in turn holds Owner, Time and Permission objects. No class
 * here has setters or a constructor with arguments, so values come only from deserialization, and
 * any nested object may be null when its key was missing from the response.
 */
public class Share{
    private boolean isdir;
    private String name;
    private String path;
    private String status;
    private int code;
    /**
     * Stays null unless the response included the additional block, so callers of getAdditional
     * must check it before use.
     */
    private Additional additional;

    public boolean isDir() {
        return isdir;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public Additional getAdditional() {
        return additional;
    }

    public static class Additional {
        private Owner owner;
        private Time time;
        private Permission perm;
        private String real_path;
        private long size;
        /**
         * These three annotations map the JSON keys worm_state, is_worm_share and mount_point_type
         * onto the m-prefixed fields; the state's type is declared in WormVo.
         */
        @SerializedName("worm_state")
        private WormVo.Worm.State mWormState;
        @SerializedName("is_worm_share")
        private boolean mIsShareWorm;
        @SerializedName("mount_point_type")
        private String mMountType;

        public long getSize() {
            return size;
        }

        public String getRealPath() {
            return real_path;
        }

        public Time getTime() {
            return time;
        }

        public Owner getOwner() {
            return owner;
        }

        public Permission getPerm() {
            return perm;
        }

        public boolean isShareWorm() {
            return mIsShareWorm;
        }

        public String getMountType() {
            return mMountType;
        }

        public WormVo.Worm.State getWormState() {
            return mWormState;
        }
    }

    public static class Permission {

        private AdvRight adv_right;

        public AdvRight getAdvRight() {
            return adv_right;
        }

        public static class AdvRight {

            private boolean disable_download;

            /**
             * Returns the disable_download flag from the adv_right block; it stays false when the
             * key is absent.
             */
            public boolean disableDownload() {
                return disable_download;
            }

        }
    }

    public static class Time {
        /**
         * Only the modification time has a getter; atime, ctime and crtime are parsed but cannot
         * be read from outside the class.
         */
        private long atime;
        private long mtime;
        private long ctime;
        private long crtime;

        public long getMTime() {
            return mtime;
        }
    }

    public static class Owner {
        private String user;
        /**
         * uid and gid are parsed but have no getters; only the user and group names are exposed.
         */
        private long uid;
        private long gid;
        private String group;

        public String getGroup() {
            return group;
        }

        public String getUser() {
            return user;
        }
    }
}
