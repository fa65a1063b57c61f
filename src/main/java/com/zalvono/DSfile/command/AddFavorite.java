/*
 * Sends an add-to-favorites request for a source path and a destination through the Web API
 * connection manager, and sets the response code to 200 once that call returns.
 */
package com.zalvono.DSfile.command;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.WebApiConnectionManager;

import java.io.IOException;
import java.net.HttpURLConnection;

public class AddFavorite extends CommandEx {

	public AddFavorite(String src, String dst) {
		super(CommandName.ADD_FAVORITE, src, dst);
	}

	@Override
	public void exec(AbsConnectionManager connMgr) throws IOException {
		// Any other manager type throws ClassCastException, which nothing here catches.
		WebApiConnectionManager webapiConnMgr = (WebApiConnectionManager) connMgr;
		webapiConnMgr.addToFavorite(getSrc(), getDst());
		setResponseCode(HttpURLConnection.HTTP_OK);
	}

	@Override
	public boolean isModifyContainer() {
		return false;
	}

}
