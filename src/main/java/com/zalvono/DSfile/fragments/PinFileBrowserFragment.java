/*
 * Shows the pinned files as a list and lets the user open, copy, upload, delete, inspect or
 * re-sync them. The list comes from the PinFileModel singleton. loadMainContent reuses the model's
 * in-memory list in cache mode and falls back to a full load-and-check when that list is empty.
 * The result is kept in the static cachePinList for getCachedList. The fragment registers as a
 * model listener in onCreate and unregisters in onDestroy, so each model change redraws the list.
 * Single items are handled through an action sheet, and marked items through PinActionModeEdit.
 * Both paths end in onMoreOptionsSelected-style handlers, and deletes run on a background worker
 * that ends with a cache-mode refresh.
 */
package com.zalvono.DSfile.fragments;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.AudioPlay;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.item.local.PinFileItem;
import com.zalvono.DSfile.item.local.PinItemComparator;
import com.zalvono.DSfile.item.local.ResourceItem;
import com.zalvono.DSfile.models.PinFileModel;
import com.zalvono.DSfile.util.FileUtil;
import com.zalvono.DSfile.util.PreferenceHelper;
import com.zalvono.DSfile.util.UDCHelper;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.util.data.FileSortOrder;
import com.zalvono.DSfile.util.data.PinFileSortType;
import com.zalvono.DSfile.widget.AdvancedContentListFragment;
import com.zalvono.DSfile.widget.ContentListFragment;
import com.zalvono.DSfile.widget.OptionMenuActionSheet;
import com.zalvono.DSfile.widget.SwipeControlViewPager;
import com.zalvono.lib.manager.CacheFileManager;
import com.zalvono.lib.task.AbstractThreadWork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PinFileBrowserFragment extends LocalFileBrowserFragment implements PinFileModel.PinFileModelListener {

    private static final String LOG_TAG = "PinFileBrowserFragment";
    /**
     * Static, so it is shared by every instance of this fragment. Only loadMainContent writes it,
     * and it holds null after a failed load because doEnumMainResources returns null on any
     * exception.
     */
    private static List<PinFileItem> cachePinList;
    /**
     * Read from the ten_inch_screen boolean resource in onCreate, and used only to decide which
     * edit actions stay on the action bar.
     */
    private boolean mIsShowTwoPanel = false;

    /**
     * Used by execCommand: instead of refreshing at once, it posts CMD_REFRESH to run after
     * DELAY_REFRESH_TIME.
     */
    private final AbsBasicFragment.ProcessCommandAction mProcessCommandAction = () -> sendDelayedMessage(CMD_REFRESH, DELAY_REFRESH_TIME);

    /**
     * Options offered for a single pinned file; each constant carries the string resource id that
     * getId returns for its label.
     */
    public enum PinFileClickOptions implements AbsResourceFragment.FileClickOptions {
        COPY(R.string.copy), DELETE(R.string.delete), OPEN(R.string.open), PROPERTY(R.string.properties), UPDATE_NOW(R.string.update_now), UPLOAD(R.string.upload);

        private final int id;

        PinFileClickOptions(final int id) {
            this.id = id;
        }

        @Override
        public int getId() {
            return id;
        }

        /**
         * The list order is the display order. The result depends on login and the item. Logged
         * in, with the item's server equal to the address the user typed and canUpdate true, gives
         * six options including UPDATE_NOW. Logged in to another server gives five, without
         * UPDATE_NOW. Logged out gives four, with neither UPLOAD nor UPDATE_NOW.
         */
        public static List<PinFileClickOptions> getFileActions(PinFileItem item) {
            AbsConnectionManager manager = AbsConnectionManager.getInstance();
            if (manager.isLogin()) {
                if (item.getServer().equals(manager.getUserInputAddress()) && item.canUpdate()) {
                    return Arrays.asList(PROPERTY, OPEN, UPLOAD, UPDATE_NOW, COPY, DELETE);
                }
                return Arrays.asList(PROPERTY, OPEN, UPLOAD, COPY, DELETE);
            }
            return Arrays.asList(PROPERTY, OPEN, COPY, DELETE);
        }
    }

    /**
     * Only the arguments go through setArgumentsByCopy; the click listener and swipe control are
     * set straight on the new instance.
     */
    public static PinFileBrowserFragment newInstance(final AbsResourceFragment.ItemClickListener itemClickListener,
                                                     SwipeControlViewPager.SwipeControl swapControl, final Bundle argument) {
        final PinFileBrowserFragment fragment = new PinFileBrowserFragment();
        fragment.setArgumentsByCopy(argument);
        fragment.itemClickListener = itemClickListener;
        fragment.setSwapControl(swapControl);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to an empty Bundle, so later reads of mBundle need no null check.
        mBundle = getArguments();
        if (mBundle == null) {
            mBundle = new Bundle();
        }
        mIsShowTwoPanel = getResources().getBoolean(R.bool.ten_inch_screen);
        // Paired with removeListener in onDestroy, so the model calls onPinFileChanged for the
        // whole life of the fragment, paused or not.
        PinFileModel.getInstance().addListener(this);
        FileUtil.pinFilesMigration();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the model's current list on every resume; no reload is done here.
        notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PinFileModel.getInstance().removeListener(this);
    }

    @Override
    public void onPinFileChanged() {
        notifyDataSetChanged();
    }

    /**
     * Does nothing when the main list fragment does not exist yet, so model callbacks that arrive
     * early are harmless.
     */
    private void notifyDataSetChanged() {
        ContentListFragment fragment = getMainFragment();
        if (fragment != null) {
            fragment.notifyDataSetChanged();
        }
    }

    /**
     * Sorting works only on an AdvancedContentListFragment. Sort type, order and whether to group
     * by source type are all read from preferences at call time. This method is also the callback
     * the sort dialog runs after the user changes those preferences.
     */
    protected void sortContent() {
        ContentListFragment fragment = getMainFragment();
        if (fragment instanceof AdvancedContentListFragment) {
            PinFileSortType sortType = PreferenceHelper.getPinSortType();
            FileSortOrder sortOrder = PreferenceHelper.getPinSortOrder();
            ((AdvancedContentListFragment) fragment).sortContent(new PinItemComparator(sortType, sortOrder));
            fragment.setUseSection(PreferenceHelper.isPinSortUseSourceType());
        }
    }

    @Override
    protected void updateCurrentPath(String newHistoryPath) {
        super.updateCurrentPath(newHistoryPath);
        // The pin page has no folder tree, so the history widget is emptied after every path
        // update.
        mHistoryWidget.clearHistoryList();
    }

    @Override
    protected void myInit() {
        // The first load uses cache mode, so an already filled model list is shown without
        // touching storage.
        refresh(AbsBasicFragment.RefreshMode.BOTH, CacheFileManager.EnumMode.CACHE_MODE, false);
    }

    @Override
    protected List<? extends ResourceItem> getCachedList() {
        return cachePinList;
    }

    /**
     * The calls run in order: loadPinFiles fills the model, checkPinFiles validates it, and
     * getList reads the result. Any exception gives null rather than a partial list.
     */
    private List<PinFileItem> doEnumMainResources() {
        List<PinFileItem> resourceItems;
        try {
            PinFileModel.getInstance().loadPinFiles(abActivity);
            PinFileModel.getInstance().checkPinFiles(abActivity);
            resourceItems = PinFileModel.getInstance().getList();
        } catch (Exception e) {
            resourceItems = null;
            e.printStackTrace();
        }
        return resourceItems;
    }

    @Override
    protected List<ResourceItem> doEnumLocalFiles(AbsBasicFragment.RefreshMode refreshMode, String newHistoryPath) {
        // Ignores both refresh mode and path, and returns a new ArrayList, so the caller can
        // change it without touching the model's list.
        return new ArrayList<>(PinFileModel.getInstance().getList());
    }


    @Override
    protected List<? extends BaseItem> loadMainContent(String localPath, CacheFileManager.EnumMode enumMode) {
        List<PinFileItem> pinItems;

        if (enumMode == CacheFileManager.EnumMode.CACHE_MODE) {
            pinItems = PinFileModel.getInstance().getList();
            if (pinItems.isEmpty()) { // no cache, load file
                pinItems = doEnumMainResources();
            }
        } else { // file mode
            pinItems = doEnumMainResources();
        }
        cachePinList = pinItems;
        return pinItems;
    }

    @Override
    protected List<? extends BaseItem> loadListContent(String listPath, CacheFileManager.EnumMode enumMode) {
        // Same choice as loadMainContent, except that an empty cached list is returned as-is and
        // cachePinList is left untouched.
        return (enumMode == CacheFileManager.EnumMode.CACHE_MODE) ? PinFileModel.getInstance().getList() : doEnumMainResources();
    }

    @Override
    protected void bindMainItemClickAction(ContentListFragment fragment) {
        // Clicks are ignored in select mode. Otherwise special content goes to procSpecialItem.
        // Audio plays only if the activity implements AudioPlay; with any other activity an audio
        // click does nothing. Everything else is opened with openFile.
        fragment.setOnItemClickAction(new ContentListFragment.OnItemClickAction() {
            @Override
            public void action(BaseItem item, int position) {
                final PinFileItem pinFileItem = (PinFileItem) item;
                if (!isSelectMode()) {
                    final String localPath = pinFileItem.getLocalPath();
                    if (Utils.isSpecialContent(localPath)) {
                        procSpecialItem(pinFileItem);
                    } else if (Utils.isAudio(true, localPath)) {
                        if (abActivity instanceof AudioPlay) {
                            ((AudioPlay) abActivity).playAudio(localPath);
                        }
                    } else { // open
                        openFile(pinFileItem);
                    }
                }

            }

            @Override
            public void checked(BaseItem item, int position) {
                // With the edit action mode active, the menu is refreshed so its enabled states
                // follow the new marks. In plain select mode, only the list is redrawn to show the
                // check state.
                if (mActionModeEdit != null) {
                    refreshMenu();
                } else if (isSelectMode()) {
                    ContentListFragment fragment = getMainFragment();
                    if (fragment != null) {
                        fragment.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void longClick(BaseItem item, int position) {
                // Marks the pressed item only if startActionMode actually started a new mode. It
                // does not when a mode is already active or the browse mode is not BROWSE.
                if (startActionMode(true)) {
                    fragment.onListItemClick(position);
                }
            }

            @Override
            public void onMenuClick(View view, BaseItem baseItem) {
                // The overflow menu is blocked while editing or selecting, so the action sheet and
                // action mode never act at once.
                if (mActionModeEdit != null || isSelectMode()) {
                    return;
                }
                if (baseItem instanceof PinFileItem) {
                    moreAction(view, (PinFileItem) baseItem);
                }
            }
        });
    }

    @Override
    protected void bindListItemClickAction(ContentListFragment fragment) {
        // The secondary list routes clicks the same way as the main list, but check changes and
        // long presses do nothing there.
        fragment.setOnItemClickAction(new ContentListFragment.OnItemClickAction() {
            @Override
            public void action(BaseItem item, int position) {
                final PinFileItem pinFileItem = (PinFileItem) item;
                if (!isSelectMode()) {
                    final String localPath = pinFileItem.getLocalPath();
                    if (Utils.isSpecialContent(localPath)) {
                        procSpecialItem(pinFileItem);
                    } else if (Utils.isAudio(true, localPath)) {
                        if (abActivity instanceof AudioPlay) {
                            ((AudioPlay) abActivity).playAudio(localPath);
                        }
                    } else { // open
                        openFile(pinFileItem);
                    }
                }

            }

            @Override
            public void checked(BaseItem item, int position) {
            }

            @Override
            public void longClick(BaseItem item, int position) {

            }

            @Override
            public void onMenuClick(View view, BaseItem baseItem) {
                if (mActionModeEdit != null || isSelectMode()) {
                    return;
                }
                if (baseItem instanceof PinFileItem) {
                    moreAction(view, (PinFileItem) baseItem);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Special content keeps the parent's menu; otherwise the pin menu is inflated and its
        // search view wired up.
        if (isSpecialContent()) {
            super.onCreateOptionsMenu(menu, inflater);
        } else {
            inflater.inflate(R.menu.pin_fragment_menu, menu);
            bindSearchViewAction(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_item_sort_option) {
            // The sort dialog calls sortContent when it is done. Both branches still fall through
            // to super.
            PinSortOptionFragment.newInstance(this::sortContent).show(getChildFragmentManager(), null);
        } else if (id == R.id.menu_item_edit) {
            startActionMode();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The sheet lists only the options getFileActions allows for this item, and the chosen option
     * is delivered to onMoreOptionsSelected.
     */
    protected void moreAction(View v, PinFileItem pinFileItem) {
        List<PinFileClickOptions> actions = PinFileClickOptions.getFileActions(pinFileItem);
        OptionMenuActionSheet actionSheet = new OptionMenuActionSheet(requireContext(), this::onMoreOptionsSelected)
                .buildActionSheet(pinFileItem, actions);
        actionSheet.show(v);
    }

    @Override
    protected void onMoreOptionsSelected(AbsResourceFragment.FileClickOptions label, BaseItem item) {
        // The choice is recorded and the item stored as actionPendingItem before the type check,
        // so both happen even for labels of another type that return early. COPY picks a local
        // destination and UPLOAD a remote one, both starting at the default folder. UPDATE_NOW
        // re-syncs the item through pinFile.
        UDCHelper.recordMoreOption(label.toString());
        final PinFileItem pinFileItem = (PinFileItem) item;
        actionPendingItem = pinFileItem;
        if (!(label instanceof PinFileClickOptions)) {
            return;
        }
        switch ((PinFileClickOptions) label) {
            case COPY: {
                selectDestination(AbsBasicFragment.SourceOptions.LOCAL, AbsBasicFragment.FileActionMode.COPY_MODE, FileUtil.getDefaultFolder());
                break;
            }
            case UPLOAD: {
                selectDestination(AbsBasicFragment.SourceOptions.REMOTE, AbsBasicFragment.FileActionMode.UPLOAD_MODE, FileUtil.getDefaultFolder());
                break;
            }
            case DELETE: {
                doDelete(pinFileItem);
                break;
            }
            case OPEN: {
                openFile(pinFileItem);
                break;
            }
            case PROPERTY: {
                PinPropertyFragment pinPropertyFragment = PinPropertyFragment.newInstance(pinFileItem);
                pinPropertyFragment.show(getChildFragmentManager(), null);
                break;
            }
            case UPDATE_NOW: {
                pinFile(pinFileItem);
                break;
            }
        }
    }

    /**
     * Asks the model to sync this one item, then closes any open action mode.
     */
    private void pinFile(PinFileItem pinFileItem) {
        PinFileModel.getInstance().syncItem(pinFileItem);
        closeActionMode();
    }

    /**
     * Runs the shared command path with the delayed-refresh action above.
     */
    public void execCommand() {
        execCommand(mProcessCommandAction);
    }

    /**
     * Asks for confirmation first; nothing is removed on "no". A non-null item, from the action
     * sheet, removes just that file. Null, from action mode, removes every pending or marked item,
     * but returns early when the main list is empty. Removal runs on a worker behind a progress
     * dialog. On completion the action mode is finished and the list refreshed in cache mode, so
     * the updated model list is shown.
     */
    protected void doDelete(final PinFileItem pinFileItem) {
        final AlertDialog.Builder msgBox = new AlertDialog.Builder(abActivity);
        msgBox.setTitle(R.string.app_name)
                .setMessage(R.string.delete_select)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // A previous dialog is dismissed only if still showing; either way mDialog is
                    // replaced with a new one below.
                    if (mDialog != null) {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                    }
                    mDialog = new ProgressDialog(abActivity);
                    mDialog.setCanceledOnTouchOutside(false);
                    mDialog.setMessage(getResources().getString(R.string.processing));
                    AbstractThreadWork abstractThreadWork = new AbstractThreadWork() {
                        @Override
                        public void onWorking() {
                            if (pinFileItem != null) {
                                PinFileModel.getInstance().removePinFile(abActivity, pinFileItem);
                            } else {
                                BaseItem[] items = getActionPendingOrMainMarkedItems();
                                if (getMainItemCount() == 0) {
                                    return;
                                }
                                for (BaseItem item : items) {
                                    PinFileItem tmpItem = (PinFileItem) item;
                                    PinFileModel.getInstance().removePinFile(abActivity, tmpItem);
                                }
                            }
                        }

                        @Override
                        public void onComplete() {
                            if (mActionModeEdit != null) {
                                mActionModeEdit.finish();
                            }
                            refresh(AbsBasicFragment.RefreshMode.BOTH, CacheFileManager.EnumMode.CACHE_MODE);
                        }
                    };
                    abstractThreadWork.setProgressDialog(mDialog);
                    abstractThreadWork.startWork();
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Edit mode for marked pins. It uses the pin edit menu, and every prepare pass recomputes
     * which actions apply to the current marks.
     */
    protected class PinActionModeEdit extends ActionModeEdit {

        PinActionModeEdit(final boolean macroItemClick) {
            super(macroItemClick);
            menuResource = R.menu.pin_file_edit_menu;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            // Copy needs at least one marked item and no folder among the marks; upload and delete
            // need only one marked item.
            final int itemCount = getMainMarkedItemCount();
            final boolean isCopyEnabled = itemCount > 0 && isMainMarkedNoneMatchFolder();
            final boolean isUploadEnabled = itemCount > 0;
            final boolean isDeleteEnabled = itemCount > 0;

            // copy menu
            final Resources res = App.getContext().getResources();
            // mutate gives this icon its own state, so the alpha change does not dim other uses of
            // the same drawable. Alpha 128 gives the half-faded look of a disabled action.
            final Drawable copy = ResourcesCompat.getDrawable(res, R.drawable.tool_copy, null).mutate();
            if (!isCopyEnabled) {
                copy.setAlpha(128);
            }
            final MenuItem copyItem = menu.findItem(R.id.menu_item_copy);
            copyItem.setIcon(copy);
            copyItem.setEnabled(isCopyEnabled);

            // upload menu
            final Drawable upload = ResourcesCompat.getDrawable(res, R.drawable.tool_upload, null).mutate();
            if (!isUploadEnabled) {
                upload.setAlpha(128);
            }
            final MenuItem uploadItem = menu.findItem(R.id.menu_item_upload);
            // Upload is hidden, not just disabled, when not logged in.
            AbsConnectionManager cm = AbsConnectionManager.getInstance();
            if (cm.isLogin()) {
                uploadItem.setVisible(true);
                uploadItem.setIcon(upload);
                uploadItem.setEnabled(isUploadEnabled);
            } else {
                uploadItem.setVisible(false);
            }

            // delete menu
            final Drawable delete = ResourcesCompat.getDrawable(res, R.drawable.tool_trash, null).mutate();
            if (!isDeleteEnabled) {
                delete.setAlpha(128);
            }
            final MenuItem deleteItem = menu.findItem(R.id.menu_item_delete);
            deleteItem.setIcon(delete);
            deleteItem.setEnabled(isDeleteEnabled);

            final MenuItem openItem = menu.findItem(R.id.menu_item_open);
            final MenuItem propertyItem = menu.findItem(R.id.menu_item_property);
            final MenuItem updateItem = menu.findItem(R.id.menu_item_update);
            // Open, properties and update need exactly one selected item. Update also needs the
            // same login, server and canUpdate test used by getFileActions, so the sheet and this
            // menu agree.
            PinFileItem selectedPinFileItem = getMainExactOneSelectedItem(PinFileItem.class);
            if (selectedPinFileItem != null) {
                openItem.setEnabled(true);
                propertyItem.setEnabled(true);
                AbsConnectionManager cm1 = AbsConnectionManager.getInstance();
                String userInputAddress = cm1.getUserInputAddress();
                boolean showUpdateNow = cm1.isLogin() &&
                        selectedPinFileItem.getServer().equals(userInputAddress) &&
                        selectedPinFileItem.canUpdate();
                updateItem.setEnabled(showUpdateNow);
            } else {
                openItem.setEnabled(false);
                propertyItem.setEnabled(false);
                updateItem.setEnabled(false);
            }

            // Tablets keep copy, upload and delete on the bar; other screens keep only copy there
            // and move the other two to the overflow.
            if (mIsShowTwoPanel) {
                MenuItemCompat.setShowAsAction(copyItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                MenuItemCompat.setShowAsAction(uploadItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                MenuItemCompat.setShowAsAction(deleteItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            } else {
                MenuItemCompat.setShowAsAction(copyItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                MenuItemCompat.setShowAsAction(uploadItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
                MenuItemCompat.setShowAsAction(deleteItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
            }
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            // Null when zero or several items are selected, so open, property and update then do
            // nothing.
            PinFileItem selectedPinFileItem = getMainExactOneSelectedItem(PinFileItem.class);
            final int id = item.getItemId();
            if (id == R.id.menu_item_copy) {
                selectDestination(AbsBasicFragment.SourceOptions.LOCAL, AbsBasicFragment.FileActionMode.COPY_MODE, FileUtil.getDefaultFolder());
            } else if (id == R.id.menu_item_upload) {
                selectDestination(AbsBasicFragment.SourceOptions.REMOTE, AbsBasicFragment.FileActionMode.UPLOAD_MODE, FileUtil.getDefaultFolder());
            } else if (id == R.id.menu_item_delete) {
                // Passing null makes doDelete remove all pending or marked items rather than a
                // single one.
                doDelete(null);
            } else if (id == R.id.menu_item_open) {
                if (selectedPinFileItem != null) {
                    openFile(selectedPinFileItem);
                }
            } else if (id == R.id.menu_item_property) {
                if (selectedPinFileItem != null) {
                    PinPropertyFragment pinPropertyFragment = PinPropertyFragment.newInstance(selectedPinFileItem);
                    pinPropertyFragment.show(getChildFragmentManager(), null);
                    // Showing properties ends the action mode; opening a file leaves it active.
                    closeActionMode();
                }
            } else if (id == R.id.menu_item_update) {
                if (selectedPinFileItem != null) {
                    pinFile(selectedPinFileItem);
                }
            }
            return false;
        }
    }

    @Override
    protected boolean startActionMode(final boolean unCheckMainMarked) {
        // Starts a mode only when none is active and the fragment is in plain browse mode. The
        // boolean result lets longClick know whether to mark the pressed item.
        if (mActionModeEdit == null && getBrowseMode() == AbsBasicFragment.BrowseMode.BROWSE) {
            mActionModeEdit = abActivity.startSupportActionMode(new PinActionModeEdit(unCheckMainMarked));
            return true;
        }
        return false;
    }

    @Override
    protected boolean isPinPage() {
        return true;
    }
}
