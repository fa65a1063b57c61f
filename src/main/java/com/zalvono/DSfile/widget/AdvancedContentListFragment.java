/*
 * List fragment that passes a filter string or a comparator to its adapter when that adapter is an
 * AdvancedItemAdapter, and otherwise does nothing with them.
 */
package com.zalvono.DSfile.widget;

import com.zalvono.DSfile.adapters.AdvancedItemAdapter;
import com.zalvono.DSfile.item.AdvancedItemComparator;

public class AdvancedContentListFragment extends ContentListFragment{
	public static AdvancedContentListFragment newInstance() {
		return new AdvancedContentListFragment();
	}

	public void setFilter(String filter) {
		if(getItemAdapter() instanceof AdvancedItemAdapter) {
			AdvancedItemAdapter adapter  = (AdvancedItemAdapter) getItemAdapter();
			adapter.setFilter(filter);
			// Refreshes only inside the branch, so a filter on any other adapter changes nothing
			// on screen.
			adapter.notifyDataSetChanged();
		}
	}
	
	public void sortContent(AdvancedItemComparator comparator) {
		if(getItemAdapter() instanceof AdvancedItemAdapter) {
			AdvancedItemAdapter adapter  = (AdvancedItemAdapter) getItemAdapter();
			adapter.sortList(comparator);
		}

		// Runs even when the adapter is not an AdvancedItemAdapter, so the list refreshes whether
		// or not sorting happened.
		notifyDataSetChanged();
	}
}
