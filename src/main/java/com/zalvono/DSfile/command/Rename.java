/*
 * Renames a path synchronously through the connection manager; a null source or destination fails
 * first, and any error other than WebIOException is rethrown as a generic WebIOException.
 */
package com.zalvono.DSfile.command;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.WebIOException;

import java.io.IOException;

public class Rename extends CommandEx {

	public Rename(String src, String dst) {
		super(CommandName.RENAME, src, dst);
	}

	@Override
	public void exec(AbsConnectionManager connMgr) throws IOException {
		String filePath = getFilePath();
		if ((filePath == null) || (mDst == null)) {
			throw new WebIOException("Srouce or destination is invalid.");
		}
		try {
			connMgr.rename(filePath, mDst);

		} catch (WebIOException e) {
			throw e;

		} catch (Exception e) {
			throw new WebIOException("Srouce or destination is invalid.");
		}
	}

	@Override
	public boolean isModifyContainer() {
		return true;
	}

}
