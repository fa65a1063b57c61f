/*
 * Mirrors a server folder into a local folder by reading its listing page by page and queuing work
 * on BackgroundTaskService: each subfolder becomes a new ListDir, so the tree is walked through
 * the queue, and each file becomes a Get into the local copy. After the last page it marks itself
 * finished, sets 200 and starts the queue.
 */
package com.zalvono.DSfile.command;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.BackgroundTaskService;
import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.item.resource.WebDavResourceItemComparator;
import com.zalvono.DSfile.util.FileUtil;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.lib.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;

public class ListDir extends TransferCommand {

    public ListDir(String path, String localPath) {
        super(CommandName.LIST, path, localPath, 0);
    }

    @Override
    public void exec(AbsConnectionManager connMgr) throws IOException {
        try {
            Utils.createLocalFolder(getDst());
            int offset = 0;
            // Pages hold at most 1000 entries, and the offset moves on by each page's size.
            int limit = 1000;
            List<ResourceItem> items = null;
            do {
                items = connMgr.parseResourceItems(
                        connMgr.listPathFolders(getFilePath(), offset, limit, "name", "asc")).getResourceItems();
                // Each page is sorted on its own, so the order holds only within a page.
                Collections.sort(items, new WebDavResourceItemComparator());
                for (ResourceItem item : items) {
                    // Swaps characters not allowed in local file names for underscores, so
                    // "a:b?.txt" becomes "a_b_.txt".
                    String fileName =
                            Utilities.getLastName(item.getHref()).replaceAll("([\\\\/\":\\*\\?><\\|])", "_");
                    File localFile = new File(getDst(), fileName);
                    if (item.getItemType() == AdvancedItem.ItemType.COLLECTION_MODE) {
                        ListDir folder = new ListDir(item.getHref(), localFile.getPath());
                        BackgroundTaskService.getInstance().addCommand(folder);

                    } else if (item.getItemType() == AdvancedItem.ItemType.FILE_MODE) {
                        // Passes the planned local file through getRenameFile before the download
                        // is queued.
                        localFile = FileUtil.getRenameFile(localFile);
                        Get file = new Get(item.getHref(), localFile.getPath(), item.getContentLength());
                        BackgroundTaskService.getInstance().addCommand(file);
                    }
                }
                // The loop ends on an empty page, or after the first page when the manager has no
                // Web API.
                offset += items.size();
            } while (items.size() > 0 && connMgr.isHaveWebApi());
            mFinished = true;
            setResponseCode(HttpURLConnection.HTTP_OK);
            BackgroundTaskService.getInstance().exec();
        } catch (Exception e) {
            // Errors are not rethrown, so the caller sees a failure only as a 500 response code.
            setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            e.printStackTrace();
        }
    }

    public boolean isModifyContainer() {
        return false;
    }

    public void stopTransferring() {
    }

}
