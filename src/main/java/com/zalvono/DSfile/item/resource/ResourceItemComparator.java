/*
 * Orders resource list entries by name, modification time or size, in ascending or descending
 * order. compare sends two ResourceItems through compareItem, negates the result for any order
 * other than "asc", and leaves any other item type to the parent comparator. The sort order is a
 * static field, so every comparator uses the order last passed to the two-argument constructor, or
 * "asc" if none was.
 */
package com.zalvono.DSfile.item.resource;

import com.zalvono.DSfile.item.AdvancedItemComparator;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.util.FileSortType;

public class ResourceItemComparator extends AdvancedItemComparator {
    private FileSortType mFileSortType = FileSortType.NAME;
    private static String mSortOrder = "asc";

    public ResourceItemComparator(FileSortType sortType) {
        mFileSortType = sortType;
    }

    public ResourceItemComparator(FileSortType sortType, String sortOrder) {
        mFileSortType = sortType;
        mSortOrder = sortOrder;
    }

    @Override
    public int compare(BaseItem lhs, BaseItem rhs) {
        if (lhs instanceof ResourceItem && rhs instanceof ResourceItem) {
            int result = 0;
            result = compareItem((ResourceItem) lhs, (ResourceItem) rhs);
            if (!mSortOrder.equals("asc")) {
                result = result * (-1);
            }
            return result;
        }

        return super.compare(lhs, rhs);
    }

    public int compareItem(ResourceItem item1, ResourceItem item2) {
        boolean isCollection1 = item1 instanceof CollectionItem;
        boolean isCollection2 = item2 instanceof CollectionItem;
        boolean isParent1 = item1 instanceof ParentCollectionItem;
        boolean isParent2 = item2 instanceof ParentCollectionItem;

        // The parent entry stays first whatever the sort order
        if (isParent1) {
            // In descending order this returns 1. compare then negates it to -1, so the parent
            // entry still comes first.
            return mSortOrder.equals("asc") ? -1 : 1;
        } else if (isParent2) {
            return mSortOrder.equals("asc") ? 1 : -1;
        }

        // Folders come before files here, before compare applies the order. For folders only time
        // sorting is used; any other sort type falls back to the name comparison.
        if (isCollection1 && !isCollection2) {
            return -1;
        } else if (!isCollection1 && isCollection2) {
            return 1;
        } else if (isCollection1 && isCollection2) {
            if (FileSortType.TIME == mFileSortType) {
                return compareTime(item1, item2);
            }

            return compareName(item1, item2);
        } else {
            // Files can sort by time or by size. Every other sort type uses the name comparison.
            if (FileSortType.TIME == mFileSortType) {
                return compareTime(item1, item2);
            } else if (FileSortType.SIZE == mFileSortType) {
                return compareSize(item1, item2);
            }

            return compareName(item1, item2);
        }
    }

    public int compareName(ResourceItem item1, ResourceItem item2) {
        return item1.compareTo(item2);
    }

    public int compareTime(ResourceItem item1, ResourceItem item2) {
        // Equal modification dates fall back to the name comparison, so tied items still get an
        // order.
        int result = item1.getLastModifiedDate().compareTo(item2.getLastModifiedDate());
        if (result == 0) {
            return compareName(item1, item2);
        } else
            return result; // Date.compareTo(): the value 0 if the argument Date is equal to this Date; a value less than 0 if this Date is before the Date argument; and a value greater than 0 if this Date is after the Date argument.
    }

    public int compareSize(ResourceItem item1, ResourceItem item2) {
        // The size difference is kept as a long and reduced to -1, 0 or 1 rather than cast to int.
        // Equal sizes fall back to the name comparison.
        long result = item1.getContentLength() - item2.getContentLength();
        if (0 > result) {
            return -1;
        } else if (0 < result) {
            return 1;
        } else {
            return compareName(item1, item2);
        }
    }
}
