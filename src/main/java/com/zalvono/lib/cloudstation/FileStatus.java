/*
 * Holds a path together with a file type and a sync status, each set from an integer index.
 */
package com.zalvono.lib.cloudstation;

public class FileStatus {
    private FileType   mFileType   = FileType.FILE;
    private StatusInfo mStatusInfo = StatusInfo.UNKNOWN;
    private String     mPath       = "";

    public enum FileType {
        FILE, DIR;
        public static FileType getById(int id) {
            // Ids are ordinals, so 0 is FILE and 1 is DIR; any other id falls back to FILE.
            if (id < 0 || id >= values().length) {
                return FILE;
            }
            return values()[id];
        }
    };
    
    public enum StatusInfo {
        UNKNOWN, SYNCED, SYNCING, UNSUPPORT, NUM_OF_TYPE;
        public static StatusInfo getById(int id) {
            // For example, id 2 gives SYNCING and id 7 gives UNKNOWN. NUM_OF_TYPE sits at index 4,
            // so getById(4) returns it.
            if (id < 0 || id >= values().length) {
                return UNKNOWN;
            }
            return values()[id];
        }
    };
    
    public void setFileType(int id) {
        mFileType = FileType.getById(id);
    }
    
    public void setStatusInfo(int id) {
        mStatusInfo = StatusInfo.getById(id);
    }
    
    public void setPath(String path) {
        mPath = path;
    }
    
    public FileType getFileType() {
        return mFileType;
    }
    
    public StatusInfo getStatusInfo() {
        return mStatusInfo;
    }
    
    public String getPath() {
        return mPath;
    }
}
