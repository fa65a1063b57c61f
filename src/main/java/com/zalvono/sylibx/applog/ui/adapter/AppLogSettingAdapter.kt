/*
 * Renders the settings screen as one list with four row kinds chosen by SettingViewItem.Type. The
 * type's ordinal is the view type, and onCreateViewHolder maps it back to a layout and holder.
 * Each holder fills its views in bindData. User actions leave the adapter only through two
 * callbacks: onEnableLogToggle from the switch row and onLogClickListener from the logs row.
 */
package com.zalvono.sylibx.applog.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.annotation.RestrictTo
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.sylibx.applog.ui.R
import com.zalvono.sylibx.applog.ui.data.SettingViewItem

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class AppLogSettingAdapter : ListAdapter<SettingViewItem, AppLogSettingAdapter.ViewHolder>(DIFF_CALLBACK) {

    var onLogClickListener: (() -> Unit)? = null

    var onEnableLogToggle: ((Boolean) -> Unit)? = null

    /**
     * Using the ordinal ties view types to the enum's declaration order. onCreateViewHolder
     * compares against the same ordinals, so the two stay in step.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).type.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Any viewType outside the four ordinals throws, so a new Type value needs its own branch
        // here.
        return when (viewType) {
            SettingViewItem.Type.TOGGLE.ordinal -> {
                EnableToggleViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.applog_setting_item_main_switch_option, parent, false)
                )
            }

            SettingViewItem.Type.SECTION.ordinal -> {
                SectionViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.applog_setting_item_section_header, parent, false)
                )
            }

            SettingViewItem.Type.ITEM.ordinal -> {
                ItemViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.applog_setting_item_section_item, parent, false)
                )
            }

            SettingViewItem.Type.LOGS.ordinal -> {
                LogsViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.applog_setting_item_logs, parent, false)
                )
            }

            else -> throw IllegalArgumentException("onCreateViewHolder with invalid item type")
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(getItem(position))
    }

    /**
     * This common base lets onBindViewHolder call bindData without knowing the row kind. Being
     * inner lets subclasses reach the adapter's callbacks.
     */
    abstract inner class ViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
        abstract fun bindData(item: SettingViewItem)
    }

    inner class EnableToggleViewHolder(private val rootView: View) : ViewHolder(rootView) {
        private val mSwitch: Switch? = rootView.findViewById(R.id.switch_enable)

        override fun bindData(item: SettingViewItem) {
            // The switch state comes from SyLog.enabled rather than from the item, so a rebind
            // shows the current flag. The adapter never writes SyLog.enabled itself; it only
            // passes the new value to onEnableLogToggle.
            mSwitch?.isChecked = SyLog.enabled
            mSwitch?.setOnCheckedChangeListener { _, isChecked ->
                onEnableLogToggle?.invoke(isChecked)
            }
        }
    }

    inner class SectionViewHolder(private val rootView: View) : ViewHolder(rootView) {
        private val mTitle: TextView? = rootView.findViewById(R.id.section_name)

        override fun bindData(item: SettingViewItem) {
            mTitle?.text = item.title
        }
    }

    inner class ItemViewHolder(private val rootView: View) : ViewHolder(rootView) {
        private val mTitle: TextView? = rootView.findViewById(R.id.item_title)
        private val mValue: TextView? = rootView.findViewById(R.id.item_value)

        override fun bindData(item: SettingViewItem) {
            mTitle?.text = item.title
            mValue?.text = item.value
        }
    }

    inner class LogsViewHolder(private val rootView: View) : ViewHolder(rootView) {
        override fun bindData(item: SettingViewItem) {
            // The logs row ignores the item's data. It only wires the whole row to
            // onLogClickListener, and nothing happens if that listener is null.
            rootView.findViewById<View>(R.id.layout_root)?.setOnClickListener {
                onLogClickListener?.invoke()
            }
        }
    }

    companion object {
        /**
         * Diffing is handed to the item's own isItemTheSame and isContentTheSame, so the rules for
         * identity and content live in SettingViewItem.
         */
        val DIFF_CALLBACK: DiffUtil.ItemCallback<SettingViewItem> = object : DiffUtil.ItemCallback<SettingViewItem>() {
            override fun areItemsTheSame(oldItem: SettingViewItem, newItem: SettingViewItem): Boolean {
                return oldItem.isItemTheSame(newItem)
            }

            override fun areContentsTheSame(oldItem: SettingViewItem, newItem: SettingViewItem): Boolean {
                return oldItem.isContentTheSame(newItem)
            }
        }
    }
}
