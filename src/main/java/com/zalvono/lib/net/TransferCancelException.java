package com.zalvono.lib.net;

import java.io.IOException;

/**
 * Thrown when a transfer is stopped by its user before it finished.
 */
public class TransferCancelException extends IOException {

    public TransferCancelException(String message) {
        super(message);
    }
}
