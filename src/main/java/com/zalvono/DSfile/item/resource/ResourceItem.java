/*
 * Base type for file and folder entries that are built from WebDAV responses or share records. It
 * keeps the href, ETag, dates, owner, size, status and download flag. Some setters also write
 * display text: the last-modified setters put the formatted date in the master tip, and
 * setContentLength puts a readable size in the slave tip. compareTo orders folders ahead of other
 * types and sorts items of the same type by title with an alphanumeric comparator.
 */
package com.zalvono.DSfile.item.resource;

import androidx.annotation.NonNull;

import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.item.AlphanumComparator;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.webdav.util.WebdavUtil;
import com.zalvono.lib.util.Utilities;
import com.zalvono.sylib.util.FileUtils;

import java.util.Date;

public abstract class ResourceItem extends AdvancedItem implements Comparable<ResourceItem> {

    private static final long serialVersionUID = 1150868096596153692L;

    protected String mHref = "";
    protected String mCreatedDate = "";
    protected String mTag = "";
    protected Date mLastModifiedDate = new Date();
    private String mGroup = "";
    private String mUser = "";
    private long mContentLength = 0;
    private boolean mAllowShareDownload = true;
    private boolean mIsUSBfolder = false;
    /**
     * Stays null unless it is set. Folder rows test this value for "broken".
     */
    private String mStatus;

    public ResourceItem(ItemType itemType, String filePath) {
        super(itemType, filePath);

        mHref = filePath;
    }

    /**
     * Fields are copied by assignment, so the copy shares the same Date object as the source.
     */
    public ResourceItem(ResourceItem sourceItem) {
        super(sourceItem);

        this.mHref = sourceItem.mHref;
        this.mCreatedDate = sourceItem.mCreatedDate;
        this.mTag = sourceItem.mTag;
        this.mLastModifiedDate = sourceItem.mLastModifiedDate;
        this.mGroup = sourceItem.mGroup;
        this.mUser = sourceItem.mUser;
        this.mContentLength = sourceItem.mContentLength;
        this.mStatus = sourceItem.mStatus;
        this.mAllowShareDownload = sourceItem.mAllowShareDownload;
    }

    @Override
    public int compareTo(@NonNull ResourceItem other) {
        // When the two types differ, this item sorts first only if it is COLLECTION_MODE;
        // otherwise the result is 1.
        if (getItemType() != other.getItemType()) {
            if (ItemType.COLLECTION_MODE == getItemType())
                return -1;
            else {
                return 1;
            }
        } else {
            AlphanumComparator comparator = new AlphanumComparator();
            return comparator.compare(this.getTitle(), other.getTitle());
        }
    }

    public String getHref() {
        return mHref;
    }

    public void setTag(String tag) {
        // A tag that starts with a quote loses its first and last characters, so "\"abc\"" becomes
        // abc. Any other tag is stored as given.
        if (tag.length() > 0 && tag.startsWith("\"")) {
            this.mTag = tag.substring(1, tag.length() - 1);
        } else {
            this.mTag = tag;
        }
    }

    public void setCreatedDate(String createdDate) {
        this.mCreatedDate = createdDate;
    }

    public void setLastModified(long lastModified) {
        // The value is in seconds and is scaled to milliseconds, so 60 becomes 60000 ms.
        this.mLastModifiedDate = new Date(lastModified * 1000);
        setTipMaster(Utils.formatDateTime(mLastModifiedDate));
    }

    public void setLastModified(String lastModified) {
        // A string that fails to parse is ignored, and the previous date and master tip stay
        // unchanged.
        try {
            this.mLastModifiedDate = WebdavUtil.parseDate(lastModified);
            setTipMaster(Utils.formatDateTime(mLastModifiedDate));
        } catch (Exception e) {
        }
    }

    public Date getLastModifiedDate() {
        return this.mLastModifiedDate;
    }

    public void setContentLength(long contentLength) {
        this.mContentLength = contentLength;
        setTipSlave(this.getContentLengthString());
    }

    public long getContentLength() {
        return this.mContentLength;
    }

    public String getContentLengthString() {
        return FileUtils.byteCountToDisplaySize(this.mContentLength, 3);
    }

    public void setUser(String user) {
        this.mUser = user;
    }

    public String getUser() {
        return this.mUser;
    }

    public void setGroup(String group) {
        this.mGroup = group;
    }

    public String getGroup() {
        return this.mGroup;
    }

    public void setStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    public String getStatus() {
        return this.mStatus;
    }

    public void setIsUSBfolder(boolean isUSBfolder) {
        this.mIsUSBfolder = isUSBfolder;
    }

    public boolean isUSBfolder() {
        return this.mIsUSBfolder;
    }

    public boolean isCompressFile() {
        // The extension is taken from the last path segment of the item ID and then passed to
        // Utils.isCompressedFile.
        String name = Utilities.getLastName(this.getID());
        String ext = Utilities.getFileExtension(name);

        return Utils.isCompressedFile(ext);
    }

    public void setAllowDownload(boolean allowShareDownload) {
        this.mAllowShareDownload = allowShareDownload;
    }

    public boolean allowShareDownload() {
        return this.mAllowShareDownload;
    }

}
