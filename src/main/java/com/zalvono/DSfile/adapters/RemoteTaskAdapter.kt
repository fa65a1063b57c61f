/*
 * Shows transfer tasks in a list, one row per TransferItem, with icon, title, tip text and a
 * progress bar. A ViewHolder tags itself onto its root when created, so getView can recover it
 * from a recycled view. The progress bar shows only for tasks that report progress and are
 * currently processing.
 */
package com.zalvono.DSfile.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalvono.DSfile.databinding.RemoteTaskListItemBinding
import com.zalvono.DSfile.item.BaseItem
import com.zalvono.DSfile.item.transfer.TransferItem
import com.zalvono.DSfile.widget.ItemListAdapter

class RemoteTaskAdapter(context: Context, private val mInflater: LayoutInflater, list: List<BaseItem>, id: String)
    : ItemListAdapter(context, list, id) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // ViewHolder puts itself in the root's tag, so this cast finds it again on recycled views.
        val holder = convertView?.tag as? ViewHolder ?: ViewHolder(RemoteTaskListItemBinding.inflate(mInflater, parent, false))
        // Items that are not TransferItem get the holder's view back without binding, so they keep
        // whatever a recycled view last showed.
        val item = mItems[position] as? TransferItem ?: return holder.view

        with (holder) {
            icon.setImageResource(item.iconId)
            title.text = item.title
            subTitle.text = item.tipMaster
            if (item.isHaveProgress && item.taskStatus == TransferItem.TaskStatus.PROCESSING) {
                // Progress is scaled by 100 and truncated; a progress of 0.425 gives 42.
                val fProgress = (item.progress * PERCENT).toInt()
                progressBar.visibility = View.VISIBLE
                progressBar.progress = fProgress
            } else {
                progressBar.visibility = View.GONE
            }
        }

        return holder.view
    }

    class ViewHolder(binding: RemoteTaskListItemBinding) {
        val view = binding.root.apply { tag = this@ViewHolder }
        val icon = binding.ItemTitleImage
        val title = binding.ItemTitle
        val subTitle = binding.ItemTipMaster
        val progressBar = binding.ItemProgress
    }

    companion object {
        private const val PERCENT = 100
    }
}
