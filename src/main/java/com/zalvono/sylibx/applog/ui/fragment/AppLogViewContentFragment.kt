/*
 * Merges the log files named in the fragment arguments and shows the result as a list of lines.
 * onCreateView binds the views, sets up the toolbar, list and share button, then starts a
 * MergeLogfileTask with the host's info sections. The task reports back through mOnMerged, and
 * onMerged fills the adapter and enables sharing when a merged file exists. mMergeTask is the only
 * link to the running merge; onMerged and onDestroyView both clear it, and onMerged ignores
 * results that arrive after the view is gone.
 */
package com.zalvono.sylibx.applog.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.RestrictTo
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalvono.sylibx.applog.ui.R
import com.zalvono.sylibx.applog.ui.SyLogUi
import com.zalvono.sylibx.applog.ui.adapter.AppLogTextLineAdapter
import com.zalvono.sylibx.applog.ui.interfaces.FragmentArguments
import com.zalvono.sylibx.applog.ui.interfaces.IInfoSectionHolder
import com.zalvono.sylibx.applog.ui.ktx.getArgument
import com.zalvono.sylibx.applog.ui.ktx.toBundle
import com.zalvono.sylibx.applog.ui.task.MergeLogfileTask
import com.zalvono.sylibx.applog.ui.util.UiConstants
import java.io.File
import java.io.Serializable

/**
 * Shows the selected log files merged into one text, line by line, and shares the merged file.
 * The hosting activity's info sections are written at the top of the merge.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class AppLogViewContentFragment : Fragment() {

    companion object {
        fun newInstance(fileNames: List<String>): AppLogViewContentFragment {
            return AppLogViewContentFragment().apply {
                // Copied into an ArrayList because Argument holds that concrete type, which
                // toBundle can store as part of the Serializable object.
                arguments = Argument(ArrayList(fileNames)).toBundle()
            }
        }
    }

    class Argument(val fileNames: ArrayList<String>) : FragmentArguments, Serializable {
        companion object {
            private const val serialVersionUID = 1L
        }
    }

    private lateinit var mToolbar: Toolbar
    private lateinit var mToolbarTitle: TextView
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mShareBtnView: TextView

    /**
     * Created with the fragment rather than the view, so a recreated view reuses the same adapter.
     */
    private val mAdapter = AppLogTextLineAdapter()

    /**
     * Null until a merge returns a file; while null, onShareClicked does nothing.
     */
    private var mMergedFile: File? = null

    /**
     * Kept in a field because MergeLogfileTask holds its callback weakly.
     */
    private val mOnMerged: (File?, List<String>) -> Unit = { file, lines -> onMerged(file, lines) }

    /**
     * Non-null only while a merge runs, so onDestroyView knows whether there is a task to cancel.
     */
    private var mMergeTask: MergeLogfileTask? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.applog_fragment_view_content, container, false).also {
            bindView(it)
            initView()
            // Runs on every view creation, so returning to this fragment from the back stack
            // merges the files again.
            startMerge()
        }
    }

    override fun onDestroyView() {
        // Cancelling does not rule out a late callback; onMerged checks the view for that case.
        mMergeTask?.cancel(false)
        mMergeTask = null
        super.onDestroyView()
    }

    private fun initView() {
        mToolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        mToolbarTitle.setText(R.string.applog_str_logs)

        mRecyclerView.run {
            layoutManager = LinearLayoutManager(this@AppLogViewContentFragment.context)
            adapter = mAdapter
        }

        mShareBtnView.setOnClickListener { onShareClicked() }
        // The button stays disabled until onMerged has a file to share.
        setShareEnabled(false)
    }

    private fun startMerge() {
        // Missing arguments give an empty list, so the task still runs and merges no files.
        val fileNames = getArgument<Argument>()?.fileNames ?: emptyList<String>()
        // A host that is not an IInfoSectionHolder gives no info sections, so none are written
        // into the merge.
        val infoSections = (activity as? IInfoSectionHolder)?.getInfoSectionList() ?: emptyList()
        mProgressBar.visibility = View.VISIBLE
        mMergeTask = MergeLogfileTask(requireContext(), fileNames, infoSections, mOnMerged).also {
            it.execute()
        }
    }

    private fun onMerged(file: File?, lines: List<String>) {
        // Cleared first so a later onDestroyView does not cancel a task that has already finished.
        mMergeTask = null
        // The view may be gone when the merge ends after the user left.
        if (view == null) return
        mMergedFile = file
        mProgressBar.visibility = View.GONE
        mAdapter.submitList(lines)
        // A null file still shows any lines, but sharing stays off.
        setShareEnabled(file != null)
    }

    private fun onShareClicked() {
        val file = mMergedFile ?: return
        startActivity(SyLogUi.getShareFileIntent(requireContext(), file))
    }

    private fun setShareEnabled(enabled: Boolean) {
        mShareBtnView.isEnabled = enabled
        mShareBtnView.alpha = if (enabled) UiConstants.ENABLE_ALPHA else UiConstants.DISABLE_ALPHA
    }

    private fun bindView(root: View) {
        mToolbar = root.findViewById(R.id.toolbar)
        mToolbarTitle = root.findViewById(R.id.toolbar_title)
        mRecyclerView = root.findViewById(R.id.recyclerView)
        mProgressBar = root.findViewById(R.id.progressBar)
        mShareBtnView = root.findViewById(R.id.btn_share)
    }
}
