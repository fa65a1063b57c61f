/*
 * Hosts a ViewPager of browsing pages: favorites, shared folders and, only when a mount folder
 * exists, remote folders. Each page is backed by a PageData that holds the page's current
 * arguments bundle plus a back stack of earlier bundles. A click in a child list reaches
 * mDSFolderListener, which saves scroll state into the current bundle, pushes that bundle onto the
 * page's history, installs the new bundle and forces the adapter to rebuild every page. popHistory
 * undoes one such step. On destroy, the page data and the selected page are handed to
 * MainActivity, so a later newInstance(items, restorePage) can resume them.
 */
package com.zalvono.DSfile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.widget.SwipeControlViewPager;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class PagerFragment extends Fragment implements BrowseHistory, MainActivity.Resetable,
        ViewPager.OnPageChangeListener {
    private static final String LOG_TAG = PagerFragment.class.getSimpleName();
    private static final String INIT_PAGE = "init_page";

    /**
     * Page indices used both as ViewPager positions and as indexes into mPageDatas; REMOTE_FOLDER
     * exists only when numOfPages is 3.
     */
    private static final int FAVORITE = 0;
    private static final int SHARE_FOLDER = 1;
    private static final int REMOTE_FOLDER = 2;

    // Real tabs num
    private int numOfPages = 3;

    private SwipeControlViewPager mPager;
    private PagerFragment.PagerAdapter mPagerAdapter;
    /**
     * One entry per page, either supplied by newInstance(items, restorePage) or built in onCreate
     * when it is still null.
     */
    private PageData[] mPageDatas;
    private int mCurrentPage;
    private View mIndicatorView;

    private AbsResourceFragment.ItemClickListener mDSFolderListener
            = new AbsResourceFragment.ItemClickListener() {

        @Override
        public void onItemClicked(Bundle bundle) {
            int currItem = mPager.getCurrentItem();

            PagerFragment.this.updateBundle(currItem, bundle);

            // Because getItemPosition returns POSITION_NONE, this makes the pager discard and
            // recreate its page fragments, so getItem picks a fragment type for the new bundle.
            mPagerAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Handed to each child fragment created in getItem so that it can lock paging; the tab
     * indicator is hidden whenever swiping is turned off and shown again when swiping is
     * re-enabled.
     */
    private SwipeControlViewPager.SwipeControl mSwipeControl = new SwipeControlViewPager.SwipeControl() {

        @Override
        public void setSwipeable(boolean isSwipeable) {
            mPager.setSwappable(isSwipeable);

            if (isSwipeable) {
                mIndicatorView.setVisibility(View.VISIBLE);
            } else {
                mIndicatorView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ArrayList<String> path = mPageDatas[position].getCurrentBundle().
                    getStringArrayList("browse_path");

            // Number of path entries that still count as a page's root: 2 on ten-inch screens,
            // otherwise 1.
            int levelOffset = (getResources().getBoolean(R.bool.ten_inch_screen)) ? 2 : 1;
            switch (position) {
                case FAVORITE:
                    // The default favorites path is the single entry [__FAVORITE__]. A path longer
                    // than levelOffset means a folder was opened: a two-entry path on a phone (2 >
                    // 1) shows a resource list, while on a ten-inch screen (2 > 2 is false) it
                    // still shows the favorites list.
                    if (path != null && path.size() > levelOffset) {  //default [__FAVORITE__]
                        return getResourceListFragment(position);
                    } else {
                        return FavoriteListFragment.newInstance(
                                mDSFolderListener,
                                mSwipeControl,
                                mPageDatas[position].getCurrentBundle());
                    }
                // Shared folders always use the plain resource list, whatever the path depth.
                case SHARE_FOLDER:
                    return getResourceListFragment(position);
                case REMOTE_FOLDER:
                    if (path != null && path.size() > levelOffset) {
                        return getResourceListFragment(position);
                    } else {
                        return VirtualFolderListFragment.newInstance(
                                mDSFolderListener,
                                mSwipeControl,
                                mPageDatas[position].getCurrentBundle());
                    }
                // Reached only for positions outside the three known pages.
                default:
                    return new EmptyImageFragment();
            }
        }

        @Override
        public int getCount() {
            return numOfPages;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case FAVORITE:
                    return getString(R.string.my_favorites);
                case SHARE_FOLDER:
                    return getString(R.string.shared_folder);
                case REMOTE_FOLDER:
                    return getString(R.string.remote_folder);
            }

            return null;
        }

        // Workaround for notifyDataSetChanged()
        @Override
        public int getItemPosition(Object object) {
            // Reporting every fragment as gone makes notifyDataSetChanged rebuild all pages
            // instead of keeping the old fragments.
            return POSITION_NONE;
        }

    }

    /**
     * A fresh fragment that opens on the shared-folder tab; onCreate builds default page data for
     * it.
     */
    public static PagerFragment newInstance() {
        PagerFragment pf = new PagerFragment();

        Bundle args = new Bundle();
        args.putInt(INIT_PAGE, SHARE_FOLDER);

        pf.setArguments(args);

        return pf;
    }

    public static PagerFragment newInstance(PageData[] items, int restorePage) {
        PagerFragment pf = new PagerFragment();
        pf.setPagerFragmentPageDatas(items);

        Bundle args = new Bundle();
        args.putInt(INIT_PAGE, restorePage);

        pf.setArguments(args);

        return pf;
    }

    private void setPagerFragmentPageDatas(PageData[] items) {
        mPageDatas = items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set real tabs num
        if (AbsConnectionManager.getInstance().isHaveMountFolder()) {
            // With two pages, REMOTE_FOLDER is dropped; getCount and the default-path setup both
            // follow this value.
            numOfPages = 3;
        } else {
            numOfPages = 2;
        }

        if (mPageDatas == null) {
            mPageDatas = new PageData[numOfPages];
            for (int i = 0; i < mPageDatas.length; ++i) {
                mPageDatas[i] = new PageData();
            }

            initPageDatas();
        }

        // Read after the page data is ready; onViewCreated moves the pager to this page.
        mCurrentPage = getArguments().getInt(INIT_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragmnet_pager, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onDestroy() {
        FragmentActivity activity = getActivity();

        // Saves the page stacks and the selected tab in MainActivity so they outlive this fragment
        // instance.
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).setRemotePagerFragmentPageDatas(mPageDatas, mCurrentPage);
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mIndicatorView = view.findViewById(R.id.indicator);
        mPager = (SwipeControlViewPager) view.findViewById(R.id.pager);
        mPagerAdapter = new PagerFragment.PagerAdapter(getChildFragmentManager());

        mPager.setAdapter(mPagerAdapter);
        // Registers this fragment so that onPageSelected keeps mCurrentPage up to date.
        mPager.addOnPageChangeListener(this);
        ((PageIndicator) mIndicatorView).setViewPager(mPager);

        mPager.setCurrentItem(mCurrentPage);
    }

    /**
     * Gives each page its root browse_path: a favorites marker, the root list from Common, and a
     * virtual remote-folder marker when the third page exists.
     */
    private void initPageDatas() {
        ArrayList<String> favorite = new ArrayList<String>();
        favorite.add("[__FAVORITE__]");
        mPageDatas[FAVORITE].getCurrentBundle().putStringArrayList("browse_path", favorite);
        mPageDatas[SHARE_FOLDER].getCurrentBundle().putStringArrayList(
                "browse_path", Common.getRootArrayList());

        if (numOfPages > 2) {
            ArrayList<String> remoteFolderPath = new ArrayList<String>();
            remoteFolderPath.add("[__VIRTUAL__CIFS__]");
            mPageDatas[REMOTE_FOLDER].getCurrentBundle().putStringArrayList("browse_path",
                    remoteFolderPath);
        }
    }

    private AbsBasicFragment getResourceListFragment(int position) {
        return ResourceListFragment.newInstance(mDSFolderListener, mSwipeControl,
                mPageDatas[position].getCurrentBundle());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards activity results to every non-null child page fragment; the null check covers a
        // missing fragment list.
        List<Fragment> fms = getChildFragmentManager().getFragments();
        if (fms == null) return;

        for (Fragment fm : fms) {
            if (fm != null) {
                fm.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Moves a page one level forward. The scroll position and top offset that the child put in
     * nextBundle (0 when absent) are taken out of it and stored in the page's current bundle. That
     * bundle is pushed onto history, and nextBundle becomes current, so the bundle that popHistory
     * later puts back carries the scroll state from when the page was left.
     */
    private void updateBundle(int position, Bundle nextBundle) {
        int ptr = nextBundle.getInt("browse_position", 0);
        int top = nextBundle.getInt("browse_top", 0);
        nextBundle.remove("browse_position");
        nextBundle.remove("browse_top");
        mPageDatas[position].getCurrentBundle().putInt("browse_position", ptr);
        mPageDatas[position].getCurrentBundle().putInt("browse_top", top);

        // addToHistory pushes onto the pager's current page, which matches position here because
        // the click listener passes getCurrentItem.
        addToHistory(mPageDatas[position].getCurrentBundle());
        mPageDatas[position].setCurrentBundle(nextBundle);
    }

    @Override
    public void addToHistory(Bundle bundle) {
        int currItem = mPager.getCurrentItem();

        mPageDatas[currItem].push(bundle);
    }

    @Override
    public boolean popHistory() {
        int currItem = mPager.getCurrentItem();

        Bundle bundle = mPageDatas[currItem].pop();

        // An empty history yields null; returning false tells the caller that nothing was undone
        // on this page.
        if (bundle == null) {
            return false;
        }

        mPageDatas[currItem].setCurrentBundle(bundle);

        mPagerAdapter.notifyDataSetChanged();

        return true;
    }

    @Override
    public void onPageSelected(int position) {
        // Tracked so that onDestroy can store which tab to restore.
        mCurrentPage = position;
    }

    @Override
    public void resetToFirstPage() {
        // Clears every PageData, then writes the root paths back and rebuilds the pages; the
        // selected tab is left as it is.
        for (PageData pd : mPageDatas) {
            pd.clear();
        }

        initPageDatas();

        mPagerAdapter.notifyDataSetChanged();
    }

}
