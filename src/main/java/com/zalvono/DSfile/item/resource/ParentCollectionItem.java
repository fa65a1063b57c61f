/*
 * Represents the row that leads to the parent folder. The path constructor draws it with the
 * parent icon and makes it non-markable. applyView binds it much like a folder, but it hides the
 * row menu, lets the title wrap to two lines and shows the master tip whenever that tip is
 * non-empty.
 */
package com.zalvono.DSfile.item.resource;

import android.content.Context;
import android.view.View;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.util.FrescoUtil;

public class ParentCollectionItem extends CollectionItem {
    private static final long serialVersionUID = 8436006893037960912L;

    public ParentCollectionItem(String filePath) {
        super(filePath);
        this.setIconId(R.drawable.bt_parent);
        this.setMarkable(false);
    }

    public ParentCollectionItem(ParentCollectionItem sourceItem) {
        super(sourceItem);
    }

    @Override
    public void applyView(final Context context, final int position, final ViewHolder holder, boolean isEditing) {
        ItemType currentType = ItemType.NOTSURED_MODE;
        if (holder.bundle.containsKey("itemtype")) {
            currentType = ItemType.valueOf(holder.bundle.getString("itemtype"));
        }

        if (ItemType.COLLECTION_MODE != currentType) {
            holder.master.setVisibility(View.VISIBLE);
            holder.slave.setVisibility(View.GONE);
        }

        if (this.getIconId() > 0) {
            holder.icon.setVisibility(View.VISIBLE);
            (new FrescoUtil(holder.icon)).source(this.getIconId()).draw();
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        // The check box appears only for a markable item in edit mode. An item from the path
        // constructor starts non-markable, so the check box stays hidden unless setMarkable is
        // called again.
        if (this.isMarkable() && isEditing) {
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setImageResource(R.drawable.chk_box);

            holder.image.setPressed(this.isMarked());
            holder.image.setOnClickListener(null);
            holder.image.setClickable(false);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        // The parent row has no menu, and its title may take two lines instead of one.
        holder.menu.setVisibility(View.GONE);
        holder.title.setText(this.getTitle());
        holder.title.setSingleLine(false);
        holder.title.setMaxLines(2);
        holder.master.setText(this.getTipMaster());

        if (holder.master.length() > 0) {
            holder.master.setVisibility(View.VISIBLE);
        } else {
            holder.master.setVisibility(View.GONE);
        }
        holder.bundle.putString("itemtype", this.getItemType().name());
    }

}
