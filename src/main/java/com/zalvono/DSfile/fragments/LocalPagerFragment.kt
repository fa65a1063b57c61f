/*
 * Hosts a two-page pager, one page browsing local storage and one browsing pinned files, on top of
 * the pageDataList and pagerAdapter from AbsPagerFragment. Each page's PageData holds a current
 * Bundle, and getItem turns it into a browser fragment, building a default root bundle when the
 * stored one has no "browse_path". Folder clicks come back through the item click listeners, which
 * store the new bundle with updateBundle and call notifyDataSetChanged. Because getItemPosition
 * returns POSITION_NONE, the pages are then rebuilt from the updated bundles. On destroy, the page
 * list and current page are handed to MainActivity, and newInstance(dataList, initPage) accepts
 * such a list to build the pager from it.
 */
package com.zalvono.DSfile.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.zalvono.DSfile.PageData
import com.zalvono.DSfile.R
import com.zalvono.DSfile.activities.MainActivity
import com.zalvono.DSfile.app.AbsResourceFragment
import com.zalvono.DSfile.promotion.Promotion
import com.zalvono.DSfile.util.Common
import com.zalvono.DSfile.util.FileUtil
import com.zalvono.DSfile.util.UDCHelper

class LocalPagerFragment : AbsPagerFragment() {

    companion object {
        private val LOG_TAG = "LocalPagerFragment"
        /**
         * Page indices double as positions in pageDataList and in the adapter.
         */
        private const val LOCAL = 0
        private const val PIN = 1

        /**
         * Fresh pager: opens on the local page, with the default folder passed as a one-time
         * init_path.
         */
        @JvmStatic
        fun newInstance(): LocalPagerFragment {
            val fragment = LocalPagerFragment()
            val argument = Bundle()
            argument.putInt("init_page", LOCAL)
            argument.putString("init_path", FileUtil.getDefaultFolder())
            fragment.arguments = argument
            return fragment
        }

        /**
         * The given list is copied in before onCreate runs, so onCreate's isEmpty check keeps it.
         * No init_path is set, so mInitPath stays empty and no start folder is forced.
         */
        @JvmStatic
        fun newInstance(dataList: List<PageData>, initPage: Int): LocalPagerFragment {
            val fragment = LocalPagerFragment()
            fragment.pageDataList.addAll(dataList)

            val argument = Bundle()
            argument.putInt("init_page", initPage)
            fragment.arguments = argument
            return fragment
        }
    }
    /**
     * Used both by onCreate to size a fresh pageDataList and by getCount.
     */
    private val mNumOfPages = 2
    /**
     * One-shot start folder. It is set from arguments in onCreate or by resetToFirstPage, copied
     * into the next default local bundle, then cleared.
     */
    private var mInitPath = ""

    /**
     * A click in the local browser stores its bundle for page LOCAL and forces the pages to be
     * rebuilt.
     */
    private val mLocalFolderClickListener = AbsResourceFragment.ItemClickListener { bundle ->
        updateBundle(LOCAL, bundle!!)
        pagerAdapter.notifyDataSetChanged()
    }

    private val mPinFolderClickListener = AbsResourceFragment.ItemClickListener { bundle ->
        updateBundle(PIN, bundle!!)
        pagerAdapter.notifyDataSetChanged()
    }

    /**********************************
     * Override Fragment Methods or Callback Methods
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A list supplied through newInstance(dataList, initPage) is kept as is; only an empty
        // list gets one blank PageData per page.
        if (pageDataList.isEmpty()) {
            for (index in 0 until mNumOfPages) {
                pageDataList.add(PageData())
            }
        }

        val argument = arguments
        if (argument != null) {
            // A missing key yields the empty default, which getItem treats as "no start folder".
            mInitPath = argument.getString("init_path", "")
        }
    }

    /**
     * Hands the pages' state and the current position to MainActivity before the fragment goes
     * away.
     */
    override fun onDestroy() {
        (activity as? MainActivity)?.also { mainActivity ->
            mainActivity.setLocalPagerFragmentPageDataList(pageDataList, currentPage)
        }

        super.onDestroy()
    }

    /**
     * Logs which page is viewed. Only selecting the pin page may also trigger the sync-and-backup
     * promotion.
     */
    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)

        when (position) {
            LOCAL -> {
                UDCHelper.recordViewPage("local_file")
            }
            PIN -> {
                UDCHelper.recordViewPage("pin_file")
                Promotion.tryToShowPromotion(activity, Promotion.Type.SyncAndBackup)
            }
        }
    }

    /**********************************
     * Override PagerFragment Methods or Callback Methods
     */

    override fun newPagerAdapter(): FragmentStatePagerAdapter {
        return object : FragmentStatePagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment {
                // Declared var because a stored bundle without browse_path is replaced by a
                // freshly built default.
                var bundle = pageDataList[position].currentBundle
                return when (position) {
                    LOCAL -> {
                        if (!bundle.containsKey("browse_path")) {
                            // The default bundle is not written back into pageDataList, so it is
                            // rebuilt on each getItem until a click stores a bundle.
                            bundle = Bundle()
                            bundle.putString("browse_mode",
                                    "BROWSE")

                            bundle.putStringArrayList("browse_path",
                                    Common.getRootArrayList())
                            bundle.putString("browse_title",
                                    FileUtil.getLastName(FileUtil.getLocalFolder()))
                            // Clearing mInitPath after first use keeps later rebuilds, which
                            // follow every notifyDataSetChanged, from jumping back to the start
                            // folder.
                            if (mInitPath.isNotEmpty()) {
                                bundle.putString("init_path", mInitPath)
                                mInitPath = ""
                            }
                        }
                        LocalFileBrowserFragment.newInstance(
                                mLocalFolderClickListener, swipeControl, bundle)
                    }
                    PIN -> {
                        if (!bundle.containsKey("browse_path")) {
                            bundle = Bundle()
                            bundle.putString("browse_mode",
                                    "BROWSE")
                            bundle.putStringArrayList("browse_path",
                                    arrayListOf("[__PIN__]"))
                            bundle.putString("browse_title",
                                    getString(R.string.pin_files_title))
                        }
                        // Set on every pin bundle, including one already stored in pageDataList,
                        // which is mutated in place.
                        bundle.putBoolean("show_two_panel", false)
                        PinFileBrowserFragment.newInstance(
                                mPinFolderClickListener, swipeControl, bundle)
                    }
                    else -> EmptyImageFragment.newInstance()
                }

            }

            override fun getCount() = mNumOfPages

            override fun getPageTitle(position: Int): String? {
                return when (position) {
                    LOCAL -> getString(R.string.local_files_title)
                    PIN -> getString(R.string.pin_files_title)
                    else -> null
                }
            }

            /**
             * POSITION_NONE makes the adapter discard and recreate every page on
             * notifyDataSetChanged. This is how an updated bundle reaches the screen.
             */
            override fun getItemPosition(`object`: Any): Int {
                return POSITION_NONE
            }

        }
    }

    /**********************************
     * Override AbsPagerFragment Methods or Callback Methods
     */

    override fun resetToFirstPage() {
        // Empties every page's state and re-arms mInitPath with the default folder, so the rebuilt
        // local page opens there.
        pageDataList.forEach { data -> data.clear() }
        mInitPath = FileUtil.getDefaultFolder()
        pagerAdapter.notifyDataSetChanged()
    }
}
