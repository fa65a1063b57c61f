/*
 * Base for local list entries. It keeps the path, size, dates and a special order value. Its
 * setters also refresh the tip texts, which the subclasses' applyView methods read: the modified
 * date becomes tip master and the size display string becomes tip slave. compareTo puts
 * collections before other types and orders items of the same type by title with
 * AlphanumComparator.
 */
package com.zalvono.DSfile.item.local;

import androidx.annotation.NonNull;

import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.item.AlphanumComparator;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.webdav.util.WebdavUtil;
import com.zalvono.sylib.util.FileUtils;

import java.util.Date;

public abstract class ResourceItem extends AdvancedItem
		implements Comparable<ResourceItem> {
	private static final long serialVersionUID = 1150868096596153692L;

	private long mContentLength = 0;
	protected String mPath = "";
	protected String mCreationDate = "";
	protected Date mLastModifiedDate = new Date();
	/**
	 * Rank that ResourceItemComparator checks before time, size or name; lower values come first
	 * in ascending order.
	 */
	private int mSpecialOrder = 0;

	ResourceItem(ItemType type, String path) {
		super(type, path);

		mPath = path;
	}

	@Override
	public int compareTo(@NonNull ResourceItem another) {
		if (this.getItemType() == another.getItemType()) {
			AlphanumComparator alphanumComparator = new AlphanumComparator();
			return alphanumComparator.compare(this.getTitle(), another.getTitle());
		} else {
			// When types differ, a collection sorts first; any other type returns 1, placing the
			// other item first.
			if (ItemType.COLLECTION_MODE == this.getItemType()) {
				return -1;  // this is first
			} else {
				return 1;   // another is first
			}
		}
	}

	public String getPath() {
		return mPath;
	}

	public void setCreatedDate(String create) {
		mCreationDate = create;
	}

	public void setCreatedDate(long create) {
		mCreationDate = Utils.formatDateTime(create);
	}

	public void setLastModified(String update) {
		// The string form is parsed with the WebDAV date parser before formatting.
		mLastModifiedDate = WebdavUtil.parseDate(update);
		setTipMaster(Utils.formatDateTime(mLastModifiedDate));
	}

	public void setLastModified(long update) {
		// If formatting throws, the new date stays but the tip keeps its old text.
		try {
			mLastModifiedDate = new Date(update);
			setTipMaster(Utils.formatDateTime(mLastModifiedDate));
		} catch (Exception e) {
			// skip
		}
	}

	public Date getLastModifiedDate() {
		return mLastModifiedDate;
	}

	public void setContentLength(long contentlength) {
		mContentLength = contentlength;
		// Size changes update tip slave at once, so setContentLength must run for the size line to
		// show.
		setTipSlave(getContentLengthString());
	}

	public long getContentLength() {
		return mContentLength;
	}

	public String getContentLengthString() {
		String resultLength = FileUtils.byteCountToDisplaySize(mContentLength, 3);
		return resultLength;
	}

	public void setSpecialOrder(int specialOrder) {
		mSpecialOrder = specialOrder;
	}

	public int getSpecialOrder() {
		return mSpecialOrder;
	}
}
