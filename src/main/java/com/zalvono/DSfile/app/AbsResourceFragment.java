/*
 * Abstract base for fragments that browse a tree of resources, in one pane or in two panes where a
 * left list shows the parent of the folder open in the main area. A history list copied from the
 * "browse_path" argument holds the path chain, and its last entry is the current path. refresh
 * picks paths from that list and starts one load per panel. Each load puts a loading fragment in
 * its panel, runs the subclass's load method through an AbstractThreadWork, then shows the result
 * or a retry fragment. The class also runs the contextual action mode with its select-all spinner,
 * the copy or move target selection mode, the list and grid toggle, the full-screen animation of
 * the list panel and permission-gated actions. updateHistoryPath must run before any refresh,
 * because refresh and getHistoryDeep read mHistoryList, which stays null until then.
 */
package com.zalvono.DSfile.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.DSfile.BrowseHistory;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.WebIOException;
import com.zalvono.DSfile.events.BackEvent;
import com.zalvono.DSfile.events.IndicatorEvent;
import com.zalvono.DSfile.fragments.EmptyImageFragment;
import com.zalvono.DSfile.fragments.LoadingFragment;
import com.zalvono.DSfile.fragments.LocalFileBrowserFragment;
import com.zalvono.DSfile.fragments.RetryFragment;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.widget.AdvancedContentListFragment;
import com.zalvono.DSfile.widget.ContentListFragment;
import com.zalvono.DSfile.widget.ImagePagerFragment;
import com.zalvono.DSfile.widget.ItemRListAdapter;
import com.zalvono.DSfile.widget.MySpinner;
import com.zalvono.DSfile.widget.ReSelectableSpinner;
import com.zalvono.DSfile.widget.SimpleAnimator;
import com.zalvono.DSfile.widget.SwipeControlViewPager.SwipeControl;
import com.zalvono.lib.manager.CacheFileManager.EnumMode;
import com.zalvono.lib.task.AbstractThreadWork;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.greenrobot.eventbus.EventBus;

/**
 * Subclasses supply the loaders, their success callbacks, the image and web viewers,
 * startActionMode and inputDirName; the remaining methods coordinate child fragments in the
 * ResourceList_Main and ResourceList_List containers.
 */
public abstract class AbsResourceFragment extends AbsBasicFragment {
    private static final String LOG_TAG = AbsResourceFragment.class.getSimpleName();

    protected static Integer lastLocalSelection = -1;
    protected static Integer lastRemoteSelection = -1;

    /**
     * Non-null only while a contextual action mode is open. refreshMenu invalidates it,
     * closeActionMode and onDestroy finish it, and onDestroyActionMode resets it to null.
     */
    protected ActionMode mActionModeEdit;
    /**
     * Stays equal to the last history entry through updateCurrentPath; it starts as "", which
     * refresh uses when the history list is empty.
     */
    protected String mCurrentPath = "";
    /**
     * Null until updateHistoryPath runs, and getHistoryDeep reports -1 meanwhile. In two-pane mode
     * the second-to-last entry is the folder shown in the left list and the last is the one shown
     * in the main area.
     */
    protected ArrayList<String> mHistoryList = null;

    /**
     * Spinner adapter for the action mode bar: the drop-down lists the two select options, but the
     * collapsed view shows how many items are marked instead of the chosen option.
     */
    public class SelectModeAdapter extends ArrayAdapter<String> {
        boolean autoCloseWhenNoSelection = false;
        LayoutInflater mInflater;

        public SelectModeAdapter(final Context context, final int resource, final String[] objects) {
            super(context, resource, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setAutoClose(boolean autoClose) {
            autoCloseWhenNoSelection = autoClose;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView sel;
            // Reuses the recycled TextView when there is one, so only the first call inflates the
            // layout.
            if (convertView == null) {
                sel = (TextView) mInflater.inflate(R.layout.action_mode_spinner_item, parent, false);
            } else {
                sel = (TextView) convertView;
            }

            // The count is read from the main fragment each time the view is built, so the
            // notifyDataSetChanged call in refreshMenu is what refreshes this label; with 3 marked
            // items the placeholder in multi_items becomes "3".
            int count = getSelectedItemCount();
            switch (count) {
                case 1:
                    sel.setText(R.string.one_item);
                    break;
                case 0:
                    sel.setText(R.string.no_item);
                    // With auto-close on, unmarking the last item ends the action mode from inside
                    // getView; onDestroyActionMode then sets selectModeAdapter to null.
                    if (autoCloseWhenNoSelection) {
                        closeActionMode();
                    }
                    break;
                default:
                    sel.setText(getString(R.string.multi_items).replace("[__DELETE_COUNT__]", "" + count));
            }
            return sel;
        }
    }

    /**
     * Base callback for the edit action mode; a subclass must set menuResource before the mode is
     * created. While the mode is open, the main list is in edit mode, its adapter menu and pager
     * swiping are off, and in two-pane mode the list panel is hidden.
     */
    public abstract class ActionModeEdit implements ActionMode.Callback {
        /**
         * These values are the item positions in the adapter array built in setupSpinner:
         * select_all at 0, deselect_all at 1.
         */
        private static final int SELECT_ALL = 0;
        private static final int DE_SELECT_ALL = 1;
        private final boolean mAutoClose;

        protected int menuResource = 0;

        public ActionModeEdit(final boolean autoClose) {
            this.mAutoClose = autoClose;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Inflate the menu for the CAB
            MenuInflater inflater = mode.getMenuInflater();
            // A subclass that forgets to set menuResource fails here, when the mode is first
            // created.
            if (menuResource == 0) {
                throw new RuntimeException("Need set menuResource");
            }
            inflater.inflate(menuResource, menu);

            // A pending single item left over from an earlier action would otherwise take
            // precedence in getActionPendingOrMainMarkedItems.
            actionPendingItem = null;
            // Every mode starts with nothing marked, so the spinner label starts at the zero-item
            // text.
            doSelectAllAction(false);
            setMainEditMode(true);
            setActionModeActive(true);
            setupSpinner(mode);
            // Called directly so the subclass's item visibility rules apply to the newly inflated
            // menu before the bar is first shown.
            onPrepareActionMode(mode, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Both references are cleared first so that refreshMenu, reached through
            // doSelectAllAction below, does not touch the finished mode or its adapter.
            mActionModeEdit = null;
            selectModeAdapter = null;
            doSelectAllAction(false);
            setMainEditMode(false);
            setActionModeActive(false);
            // A reload requested while the mode was open is deferred until now and sent as a
            // delayed CMD_REFRESH message, so the marked list is not replaced while the user is
            // selecting.
            if (mNeedReload) {
                mNeedReload = false;
                sendDelayedMessage(CMD_REFRESH, DELAY_REFRESH_TIME);
            }
        }

        /**
         * Hides the list panel in two-pane mode and turns off the list's adapter menu and pager
         * swiping while active; passing false undoes all of these.
         */
        private void setActionModeActive(boolean active) {
            if (isShowTwoPanel) {
                setFullScreen(active);
            }
            ContentListFragment f = getMainFragment();
            if (f != null) {
                f.setAdapterMenuVisible(!active);
            }
            SwipeControl swipeControl = getSwipeControl();
            if (swipeControl != null) {
                swipeControl.setSwipeable(!active);
            }

        }

        /**
         * Places a spinner as the action mode's custom view; its adapter is kept in
         * selectModeAdapter so refreshMenu can refresh the count label.
         */
        private void setupSpinner(ActionMode mode) {
            // Get the spinner view
            View spinnerContainer = View.inflate(abActivity, R.layout.action_mode_spinner, null);
            ReSelectableSpinner spinner = spinnerContainer.findViewById(R.id.spinner);

            // Create the adapter and set the spinner of the "mode switch" and
            // associate it with an action mode.
            selectModeAdapter = new SelectModeAdapter(abActivity, R.layout.action_mode_spinner_item, new String[] { getString(R.string.select_all),
                    getString(R.string.deselect_all) });
            selectModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            selectModeAdapter.setAutoClose(mAutoClose);
            spinner.setAdapter(selectModeAdapter);
            mode.setCustomView(spinnerContainer);

            // Listen for the selection of an item in the drop-down
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Positions map onto the constants above; any other position is ignored.
                    switch (position) {
                        case SELECT_ALL:
                            doSelectAllAction(true);
                            break;
                        case DE_SELECT_ALL:
                            doSelectAllAction(false);
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {
                }
            });
        }
    }

    /**
     * Identifies a chosen more-options entry by its id.
     */
    @FunctionalInterface
    public interface FileClickOptions {
        int getId();
    }

    @FunctionalInterface
    public interface OptionActions {
        void onMoreOptionsSelected(FileClickOptions opt, BaseItem o);
    }

    /**
     * Filename predicate, as returned by getFileFilterByFilename.
     */
    public interface FileFilter {
        boolean filter(String filename);
    }

    /**
     * Receives the arguments for opening an item; mOnClickListPanelItemListener calls it with the
     * updated path list.
     */
    @FunctionalInterface
    public interface ItemClickListener {
        void onItemClicked(Bundle items);
    }

    protected static final String FILE_CONFLICT = "file_conflict";
    protected static final String FILE_CONFLICT_ACTION = "file_conflict_action";
    protected static final String IGNORE = "ignore";
    protected static final String OVERWRITE = "overwrite";

    protected static final String RENAME = "rename";
    protected final AtomicBoolean isMoreActionFromList = new AtomicBoolean(false);
    protected final AtomicBoolean isCurrentFolderFromList = new AtomicBoolean(false);
    protected final AtomicBoolean isTargetCurrentFolderFromList = new AtomicBoolean(false);
    protected String renameCurrentPath = "";
    /**
     * No-op default, so calling it is harmless when a subclass does not replace it.
     */
    protected ItemClickListener itemClickListener = (itemBundle) -> {
    };
    protected SelectModeAdapter selectModeAdapter;
    protected ContentListFragment.ViewMode mainViewMode = ContentListFragment.ViewMode.LIST;
    protected boolean mIsFullScreen = false;
    protected BaseItem actionPendingItem = null;
    /**
     * History spinner callback: pop = position - 1 entries are removed from the browse history,
     * and only when that is at least 1; position 3 pops 2 entries, while positions 0 and 1 change
     * nothing.
     */
    private final MySpinner.SelectionChangeListener mHistorySelectionChangeListener = position -> {
        int pop = position - 1;
        if (pop <= 0) {
            return;
        }
        BrowseHistory bh = getAvailableBrowseHistory();
        if (bh != null) {
            bh.popHistoryWithTimes(pop);
        }
    };
    /**
     * Each field holds the one pending load for its panel; a new load ends the previous one before
     * starting, and onComplete resets the field to null.
     */
    private AbstractThreadWork mListRefreshWork = null;
    private AbstractThreadWork mMainRefreshWork = null;
    private TextView mSelectPath, mSelectCancel;

    private TextView mSelectDone;

    private View mCreateFolderView;
    /**
     * Overwritten in initOnViewCreated by the enum name in the "browse_mode" argument when that
     * key is present.
     */
    private BrowseMode mBrowseMode = BrowseMode.BROWSE;
    /**
     * Read from "browse_is_folder" with a default of true; only when it is false does refreshMain
     * check for picture and HTML files.
     */
    private boolean mIsFolder = false;
    /**
     * List panel width saved just before hiding, so showing animates back to the same width.
     */
    private int mListContentWidth = 0;
    /**
     * Non-null while a full-screen transition runs; its end listeners reset it to null.
     */
    private SimpleAnimator mCurrentTitlesAnimator = null;
    /**
     * Registered in onResume and unregistered in onPause, so only resumed fragments react to the
     * view mode broadcast.
     */
    private final BroadcastReceiver mUpdateViewModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            changeViewMode();
        }
    };

    /**
     * Set to request a reload that onDestroyActionMode runs once the action mode closes.
     */
    protected boolean mNeedReload = false;

    /**
     * Handles a click in the left list panel. With one history entry (the root) the clicked path t
     * is appended, giving [root, t], and itemClickListener opens it. With more entries t replaces
     * the last entry and becomes the new top of the browse history, so [A, B, C] becomes [A, B,
     * t]. Nothing happens when the history is empty or no BrowseHistory is reachable. The returned
     * null only satisfies the Function type.
     */
    protected final Function<Bundle, Void> mOnClickListPanelItemListener = args -> {
        int size = mHistoryList.size();
        BrowseHistory bh = getAvailableBrowseHistory();
        if (bh != null && size != 0) {
            String t = args.getString("browse_path", "");
            Bundle newArgs = new Bundle(args);
            newArgs.putStringArrayList("browse_path", mHistoryList);
            if (size == 1) {
                mHistoryList.add(t); // WARNING: mHistoryList has changed
                itemClickListener.onItemClicked(newArgs);
            } else {
                mHistoryList.set(size - 1, t); // WARNING: mHistoryList has changed
                bh.replaceTopHistory(newArgs);
            }
        }
        return null;
    };

    @Override
    protected void refreshMenu() {
        super.refreshMenu();
        if (mActionModeEdit != null) {
            mActionModeEdit.invalidate();
        }
        if (selectModeAdapter != null) {
            selectModeAdapter.notifyDataSetChanged();
        }
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (isShowTwoPanel) {
            rootView = inflater.inflate(R.layout.fragment_resource_list_tablet, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_resource_list, container, false);
        }
        mSelectPath = rootView.findViewById(R.id.select_mode_path);
        mSelectCancel = rootView.findViewById(R.id.btn_cancel);
        // Cancel leaves the whole activity with RESULT_CANCELED, so selection mode returns
        // nothing.
        mSelectCancel.setOnClickListener(v -> {
            abActivity.setResult(Activity.RESULT_CANCELED);
            abActivity.finish();
        });
        mSelectDone = rootView.findViewById(R.id.btn_done);
        mSelectDone.setOnClickListener(v -> processSelectMode());
        mCreateFolderView = rootView.findViewById(R.id.select_mode_createfolder);
        View splitLine = rootView.findViewById(R.id.select_mode_split_line);
        mCreateFolderView.setOnClickListener(v -> inputDirName());
        // The separator line is hidden as well, so no stray divider stays next to the missing
        // create-folder button.
        if (!allowCreateFolder) {
            mCreateFolderView.setVisibility(View.GONE);
            splitLine.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = requireContext();
        // init View Mode
        SharedPreferences pref = context.getSharedPreferences("DSFILE_PREFERENCE",
                Context.MODE_PRIVATE);
        int index = pref.getInt("view_mode", 0);
        // The stored int is a ViewMode ordinal written by changeViewMode, and the default 0
        // selects the first enum constant.
        mainViewMode = ContentListFragment.ViewMode.values()[index];
        // register CHANGE_VIEW_MODE
        LocalBroadcastManager.getInstance(context).registerReceiver(mUpdateViewModeReceiver,
                new IntentFilter("com.zalvono.dsfile.CHANGE_VIEW_MODE"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mUpdateViewModeReceiver);
    }

    @Override
    public void onDestroy() {
        if (mActionModeEdit != null) {
            mActionModeEdit.finish();
            mActionModeEdit = null;
        }
        if (mMainRefreshWork != null) {
            mMainRefreshWork.endThread();
        }
        if (mListRefreshWork != null) {
            mListRefreshWork.endThread();
        }
        super.onDestroy();
    }

    /**
     * Confirms the folder chosen in select mode. The depth is measured before updateHistoryPath
     * reloads the list from the arguments. Choosing the folder named in "src_path" shows an error
     * and stays in select mode; otherwise finishing needs a depth above 1, so the root entry alone
     * can never be chosen.
     */
    protected void processSelectMode() {
        int pathSize = getHistoryDeep();
        updateHistoryPath();
        String srcPath = "";
        Bundle arg = getArguments();
        if (arg != null) {
            srcPath = arg.getString("src_path", "");
        }

        if (mCurrentPath.equals(srcPath)) {
            // Show error message and keep in select mode
            Toast.makeText(abActivity, getString(R.string.error_select_conflict), Toast.LENGTH_LONG).show();
        } else if (pathSize > 1) {
            finishSelectMode();
        }
    }

    @Override
    protected void initOnViewCreated() {
        super.initOnViewCreated();
        updateHistoryPath();

        // Transfer browse mode from arguments
        if (mBundle.containsKey("browse_mode")) {
            mBrowseMode = BrowseMode.valueOf(mBundle.getString("browse_mode"));
        }
        mIsFolder = mBundle.getBoolean("browse_is_folder", true);
        // Hide select mode view for BROWSER mode
        View select_mode_top = rootView.findViewById(R.id.selection_mode_top);
        View select_mode_bottom = rootView.findViewById(R.id.selection_mode_bottom);

        // Only the two select modes show the selection bars; any other mode leaves their
        // visibility as it was.
        if (BrowseMode.SELECT_FILES_MODE == mBrowseMode
                || BrowseMode.SELECT_FOLDER_MODE == mBrowseMode) {
            select_mode_top.setVisibility(View.VISIBLE);
            select_mode_bottom.setVisibility(View.VISIBLE);
        } else if (BrowseMode.BROWSE == mBrowseMode) {
            select_mode_top.setVisibility(View.GONE);
            select_mode_bottom.setVisibility(View.GONE);
        }
        Toolbar toolbar = select_mode_top.findViewById(R.id.toolbar);
        // Local browsing posts its own back event type, and every other subclass posts the general
        // one.
        toolbar.setNavigationOnClickListener(v -> {
            if (this instanceof LocalFileBrowserFragment) {
                EventBus.getDefault().post(BackEvent.doBackLocal());
            } else {
                EventBus.getDefault().post(BackEvent.doBackGeneral());
            }
        });

        // The done button label follows the pending file action; other actions keep the label from
        // the layout.
        if (FileActionMode.COPY_MODE == mFileActionMode) {
            mSelectDone.setText(R.string.copy_here);
        } else if (FileActionMode.MOVE_MODE == mFileActionMode) {
            mSelectDone.setText(R.string.move_here);
        }

        // At the root (depth 1), or before the history exists (-1), the done button is disabled
        // and folder creation is hidden, matching the depth rule in processSelectMode.
        int deep = getHistoryDeep();
        if (deep > 1) {
            mSelectDone.setEnabled(true);
            mCreateFolderView.setVisibility(allowCreateFolder ? View.VISIBLE : View.GONE);
        } else {
            mSelectDone.setEnabled(false);
            mCreateFolderView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void updateActionBarCustomView() {
        // The history widget replaces the title only in plain browse mode; select modes keep the
        // toolbar from their own layout.
        if (mActionBar != null && BrowseMode.BROWSE == mBrowseMode && mHistoryWidget != null) {
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(mHistoryWidget);
        }
        setIndicator();
    }

    protected void setIndicator() {
        // A root-level view shows the default indicator; in two-pane mode depth 2 also counts as
        // root level because the root is then shown in the list panel. Deeper special content
        // paths get the image-style back indicator, and all other deeper paths get the normal one.
        if (mHistoryList != null) {
            int size = mHistoryList.size();
            if (size == 1) {
                EventBus.getDefault().post(IndicatorEvent.setDefault());
            } else if (isShowTwoPanel && size == 2) {
                EventBus.getDefault().post(IndicatorEvent.setDefault());
            } else if (Utils.isSpecialContent(mCurrentPath)) {
                EventBus.getDefault().post(IndicatorEvent.setImageBack());
            } else {
                EventBus.getDefault().post(IndicatorEvent.setBack());
            }
        }
    }

    @Override
    protected void refreshContent() {
        refresh(RefreshMode.BOTH, EnumMode.FORCE_MODE);
    }

    protected void refreshForce(RefreshMode mode) {
        refreshForce(mode, true);
    }

    protected void refreshForce(RefreshMode mode, boolean updatePath) {
        refresh(mode, EnumMode.FORCE_MODE, updatePath);
    }

    protected void refresh(RefreshMode mode, EnumMode force) {
        refresh(mode, force, true);
    }

    /**
     * refresh with list and main folder
     * @param mode RefreshMode.MAIN, RefreshMode.LIST, RefreshMode.BOTH
     * @param force EnumMode.FORCE_MODE, AUTO_MODE
     */
    protected void refresh(RefreshMode mode, EnumMode force, boolean updatePath) {
        ContentListFragment f = getMainFragment();
        if (f != null && updatePath) {
            mBundle.putInt("browse_position", f.getFirstVisiblePosition());
            mBundle.putInt("browse_top", f.getFirstVisibleTop());
        }
        int size = this.mHistoryList.size();
        String path = (size == 0) ? this.mCurrentPath : this.mHistoryList.get(size - 1);
        updateCurrentPath(path);
        // may be special content
        setSpecialContent(SpecialContent.NONE);

        if (mode == RefreshMode.MAIN || mode == RefreshMode.BOTH) {
            refreshMain(force);
        }
        if (mode == RefreshMode.LIST || mode == RefreshMode.BOTH) {
            refreshList(force);
        }
        refreshMenu();
    }

    protected void refreshList(EnumMode force) {
        // Single-pane layouts have no list panel to load.
        if (!isShowTwoPanel) {
            return;
        }
        String path = mCurrentPath;
        // The list panel shows the parent of the current path: history [A, B, C] loads B, while a
        // single entry [A] loads the current path A.
        int size = this.mHistoryList.size();
        if (size > 1) {
            path = this.mHistoryList.get(size - 2);
        }
        doEnumListResources(path, force);
    }

    protected void refreshMain(EnumMode force) {
        // In two pane mode, is the case of the first open media, please not to switch fragment.
        Runnable reset = () -> {
            final SwipeControl swipe = getSwipeControl();
            if (isFragmentVisible && swipe != null) {
                swipe.setSwipeable(true);
            }
        };

        // At root depth in two-pane mode the root is already listed on the left, so the main area
        // gets a placeholder instead of a second copy.
        if (isShowTwoPanel && mHistoryList.size() == 1) {
            replaceFragment(R.id.ResourceList_Main, EmptyImageFragment.newInstance());
            reset.run();
            return;
        }

        if (!mIsFolder && Utils.isPicture(mCurrentPath)) {
            setSpecialContent(SpecialContent.IMAGE);
            showImagePagerFragment(mCurrentPath, force);
        } else if (!mIsFolder && Utils.isHtmlFile(mCurrentPath)) {
            setSpecialContent(SpecialContent.WEB);
            replaceFragment(R.id.ResourceList_Main, getWebViewFragment(mCurrentPath));
            reset.run();
        } else {
            doEnumMainResources(mCurrentPath, force);
            reset.run();
        }
    }

    private void doEnumMainResources(final String path, final EnumMode force) {
        // The loading placeholder goes in first, so the panel never shows stale content while the
        // new load is pending.
        replaceFragment(R.id.ResourceList_Main, LoadingFragment.newInstance());
        if (mMainRefreshWork != null) {
            mMainRefreshWork.endThread();
        }
        mMainRefreshWork = new AbstractThreadWork() {
            Exception exception;
            boolean actionSuccess = false;
            List<? extends BaseItem> resList = null;

            @Override
            public void onWorking() {
                try {
                    resList = loadMainContent(path, force);
                    // A null list counts as a failure just like a thrown exception, so subclasses
                    // can return null to trigger the retry screen.
                    actionSuccess = (resList != null);
                } catch (Exception e) {
                    this.exception = e;
                    actionSuccess = false;
                }
            }

            @Override
            public void onComplete() {
                mMainRefreshWork = null;
                // Results that arrive after the fragment is detached are dropped, since no child
                // fragment can be replaced then.
                if (!isAdded()) {
                    return;
                }
                if (actionSuccess) {
                    onLoadMainContentSucceed(path, resList);
                } else {
                    // Each failure shows a retry fragment that repeats the same path and cache
                    // mode. WebIOException shows its own error text, certificate failures go to
                    // handleCertificateException with the same retry, and other SSL errors show a
                    // generic message. Handshake and peer-unverified exceptions both extend
                    // SSLException, so they must be tested before the general SSLException branch.
                    if (this.exception instanceof WebIOException) {
                        new AlertDialog.Builder(abActivity)
                                .setTitle(R.string.error)
                                .setMessage(((WebIOException) this.exception).getErrorString())
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    } else if (this.exception instanceof SSLHandshakeException ||
                            this.exception instanceof SSLPeerUnverifiedException) {
                        handleCertificateException(this.exception, () -> doEnumMainResources(path, force));
                    } else if (this.exception instanceof SSLException) {
                        new AlertDialog.Builder(abActivity)
                                .setTitle(R.string.error)
                                .setMessage(getString(R.string.error_ssl))
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }

                    RetryFragment fragment = RetryFragment.newInstance(v -> {
                        doEnumMainResources(path, force);
                    });
                    replaceFragment(R.id.ResourceList_Main, fragment);
                }
            }
        };
        mMainRefreshWork.startWork();
    }

    /**
     * Subclasses signal failure by returning null or throwing, and both lead to the retry screen.
     */
    protected abstract List<? extends BaseItem> loadMainContent(final String path, final EnumMode force) throws Exception;

    /**
     * Receives the path the load started with, which may no longer be mCurrentPath if navigation
     * went on meanwhile.
     */
    protected abstract void onLoadMainContentSucceed(final String path, final List<? extends BaseItem> resList);

    protected abstract void showImagePagerFragment(String n, EnumMode mode);

    protected abstract Fragment getWebViewFragment(String n);

    /**
     * Same flow as doEnumMainResources for the left panel, except that errors are only printed and
     * every failure leads straight to the retry fragment, with no dialog.
     */
    private void doEnumListResources(final String path, final EnumMode force) {
        replaceFragment(R.id.ResourceList_List, LoadingFragment.newInstance());
        if (mListRefreshWork != null) {
            mListRefreshWork.endThread();
        }
        mListRefreshWork = new AbstractThreadWork() {
            boolean actionSuccess = false;
            List<? extends BaseItem> resList = null;

            @Override
            public void onWorking() {
                try {
                    resList = loadListContent(path, force);
                    actionSuccess = (resList != null);
                } catch (Exception e) {
                    actionSuccess = false;
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                mListRefreshWork = null;
                if (!isAdded()) {
                    return;
                }
                if (actionSuccess) {
                    onLoadListContentSucceed(path, resList);
                } else {
                    RetryFragment fragment = RetryFragment.newInstance(v1 -> {
                        doEnumListResources(path, force);
                    });

                    replaceFragment(R.id.ResourceList_List, fragment);
                }
            }
        };
        mListRefreshWork.startWork();
    }

    protected abstract List<? extends BaseItem> loadListContent(final String path, final EnumMode force) throws Exception;

    protected abstract void onLoadListContentSucceed(final String path, final List<? extends BaseItem> resList);

    protected BrowseMode getBrowseMode() {
        return this.mBrowseMode;
    }

    private void updateHistoryPath() {
        // Copies the argument list into a new ArrayList, so later set and add calls on
        // mHistoryList leave the stored argument list untouched. mBundle is expected to hold
        // "browse_path" by the time this runs.
        mHistoryList = new ArrayList<>(mBundle.getStringArrayList("browse_path"));
        int size = this.mHistoryList.size();
        String path = (size == 0) ? this.mCurrentPath : this.mHistoryList.get(size - 1);
        updateCurrentPath(path);
    }

    /**
     * Makes path current. When the history is non-empty it also overwrites the last entry and
     * shows the path in the select-mode header. In every case it hands the list to the history
     * widget and highlights the matching row in the left list, found by using the path as an item
     * id.
     */
    protected void updateCurrentPath(String path) {
        mCurrentPath = path;
        if (!mHistoryList.isEmpty()) {
            mSelectPath.setText(path);
            mHistoryList.set(mHistoryList.size() - 1, path); // WARNING: mHistoryList has changed
        }

        mHistoryWidget.setHistoryList(mHistoryList, mHistorySelectionChangeListener);

        ContentListFragment contentFragment = getListFragment();
        if (contentFragment != null) {
            ItemRListAdapter adapter = contentFragment.getItemAdapter();
            if (adapter != null) {
                adapter.setSelection(adapter.getPositionById(mCurrentPath));
            }
        }
    }

    protected void finishSelectMode() {
    }

    /**
     * Returns -1 before the history is loaded, so callers comparing with > 1 treat that case like
     * the root.
     */
    protected int getHistoryDeep() {
        if (mHistoryList == null) {
            return -1;
        }
        return mHistoryList.size();
    }

    protected abstract void inputDirName();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isSpecialContent()) {
            inflater.inflate(R.menu.viewfile_menu, menu);
        } else if (BrowseMode.BROWSE == mBrowseMode) {
            inflater.inflate(R.menu.abs_resource_menu, menu);
            bindSearchViewAction(menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Skipped until the base class reports initialization, since the items below may not exist
        // yet.
        if (!isInitialized) {
            return;
        }
        // adjust the menu visibility base on the view size
        if (isSpecialContent()) {
            // In two-pane mode exactly one of the full-screen and restore items is visible,
            // depending on the current state.
            if (isShowTwoPanel) {
                menu.findItem(R.id.menu_item_fullscreen).setVisible(!isFullScreen());
                menu.findItem(R.id.menu_item_oriscreen).setVisible(isFullScreen());
            } else { // fullscreen doesn't appear in general mode
                menu.findItem(R.id.menu_item_fullscreen).setVisible(false);
                menu.findItem(R.id.menu_item_oriscreen).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_item_fullscreen) {
            setFullScreen(true);
            abActivity.supportInvalidateOptionsMenu();
        } else if (id == R.id.menu_item_oriscreen) {
            setFullScreen(false);
            abActivity.supportInvalidateOptionsMenu();
        } else if (id == R.id.menu_item_mode) {
            // send changing view mode event
            Intent intent = new Intent("com.zalvono.dsfile.CHANGE_VIEW_MODE");
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    // change the mode between Grid view and List view
    private void changeViewMode() {
        // change mode
        if (mainViewMode == ContentListFragment.ViewMode.LIST) {
            mainViewMode = ContentListFragment.ViewMode.GRID;
        } else if (mainViewMode == ContentListFragment.ViewMode.GRID) {
            mainViewMode = ContentListFragment.ViewMode.LIST;
        }
        // save new mode
        SharedPreferences pref = abActivity.getSharedPreferences("DSFILE_PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Saved as an ordinal, the form onResume indexes back into ViewMode.values().
        edit.putInt("view_mode", mainViewMode.ordinal());
        edit.apply();
        // update the view
        ContentListFragment f = getMainFragment();
        if (f != null) {
            f.setViewMode(mainViewMode);
        }
    }

    /**
     * Only the advanced list fragment supports filtering; false is returned otherwise, and also
     * while a loading or retry fragment fills the main area.
     */
    protected boolean applyMainFilter(String filter) {
        ContentListFragment f = getMainFragment();
        if (f instanceof AdvancedContentListFragment) {
            AdvancedContentListFragment main = (AdvancedContentListFragment) f;
            main.setFilter(filter);
            return true;
        }
        return false;
    }

    protected void bindSearchViewAction(Menu menu) {
        final MenuItem item = menu.findItem(R.id.menu_item_filter);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        // Starts collapsed each time the menu is rebuilt.
        searchView.onActionViewCollapsed();
        searchView.setQueryHint(getString(R.string.filter));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // The isAdded check keeps filter input from reaching child fragments after the
                // fragment is detached.
                return isAdded() && applyMainFilter(newText);
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return isAdded() && applyMainFilter(query);
            }
        });
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // While search is expanded the custom history view is hidden to make room;
                // collapsing clears the query and brings the history view back.
                if (mActionBar != null) {
                    mActionBar.setDisplayShowCustomEnabled(false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchView.setQuery("", false);
                if (mActionBar != null) {
                    mActionBar.setDisplayShowCustomEnabled(true);
                }
                return true;
            }
        });
    }

    /**
     * Has no effect when the main area holds anything other than a ContentListFragment.
     */
    protected void setMainEditMode(boolean flag) {
        ContentListFragment f = getMainFragment();
        if (f != null) {
            f.setEditMode(flag);
        }
    }

    protected abstract boolean startActionMode(boolean auto_close);

    /**
     * Returns null when detached; otherwise whatever fragment fills the main container, which may
     * be a loader, a retry screen or a viewer.
     */
    protected Fragment getContentFragment() {
        if (!isAdded()) {
            return null;
        }
        FragmentManager fm = getChildFragmentManager();
        return fm.findFragmentById(R.id.ResourceList_Main);
    }

    /**
     * Returns null when detached or when the main container holds a fragment that is not a list;
     * the helpers below rely on this and fall back to zero or an empty result.
     */
    protected ContentListFragment getMainFragment() {
        if (!isAdded()) {
            return null;
        }
        ContentListFragment f = null;
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.ResourceList_Main);
        if (fragment instanceof ContentListFragment) {
            f = (ContentListFragment) fragment;
        }
        return f;
    }

    protected ContentListFragment getListFragment() {
        if (!isAdded()) {
            return null;
        }
        ContentListFragment f = null;
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.ResourceList_List);
        if (fragment instanceof ContentListFragment) {
            f = (ContentListFragment) fragment;
        }
        return f;
    }

    protected int getMainItemCount() {
        ContentListFragment f = getMainFragment();
        if (f != null) {
            return f.getItemCount();
        }
        return 0;
    }

    protected int getMainMarkedItemCount() {
        ContentListFragment f = getMainFragment();
        if (f != null) {
            return f.getMarkedItemCount();
        }
        return 0;
    }

    /**
     * Never returns null; an empty array stands for no list.
     */
    protected BaseItem[] getMainMarkedItems() {
        ContentListFragment f = getMainFragment();
        if (f != null) {
            return f.getMarkedItems();
        }
        return new BaseItem[0];
    }

    /**
     * A single pending item, set when an action starts from one row, takes precedence over the
     * marked items; onCreateActionMode and closeActionMode clear it.
     */
    protected BaseItem[] getActionPendingOrMainMarkedItems() {
        if (actionPendingItem != null) {
            return new BaseItem[] { actionPendingItem };
        }
        return getMainMarkedItems();
    }

    @SuppressWarnings("unchecked")
    protected <T extends BaseItem> T getMainExactOneSelectedItem(Class<T> c) {
        BaseItem[] items = getMainMarkedItems();
        if (items.length != 1) {
            return null;
        }
        return c.isInstance(items[0]) ? ((T) items[0]) : null;
    }

    /**
     * Marks or unmarks every row, then refreshes the menu so the spinner count label follows.
     */
    protected void doSelectAllAction(boolean selectAll) {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.ResourceList_Main);
        if (fragment instanceof ContentListFragment) {
            ContentListFragment f = (ContentListFragment) fragment;
            f.markall(selectAll);
            refreshMenu();
        }
    }

    private int getSelectedItemCount() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.ResourceList_Main);
        if (fragment instanceof ContentListFragment) {
            ContentListFragment f = (ContentListFragment) fragment;
            return f.getMarkedItemCount();
        }
        return 0;
    }

    protected boolean startActionMode() {
        return startActionMode(false);
    }

    protected void setFullScreen(boolean isFullScreen) {
        // Layouts without a list panel, as in single-pane mode, ignore the call and keep
        // mIsFullScreen unchanged.
        View v = rootView.findViewById(R.id.ResourceList_List_Layout);
        if (v == null) {
            return;
        }

        SwipeControl swipe = getSwipeControl();
        if (swipe != null) {
            // Swiping is disabled in full screen and enabled again on return.
            swipe.setSwipeable(!isFullScreen);
        }
        mIsFullScreen = isFullScreen;
        resizeScreenAnimation();
    }

    protected boolean isFullScreen() {
        return mIsFullScreen;
    }

    private void resizeScreenAnimation() {
        // Toggles the list panel. It shows the list when the list is gone or a transition is still
        // running, and otherwise hides it. Hiding first saves the current width, then shrinks the
        // list to 0 and fades it out while the main panel takes up the freed width.
        View listView = rootView.findViewById(R.id.ResourceList_List_Layout);
        View mainView = rootView.findViewById(R.id.ResourceList_Main_Layout);
        int maxWidth = mainView.getWidth();
        // show the list when it is hidden or an animation is still running
        boolean showList = View.GONE == listView.getVisibility() || mCurrentTitlesAnimator != null;

        if (mCurrentTitlesAnimator != null)
            mCurrentTitlesAnimator.cancel();
        // The width is saved only when hiding, because a hidden or shrinking list does not have
        // its full width.
        if (!showList)
            mListContentWidth = listView.getWidth();
        try {
            LinearLayout.LayoutParams llpList = (LinearLayout.LayoutParams) listView.getLayoutParams();
            LinearLayout.LayoutParams llpMain = (LinearLayout.LayoutParams) mainView.getLayoutParams();

            SimpleAnimator widthAnimator = new SimpleAnimator();
            widthAnimator.setPropertyHolder(listView,
                    SimpleAnimator.getValueHolderByInt("right", showList ? mListContentWidth : 0),
                    SimpleAnimator.getValueHolderByFloat("alpha", showList ? 1f : 0f));
            // When hiding with main 600 and list 300, a list width of 100 gives main 600 + 300 -
            // 100 = 800; when showing from a main width of 900, a list width of 300 gives main 900
            // - 300 = 600.
            widthAnimator.setAnimatorUpdateListener(newWidth -> {
                llpList.width = newWidth;
                if (showList)
                    llpMain.width = maxWidth - newWidth;
                else
                    llpMain.width = maxWidth + mListContentWidth - newWidth;

                listView.setLayoutParams(llpList);
                mainView.setLayoutParams(llpMain);
            });

            if (showList) {
                listView.setVisibility(View.VISIBLE);
                // At the end the fixed widths are replaced by the resource weights, so both panels
                // share space by weight again.
                widthAnimator.setAnimatorListener(() -> {
                    mCurrentTitlesAnimator = null;
                    llpList.weight = abActivity.getResources().getInteger(R.integer.left_panel_weight);
                    llpMain.weight = abActivity.getResources().getInteger(R.integer.right_panel_weight);
                    listView.setLayoutParams(llpList);
                    mainView.setLayoutParams(llpMain);
                });
            } else {
                // At the end the list is removed from layout and the main panel gets the whole
                // weight.
                widthAnimator.setAnimatorListener(() -> {
                    mCurrentTitlesAnimator = null;
                    listView.setVisibility(View.GONE);
                    llpList.weight = 0;
                    llpMain.weight = abActivity.getResources().getInteger(R.integer.total_weight);
                    listView.setLayoutParams(llpList);
                    mainView.setLayoutParams(llpMain);
                });
            }
            widthAnimator.start();
            mCurrentTitlesAnimator = widthAnimator;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        refreshMenu();
    }

    /**
     * Returns a predicate for the same file category as filename, picture or HTML, or null for any
     * other type.
     */
    protected FileFilter getFileFilterByFilename(String filename) {
        if (Utils.isPicture(filename)) {
            return Utils::isPicture;
        } else if (Utils.isHtmlFile(filename)) {
            return Utils::isHtmlFile;
        }

        return null;
    }

    /**
     * Finishing the mode leads to onDestroyActionMode, which undoes the edit state.
     */
    protected void closeActionMode() {
        actionPendingItem = null;
        if (mActionModeEdit != null) {
            mActionModeEdit.finish();
        }
    }

    /**
     * Returns an empty list here; subclasses that show images supply the items.
     */
    protected ArrayList<ImagePagerFragment.PagerImageItem> extractImageItemList(List<? extends BaseItem> list) {
        return new ArrayList<>();
    }

    protected Runnable actionAfterGrantPermission;

    /**
     * The action is kept in actionAfterGrantPermission and runs now only when
     * Utils.checkPermission reports the permission granted.
     */
    protected void checkGranted(Runnable action) {
        actionAfterGrantPermission = action;
        if (Utils.checkPermission(this)) {
            action.run();
        }
    }

    protected Runnable actionAfterDeniedPermission;

    /**
     * Same as the three-argument form with a no-op for the denied case.
     */
    protected void checkGranted(String permission, Runnable action) {
        checkGranted(permission, action, () -> {
        });
    }

    /**
     * Both actions are stored, and exactly one of them runs right away, depending on the current
     * permission state.
     */
    protected void checkGranted(String permission, Runnable action, Runnable elseAction) {
        actionAfterGrantPermission = action;
        actionAfterDeniedPermission = elseAction;
        if (Utils.checkPermission(this, permission)) {
            action.run();
        } else {
            elseAction.run();
        }
    }

    /**
     * A parent fragment that keeps history is preferred over the activity; null means no history
     * is reachable, and the history listeners above then do nothing.
     */
    protected BrowseHistory getAvailableBrowseHistory() {
        Fragment f = getParentFragment();
        if (f instanceof BrowseHistory) {
            return (BrowseHistory) f;
        }

        if (abActivity instanceof BrowseHistory) {
            return (BrowseHistory) abActivity;
        }
        return null;
    }
}
