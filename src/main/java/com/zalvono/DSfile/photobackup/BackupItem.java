/*
 * Pairs an upload body with the base name and extension of the file being backed up, and
 * getFullName joins them with a dot.
 */
package com.zalvono.DSfile.photobackup;

import com.zalvono.DSfile.SynoLog;

public class BackupItem {

    private final static String LOG_TAG = BackupItem.class.getSimpleName();

    private BackupFileBody fileBody;
    private String baseName = null;
    private String ext = null;

    public BackupItem(BackupFileBody fileBody, String baseName, String ext) {
        this.fileBody = fileBody;
        this.baseName = baseName;
        this.ext = ext;

        SynoLog.d(LOG_TAG, "new  InstansUploadItem : ");
        SynoLog.d(LOG_TAG, "baseName = " + this.baseName);
        SynoLog.d(LOG_TAG, "ext = " + this.ext);
    }

    public BackupFileBody getFileBody() {
        return fileBody;
    }

    public String getBaseName() {
        return baseName;
    }

    /**
     * A null extension yields a name ending in ".null", because string concatenation prints null.
     */
    public String getFullName() {
        return baseName + "." + ext;
    }

    public String getExt() {
        return ext;
    }
}
