/*
 * Shows log files as a checkable list and reports the checked filenames. Each check change builds
 * a new list of copied items through changeCheckStatus and sends it through submitList. submitList
 * first tells onSelectListener which filenames are checked in that new list. It then hands the
 * list to ListAdapter, which diffs it with DIFF_CALLBACK.
 */
package com.zalvono.sylibx.applog.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.annotation.RestrictTo
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.sylibx.applog.ui.R
import com.zalvono.sylibx.applog.ui.data.LogFileItem

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class AppLogFileAdapter : ListAdapter<LogFileItem, AppLogFileAdapter.LogFileViewHolder>(DIFF_CALLBACK) {

    var onSelectListener: ((filenames: List<String>) -> Unit)? = null

    /**
     * Copies currentList, keeps the filenames of checked items and sorts them in string order.
     * When isAscending is false the comparison result is negated, so checked "b" and "a" give [a,
     * b] or [b, a].
     */
    fun getSelectedFileNames(isAscending: Boolean = true): List<String> {
        val latestList: List<LogFileItem> = ArrayList(currentList)
        return ArrayList<String>().apply {
            latestList.forEach { file ->
                if (file.checked) add(file.filename)
            }
        }.apply { sortWith { o1: String, o2: String -> o1.compareTo(o2) * if (isAscending) 1 else -1 } }
    }

    fun checkAll(checked: Boolean = true) {
        this.submitList(
            changeCheckStatus(
                checked,
                *(0 until currentList.size).toList().toIntArray(),
            )
        )
    }

    fun uncheckAll() {
        this.checkAll(false)
    }

    override fun submitList(list: List<LogFileItem>?) {
        val newList = list ?: ArrayList()
        // The listener sees the new selection before the list is diffed. A null list counts as
        // empty for the listener, while null itself is still passed to super.
        onSelectListener?.invoke(ArrayList<String>().apply {
            newList.forEach { file -> if (file.checked) add(file.filename) }
        })
        super.submitList(list)
    }

    /**
     * Works on a copy, so currentList is never changed in place. Indices outside the list, such as
     * NO_POSITION (-1) from a detached holder, are skipped.
     */
    internal fun changeCheckStatus(isChecked: Boolean, vararg positions: Int): List<LogFileItem> {
        val data = ArrayList(currentList)
        positions.forEach { index ->
            if (index in data.indices) {
                data[index] = data[index].copy(checked = isChecked)
            }
        }
        return data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogFileViewHolder =
        LogFileViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.applog_logs_file_item, parent, false)
        )

    override fun onBindViewHolder(holder: LogFileViewHolder, position: Int) {
        holder.bindData(getItem(position))
    }

    inner class LogFileViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
        private val mLayoutRoot: View? = rootView.findViewById(R.id.layout_root)
        private val mDivider: View? = rootView.findViewById(R.id.divider_line)
        private val mFileName: TextView? = rootView.findViewById(R.id.file_name)
        val mCheck: CheckBox? = rootView.findViewById(R.id.checkBox)

        fun bindData(item: LogFileItem) {
            mFileName?.text = item.filename
            mCheck?.isChecked = item.checked
            mDivider?.isVisible = item.showDivider
            // The listener is replaced on each bind. It reads adapterPosition when the click
            // happens, not the bound position, so it acts on the item's current place.
            mCheck?.setOnCheckedChangeListener { _, isChecked ->
                val pos = adapterPosition
                submitList(changeCheckStatus(isChecked, pos))
            }
            mLayoutRoot?.setOnClickListener {
                // Flips the checkbox, whose change listener then submits the updated list.
                mCheck?.isChecked = mCheck?.isChecked != true
            }
        }
    }

    companion object {
        val DIFF_CALLBACK: DiffUtil.ItemCallback<LogFileItem> = object : DiffUtil.ItemCallback<LogFileItem>() {
            override fun areItemsTheSame(oldItem: LogFileItem, newItem: LogFileItem): Boolean {
                return oldItem.isItemTheSame(newItem)
            }

            override fun areContentsTheSame(oldItem: LogFileItem, newItem: LogFileItem): Boolean {
                return oldItem.isContentTheSame(newItem)
            }
        }
    }
}
