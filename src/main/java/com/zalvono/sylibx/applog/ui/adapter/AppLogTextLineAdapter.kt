/*
 * Shows each log text line as one RecyclerView row, and indents the wrapped lines of a row further
 * than its first line. The ListAdapter compares string lists with DIFF_CALLBACK.
 * onCreateViewHolder inflates the row layout, and onBindViewHolder passes each string to
 * ViewHolder.bindData. bindData wraps the string in a SpannableString that carries a
 * leading-margin span. Each holder converts the pixel margins once, when it is created.
 */
package com.zalvono.sylibx.applog.ui.adapter

import android.content.Context
import android.text.SpannableString
import android.text.style.LeadingMarginSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.RestrictTo
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.zalvono.sylibx.applog.ui.R

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class AppLogTextLineAdapter :
    ListAdapter<String, AppLogTextLineAdapter.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        /**
         * The first line of a row gets 8 dp of indent and continuation lines get twice that; at a
         * density of 2.0 this gives 16 px and 32 px.
         */
        private const val MARGIN_FIRST_LINE_DP = 8f
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<String>() {
            override fun areItemsTheSame(oldItem: String, newItem: String): Boolean {
                // This compares references, so two equal strings held as separate instances count
                // as different items.
                return oldItem === newItem
            }

            override fun areContentsTheSame(oldItem: String, newItem: String): Boolean {
                return oldItem == newItem
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(
            inflater.inflate(R.layout.applog_item_text_line, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(getItem(position))
    }

    /**
     * Converts a dp value to pixels using the display metrics of the given context.
     */
    private fun Float.toPx(context: Context): Float =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this, context.resources.displayMetrics
        )

    inner class ViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
        private val mText = rootView.findViewById<TextView>(R.id.textView)
        private val mFirstLineMargin =
            MARGIN_FIRST_LINE_DP.toPx(rootView.context).toInt()
        private val mOtherLineMargin = mFirstLineMargin * 2

        fun bindData(line: String) {
            SpannableString(line).also {
                // The span covers the whole string, so every wrapped line of the row gets the
                // indent.
                it.setSpan(
                    LeadingMarginSpan.Standard(
                        mFirstLineMargin,
                        mOtherLineMargin
                    ),
                    0,
                    line.length,
                    0
                )
            }.apply {
                // If the inflated layout has no view with this id, the row is left without text.
                mText?.text = this
            }
        }
    }
}
