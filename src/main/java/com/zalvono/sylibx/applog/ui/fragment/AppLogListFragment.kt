/*
 * Shows the log files as a selectable list, with toolbar menu items to select or deselect all of
 * them and a button that opens the selected files in AppLogViewContentFragment. onCreateView
 * inflates the layout, fills the lateinit view fields, and then configures the views. Configuring
 * them also submits the file names from SyLog to the adapter. The adapter reports each selection
 * change back through onSelectChanged, which relabels the view button, enables it and changes its
 * alpha.
 */
package com.zalvono.sylibx.applog.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.RestrictTo
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.sylibx.applog.ui.R
import com.zalvono.sylibx.applog.ui.adapter.AppLogFileAdapter
import com.zalvono.sylibx.applog.ui.data.LogFileItem
import com.zalvono.sylibx.applog.ui.ktx.addFragment
import com.zalvono.sylibx.applog.ui.util.UiConstants

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class AppLogListFragment : Fragment() {

    companion object {
        fun newInstance(): AppLogListFragment {
            return AppLogListFragment()
        }
    }

    private lateinit var mToolbar: Toolbar
    private lateinit var mToolbarTitle: TextView
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mTextBtnView: TextView

    private val mAdapter = AppLogFileAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.applog_fragment_loglist, container, false).also {
            // This must run before initView, because initView reads the lateinit view fields that
            // bindView assigns.
            bindView(it)
            initView()

            // The listener is assigned after initView has already submitted the initial list.
            mAdapter.onSelectListener = ::onSelectChanged
        }
    }

    private fun onMenuItemClicked(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.menu_select_all -> {
                mAdapter.checkAll(true)
            }
            R.id.menu_deselect_all -> {
                mAdapter.checkAll(false)
            }
        }
        // Returns true for every id, so the click counts as handled even when neither menu entry
        // matched.
        return true
    }

    private fun onViewLogClicked() {
        // The new fragment receives the file names selected at the moment of the click and is
        // placed in the fragment_container view.
        activity.addFragment(
            AppLogViewContentFragment.newInstance(
                mAdapter.getSelectedFileNames()
            ), R.id.fragment_container
        )
    }

    @SuppressLint("SetTextI18n")
    private fun onSelectChanged(filenames: List<String>) {
        mTextBtnView.setText(R.string.applog_str_view)

        // With no selection, the button is disabled, dimmed and shows the plain label. With three
        // files selected, it is enabled at full alpha and reads the label followed by "(3)".
        mTextBtnView.isEnabled = !filenames.isEmpty()
        mTextBtnView.alpha = UiConstants.DISABLE_ALPHA
        if (!filenames.isEmpty()) {
            mTextBtnView.text = "${getString(R.string.applog_str_view)} (${filenames.size})"
            mTextBtnView.alpha = UiConstants.ENABLE_ALPHA
        }
    }

    private fun initView() {
        mToolbar.run {
            // The navigation icon acts as the activity's back action.
            setNavigationOnClickListener { activity?.onBackPressed() }

            with(R.menu.applog_menu_log_list) {
                inflateMenu(this)
                setOnMenuItemClickListener { onMenuItemClicked(it) }
            }
        }

        mToolbarTitle.run {
            setText(R.string.applog_str_logs)
        }

        mRecyclerView.run {
            layoutManager = LinearLayoutManager(this@AppLogListFragment.context)
            adapter = mAdapter
        }

        mTextBtnView.run {
            setOnClickListener { onViewLogClicked() }
        }

        // The file list is loaded only once, when the view is created.
        mAdapter.submitList(LogFileItem.fromList(SyLog.listLogFileNames(false)))
    }

    private fun bindView(root: View) {
        mToolbar = root.findViewById(R.id.toolbar)
        mToolbarTitle = root.findViewById(R.id.toolbar_title)
        mRecyclerView = root.findViewById(R.id.recyclerView)
        mTextBtnView = root.findViewById(R.id.btn_view_log)
    }
}
