package com.zalvono.sylibx.sydownloadmanager.errors;

import java.io.IOException;

/**
 * Thrown when the server refused the request, e.g. with 401 Unauthorized. DownloadExceptionMap
 * maps it to its error code. An IOException, so it ends a download like other I/O failures.
 */
public class PermissionDeniedException extends IOException {

    private static final long serialVersionUID = 1L;

    public PermissionDeniedException(String message) {
        super(message);
    }
}
