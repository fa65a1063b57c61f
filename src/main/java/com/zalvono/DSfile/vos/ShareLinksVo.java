/*
 * Response whose data holds a list of ShareLink entries under the links key; getLinks returns that
 * list directly, possibly null.
 */
package com.zalvono.DSfile.vos;

import java.util.List;

public class ShareLinksVo extends BaseVo {

    private ShareLinks data;

    public ShareLinks getData() {
        return data;
    }

    public static class ShareLinks {

        private List<ShareLink> links;

        public List<ShareLink> getLinks() {
            return links;
        }
    }
}
