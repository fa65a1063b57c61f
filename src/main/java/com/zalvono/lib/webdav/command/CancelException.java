/*
 * An IOException subtype whose getMessage returns the message given to the constructor, not the
 * superclass's.
 */
package com.zalvono.lib.webdav.command;

import java.io.IOException;

public class CancelException extends IOException{

	private String mMessage = null;
	public CancelException(String msg) {
		mMessage = msg;
	}
	
	@Override
	public String getMessage() {
		return mMessage;
	}
	
}
