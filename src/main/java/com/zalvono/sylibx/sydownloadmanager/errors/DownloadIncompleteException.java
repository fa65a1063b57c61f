package com.zalvono.sylibx.sydownloadmanager.errors;

import java.io.IOException;

/**
 * Thrown when the received byte count differs from the expected total size. DownloadExceptionMap
 * maps it to its error code. An IOException, so it ends a download like other I/O failures.
 */
public class DownloadIncompleteException extends IOException {

    private static final long serialVersionUID = 1L;

    public DownloadIncompleteException(String message) {
        super(message);
    }
}
