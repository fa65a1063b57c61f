/*
 * Represents a file row in a resource list and binds it to a reused ViewHolder. Its type icon is
 * picked from the file name at construction. The four-argument applyView calls the five-argument
 * one with isPb set to false. The five-argument form picks a connection manager and draws either a
 * server thumbnail or the type icon. It then fills the edit-mode check image and both tip lines,
 * and stores its item type in the holder's bundle for the next bind.
 */
package com.zalvono.DSfile.item.resource;

import android.content.Context;
import android.view.View;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.Common;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.util.FrescoUtil;
import com.zalvono.lib.util.Utilities;
import com.zalvono.sylib.ui3.util.FileInfoHelper;

public class FileItem extends ResourceItem {
    private static final long serialVersionUID = -3938217338391654053L;

    public FileItem(String filePath) {
        super(ItemType.FILE_MODE, filePath);

        this.setIconId(FileInfoHelper.getInstance().getIconResIdByFileName(filePath));
    }

    public FileItem(FileItem sourceItem) {
        super(sourceItem);
    }

    @Override
    public void applyView(final Context context, final int position, final ViewHolder holder, boolean isEditing) {
        applyView(context, position, holder, isEditing, false);
    }

    public void applyView(final Context context, final int position, final ViewHolder holder, boolean isEditing, boolean isPb) {
        ItemType currentType = ItemType.NOTSURED_MODE;
        if (holder.bundle.containsKey("itemtype")) {
            currentType = ItemType.valueOf(holder.bundle.getString("itemtype"));
        }

        // When the holder last showed a different item type, both tip lines are made visible
        // again, because a folder bind hides the slave line.
        if (ItemType.FILE_MODE != currentType) {
            holder.master.setVisibility(View.VISIBLE);
            holder.slave.setVisibility(View.VISIBLE);
        }


        if (this.getIconId() > 0) {
            holder.icon.setVisibility(View.VISIBLE);
            String href = this.getHref();
            AbsConnectionManager manager;
            // When isPb is true, the manager comes from getPBInstance; otherwise the default
            // instance is used. The manager supplies both the thumbnail URL and the web-API check.
            if(isPb) {
                manager = AbsConnectionManager.getPBInstance();
            } else {
                manager = AbsConnectionManager.getInstance();
            }

            // Pictures always get a thumbnail. Videos get one only when the manager reports a web
            // API. Any other file draws its icon resource directly.
            boolean shouldShowThumb = Utilities.isPicture(href) || (manager.isHaveWebApi()  && Utilities.isVideo(href));

            FrescoUtil frescoUtil = new FrescoUtil(holder.icon);
            if(shouldShowThumb) {
                // The small thumbnail is loaded from the server, and the type icon is shown as the
                // placeholder until it arrives.
                frescoUtil.source(manager.getThumbUrl(href, Common.Thumbnail.THUMB_SMALL))
                        .placeHolder(this.getIconId());
            } else {
                frescoUtil.source(this.getIconId());
            }

            frescoUtil.draw();
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        // A markable file in edit mode shows a check or uncheck image that follows its marked
        // flag. With no listener and clickable set to false, the image only displays state.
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
        holder.slave.setText(this.getTipSlave());
        holder.master.setText(this.getTipMaster());
        // Visibility follows the text just set, so an empty master tip hides the line.
        if (holder.master.length() > 0) {
            holder.master.setVisibility(View.VISIBLE);
        } else {
            holder.master.setVisibility(View.GONE);
        }
        holder.bundle.putString("itemtype", this.getItemType().name());
    }
}
