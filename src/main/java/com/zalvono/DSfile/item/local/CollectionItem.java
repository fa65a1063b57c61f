/*
 * Represents a folder entry in the local file list and binds it to a shared row holder. The
 * constructor gives it the folder icon. applyView compares the item type recorded in the holder's
 * bundle with its own, so a row last filled by another kind of item gets its master and slave
 * lines reset. It then sets the icon, check mark and title, and records its own type for the next
 * bind.
 */
package com.zalvono.DSfile.item.local;

import android.content.Context;
import android.view.View;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.util.FrescoUtil;

public class CollectionItem extends ResourceItem {
	private static final long serialVersionUID = -2465340068992849686L;

	public CollectionItem(String path) {
		this(ItemType.COLLECTION_MODE, path);
	}

	public CollectionItem(ItemType type, String path) {
		super(type, path);

		setIconId(R.drawable.icon_folder);
	}

	@Override
	public void applyView(Context context, int position, BaseItem.ViewHolder holder, boolean showMark) {
		int iconResId = getIconId();

		ItemType itemType = ItemType.NOTSURED_MODE;
		if (holder.bundle.containsKey("itemtype")) {
			String type = holder.bundle.getString("itemtype");
			// valueOf throws if the stored string is not an ItemType name, so only names written
			// by getItemType().name() belong under this key.
			itemType = ItemType.valueOf(type);
		}

		if (ItemType.COLLECTION_MODE != itemType) {
			holder.master.setVisibility(View.VISIBLE);
			holder.slave.setVisibility(View.GONE);
		}

		if (iconResId > 0) {
			holder.iconArea.setVisibility(View.VISIBLE);
			holder.icon.setVisibility(View.VISIBLE);
			new FrescoUtil(holder.icon)
					.source(iconResId).draw();
		} else {
			holder.iconArea.setVisibility(View.GONE);
			// With no icon area, the title gets 12 pixels of start padding so it does not touch
			// the row edge.
			holder.title.setPaddingRelative(12, 0, 0, 0);
		}

		if (showMark) {
			if (isMarkable()) {
				holder.image.setVisibility(View.VISIBLE);
				if (isMarked()) {
					holder.image.setImageResource(R.drawable.bt_check);
				} else {
					holder.image.setImageResource(R.drawable.bt_uncheck);
				}
				holder.image.setPressed(isMarked());
				// Folder check marks stay clickable, unlike the mark on file rows.
				holder.image.setClickable(true);
			} else {
				holder.image.setVisibility(View.GONE);
			}
		} else {
			holder.image.setVisibility(View.GONE);
		}
		holder.title.setText(getTitle());
		// Hidden here whatever the reset above did, so folder rows show only the title line.
		holder.master.setVisibility(View.GONE);
		holder.bundle.putString("itemtype", getItemType().name());
	}
}
