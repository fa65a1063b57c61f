package com.zalvono.DSfile.util;

import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.item.resource.ResourceItemFactory;
import com.zalvono.DSfile.webdav.model.Multistatus;
import com.zalvono.DSfile.webdav.model.Response;
import com.zalvono.DSfile.webdav.util.WebdavUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebdavProcesser {
    public static String DS_STORE = ".DS_Store";

    /**
     * parse webdav response xml to resource item list
     * @param response string of webdav response
     * @return list of <ResourceItem>
     * @throws Exception Faild to process the node
     */
    public static List<ResourceItem> parseResourceItem(String response) throws Exception {
        List<ResourceItem> itemList = new ArrayList<>();
        try {
            // An empty multistatus list yields an empty result list.
            List<Multistatus> multistatusList = WebdavUtil.parseXML(response).getMultistatusList();

            if (multistatusList.size() > 0) {
                Multistatus multistatus = multistatusList.get(0);
                List<Response> responseList = multistatus.getResponseList();
                String rootPath = null;
                for (int i = 0; i < responseList.size(); i++) {
                    // The first response's decoded href is the root path for resolving every later
                    // entry, so it must be read before any child.
                    if (i == 0) {
                        // the first response describes the requested folder itself
                        rootPath = WebdavUtil.decodeURL(responseList.get(i).getFirstHref());
                    } else {
                        ResourceItem item = ResourceItemFactory.getFromResponse(responseList.get(i), rootPath);
                        if (item == null) {
                            throw new Exception("It is an invalid node:" + responseList.get(i).getFirstHref());
                        }
                        // .DS_Store entries are dropped from the listing.
                        if (DS_STORE.compareTo(item.getTitle()) != 0) {
                            itemList.add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including an invalid node, reaches the caller as this single message.
            throw new Exception("Faild to process the node");
        }

        // Sorted by ResourceItem's natural order.
        Collections.sort(itemList);
        return itemList;
    }

    /**
     * parse webdav response xml to resource item
     * @param response string of webdav response
     * @return the <ResourceItem>, or null if the response has no multistatus
     * @throws Exception Faild to process the node
     */
    public static ResourceItem parseOneResourceItem(String response, String path) throws Exception {
        ResourceItem result = null;
        try {
            List<Multistatus> multistatusList = WebdavUtil.parseXML(response).getMultistatusList();

            if (multistatusList.size() > 0) {
                Multistatus multistatus = multistatusList.get(0);
                List<Response> responseList = multistatus.getResponseList();
                // Only the first response is used, resolved against the given path. An empty
                // response list throws and is reported as the generic failure.
                ResourceItem item = ResourceItemFactory.getFromResponse(responseList.get(0), path);
                if (item == null) {
                    throw new Exception("It is an invalid node:" + responseList.get(0).getFirstHref());
                }
                result = item;
            }
        } catch (Exception e) {
            throw new Exception("Faild to process the node");
        }

        return result;
    }

}
