/*
 * Deletes a remote file or folder through doDelete. When the server answers with a multistatus XML
 * body, the status of the first response decides the outcome, and a WebdavException carrying its
 * href, code and reason is thrown if that status is not good.
 */
package com.zalvono.lib.webdav.command;

import com.zalvono.lib.webdav.Command;
import com.zalvono.lib.webdav.Webdav;
import com.zalvono.lib.webdav.WebdavException;
import com.zalvono.lib.webdav.model.Multistatus;
import com.zalvono.lib.webdav.model.Response;
import com.zalvono.lib.webdav.model.Root;
import com.zalvono.lib.webdav.util.WebdavUtil;

import java.util.List;

import org.apache.http.StatusLine;

/**
 * The command to delete a folder or file of the remote sever.
 */
public class Delete extends Command {

	public Delete(boolean blHttps, String dst) {
		super(CommandType.SYNCHRONIZE, CommandName.DELETE, dst, blHttps);
	}

	@Override
	public void exec(Webdav client) throws WebdavException {
		String dst = this.getFilename();
		String strXML;
		try {
			if (dst != null) {
				strXML = client.doDelete(this.isHttps(), dst);

				// A null body, or one with no multistatus element, counts as success.
				if (strXML != null) {
					Root root = Webdav.parseXML(strXML);
					List<Multistatus> ms = root.getMultistatusList();
					if (ms.size() > 0) {
						Response res = ms.get(0).getFirstResponse();

						String href = res.getFirstHref();
						StatusLine sLine = res.getStatus();
						if (!WebdavUtil.isGoodResponse(sLine.getStatusCode())) {
							throw new WebdavException("Failed to delete", href, sLine.getStatusCode(), sLine.getReasonPhrase());
						}
					}
				}
			} else {
				throw new WebdavException("Destination is invalid");
			}
		} catch (WebdavException e) {
			// Kept ahead of the generic catch so the detailed failure thrown above keeps its href
			// and status.
			throw e;
		} catch (Exception e) {
			// Any other failure, such as an XML parse error, becomes the generic
			// invalid-destination error.
			throw new WebdavException("Destination is invalid");
		}
	}

	@Override
	public boolean isModifyContainer() {
		return true;
	}
}
