/*
 * Draws adapter items as grid cells. It reuses the list adapter's filtered visible list, marking
 * counters and constructors, and overrides only cell binding. Each bind picks a status badge,
 * decides whether the selection mark shows, then hands the icon to Glide. Remote picture or video
 * thumbnails load by URL, local pictures load by path, and all other items show just their type
 * icon as the placeholder. Marked items are drawn at half opacity, both in the placeholder and in
 * the loaded bitmap that reaches the custom target from getTarget.
 */
package com.zalvono.DSfile.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.CacheManager;
import com.zalvono.DSfile.Common;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.item.local.ParentCollectionItem;
import com.zalvono.DSfile.item.local.PinFileItem;
import com.zalvono.DSfile.item.resource.FileItem;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.lib.util.Utilities;

import java.util.Date;
import java.util.List;

public class AdvancedItemGridAdapter extends AdvancedItemListAdapter {

    public AdvancedItemGridAdapter(Context context, List<? extends AdvancedItem> items) {
        super(context, items);
    }

    public AdvancedItemGridAdapter(Context context, List<? extends AdvancedItem> items, String filterString) {
        super(context, items, filterString);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The position indexes the filtered visible list, not the full item list, so it agrees
        // with getCount in the parent.
        final BaseItem item = mShowingItems.get(position);
        BaseItem.ViewHolder holder;
        ImageView imageMark;

        // Child views are inflated and cached in a holder only when no recycled view is supplied.
        // A recycled view keeps its holder in the tag, so every visible property below must be
        // reset on each bind.
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.resource_grid_item, parent, false);
            holder = new BaseItem.ViewHolder();
            holder.title = convertView.findViewById(R.id.ItemTitle);
            holder.icon = convertView.findViewById(R.id.ItemTitleImage);
            holder.iconState = convertView.findViewById(R.id.ItemStateImage);
            holder.image = convertView.findViewById(R.id.ItemImage);
            holder.mode = BaseItem.LayoutMode.NOTSURED_MODE;
            holder.bundle = new Bundle();
            convertView.setTag(holder);
        } else {
            holder = (BaseItem.ViewHolder) convertView.getTag();
        }

        // status and operation button
        final int imageId = item.getIconId();
        final String itemId =  item.getID();
        // The badge is hidden first so a recycled cell never keeps the previous item's badge; the
        // checks below only turn it on.
        holder.iconState.setVisibility(View.GONE);
        if(item instanceof ResourceItem) {
            final String status = ((ResourceItem) item).getStatus();
            if ("broken".equals(status)) {
                holder.iconState.setVisibility(View.VISIBLE);
                holder.iconState.setImageResource(R.drawable.status_error);
            } else {
                holder.iconState.setVisibility(View.GONE);
            }
        }
        // Pin status decides the badge for pinned items: each listed status has its own image, and
        // any other status hides it.
        if(item instanceof PinFileItem) {
            PinFileItem thisItem = (PinFileItem)item;
            holder.iconState.setVisibility(View.VISIBLE);
            if(thisItem.getPinStatus().equals(PinFileItem.PinStatus.NO_PERMISSION)) {
                holder.iconState.setImageResource(R.drawable.status_lock);
            } else if(thisItem.getPinStatus().equals(PinFileItem.PinStatus.NOT_CONNECTED)) {
                holder.iconState.setImageResource(R.drawable.status_disconnect);
            } else if(thisItem.getPinStatus().equals(PinFileItem.PinStatus.NEED_SYNC)) {
                holder.iconState.setImageResource(R.drawable.status_process);
            } else if(thisItem.getPinStatus().equals(PinFileItem.PinStatus.SOURCE_LOST)) {
                holder.iconState.setImageResource(R.drawable.status_cancel);
            } else if(thisItem.getPinStatus().equals(PinFileItem.PinStatus.SYNC_FAILED)) {
                holder.iconState.setImageResource(R.drawable.status_error);
            } else {
                holder.iconState.setVisibility(View.GONE);
            }
        }

        // selection check box in multiple mode
        imageMark = holder.image;
        imageMark.setImageResource(R.drawable.bt_check);

        // In multiple mode the mark shows only on marked, markable items, and never on
        // parent-folder entries from either package. Outside multiple mode it is always hidden.
        if (mMarkable) { // multiple mode
            if (item instanceof ParentCollectionItem
                    || item instanceof com.zalvono.DSfile.item.resource.ParentCollectionItem)
                imageMark.setVisibility(View.GONE);
            else {
                if(!item.isMarkable()) { //hidden files
                    imageMark.setVisibility(View.GONE);
                } else if (item.isMarked()) {
                    imageMark.setVisibility(View.VISIBLE);
                } else {
                    imageMark.setVisibility(View.GONE);
                }
            }
        } else {
            imageMark.setVisibility(View.GONE);
        }

        // A resource id of zero or less means no icon, so all three drawables stay null.
        final Drawable drawable = imageId > 0 ? ResourcesCompat.getDrawable(context.getResources(), imageId, null) : null;
        // Two separate mutated copies from the constant state let the marked copy take alpha 128,
        // about half of 255, without dimming the shared resource drawable used by other cells.
        final Drawable mainDrawable = drawable != null ? drawable.getConstantState().newDrawable().mutate() : null;
        final Drawable markedDrawable = drawable != null ? drawable.getConstantState().newDrawable().mutate() : null;
        if (markedDrawable != null) {
            markedDrawable.setAlpha(128);
        }

        if (imageId > 0) {
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        // Remote files get a server thumbnail when they are pictures, or videos if the connection
        // reports a web API. Local files load only pictures, read directly from their id.
        final boolean isThumbnail = item instanceof FileItem
                && (Utilities.isPicture(itemId)
                || (AbsConnectionManager.getInstance().isHaveWebApi() && Utilities.isVideo(itemId)));
        final boolean isLocalPicture =
                item instanceof com.zalvono.DSfile.item.local.FileItem && Utilities.isPicture(itemId);

        // The placeholder is also used as the error image below, so a marked item stays dimmed
        // while loading and after a failed load.
        Drawable placeholder = mainDrawable;
        if (item.isMarked()) {
            placeholder = markedDrawable;
        }
        if (isThumbnail) {

            final String url = AbsConnectionManager.getInstance().getThumbUrl(itemId, Common.Thumbnail.THUMB_SMALL);

            final String path = Utilities.getDirPath(itemId);
            final Date refreshDate = ((ResourceItem) item).getLastModifiedDate();
            final Date lastDate = CacheManager.getInstance().getLastRefreshDate(path);
            // The signature joins the file's modified date with the folder's last refresh date
            // from CacheManager. A change in either gives a new cache key and forces a fresh
            // download for the same URL; for example, a newer modified date misses the old disk
            // entry.
            final RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .signature(new ObjectKey(refreshDate.toString() + lastDate))
                    .placeholder(placeholder).error(placeholder);
            final RequestBuilder<Bitmap> requestBuilder = Glide.with(this.context).asBitmap()
                    .load(url).apply(requestOptions);
            requestBuilder.into(getTarget(item, holder));
        } else if (isLocalPicture) {
            // Local files key the cache on the modified date alone, so an edited picture is
            // reloaded from its path.
            final Date refreshDate = ((com.zalvono.DSfile.item.local.ResourceItem) item).getLastModifiedDate();
            final RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .signature(new ObjectKey(refreshDate.toString()))
                    .placeholder(placeholder).error(placeholder);
            Glide.with(this.context).asBitmap().load(itemId).apply(requestOptions).into(getTarget(item, holder));
        } else {
            // Items without a thumbnail still go through Glide into the icon view, so any earlier
            // request on this recycled view is replaced and the type icon placeholder is applied.
            final RequestOptions requestOptions = new RequestOptions().placeholder(placeholder);

            Glide.with(this.context).load("").apply(requestOptions).into(holder.icon);
        }

        holder.title.setText(item.getTitle());
        return convertView;
    }

    /**
     * Builds the Glide target for one bind. It captures the item and holder, so the bitmap is
     * dimmed by the item's mark state at the time it arrives, not when the request started.
     */
    private CustomViewTarget<ImageView, Bitmap> getTarget(final BaseItem item, final BaseItem.ViewHolder holder) {
        return new CustomViewTarget<ImageView, Bitmap>(holder.icon) {
            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // Glide passes the error drawable set in the request options, which is the same
                // plain or dimmed placeholder.
                holder.icon.setImageDrawable(errorDrawable);
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // Both copies are mutated so only the marked one gets alpha 128.
                final Drawable iconDrawable = new BitmapDrawable(context.getResources(), resource).mutate();
                final Drawable markedDrawable = new BitmapDrawable(context.getResources(), resource).mutate();
                markedDrawable.setAlpha(128);

                Drawable placeholder = iconDrawable;
                if (item.isMarked()) {
                    placeholder = markedDrawable;
                }
                holder.icon.setImageDrawable(placeholder);
            }

            @Override
            protected void onResourceCleared(@Nullable Drawable placeholder) {

            }
        };
    }
}
