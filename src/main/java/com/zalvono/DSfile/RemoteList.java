/*
 * Holds the items of a paged remote listing together with the server total, the current offset and
 * the count loaded so far; addNewList merges each later page into it.
 */
package com.zalvono.DSfile;

import com.zalvono.DSfile.item.resource.ResourceItem;

import java.util.ArrayList;
import java.util.List;

public class RemoteList {
	private List<ResourceItem> mResourceItems;
	private int mTotal;
	private int mLoaded;
	private int mOffset;

	public RemoteList() {
		this(0, 0, 0, new ArrayList<>());
	}
	
	/**
	 * The item list is stored as given, so the caller and this object share it.
	 */
	public RemoteList(int total, int offset, int loaded, List<ResourceItem> dItems) {
		mTotal = total;
		mOffset = offset;
		mLoaded = loaded;
		mResourceItems = dItems;
	}
	
	/**
	 * The total and offset are taken from the newer page, loaded is added up, e.g. 50 + 50 = 100,
	 * and the items are appended.
	 */
	public void addNewList(RemoteList newList){
		mTotal = newList.getTotal();
		mOffset = newList.getOffset();
		mLoaded += newList.getLoaded();
		mResourceItems.addAll(newList.getResourceItems());
	}

	public void add(int index, ResourceItem item){
		mResourceItems.add(index, item);
	}

	public List<ResourceItem> getResourceItems() {
		return mResourceItems;
	}

	public int getTotal() {
		return mTotal;
	}

	public int getLoaded() {
		return mLoaded;
	}

	public int getOffset(){
		return mOffset;
	}
}
