/*
 * An abstract RecyclerView adapter over a mutable list of BaseItem that also supplies the views
 * for sticky section headers. It keeps two counters, canMarkItemCount and markedItemCount, in step
 * with the list, but only through markAllItem, setItemMarked, removeItem and clear; edits made
 * straight on items bypass them. The selection setter refreshes the old and new rows with the
 * shared payload. Row clicks reach the listener through ItemViewHolder.bindClickEvent, which
 * reports the holder's position at the moment of the click.
 */
package com.zalvono.DSfile.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.DSfile.R
import com.zalvono.DSfile.adapters.StickyHeaderAdapter
import com.zalvono.DSfile.item.BaseItem

/**
 * items uses out variance, so a subclass can pass a list of any BaseItem subtype; here it is only
 * read, removed from or cleared. JvmOverloads also gives Java callers a constructor without id.
 */
abstract class ItemRListAdapter @JvmOverloads constructor(
    context: Context,
    var items: MutableList<out BaseItem>,
    val id: String = ""
) :
    RecyclerView.Adapter<ItemRListAdapter.ItemViewHolder>(),
    StickyHeaderAdapter<ItemRListAdapter.HeaderViewHolder> {
    interface MenuClickListener {
        fun onMenuClick(item: BaseItem, anchor: View)

        fun onCheckBoxClick(item: BaseItem, index: Int)
    }

    interface OnItemClickListener {
        fun onItemClick(v: View, position: Int)

        fun onItemLongClick(v: View, position: Int): Boolean
    }

    enum class ViewType {
        LIST, GRID
    }

    protected var context: Context = context
    protected var mInflater: LayoutInflater = LayoutInflater.from(context)
    var viewType = ViewType.LIST
    var onItemClickListener: OnItemClickListener? = null
    var onMenuClickListener: MenuClickListener? = null
    /**
     * Passed with both notifyItemChanged calls in the selection setter, so a bind that receives
     * payloads can tell a selection refresh from a full rebind.
     */
    var payload: Any = Any()
    open var useSection = false
    var isMenuButtonVisible = false
    var markedItemCount: Int = 0
    /**
     * Set once in init from the starting list, then kept in step by removeItem and clear only.
     */
    var canMarkItemCount: Int

    // canMark defined here means that we can draw checkbox on item but it does not mean we support this feature
    open var canMarkAdapter = false

    /**
     * This getter/setter is using for set or get current selected item index.
     * Changing it refreshes both the previous and the new selected item.
     */
    var selection = -1
        set(nextSelection) {
            // The new value is stored before the comparison, so an unchanged selection just
            // returns with no refresh. Moving from 2 to 5 refreshes rows 2 and 5.
            val temp = field
            field = nextSelection
            if (temp == nextSelection) {
                return
            }
            notifyItemChanged(temp, payload)
            notifyItemChanged(nextSelection, payload)
        }
    var isDisplayTitle = true

    /**
     * Used to set the ViewMode of ContentListFragment to the ItemRListAdapter.
     *
     * @param type the view mode of ContentListFragment
     */
    fun setViewType(type: ContentListFragment.ViewMode) {
        // Every mode other than LIST maps to GRID.
        viewType = if (type == ContentListFragment.ViewMode.LIST) {
            ViewType.LIST
        } else {
            ViewType.GRID
        }
    }

    open val markedItems: Array<BaseItem>
        get() = items.filter { it.isMarked }.toTypedArray()

    open fun markAllItem(marked: Boolean) {
        // Only items whose canMark is true are touched, and the count becomes their number or
        // zero. With 10 items of which 4 can be marked, true gives 4 and false gives 0; the other
        // 6 keep their flags.
        markedItemCount = items.filter { it.canMark }.sumOf {
            it.isMarked = marked
            (if (marked) 1 else 0).toInt()
        }
    }

    /**
     * The counter moves by one on every call for a markable item, whatever its previous state, and
     * nothing changes for an item that cannot be marked.
     */
    open fun setItemMarked(position: Int, marked: Boolean) {
        val item = items[position]
        if (item.canMark) {
            item.isMarked = marked

            if (marked) {
                markedItemCount++
            } else {
                markedItemCount--
            }
        }
    }

    /**
     * Both counters drop by one only if the removed item counted toward them. The RecyclerView is
     * not notified here.
     */
    open fun removeItem(position: Int): BaseItem {
        val removed = items.removeAt(position)
        canMarkItemCount -= if (removed.canMark) 1 else 0
        markedItemCount -= if (removed.isMarked) 1 else 0
        return removed
    }

    /**
     * Runs after the property initializers and counts only the list passed in; assigning a new
     * items list later does not recount.
     */
    init {
        canMarkItemCount = items.count { it.canMark }
    }

    open fun clear() {
        items.clear()
        canMarkItemCount = 0
        markedItemCount = 0
    }

    override fun getItemCount(): Int {
        return items.size
    }

    open fun getItem(position: Int): BaseItem {
        return items[position]
    }

    /**
     * Linear scan that returns the first index whose id matches, or -1 when none does.
     */
    open fun getPositionById(id: String): Int {
        items.forEachIndexed { index, item ->
            if (item.id == id) {
                return index
            }
        }
        return -1
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): HeaderViewHolder {
        val view =
            mInflater.inflate(R.layout.sectionlist_header, parent, false)
        return HeaderViewHolder(view)
    }

    /**
     * The id is the position itself, so a row's id changes when rows above it are removed or
     * inserted.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    open class ItemViewHolder(rootView: View) :
        RecyclerView.ViewHolder(rootView) {

        var holder = BaseItem.ViewHolder()

        init {
            holder.layout = rootView.findViewById(R.id.resource_item)
        }

        /**
         * The position is read when the click happens, not when binding. A value of -1 means the
         * holder no longer has a position and the click is dropped. Without a listener the long
         * click returns false, leaving the event unconsumed. Returns this so it can be chained
         * after construction.
         */
        fun bindClickEvent(listener: OnItemClickListener?): ItemViewHolder {
            val holder = this
            this.holder.layout.setOnClickListener { v ->
                if (holder.adapterPosition > -1 && listener != null) {
                    listener.onItemClick(v, holder.adapterPosition)
                }
            }
            this.holder.layout.setOnLongClickListener { v ->
                (holder.adapterPosition > -1
                        && listener != null) && listener.onItemLongClick(
                    v,
                    holder.adapterPosition
                )
            }
            return this
        }
    }

    class HeaderViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        var holder = BaseItem.ViewHolder()

        init {
            holder.title = rootView.findViewById<TextView>(R.id.list_header_title)

        }

        fun setTitle(title: String) {
            holder.title.text = title
        }
    }

}
