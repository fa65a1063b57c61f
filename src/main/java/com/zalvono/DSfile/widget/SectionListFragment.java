/*
 * Hosts a SectionListView in a fragment, building the view tree in code and wiring it up lazily.
 * onCreateView creates a FrameLayout that holds a centered empty-state TextView under the list.
 * ensureList, first run from onActivityCreated, finds those views and applies the stored padding,
 * collapsability and click listeners, then binds any adapter set earlier. Setters keep their
 * values in fields so they work before and after the view exists, and they reapply the values at
 * once when mList is present. Section lookups and edits go through the SectionListAdapter,
 * position queries go to the list view, and onDestroyView drops the list so a new view is set up
 * again.
 */
package com.zalvono.DSfile.widget;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.LayoutParams;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvono.DSfile.item.BaseItem;

import java.util.List;

public class SectionListFragment extends Fragment implements
        OnGroupCollapseListener, OnGroupExpandListener {

    /**
     * Caller-supplied match test used by getItemByComparer, so an item can be picked without
     * knowing its type.
     */
    public interface ObjectComparer {
        boolean equalTo(Object object);
    }

    /**
     * View id given to the built-in empty-state TextView so ensureList can find it again.
     */
    static final int INTERNAL_EMPTY_ID = 0x00ff0001;

    public static SectionListFragment newInstance() {
        return new SectionListFragment();
    }

    private SectionListAdapter mAdapter = null;
    private SectionListView mList = null;
    private View mEmptyView = null;
    private TextView mStandardEmptyView = null;
    private View mListContainer = null;
    private boolean mSetEmptyText = false;
    private boolean mListShown = false;
    /**
     * Stored so it can be applied whenever the list is found or gets an adapter.
     */
    private boolean mCollapsable = true;

    /**
     * Padding is kept in these fields until the list exists; ensureList applies it.
     */
    private int mLeft = 0;
    private int mTop = 0;
    private int mRight = 0;
    private int mBottom = 0;

    private OnChildClickListener mOnChildClickListener = null;
    private OnItemClickListener mOnItemClickListener = null;
    private OnItemLongClickListener mOnItemLongClickListener = null;

    private OnScrollListener mScrollListener = null;

    /**
     * This listener is read only in onCreateView, so it must be set before the view is created to
     * take effect.
     */
    public void setScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    private final Handler mHandler = new Handler();

    /**
     * Posted from ensureList so that focus is offered later on the handler's thread. onDestroyView
     * removes it because it dereferences mList, which becomes null there.
     */
    private final Runnable mRequestFocus = new Runnable() {
        public void run() {
            mList.focusableViewAvailable(mList);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // An empty-state TextView is added first and the list on top of it; both fill the frame.
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setBackgroundColor(Color.WHITE);

        TextView emptyView = new TextView(getActivity());
        emptyView.setId(INTERNAL_EMPTY_ID);
        emptyView.setGravity(Gravity.CENTER);
        frameLayout.addView(emptyView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        SectionListView listView = new SectionListView(getActivity());
        listView.setId(android.R.id.list);
        listView.setDrawSelectorOnTop(false);
        listView.setOnScrollListener(mScrollListener);
        frameLayout.addView(listView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LayoutParams lp = new LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(lp);

        return frameLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here, after onCreateView, so the list is ready once the activity
        // exists.
        ensureList();
    }

    @Override
    public void onDestroyView() {
        mHandler.removeCallbacks(mRequestFocus);
        // Clearing mList makes the next ensureList bind to the new view. mSetEmptyText is reset
        // because the empty-view binding belonged to the old list.
        mList = null;
        mSetEmptyText = false;
        super.onDestroyView();
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public void setListAdapter(SectionListAdapter adapter) {
        // Read before the assignment: when ensureList binds an adapter that was set earlier, this
        // is true, so the list is not shown a second time from here.
        boolean hadAdapter = mAdapter != null;
        mAdapter = adapter;
        if (mList != null) {
            mList.setAdapter(adapter);
            mList.setCollapsable(mCollapsable);
            bindClickListener();
            // Shows the list only for the first adapter while it is hidden, and animates only if
            // the view is attached to a window. For example, ensureList with no adapter hides the
            // list; a later first setListAdapter finds mListShown and hadAdapter both false and
            // shows it.
            if (!mListShown && !hadAdapter) {
                setListShown(true, getView().getWindowToken() != null);
            }
            // Every group starts expanded whenever an adapter is bound.
            mList.expandAll();
        }
    }

    public void setSelection(int position) {
        // ensureList throws IllegalStateException while there is no view yet, so these accessors
        // need onCreateView to have run.
        ensureList();
        mList.setSelection(position);
    }

    public long getSelectedPosition() {
        ensureList();
        return mList.getSelectedPosition();
    }

    public long getSelectedId() {
        ensureList();
        return mList.getSelectedId();
    }

    public void setEmptyText(CharSequence text) {
        ensureList();
        if (mStandardEmptyView == null) {
            throw new IllegalStateException(
                    "Can't be used with a custom content view");
        }
        mStandardEmptyView.setText(text);
        // The empty view is attached once per view lifetime; later calls only change its text.
        if (!mSetEmptyText) {
            // Make sure we are in empty state mode
            mList.setEmptyView(mStandardEmptyView);
            mSetEmptyText = true;
        }
    }

    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    private void setListShown(boolean shown, boolean animate) {
        ensureList();
        // A call with the current state does nothing, so no animation is restarted.
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        if (shown) {
            if (animate) {
                // mListContainer is the view with id android.R.id.list, which in the layout from
                // onCreateView is the list itself, so this fades the list in or out.
                mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            }
            mListContainer.setVisibility(View.GONE);
        }
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
        // Applied at once when the list exists; otherwise ensureList applies the stored values.
        if (mList != null) {
            mList.setPadding(left, top, right, bottom);
        }
    }

    public SectionListAdapter getSectionListAdapter() {
        return mAdapter;
    }

    private void ensureList() {
        // Setup runs once per view; later calls return here.
        if (mList != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        // A root that is itself a SectionListView is used directly with the stored padding and
        // collapsability, and no empty view is looked up.
        if (root instanceof SectionListView) {
            mList = (SectionListView) root;
            mList.setPadding(mLeft, mTop, mRight, mBottom);
            mList.setCollapsable(mCollapsable);
        } else {
            mStandardEmptyView = root
                    .findViewById(INTERNAL_EMPTY_ID);
            // android.R.id.empty is only looked up when the built-in empty view is absent.
            if (mStandardEmptyView == null) {
                mEmptyView = root.findViewById(android.R.id.empty);
            }
            mListContainer = root.findViewById(android.R.id.list);
            View rawListView = root.findViewById(android.R.id.list);
            // A missing list and a list of the wrong class fail with different messages.
            if (!(rawListView instanceof SectionListView)) {
                if (rawListView == null) {
                    throw new RuntimeException(
                            "Your content must have a ExpandableListView whose id attribute is "
                                    + "'android.R.id.list'");
                }
                throw new RuntimeException(
                        "Content has view with id attribute 'android.R.id.list' "
                                + "that is not a ExpandableListView class");
            }
            mList = (SectionListView) rawListView;
            mList.setPadding(mLeft, mTop, mRight, mBottom);
            mList.setCollapsable(mCollapsable);
            if (mEmptyView != null) {
                mList.setEmptyView(mEmptyView);
            }
        }
        // Marked shown first so that the hiding call below takes effect, since setListShown
        // ignores a call when the state is already the same.
        mListShown = true;
        mList.setOnItemClickListener(mOnItemClickListener);
        mList.setOnChildClickListener(mOnChildClickListener);
        // Removes the expand/collapse arrow; the one-argument SectionListView constructor used by
        // onCreateView does not do this.
        mList.setGroupIndicator(null);

        if (mAdapter != null) {
            // An adapter set before the view existed is bound now, which also expands all groups
            // and binds the long-click listener.
            setListAdapter(mAdapter);
        } else {
            // We are starting without an adapter, so assume we won't
            // have our data right away and start with the list hidden.
            setListShown(false, false);
        }
        mHandler.post(mRequestFocus);
    }

    public Object getItemAtPosition(int position) {
        if (mList != null) {
            // SectionListView returns null for header rows.
            return mList.getItemAtPosition(position);
        } else {
            return null;
        }
    }

    /**
     * Scans the section named listId in order and returns the first non-null item the comparer
     * accepts. A missing adapter, comparer or section, or no match, gives null.
     */
    public Object getItemByComparer(String listId, ObjectComparer comparer) {
        if (mAdapter == null || comparer == null) {
            return null;
        }

        ItemListAdapter itemListAdapter = mAdapter.getGroupById(listId);
        if (itemListAdapter == null) {
            return null;
        }

        int count = itemListAdapter.getCount();
        for (int i = 0; i < count; i++) {
            Object object = itemListAdapter.getItem(i);
            if (object != null && comparer.equalTo(object)) {
                return object;
            }
        }

        return null;
    }

    public int getGroupIndexById(String id) {
        if (mAdapter != null) {
            // Gives -1 when there is no adapter, the same value getPosition gives for an unknown
            // id.
            return mAdapter.getGroupIndexById(id);
        }
        return -1;
    }

    public Object getChild(int groupPosition, int childPosition) {
        if (mAdapter != null) {
            return mAdapter.getChild(groupPosition, childPosition);
        } else {
            return null;
        }
    }

    public int getGroupIndexByPosition(int position) {
        if (mList != null) {
            return mList.getGroupIndexByPosition(position);
        }
        return -1;
    }

    public int getPositionInGroup(int position) {
        if (mList != null) {
            return mList.getPositionInGroup(position);
        }
        return -1;
    }

    public Object removeChild(int groupPosition, int childPosition) {
        if (mAdapter != null) {
            // getGroup indexes the section list directly, so groupPosition must be within range.
            ItemListAdapter group = mAdapter.getGroup(groupPosition);
            if (group != null) {
                return group.removeItem(childPosition);
            }
        }

        return null;
    }

    public Adapter addSectionAdapter(String sectionId,
            ItemListAdapter sectionAdapter) {
        if (mAdapter != null) {
            // Replaces a section in place: the old index is read before the removal and reused for
            // the insert. Example: with ids A, B, C and sectionId B, index is 1, B is removed and
            // the new adapter goes back to index 1. For C, index 2 equals the count after removal,
            // so addSection appends, which is the same place. An unknown id gives -1, nothing is
            // removed, the new section is appended and null is returned.
            if (mAdapter.getGroupCount() > 0) {
                int index = mAdapter.getGroupIndexById(sectionId);
                Adapter oldAdapter = mAdapter.removeSection(sectionId);
                mAdapter.addSection(sectionId, index, sectionAdapter);
                return oldAdapter;
            } else {
                // With no sections yet the adapter is just appended and null is returned. With no
                // adapter, nothing is added.
                mAdapter.addSection(sectionId, sectionAdapter);
            }
        }

        return null;
    }

    public boolean updateSectionAdapter(String sectionId,
            List<? extends BaseItem> list) {
        // true only means the adapter had at least one section; updateSectionById ignores an
        // unknown sectionId, and this still returns true.
        if (mAdapter != null && mAdapter.getGroupCount() > 0) {
            mAdapter.updateSectionById(sectionId, list);
            return true;
        }

        return false;
    }

    public int getAllChildrenCount() {
        int count = 0;
        if (mAdapter != null) {
            int groupCount = mAdapter.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                // Counts the children of every section whether it is expanded or not; header rows
                // are not counted.
                count += mAdapter.getChildrenCount(i);
            }
        }

        return count;
    }

    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setCollapsable(boolean collapsable) {
        mCollapsable = collapsable;
        if (mList != null) {
            mList.setCollapsable(mCollapsable);
        }
    }

    public void setOnChildClickListener(OnChildClickListener listener) {
        mOnChildClickListener = listener;
        bindClickListener();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        bindClickListener();
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
        bindClickListener();
    }

    private void bindClickListener() {
        // Applies all three listeners together, so each setter and setListAdapter leave the list
        // with the current set. Before the list exists the values wait in fields.
        if (mList != null) {
            mList.setOnChildClickListener(mOnChildClickListener);
            mList.setOnItemClickListener(mOnItemClickListener);
            mList.setOnItemLongClickListener(mOnItemLongClickListener);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
        // override for fragment: don't register any context menu
    }

    // implement group collapse/expand listener here
    @Override
    public void onGroupCollapse(int groupPosition) {
        // do nothing
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // do nothing
    }

}
