package com.zalvono.sylibx.sydownloadmanager.errors;

import java.io.IOException;

/**
 * Thrown when the download folder lacks the free space the rest of the file needs.
 * DownloadExceptionMap maps it to its error code. An IOException, so it ends a download like other
 * I/O failures.
 */
public class NoEnoughStorageException extends IOException {

    private static final long serialVersionUID = 1L;

    public NoEnoughStorageException(String message) {
        super(message);
    }
}
