/*
 * Backs a RecyclerView with two lists: the inherited items list holds every item, while
 * showingItems holds what is drawn. syncShowingItems rebuilds showingItems from items, dropping
 * hideable items and titles that do not match filter, and inserting PinFileItem header rows per
 * server when useSection is on. Every position passed in by the view or a caller is an index into
 * showingItems, so header rows take up positions too. Any change to items, filter, sort order or
 * useSection has to end in syncShowingItems, which the setters and sortList call themselves. The
 * mark counts live in the base class and are kept in step by the marking and removal methods here.
 */
package com.zalvono.DSfile.adapters

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.content.res.AppCompatResources

import com.zalvono.DSfile.R
import com.zalvono.DSfile.item.AdvancedItem
import com.zalvono.DSfile.item.AdvancedItemComparator
import com.zalvono.DSfile.item.BaseItem
import com.zalvono.DSfile.item.local.PinFileItem
import com.zalvono.DSfile.item.resource.CollectionItem
import com.zalvono.DSfile.item.resource.FileItem
import com.zalvono.DSfile.item.resource.ResourceItem
import com.zalvono.DSfile.util.Utils
import com.zalvono.DSfile.widget.ItemRListAdapter

import java.util.Locale

open class AdvancedItemAdapter : ItemRListAdapter {
    /**
     * Derived from items and rebuilt from scratch on each syncShowingItems call, so a direct edit
     * to it lasts only until the next rebuild.
     */
    val showingItems: MutableList<AdvancedItem> = ArrayList()
    var filter: String = ""
        set(value) {
            // The comparison ignores case and the stored value is lowercased, so a change of
            // letter case alone neither stores the new text nor triggers a rebuild; matching in
            // syncShowingItems ignores case anyway.
            if (!field.equals(value, ignoreCase = true)) {
                field = value.lowercase(Locale.US)
                syncShowingItems()
            }
        }
    private var mIsForPhotoBackup = false

    @JvmOverloads
    constructor(context: Context, item: MutableList<out AdvancedItem>, id: String = "") : super(context, item, id) {
        // Fills showingItems during construction so the first bind sees the visible items rather
        // than an empty list.
        syncShowingItems()
    }

    constructor(context: Context, item: MutableList<out AdvancedItem>, isForPhotoBackup: Boolean) : this(context, item) {
        // Set after the delegated constructor has already synced; the flag only reaches
        // FileItem.applyView in handleViewHolder, so no rebuild is needed.
        mIsForPhotoBackup = isForPhotoBackup
    }

    override val markedItems: Array<BaseItem> get() {
        val result: List<BaseItem> = showingItems.filter { it.isMarked }
        return result.toTypedArray()
    }

    override fun getItemCount(): Int {
        return showingItems.size
    }

    override fun getItem(position: Int): AdvancedItem {
        return showingItems[position]
    }

    /**
     * sort the item list with specific comparator
     *
     * @param comparator comparator
     */
    fun sortList(comparator: AdvancedItemComparator) {
        // Sorting touches only items, so the visible list is rebuilt afterwards to pick up the new
        // order and fresh section headers.
        items.sortWith(comparator)
        syncShowingItems()
    }

    /**
     * this data adapter has a hidden list, this function will pick up items from
     * [items] and show them on the screen
     */
    fun syncShowingItems() {
        // canMarkItemCount is recounted over the items that pass the filter, so it counts only
        // visible markable items; for example, 10 items with 2 hideable and 3 more titled without
        // the filter text leave 5 candidates, and only those with canMark are counted.
        showingItems.clear()
        val hasFilter = filter.isNotEmpty()
        canMarkItemCount = 0
        var lastHeader = ""
        items.filterIsInstance<AdvancedItem>()
                .filter { it.canHide.not() && (hasFilter.not() || it.title.contains(filter, ignoreCase = true)) }
                .forEach {
                    if (it.canMark) {
                        canMarkItemCount++
                    }
                    // A header is inserted whenever the server differs from that of the previously
                    // kept PinFileItem, so servers a, a, b become header a, a, a, header b, b.
                    if (useSection && it is PinFileItem) {
                        if (lastHeader != it.server) {
                            lastHeader = it.server
                            val headerItem = PinFileItem.newHeaderInstance(it.server)
                            showingItems.add(headerItem)
                        }
                    }
                    showingItems.add(it)
                }
    }

    fun hasCanNotHideItem(): Boolean {
        return items.filterIsInstance<AdvancedItem>().any { it.canHide.not() }
    }

    override fun markAllItem(marked: Boolean) {
        // Only markable visible rows are changed and counted, so markedItemCount becomes the
        // number of markable visible rows when marking and 0 when unmarking; items hidden by the
        // filter are not touched.
        val result = showingItems.map {
            val mark = if (it.canMark) {
                it.isMarked = marked
                marked
            } else false
            mark
        }.filter { it }
        markedItemCount = result.size
    }

    override fun setItemMarked(position: Int, marked: Boolean) {
        val item = showingItems[position]
        if (item.canMark) {
            item.isMarked = marked
            // The count steps by one per call on a markable row, so callers pass the opposite of
            // the current mark, as the image click in handleViewHolder does.
            if (marked) markedItemCount++ else markedItemCount--
        }
        notifyDataSetChanged()
    }

    override fun removeItem(position: Int): BaseItem {
        val item = showingItems.removeAt(position)
        items.remove(item)
        // After removal, the row at position - 1 is a header when it is not in items (checked by
        // identity); it is dropped when nothing of the same server follows. Example: header a,
        // x(a), header b, y(b); removing position 1 leaves header a directly above header b, so
        // header a at 0 is removed too.
        if (useSection && item is PinFileItem && position > 0 && items.none { it === showingItems[position - 1] }
                && (position == showingItems.size || (showingItems[position] as? PinFileItem)?.server != item.server)) {
            showingItems.removeAt(position - 1)
        }
        // Counts are adjusted, but no notify is sent here, which leaves the redraw to the caller.
        canMarkItemCount -= if (item.canMark) 1 else 0
        markedItemCount -= if (item.isMarked) 1 else 0
        return item
    }

    override fun clear() {
        super.clear()
        showingItems.clear()
    }

    override fun getPositionById(id: String): Int {
        for (i in showingItems.indices) {
            if (showingItems[i].id == id) {
                return i
            }
        }
        return -1
    }

    fun setItemUSB() {
        items.filterIsInstance<ResourceItem>().forEach { it.isUSBFolder = Utils.isUsbFolder(it.title) }
    }

    /**
     * override for section header
     */
    override fun getItemViewType(position: Int): Int {
        // With sections on, position 0 and each section start report TYPE_HEADER, which
        // onCreateViewHolder turns into an empty DummyHeaderViewHolder.
        return if (isHeaderItem(position)) TYPE_HEADER else super.getItemViewType(position)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val holder: ItemViewHolder
        if (viewType == TYPE_HEADER) {
            val v = mInflater.inflate(R.layout.resource_header_item, parent, false)
            holder = DummyHeaderViewHolder(v)
        } else if (this.viewType == ViewType.LIST) {
            val v = mInflater.inflate(R.layout.resource_list_item, parent, false)
            holder = ListViewHolder(v).bindClickEvent(onItemClickListener)
        } else {
            val v = mInflater.inflate(R.layout.resource_grid_item, parent, false)
            holder = GridViewHolder(v).bindClickEvent(onItemClickListener)
        }
        return holder
    }

    override fun onBindViewHolder(h: ItemViewHolder, position: Int) {
        val item = showingItems[position]
        // Header rows get no binding here; their title is set through onBindHeaderViewHolder.
        if (h is DummyHeaderViewHolder) {
            return
        }
        val holder = h.holder
        this.handleViewHolder(holder, item, position)
        // The row at selection gets the list_click drawable and every other row gets list_bg, so a
        // recycled row loses a stale highlight.
        holder.layout.setBackground(if (position == selection) AppCompatResources.getDrawable(context, R.drawable.list_click) else AppCompatResources.getDrawable(context, R.drawable.list_bg))
    }

    private fun handleViewHolder(holder: BaseItem.ViewHolder, item: AdvancedItem, position: Int) {
        // Only ListViewHolder sets menu, padding and wormLabelText, so these fields are touched
        // only for list rows; grid rows go straight to applyView.
        if (holder.isListView) {
            holder.wormLabelText.visibility = View.GONE
            if (this.isMenuButtonVisible) {
                // A CollectionItem that disallows share download gets no menu, and padding takes
                // the menu's place in the row.
                if (item is CollectionItem && !item.allowShareDownload) {
                    holder.menu.visibility = View.GONE
                    holder.padding.visibility = View.VISIBLE
                } else {
                    holder.menu.visibility = View.VISIBLE
                    holder.padding.visibility = View.GONE
                }
                holder.menu.setOnClickListener {
                    onMenuClickListener?.onMenuClick(item, holder.menu)
                }
            } else {
                holder.menu.visibility = View.GONE
                holder.padding.visibility = View.VISIBLE
            }
            // Tapping the image toggles the mark through setItemMarked, which also updates
            // markedItemCount and redraws, before the listener is told.
            holder.image.setOnClickListener {
                setItemMarked(position, !item.isMarked)
                onMenuClickListener?.onCheckBoxClick(item, position)
            }
        }
        // Only FileItem takes the photo backup flag.
        if (item is FileItem) {
            item.applyView(context, holder, canMarkAdapter, mIsForPhotoBackup)
        } else {
            item.applyView(context, holder, canMarkAdapter)
        }
    }

    /**
     * uses the server name of a pinned file as the section title
     */
    override fun onBindHeaderViewHolder(holder: HeaderViewHolder, position: Int) {
        val item = showingItems[position]
        holder.setTitle((item as? PinFileItem)?.server ?: item.title)
    }


    override fun isHeaderItem(position: Int): Boolean {
        return if (useSection) {
            // A row starts a section when its header id differs from that of the row above; rows
            // that are not pinned all share -1.
            position == 0 || getHeaderId(position) != getHeaderId(position - 1)
        } else false
    }

    override fun getHeaderId(position: Int): Int {
        val item = showingItems[position] as? PinFileItem ?: return -1
        var sectionId = -1
        if (useSection) {
            sectionId = 0
            // Walks up to the nearest PinFileItem of another server and returns the index just
            // after it, or 0 if there is none. For servers a, a, b, b the ids are 0, 0, 2, 2, so
            // rows 0 and 2 start sections.
            for (i in position - 1 downTo 0) {
                val tmp = showingItems[i] as? PinFileItem
                if (tmp != null && tmp.server != item.server) {
                    sectionId = i + 1
                    break
                }
            }
        }
        return sectionId
    }

    override var useSection: Boolean = false
        set(value) {
            field = value
            syncShowingItems()
        }

    /**
     * view holder
     */
    class DummyHeaderViewHolder(rootView: View) : ItemViewHolder(rootView)

    class ListViewHolder(rootView: View) : ItemViewHolder(rootView) {
        init {
            holder.title = rootView.findViewById(R.id.ItemTitle)
            holder.master = rootView.findViewById(R.id.ItemTipMaster)
            holder.slave = rootView.findViewById(R.id.ItemTipSlave)
            holder.wormLabelText = rootView.findViewById(R.id.text_worm_label)
            holder.iconArea = rootView.findViewById(R.id.ItemIconArea)
            holder.iconState = rootView.findViewById(R.id.ItemStateImage)
            holder.icon = rootView.findViewById(R.id.ItemTitleImage)
            holder.image = rootView.findViewById(R.id.ItemImage)
            holder.menu = rootView.findViewById(R.id.ItemMenu)
            holder.padding = rootView.findViewById(R.id.ItemPadding)
            holder.mode = BaseItem.LayoutMode.NOT_SURE_MODE
            holder.bundle = Bundle()
            holder.isListView = true
            rootView.tag = holder
        }
    }

    class GridViewHolder(rootView: View) : ItemViewHolder(rootView) {
        init {
            holder.title = rootView.findViewById(R.id.ItemTitle)
            holder.icon = rootView.findViewById(R.id.ItemTitleImage)
            holder.iconState = rootView.findViewById(R.id.ItemStateImage)
            holder.image = rootView.findViewById(R.id.ItemImage)
            holder.mode = BaseItem.LayoutMode.NOT_SURE_MODE
            holder.bundle = Bundle()
            holder.isListView = false
            rootView.tag = holder
        }
    }

    companion object {

        /**
         * override view type
         */
        private const val TYPE_HEADER = 1
    }
}
