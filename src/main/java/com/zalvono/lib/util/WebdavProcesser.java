/*
 * Turns the multistatus XML text of a PROPFIND reply into a sorted list of ResourceItem objects.
 * Webdav.parseXML does the parsing. Each response after the first goes through
 * ResourceItemFactory, and .DS_Store entries are dropped.
 */
package com.zalvono.lib.util;

import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.item.resource.ResourceItemFactory;
import com.zalvono.lib.webdav.Webdav;
import com.zalvono.lib.webdav.model.Multistatus;
import com.zalvono.lib.webdav.model.Response;
import com.zalvono.lib.webdav.model.Root;
import com.zalvono.lib.webdav.util.WebdavUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebdavProcesser {
    public static String DS_STORE = ".DS_Store";
    
    public static List<ResourceItem> parseResourceItem(String strXML) throws Exception {
        ArrayList<ResourceItem> resList = new ArrayList<ResourceItem>();
        try {
            Root root = Webdav.parseXML(strXML);
            List<Multistatus> ms = root.getMultistatusList();
            // With no multistatus element the result is an empty list, and only the first
            // multistatus is ever read.
            if (ms.size() > 0) {
                String baseUrl = null;
                List<Response> list = ms.get(0).getResponseList();
                for (int i = 0; i < list.size(); i++) {
                    if (i == 0) {
                        // The first response describes the requested collection itself, so it is
                        // not listed; its decoded href becomes the base URL for every later entry.
                        // For example, a folder holding two files gives three responses and two
                        // items.
                        baseUrl = WebdavUtil.decodeURL(list.get(i).getFirstHref());
                    } else {
                        ResourceItem resItem = ResourceItemFactory.getFromResponse(list.get(i), baseUrl);
                        
                        if (resItem == null) {
                            // A null item ends the whole parse, but the catch below replaces this
                            // message with its own, so callers only see the generic one.
                            throw new Exception("It is an invalid node:" + list.get(i).getFirstHref());
                        }
                        
                        if (DS_STORE.compareTo(resItem.getTitle()) != 0)
                          resList.add(resItem);
                    }
                }
            }
        } catch (Exception e) {
            throw new Exception("Faild to process the node");
        }
        
        // Ordering comes from ResourceItem's own compareTo.
        Collections.sort(resList);
        
        return resList;
    }
}
