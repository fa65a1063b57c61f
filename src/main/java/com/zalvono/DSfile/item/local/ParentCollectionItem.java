/*
 * Represents the entry that leads to the parent folder. It reuses the folder item's type, but its
 * constructor swaps in the parent icon and turns marking off. applyView binds the row with that
 * icon, no menu and an optional date line, then records its type in the holder's bundle.
 */
package com.zalvono.DSfile.item.local;

import android.content.Context;
import android.view.View;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.util.FrescoUtil;

public class ParentCollectionItem extends CollectionItem {
	private static final long serialVersionUID = 8436006893037960912L;

	ParentCollectionItem(String path) {
		this(ItemType.COLLECTION_MODE, path);
	}

	ParentCollectionItem(ItemType type, String path) {
		super(type, path);

		setIconId(R.drawable.bt_parent);
		// Because marking is off, the check box branch in applyView runs only if marking is
		// switched back on later.
		setMarkable(false);
	}

	@Override
	public void applyView(Context context, int position, BaseItem.ViewHolder holder,
						  boolean showMark) {
		int iconResId = getIconId();

		ItemType itemType = ItemType.NOTSURED_MODE;
		if (holder.bundle.containsKey("itemtype")) {
			String type = holder.bundle.getString("itemtype");
			itemType = ItemType.valueOf(type);
		}

		if (ItemType.COLLECTION_MODE != itemType) {
			holder.master.setVisibility(View.VISIBLE);
			holder.slave.setVisibility(View.GONE);
		}

		if (iconResId > 0) {
			holder.icon.setVisibility(View.VISIBLE);
			new FrescoUtil(holder.icon)
					.source(iconResId).draw();
		} else {
			holder.icon.setVisibility(View.GONE);
		}

		if (isMarkable() && showMark) {
			holder.image.setVisibility(View.VISIBLE);

			// Uses a single check-box drawable whose pressed state shows the mark, instead of
			// separate checked and unchecked images.
			holder.image.setImageResource(R.drawable.chk_box);
			holder.image.setPressed(isMarked());
			holder.image.setOnClickListener(null);
			holder.image.setClickable(false);
		} else {
			holder.image.setVisibility(View.GONE);
		}

		holder.menu.setVisibility(View.GONE);

		holder.title.setText(getTitle());
		holder.master.setText(getTipMaster());

		if (holder.master.length() > 0) {
			holder.master.setVisibility(View.VISIBLE);
		} else {
			holder.master.setVisibility(View.GONE);
		}
		holder.bundle.putString("itemtype", getItemType().name());
	}
}
