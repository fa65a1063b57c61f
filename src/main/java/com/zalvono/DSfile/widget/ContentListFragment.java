/*
 * Shows a list of BaseItem entries in a RecyclerView that switches between a linear list with
 * dividers and a responsive grid where header rows span every column, and shows an empty-text view
 * instead when the adapter holds no items. The host supplies the ItemRListAdapter, the
 * OnItemClickAction callbacks and, optionally, a PagelessLoader. Row clicks from the adapter go
 * through onListItemClick, which toggles marks in edit mode and otherwise forwards to the host.
 * Scrolling down to the end calls loadMore, which fetches the next batch on an AsyncTask and
 * offers a trust-and-retry prompt on certificate errors. The mIsLoading and mIsEditing flags gate
 * that paging, and updateVisibility is where view mode, layout manager, decorations and empty
 * state are applied together.
 */
package com.zalvono.DSfile.widget;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvono.DSfile.PagelessLoader;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.activities.CertificateManageActivity;
import com.zalvono.DSfile.adapters.AdvancedItemAdapter;
import com.zalvono.DSfile.adapters.StickyHeaderDecoration;
import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.item.ResponsiveGridLayoutManager;
import com.zalvono.DSfile.util.UDCHelper;
import com.zalvono.sylibx.sycertificatemanager.util.AbstractCertificateUtil;
import com.zalvono.sylibx.sycertificatemanager.util.CertificateUtil;

import java.util.List;

public class ContentListFragment extends Fragment {

	private ResponsiveGridLayoutManager mGridLayoutManager;
	private LinearLayoutManager mLinearLayoutManager;
	private StickyHeaderDecoration mHeaderDecorator;
	protected SynoFastScroller mFastScroller;
	private DividerItemDecoration mDividerDecorator;

	private TextView mEmptyView;
	private RecyclerView mItemView;
	private String mEmptyText;
	private ItemRListAdapter mItemAdapter;
	private boolean mIsEditing = false;
	private boolean mIsCheckable = false;
	private ViewMode mViewMode = ViewMode.LIST;
	private AppCompatActivity mActivity;
	private PagelessLoader<List<? extends BaseItem>> mPagelessLoader;
	private boolean mIsLoading = false;
	protected SwipeRefreshLayout mSwipeRefreshLayout;

	public static enum ViewMode {
		LIST, GRID
	};

	private OnItemClickAction mOnItemClickAction = null;
	private OnFragmentViewCreated mOnFragmentViewCreated = null;

	public interface OnFragmentViewCreated {
		void action();
	}

	public interface OnItemClickAction {
		void action(BaseItem fileinfo, int position);

		void longClick(BaseItem fileinfo, int position);

		void checked(BaseItem fileinfo, int position);

		void onMenuClick(View v, BaseItem fileinfo);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// loadMore calls setSupportProgressBarIndeterminateVisibility on mActivity, so any other
		// host is rejected here at attach time rather than failing later.
		if(activity instanceof AppCompatActivity){
			mActivity = (AppCompatActivity) activity;
		} else {
			throw new IllegalStateException("Must attach to AppCompatActivity");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.content_list, container, false);

		mEmptyView = view.findViewById(R.id.empty);
		mItemView = view.findViewById(R.id.content_itemView);
		mFastScroller = view.findViewById(R.id.fast_scroller);
		mLinearLayoutManager = new LinearLayoutManager(getContext());
		// The grid starts with one span, and the lookup below reads getSpanCount at layout time,
		// so headers follow whatever count the manager holds then.
		mGridLayoutManager = new ResponsiveGridLayoutManager(getContext(), 1);
		mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// A header fills the whole row: with 4 spans it returns 4 while an ordinary item
				// returns 1, so each header sits alone on its row. This lookup needs mItemAdapter
				// set before the grid lays out.
				if(mItemAdapter.isHeaderItem(position)) {
					return mGridLayoutManager.getSpanCount();
				}
				return 1;
		    }
		});
		mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
		// The decorator is built with whatever adapter is current; setItemAdapter and
		// updateVisibility re-point it with setAdapter when the adapter arrives or changes.
		mHeaderDecorator = new StickyHeaderDecoration(mItemAdapter);
		mDividerDecorator = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);

		// Text given to setEmptyViewText before the view existed is applied here.
		if (mEmptyText != null)
			mEmptyView.setText(mEmptyText);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mItemView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Only a downward or zero scroll can start paging; upward scrolls are ignored.
				if (dy >= 0) {
					final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
					int totalItemCount = layoutManager.getItemCount();
					// Both managers this fragment uses are LinearLayoutManager instances, since
					// the grid extends it, so the cast holds.
					int lastVisibleItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
					int visibleItemCount = layoutManager.getChildCount();

					// Example: 50 items, first visible position 42, 8 children attached gives 42 +
					// 8 = 50 >= 50, so loadMore runs, provided the loader wants more, no load is
					// in flight and edit mode is off.
					if ((visibleItemCount + lastVisibleItem >= totalItemCount) && (mPagelessLoader != null) && mPagelessLoader.isNeedLoadMore() && !mIsLoading && !mIsEditing) {
						loadMore();
					}
				}
			}
		});

		if (mItemAdapter != null) {
			// The sticky header decoration goes in at index 0, ahead of the divider decoration
			// that updateVisibility adds. If the adapter is set only later, setItemAdapter
			// attaches it instead.
			mItemView.addItemDecoration(mHeaderDecorator, 0);
			mItemView.setAdapter(mItemAdapter);
		}

		// use fastscroller interface
		mFastScroller.setViewsToUse(R.layout.library_fast_scroller_layout, R.id.fast_scroller_bubble, R.id.fast_scroller_handle);
		mFastScroller.setRecyclerView(mItemView);

		// Nothing is shown until this first call gives the RecyclerView a layout manager; the host
		// callback runs only after that, so it sees a usable list.
		updateVisibility();
		if (mOnFragmentViewCreated != null) {
			mOnFragmentViewCreated.action();
		}
	}

	/**
	 * Enable or disable swipe to refresh
	 */
	public void setSwipeRefreshEnable(boolean isEnable) {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setEnabled(isEnable);
			// Also stops any spinner in progress, so turning swipe off mid-refresh does not leave
			// it spinning.
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * For providing action be triggered when swiped action detected
	 */
	public void setRefreshCallback(SwipeRefreshLayout.OnRefreshListener refreshAction) {
		// Before onCreateView has run the layout is null and the listener is silently dropped, so
		// call this after the view exists.
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setOnRefreshListener(refreshAction);
		}
	}

	/**
	 * Use to set section is shown or not.
	 */
	public void setUseSection(boolean isUse) {
		mItemAdapter.setUseSection(isUse);
		// Rebinds every row so section headers appear or disappear at once; requires an adapter to
		// be set.
		mItemAdapter.notifyDataSetChanged();
	}

	public void setViewMode(ViewMode mode) {
		// The mode is stored first, so a call made before the view exists still takes effect when
		// onViewCreated calls updateVisibility.
		mViewMode = mode;
		updateVisibility();
	}

	public void setEmptyViewText(String str) {
		mEmptyText = str;
		if (mEmptyView != null) {
			mEmptyView.setText(str);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mItemView != null) {
			final ViewTreeObserver observer = mItemView.getViewTreeObserver();
			// Reapplying is deferred until the layout pass that follows the configuration change;
			// the listener removes itself, so it runs once per change.
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					observer.removeOnGlobalLayoutListener(this);
					updateVisibility();
				}
			});
		}
	}

	/**
	 * Applies mViewMode to the RecyclerView: picks the manager, sets decorations, keeps the scroll
	 * position, reattaches the adapter and toggles the empty view. It is a no-op until the view
	 * exists.
	 */
	private void updateVisibility() {
		RecyclerView.LayoutManager layoutManager = null;
		if (mViewMode == ViewMode.LIST) {
			layoutManager = mLinearLayoutManager;
		} else {
			layoutManager = mGridLayoutManager;
		}

		if (mItemView != null) {
			// The divider is always removed first and re-added only in LIST mode, so repeated
			// calls never stack duplicate dividers and the grid never shows them.
			mItemView.removeItemDecoration(mDividerDecorator);

			if (mViewMode == ViewMode.LIST) {
				mItemView.addItemDecoration(mDividerDecorator);
			}
			
			LinearLayoutManager previousLayoutManager = ((LinearLayoutManager) mItemView.getLayoutManager());
			// Carries the first visible position across a manager swap, clamped to 0 when there is
			// no previous manager or it reports 0 or NO_POSITION (-1); a list scrolled to item 37
			// opens the grid at item 37.
			int firstVisibleItemPos = previousLayoutManager != null && previousLayoutManager.findFirstVisibleItemPosition() > 0 ? previousLayoutManager.findFirstVisibleItemPosition() : 0;
			
			if (layoutManager != null) {
				// Scrolling is only applied on an actual swap; when the manager is unchanged it
				// keeps its own scroll state.
				if (previousLayoutManager != layoutManager)
					layoutManager.scrollToPosition(firstVisibleItemPos);

				mItemView.setLayoutManager(layoutManager);
			}
			
			if (mItemAdapter != null) {
				// The adapter learns the new mode and is reattached, which makes the RecyclerView
				// rebuild its rows for the new item layout.
				mItemAdapter.setViewType(mViewMode);
				mItemView.setAdapter(mItemAdapter);
				mHeaderDecorator.setAdapter(mItemAdapter);
			}

			if (mEmptyView != null) {
				// The empty view shows only when an adapter exists and holds zero items; with no
				// adapter at all, the list stays visible.
				if ((mItemAdapter != null) && (mItemAdapter.getItemCount() == 0)) {
					mEmptyView.setVisibility(View.VISIBLE);
					mItemView.setVisibility(View.GONE);
				} else {
					mEmptyView.setVisibility(View.GONE);
					mItemView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Forwards the menu button and checkbox taps from adapter rows to the host; the menu call
	 * passes the view first and the item second.
	 */
	private final ItemRListAdapter.MenuClickListener mMenuClickListener = new ItemRListAdapter.MenuClickListener() {
		@Override
		public void onMenuClick(BaseItem fileinfo, View view) {
			mOnItemClickAction.onMenuClick(view, fileinfo);
		}

		@Override
		public void onCheckBoxClick(BaseItem fileinfo, int pos) {
			mOnItemClickAction.checked(fileinfo, pos);
		}
	};

	public void setItemAdapter(final ItemRListAdapter adapter) {
		mItemAdapter = adapter;
		// Row taps are routed through this fragment's handlers so edit-mode marking is applied
		// before the host hears of the click.
		mItemAdapter.setOnItemClickListener(new ItemRListAdapter.OnItemClickListener() {

			@Override
			public boolean onItemLongClick(View view, int position) {
				// The id argument is passed as 0; onListItemLongClick does not read it.
				onListItemLongClick(position, 0);
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}

			@Override
			public void onItemClick(View view, int position) {
				onListItemClick(position);
			}
		});
		mItemAdapter.setOnMenuClickListener(mMenuClickListener);

		// If the view already exists, the adapter is attached now; otherwise onViewCreated
		// attaches it.
		if (mItemView != null) {
			mHeaderDecorator.setAdapter(mItemAdapter);
			mItemView.setAdapter(mItemAdapter);
		}
	}

	public ItemRListAdapter getItemAdapter() {
		return mItemAdapter;
	}

	public void setEditMode(boolean isEnable) {
		// Entering or leaving edit mode clears every mark first and turns swipe refresh off while
		// editing; the scroll listener also skips paging while mIsEditing is set.
		mIsEditing = isEnable;
		
		markall(false);
		mItemAdapter.setCanMarkAdapter(mIsEditing);
		setSwipeRefreshEnable(!isEnable);
	}
	
	public void setAdapterMenuVisible(boolean isVisible) {
		mItemAdapter.setMenuButtonVisible(isVisible);
	}

	public void setCheckable(boolean isCheck) {
		// setItemChecked and setItemCheckedById do nothing while this is false, and
		// setItemCheckedById then returns -1.
		mIsCheckable = isCheck;
	}

	public void markall(boolean bMark) {
		// set the marked status of all items
		mItemAdapter.markAllItem(bMark);
		// Rebinds every row so the new mark state is drawn.
		mItemAdapter.notifyDataSetChanged();
	}

	/**
	 * Number of items that can be marked
	 */
	public int getMarkableItemCount() {
		return mItemAdapter.getCanMarkItemCount();
	}

	public int getMarkedItemCount() {
		return mItemAdapter.getMarkedItemCount();
	}

	public int getItemCount() {
		return mItemAdapter != null ? mItemAdapter.getItemCount() : 0;
	}

	public List<? extends BaseItem> getListItems() {
		return mItemAdapter != null ? mItemAdapter.getItems() : null;
	}

	public BaseItem[] getMarkedItems() {
		// Nothing marked returns an empty array without asking the adapter for its marked items.
		if (getMarkedItemCount() == 0) {
			return new BaseItem[0];
		}

		return mItemAdapter.getMarkedItems();
	}

	public void setSelectionFromTop(int firstVisibleItem, int top) {
		if (mItemView != null) {
			LinearLayoutManager manager = (LinearLayoutManager) mItemView.getLayoutManager();
			if (manager != null) {
				// top is a pixel offset from the list's top edge; pairing it with
				// getFirstVisiblePosition and getFirstVisibleTop lets a caller save and restore
				// the exact scroll.
				manager.scrollToPositionWithOffset(firstVisibleItem, top);
			}
		}
	}

	public int getFirstVisiblePosition() {
		if (mItemView != null) {
			LinearLayoutManager manager = (LinearLayoutManager) mItemView.getLayoutManager();
			if (manager != null) {
				// This can be NO_POSITION (-1) when no rows are laid out.
				return manager.findFirstVisibleItemPosition();
			}
		}

		return 0;
	}

	public int getFirstVisibleTop() {
		View firstVisibleItem = null;
		if (mItemView != null) {
			RecyclerView.LayoutManager manager = mItemView.getLayoutManager();
			if (manager != null) {
				firstVisibleItem = manager.findViewByPosition(getFirstVisiblePosition());
			}
		}

		// findViewByPosition returns null for -1 or for an off-screen row, which gives 0 here.
		return firstVisibleItem == null ? 0 : firstVisibleItem.getTop();
	}

	public void onListItemLongClick(int position, long id) {
		// Long clicks skip edit-mode handling and go straight to the host, if one is set.
		BaseItem item = mItemAdapter.getItem(position);
		if (mOnItemClickAction != null) {
			mOnItemClickAction.longClick(item, position);
		}
	}

	public void onListItemClick(int position) {
		// Items are cast to AdvancedItem, so the adapter must hold only that type for taps to
		// work.
		AdvancedItem item = (AdvancedItem) mItemAdapter.getItem(position);

		if (mIsEditing) {
			// In edit mode a markable item that cannot be entered toggles its mark and reports
			// checked; any other item still goes to action.
			if (item.getCanMark() && !item.getCanEnter()) {
				mItemAdapter.setItemMarked(position, !item.isMarked());
				mItemAdapter.notifyDataSetChanged();

				if (mOnItemClickAction != null) {
					mOnItemClickAction.checked(item, position);
				}
			} else {
				if (mOnItemClickAction != null) {
					mOnItemClickAction.action(item, position);
				}
			}
		} else {
			if (mOnItemClickAction != null) {
				// Outside edit mode the open is recorded with UDCHelper before the host acts; with
				// no action set, nothing is recorded.
				UDCHelper.recordOpenFile(item);
				mOnItemClickAction.action(item, position);
			}
		}
	}

	public void setItemChecked(int position, boolean isChecked) {
		if (mIsCheckable) {
			// Out-of-range positions are ignored; valid ones are marked and scrolled into view
			// without a data-set notify.
			if ((position >= 0) && (position < getItemCount())) {
				mItemAdapter.setItemMarked(position, isChecked);

				RecyclerView.LayoutManager manager = mItemView.getLayoutManager();
				if (manager != null) {
					manager.scrollToPosition(position);
				}
			}
		}
	}

	public int setItemCheckedById(String id, boolean isChecked) {
		if (mIsCheckable) {
			// Returns the marked position, or -1 when the fragment is not checkable or the id is
			// not found.
			int position = mItemAdapter.getPositionById(id);
			if (position >= 0) {
				mItemAdapter.setItemMarked(position, isChecked);
				return position;
			}
		}

		return -1;
	}

	public int getItemIndexById(String id) {
		return mItemAdapter != null ? mItemAdapter.getPositionById(id) : -1;
	}

	/**
	 * Use to be informed for updating whole data set change.
	 * If it's AdvancedItemAdapter, we need to make sure mShowingItems also is updated.
	 */
	public void notifyDataSetChanged() {
		if (mItemAdapter != null) {
			if (mItemAdapter instanceof AdvancedItemAdapter) {
				((AdvancedItemAdapter) mItemAdapter).syncShowingItems();
			}

			mItemAdapter.notifyDataSetChanged();
		}
	}

	public void setOnItemClickAction(OnItemClickAction action) {
		mOnItemClickAction = action;
	}

	public void setOnFragmentViewCreated(OnFragmentViewCreated action) {
		mOnFragmentViewCreated = action;
	}

	public void setPagelessLoader(PagelessLoader<List<? extends BaseItem>> loader) {
		mPagelessLoader = loader;
	}

	private void loadMore() {
		// The flag is set before the background work starts, so the scroll listener cannot start a
		// second load meanwhile.
		mIsLoading = true;
		mActivity.setSupportProgressBarIndeterminateVisibility(true);
		Toast.makeText(mActivity, R.string.loading, Toast.LENGTH_SHORT).show();

		new AsyncTask<Void, Void, List<? extends BaseItem>>() {
			private Exception exception = null;

			@Override
			protected List<? extends BaseItem> doInBackground(Void... params) {
				try {
					// Any failure is caught and stored, and null is returned, so the main-thread
					// callback can tell a failure from a result.
					return mPagelessLoader.loadMore();
				} catch (Exception e) {
					e.printStackTrace();
					exception = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<? extends BaseItem> result) {
				// The flag is cleared first, so a later scroll can page again even after a
				// failure.
				mIsLoading = false;
				mActivity.setSupportProgressBarIndeterminateVisibility(false);
				// A result reaches the list only when the adapter is an AdvancedItemAdapter; in
				// every other case, including a null result, only a stored exception leads to any
				// action.
				if (result != null && mItemAdapter != null && mItemAdapter instanceof AdvancedItemAdapter) {
					mItemAdapter.setItems(result);
					((AdvancedItemAdapter) mItemAdapter).syncShowingItems();
					mItemAdapter.notifyDataSetChanged();
				} else {
					if (exception != null) {
						// Trusting the certificate runs loadMore again, which sets mIsLoading and
						// starts a new task.
						handleCertificateException(exception, () -> loadMore());
					}
				}
			}
		}.execute();
	}

	/**
	 * Passes the error and this activity to the certificate helper along with the certificate
	 * management screen; trust runs the retry, while unTrust does nothing, so that load simply
	 * ends.
	 */
	protected void handleCertificateException(Exception e, Runnable runnable) {
		CertificateUtil.INSTANCE.handleCertificateError(e, getActivity(), new AbstractCertificateUtil.CallBack() {
			@Override
			public void trust() {
				runnable.run();
			}

			@Override
			public void unTrust() {

			}
		}, CertificateManageActivity.class);
	}
}
