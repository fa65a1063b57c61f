/*
 * Checked exception for node-tree errors, built from a message or from a wrapped cause.
 */
package com.zalvono.DSfile.webdav.model;

public class BaseElementException extends Exception {

    public BaseElementException(String msg) {
        super(msg);
    }

    public BaseElementException(Exception e) {
        this.initCause(e);
    }
}
