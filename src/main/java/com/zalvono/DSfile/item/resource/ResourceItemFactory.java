/*
 * Builds resource items from a WebDAV response entry or from a share record, and builds the
 * parent-folder entry for a path. Each builder chooses between CollectionItem and FileItem. It
 * then fills the item through ResourceItem setters, which also set the tip texts. A folder titled
 * #recycle gets the recycle-bin icon.
 */
package com.zalvono.DSfile.item.resource;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.vos.Share;
import com.zalvono.DSfile.webdav.model.Prop;
import com.zalvono.DSfile.webdav.model.Propstat;
import com.zalvono.DSfile.webdav.model.Response;
import com.zalvono.DSfile.webdav.util.WebdavUtil;
import com.zalvono.lib.util.Utilities;

import java.util.regex.Pattern;

public class ResourceItemFactory {
    public static ResourceItem getFromResponse(Response response, String rootHref) {
        Propstat propstat = response.getFirstPropstat();
        String href = response.getFirstHref();
        href = WebdavUtil.decodeURL(href);
        ResourceItem newItem = null;
        // Returns null when the response has no propstat or no href, or when the propstat has no
        // prop.
        if (propstat != null && href != null) {
            Prop prop = propstat.getProp();
            if (prop == null) {
                return null;

            }
            // Only a resource type that reports a collection creates a folder; a missing resource
            // type creates a file.
            if (prop.getResourceType() != null && prop.getResourceType().isCollection()) {
                newItem = new CollectionItem(href);
            } else {
                newItem = new FileItem(href);
            }

            // The title is the href made relative to rootHref, so root "/dav/" with href
            // "/dav/docs/" gives "docs/". An href outside the root keeps the part starting at its
            // first slash, provided that slash is not at index 0, so "host/a" gives "/a".
            if (href.startsWith(rootHref)) {
                href = href.substring(rootHref.length());
            } else {
                int i = href.indexOf('/');
                if (i > 0) {
                    href = href.substring(i);
                }
            }


            // A trailing slash is dropped, so "docs/" becomes the title "docs".
            if (href.endsWith("/")) {
                newItem.setTitle(href.substring(0, href.length() - 1));
            } else {
                newItem.setTitle(href);
            }

            newItem.setTag(prop.getETag());
            newItem.setCreatedDate(prop.getCreatedDate());
            newItem.setLastModified(prop.getLastModified());

            newItem.setContentLength(prop.getContentLengthAsLong());
            if (newItem instanceof CollectionItem && "#recycle".equals(newItem.getTitle())) {
                newItem.setIconId(R.drawable.icon_recycle_bin);
            }
        }

        return newItem;
    }

    public static ResourceItem getFromVo(Share share, boolean isAllowDownload) {
        return getFromVo(share, true, isAllowDownload);
    }

    public static ResourceItem getFromVo(Share share, boolean useRealPath, boolean isAllowDownload) {
        ResourceItem newItem = null;
        String status = share.getStatus();
        // A share with a non-null status is treated as a folder even when it is not a directory.
        // The status is copied to the item in either case.
        if (share.isDir() || status != null) {
            newItem = new CollectionItem(share.getPath());
        } else {
            newItem = new FileItem(share.getPath());
        }

        newItem.setStatus(status);

        newItem.setTitle(share.getName());
        Share.Additional additional = share.getAdditional();
        if (additional != null) {
            newItem.setContentLength(additional.getSize());
            Share.Time time = additional.getTime();

            if (time != null) {
                newItem.setLastModified(time.getMTime());
            }

            Share.Owner owner = additional.getOwner();
            if (owner != null) {
                newItem.setUser(owner.getUser());
                newItem.setGroup(owner.getGroup());
            }

            Pattern pattern = Pattern.compile("^/volume\\d+(/.*)*");

            // Strip the leading volume folder from the real path
            if (useRealPath && additional.getRealPath() != null) {
                String path = additional.getRealPath();
                if (pattern.matcher(path).matches()) {
                    int i = path.indexOf("/", 1);
                    if (i > 0) {
                        path = path.substring(path.indexOf("/", 1));
                    } else {
                        path = "";
                    }
                }

                newItem.setTipMaster(path);
            }


            Share.Permission perm = additional.getPerm();
            if (perm != null && perm.getAdvRight() != null) {
                // Download stays allowed when the caller allows it or when the advanced right does
                // not disable it. If there is no permission data, the default value of true is
                // kept.
                newItem.setAllowDownload(isAllowDownload || !perm.getAdvRight().disableDownload());
            }
        }

        if (newItem instanceof CollectionItem && "#recycle".equals(newItem.getTitle())) {
            newItem.setIconId(R.drawable.icon_recycle_bin);
        }
        return newItem;
    }

    public static ResourceItem getParentFromPath(String currentPath) {
        // Only a path longer than one character has a parent, so "/" and "" return null.
        if (1 < currentPath.length()) {
            return new ParentCollectionItem(Utilities.getDirPath(currentPath));
        }
        return null;
    }
}
