/*
 * Reports a cancelled transfer as an IOException that carries its own message.
 */
package com.zalvono.DSfile.command;

import java.io.IOException;

public class CancelException extends IOException {
	private String mMessage;
	
	public CancelException(String msg) {
		mMessage = msg;
	}

	/**
	 * Returns the stored text, because the implicit super call leaves the base message null.
	 */
	@Override
	public String getMessage() {
		return mMessage;
	}

}
