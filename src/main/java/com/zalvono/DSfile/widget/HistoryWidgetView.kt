/*
 * Shows the current folder in a toolbar-style row, either as a plain label or as a dropdown of the
 * folders visited so far. setHistoryList replaces the stored path list, and refresh() then picks a
 * display mode: nothing, the last path's label, or a spinner. The spinner's entries are the labels
 * of all paths plus a title entry, newest first. Labels come from a fixed map for special paths
 * and from FileUtil.getLastName for the rest, and they are recomputed from the list on each
 * access.
 */
package com.zalvono.DSfile.widget

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.StringRes
import com.zalvono.DSfile.R
import com.zalvono.DSfile.adapters.MySpinnerAdapter
import com.zalvono.DSfile.databinding.HistoryItemBinding
import com.zalvono.DSfile.util.Common
import com.zalvono.DSfile.util.FileUtil
import com.zalvono.DSfile.util.Utils

class HistoryWidgetView(context: Context) : LinearLayout(context) {

    /**
     * Setting it writes the text to the title view. The -1 default is never applied to the view.
     */
    @StringRes
    var titleResId: Int = -1
        set(value) {
            mBinding.title.setText(value)
            field = value
        }

    private val mBackToString = context.getString(R.string.change_directory)

    private val mBinding: HistoryItemBinding = HistoryItemBinding.bind(
        inflate(context, R.layout.history_item, null)
    )

    private val mHistoryPathList: MutableList<String> = mutableListOf()

    // Special paths are shown with a label instead of their last path segment
    private val mPathToLabeledPathMap: Map<String, String> = mapOf(
        Common.getInternalStoragePath() to context.getString(R.string.root_internal_storage),
        "/" to "/",
        "[__PIN__]" to context.getString(R.string.pin_files_title),
        "[__FAVORITE__]" to context.getString(R.string.my_favorites),
        "[__VIRTUAL__CIFS__]" to context.getString(R.string.remote_folder),
        "[__SEARCH_RESULT__]" to context.getString(R.string.search_results)
    )

    /**
     * Has the same length and order as mHistoryPathList. Paths not found in the map use
     * FileUtil.getLastName.
     */
    private val mMLabeledPathList: List<String>
        get() = mHistoryPathList.map { path ->
            mPathToLabeledPathMap.getOrDefault(path, FileUtil.getLastName(path))
        }

    private val mTitlePathName = "\\" + mBackToString
    /**
     * Example: labels [A, B, C] become [title entry, C, B, A]. Index 0 is then the title entry and
     * index 1 the current path.
     */
    private val mMQuickNavPathList: List<String>
        get() = (mMLabeledPathList + mTitlePathName).reversed().toList()

    /**
     * The setter shows at most one of the path text and the spinner, and NONE hides both.
     */
    private var mPathDisplayMode: PathDisplayMode = PathDisplayMode.NONE
        set(value) {
            when (value) {
                PathDisplayMode.NONE -> {
                    mBinding.path.visibility = View.GONE
                    mBinding.spinner.visibility = View.GONE
                }
                PathDisplayMode.ONLY_PATH -> {
                    mBinding.path.visibility = View.VISIBLE
                    mBinding.spinner.visibility = View.GONE
                }
                PathDisplayMode.PATH_WITH_SPINNER -> {
                    mBinding.path.visibility = View.GONE
                    mBinding.spinner.visibility = View.VISIBLE
                }
            }
            field = value
        }

    init {
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mBinding.spinner.setAnchorViewId(R.id.toolbar_divider)
        addView(mBinding.root)
    }

    fun clearHistoryList() {
        // Passes the spinner's current listener, so clearing the list keeps that listener.
        setHistoryList(emptyList(), mBinding.spinner.selectionChangeListener)
    }

    @JvmOverloads
    fun setHistoryList(list: List<String>, listener: MySpinner.SelectionChangeListener = mBinding.spinner.selectionChangeListener) {
        mHistoryPathList.clear()
        mHistoryPathList.addAll(list)
        refresh(listener)
    }

    private fun refresh(listener: MySpinner.SelectionChangeListener = mBinding.spinner.selectionChangeListener) {
        if (mHistoryPathList.isEmpty()) mPathDisplayMode = PathDisplayMode.NONE
        else {
            val lastPath = mHistoryPathList.last()
            // A single entry, or a last path that is special content, shows only the last label.
            // An empty label is shown as "/".
            if (mHistoryPathList.size == 1 || Utils.isSpecialContent(lastPath)) {
                mPathDisplayMode = PathDisplayMode.ONLY_PATH
                mBinding.path.text = mMLabeledPathList.last().ifEmpty {
                    "/"
                }
            } else {
                mPathDisplayMode = PathDisplayMode.PATH_WITH_SPINNER
                mBinding.run {
                    // A new adapter is built on every refresh from the reversed quick-nav list.
                    spinner.adapter = MySpinnerAdapter(
                        this@HistoryWidgetView.context,
                        LayoutInflater.from(this@HistoryWidgetView.context),
                        R.layout.action_mode_spinner_item,
                        mMQuickNavPathList
                    )
                    // Position 1 selects the current path and skips the title entry at position 0.
                    spinner.setSelectedPosition(1)
                    spinner.setSelectionChangeListener(listener)
                    spinner.delegateClickEvent(this@HistoryWidgetView)
                }
            }
        }
    }

    private enum class PathDisplayMode {
        NONE, ONLY_PATH, PATH_WITH_SPINNER
    }
}
