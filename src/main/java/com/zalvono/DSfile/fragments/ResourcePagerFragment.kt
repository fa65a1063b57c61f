/*
 * Runs the resource pager with a favorites page, a shared-folder page and, only when
 * AbsConnectionManager reports a mount folder, a remote page. Unlike the local pager,
 * initPageDataList writes default browse paths straight into the PageData bundles, both on
 * creation and on reset. getItem chooses the fragment type by path depth. A path no longer than
 * minPathSize (2 when the ten_inch_screen resource is true, else 1) gets a top-level list, and a
 * deeper path gets ResourceListFragment. Click listeners store the new bundle and rebuild the
 * pages, and onDestroy hands the list and current page to MainActivity.
 */
package com.zalvono.DSfile.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.zalvono.DSfile.AbsConnectionManager
import com.zalvono.DSfile.PageData
import com.zalvono.DSfile.R
import com.zalvono.DSfile.activities.MainActivity
import com.zalvono.DSfile.app.AbsResourceFragment
import com.zalvono.DSfile.util.Common
import kotlin.collections.arrayListOf

class ResourcePagerFragment : AbsPagerFragment() {

    companion object {
        private val LOG_TAG = "ResourcePagerFragment"
        private const val FAVORITE = 0
        private const val SHARE = 1
        private const val REMOTE = 2

        @JvmStatic
        fun newInstance(): ResourcePagerFragment {
            val fragment = ResourcePagerFragment()
            val argument = Bundle()
            // A fresh pager opens on the shared-folder page.
            argument.putInt("init_page", SHARE)
            fragment.arguments = argument
            return fragment
        }

        @JvmStatic
        fun newInstance(dataList: List<PageData>, initPage: Int): ResourcePagerFragment {
            val fragment = ResourcePagerFragment()
            // Clearing first ensures the pager holds exactly the given list.
            fragment.pageDataList.clear()
            fragment.pageDataList.addAll(dataList)

            val argument = Bundle()
            argument.putInt("init_page", initPage)
            fragment.arguments = argument
            return fragment
        }
    }

    /**
     * Lazy, so it is evaluated once, on first use in onCreate. The page count then stays fixed for
     * this instance even if the mount state changes.
     */
    private val mNumOfPages by lazy{
        if ( AbsConnectionManager.getInstance().isHaveMountFolder) 3 else 2
    }

    private val mFavoriteFolderClickListener = AbsResourceFragment.ItemClickListener { bundle ->
        updateBundle(FAVORITE, bundle!!)
        pagerAdapter.notifyDataSetChanged()
    }

    private val mShareFolderClickListener = AbsResourceFragment.ItemClickListener { bundle ->
        updateBundle(SHARE, bundle!!)
        pagerAdapter.notifyDataSetChanged()
    }

    private val mRemoteFolderClickListener = AbsResourceFragment.ItemClickListener { bundle ->
        updateBundle(REMOTE, bundle!!)
        pagerAdapter.notifyDataSetChanged()
    }

    /**********************************
     * Override Fragment Methods or Callback Methods
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A restored list keeps its own paths; only a freshly filled list gets the default ones.
        if (pageDataList.isEmpty()) {
            for (index in 0 until mNumOfPages) {
                pageDataList.add(PageData())
            }
            initPageDataList()
        }
    }

    override fun onDestroy() {
        (activity as? MainActivity)?.also { mainActivity ->
            mainActivity.setRemotePagerFragmentPageDataList(pageDataList, currentPage)
        }

        super.onDestroy()
    }

    /**********************************
     * Override PagerFragment Methods or Callback Methods
     */

    override fun newPagerAdapter(): FragmentStatePagerAdapter {
        return object : FragmentStatePagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment {
                val bundle = pageDataList[position].currentBundle

                // The stored bundle itself is handed to the child fragment, not a copy made here.
                @Suppress("UNCHECKED_CAST")
                val browsePathList = bundle.getStringArrayList("browse_path")

                // Path depth at or below which the top-level list is shown instead of a folder
                // listing.
                val minPathSize = if ( resources.getBoolean( R.bool.ten_inch_screen ) ) 2 else 1
                return when (position) {
                    FAVORITE -> {
                        // For example, the initial favorites path ["[__FAVORITE__]"] has size 1,
                        // so it gives FavoriteListFragment. A two-entry path gives
                        // ResourceListFragment on a phone (2 > 1), but still FavoriteListFragment
                        // on a ten-inch screen (2 <= 2).
                        if (browsePathList == null || browsePathList.size <= minPathSize ) {
                            FavoriteListFragment.newInstance(
                                    mFavoriteFolderClickListener, swipeControl,
                                    bundle)
                        }else {
                            ResourceListFragment.newInstance(
                                    mFavoriteFolderClickListener, swipeControl,
                                    bundle)
                        }
                    }
                    // The shared page always uses ResourceListFragment, whatever the path depth.
                    SHARE -> {
                        ResourceListFragment.newInstance(
                                mShareFolderClickListener, swipeControl, bundle)
                    }
                    REMOTE -> {
                        // Same depth rule as favorites: a shallow path shows the virtual folder
                        // list, a deeper one a folder listing.
                        return if (browsePathList == null || browsePathList.size <= minPathSize ) {
                            VirtualFolderListFragment.newInstance(
                                    mRemoteFolderClickListener, swipeControl, bundle)
                        } else {
                            ResourceListFragment.newInstance(
                                    mRemoteFolderClickListener, swipeControl,
                                    bundle)
                        }
                    }
                    else -> {
                        EmptyImageFragment.newInstance()
                    }
                }
            }

            override fun getCount() = mNumOfPages

            override fun getPageTitle(position: Int): String? {
                return when (position) {
                    FAVORITE -> getString(R.string.my_favorites)
                    SHARE -> getString(R.string.shared_folder)
                    REMOTE -> getString(R.string.remote_folder)
                    else -> null
                }
            }

            /**
             * POSITION_NONE forces every page to be recreated on notifyDataSetChanged, so stored
             * bundle changes take effect.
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
        // Clears every page, then restores the default root paths before rebuilding.
        pageDataList.forEach { data -> data.clear() }
        initPageDataList()
        pagerAdapter.notifyDataSetChanged()
    }

    /**********************************
     * Private Methods
     */

    private fun initPageDataList() {
        // Seeds each page's root path.
        pageDataList[FAVORITE].currentBundle.putStringArrayList(
                "browse_path", arrayListOf("[__FAVORITE__]"))

        pageDataList[SHARE].currentBundle.putStringArrayList(
                "browse_path", Common.getRootArrayList())

        // The REMOTE slot exists only when three PageData entries were created, so writing it with
        // two pages would index past the list.
        if ( mNumOfPages > 2 ) {
            pageDataList[REMOTE].currentBundle.putStringArrayList(
                    "browse_path", arrayListOf("[__VIRTUAL__CIFS__]"))
        }
    }


}
