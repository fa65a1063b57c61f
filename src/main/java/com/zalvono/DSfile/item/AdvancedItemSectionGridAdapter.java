/*
 * Supplies section headers for a grid of advanced items, reading each position from the inherited
 * mShowingItems list. PinFileItem entries are grouped and labelled by their server string, while
 * every other item shares header ID 0. Header views are recycled through a HeaderViewHolder kept
 * as the view's tag.
 */
package com.zalvono.DSfile.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.item.local.PinFileItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;

public class AdvancedItemSectionGridAdapter extends AdvancedItemGridAdapter implements StickyGridHeadersSimpleAdapter {
	/**
	 * Kept as the header view's tag so a recycled header skips findViewById.
	 */
	public static class HeaderViewHolder{
		public TextView mTextView;
   	}
	
	public AdvancedItemSectionGridAdapter (Context context, List<? extends AdvancedItem> items) {
		super(context, items);
	}
	
	public AdvancedItemSectionGridAdapter (Context context, List<? extends AdvancedItem> items, String filterString) {
		super(context, items, filterString);
	}

	@Override
	public long getHeaderId(int position) {
		BaseItem item = mShowingItems.get(position);
		// Equal server strings give equal IDs, so servers a, a, b form two groups.
		if(item instanceof PinFileItem) {
			String server = ((PinFileItem)item).getServer();
			return server.hashCode();
		}
		return 0;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		// A null convertView means nothing to recycle, so inflate and tag a new header.
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.sectionlist_header, parent, false);
			holder.mTextView = (TextView) convertView.findViewById(R.id.list_header_title);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		BaseItem item = mShowingItems.get(position);
		if(item instanceof PinFileItem) {
			PinFileItem pinFileItem = (PinFileItem) item;

			holder.mTextView.setText(pinFileItem.getServer());
		}
		else
			holder.mTextView.setText(item.getTitle());

	    return convertView;
	}
}
