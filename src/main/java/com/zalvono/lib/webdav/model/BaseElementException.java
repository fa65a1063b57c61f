/*
 * Checked error raised when an element meets a child name it does not accept.
 */
package com.zalvono.lib.webdav.model;

public class BaseElementException extends Exception {

	public BaseElementException(String msg) {
		super(msg);
	}

	public BaseElementException(Exception e) {
		this.initCause(e);
	}
}
