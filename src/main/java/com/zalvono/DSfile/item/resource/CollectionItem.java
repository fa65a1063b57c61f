/*
 * Represents a folder row in a resource list and binds it to a reused ViewHolder. The constructor
 * gives it the folder icon. applyView checks which item type the holder last showed and resets the
 * shared tip lines if that type differs. It then fills the icon, the error badge, the edit-mode
 * check image, the title and the master tip, and finally stores its own type in the holder's
 * bundle for the next bind.
 */
package com.zalvono.DSfile.item.resource;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.util.FrescoUtil;

public class CollectionItem extends ResourceItem {
    private static final long serialVersionUID = -8973071531048957665L;

    public CollectionItem(String filePath) {
        super(ItemType.COLLECTION_MODE, filePath);
        this.setIconId(R.drawable.icon_folder);
    }

    public CollectionItem(CollectionItem sourceItem) {
        super(sourceItem);
    }

    @Override
    public void applyView(final Context context, final int position, final ViewHolder holder, boolean isEditing) {
        // The bundle remembers the type this holder was last bound as. A new holder has no key, so
        // it counts as NOTSURED_MODE and the reset below runs.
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

        // Only the status "broken" shows the error badge; a null status hides it.
        if ("broken".equals(getStatus())) {
            holder.iconState.setVisibility(View.VISIBLE);
            holder.iconState.setImageResource(R.drawable.status_error);
        } else {
            holder.iconState.setVisibility(View.GONE);
        }


        // A markable folder in edit mode shows a check or uncheck image that follows its marked
        // flag. The image's listener is cleared and the image is made unclickable, so it only
        // displays state.
        if (isEditing) {
            if (this.isMarkable()) {
                holder.image.setVisibility(View.VISIBLE);
                if (this.isMarked()) {
                    holder.image.setImageResource(R.drawable.bt_check);
                } else {
                    holder.image.setImageResource(R.drawable.bt_uncheck);
                }

                holder.image.setPressed(this.isMarked());
                holder.image.setOnClickListener(null);
                holder.image.setClickable(false);
            } else {
                holder.image.setVisibility(View.GONE);
            }
        } else {
            holder.image.setVisibility(View.GONE);
        }

        holder.title.setText(this.getTitle());
        // The master tip is shown only when both the tip and the status are non-empty, so an item
        // with a null status keeps the line hidden.
        if(!TextUtils.isEmpty(this.getTipMaster()) && !TextUtils.isEmpty(this.getStatus())) {
            holder.master.setText(this.getTipMaster());
            holder.master.setVisibility(View.VISIBLE);
        } else {
            holder.master.setVisibility(View.GONE);
        }
        holder.bundle.putString("itemtype", this.getItemType().name());
    }
}
