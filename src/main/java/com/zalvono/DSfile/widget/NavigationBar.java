/*
 * Builds the navigation between the remote, local and task views, either as action bar tabs (a
 * spinner on 7-inch tablets) or as a LabelBar found in the activity layout. The LabelBar is used
 * when that style is chosen or when the action bar is unavailable. Callers register each tab with
 * its action through addTab, then call prepare once with the default tab, and prepare builds the
 * widgets in registration order. Selection callbacks look the action up by the tab's enum name.
 * The shared mNoTriggerTabAction flag decides whether a given callback runs the action or is only
 * consumed.
 */
package com.zalvono.DSfile.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.zalvono.DSfile.R;
import com.zalvono.lib.util.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class NavigationBar {

    public enum NavigationStyle {
        ACTION_BAR, LABEL_BAR
    }

    /**
     * The navigation tabs with their label string and icon resources
     */
    public enum NavigationTab {
        REMOTE(R.string.remote, R.drawable.ic_menu_remote),
        LOCAL(R.string.local, R.drawable.ic_menu_local),
        TASK(R.string.tasks, R.drawable.ic_menu_task);

        /** The resource id for the string */
        private final int id;

        private final int resId;

        private NavigationTab(int id, int resid) {
            this.id = id;
            resId = resid;
        }

        public int getId() {
            return id;
        }

        public int getResId() {
            return resId;
        }

        /**
         * Resolves each tab's string resource in the order of the given array; e.g., {TASK, LOCAL}
         * yields the tasks label, then the local label.
         */
        public static CharSequence[] getArray(Context context, NavigationTab[] array) {
            CharSequence[] labels = new CharSequence[array.length];
            for (int i = 0; i < array.length; ++i) {
                labels[i] = context.getText(array[i].getId());
            }
            return labels;
        }

        public static int[] getResArray(NavigationTab[] array) {
            int[] out = new int[array.length];
            for (int i = 0; i < array.length; ++i) {
                out[i] = array[i].getResId();
            }
            return out;
        }

        /**
         * Scans the declaration order of all constants, so the result is the constant's position
         * in values() (TASK gives 2), and -1 only when item matches none of them, such as null.
         */
        public static int getIndexById(NavigationTab item, NavigationTab[] array) {
            for (int i = 0; i < NavigationTab.values().length; ++i) {
                if (NavigationTab.values()[i] == item) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Valid indexes are 0 to 2; anything else throws ArrayIndexOutOfBoundsException.
         */
        public static NavigationTab getByIndex(int index) {
            return NavigationTab.values()[index];
        }
    }

    /**
     * Callback for on click tab event
     */
    public interface OnTabClickListener {
        void action();
    }

    /** Parent activity */
    private Activity mActivity = null;

    /** Navigation style - ActionBar or LabelBar */
    private NavigationStyle mStyle = null;

    /** ActionBar instance */
    private ActionBar mActionBar = null;

    /** LabelBar instance */
    private LabelBar mLabelBar = null;

    /** Spinner instance */
    private MySpinner mSpinner = null;

    /** The unique ID that recognize the LabelBar */
    private final int LABEL_BAR_ID = R.id.LabelBar;

    /** Mapping between tab item and its action */
    private ArrayList<Pair<NavigationTab, OnTabClickListener>> mTabAction;

    /**
     * Keyed copy of mTabAction used by the tab callbacks; adding the same tab twice leaves two
     * entries in the list but only the last action here.
     */
    private HashMap<NavigationTab, OnTabClickListener> mMap;

    /** Indicate whether trigger the listener again */
    private boolean mNoTriggerTabAction = true;

    /**
     * Constructor that can switch the style between LabelBar and ActionBar
     *
     * @param style Navigation style type
     * @param activity Current activity
     */
    public NavigationBar(NavigationStyle style, Activity activity) {
        mStyle = style;
        mActivity = activity;

        mTabAction = new ArrayList<Pair<NavigationTab, OnTabClickListener>>();
        mMap = new HashMap<NavigationBar.NavigationTab, NavigationBar.OnTabClickListener>();
    }

    /**
     * Call this before prepare, which builds the widgets only from the tabs registered so far;
     * tabs registered later appear only through setTabVisibility.
     */
    public void addTab(NavigationTab tabItem, OnTabClickListener action) {
        mTabAction.add(new Pair<NavigationTab, OnTabClickListener>(tabItem, action));
        mMap.put(tabItem, action);
    }

    public void setNoTriggerTabAction(boolean flag) {
        mNoTriggerTabAction = flag;
    }

    public NavigationStyle getStyle() {
        return mStyle;
    }

    /**
     * Prepare navigation bar based on the passed style. If cannot get the ActionBar, fall back to
     * LabelBar
     *
     * @param defaultTabItem The default tab
     */
    public void prepare(NavigationTab defaultTabItem) {
        if (null == mActivity) {
            return;
        }

        // A missing action bar switches the style to LABEL_BAR, and because the label check below
        // is a separate if, the same call then builds the label bar instead.
        if (NavigationStyle.ACTION_BAR == mStyle) {
            mActionBar = mActivity.getActionBar();

            if (null == mActionBar) {
                mStyle = NavigationStyle.LABEL_BAR;
            } else {
                for (int i = 0; i < mTabAction.size(); i++) {
                    NavigationTab tabItem = mTabAction.get(i).first;
                    // Tabs are added in addTab order, and only the default tab is added as
                    // selected.
                    addNavigationTab(tabItem, (tabItem == defaultTabItem));
                }

                mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

                // On 7-inch tablets the tabs are replaced by a spinner in the action bar
                DeviceInfo info = new DeviceInfo(mActivity);

                // The tabs built above stay in the action bar, but the navigation mode is set back
                // to standard below, so the spinner shown as the custom view is the visible
                // selector.
                if (info.is7inchTablet()) {
                    mSpinner = new MySpinner(mActivity);

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity,
                            android.R.layout.simple_spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    for (int i = 0; i < mTabAction.size(); i++) {
                        NavigationTab tabItem = mTabAction.get(i).first;
                        // Spinner entries are added in mTabAction order, so spinner position i
                        // maps to mTabAction.get(i), which both onItemSelected and selectTab rely
                        // on.
                        adapter.add(mActivity.getString(tabItem.getId()));
                    }

                    mSpinner.setAdapter(adapter);

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                long id) {
                            // Unlike the tab callbacks, this handler does not consult
                            // mNoTriggerTabAction; it runs the action of the pair at the selected
                            // position.
                            Pair<NavigationTab, OnTabClickListener> temp = mTabAction.get(parent
                                    .getSelectedItemPosition());
                            if (temp != null) {
                                if (temp.second != null) {
                                    temp.second.action();
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    mActionBar = mActivity.getActionBar();
                    mActionBar.setCustomView(mSpinner);
                    mActionBar.setDisplayShowCustomEnabled(true);
                    mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                }
            }
        }

        // Without a view of id LABEL_BAR_ID in the activity layout, mLabelBar stays null and no
        // tabs are built.
        if (NavigationStyle.LABEL_BAR == mStyle) {
            /* Look up the LabelBar */
            mLabelBar = (LabelBar)mActivity.findViewById(LABEL_BAR_ID);

            if (null != mLabelBar) {
                mLabelBar.setVisibility(View.VISIBLE);

                for (int i = 0; i < mTabAction.size(); i++) {
                    NavigationTab tabItem = mTabAction.get(i).first;

                    addLabelTab(tabItem, (tabItem == defaultTabItem));
                }
            }
        }
    }

    private void addLabelTab(NavigationTab tabItem, boolean bVis) {
        // The enum name is the label's tag, so NavigationTab.valueOf in the callback recovers the
        // constant; LabelBar calls this listener after it has already moved the indicator to the
        // clicked label.
        mLabelBar.addLabel(tabItem.name(), mActivity.getString(tabItem.id),
                new LabelBar.LabelClickListener() {
                    @Override
                    public void onClick(String tag) {
                        // While the flag is true, a click only clears it; otherwise the action
                        // runs and the flag is set again. The following click is then consumed as
                        // well, unless selectTab or setNoTriggerTabAction clears the flag in
                        // between. With the initial value true, the first click after prepare runs
                        // no action.
                        if (mNoTriggerTabAction) {
                            mNoTriggerTabAction = false;
                            return;
                        }

                        // Activate view mode from here
                        NavigationTab item = NavigationTab.valueOf(tag);
                        OnTabClickListener listener = mMap.get(item);
                        if (listener != null) {
                            listener.action();
                        }

                        mNoTriggerTabAction = true;
                    }
                }, bVis);
    }

    private void addNavigationTab(NavigationTab tabItem, boolean bVis) {
        ActionBar.Tab tab = mActionBar.newTab().setText(mActivity.getString(tabItem.id))
                .setTabListener(new ActionBar.TabListener() {
                    @Override
                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                        // Same consume-or-run rule as the label callback: while the flag is true,
                        // this selection only clears it.
                        if (mNoTriggerTabAction) {
                            mNoTriggerTabAction = false;
                            return;
                        }

                        // The tab tag names the NavigationTab, whose action is looked up in mMap.
                        OnTabClickListener listener = mMap.get(NavigationTab.valueOf((String)tab
                                .getTag()));
                        if (listener != null) {
                            listener.action();
                        }

                        mNoTriggerTabAction = true;
                    }

                    @Override
                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    }

                    @Override
                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    }
                });

        // The tag must equal the enum name, or neither valueOf in onTabSelected nor
        // getNavigationTabByTag will match it.
        tab.setTag(tabItem.name());
        mActionBar.addTab(tab, bVis);
    }

    /**
     * Set the navigation tab visibility by adding or removing the tab.
     *
     * @param tabItem The navigation tab item you want to set the visibility
     * @param visibility Set to show or hide
     */
    public boolean setTabVisibility(NavigationTab tabItem, boolean visibility) {
        String strTag = tabItem.name();

        // A change happens only when the current state differs; a tab added here goes last and
        // unselected. Removing the selected label moves the selection to the label before it, if
        // there is one.
        if (NavigationStyle.LABEL_BAR == mStyle) {
            boolean isExistedTab = mLabelBar.checkTabByTag(strTag);

            if (isExistedTab && !visibility) {
                mLabelBar.removeLabel(strTag);
            } else if (!isExistedTab && visibility) {
                addLabelTab(tabItem, false);
            }
        } else {
            ActionBar.Tab actionBarTab = getNavigationTabByTag(strTag);

            if (null == actionBarTab && visibility) {
                addNavigationTab(tabItem, false);
            } else if (null != actionBarTab && !visibility) {
                mActionBar.removeTab(actionBarTab);
            }
        }

        // Returns true whether or not anything changed.
        return true;
    }

    /**
     * Get ActionBar.Tab object by the tab tag
     *
     * @param strTag Mark tag for matching
     * @return use object or null object
     */
    private ActionBar.Tab getNavigationTabByTag(String strTag) {
        // Linear scan over the current tabs, matching the tag set from the enum name; returns null
        // when the tab was never added or has been removed.
        int cnt = mActionBar.getTabCount();

        for (int i = 0; i < cnt; i++) {
            ActionBar.Tab tab = mActionBar.getTabAt(i);

            if (strTag.equals(tab.getTag())) {
                return tab;
            }
        }

        return null;
    }

    /**
     * Set the navigation bar selected tab. Here is the place that you should set the proper tab
     * as same as the layout position
     *
     * @param tabItem The tab you want to select
     */
    public void selectTab(NavigationTab tabItem) {
        if (NavigationStyle.ACTION_BAR == mStyle && mActionBar != null) {
            // In spinner mode the navigation mode is standard, so this tab step is skipped and
            // only the spinner branch below applies.
            if (ActionBar.NAVIGATION_MODE_TABS == mActionBar.getNavigationMode()) {
                ActionBar.Tab actionBarTab = getNavigationTabByTag(tabItem.name());
                if (null != actionBarTab) {
                    mActionBar.selectTab(actionBarTab);
                }
            }

            DeviceInfo info = new DeviceInfo(mActivity);

            if (info.is7inchTablet()) {
                for (int i = 0; i < mTabAction.size(); i++) {
                    // Sets the spinner only when its position differs from the tab's index in
                    // mTabAction; e.g., with LOCAL registered second, selecting LOCAL moves the
                    // spinner to 1 unless it is already there.
                    if (tabItem == mTabAction.get(i).first
                            && mSpinner.getSelectedItemPosition() != i) {
                        mSpinner.disableTriggerOnce();
                        mSpinner.setSelection(i);
                        break;
                    }
                }
            }
        } else if (NavigationStyle.LABEL_BAR == mStyle && mLabelBar != null) {
            mLabelBar.selectTabByTag(tabItem.name());
            // selectTabByTag only redraws the indicators and does not call the click listener, so
            // clearing the flag lets the next user click run its action.
            mNoTriggerTabAction = false;
        }
    }

    public void setVisibility(int visibility) {
        // Only the label bar is affected; in action bar style this does nothing.
        if (NavigationStyle.LABEL_BAR == mStyle && mLabelBar != null) {
            mLabelBar.setVisibility(visibility);
        }
    }
}
