/*
 * Represents a plain file in the local list. The constructor picks an icon resource from the file
 * name. applyView fills a row holder: picture files get a Glide thumbnail and other files get the
 * type icon, followed by the check mark, title, size line and date line. Like the folder item, it
 * reads and rewrites the "itemtype" key in the holder's bundle, so a row last bound to another
 * item type starts with both text lines visible.
 */
package com.zalvono.DSfile.item.local;

import android.content.Context;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.util.FrescoUtil;
import com.zalvono.lib.util.Utilities;
import com.zalvono.sylib.ui3.util.FileInfoHelper;

public class FileItem extends ResourceItem {
	private static final long serialVersionUID = -3938217338391654053L;

	FileItem(String path) {
		super(ItemType.FILE_MODE, path);

		String icon = mPath;
		int resId = FileInfoHelper.getInstance().getIconResIdByFileName(icon);
		setIconId(resId);
	}

	@Override
	public void applyView(Context context, int position, BaseItem.ViewHolder holder, boolean showMark) {
		int iconResId = getIconId();

		ItemType itemType = ItemType.NOTSURED_MODE;
		if (holder.bundle.containsKey("itemtype")) {
			String type = holder.bundle.getString("itemtype");
			itemType = ItemType.valueOf(type);
		}

		if (ItemType.FILE_MODE != itemType) {
			holder.master.setVisibility(View.VISIBLE);
			holder.slave.setVisibility(View.VISIBLE);
		}

		if (iconResId > 0) {
			holder.icon.setVisibility(View.VISIBLE);
			String icon = getPath();

			if (Utilities.isPicture(icon)) {
				// The cache signature is the last-modified date string, so a changed file gets a
				// new thumbnail instead of the cached one; the type icon stands in while loading
				// and on error.
				RequestOptions options = new RequestOptions()
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.signature(new ObjectKey(mLastModifiedDate.toString()))
						.placeholder(iconResId)
						.error(iconResId)
						.dontAnimate();

				Glide.with(context)
						.load(icon)
						.apply(options)
						.into(holder.icon);
			} else {
				new FrescoUtil(holder.icon)
						.source(iconResId).draw();
			}
		} else {
			holder.icon.setVisibility(View.GONE);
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
				// Any listener a previous item set on this reused view is dropped, and the mark
				// image stops handling touches itself.
				holder.image.setOnClickListener(null);
				holder.image.setClickable(false);
			} else {
				holder.image.setVisibility(View.GONE);
			}
		} else {
			holder.image.setVisibility(View.GONE);
		}

		holder.title.setText(getTitle());
		// Slave holds the size text and master the formatted modified date, both filled in by
		// ResourceItem setters.
		holder.slave.setText(getTipSlave());
		holder.master.setText(getTipMaster());

		// The date line takes up no space when its text is empty.
		if (holder.master.length() > 0) {
			holder.master.setVisibility(View.VISIBLE);
		} else {
			holder.master.setVisibility(View.GONE);
		}
		holder.bundle.putString("itemtype", getItemType().name());
	}
}
