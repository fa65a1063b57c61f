package com.zalvono.sylibx.sydownloadmanager.errors;

import java.io.IOException;

/**
 * Thrown when a file of the same name already stands at the destination. DownloadExceptionMap maps
 * it to its error code. An IOException, so it ends a download like other I/O failures.
 */
public class FileExistException extends IOException {

    private static final long serialVersionUID = 1L;

    public FileExistException(String message) {
        super(message);
    }
}
