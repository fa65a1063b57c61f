package com.zalvono.sylibx.sydownloadmanager.errors;

import java.io.IOException;

/**
 * Thrown when the app may not write to the download folder. DownloadExceptionMap maps it to its
 * error code. An IOException, so it ends a download like other I/O failures.
 */
public class NoStorageAccessPermissionException extends IOException {

    private static final long serialVersionUID = 1L;

    public NoStorageAccessPermissionException(String message) {
        super(message);
    }
}
