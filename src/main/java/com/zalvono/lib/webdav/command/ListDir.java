/*
 * Mirrors one remote folder into a local folder. It creates the local folder, lists the remote
 * folder's children with PROPFIND, and queues on the bound service a Get for each file and a new
 * ListDir for each subfolder, so commands that run later copy the whole tree. Failures do not
 * propagate; they set response code 500.
 */
package com.zalvono.lib.webdav.command;

import android.app.Activity;

import com.zalvono.DSfile.Common;
import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.lib.util.Utilities;
import com.zalvono.lib.util.Utils;
import com.zalvono.lib.util.WebdavProcesser;
import com.zalvono.lib.webdav.Command;
import com.zalvono.lib.webdav.Webdav;
import com.zalvono.lib.webdav.WebdavException;

import java.io.IOException;
import java.util.List;

public class ListDir extends TransferCommand {
	private Activity mActivity;

	public ListDir(boolean blHttps, String src, String dst, Activity activity) {
		
		super(blHttps, CommandName.LIST, src, dst, 0, true);
		mActivity = activity;
	}

	@Override
	public boolean isModifyContainer() {
		return false;
	}


	@Override
	public void exec(Webdav oWebdavClient) throws WebdavException, CancelException {
		String strPropFind;

		try {
			Utils.CreateLocalFolder(mActivity, getDst());
			strPropFind = oWebdavClient.doPropFind(this.isHttps(), getFilename());
			strPropFind = strPropFind.replaceAll("\n", "");
			List<ResourceItem> oList = WebdavProcesser.parseResourceItem(strPropFind);

			AdvancedItem.ItemType oItemType;

			// Queue files before folders; folders are listed recursively by new ListDir commands
			Utils.moveFilesToFront(oList);
			for (ResourceItem item : oList) {
				String lastName = Utilities.getLastName(item.getHref());
				// Skips names that are empty, ".", "..", or contain '/' or a NUL, so joining them
				// below cannot point outside getDst().
				if (!isPlainName(lastName)) {
					continue;
				}
				// For example, a getDst() of "/sdcard/docs" and a child named "a.txt" give the
				// local path "/sdcard/docs/a.txt".
				String fullName = getDst() + "/" + lastName;
				oItemType = item.getItemType();
				if (oItemType == AdvancedItem.ItemType.COLLECTION_MODE) {
					Command listCommand = new ListDir(this.isHttps(), item.getHref(), fullName, mActivity);
					Common.gBoundService.addCommand(listCommand);
				} else if (oItemType == AdvancedItem.ItemType.FILE_MODE) {	
					Command getCommand = new Get(this.isHttps(), item.getHref(), fullName, item.getContentLength(), true);
					
					Common.gBoundService.addCommand(getCommand);
				}
			}
			// Marked finished once the children are queued, before any of them has run; the bound
			// service is then asked to exec its queue.
			this.setFinished();
			this.setResponseCode(200);
			
			Common.gBoundService.exec();
			
		} catch (IOException  e) {
			this.setResponseCode(500);
			e.printStackTrace();
		} catch (Exception e) {
			this.setResponseCode(500);
			e.printStackTrace();
		}
	}


	@Override
	public void stopTransferring() {
	}

	private static boolean isPlainName(String name) {
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\0') < 0;
	}

}
