/*
 * Hosts a resource browser built from two list fragments: a main pane, and an optional list pane.
 * It manages edit (marking) mode, text filtering, the back key, and a full-screen mode that
 * animates the list pane away. init reads the browse history from the bundle, picks a phone or
 * tablet ActionModeTool, and sets up either the tablet action bar or the phone search panel.
 * updateCurrentPath keeps mCurrentPath equal to the last history entry. Edit mode, filtering and
 * select-all act on the fragment in ResourceList_Main, while full screen resizes ResourceList_List
 * and ResourceList_Main together.
 */
package com.zalvono.DSfile.app;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.zalvono.DSfile.Common;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.ResourceListActivity;
import com.zalvono.DSfile.item.AdvancedItemListAdapter;
import com.zalvono.DSfile.widget.AdvancedContentListFragment;
import com.zalvono.DSfile.widget.HistoryWidgetView;
import com.zalvono.DSfile.widget.NavigationBar;
import com.zalvono.DSfile.widget.SearchPanelView;
import com.zalvono.DSfile.widget.SimpleAnimator;
import com.zalvono.lib.object.BaseItem;
import com.zalvono.lib.util.DeviceInfo;
import com.zalvono.lib.util.Utilities;
import com.zalvono.lib.util.Utils;
import com.zalvono.lib.widget.ContentListFragment;
import com.zalvono.lib.widget.ItemListAdapter;

import java.util.ArrayList;

public abstract class AbstractResourceFragmentActivity extends AbstractBasicFragmentActivity {
    
    /**
     * Predicate over a file name or path; getFileFilterByFilename returns implementations that
     * test for the same kind of file as a sample name.
     */
    public static interface FileFilter {
        public boolean filter(String filename);
    }
    
    protected String mCurrentPath = "";
    protected ActionModeTool mActionModeTool = null;
    protected ArrayList<String> mHistoryList = null;
    protected HistoryWidgetView mHistoryWidget = null;
    private boolean mIsFullScreen = false;
    private int mListContentWidth = 0; //save the original list content width
    /**
     * Animation currently resizing the panes; it is non-null only between start and its end
     * callback, and while it is set a new resize expands the list pane.
     */
    private SimpleAnimator mCurrentTitlesAnimator = null;
    /**
     * Item the user long-pressed; while set, getMainMarkedItems returns it alone instead of the
     * marked items, until clearLongClickItem runs.
     */
    private BaseItem mLastLongClickItem = null;
    
    /**
     * Phone variant of edit mode: toggles marking on the main fragment and unmarks all items both
     * on entering and on leaving, so each session starts and ends with nothing marked.
     */
    public class ActionModeTool {
        private boolean mIsMarking = false;
        
        public void startEditMode() {
            setMainEditMode(true);
            doSelectAllAction(false);
        }
        
        public void finishEditMode() {
            setMainEditMode(false);
            doSelectAllAction(false);
        }
        
        public boolean isEditing() {
            return mIsMarking;
        }
        
        /**
         * mIsMarking only changes when the main fragment exists, so isEditing stays false if there
         * is nothing to edit.
         */
        public void setMainEditMode(boolean mode) {
            ContentListFragment main = getMainFragment();
            if (main != null) {
                mIsMarking = mode;
                main.setEditMode(mIsMarking);
            }
        }
    }  
    
    /**
     * Tablet variant: saves the action bar's display options, navigation mode and custom view,
     * swaps in an edit bar, and hides the list pane through full screen. finishEditMode restores
     * those in reverse order.
     */
    public class TabletActionModeTool extends ActionModeTool {
        private int mDisplayOptions = 0;
        private int mNavigationMode = 0;
        private View mCustomView;
        
        @Override
        public void startEditMode() {
            super.startEditMode();
            if (null != mActionBar) {
                mDisplayOptions = mActionBar.getDisplayOptions();
                mNavigationMode = mActionBar.getNavigationMode();
                mCustomView = mActionBar.getCustomView();
                mActionBar.setDisplayHomeAsUpEnabled(false);
                mActionBar.setDisplayShowTitleEnabled(false);
                mActionBar.setDisplayShowHomeEnabled(false);
                mActionBar.setDisplayShowCustomEnabled(true);
                mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                LinearLayout customActionBar = (LinearLayout)View.inflate(getBaseContext(), R.layout.actionbar_action, null);
                TextView titleText = (TextView)customActionBar.findViewById(R.id.actionbar_action_text);
                titleText.setText(R.string.edit);
                TextView action = (TextView)customActionBar.findViewById(R.id.actionbar_action_done);
                // The done button calls the overriding finishEditMode, so the saved action bar is
                // restored as well as marking ended.
                action.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finishEditMode();
                    }
                    
                });
                mActionBar.setCustomView(customActionBar);
            }
            doFullScreen(true);
        }
        
        @Override
        public void finishEditMode() {
            // Leaves full screen before restoring the bar, and calls the base version last, so
            // marks are cleared after the layout is back.
            doFullScreen(false);
            if (null != mActionBar) {
                // In tabs mode the flag is set before switching the navigation mode back, so the
                // tabs return with it set. Navigation modes other than tabs and standard restore
                // only the display options, not the custom view or the mode.
                if (mNavigationMode == ActionBar.NAVIGATION_MODE_TABS) {
                    setNoTriggerTabAction(true);
                    mActionBar.setNavigationMode(mNavigationMode);
                    mActionBar.setCustomView(mCustomView);
                } else if (mNavigationMode == ActionBar.NAVIGATION_MODE_STANDARD) {
                    mActionBar.setCustomView(mCustomView);
                    mActionBar.setNavigationMode(mNavigationMode);
                }
                mActionBar.setDisplayOptions(mDisplayOptions);
            }
            super.finishEditMode();
        }
        
    }
    
    /**
     * The player panel is hidden while the list pane is collapsed or items are being marked.
     */
    @Override
    protected boolean isShowingMusicPanel() {
        if (mIsFullScreen) {
            return false;
        }
        if (null != mActionModeTool && mActionModeTool.isEditing()) {
            return false;
        }
        return true;
    }
    
    /**
     * Requires a non-empty "browse_path" list in mBundle; its last entry becomes the current path.
     */
    protected void updateBundleInfo() {
        mHistoryList = mBundle.getStringArrayList("browse_path");
        mCurrentPath = mHistoryList.get(mHistoryList.size() - 1);
        updateCurrentPath();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        initActionModeTool();
    }
    
    /**
     * Creates the tool once, so calling it from both init and onResume keeps the first tool; the
     * tablet or phone choice is therefore fixed for the activity's life.
     */
    protected void initActionModeTool() {
        if (null == mActionModeTool) {
            DeviceInfo deviceInfo = Common.getDeviceInfo(this);
            if (deviceInfo.isTablet()) {
                mActionModeTool = new TabletActionModeTool();
            } else {
                mActionModeTool = new ActionModeTool();
            }
        }
    }
    
    @Override
    protected void init() {
        super.init();
        DeviceInfo deviceInfo = Common.getDeviceInfo(this);
        
        updateBundleInfo();
        initActionModeTool();
        
        // Tablets configure the action bar for each browse mode; phones instead wire the search
        // panel to the main-list filter.
        if (deviceInfo.isTablet()) {
            if (BrowseMode.SELECT_FILES_MODE == getBrowseMode()) {
                LinearLayout customActionBar = (LinearLayout)mActionBar.getCustomView();
                TextView titleText = (TextView)customActionBar.findViewById(R.id.actionbar_action_text);
                titleText.setVisibility(View.GONE);
            } else if (BrowseMode.SELECT_FOLDER_MODE == getBrowseMode()) {
                //set title to current path for tablet
                LinearLayout customActionBar = (LinearLayout)mActionBar.getCustomView();
                TextView titleText = (TextView)customActionBar.findViewById(R.id.actionbar_action_text);
                titleText.setText(mCurrentPath);
                titleText.setVisibility(View.VISIBLE);
            } else if (BrowseMode.BROWSE == getBrowseMode()) {
                // Home-as-up appears only past two history entries, matching the tablet depth of 2
                // used by the history widget and the back key: 3 entries enable it, 2 do not.
                if (2 < mHistoryList.size()) {
                    mActionBar.setDisplayHomeAsUpEnabled(true);
                    mActionBar.setDisplayShowCustomEnabled(true);
                }
                
                // Without tabs, the breadcrumb widget replaces the custom view and is labelled
                // with the root of the active navigation tab. Any tab other than LOCAL or REMOTE
                // gets the tasks label.
                if (!isShowingTab()) {
                    mHistoryWidget = new HistoryWidgetView(getBaseContext());
                    mHistoryWidget.setDeep(2);
                    mHistoryWidget.setHistoryList(mHistoryList);
                    if (NavigationBar.NavigationTab.LOCAL == getNavigationMode()) {
                        mHistoryWidget.setRootString(getResources().getString(R.string.local));
                    } else if (NavigationBar.NavigationTab.REMOTE == getNavigationMode()) {
                        mHistoryWidget.setRootString(getResources().getString(R.string.remote));
                    } else {
                        mHistoryWidget.setRootString(getResources().getString(R.string.tasks));
                    }
                    mActionBar.setCustomView(mHistoryWidget);
                }
            }
        } else {
            if (null != mSearchPanel) {
                // Every text change goes straight to applyMainFitler; leaving the panel passes an
                // empty string.
                mSearchPanel.setFilterListener(new SearchPanelView.FilterListener() {
                    @Override
                    public void onLeave() {
                        applyMainFitler("");
                    }
                    
                    @Override
                    public void onTextChanged(String text) {
                        applyMainFitler(text);
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Search is always consumed: while marking it does nothing, otherwise it opens the phone
        // filter box, which does nothing on tablets.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (mActionModeTool.isEditing()) {
                ;
            } else {
                showFilterBox();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != mActionModeTool && mActionModeTool.isEditing()) {
                mActionModeTool.finishEditMode();
                return true;
            } else if (null != mSearchPanel && mSearchPanel.isVisible()) {
                mSearchPanel.show();
                return true;
            } else {
                DeviceInfo deviceInfo = Common.getDeviceInfo(this);
                // Root depth is 1 entry on phones and 2 on tablets. A tablet with 2 history
                // entries reaches the exit prompt, while one with 3 falls through to
                // super.onKeyDown. getHistoryDeep returns -1 when there is no history, which also
                // counts as root.
                int deep = 1;
                if (deviceInfo.isTablet()) {
                    deep = 2;
                }
                if (deep >= getHistoryDeep()) {
                    playAudio("");
                    
                    // Only ResourceListActivity gets the confirmation; other subclasses at root
                    // fall through to the default handling. Yes calls the parent class's
                    // onBackPressed directly, and No only dismisses the dialog.
                    if (this instanceof ResourceListActivity) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                        // The [__APPNAME__] placeholder in the message string is replaced by the
                        // app name.
                        String message = getString(R.string.check_to_leave).replace("[__APPNAME__]", getString(R.string.app_name));
                        dialog.setMessage(message);
                        
                        dialog.setPositiveButton(R.string.str_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AbstractResourceFragmentActivity.super.onBackPressed();
                                }
                            }
                        );
                        dialog.setNegativeButton(R.string.str_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                        );
                        dialog.show();
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    protected abstract boolean handleActionModeMenuItem(MenuItem item);
    protected abstract void handleDestroyActionMode();

    protected void setLastLongClickItem(BaseItem item) {
        mLastLongClickItem = item;
    }
    
    protected void clearLongClickItem() {
        mLastLongClickItem = null;
    }
    
    /**
     * Wraps the single long-pressed item in a one-element array so it can stand in for the marked
     * items; null means there is none.
     */
    protected BaseItem[] getLastLongClickItem() {
        return null == mLastLongClickItem ? null : new BaseItem[] { mLastLongClickItem };
    }
    
    /**
     * Refreshes the breadcrumb, then takes the last history entry as mCurrentPath if the history
     * is non-empty; an empty history leaves the previous path. Tablets in select-folder mode also
     * show that path in the action bar title.
     */
    protected void updateCurrentPath() {
        DeviceInfo deviceInfo = Common.getDeviceInfo(this);
        int historyLength = mHistoryList.size();
        
        if (null != mHistoryWidget) {
            mHistoryWidget.refresh();
        }
        
        if (historyLength > 0) {
            mCurrentPath = mHistoryList.get(historyLength - 1);
            
            if (deviceInfo.isTablet() && BrowseMode.SELECT_FOLDER_MODE == getBrowseMode()) {
                LinearLayout customActionBar = (LinearLayout)mActionBar.getCustomView();
                TextView titleText = (TextView)customActionBar.findViewById(R.id.actionbar_action_text);
                titleText.setText(mCurrentPath);
                titleText.setVisibility(View.VISIBLE);
            }
        }
    }
    
    protected void updateButtonStatus() {
    }
    
    /**
     * -1 separates "no history loaded" from an empty list, and onKeyDown treats it as root level.
     */
    protected int getHistoryDeep() {
        return null == mHistoryList ? -1 : mHistoryList.size();
    }
    
    /**
     * Handled items still fall through to the superclass. The full-screen toggles rebuild the menu
     * so that the opposite item shows.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_item_selectall:
            doSelectAllAction(true);
            break;
        case R.id.menu_item_unselect:
            doSelectAllAction(false);
            break;
        case R.id.menu_item_fullscreen:
            doFullScreen(true);
            invalidateOptionsMenu();
            break;
        case R.id.menu_item_oriscreen:
            doFullScreen(false);
            invalidateOptionsMenu();
            break;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Only phones have a filter box; tablets filter through the SearchView wired in
     * bindSearchViewAction.
     */
    protected void showFilterBox() {
        DeviceInfo deviceInfo = Common.getDeviceInfo(this);
        
        if (!deviceInfo.isTablet() && null != mSearchPanel) {
            mSearchPanel.show();
        }
    }
    
    /**
     * Returns true only when the main fragment is an AdvancedContentListFragment, and the
     * SearchView listener returns this as its handled flag. Phones also refresh button state after
     * filtering.
     */
    protected boolean applyMainFitler(String text) {
        DeviceInfo deviceInfo = Common.getDeviceInfo(this);
        ContentListFragment frag = getMainFragment();
        
        if (null != frag && frag instanceof AdvancedContentListFragment) {
            AdvancedContentListFragment advFrag = (AdvancedContentListFragment)frag;
            advFrag.setFilter(text);
            if (!deviceInfo.isTablet()) {
                updateButtonStatus();
            }
            return true;
        }
        
        return false;
    }
    
    /**
     * Tablet only: every query change and every submit is applied as a filter immediately.
     */
    protected void bindSearchViewAction(Menu menu) {
        DeviceInfo deviceInfo = Common.getDeviceInfo(this);
        if (deviceInfo.isTablet()) {
            MenuItem searchMenuItem = menu.findItem(R.id.menu_item_filter);
            SearchView searchView = (SearchView)searchMenuItem.getActionView();
            
            // Setup the new search view
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    return applyMainFitler(newText);
                }
                
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return applyMainFitler(query);
                }
            });
        }
    }
    
    protected Fragment getContentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        return fm.findFragmentById(R.id.ResourceList_Main);
    }
    
    /**
     * Returns null if ResourceList_Main holds no fragment or one that is not a
     * ContentListFragment, so callers check for null instead of casting.
     */
    protected ContentListFragment getMainFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentById(R.id.ResourceList_Main);
        
        if (null != frag && frag instanceof ContentListFragment) {
            frag = (ContentListFragment)frag;
        } else {
            frag = null;
        }
        
        return (ContentListFragment)frag;
    }
    
    /**
     * Same lookup for the list pane, which only exists in two-pane layouts.
     */
    protected ContentListFragment getListFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentById(R.id.ResourceList_List);
        
        if (null != frag && frag instanceof ContentListFragment) {
            frag = (ContentListFragment)frag;
        } else {
            frag = null;
        }
        
        return (ContentListFragment)frag;
    }
    
    protected void setListItemChecked(int position, boolean value) {
        ContentListFragment frag = getListFragment();
        if (null != frag) {
            frag.setItemChecked(position, value);
        }
    }
    
    protected int getMainItemCount() {
        ContentListFragment frag = getMainFragment();
        return null == frag ? 0 : frag.getItemCount();
    }
    
    protected int getMainMarkedItemCount() {
        ContentListFragment frag = getMainFragment();
        return null == frag ? 0 : frag.getMarkedItemCount();
    }
    
    /**
     * A pending long-pressed item takes precedence over the fragment's marked items, so the action
     * applies to that one item. The result is null if neither exists.
     */
    protected BaseItem[] getMainMarkedItems() {
        BaseItem[] item = getLastLongClickItem();
        if (null == item) {
            ContentListFragment frag = getMainFragment();
            item = null == frag ? null : frag.getMarkedItems();
        }
        return item;
    }
    
    /**
     * False unless the adapter is an AdvancedItemListAdapter that reports a non-hidable item.
     */
    protected boolean isMainHasNonHidableItem() {
        ContentListFragment frag = getMainFragment();
        boolean hasNonHidable = false;
        ItemListAdapter adapter = frag.getItemListAdapter();
        if (adapter instanceof AdvancedItemListAdapter) {
            hasNonHidable = ((AdvancedItemListAdapter) adapter).hasNonHidableItem();
        }
        return hasNonHidable;
    }
    
    /**
     * Shows one of select all and deselect all by comparing marked with markable counts. With 3 of
     * 3 marked, deselect shows; with 2 of 3, select all shows. With 0 of 0 the counts match, so
     * deselect shows.
     */
    protected void updateSelectAllMenuItem(Menu menu) {
        boolean allChecked;
        ContentListFragment frag = getMainFragment();
        MenuItem selectAll = menu.findItem(R.id.menu_item_selectall);
        MenuItem deselectAll = menu.findItem(R.id.menu_item_unselect);
        
        if (frag != null && selectAll != null && deselectAll != null) {
            ItemListAdapter adapter = frag.getItemListAdapter();
            if (adapter instanceof AdvancedItemListAdapter) {
                boolean hasMarkable = ((AdvancedItemListAdapter) adapter).hasMarkableItem();
                selectAll.setVisible(hasMarkable);
                deselectAll.setVisible(hasMarkable);
            }
            
            allChecked = frag.getMarkedItemCount() == frag.getMarkableItemCount();
            selectAll.setVisible(!allChecked);
            deselectAll.setVisible(allChecked);
        }
    }
    
    /**
     * After marking or unmarking, the menu is refreshed so the select-all items follow the new
     * state.
     */
    protected void doSelectAllAction(boolean isSelectAll) {
        ContentListFragment frag = (ContentListFragment) getSupportFragmentManager().findFragmentById(
            R.id.ResourceList_Main);
        if (frag != null) {
            frag.markall(isSelectAll);
            refreshMenu();
        }
    }
    
    /**
     * Works only in the two-pane layout; without the list pane it returns before touching
     * anything.
     */
    protected void doFullScreen(boolean on) {
        View list = findViewById(R.id.ResourceList_List);
        
        if (null == list) {
            return ;
        }
        
        //collapse music player
        if (null != mPlayerPanel && mPlayerPanel.getVisibility() == View.VISIBLE) {
            mPlayerPanel.setVisibility(View.GONE);
        }
        
        // Animates only on a real change: entering needs a visible list pane and leaving needs a
        // gone one. Other calls only collapse the player panel.
        if (on && View.VISIBLE == list.getVisibility()) {
            mIsFullScreen = true;
            resizeScreenAnimation();
        } else if (!on && View.GONE == list.getVisibility()) {
            mIsFullScreen = false;
            resizeScreenAnimation();
        }
        
    }
    
    protected boolean isFullScreen() {
        return mIsFullScreen;
    }
    
    /**
     * Collapses or expands the list pane while growing or shrinking the main pane so that their
     * summed width stays at the starting total. Both end callbacks set the main pane back to
     * MATCH_PARENT.
     */
    private void resizeScreenAnimation() {
        final View list = findViewById(R.id.ResourceList_List);
        final View main = findViewById(R.id.ResourceList_Main);
        final int mainWidth = main.getWidth();
        // true means expand, either because the list is gone or because a running resize is being
        // reversed; false means collapse a visible, idle list.
        final boolean visible = (View.GONE != list.getVisibility() && null == mCurrentTitlesAnimator) ? false : true;
        
        if (null != mCurrentTitlesAnimator) {
            mCurrentTitlesAnimator.cancel();
        }
        
        // save the original list content width
        if (!visible) {
            // Captured only when collapsing, so a later expand returns the list to that width.
            mListContentWidth = list.getWidth();
        }
        
        try {
            final ViewGroup.LayoutParams listParams = list.getLayoutParams();
            final ViewGroup.LayoutParams mainParams = main.getLayoutParams();
            
            SimpleAnimator animator = new SimpleAnimator();
            animator.setPropertyHolder(
                list,
                SimpleAnimator.getValueHolderByInt("right", visible ? mListContentWidth : 0),
                SimpleAnimator.getValueHolderByFloat("alpha", visible ? 1f : 0f)
            );
            animator.setAnimatorUpdateListener(new SimpleAnimator.AnimatorUpdateListener() {
                private boolean originalState = visible;
                private int origMainWidth = mainWidth;
                
                @Override
                public void onAnimationUpdate(Integer listWidth) {
                    // The main pane takes the space the list gives up. With a list of 300 and a
                    // main pane of 700, a collapse frame at list width 100 gives main 700 + 300 -
                    // 100 = 900. When expanding from a main pane of 1000, list width 100 gives
                    // main 900.
                    listParams.width = listWidth;
                    
                    if (originalState) {
                        mainParams.width = origMainWidth - listWidth;
                    } else {
                        mainParams.width = origMainWidth + mListContentWidth - listWidth;
                    }
                    
                    list.setLayoutParams(listParams);
                    main.setLayoutParams(mainParams);
                }
            });
            
            // Expanding makes the list visible before animating so it grows in view; collapsing
            // hides it only once the animation ends.
            if (visible) {
                list.setVisibility(View.VISIBLE);
                animator.setAnimatorListener(new SimpleAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd() {
                        mCurrentTitlesAnimator = null;
                        mainParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        main.setLayoutParams(mainParams);
                    }
                });
            } else {
                animator.setAnimatorListener(new SimpleAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd() {
                        mCurrentTitlesAnimator = null;
                        list.setVisibility(View.GONE);
                        mainParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        main.setLayoutParams(mainParams);
                    }
                });
            }
            
            animator.start();
            mCurrentTitlesAnimator = animator;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        
        refreshMenu();
        this.onNewIntent(this.getIntent());
    }
    
    /**
     * Pictures are checked before text files, and a name matching neither gives null, so callers
     * must handle having no filter.
     */
    public FileFilter getFileFilterByFilename(String filename) {
        if (Utilities.isPicture(filename)) {
            return new FileFilter() {
                @Override
                public boolean filter(String filePath) {
                    return Utilities.isPicture(filePath);
                }
            };
        } else if (Utils.isTextFile(filename)) {
        	return new FileFilter() {
        	    @Override
				public boolean filter(String filePath) {
				    return Utils.isTextFile(filePath);
				}	
			};
        }
        
        return null;
    }
    
}
