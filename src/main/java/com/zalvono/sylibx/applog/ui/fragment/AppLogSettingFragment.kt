/*
 * Builds the log settings screen: onCreateView inflates the layout and binds the toolbar and list,
 * then initView wires the adapter callbacks and submits the rows. The rows come from buildItems,
 * which is fed the info sections from the fragment arguments or, failing that, from the hosting
 * activity. The switch row writes SyLog.enabled directly, and the logs row adds the log list
 * fragment into the activity's fragment_container.
 */
package com.zalvono.sylibx.applog.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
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
import com.zalvono.sylibx.applog.ui.adapter.AppLogSettingAdapter
import com.zalvono.sylibx.applog.ui.data.InfoSection
import com.zalvono.sylibx.applog.ui.data.SettingViewItem
import com.zalvono.sylibx.applog.ui.interfaces.IInfoSectionHolder
import com.zalvono.sylibx.applog.ui.ktx.addFragment
import com.zalvono.sylibx.applog.ui.ktx.getArgument
import com.zalvono.sylibx.applog.ui.ktx.toBundle

/**
 * The first log screen: the switch that turns logging on, the entry to the log files, and the
 * info sections the app passed in.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class AppLogSettingFragment : Fragment() {

    companion object {
        /**
         * A null argument shows no info sections unless the hosting activity holds some.
         */
        fun newInstance(argument: IInfoSectionHolder.Argument?): AppLogSettingFragment {
            // Arguments are set only for a non-null argument, so getArgument later finds none and
            // the activity is asked instead.
            return AppLogSettingFragment().apply {
                if (argument != null) {
                    arguments = argument.toBundle()
                }
            }
        }
    }

    /**
     * Set in bindView; reading them before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mToolbar: Toolbar
    private lateinit var mToolbarTitle: TextView
    private lateinit var mRecyclerView: RecyclerView

    /**
     * Held by the fragment rather than the view, and initView submits the full list each time the
     * view is made.
     */
    private val mAdapter = AppLogSettingAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.applog_fragment_setting, container, false).also {
            // bindView must run first, because initView reads the views it sets.
            bindView(it)
            initView()
        }
    }

    private fun initView() {
        mToolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        mToolbarTitle.setText(R.string.applog_str_log_settings)

        mAdapter.onEnableLogToggle = { enabled -> SyLog.enabled = enabled }
        mAdapter.onLogClickListener = { onLogsClicked() }

        mRecyclerView.run {
            layoutManager = LinearLayoutManager(this@AppLogSettingFragment.context)
            adapter = mAdapter
        }

        mAdapter.submitList(buildItems(getInfoSections()))
    }

    /**
     * The sections passed in the arguments win; without them the hosting activity's sections are
     * used.
     */
    private fun getInfoSections(): List<InfoSection> {
        val fromArguments = getArgument<IInfoSectionHolder.Argument>()?.infoList
        // An empty list from the arguments counts as none, so the activity's sections are used
        // then too.
        if (!fromArguments.isNullOrEmpty()) {
            return fromArguments
        }
        // An activity that does not implement IInfoSectionHolder, or no activity at all, gives an
        // empty list and only the two fixed rows.
        return (activity as? IInfoSectionHolder)?.getInfoSectionList() ?: emptyList()
    }

    /**
     * The switch comes first and the logs entry second; each info section follows as a header
     * row and one row per item.
     */
    private fun buildItems(sections: List<InfoSection>): List<SettingViewItem> {
        val items = ArrayList<SettingViewItem>()
        items.add(SettingViewItem(SettingViewItem.Type.TOGGLE, getString(R.string.applog_str_enable_log)))
        items.add(SettingViewItem(SettingViewItem.Type.LOGS, getString(R.string.applog_str_logs)))
        // Example: sections App{Version=1.0} and Device{} give TOGGLE, LOGS, SECTION App, ITEM
        // Version 1.0, SECTION Device. A section without items still gets its header row.
        sections.forEach { section ->
            items.add(SettingViewItem(SettingViewItem.Type.SECTION, section.title))
            section.items.forEach { item ->
                items.add(SettingViewItem(SettingViewItem.Type.ITEM, item.title, item.value))
            }
        }
        return items
    }

    private fun onLogsClicked() {
        // The list fragment goes into fragment_container, which the hosting activity's layout must
        // provide.
        activity.addFragment(AppLogListFragment.newInstance(), R.id.fragment_container)
    }

    private fun bindView(root: View) {
        mToolbar = root.findViewById(R.id.toolbar)
        mToolbarTitle = root.findViewById(R.id.toolbar_title)
        mRecyclerView = root.findViewById(R.id.recyclerView)
    }
}
