/*
 * Builds list items from java.io.File objects: directories become folder items, everything else
 * becomes a file item, and a file's parent becomes the parent-folder entry.
 */
package com.zalvono.DSfile.item.local;

import java.io.File;

public class ResourceItemFactory {
	public static ResourceItem getFromFile(File file) {
		ResourceItem res;
		if (file.isDirectory()) {
			res = new CollectionItem(file.getAbsolutePath());
		} else {
			res = new FileItem(file.getAbsolutePath());
		}
		res.setTitle(file.getName());
		// File offers no creation time, so the last-modified time fills both dates.
		res.setCreatedDate(file.lastModified());
		res.setLastModified(file.lastModified());
		res.setContentLength(file.length());
		return res;
	}

	public static ResourceItem getParentFromFile(File file) {
		File parent = file.getParentFile();
		// Returns null for a root path or a relative name with no parent, so callers must handle
		// it.
		if (parent == null)
			return null;
		return new ParentCollectionItem(parent.getAbsolutePath());
	}
}
