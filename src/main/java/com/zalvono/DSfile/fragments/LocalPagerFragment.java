/*
 * Shows a two-page swipeable pager in which page LOCAL browses the local folder and page PIN
 * browses pinned files, each backed by a PageData that holds a current browse bundle plus a stack
 * of earlier ones. When a child browser reports a folder click, the old bundle is pushed, the new
 * one becomes current, and notifyDataSetChanged makes the adapter rebuild every page from its
 * current bundle. popHistory and resetToFirstPage rewind that state the same way. On destroy the
 * page data and selected page go to MainActivity, so newInstance(pageDatas, currentPage) can bring
 * them back.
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

import com.zalvono.DSfile.BrowseHistory;
import com.zalvono.DSfile.EmptyImageFragment;
import com.zalvono.DSfile.LocalFileBrowserFragment;
import com.zalvono.DSfile.MainActivity;
import com.zalvono.DSfile.PageData;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.util.UDCHelper;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.widget.SwipeControlViewPager;
import com.zalvono.lib.util.Utilities;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class LocalPagerFragment extends Fragment implements BrowseHistory, MainActivity.Resetable, ViewPager.OnPageChangeListener{
	private static final String LOG_TAG = "LocalPagerFragment";
	
	private SwipeControlViewPager mPager;
	private PagerAdapter mPagerAdapter;
	private View mIndicatorView;
	private int numOfPages = 2;

	private static final String INIT_PAGE = "init_page";

	private static final int LOCAL = 0;
	private static final int PIN   = 1;

	private PageData[] mPageDatas;
	private int mCurrentPage;

	/**
	 * Handed to every child browser so it can lock paging; the indicator is shown only while
	 * swiping is allowed.
	 */
	private SwipeControlViewPager.SwipeControl mSwipeControl = new SwipeControlViewPager.SwipeControl(){
		@Override
		public void setSwipeable(boolean swipeable) {
			mPager.setSwappable(swipeable);
			if(swipeable) {
				mIndicatorView.setVisibility(View.VISIBLE);
			} else {
				mIndicatorView.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Records the navigation on the LOCAL page's history, then refreshes the adapter so getItem
	 * creates a browser for the new current bundle.
	 */
	private AbsResourceFragment.ItemClickListener mLocalFolderClickListener = new AbsResourceFragment.ItemClickListener() {
		@Override
		public void onItemClicked(Bundle bundle) {
			updateBundle(LOCAL, bundle);
			mPagerAdapter.notifyDataSetChanged();
		}
	};

	private AbsResourceFragment.ItemClickListener mPinFolderClickListener = new AbsResourceFragment.ItemClickListener() {
		@Override
		public void onItemClicked(Bundle bundle) {
			updateBundle(PIN, bundle);
			mPagerAdapter.notifyDataSetChanged();
		}
	};

	public static LocalPagerFragment newInstance() {
    	LocalPagerFragment f = new LocalPagerFragment();
        Bundle args = new Bundle();
        args.putInt(INIT_PAGE, 0);
        f.setArguments(args);
        return f;
    }
	
	/**
	 * Used to restore earlier page data; onCreate keeps a supplied array instead of building empty
	 * ones.
	 */
	public static LocalPagerFragment newInstance(PageData[] pageDatas, int currentPage) {
    	LocalPagerFragment f = new LocalPagerFragment();
    	f.setPagerFragmentPageDatas(pageDatas);
        Bundle args = new Bundle();
        args.putInt(INIT_PAGE, currentPage);
        f.setArguments(args);
        return f;
    }
	
	private void setPagerFragmentPageDatas(PageData[] pageDatas) {
		mPageDatas = pageDatas;
	}
	
	public LocalPagerFragment() {}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		numOfPages = 2;
		
		// getItem indexes mPageDatas by pager position, so the array must have at least numOfPages
		// entries.
		if (mPageDatas == null) {
			mPageDatas = new PageData[numOfPages];
	        for (int i = 0; i < mPageDatas.length; i++) {
	        	mPageDatas[i] = new PageData();
	        }
		}
		
		// Runs before the view exists so mCurrentPage is set for the setCurrentItem call in
		// onViewCreated; it also records a page view.
		onPageSelected(getArguments().getInt(INIT_PAGE));
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragmnet_pager, container, false);
    	return rootView;
    }
	
	@Override
	public void onDestroy() { 
		FragmentActivity parent = getActivity();
		if(parent != null && parent instanceof MainActivity) {
			((MainActivity)parent).setLocalPagerFragmentPageDatas(mPageDatas, mCurrentPage);
		}
		
		super.onDestroy();
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        mIndicatorView = view.findViewById(R.id.indicator);
		mPager = (SwipeControlViewPager)view.findViewById(R.id.pager);
		mPagerAdapter = new PagerAdapter(getChildFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.addOnPageChangeListener(this);
		
		((PageIndicator)mIndicatorView).setViewPager(mPager);
		
		// Restores the page chosen in onCreate, either 0 or the currentPage passed to newInstance.
		mPager.setCurrentItem(mCurrentPage);
	}
	
	public void onActivityCreated (Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    if (getActivity() != null)
	    	getActivity().supportInvalidateOptionsMenu();
	}


	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The pages live in the child fragment manager, so results reach them only through this
		// forwarding; null entries are skipped.
		List<Fragment> fragmentList = getChildFragmentManager().getFragments();
		if (fragmentList != null) {
			for (Fragment fragment : fragmentList) {
				if (fragment != null)
					fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	private class PagerAdapter extends FragmentStatePagerAdapter {
		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			AbsBasicFragment fragment = null;
			// A bundle without "browse_path" means the page has not navigated yet, so a root
			// bundle is built instead of reusing the current one.
			ArrayList<String> browsePath = mPageDatas[position].getCurrentBundle().getStringArrayList("browse_path");
			switch (position) {
			case LOCAL:
				if(browsePath != null) {
					fragment = getLocalResourceListFragment(position);
				} else {
					Bundle bundle = new Bundle();
					String localFolder = Utils.getLocalFolder(getActivity());
					bundle.putString("browse_mode", AbsBasicFragment.BrowseMode.BROWSE.name());
					bundle.putStringArrayList("browse_path", Utilities.getPathHierarchy(localFolder));
					bundle.putString("browse_title", Utilities.getLastName(localFolder));
					fragment = LocalFileBrowserFragment.newInstance(mLocalFolderClickListener, mSwipeControl, bundle);
				}
				break;
			case PIN:
				if(browsePath != null){
					fragment = getPinListFragment(position, false);
				} else {
					Bundle bundle = new Bundle();
					ArrayList<String> paths = new ArrayList<String>();
					// The pin page's root path is this single marker entry rather than a folder
					// hierarchy.
					paths.add("[__PIN__]");
					bundle.putString("browse_mode", AbsBasicFragment.BrowseMode.BROWSE.name());
					bundle.putStringArrayList("browse_path", paths);
					bundle.putBoolean("show_two_panel", false);
					bundle.putString("browse_title", getString(R.string.pin_files_title));
					fragment = PinFileBrowserFragment.newInstance(mPinFolderClickListener, mSwipeControl, bundle);
				}
				break;
			default:
				return new EmptyImageFragment();
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return numOfPages;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			CharSequence title = null;
			switch (position) {
			case LOCAL:
				title = getString(R.string.local_files_title);
				break;
			case PIN:
				title = getString(R.string.pin_files_title);
				break;
			}
			return title;
		}

		@Override
		public int getItemPosition(Object object) {
	      // Returning POSITION_NONE makes every notifyDataSetChanged destroy and recreate all
	      // pages, which is how navigation and history changes become visible.
	      return POSITION_NONE;
		}
	}

	/**
	 * Moves the scroll state of the list being left from the clicked bundle onto the outgoing
	 * bundle before pushing it. For example, a click bundle carrying browse_position 12 and
	 * browse_top -30 leaves the old current bundle with 12 and -30 on the stack, and the new
	 * current bundle holds neither key, so it reads as 0.
	 */
	private void updateBundle(int index, Bundle bundle) {
		int position = bundle.getInt("browse_position", 0);
		int top = bundle.getInt("browse_top", 0);
		bundle.remove("browse_position");
		bundle.remove("browse_top");
		mPageDatas[index].getCurrentBundle().putInt("browse_position", position);
		mPageDatas[index].getCurrentBundle().putInt("browse_top", top);
		mPageDatas[index].push(mPageDatas[index].getCurrentBundle());
    	mPageDatas[index].setCurrentBundle(bundle);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		switch (position) {
		case LOCAL:
            UDCHelper.recordViewPage("local_file");
			break;
		case PIN:
            UDCHelper.recordViewPage("pin_file");
			break;
		default:
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private AbsBasicFragment getLocalResourceListFragment(int index) {
		return LocalFileBrowserFragment.newInstance(mLocalFolderClickListener, mSwipeControl, mPageDatas[index].getCurrentBundle());
	}

	private AbsBasicFragment getPinListFragment(int index, boolean showAvailableSpace) {
		Bundle bundle = mPageDatas[index].getCurrentBundle();
		// Forces single-panel mode on the restored bundle as well, matching the root bundle built
		// in getItem.
		bundle.putBoolean("show_two_panel", false);
		return PinFileBrowserFragment.newInstance(mPinFolderClickListener, mSwipeControl, bundle);
	}
	
	//implements BrowseHistory
	@Override
	public void addToHistory(Bundle bundle) {
		int currentPage = mPager.getCurrentItem();
		mPageDatas[currentPage].push(bundle);
		
	}

	@Override
	public boolean popHistory() {
		boolean popped = false;
		int currentPage = mPager.getCurrentItem();
		Bundle bundle = mPageDatas[currentPage].pop();
		if(bundle != null) {
			mPageDatas[currentPage].setCurrentBundle(bundle);
			mPagerAdapter.notifyDataSetChanged();
			popped = true;
		}
		return popped;
	}

	@Override
	public void resetToFirstPage() {
		for(PageData pageData : mPageDatas) 
			pageData.clear();
		
		mPagerAdapter.notifyDataSetChanged();
	}

}
