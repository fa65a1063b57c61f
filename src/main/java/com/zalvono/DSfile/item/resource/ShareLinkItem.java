/*
 * Holds one share link for display. shareLinkFactory builds it from a ShareLink record and uses
 * the link ID as its path. The shared path is stored in the master tip and the expiry date in the
 * slave tip, so the inherited tip fields display them directly. The icon depends on the link's
 * target: the folder icon, the recycle-bin icon for a folder named #recycle, or a file-type icon
 * chosen by name.
 */
package com.zalvono.DSfile.item.resource;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.vos.ShareLink;
import com.zalvono.sylib.ui3.util.FileInfoHelper;

public class ShareLinkItem extends BaseItem {
    private static final long serialVersionUID = 1L;

    private String mDateAvailable;
    private String mStatus;
    private boolean mIsDir;
    private boolean mIsHasPassword;
    private String mUrl;

    public ShareLinkItem(final String path) {
        super(LayoutMode.NOTSURED_MODE, path);
    }

    public void setPath(String path) {
        this.setTipMaster(path);
    }

    public String getPath() {
        return this.getTipMaster();
    }

    public void setDateExpired(String dateExpired) {
        this.setTipSlave(dateExpired);
    }

    public String getDateExpired() {
        return this.getTipSlave();
    }

    public void setDateAvailable(String dateAvailable) {
        this.mDateAvailable = dateAvailable;
    }

    public String getDateAvailable() {
        return this.mDateAvailable;
    }

    public boolean isPermanent() {
        // An expiry date that is null or at most one character long means the link never expires.
        return getDateExpired() == null || getDateExpired().length() <= 1;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public String getStatus() {
        return this.mStatus;
    }

    public void setIsDir(boolean isDir) {
        mIsDir = isDir;
    }

    public void setIsHasPassword(boolean isHasPassword) {
        this.mIsHasPassword = isHasPassword;
    }

    public boolean isHasPassword() {
        return this.mIsHasPassword;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getUrl() {
        return this.mUrl;
    }

    public static ShareLinkItem shareLinkFactory(ShareLink shareLink) {
        // The item ID is the link ID. The shared path is stored separately in the master tip by
        // setPath.
        ShareLinkItem newItem = new ShareLinkItem(shareLink.getId());
        newItem.setDateAvailable(shareLink.getDateAvailable());
        newItem.setDateExpired(shareLink.getDateExpired());
        newItem.setIsHasPassword(shareLink.isHasPassword());
        newItem.setIsDir(shareLink.isFolder());
        newItem.setTitle(shareLink.getName());
        newItem.setStatus(shareLink.getStatus());
        newItem.setUrl(shareLink.getUrl());
        newItem.setPath(shareLink.getPath());


        // Folder links use fixed icons. File links get their icon from the file name, the same way
        // FileItem picks one.
        if (shareLink.isFolder()) {
            if ("#recycle".equals(shareLink.getName())) {
                newItem.setIconId(R.drawable.icon_recycle_bin);
            } else {
                newItem.setIconId(R.drawable.icon_folder);
            }
        } else {
            FileInfoHelper fileInfoHelper = FileInfoHelper.getInstance();
            newItem.setIconId(fileInfoHelper.getIconResIdByFileName(shareLink.getName()));
        }

        return newItem;
    }
}
