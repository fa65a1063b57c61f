package com.zalvono.DSfile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvono.DSfile.R;

import java.util.ArrayList;

/**
 * This class is to create a horizontal tab bar for multiple pages. The tab bar is similar as
 * ActionTabBar on top navigation bar.
 */
public class LabelBar extends LinearLayout {

    /**
     * ARGB values, both fully opaque.
     */
    private static final int COLOR_SELECTED_TAB_TEXT = 0xffff9000;

    private static final int COLOR_UNSELECT_TAB_TEXT = 0xffffffff;

    /**
     * Define interface for different label item.
     */
    public class LabelItem {
        /** The tag mark for different tab item */
        private String mTag = "";

        /** The tab item to present label */
        private TextView mLabel = null;

        /** The icon to indicate current selected tab */
        private ImageView mBottomLine = null;

        /** The tab item layout that contains TextView and ImageView */
        private LinearLayout mLayout = null;

        /** The boolean to indicate whether current tab is selected */
        private boolean mSelected = false;

        public LabelItem(String tag, String title, LinearLayout layout) {
            mTag = tag;
            mLayout = layout;

            // Both ids must exist in the passed layout; a missing text view fails on the next
            // line.
            mLabel = (TextView)layout.findViewById(R.id.LabelBarItem_Text);
            mBottomLine = (ImageView)layout.findViewById(R.id.LabelBarBottomLine);

            mLabel.setSingleLine(true);
            setTitle(title);
        }

        /**
         * Set defined click listener.
         *
         * @param l The OnClickListener that will attach to the text view of this label tab
         */
        public void setOnClickListener(View.OnClickListener l) {
            // This goes on the text view, while addLabel puts its handler on the whole item
            // layout.
            mLabel.setOnClickListener(l);
        }

        public void setTitle(String text) {
            mLabel.setText(text);
        }

        /**
         * Set the tab indicator. Indicator is true - show tab indicator, and make the text color
         * as COLOR_SELECTED_TAB_TEXT
         *
         * @param flag Indicator visibility
         */
        public void setIndicatorVisibility(boolean flag) {
            if (flag) {
                mBottomLine.setBackgroundResource(R.drawable.tab_selected);
                mLabel.setTextColor(COLOR_SELECTED_TAB_TEXT);
            } else {
                mBottomLine.setBackgroundResource(R.drawable.tab_unselected);
                mLabel.setTextColor(COLOR_UNSELECT_TAB_TEXT);
            }

            // Recorded after the visuals; removeLabel reads it to decide whether selection must
            // move.
            mSelected = flag;
        }

        public boolean isSelected() {
            return mSelected;
        }

        public LinearLayout getLayout() {
            return mLayout;
        }

        public String getTag() {
            return mTag;
        }
    }

    /**
     * Designed interface to get tab item click call back
     */
    public interface LabelClickListener {
        void onClick(String tag);
    }

    /** Mapping data list - label tab item */
    protected ArrayList<LabelItem> mLabelList = null;

    /** Layout inflater to expand components on current context */
    protected LayoutInflater mInflater = null;

    /**
     * Constructor
     *
     * @param context Current context
     */
    public LabelBar(Context context) {
        this(context, null);
    }

    /**
     * Constructor
     *
     * @param context Current context
     * @param attrs The attribute set
     */
    public LabelBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        mInflater = LayoutInflater.from(getContext());

        /* Set the params for the self */
        LayoutParams inputParams = (null != attrs) ? new LayoutParams(context, attrs)
                : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Width is always match-parent, whatever the attributes say; other values come from attrs.
        inputParams.width = LayoutParams.MATCH_PARENT;

        this.setLayoutParams(inputParams);

        mLabelList = new ArrayList<LabelItem>();
    }

    /**
     * Check whether the to-be-added tag is existed before
     *
     * @param strTag The tag mark
     * @return Existed or not
     */
    public boolean checkTabByTag(String strTag) {
        return (null != getItemByTag(strTag));
    }

    /**
     * Appends at the end. Tags are not checked for duplicates; callers use checkTabByTag first. A
     * false bVisibility leaves the new item unselected without touching the others.
     */
    public void addLabel(String strTag, String strTitle, final LabelClickListener listener,
            boolean bVisibility) {

        // The tab item layout that contains TextView and ImageView
        LinearLayout newTabItem = (LinearLayout)mInflater.inflate(R.layout.labelbar_item, null);

        // Every item gets weight 1 with wrap-content width, so the items share the spare width
        // equally.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        layoutParams.weight = 1;
        newTabItem.setLayoutParams(layoutParams);

        // Data structure to hold new tab item
        LabelItem data = new LabelItem(strTag, strTitle, newTabItem);

        /* set onclick listener */
        newTabItem.setOnClickListener(new View.OnClickListener() {

            // The clicked view is the item layout. The selection is updated before the listener
            // runs, so the listener already sees the new tab selected.
            @Override
            public void onClick(View v) {
                // switch tab label status
                switchTabStatus(v);

                // responding to the listener
                if (null != listener) {
                    LabelItem item = getItemByView(v);

                    if (null != item) {
                        item.setIndicatorVisibility(true);
                    }

                    listener.onClick(item.mTag);
                }
            }
        });

        if (bVisibility) {
            data.setIndicatorVisibility(true);
        }

        mLabelList.add(data);
        addView(newTabItem);
    }

    /**
     * Remove label by given tag mark
     *
     * @param strTag The tag mark
     */
    public boolean removeLabel(String strTag) {
        // Holds the tag of the item before the current one. Removing the selected item moves
        // selection to its predecessor; removing the first item leaves no tab selected. An
        // empty-string tag counts as no predecessor.
        String temp = "";

        for (LabelItem item : mLabelList) {
            String itemTag = item.getTag();

            // strTag must not be null.
            if (strTag.equals(itemTag)) {

                if (item.isSelected() && !temp.equals("")) {
                    selectTabByTag(temp);
                }

                View view = item.getLayout();
                removeView(view);

                // Removing during the for-each is fine only because the loop returns straight
                // after.
                mLabelList.remove(item);

                return true;
            }

            temp = itemTag;
        }

        return false;
    }

    /**
     * Switching to the label tab by given tag
     *
     * @param strTag The tag mark
     */
    public void selectTabByTag(String strTag) {
        // Every item whose tag matches is selected and all others cleared; an unknown tag leaves
        // nothing selected. No click listener runs.
        for (LabelItem item : mLabelList) {
            if (item.mTag.equals(strTag)) {
                item.setIndicatorVisibility(true);
            } else {
                item.setIndicatorVisibility(false);
            }
        }
    }

    private LabelItem getItemByView(View v) {
        for (LabelItem item : mLabelList) {
            // Identity match against the item layout, the view the click handler is attached to.
            if (item.getLayout() == v) {
                return item;
            }
        }

        return null;
    }

    private LabelItem getItemByTag(String strTag) {
        for (LabelItem item : mLabelList) {
            // Returns the first match when tags repeat.
            if (item.mTag.equals(strTag)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Switch the label tab based on given view
     *
     * @param view The View instance
     */
    private void switchTabStatus(View view) {
        // Clears every item first so at most the clicked one ends selected.
        for (LabelItem item : mLabelList) {
            item.setIndicatorVisibility(false);
        }

        LabelItem newItem = getItemByView(view);

        if (null != newItem) {
            newItem.setIndicatorVisibility(true);
        }
    }
}
