/*
 * Adapts a list of AdvancedItem objects for a recycler list and keeps a filtered, optionally
 * sectioned copy in showingItems, which every position-based method reads instead of items.
 * syncShowingItems rebuilds that copy from items. It drops hidable entries and titles that lack
 * the filter text, and while sections are on it adds a header PinFileItem whenever the server
 * changes between consecutive PinFileItems. Changing the filter, section use or sort order
 * triggers a rebuild, and marking or removing keeps markedItemCount and markableItemCount in step.
 * Binding chooses list, grid or header layouts; grid icons load through Glide for local pictures
 * and through FrescoUtil otherwise.
 */
package com.zalvono.DSfile.item

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.facebook.drawee.view.SimpleDraweeView
import com.zalvono.DSfile.AbsConnectionManager
import com.zalvono.DSfile.Common
import com.zalvono.DSfile.R
import com.zalvono.DSfile.item.local.ParentCollectionItem
import com.zalvono.DSfile.item.local.PinFileItem
import com.zalvono.DSfile.item.resource.CollectionItem
import com.zalvono.DSfile.item.resource.FileItem
import com.zalvono.DSfile.item.resource.ResourceItem
import com.zalvono.DSfile.util.FrescoUtil
import com.zalvono.DSfile.util.Utils
import com.zalvono.DSfile.widget.ItemRListAdapter
import com.zalvono.lib.util.Utilities
import java.util.Collections
import java.util.Locale

open class AdvancedItemAdapter @JvmOverloads constructor(context: Context, item: List<out AdvancedItem>, id: String = ""): ItemRListAdapter(context, item, id) {

    /**
     * Backing value for getUseSection; when true, syncShowingItems inserts server header rows,
     * which shifts every later position.
     */
    private var useSection = false
    /**
     * Set only by the secondary constructor and passed on only to FileItem.applyView when binding
     * list rows.
     */
    private var mIsForPhotoBackup: Boolean = false
    /**
     * Declared before the init block, so the list already exists when init calls syncShowingItems;
     * adapter positions always index this list, never items.
     */
    val showingItems: MutableList<AdvancedItem> = mutableListOf()

    var filter: String = ""
        set(text) {
            // Stored lowercased with Locale.US so it matches the lowercased titles in
            // syncShowingItems; setting "ABC" after "abc" changes nothing and skips the rebuild.
            val f = text.toLowerCase(Locale.US)
            if (field.compareTo(f) != 0) {
                field = f
                syncShowingItems()
            }
        }

    /**
     * Delegates to the primary constructor, so init has already synced before the flag is set;
     * syncShowingItems does not read the flag, so the order has no effect.
     */
    constructor(context: Context, item: List<out AdvancedItem>, isForPhotoBackup: Boolean) : this(context, item, "") {
        this.mIsForPhotoBackup = isForPhotoBackup
    }

    init {
        syncShowingItems()
    }

    override fun getUseSection(): Boolean {
        return useSection
    }

    /**
     * Rebuilds at once because turning sections on or off adds or removes header rows.
     */
    override fun setUseSection(useSection: Boolean) {
        this.useSection = useSection
        syncShowingItems()
    }

    override fun getMarkedItems(): Array<BaseItem?> {
        // The array length is the number of marked items in showingItems. It is filled in
        // showingItems order, so only marked items that pass the filter are collected.
        val items = arrayOfNulls<BaseItem>(showingItems.count { it.isMarked })
        var i = 0
        for (item in showingItems) {
            if (item.isMarked) {
                items[i++] = item as BaseItem
            }
        }
        return items
    }

    override fun getItemCount(): Int {
        return showingItems.size
    }

    /**
     * Header rows count as positions, so a position may return a synthetic PinFileItem header.
     */
    override fun getItem(position: Int): AdvancedItem {
        return showingItems[position]
    }

    /**
     * Sort list.
     *
     * @param comparator the comparator
     */
    fun sortList(comparator: AdvancedItemComparator?) {
        // Sorts the full items list, then rebuilds so the filtered view and its headers follow the
        // new order.
        Collections.sort(items, comparator)
        syncShowingItems()
    }

    /**
     * Synchronize showing item list between all item and showing item with filter.
     */
    fun syncShowingItems() {
        // markableItemCount is recounted over shown items only, while markedItemCount is left as
        // it is.
        showingItems.clear()
        markableItemCount = 0
        var currentTag = ""
        val enableFilter = filter.isNotEmpty()
        for (item in items) {
            if (item !is AdvancedItem) {
                continue
            }
            if (item.isHidable) {
                continue
            }
            // always show item when search string is empty or contain search string
            if (enableFilter && !item.title.toLowerCase(Locale.US).contains(filter)) {
                continue
            }
            // Header rows are added without touching this counter, so they never count as
            // markable.
            if (item.isMarkable) markableItemCount++
            if (getUseSection() && item is PinFileItem) {
                if (currentTag != item.getServer()) {
                    currentTag = item.getServer()
                    val it = PinFileItem.newHeaderInstance(item.getServer())
                    showingItems.add(it)
                }
            }
            showingItems.add(item)
        }
    }

    /**
     * Scans the full items list and ignores the filter, so it can return true even when the filter
     * shows nothing.
     */
    fun hasNonHideableItem(): Boolean {
        for (item in items) {
            if (item !is AdvancedItem) continue
            if (!item.isHidable) return true
        }

        return false
    }

    /**
     * Only shown items change; items hidden by the filter keep their marks, and the count is
     * replaced by the number marked here (zero when unmarking).
     */
    override fun markAllItem(mark: Boolean) {
        var markItem = 0
        for (item in showingItems) {
            if (item.isMarkable) {
                item.isMarked = mark
                if (mark) markItem++
            }
        }
        markedItemCount = markItem
    }

    /**
     * The count moves by one on each call, so it stays accurate only when mark differs from the
     * item's current state.
     */
    override fun setItemMarked(position: Int, mark: Boolean) {
        val item = showingItems[position]
        if (item.isMarkable) {
            item.isMarked = mark
            if (mark) markedItemCount++
            else markedItemCount--
        }
        notifyDataSetChanged()
    }

    /**
     * Removes the item from both lists and updates the counters, but does not notify the view.
     */
    override fun removeItem(position: Int): BaseItem {
        val item = showingItems.removeAt(position)
        items.remove(item)
        if (item.isMarkable) {
            markableItemCount--
            if (item.isMarked) {
                markedItemCount--
            }
        }
        return item
    }

    /**
     * showingItems is kept separately, so it has to be emptied alongside the base data.
     */
    override fun clear() {
        super.clear()
        showingItems.clear()
    }

    /**
     * Returns the position in showingItems, or -1 when the id is absent or hidden by the filter.
     */
    override fun getPositionById(id: String): Int {
        val size = showingItems.size
        for (i in 0 until size) {
            val itemId = showingItems[i].id
            if (id.compareTo(itemId) == 0) {
                return i
            }
        }
        return -1
    }

    /**
     * Only sets the USB flag for matching ResourceItem titles and never clears it on others.
     */
    fun setItemUSB() {
        for (item in items) {
            if (item is ResourceItem) {
                if (Utils.isUsbFolder(item.title)) {
                    item.setIsUSBfolder(true)
                }
            }
        }
    }

    /**
     * Header rows get TYPE_HEADER; all other rows use the superclass view type.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isHeaderItem(position)) TYPE_HEADER else super.getItemViewType(position)
    }

    /**
     * List or grid is chosen from the adapter's viewType property, not from the type argument,
     * which only singles out headers.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ItemViewHolder<BaseItem.ViewHolder> {
        if (type == TYPE_HEADER) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.resource_header_item, parent, false)
            return DummyHeaderViewHolder(view)
        } else if (viewType == ViewType.LIST) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.resource_list_item, parent, false)
            return ListViewHolder(view).bindClickEvent(onItemClickListener)
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.resource_grid_item, parent, false)
        return GridViewHolder(view).bindClickEvent(onItemClickListener)
    }

    /**
     * Every branch sets alpha and background explicitly, because recycled views keep the values
     * from their previous item.
     */
    override fun onBindViewHolder(h: ItemViewHolder<BaseItem.ViewHolder>, position: Int) {
        val holder = h.holder
        val item = showingItems[position]
        if (h is ListViewHolder) {
            handleListViewHolder(holder, item, position)
        } else if (h is GridViewHolder) {
            handleGridViewHolder(holder, item)
        }

        // Bind disable view for parent collection
        if (!isParentEnable && (item is ParentCollectionItem || item is com.zalvono.DSfile.item.resource.ParentCollectionItem)) {
            holder.icon?.alpha = ALPHA_DISABLE
            holder.title?.alpha = ALPHA_DISABLE
            holder.layout.background = ColorDrawable(Color.TRANSPARENT)
        } else {
            holder.icon?.alpha = 1f
            holder.title?.alpha = 1f
            if (position == selection) {
                holder.layout.background = context.getDrawable(R.drawable.list_click)
            } else {
                // Reset background. (for reuse view)
                holder.layout.background = context.getDrawable(R.drawable.list_bg)
            }
        }
    }

    private fun handleListViewHolder(holder: BaseItem.ViewHolder, item: AdvancedItem, position: Int) {
        // The padding view takes the menu button's place whenever the menu is hidden, including
        // for collections that disallow share download.
        if (isMenuButtonVisible) {
            if (item is CollectionItem && !item.allowShareDownload()) { // hide menu button
                holder.menu.visibility = View.GONE
                holder.padding.visibility = View.VISIBLE
            } else {
                holder.menu.visibility = View.VISIBLE
                holder.padding.visibility = View.GONE
            }
            holder.menu.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (onMenuClickListener != null) {
                        onMenuClickListener!!.onMenuClick(item as BaseItem?, holder.menu)
                    }
                }

            })
        } else {
            holder.menu.visibility = View.GONE
            holder.padding.visibility = View.VISIBLE
        }
        // Tapping the check image toggles the mark through setItemMarked, which also refreshes the
        // list, and then reports the tap with the position captured at bind time.
        holder.image.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setItemMarked(position, !item.isMarked)
                if (onMenuClickListener != null) {
                    onMenuClickListener!!.onCheckBoxClick(item as BaseItem?, position)
                }
            }
        })
        // Only FileItem receives the photo-backup flag.
        if (item is FileItem) {
            item.applyView(context, position, holder, isMarkable, mIsForPhotoBackup)
        } else {
            item.applyView(context, position, holder, isMarkable)
        }
    }

    private fun handleGridViewHolder(holder: BaseItem.ViewHolder, item: AdvancedItem) {
        val iconId = item.iconId
        // The item id is used as the file name or path for type checks and loading.
        val fileType = item.id
        var isThumbSupportedFile = false

        // display bad status icon
        if (item is ResourceItem) {
            // Only the exact status "broken" shows the error badge; other ResourceItem statuses
            // hide it.
            if ("broken" == item.status) {
                holder.iconState.visibility = View.VISIBLE
                holder.iconState.setImageResource(R.drawable.status_error)
            } else {
                holder.iconState.visibility = View.GONE
            }
        }

        // display pin status icon
        if (item is PinFileItem) {
            // Each pin status maps to its own badge, and any other status hides the badge again.
            holder.iconState.visibility = View.VISIBLE
            if ((item as PinFileItem).pinStatus === PinFileItem.PinStatus.NO_PERMISSION) {
                holder.iconState.setImageResource(R.drawable.status_lock)
            } else if ((item as PinFileItem).pinStatus === PinFileItem.PinStatus.NOT_CONNECTED) {
                holder.iconState.setImageResource(R.drawable.status_disconnect)
            } else if ((item as PinFileItem).pinStatus === PinFileItem.PinStatus.NEED_SYNC) {
                holder.iconState.setImageResource(R.drawable.status_process)
            } else if ((item as PinFileItem).pinStatus === PinFileItem.PinStatus.SOURCE_LOST) {
                holder.iconState.setImageResource(R.drawable.status_cancel)
            } else if ((item as PinFileItem).pinStatus === PinFileItem.PinStatus.SYNC_FAILED) {
                holder.iconState.setImageResource(R.drawable.status_error)
            } else {
                holder.iconState.visibility = View.GONE
            }
        }
        holder.image.setImageResource(R.drawable.bt_check)

        // Check if need to display choice layout on holder or not.
        if (isMarkable) {
            // In markable mode the check image shows only for marked, markable, non-parent items;
            // outside markable mode it is always hidden.
            if (item is ParentCollectionItem || item is com.zalvono.DSfile.item.resource.ParentCollectionItem || !item.isMarkable) {
                holder.image.visibility = View.GONE
            } else {
                if (item.isMarked) {
                    holder.image.visibility = View.VISIBLE
                } else {
                    holder.image.visibility = View.GONE
                }
            }
        } else {
            holder.image.visibility = View.GONE
        }

        // Check if need to display thumbnail view on holder or not.
        if (iconId > 0) {
            holder.icon.visibility = View.VISIBLE
        } else {
            holder.icon.visibility = View.GONE
        }

        // Trace file type whether it is image or video or not.
        if (Utilities.isPicture(fileType)) {
            isThumbSupportedFile = true
        } else if (AbsConnectionManager.getInstance().isHaveWebApi && Utilities.isVideo(fileType)) {
            isThumbSupportedFile = true
        }
        holder.title.text = item.title

        // Holder icon. Thumbnail urls is for resource item only.
        if (item is com.zalvono.DSfile.item.local.FileItem && Utilities.isPicture(fileType)) { // local file
            val lastModifiedDate = (item as com.zalvono.DSfile.item.local.FileItem).lastModifiedDate
            val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).signature(ObjectKey(lastModifiedDate.toString())).placeholder(iconId).error(iconId)
            Glide.with(context).asBitmap().load(fileType).apply(options).into(holder.icon)
            // Returning here skips the Fresco path, so the selected overlay is not drawn on local
            // pictures.
            return
        }

        // draw overlay for default image by manual
        FrescoUtil(holder.icon).apply {
            if (item is FileItem && isThumbSupportedFile) {
                val tbu = AbsConnectionManager.getInstance().getThumbUrl(fileType, Common.Thumbnail.THUMB_SMALL)
                source(tbu).placeHolder(iconId)
            } else {
                source(iconId)
            }
        }.cacheSmall().overlay(context.getDrawable(R.drawable.overlay_item_selected)).overlayEnable(item.isMarked).draw()
    }

    override fun onBindHeaderViewHolder(holder: HeaderViewHolder, position: Int) {
        val item = showingItems[position]
        // Header rows are PinFileItems, so their title is the server name; other items fall back
        // to their title.
        if (item is PinFileItem) {
            val tag = item.getServer()
            holder.setTitle(tag)
        } else {
            val title = item.title
            holder.setTitle(title)
        }
    }

    override fun isHeaderItem(position: Int): Boolean {
        // A row starts a section when it is first or its header id differs from the row above. For
        // [header A, A1, A2, header B, B1] the ids are 0, 0, 0, 3, 3, so positions 0 and 3 are
        // headers.
        return getUseSection() && (position == 0 || getHeaderId(position) != getHeaderId(position - 1))
    }

    override fun getHeaderId(position: Int): Int {
        // Stays -1 when sections are off or the item is not a PinFileItem.
        var headerId = -1
        val item = showingItems[position]
        if (getUseSection() && item is PinFileItem) {
            headerId = 0
            var i = position - 1
            // Walks back to the nearest earlier PinFileItem with a different server; the id is the
            // index just after it, i.e. where the current server's run starts, or 0 if no such
            // item exists.
            while (i >= 0) {
                val preItem = showingItems[i]
                if (preItem is PinFileItem && preItem.getServer() != item.getServer()) {
                    headerId = i + 1
                    break
                }
                i--
            }
        }
        return headerId
    }

    /**
     * Binds every view the list layout uses, including menu, padding and the two tip texts, and
     * stores the holder as the row's tag.
     */
    class ListViewHolder(rootView: View) : ItemViewHolder<BaseItem.ViewHolder>(rootView) {
        init {
            holder.title = rootView.findViewById(R.id.ItemTitle)
            holder.master = rootView.findViewById(R.id.ItemTipMaster)
            holder.slave = rootView.findViewById(R.id.ItemTipSlave)
            holder.iconArea = rootView.findViewById(R.id.ItemIconArea)
            holder.iconState = rootView.findViewById(R.id.ItemStateImage)
            holder.icon = rootView.findViewById(R.id.ItemTitleImage)
            holder.image = rootView.findViewById(R.id.ItemImage)
            holder.menu = rootView.findViewById(R.id.ItemMenu)
            holder.padding = rootView.findViewById(R.id.ItemPadding)
            holder.mode = BaseItem.LayoutMode.NOTSURED_MODE
            holder.bundle = Bundle()
            rootView.tag = holder
        }
    }

    /**
     * Binds only title, icon, state badge and check image, which are the views
     * handleGridViewHolder touches.
     */
    class GridViewHolder(rootView: View) : ItemViewHolder<BaseItem.ViewHolder>(rootView) {
        init {
            holder.title = rootView.findViewById(R.id.ItemTitle)
            holder.icon = rootView.findViewById(R.id.ItemTitleImage)
            holder.iconState = rootView.findViewById(R.id.ItemStateImage)
            holder.image = rootView.findViewById(R.id.ItemImage)
            holder.mode = BaseItem.LayoutMode.NOTSURED_MODE
            holder.bundle = Bundle()
            rootView.tag = holder
        }
    }

    /**
     * Holds no view references; onCreateViewHolder returns it for header rows.
     */
    class DummyHeaderViewHolder(rootView: View) : ItemViewHolder<BaseItem.ViewHolder>(rootView)

    companion object {
        /**
         * Returned by getItemViewType for header rows and checked first in onCreateViewHolder.
         */
        private const val TYPE_HEADER = 1
        /**
         * Opacity for parent collection rows while isParentEnable is false.
         */
        private const val ALPHA_DISABLE = 0.5f
    }
}
