/*
 * Base fragment for a set of pages the user can swipe between, where each page keeps its own
 * browse history as a PageData in pageDataList. Subclasses supply the adapter. onCreate records
 * the starting page, and onViewCreated connects the pager and indicator and then moves to that
 * page. History calls act on the page the pager is showing, so pageDataList needs an entry for
 * each page index and the view must already exist.
 */
package com.zalvono.DSfile.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zalvono.DSfile.BrowseHistory
import com.zalvono.DSfile.PageData
import com.zalvono.DSfile.R
import com.zalvono.DSfile.activities.MainActivity
import com.zalvono.DSfile.promotion.Promotion
import com.zalvono.DSfile.widget.SwipeControlViewPager
import com.viewpagerindicator.PageIndicator

abstract class AbsPagerFragment : Fragment(), BrowseHistory, MainActivity.Resetable, ViewPager.OnPageChangeListener {

    companion object {
        const val INIT_PAGE = "init_page"
    }


    protected abstract fun newPagerAdapter(): PagerAdapter


    private lateinit var mPager: SwipeControlViewPager
    protected lateinit var pagerAdapter: PagerAdapter
    protected val pageDataList: MutableList<PageData> = arrayListOf()
    /**
     * This stays -1 until onCreate reads INIT_PAGE, which defaults to 0 when the arguments lack
     * it.
     */
    protected var currentPage = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs before the view exists, so only currentPage and Promotion are touched here.
        arguments?.let { bundle ->
            onPageSelected(bundle.getInt(INIT_PAGE))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pager, container, false)
    }

    private lateinit var mIndicatorView: View

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mIndicatorView = view.findViewById(R.id.indicator)
        mPager = view.findViewById<SwipeControlViewPager>(R.id.pager)
        pagerAdapter = newPagerAdapter()
        mPager.adapter = pagerAdapter
        mPager.addOnPageChangeListener(this)
        (mIndicatorView as? PageIndicator)?.setViewPager(mPager)
        mPager.currentItem = currentPage
        activity?.supportInvalidateOptionsMenu()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwards each result to every child fragment.
        childFragmentManager.fragments.forEach { fragment ->
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    // Moves the scroll position from the new bundle onto the current one before pushing it to history
    protected fun updateBundle(page: Int, newBundle: Bundle) {
        // For example, a newBundle with browse_position 12 and browse_top 40 leaves the old bundle
        // holding 12 and 40, and absent keys become 0.
        val browserPosition = newBundle.getInt("browse_position", 0)
        val browseTop = newBundle.getInt("browse_top", 0)

        newBundle.remove("browse_position")
        newBundle.remove("browse_top")

        val current = pageDataList[page].currentBundle
        current.putInt("browse_position", browserPosition)
        current.putInt("browse_top", browseTop)

        // The old bundle is pushed before it is replaced, so a later pop restores it with that
        // scroll position.
        pageDataList[page].push(current)
        pageDataList[page].currentBundle = newBundle
    }

    /**
     * Turning swiping off also hides the indicator. Both views are lateinit, so this must not run
     * before onViewCreated.
     */
    protected val swipeControl = SwipeControlViewPager.SwipeControl { enable ->
        mPager.isSwappable = enable
        mIndicatorView.visibility = if (enable) View.VISIBLE else View.GONE
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        currentPage = position
        // getOrNull handles a position that has no page data yet, as in the call from onCreate,
        // and an empty path is then reported.
        val bundle = pageDataList.getOrNull(position)?.currentBundle

        Promotion.checkAfterChangePage(
            activity,
            bundle?.getStringArrayList("browse_path") ?: emptyList()
        )
    }

    override fun addToHistory(bundle: Bundle) {
        pageDataList[mPager.currentItem].push(bundle)
    }


    override fun popHistory(): Boolean = popHistoryWithTimes(1)

    /**
     * Each pop makes the popped bundle the current one, and the loop stops early once the history
     * is empty. For times 3 with two entries, i ends at 2 and the method returns false.
     */
    override fun popHistoryWithTimes(times: Int): Boolean {
        val index = mPager.currentItem
        var i = 0
        while (i < times) {
            pageDataList[index].pop()?.also {
                pageDataList[index].currentBundle = it
            } ?: break
            i++
        }
        if (i > 0) {
            mPager.adapter?.notifyDataSetChanged()
        }

        val bundle = pageDataList[index].currentBundle
        Promotion.checkAfterChangePage(activity, bundle.getStringArrayList("browse_path") ?: emptyList())
        // A times of 0 returns true without popping, and a negative times returns false.
        return i == times
    }

    override fun replaceTopHistory(bundle: Bundle) {
        // Nothing is pushed here, so the replaced bundle is lost from history.
        pageDataList[mPager.currentItem].currentBundle = bundle
    }
}
