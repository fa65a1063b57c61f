/*
 * Hosts a swipeable set of two or three browsing pages (favorites, shared folder and, when a mount
 * folder exists, remote folder), each backed by a PageData that holds the page's current bundle
 * and a history of earlier bundles. Child list fragments report folder clicks through
 * mFolderClickListener. updateBundle then pushes the old bundle onto that page's history and
 * installs the new one, and notifyDataSetChanged rebuilds the children, because getItemPosition
 * returns POSITION_NONE. The BrowseHistory methods act on whichever page the pager shows, so they
 * need onViewCreated to have set mPager. On destroy, the page data and current page go back to
 * MainActivity.
 */
package com.zalvono.DSfile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.BrowseHistory;
import com.zalvono.DSfile.PageData;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.util.Common;
import com.zalvono.DSfile.widget.SwipeControlViewPager;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This fragment is for view more than one page of contents and maintain the history data for all page.
 */
public class PagerFragment extends Fragment implements BrowseHistory, MainActivity.Resetable,
        ViewPager.OnPageChangeListener {

    private static final String LOG_TAG = PagerFragment.class.getSimpleName();
    private static final String INIT_PAGE = "init_page";

    /**
     * Indexes into mPageDatas and adapter positions; REMOTE_FOLDER is only reachable when
     * numOfPages is 3.
     */
    private static final int FAVORITE = 0;
    private static final int SHARE_FOLDER = 1;
    private static final int REMOTE_FOLDER = 2;

    private PageData[] mPageDatas;
    private SwipeControlViewPager mPager;
    private View mIndicatorView;
    private PagerAdapter mPagerAdapter;
    /**
     * Recomputed in onCreate from whether a mount folder exists; getCount returns it, so it bounds
     * every position the adapter asks for.
     */
    private int numOfPages = 3;
    /**
     * Seeded from the INIT_PAGE argument, kept current by onPageSelected, and handed to
     * MainActivity in onDestroy.
     */
    private int mCurrentPage;

    /**
     * Opens on the shared-folder page; with no page data supplied, onCreate builds fresh defaults.
     */
    public static PagerFragment newInstance() {
        final PagerFragment fragment = new PagerFragment();

        Bundle arguments = new Bundle();
        arguments.putInt(INIT_PAGE, SHARE_FOLDER);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * The page array is stored in a field rather than in the arguments bundle; it must hold at
     * least as many entries as onCreate decides there are pages, since the adapter indexes it by
     * position.
     */
    public static PagerFragment newInstance(PageData[] pageDatas, int initialPage) {
        final PagerFragment fragment = new PagerFragment();

        fragment.setPagerFragmentPageDatas(pageDatas);
        Bundle arguments = new Bundle();
        arguments.putInt(INIT_PAGE, initialPage);
        fragment.setArguments(arguments);

        return fragment;
    }

    private void setPagerFragmentPageDatas(PageData[] pageDatas) {
        mPageDatas = pageDatas;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Two pages without a mount folder (favorites and shared folder), three with one (remote
        // folder added).
        if(AbsConnectionManager.getInstance().isHaveMountFolder()) {
            numOfPages = 3;
        } else {
            numOfPages = 2;
        }

        // Defaults are built only when newInstance supplied no page data; supplied data is kept as
        // given.
        if(mPageDatas == null) {
            mPageDatas = new PageData[numOfPages];
            for(int inx = 0; inx < numOfPages; inx++) mPageDatas[inx] = new PageData();
            initPageDatas();
        }

        // Without arguments, mCurrentPage stays 0, which is the favorites page.
        Bundle arguments = getArguments();
        if(arguments != null) {
            mCurrentPage = arguments.getInt(INIT_PAGE);
        }
        FragmentActivity activity = getActivity();
        if(activity != null) {
            // Asks the host to rebuild its options menu for this screen.
            activity.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager, container, false);
    }

    @Override
    public void onDestroy() {
        FragmentActivity activity = getActivity();
        // Hands back the pages and the selected page so the activity still holds the browsing
        // state after this fragment is gone.
        if(activity instanceof MainActivity) {
            ((MainActivity) activity).setRemotePagerFragmentPageDataList(Arrays.asList(mPageDatas), mCurrentPage);
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mIndicatorView = view.findViewById(R.id.indicator);

        mPager = view.findViewById(R.id.pager);
        // The child fragment manager makes the nested list fragments belong to this fragment, so
        // they are removed with it and can be reached again in onActivityResult.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(this);

        // The layout's indicator view must implement PageIndicator, or this cast throws.
        PageIndicator indicator = (PageIndicator) mIndicatorView;
        indicator.setViewPager(mPager);

        // Selected only after the adapter and indicator are attached, so the indicator reflects
        // the starting page.
        mPager.setCurrentItem(mCurrentPage);
    }

    /**
     * Seeds each page's current bundle with its starting browse_path: a one-entry marker list for
     * favorites and remote, and the root list for shared folder. Used by onCreate and
     * resetToFirstPage.
     */
    private void initPageDatas() {
        ArrayList<String> path = new ArrayList<>();
        path.add("[__FAVORITE__]");
        mPageDatas[FAVORITE].getCurrentBundle().putStringArrayList("browse_path", path);
        mPageDatas[SHARE_FOLDER].getCurrentBundle().putStringArrayList("browse_path", Common.getRootArrayList());
        if(numOfPages > 2) {
            ArrayList<String> mountpath = new ArrayList<>();
            mountpath.add("[__VIRTUAL__CIFS__]");
            mPageDatas[REMOTE_FOLDER].getCurrentBundle().putStringArrayList("browse_path", mountpath);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arrive at this fragment, so each non-null child gets them passed on.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for(Fragment fragment : fragments) {
            if(fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shared by every child fragment; a folder click stores the new location on the current page,
     * and the refresh makes the adapter build a child for it.
     */
    private final AbsResourceFragment.ItemClickListener mFolderClickListener = bundle -> {

        // save the bundle to PageData and update browse_position and browse_top in PageData

        updateBundle(mCurrentPage, bundle);
        mPagerAdapter.notifyDataSetChanged();

    };

    /**
     * The browse_position and browse_top in the new bundle describe the scroll state of the list
     * being left. For example, values 12 and 40 are removed from toBundle and written onto the old
     * bundle before it is pushed, so popping back restores that scroll. The new bundle becomes
     * current without them.
     */
    private void updateBundle(int currentPager, Bundle toBundle) {

        // get updated browse_position and browse_top
        int browse_position = toBundle.getInt("browse_position", 0);
        int browse_top = toBundle.getInt("browse_top", 0);

        // remove them from the new bundle
        toBundle.remove("browse_position");
        toBundle.remove("browse_top");

        // get old bundle from PageData and update its position and top
        Bundle fromBundle = mPageDatas[currentPager].getCurrentBundle();
        fromBundle.putInt("browse_position", browse_position);
        fromBundle.putInt("browse_top", browse_top);

        // add old bundle to PageData
        addToHistory(fromBundle);

        // replace current bundle in PageData by the new bundle
        mPageDatas[currentPager].setCurrentBundle(toBundle);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        // Keeps folder clicks and onDestroy working on the page actually shown.
        mCurrentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    /**
     * Because this is a FragmentStatePagerAdapter, getItem builds a fresh fragment from the page's
     * current bundle each time a page is recreated.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ArrayList<String> path = mPageDatas[position].getCurrentBundle().getStringArrayList("browse_path");
            // Path length above which favorites and remote show a plain resource list instead of
            // their top-level list: 2 on ten-inch screens, otherwise 1. A favorites path of one
            // marker entry (size 1) gives FavoriteListFragment; a path of size 2 on a phone gives
            // ResourceListFragment.
            int minLevel = getResources().getBoolean(R.bool.ten_inch_screen) ? 2 : 1;
            switch (position) {
                case FAVORITE:
                    if(path != null && path.size() > minLevel)
                        return getResourceListFragment(position);
                    return FavoriteListFragment.newInstance(mFolderClickListener, mSwipeControl, mPageDatas[position].getCurrentBundle());
                case SHARE_FOLDER:
                    return getResourceListFragment(position);
                case REMOTE_FOLDER:
                    if(path != null && path.size() > minLevel)
                        return getResourceListFragment(position);
                    return VirtualFolderListFragment.newInstance(mFolderClickListener, mSwipeControl, mPageDatas[position].getCurrentBundle());
                default:
                    // Reached only for a position beyond the three known pages.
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
                case FAVORITE: return getString(R.string.my_favorites);
                case SHARE_FOLDER: return getString(R.string.shared_folder);
                case REMOTE_FOLDER: return getString(R.string.remote_folder);
                default: return null;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged drop and recreate all child pages
            // through getItem, which is how a changed bundle reaches the child.
            return POSITION_NONE;
        }
    }

    private AbsBasicFragment getResourceListFragment(int index) {
        return ResourceListFragment.newInstance(mFolderClickListener, mSwipeControl, mPageDatas[index].getCurrentBundle());
    }

    @Override
    public void addToHistory(Bundle bundle) {
        // Pushes onto the history of the page the pager shows, not necessarily mCurrentPage; needs
        // mPager set.
        mPageDatas[mPager.getCurrentItem()].push(bundle);
    }

    @Override
    public boolean popHistory() {
        return popHistoryWithTimes(1);
    }

    @Override
    public boolean popHistoryWithTimes(int times) {
        int currentItem = mPager.getCurrentItem();
        int popTimes = 0;
        for(int i = 0; i < times; i++) {
            Bundle popedBundle = mPageDatas[currentItem].pop();
            if(popedBundle == null) break;

            popTimes++;
            mPageDatas[currentItem].setCurrentBundle(popedBundle);
        }
        if(popTimes > 0) mPagerAdapter.notifyDataSetChanged();
        return popTimes == times;
    }

    @Override
    public void replaceTopHistory(Bundle bundle) {
        // Swaps the current bundle without touching history and without refreshing the pager.
        mPageDatas[mPager.getCurrentItem()].setCurrentBundle(bundle);
    }

    @Override
    public void resetToFirstPage() {
        for(PageData pageData : mPageDatas) {
            pageData.clear();
        }
        initPageDatas();
        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Children call this to lock or allow swiping; the indicator is hidden while swiping is
     * locked.
     */
    private final SwipeControlViewPager.SwipeControl mSwipeControl =
            swipeable -> {
                mPager.setSwappable(swipeable);
                mIndicatorView.setVisibility(swipeable ? View.VISIBLE : View.GONE);
            };

}
