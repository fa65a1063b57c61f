/*
 * Feeds a spinner from a list of strings in which entries starting with TITLE_IDENTIFIER (a single
 * backslash) are drawn as disabled section titles with the marker stripped, and all other entries
 * as selectable rows. getView asks getItemViewType for the kind, reuses or inflates the matching
 * holder through restoreViewHolder, then calls bind. Callers set selectedPosition to choose which
 * row shows the check mark.
 */
package com.zalvono.DSfile.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.zalvono.DSfile.R
import com.zalvono.DSfile.databinding.ItemDataSourceBinding
import com.zalvono.DSfile.databinding.ItemDataSourceTitleBinding

class MySpinnerAdapter(
        context: Context,
        private val mInflater: LayoutInflater,
        textViewResourceId: Int,
        private val mTextList: List<String>) : ArrayAdapter<String>(context, textViewResourceId, mTextList) {

    /**
     * Index into mTextList of the row that shows the check mark; it starts at 0, and the check
     * only appears if that index is a non-title row.
     */
    var selectedPosition = 0

    override fun getItemViewType(position: Int) = if (mTextList[position].startsWith(TITLE_IDENTIFIER)) TYPE_TITLE else TYPE_ITEM

    /**
     * Title rows cannot be picked, so the spinner only selects real entries.
     */
    override fun isEnabled(position: Int) = getItemViewType(position) == TYPE_ITEM

    override fun getView(position: Int, convertView: View?, parent: ViewGroup) = when (getItemViewType(position)) {
        TYPE_TITLE -> restoreViewHolder(convertView) {
            TitleViewHolder(ItemDataSourceTitleBinding.inflate(mInflater, parent, false))
        }
        else -> restoreViewHolder(convertView) {
            ItemViewHolder(ItemDataSourceBinding.inflate(mInflater, parent, false))
        }
    }.apply { bind(position) }.view

    /**
     * The reified `as? T` cast means a recycled view whose tag holds the other holder kind is not
     * reused; a fresh view is inflated and its holder is stored in the tag.
     */
    private inline fun <reified T : BaseViewHolder> restoreViewHolder(convertView: View?, noRecordAction: () -> T): T =
            convertView?.tag as? T
                    ?: noRecordAction().apply { view.tag = this }

    override fun areAllItemsEnabled(): Boolean = false

    private abstract class BaseViewHolder(val view: View) {
        protected val textView: TextView = view.findViewById(R.id.tv_drop_down)
        protected val divider: View = view.findViewById(R.id.divider)

        abstract fun getText(pos: Int): String

        open fun bind(pos: Int) {
            textView.text = getText(pos)
        }
    }

    private inner class TitleViewHolder(binding: ItemDataSourceTitleBinding): BaseViewHolder(binding.root) {
        override fun getText(pos: Int): String = mTextList[pos].removePrefix(TITLE_IDENTIFIER)

        /**
         * Titles never show a divider, even when a recycled view had one visible.
         */
        override fun bind(pos: Int) {
            super.bind(pos)
            divider.visibility = View.GONE
        }
    }

    private inner class ItemViewHolder(binding: ItemDataSourceBinding): BaseViewHolder(binding.root) {

        private val checkView: ImageView = binding.ivCheck

        override fun getText(pos: Int): String = mTextList[pos]

        override fun bind(pos: Int) {
            super.bind(pos)
            checkView.visibility = if(selectedPosition == pos) View.VISIBLE else View.GONE
            // Only the second-to-last entry shows its divider. With 5 entries, only index 3 gets
            // it, because 5 - 2 = 3.
            divider.visibility = if(pos == mTextList.size - 2) View.VISIBLE else View.GONE
        }
    }

    companion object {
        const val TITLE_IDENTIFIER = "\\"

        private const val TYPE_TITLE = 0
        private const val TYPE_ITEM = 1
    }
}
