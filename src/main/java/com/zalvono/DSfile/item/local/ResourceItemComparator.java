package com.zalvono.DSfile.item.local;

import com.zalvono.DSfile.item.AdvancedItemComparator;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.util.FileSortType;

/*
Result of compare(a, b):
 negative : a first
 positive : b first
 */
public class ResourceItemComparator extends AdvancedItemComparator {
	/**
	 * Per instance: each comparator keeps the order it was created with.
	 */
	private String mSortOrder = "asc";
	private FileSortType mFileSortType = FileSortType.NAME;

	public ResourceItemComparator(FileSortType type, String order) {
		mFileSortType = type;
		mSortOrder = order;
	}

	@Override
	public int compare(BaseItem a, BaseItem b) {
		// Other item kinds use the order of AdvancedItemComparator.
		if (!(a instanceof ResourceItem) || !(b instanceof ResourceItem)) {
			return super.compare(a, b);
		}

		ResourceItem ra = (ResourceItem) a;
		ResourceItem rb = (ResourceItem) b;
		int result = compareItem(ra, rb);

		// Any value other than exactly "asc", null included, reverses the result.
		if (mSortOrder == null || mSortOrder.equals("asc") == false) {
			result *= -1;
		}

		return result;
	}

	/*
	 * 1. collection is always prior to file
	 * 2. standard comparison between same type.
	 */

	public int compareItem(ResourceItem ra, ResourceItem rb) {
		boolean isACollection = (ra instanceof CollectionItem);
		boolean isBCollection = (rb instanceof CollectionItem);

		int gradeOfA = ra.getSpecialOrder();
		int gradeOfB = rb.getSpecialOrder();

		// 1. Parent Item has the highest priority
		// (always positioned to top)
		if (ra instanceof ParentCollectionItem) {
			// Inverted ahead of time because compare negates the result when not ascending.
			// Descending gives 1, negated to -1, so the parent stays on top either way.
			return ("asc".equals(mSortOrder) == false) ? 1 : -1;  // a first
		}

		if (rb instanceof ParentCollectionItem) {
			return ("asc".equals(mSortOrder) == true) ? 1 : -1;   // b first
		}

		// 2. CollectionItem is prior to FileItem
		if (isACollection == true && isBCollection == false) {
			return -1;   // A is prior to B
		}

		if (isACollection == false && isBCollection == true) {
			return 1;   // B is prior to A
		}

		// 3. same data type comparison
		// 3-1. grade comparison
		if (isACollection == true && isBCollection == true) {
			if (gradeOfA != gradeOfB) {
				// A lower grade comes first. For example, grades 0 and 2 give -2.
				return gradeOfA - gradeOfB;
			}

			// 3-2. sorted by last modified time
			if (FileSortType.TIME == mFileSortType) {
				return compareTime(ra, rb);
			}

			// 3-3. sorted by name
		} else {
			// 3-1. grade comparison
			if (gradeOfA != gradeOfB) {
				return gradeOfA - gradeOfB;
			}

			// 3-2. sorted by last modified time
			if (FileSortType.TIME == mFileSortType) {
				return compareTime(ra, rb);
			}

			// 3-3. sorted by content length
			if (FileSortType.SIZE == mFileSortType) {
				return compareSize(ra, rb);
			}

			// 3-4. sorted by name
		}

		return compareName(ra, rb);
	}

	public int compareName(ResourceItem ra, ResourceItem rb) {
		return ra.compareTo(rb);
	}

	public int compareTime(ResourceItem ra, ResourceItem rb) {
		int result = ra.getLastModifiedDate().compareTo(rb.getLastModifiedDate());
		// Equal times fall back to name so the order stays fixed.
		if (0 == result) {  // if mtime is equal to each other
			return compareName(ra, rb);
		}
		return result;
	}

	public int compareSize(ResourceItem ra, ResourceItem rb) {
		// Only the sign of the long difference is used. Casting it to int could flip the sign for
		// large sizes.
		long result = ra.getContentLength() - rb.getContentLength();
		if (0 > result) {
			return -1;
		} else if (0 < result) {
			return 1;
		}
		return compareName(ra, rb);
	}
}
