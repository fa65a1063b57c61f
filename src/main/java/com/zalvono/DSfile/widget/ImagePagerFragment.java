/*
 * Shows a list of images in a swipeable ViewPager with a title line, loading each page with Glide
 * and asking a loader for more items when the last page is reached. The list travels as Gson JSON
 * in a single SharedPreferences entry: newInstance() and setImageItems() write it and onCreate()
 * reads it back, while the start position goes in the arguments. Outside a two-panel layout the
 * host's swipe control is switched off from onCreate() until onDestroy(). Page changes update the
 * title, notify the selection listener and may trigger loadMore().
 */
package com.zalvono.DSfile.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvono.DSfile.CacheManager;
import com.zalvono.DSfile.PagelessLoader;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.util.CrashlyticsHelper;
import com.zalvono.lib.util.Utilities;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

public class ImagePagerFragment extends Fragment {
	/**
	 * One key serves every pager, so the most recent store wins for any instance created later.
	 */
	final private static String PREF_IMAGE_PAGER = "ImagePager";
	final private static String KEY_ITEMS = "ITEMS";
	final private static String KEY_POSITION = "POSITION";

	private ArrayList<PagerImageItem> mItems;
	private PagerAdapter mAdapter;
	private ViewPager mViewPager;
	private AppCompatActivity mActivity;
	private TextView mTitleTextView;
	private int mStartPos;
	private SwipeControlViewPager.SwipeControl mSwipeControl;
	private PagelessLoader<Void> mPagelessLoader;
	private OnImageSelectedListener mOnImageSelectedListener;
	private boolean mInTwoPanel;  // whether this fragment is shown in a two-panel layout

	public static ImagePagerFragment newInstance(ArrayList<PagerImageItem> items, int startPosition) {
		// The items are passed through SharedPreferences instead of the arguments Bundle
		storeItems(items);
		CrashlyticsHelper.log("ImagePagerFragment.newInstance, items:" + items.size());

		ImagePagerFragment fragment = new ImagePagerFragment();
		Bundle arg = new Bundle();
		// Only the start position travels in the Bundle.
		arg.putInt(KEY_POSITION, startPosition);
		fragment.setArguments(arg);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Set here because onAttach runs before onCreate, which reads it.
		mInTwoPanel = getResources().getBoolean(R.bool.ten_inch_screen);
		mActivity = (AppCompatActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arg = getArguments();

		// Read back the items stored by newInstance
		SharedPreferences pref = getContext().getSharedPreferences(PREF_IMAGE_PAGER, Context.MODE_PRIVATE);
		Type type = new TypeToken<ArrayList<PagerImageItem>>() {}.getType();
		// Gson rebuilds the list and each PagerImageItem's fields from the JSON written by
		// storeItems().
		mItems = new Gson().fromJson(pref.getString(KEY_ITEMS, ""), type);
		CrashlyticsHelper.log("ImagePagerFragment.onCreate, items:" + mItems.size());
		mStartPos = arg.getInt(KEY_POSITION);

		// The swipe control has to be set before onCreate for this to take effect; onDestroy turns
		// swiping back on.
		if(!mInTwoPanel && mSwipeControl != null) {
			mSwipeControl.setSwipeable(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.image_pager, container, false);
		mViewPager = view.findViewById(R.id.view_pager);
		mTitleTextView = view.findViewById(R.id.image_title);

		mAdapter = new ImagePagerAdapter();
		mViewPager.setAdapter(mAdapter);
		mViewPager.addOnPageChangeListener(new OnPageChangeListener());
		mViewPager.setCurrentItem(mStartPos);
		// The title is set directly, so the start page shows its title without depending on a
		// page-change callback.
		updateTitle(mStartPos);
		return view;
	}

	@Override
	public void onDestroy() {
		if (!mInTwoPanel && mSwipeControl != null) {
			mSwipeControl.setSwipeable(true);
		}
		super.onDestroy();
	}

	public void setSwapControl(SwipeControlViewPager.SwipeControl control) {
		mSwipeControl = control;
	}

	public void setOnImageSelectedListener(OnImageSelectedListener listener) {
		mOnImageSelectedListener = listener;
	}

	public void setPagelessLoader(PagelessLoader<Void> pagelessLoader) {
		mPagelessLoader = pagelessLoader;
	}

	/**
	 * Replaces the list and refreshes the pages if the view already exists.
	 */
	public void setImageItems(ArrayList<PagerImageItem> items) {
		mItems = items;
		// Stored as in newInstance, so a recreated pager reads the longer list.
		storeItems(items);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Uses the application context so static newInstance() can call it before any fragment is
	 * attached. apply() updates the in-memory preferences at once and writes to disk in the
	 * background, so a later onCreate() in the same process sees the new list.
	 */
	private static void storeItems(ArrayList<PagerImageItem> items) {
		SharedPreferences pref = App.getContext().getSharedPreferences(PREF_IMAGE_PAGER, Context.MODE_PRIVATE);
		pref.edit().putString(KEY_ITEMS, new Gson().toJson(items)).apply();
	}

	/**
	 * Selects the first item whose path equals uri; when nothing matches, the page is left
	 * unchanged.
	 */
	public void setSelectImage(String uri) {
		int index = -1;
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).getPath().equals(uri)) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			mViewPager.setCurrentItem(index);
		}
	}

	/**
	 * Out-of-range positions are ignored.
	 */
	public void setSelectItem(int pos) {
		if (pos >= 0 && pos < mItems.size()) {
			mViewPager.setCurrentItem(pos);
		}
	}

	public void loadMore() {
		if (mPagelessLoader != null) {
			try {
				mPagelessLoader.loadMore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clamps the position into range: -3 becomes 0, and 9 with five items becomes 4. An empty list
	 * is reported and the title is left as it is.
	 */
	private void updateTitle(int pos) {
		CrashlyticsHelper.log("ImagePagerFragment.updateTitle, items:" + mItems.size() + ", position:" + pos);
		if (mItems != null) {
			if (mItems.size() == 0) {
				CrashlyticsHelper.logException(new RuntimeException("ImagePagerFragment.updateTitle issue, size=0"));
				return;
			}
			if (pos < 0) {
				pos = 0;
			} else if (pos >= mItems.size()) {
				pos = mItems.size() - 1;
			}
			mTitleTextView.setText(mItems.get(pos).getTitle());
		}
	}

	/**
	 * Serialized with Gson into preferences, so its field names form the stored JSON.
	 */
	public static class PagerImageItem implements Serializable {
		final private String path;
		final private String uri;
		final private String smallUri;
		final private String title;
		final private long size;
        protected Date lastModifiedDate;

		public PagerImageItem(String path, String uri, String small_uri, String title, long size, Date lastModifiedDate) {
			this.path = path;
			this.uri = uri;
			this.smallUri = small_uri;
			this.title = title;
			this.size = size;
            this.lastModifiedDate = lastModifiedDate;
		}

		public String getPath() {
			return path;
		}
		public String getUri() {
			return uri;
		}
		public String getSmallUri() {
			return smallUri;
		}
		public String getTitle() {
			return title;
		}
		public long getSize() {
			return size;
		}

		public Date getLastModifiedDate() {
			return lastModifiedDate;
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {
		private final LayoutInflater mInflater ;

		public ImagePagerAdapter() {
			mInflater = mActivity.getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mItems != null ? mItems.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mInflater.inflate(R.layout.zooming_image, container, false);

			final PagerImageItem imageItem = mItems.get(position);

			final String dirPath = Utilities.getDirPath(imageItem.getPath());

			final PhotoView photoView = view.findViewById(R.id.ivt_photo);
			final Date lastModifiedDate = imageItem.getLastModifiedDate();

			final Date refreshDate = CacheManager.getInstance().getLastRefreshDate(dirPath);

			// The cache signature joins the file's modification date with the directory's last
			// refresh date. A change in either gives a new key, so Glide fetches the image again
			// instead of serving its disk copy. lastModifiedDate must be non-null for toString().
			RequestOptions overrideOptions = new RequestOptions()
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.signature(new ObjectKey(lastModifiedDate.toString() + refreshDate));

			Glide
					.with(mActivity)
					.load(imageItem.getUri())
					.apply(overrideOptions)
					.into(photoView);

			container.addView(view);
			return view;
		}
	}

	private class OnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			updateTitle(position);
			if (mOnImageSelectedListener != null) {
				mOnImageSelectedListener.onImageSelected(mItems.get(position), position);
			}
			// On the last page, more items are requested only when the loader reports that it
			// needs more.
			if (position == mItems.size() - 1 && mPagelessLoader != null && mPagelessLoader.isNeedLoadMore()) {
				try {
					loadMore();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public interface OnImageSelectedListener {
		void onImageSelected(PagerImageItem item, int position);
    }
}
