/*
 * Supplies drawer rows to a ListView from a list of DrawerItems, building one of two layouts per
 * row according to the item's type. getView reuses the holder stored in a recycled view's tag
 * through restoreViewHolder. It then refills the text, icon and fading from the item, the selected
 * position and the login state. setSelectedItem only records the position, and the list shows the
 * change once it redraws.
 */
package com.zalvono.DSfile.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import androidx.appcompat.content.res.AppCompatResources

import com.zalvono.DSfile.AbsConnectionManager
import com.zalvono.DSfile.R
import com.zalvono.DSfile.databinding.DrawerListItemBinding
import com.zalvono.DSfile.databinding.DrawerListSettingItemBinding
import com.zalvono.DSfile.item.DrawerItem

class DrawerAdapter(private val mContext: Context, private val mInflater: LayoutInflater, private val mDrawerItems: MutableList<DrawerItem>) : BaseAdapter() {

    private var mSelectedPos: Int = 0

    override fun getViewTypeCount(): Int {
        return DrawerItem.getTypeCount()
    }

    override fun getItemViewType(position: Int): Int {
        // ListView expects each type to fall in the range 0 until getViewTypeCount, which holds
        // while DrawerItem.getTypeCount covers every ItemType ordinal.
        return mDrawerItems[position].itemType.ordinal
    }

    override fun getCount(): Int {
        return mDrawerItems.size
    }

    override fun getItem(position: Int): DrawerItem {
        return mDrawerItems[position]
    }

    /**
     * Positions serve as ids, so an id does not follow an item if the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun setSelectedItem(position: Int) {
        // No notifyDataSetChanged is called here, so the list has to be refreshed for the new
        // highlight to appear.
        mSelectedPos = position
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val drawerItem = mDrawerItems[position]
        val viewHolder: ViewHolder
        when (drawerItem.itemType) {
            DrawerItem.ItemType.NORMAL -> {
                val holder = restoreViewHolder(convertView) {
                    NormalViewHolder(DrawerListItemBinding.inflate(mInflater, parent, false))
                }
                holder.title.text = drawerItem.title
                val icon = AppCompatResources.getDrawable(mContext, drawerItem.iconRes)
                if (icon != null) {
                    // The selected row is drawn fully opaque and every other row faded. If the
                    // drawable cannot be loaded, the title keeps whatever alpha and icon a
                    // recycled view held.
                    if (mSelectedPos == position) {
                        holder.title.alpha = TEXT_ALPHA_SELECTED
                        icon.alpha = ALPHA_SELECTED
                    } else {
                        holder.title.alpha = TEXT_ALPHA_OTHERS
                        icon.alpha = ALPHA_OTHERS
                    }
                    holder.title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
                }
                viewHolder = holder
            }
            DrawerItem.ItemType.SETTING -> {
                val holder = restoreViewHolder(convertView) {
                    SettingViewHolder(DrawerListSettingItemBinding.inflate(mInflater, parent, false))
                }
                // When logged in, the row shows the item's title and content; when logged out, it
                // falls back to the generic settings label and hides the content.
                if (AbsConnectionManager.getInstance().isLogin) {
                    holder.title.text = drawerItem.title
                    holder.content.text = drawerItem.content
                    holder.content.visibility = View.VISIBLE
                } else {
                    holder.title.setText(R.string.settings)
                    holder.content.visibility = View.GONE
                }
                viewHolder = holder
            }
        }
        return viewHolder.view
    }

    /**
     * reuses the holder tagged on the recycled view if it has the wanted type, otherwise creates one
     */
    private inline fun <reified T : ViewHolder> restoreViewHolder(convertView: View?, noRecordAction: () -> T): T {
        // Because of the reified type, the cast yields null when the recycled view holds the other
        // holder type, so a fresh view is inflated and tagged instead.
        var holder = convertView?.tag as? T
        if (holder == null) {
            holder = noRecordAction.invoke()
            holder.view.tag = holder
        }
        return holder
    }

    internal abstract class ViewHolder(val view: View)

    internal class NormalViewHolder(binding: DrawerListItemBinding) : ViewHolder(binding.root) {
        val title = binding.title
    }

    internal class SettingViewHolder(binding: DrawerListSettingItemBinding) : ViewHolder(binding.root) {
        val title = binding.title
        val content = binding.content
    }

    companion object {
        /**
         * Text alpha runs from 0 to 1 and drawable alpha from 0 to 255, so 128 is about half of
         * 255 and matches 0.5f.
         */
        private const val TEXT_ALPHA_SELECTED = 1.0f
        private const val TEXT_ALPHA_OTHERS = 0.5f
        private const val ALPHA_SELECTED = 255
        private const val ALPHA_OTHERS = 128
    }

}
