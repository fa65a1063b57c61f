/*
 * Shows a local folder, or the storage volumes at "/" on Android N and later, in a main pane and
 * an optional folder-list pane. It turns taps, the long-press edit mode and per-item option sheets
 * into open, share, shortcut, rename, delete, copy, move and upload. loadMainContent and
 * loadListContent enumerate through doEnumLocalFiles and sort by the user's settings, and the
 * onLoad…Succeed methods then build new list fragments. Copy, move and upload first pick a
 * destination in SelectionActivity, and onActivityResult runs the operation. Steps needing a
 * storage grant re-enter through onActivityResult and read the still-marked items and the pending
 * fields.
 */
package com.zalvono.DSfile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.events.BackEvent;
import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.item.AdvancedItemAdapter;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.item.local.CollectionItem;
import com.zalvono.DSfile.item.local.FileItem;
import com.zalvono.DSfile.item.local.ParentCollectionItem;
import com.zalvono.DSfile.item.local.ResourceItem;
import com.zalvono.DSfile.item.local.ResourceItemComparator;
import com.zalvono.DSfile.item.local.ResourceItemFactory;
import com.zalvono.DSfile.util.FileSortType;
import com.zalvono.DSfile.util.PermissionUtil;
import com.zalvono.DSfile.util.Translator;
import com.zalvono.DSfile.util.UDCHelper;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.widget.AdvancedContentListFragment;
import com.zalvono.DSfile.widget.ConflictActionSheet;
import com.zalvono.DSfile.widget.ContentListFragment;
import com.zalvono.DSfile.widget.ImagePagerFragment;
import com.zalvono.DSfile.widget.InputDialogFragment;
import com.zalvono.DSfile.widget.OptionMenuActionSheet;
import com.zalvono.DSfile.widget.SwipeControlViewPager;
import com.zalvono.DSfile.widget.WebViewFragment;
import com.zalvono.lib.manager.CacheFileManager;
import com.zalvono.lib.task.AbstractThreadWork;
import com.zalvono.lib.util.MimeTypeMap;
import com.zalvono.lib.util.Utilities;
import com.zalvono.lib.util.VersionUtil;
import com.zalvono.sylib.ui3.util.FileInfoHelper;
import com.zalvono.sylib.util.ExternalStorageUtilsV2;
import com.zalvono.sylib.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fields used here but not declared here, such as mHistoryList, mCurrentPath, mActionModeEdit,
 * abActivity and refreshForce, are inherited from AbsResourceFragment. This class adds local-disk
 * enumeration and the local file operations on top of them.
 */
public class LocalFileBrowserFragment extends AbsResourceFragment {
    private static final String LOG_TAG = LocalFileBrowserFragment.class.getSimpleName();
    private static final String DUPLICATE = "duplicate";
    /**
     * Static, so the last applied sort order is shared by every instance. Together with
     * mFileSortType it records what the panes were last sorted by, which lets sortContent skip a
     * re-sort when the settings have not changed.
     */
    private static String mSortOrder;
    /**
     * Destination folder picked in SelectionActivity. It is set in onActivityResult for request
     * 4134 and read by doCopy, doMove and doUpload, including when they run again after a storage
     * grant.
     */
    private String mSelectedPath;
    /**
     * Title of the screen this one was opened from, taken from the browse_parent argument.
     * procCollection compares it with a parent entry's folder name and goes back instead of
     * opening a new screen when they match.
     */
    private String mParentPath = null;
    /**
     * Stays false until the main content has loaded once. onPrepareOptionsMenu shows the
     * add-folder item only while it is true.
     */
    private boolean mShowWriteOptions = false;
    /**
     * Position of the checked row in the folder-list pane, -1 when none is recorded. sortContent
     * uses it to find the checked item before re-sorting and updates it to that item's new
     * position afterwards.
     */
    private int mLastSelectedListItem = -1;
    /**
     * Pending create-folder and rename targets. They are kept in fields so that createFolder and
     * rename can run either at once or later from onActivityResult, after the user grants folder
     * access.
     */
    private File mDirToCreate, mFileToRename, mFileAfterRename;
    /**
     * Counters for one copy/move batch. doAction resets them, CopyMoveTask increments them on its
     * background thread, and showFileActionMessage reads them at the end. Follow-up tasks started
     * after a conflict do not reset them, so the totals cover the whole batch.
     */
    private int mProcessCounter = 0;
    private int mProcessFailed = 0;
    private int mProcessSucceed = 0;
    private FileSortType mFileSortType = null;
    /**
     * One progress dialog shared by copy/move and delete. Each new operation dismisses a dialog
     * that is still showing before it creates its own.
     */
    protected ProgressDialog mDialog = null;
    private LocalFileClickOptions mListOperation = LocalFileClickOptions.OPEN;

    /**
     * Passed to uploadSelect so the upload flow can ask for the main pane to be reloaded.
     */
    private final ProcessCommandAction mProcessCommandAction = new ProcessCommandAction() {
        public void refresh() {
            LocalFileBrowserFragment.this.refreshForce(RefreshMode.MAIN);
        }
    };

    /**
     * itemClickListener later receives the argument bundles that procCollection and
     * procSpecialItem build when the user enters a folder or a special item.
     */
    public static LocalFileBrowserFragment newInstance(AbsResourceFragment.ItemClickListener listener, Bundle args) {
        LocalFileBrowserFragment fragment = new LocalFileBrowserFragment();
        fragment.setArguments(args);
        fragment.itemClickListener = listener;
        return fragment;
    }

    /**
     * Same as the other factory, plus the swipe control that showImagePagerFragment passes on to
     * the image pager.
     */
    public static LocalFileBrowserFragment newInstance(AbsResourceFragment.ItemClickListener listener,
                                                       SwipeControlViewPager.SwipeControl swapControl, Bundle args) {
        LocalFileBrowserFragment fragment = new LocalFileBrowserFragment();
        fragment.setArguments(args);
        fragment.itemClickListener = listener;
        fragment.setSwapControl(swapControl);
        return fragment;
    }

    /**
     * Re-sorts the panes only when no sort has been recorded yet or the stored type or order
     * differs from the current settings, and then records the new settings. The list pane is
     * re-sorted only when the item at mLastSelectedListItem exists. That item's path is checked
     * again afterwards because sorting moves it: an item at position 3 may end up at 0, and
     * mLastSelectedListItem follows it.
     */
    private void sortContent() {
        FileSortType newSortType = Utils.getFileSortType(abActivity);
        String newSortOrder = Utils.getSortOrder(abActivity);

        // A null stored type or order means nothing was sorted yet, so the first call after
        // creation always goes through the sort branch.
        if (mFileSortType == null || newSortType != mFileSortType
            || mSortOrder == null || newSortOrder != mSortOrder) {

            ContentListFragment mainFragment = getMainFragment();
            ResourceItemComparator sortRule = new ResourceItemComparator(newSortType, newSortOrder);
            if (mainFragment != null && mainFragment instanceof AdvancedContentListFragment) {
                ((AdvancedContentListFragment) mainFragment).sortContent(sortRule);
            }

            ContentListFragment listFragment = getListFragment();
            if (listFragment != null && listFragment instanceof AdvancedContentListFragment
                && listFragment.getItemAdapter() != null) {

                ResourceItem lastSelectedItem = (ResourceItem) listFragment.getItemAdapter()
                                                                           .getItem(mLastSelectedListItem);
                if (lastSelectedItem != null) {
                    ((AdvancedContentListFragment) listFragment).sortContent(sortRule);
                    mLastSelectedListItem = listFragment.setItemCheckedById(lastSelectedItem.getPath(), true);
                }
            }

            // The settings are recorded only after both panes are handled. loadMainContent and
            // loadListContent also set these fields, so a sortContent call after a fresh load with
            // unchanged settings does nothing.
            mFileSortType = newSortType;
            mSortOrder = newSortOrder;
        }
    }

    /**
     * Reads a RefreshMode name from the refresh_mode key. An unknown name makes valueOf throw; the
     * exception is printed and no refresh happens.
     */
    protected void delayedRefresh(Bundle b) {
        if (b != null && b.containsKey("refresh_mode")) {
            String modeString = b.getString("refresh_mode");
            try {
                RefreshMode mode = RefreshMode.valueOf(modeString);
                refreshForce(mode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are kept in mBundle, and an empty Bundle replaces null so later
        // containsKey and getString calls on mBundle need no null check.
        mBundle = getArguments();
        if (mBundle == null) {
            mBundle = new Bundle();
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses a progress dialog that is still showing before the fragment is destroyed.
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        }
        super.onDestroy();
    }

    protected void init() {
        // isInitialized stays false while super.init and myInit run, so setUserVisibleHint and
        // onPrepareOptionsMenu ignore calls made during setup. It becomes true only at the end.
        isInitialized = false;

        super.init();

        myInit();

        if (AbsBasicFragment.BrowseMode.BROWSE == getBrowseMode()) {
            mHistoryWidget.setTitle(R.string.offline_files);
        }

        isInitialized = true;
    }

    /**
     * browse_parent is read before the first load. The first load of both panes happens only from
     * the permission-granted callback, and this listener overrides nothing for the denied case.
     */
    protected void myInit() {
        if (mBundle.containsKey("browse_parent")) {
            mParentPath = mBundle.getString("browse_parent");
        }

        PermissionUtil.checkWriteStoragePermission(getActivity(), new BasePermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                refreshForce(RefreshMode.BOTH);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Reloads both panes whenever the fragment becomes visible after setup. Pin pages,
        // detected by isPinPage, skip this reload.
        if (isInitialized && isFragmentVisible) {
            if (!isPinPage()) {
                refreshForce(RefreshMode.BOTH);
            }
        }
    }

    /**
     * Ends a selection activity by returning a result Intent. In file-selection mode it returns
     * the marked items' paths and sizes as parallel arrays, so index i of upload_file_path matches
     * index i of upload_file_size, plus the current folder. In folder-selection mode it returns
     * the current folder as browse_path. In file mode, a missing main pane or a null marked-items
     * array returns without finishing.
     */
    protected void finishSelectMode() {
        Bundle data = new Bundle();
        if (AbsBasicFragment.BrowseMode.SELECT_FILES_MODE == getBrowseMode()) {
            ContentListFragment mainFragment = (ContentListFragment) getChildFragmentManager().findFragmentById(R.id.ResourceList_Main);
            if (mainFragment == null)
                return;

            BaseItem[] items = mainFragment.getMarkedItems();
            if (items == null)
                return;

            String[] paths = new String[items.length];
            long[] filesize = new long[items.length];
            int i = 0;
            for (BaseItem item : items) {
                ResourceItem file = (ResourceItem) item;
                paths[i] = file.getPath();
                filesize[i++] = file.getContentLength();
            }

            data.putStringArray("upload_file_path", paths);
            data.putLongArray("upload_file_size", filesize);
            data.putString("browse_mode", getBrowseMode().name());
            data.putString("upload_folder_path", mCurrentPath);
        } else if (AbsBasicFragment.BrowseMode.SELECT_FOLDER_MODE == getBrowseMode()) {
            data.putString("browse_mode", getBrowseMode().name());
            data.putString("browse_path", mCurrentPath);

        }

        // The file_action_mode received from the opener is sent back, so the caller can tell which
        // operation this result belongs to.
        if (mBundle.containsKey("file_action_mode")) {
            data.putString("file_action_mode", mBundle.getString("file_action_mode"));
        }
        data.putString("select_source", AbsBasicFragment.SourceOptions.LOCAL.name());

        Intent intent = new Intent();
        intent.putExtras(data);
        abActivity.setResult(Activity.RESULT_OK, intent);
        abActivity.finish();
    }


    /**
     * Click handling for the folder-list pane. Entering a folder from here does not open a new
     * screen: it puts the clicked path at the top of mHistoryList and reloads only the main pane,
     * so the list pane keeps its content.
     */
    protected void bindListItemClickAction(final ContentListFragment contentListFragment) {
        contentListFragment.setOnItemClickAction(new ContentListFragment.OnItemClickAction() {
            public void checked(BaseItem item, int position) {
            }

            public void longClick(BaseItem item, int position) {
            }

            public void action(BaseItem item, int position) {
                contentListFragment.getItemAdapter().setSelection(position);

                int pathStackSize = mHistoryList.size();
                ResourceItem resItem = (ResourceItem) item;
                String filePath = resItem.getPath();

                // A parent entry navigates up through procCollection, the same way it does in the
                // main pane.
                if (resItem instanceof ParentCollectionItem) {
                    procCollection(resItem);
                } else {
                    // Audio is handed to the hosting activity only if it implements AudioPlay;
                    // otherwise the tap does nothing.
                    if (Utils.isAudioContent(false, filePath)) {
                        if (abActivity instanceof AudioPlay)
                            ((AudioPlay) abActivity).playAudio(filePath);
                    } else if (AdvancedItem.ItemType.COLLECTION_MODE == resItem.getItemType() || Utils.isSpecialContent(filePath)) {
                        // With only the root in the history the path is pushed; otherwise the last
                        // entry is overwritten, so list-pane clicks keep the depth. For example
                        // ["/", "/sdcard/a"] becomes ["/", "/sdcard/b"] after clicking /sdcard/b.
                        if (1 == pathStackSize) {
                            mHistoryList.add(filePath);
                        } else {
                            mHistoryList.set(pathStackSize - 1, filePath);
                        }
                        // Remembered so sortContent can keep this row checked when the sort
                        // settings change.
                        mLastSelectedListItem = position;

                        // Refresh fragment manually
                        refreshForce(RefreshMode.MAIN);
                    } else {
                        openFile(resItem);
                    }
                }
            }

            @Override
            public void onMenuClick(View view, BaseItem item) {
                // The per-row option sheet opens only outside edit mode and outside both selection
                // modes. The true argument marks the sheet as coming from the list pane, which
                // later decides how rename and delete refresh.
                if (mActionModeEdit == null && !isSelectMode() && item instanceof ResourceItem)
                    moreAction(view, (ResourceItem) item, true);
            }
        });
    }

    /**
     * Click handling for the main pane. Checking a row updates the menus, a long press on anything
     * other than the parent entry starts edit mode and marks that row, and a tap enters folders,
     * opens special items as a new screen, plays audio, or opens other files.
     */
    protected void bindMainItemClickAction(final ContentListFragment contentListFragment) {
        contentListFragment.setOnItemClickAction(new ContentListFragment.OnItemClickAction() {
            public void checked(BaseItem item, int position) {
                // In edit mode the action bar is recomputed so its enabled items match the new
                // mark count; in a selection mode the list is redrawn instead.
                if (mActionModeEdit != null) {
                    refreshMenu();
                } else if (isSelectMode()) {
                    getMainFragment().notifyDataSetChanged();
                }
            }

            public void longClick(BaseItem item, int position) {
                if (!(item instanceof ParentCollectionItem)) {
                    // The pressed row is marked only if edit mode actually started, which
                    // startActionMode allows only in browse mode with no edit mode already
                    // running.
                    if (startActionMode(true))
                        contentListFragment.onListItemClick(position);
                }
            }

            public void action(BaseItem item, int position) {
                ResourceItem resItem = (ResourceItem) item;

                // Reset list item position
                lastLocalSelection = -1;

                if (AdvancedItem.ItemType.COLLECTION_MODE == resItem.getItemType()) {
                    // While edit mode is running, tapping a folder does not enter it.
                    if (mActionModeEdit == null)
                        procCollection(resItem);
                } else if (AdvancedItem.ItemType.FILE_MODE == resItem.getItemType() && !isSelectMode()) {
                    String filePath = resItem.getPath();
                    if (Utils.isSpecialContent(filePath)) {
                        procSpecialItem(resItem);
                    } else if (Utils.isAudioContent(true, filePath)) {
                        if (abActivity instanceof AudioPlay)
                            ((AudioPlay) abActivity).playAudio(filePath);
                    } else {
                        openFile(resItem);
                    }
                }
            }

            @Override
            public void onMenuClick(View view, BaseItem item) {
                if (mActionModeEdit == null && !isSelectMode() && item instanceof ResourceItem)
                    moreAction(view, ((ResourceItem) item), false);
            }
        });
    }

    /**
     * Builds the per-item option sheet, in browse mode only. The two atomic flags record whether
     * the sheet came from the list pane and whether its item is the folder being shown; rename and
     * doDelete read and clear them to pick the refresh. Folders get the folder actions. Files get
     * the full set when Utils.isSupportHomeShortCut allows it, and otherwise the list without
     * SHORTCUT.
     */
    private void moreAction(View view, ResourceItem item, boolean isClickList) {
        if (AbsBasicFragment.BrowseMode.BROWSE == getBrowseMode()) {
            isMoreActionFromList.set(isClickList);
            isCurrentFolderFromList.set(isClickList && mCurrentPath.equals(item.getPath()));
            List<LocalFileClickOptions> options;
            Context context = abActivity;
            setItemToProcess(item);
            if (item instanceof CollectionItem) {
                options = LocalFileClickOptions.getFolderActions();
            } else if (item instanceof FileItem) {
                options = Utils.isSupportHomeShortCut(context) ?
                        LocalFileClickOptions.getFileActions() :
                        LocalFileClickOptions.getKindleActions();
            } else {
                // Items that are neither a CollectionItem nor a FileItem get no sheet.
                return;
            }

            OptionMenuActionSheet fileActionSheet = new OptionMenuActionSheet(getContext(), this::onMoreOptionsSelected);
            fileActionSheet.buildActionSheet(item, options).show(view);

        } else if (AbsBasicFragment.BrowseMode.SELECT_FOLDER_MODE == getBrowseMode() ||
                AbsBasicFragment.BrowseMode.SELECT_FILES_MODE == getBrowseMode()) {
        }
    }

    /**
     * Records the chosen option through UDCHelper, then dispatches it. OPEN, SHARE and SHORTCUT
     * act on the passed item, while UPLOAD, RENAME, DELETE, COPY and MOVE start flows that work on
     * the main pane's marked items.
     */
    protected void onMoreOptionsSelected(FileClickOptions option, BaseItem item) {
        UDCHelper.recordMoreOption(option.toString());
        ResourceItem localItem = (ResourceItem) item;
        if (LocalFileClickOptions.OPEN == option) {
            openFile(localItem);
        } else if (LocalFileClickOptions.UPLOAD == option) {
            doUploadSelect();
        } else if (LocalFileClickOptions.SHARE == option) {
            shareFile(localItem.getPath());
        } else if (LocalFileClickOptions.RENAME == option) {
            inputNewName();
        } else if (LocalFileClickOptions.DELETE == option) {
            askForDelete();
        } else if (LocalFileClickOptions.SHORTCUT == option) {
            addShortcut(localItem);
        } else if (LocalFileClickOptions.COPY == option) {
            doCopySelect();
        } else if (LocalFileClickOptions.MOVE == option) {
            doMoveSelect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies sort settings that may have changed while the fragment was paused, for
        // example in another screen.
        this.sortContent();
        // Back events are received only between onResume and onPause, and the register and
        // unregister calls are paired in those two callbacks.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }


    private void shareFile(String path) {
        Context context = abActivity;
        // Shares a FileProvider content URI with temporary read access for the receiver. The
        // authority string has to match the provider declared for the app.
        Uri uri = FileProvider.getUriForFile(context, "com.zalvono.dsfile.fileprovider", new File(path));
        String filename = Utilities.getLastName(path);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, filename);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_file_context));
        String mime = MimeTypeMap.getSingleton(context).getMIMETypeByFileName(path);
        intent.setType(mime == null ? "*/*" : mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityWithChooser(intent, getString(R.string.sharing_share));
    }

    /**
     * Opens a file with ACTION_VIEW. If no MIME type is known, or no installed activity matches
     * the URI and type, it calls Common.selectMimeType with the URI and does not start the intent.
     * Starting an intent that nothing handles would throw ActivityNotFoundException.
     */
    private void openIntent(String path) {
        Context context = abActivity;
        Uri uri = FileProvider.getUriForFile(context, "com.zalvono.dsfile.fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mime = MimeTypeMap.getSingleton(context).getMIMETypeByFileName(path);
        if (mime == null) {
            Common.selectMimeType(context, uri);
            return;
        }
        intent.setDataAndType(uri, mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<ResolveInfo> appList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (appList.size() <= 0) {
            Common.selectMimeType(context, uri);
            return;
        }
        context.startActivity(intent);
    }

    private Intent getShortcutIntent(String path) {
        Context context = abActivity;
        Uri uri = Uri.fromFile(new File(path).getAbsoluteFile());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mime = MimeTypeMap.getSingleton(context).getMIMETypeByFileName(path);
        intent.setDataAndType(uri, mime != null ? mime : "*/*");
        List<ResolveInfo> appList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (appList.size() <= 0) {
            intent.setDataAndType(uri, "*/*");
        }
        return intent;
    }

    protected void openFile(ResourceItem item) {
        String path = item.getPath();
        openIntent(path);
    }

    /**
     * Pins a launcher shortcut labelled with the file name and using an icon chosen from the file
     * name. The result of requestPinShortcut is not checked, and edit mode is closed either way.
     */
    private void addShortcut(@NonNull ResourceItem item) {
        FragmentActivity context = getActivity();

        @DrawableRes
        int iconId = FileInfoHelper.getInstance().getIconResIdByFileName(item.getPath());

        Intent intent = getShortcutIntent(item.getPath());

        // Each pinned shortcut uses the file's path as its id.
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, item.getPath())
                .setIcon(IconCompat.createWithResource(context, iconId))
                .setShortLabel(Utilities.getLastName(item.getPath()))
                .setIntent(intent)
                .build();

        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);

        closeActionMode();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Adds the local sort menu after the base class's items.
        inflater.inflate(R.menu.sort_settings_local_menu, menu);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        // Menu preparation waits until init has finished.
        if (!isInitialized) {
            return;
        }

        super.onPrepareOptionsMenu(menu);

        // For special content the download item is hidden and share is relabelled. Otherwise
        // add-folder is shown once content has loaded, filter is shown only when the main pane has
        // items, and edit is enabled only when it has items.
        boolean isSpecialPath = isSpecialContent();
        boolean hasItem;
        if (isSpecialPath) {
            menu.findItem(R.id.menu_item_download).setVisible(false);
            menu.findItem(R.id.menu_item_share).setTitle(R.string.sharing_share);
        } else {
            hasItem = getMainItemCount() > 0;

            MenuItem menuAdd = menu.findItem(R.id.menu_item_add);
            if (menuAdd != null) {
                menuAdd.setVisible(mShowWriteOptions);
            }

            MenuItem menuFilter = menu.findItem(R.id.menu_item_filter);
            if (menuFilter != null) {
                menuFilter.setVisible(hasItem);
            }

            MenuItem menuEdit = menu.findItem(R.id.menu_item_edit);
            if (menuEdit != null) {
                menuEdit.setEnabled(hasItem);
            }
        }
    }

    /**
     * The sort dialog calls sortContent when the rule changes. Every case, handled or not, still
     * falls through to super.onOptionsItemSelected, so base-class handlers see the same items.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_sort_option_local: {
                SortOptionLocalFragment fragment = SortOptionLocalFragment.newInstance(new SortOptionLocalFragment.SortRuleChangeListener() {
                    @Override
                    public void onSortRuleChange() {
                        LocalFileBrowserFragment.this.sortContent();
                    }
                });

                fragment.show(getFragmentManager(), null);
                break;
            }
            case R.id.menu_item_add:
                this.inputDirName();
                break;
            case R.id.menu_item_edit:
                this.startActionMode();
                break;
            case R.id.menu_item_share: {
                String path = Utilities.stripeUrlPath(mCurrentPath);
                this.shareFile(path);
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts edit mode only in browse mode and only when none is running. The return value tells
     * the long-press handler whether it should mark the pressed row.
     */
    protected boolean startActionMode(boolean viewInMain) {
        if (mActionModeEdit == null && getBrowseMode() == AbsBasicFragment.BrowseMode.BROWSE) {
            mActionModeEdit = abActivity.startSupportActionMode(new LocalActionModeEdit(viewInMain));
            return true;
        }
        return false;
    }

    /**
     * Edit-mode action bar for the main pane, inflated from local_edit_menu.
     */
    protected class LocalActionModeEdit extends ActionModeEdit {
        LocalActionModeEdit(boolean fromList) {
            super(fromList);
            menuResource = R.menu.local_edit_menu;
        }

        /**
         * Recomputes every item's state from the current marks each time the action bar is
         * prepared. Move and copy need at least one mark and no folder among the marks; upload and
         * delete need at least one mark. Rename needs exactly one mark, and open, share and
         * shortcut need exactly one marked file. Disabled icons are drawn at alpha 128 of 255.
         * Each drawable is mutated first so the dimming does not change other users of the same
         * resource.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int cntMarked = getMainMarkedItemCount();
            boolean enabled = cntMarked > 0 && !isMainMarkedFolder();

            boolean renameEnabled = true;
            boolean shareEnabled = true;
            boolean octCloudEnabled = cntMarked > 0;
            boolean deleteEnabled = cntMarked > 0;

            Drawable moveDrawable = ResourcesCompat.getDrawable(App.getContext().getResources(), R.drawable.tool_move, null).mutate();
            if (!enabled) moveDrawable.setAlpha(128);
            MenuItem moveItem = menu.findItem(R.id.menu_item_move);
            moveItem.setIcon(moveDrawable);
            moveItem.setEnabled(enabled);

            Drawable copyDrawable = ResourcesCompat.getDrawable(App.getContext().getResources(), R.drawable.tool_copy, null).mutate();
            if (!enabled) copyDrawable.setAlpha(128);
            MenuItem copyItem = menu.findItem(R.id.menu_item_copy);
            copyItem.setIcon(copyDrawable);
            copyItem.setEnabled(enabled);

            Drawable uploadDrawable = ResourcesCompat.getDrawable(App.getContext().getResources(), R.drawable.tool_upload, null).mutate();
            if (!octCloudEnabled) uploadDrawable.setAlpha(128);
            MenuItem uploadItem = menu.findItem(R.id.menu_item_upload);
            // Upload is hidden, rather than shown disabled, when the user is not logged in.
            if (AbsConnectionManager.getInstance().isLogin()) {
                uploadItem.setVisible(true);
                uploadItem.setIcon(uploadDrawable);
                uploadItem.setEnabled(octCloudEnabled);
            } else {
                uploadItem.setVisible(false);
            }

            Drawable deleteDrawable = ResourcesCompat.getDrawable(App.getContext().getResources(), R.drawable.tool_trash, null).mutate();
            if (!deleteEnabled) deleteDrawable.setAlpha(128);
            MenuItem deleteItem = menu.findItem(R.id.menu_item_delete);
            deleteItem.setIcon(deleteDrawable);
            deleteItem.setEnabled(deleteEnabled);

            MenuItem renameItem = menu.findItem(R.id.menu_item_rename);
            MenuItem shareItem = menu.findItem(R.id.menu_item_share);
            MenuItem openItem = menu.findItem(R.id.menu_item_open);
            MenuItem shortCut = menu.findItem(R.id.menu_item_shortcut);

            // getMainOnlySelectedItem returns null unless exactly one item is marked, which is
            // what gates the single-item actions below.
            ResourceItem selectedItem = getMainOnlySelectedItem();
            if (getMainOnlySelectedItem() != null) {
                renameItem.setEnabled(renameEnabled);
                if (selectedItem instanceof FileItem) {
                    shareItem.setEnabled(shareEnabled);
                    openItem.setEnabled(true);
                    shortCut.setEnabled(true);
                } else {
                    shareItem.setEnabled(false);
                    openItem.setEnabled(false);
                    shortCut.setEnabled(false);
                }
            } else {
                renameItem.setEnabled(false);
                shareItem.setEnabled(false);
                openItem.setEnabled(false);
                shortCut.setEnabled(false);
            }

            // Two-panel layouts show move, copy, upload and delete on the bar. Single-panel
            // layouts show only move and send the other three to the overflow menu.
            if (isShowTwoPanel) {
                // show all
                MenuItemCompat.setShowAsAction(moveItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                MenuItemCompat.setShowAsAction(copyItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                MenuItemCompat.setShowAsAction(uploadItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                MenuItemCompat.setShowAsAction(deleteItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            } else {
                MenuItemCompat.setShowAsAction(moveItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                MenuItemCompat.setShowAsAction(copyItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
                MenuItemCompat.setShowAsAction(uploadItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
                MenuItemCompat.setShowAsAction(deleteItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
            }
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Open, share and shortcut act only when exactly one file is marked. The other actions
            // start flows that read all marked items themselves.
            ResourceItem selectedItem = getMainOnlySelectedItem();
            switch (item.getItemId()) {
                case R.id.menu_item_move:
                    doMoveSelect();
                    break;
                case R.id.menu_item_copy:
                    doCopySelect();
                    break;
                case R.id.menu_item_upload:
                    doUploadSelect();
                    break;
                case R.id.menu_item_delete:
                    askForDelete();
                    break;
                case R.id.menu_item_rename:
                    inputNewName();
                    break;
                case R.id.menu_item_open:
                    if (selectedItem instanceof FileItem)
                        openFile(selectedItem);
                    break;
                case R.id.menu_item_share:
                    if (selectedItem instanceof FileItem)
                        shareFile(selectedItem.getPath());
                    break;
                case R.id.menu_item_shortcut:
                    if (selectedItem instanceof FileItem)
                        addShortcut(selectedItem);
                    break;
            }
            return false;
        }
    }

    /**
     * Opens the destination picker on the local source, starting at the current folder's path
     * hierarchy. The move itself runs from onActivityResult when the picker returns.
     */
    protected void doMoveSelect() {
        Bundle args = new Bundle();
        args.putString("select_source", AbsBasicFragment.SourceOptions.LOCAL.name());
        selectDestination(args, AbsBasicFragment.FileActionMode.MOVE_MODE, Utilities.getPathHierarchy(mCurrentPath));
    }

    /**
     * Storage permission is checked on the parent folder of the first marked item, which is taken
     * as the source folder of the whole batch. If a grant is needed, request 4146 brings the
     * result back to doMove.
     */
    protected void doMove() {
        BaseItem[] items = getMainMarkedItems();
        if (items == null || items.length == 0)
            return;

        File file = new File(((ResourceItem) items[0]).getPath());
        file = file.getParentFile();

        if (FileUtils.isNeedGrantPermission(abActivity, file)) {
            showGrantPermissionDialog(4146, file);
        } else {
            doAction(AbsBasicFragment.FileActionMode.MOVE_MODE, mSelectedPath, items);
            closeActionMode();
        }
    }

    /**
     * Picks the destination on the remote source, so selectDestination starts the picker at the
     * remote root list instead of the local path.
     */
    protected void doUploadSelect() {
        Bundle args = new Bundle();
        args.putString("select_source", AbsBasicFragment.SourceOptions.REMOTE.name());
        selectDestination(args, AbsBasicFragment.FileActionMode.UPLOAD_MODE, Utilities.getPathHierarchy(mCurrentPath));
    }

    /**
     * Turns each marked item into a path and size pair and hands the list to uploadSelect together
     * with the chosen remote folder. No local storage grant is checked for uploads.
     */
    protected void doUpload() {
        if (getMainItemCount() == 0)
            return;

        BaseItem[] items = getMainMarkedItems();
        if (items == null || items.length == 0)
            return;

        List<SelectedItem> selectedItemList = new ArrayList<>();
        for (BaseItem item : items) {
            ResourceItem resItem = (ResourceItem) item;
            String path = resItem.getPath();
            long fileSize = resItem.getContentLength();
            selectedItemList.add(new SelectedItem(path, fileSize));
        }

        uploadSelect(selectedItemList, mSelectedPath, mProcessCommandAction);
        closeActionMode();
    }

    /**
     * Same as doMoveSelect but for copying; the copy runs from onActivityResult.
     */
    protected void doCopySelect() {
        Bundle args = new Bundle();
        args.putString("select_source", AbsBasicFragment.SourceOptions.LOCAL.name());
        selectDestination(args, AbsBasicFragment.FileActionMode.COPY_MODE, Utilities.getPathHierarchy(mCurrentPath));
    }

    /**
     * Launches SelectionActivity in folder-select mode with request code 4134. The destination
     * extra is 1 unless select_source is REMOTE, which sets it to 2 and replaces the start path
     * with the remote root list. The action mode name and the source folder go in the extras and
     * come back in the result, where onActivityResult uses them to choose copy, move or upload. A
     * NONE mode returns without launching.
     */
    protected void selectDestination(Bundle data, AbsBasicFragment.FileActionMode fileActionMode, ArrayList<String> path) {
        if (AbsBasicFragment.FileActionMode.NONE == fileActionMode)
            return;

        Intent intent = new Intent(abActivity, SelectionActivity.class);

        int destinationId = 1;
        if (data.containsKey("select_source")) {
            AbsBasicFragment.SourceOptions sourceOption = AbsBasicFragment.SourceOptions.valueOf(data.getString("select_source"));
            if (AbsBasicFragment.SourceOptions.REMOTE == sourceOption) {
                // this is remote
                destinationId = 2;
                path = Common.getRootArrayList();
            }
        }

        data.putInt("destination", destinationId);

        if (AbsBasicFragment.FileActionMode.MOVE_MODE == fileActionMode) {
            data.putString("browse_title", getResources().getString(R.string.move));
        } else if (AbsBasicFragment.FileActionMode.COPY_MODE == fileActionMode) {
            data.putString("browse_title", getResources().getString(R.string.copy));
        }

        data.putStringArrayList("browse_path", path);
        data.putString("browse_mode", AbsBasicFragment.BrowseMode.SELECT_FOLDER_MODE.name());
        data.putString("file_action_mode", fileActionMode.name());
        data.putString("src_path", mCurrentPath);

        intent.putExtras(data);
        startActivityForResult(intent, 4134);
    }

    /**
     * Unlike doMove, no source-folder grant is checked here; onActivityResult has already checked
     * the destination folder.
     */
    private void doCopy() {
        BaseItem[] items = getMainMarkedItems();
        if (items == null || items.length == 0)
            return;

        doAction(AbsBasicFragment.FileActionMode.COPY_MODE, mSelectedPath, items);
        closeActionMode();
    }

    /**
     * Creates a horizontal progress dialog whose maximum is the item count, then starts a
     * CopyMoveTask with overwrite mode NONE. The counters are reset before the empty check, so
     * even an empty call clears old results. The task builds each target as the destination plus
     * the file name, with nothing added between them, so the string returned by
     * Utilities.convertDirPath is used unchanged as that prefix.
     */
    private void doAction(AbsBasicFragment.FileActionMode fileActionMode, String dstDir, BaseItem[] items) {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        }

        mDialog = new ProgressDialog(abActivity);

        mProcessCounter = 0;
        mProcessFailed = 0;
        mProcessSucceed = 0;

        if (items == null || items.length == 0)
            return;

        mDialog.setMessage(getResources().getString(R.string.processing));
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setMax(items.length);
        mDialog.setProgress(0);
        mDialog.setCanceledOnTouchOutside(false);

        dstDir = Utilities.convertDirPath(dstDir);
        List<BaseItem> itemList = Arrays.asList(items);
        new CopyMoveTask(itemList, dstDir, Common.OverWriteMode.NONE, fileActionMode).execute();
    }

    /**
     * A success toast and a failure error can both appear for one batch, with the count put in
     * place of [__COUNTER__]. When exactly one item was processed, the failure text is the message
     * for HTTP status 403; for more items it reports the number that failed.
     */
    private void showFileActionMessage() {
        if (mProcessSucceed > 0) {
            String refContent = getString(R.string.file_transfer_completely);
            String message = refContent.replace("[__COUNTER__]", String.valueOf(mProcessSucceed));
            Toast.makeText(abActivity, message, Toast.LENGTH_SHORT).show();
        }

        if (mProcessFailed > 0) {
            String message;
            if (mProcessCounter == 1) {
                message = Translator.getHttpStatusMessage(abActivity, 403);
            } else {
                String refContent = getString(R.string.file_transfer_failed);
                message = refContent.replace("[__COUNTER__]", String.valueOf(mProcessFailed));
            }
            showError(message);
        }
    }

    /**
     * Covers both selection modes. Row menus, file opening and edit mode are all turned off when
     * this returns true.
     */
    protected boolean isSelectMode() {
        return AbsBasicFragment.BrowseMode.SELECT_FOLDER_MODE == getBrowseMode()
                || AbsBasicFragment.BrowseMode.SELECT_FILES_MODE == getBrowseMode();
    }

    /**
     * Asks for a folder name, removes line breaks and outer spaces, and rejects names for which
     * checkInvalidChar returns a non-empty message or whose path already exists. The target is
     * kept in mDirToCreate so createFolder can run at once or after request 4147. A slash is added
     * only when the parent lacks one: parent /sdcard and name Docs give /sdcard/Docs.
     */
    protected void inputDirName() {
        final InputDialogFragment fragment = InputDialogFragment.newInstance("");
        fragment.setOnOKClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String parentDirPath = mCurrentPath;

                String inputName = fragment.getInputText();
                String dName = inputName.replace("\n", "");
                dName = dName.replace("\r", "");
                dName = dName.trim();

                String verifyResult = checkInvalidChar(dName);
                if (!"".equals(verifyResult)) {
                    showError(verifyResult);
                    return;
                }

                String pathFolderToCreate = parentDirPath;
                if (!pathFolderToCreate.endsWith("/"))
                    pathFolderToCreate += "/";
                pathFolderToCreate += dName;

                mDirToCreate = new File(pathFolderToCreate);
                if (mDirToCreate.exists()) {
                    showError(R.string.error_folder_in_destination_exist);
                    return;
                }

                File parentFolder = new File(mCurrentPath);
                if (FileUtils.isNeedGrantPermission(abActivity, parentFolder)) {
                    showGrantPermissionDialog(4147, parentFolder);
                } else {
                    createFolder();
                }

                // Each error above returns before this line, leaving the dialog open so the user
                // can correct the name.
                fragment.dismiss();
            }
        });

        fragment.show(getFragmentManager(), null);
    }

    /**
     * Creates the folder through FileUtils.mkdir with the activity context, which can also reach
     * granted folders, and reloads only the main pane on success.
     */
    private void createFolder() {
        if (mDirToCreate == null) {
            return;
        }


        if (FileUtils.mkdir(abActivity, mDirToCreate)) {
            refreshForce(RefreshMode.MAIN);
        } else {
            showError(R.string.error_privilege_not_enough);
        }
    }

    /**
     * Renaming needs exactly one marked item; the dialog starts with that item's last path
     * segment.
     */
    private void inputNewName() {
        BaseItem[] items = getMainMarkedItems();
        if (items == null || items.length != 1)
            return;

        final String oriName = ((ResourceItem) items[0]).getPath();

        final InputDialogFragment fragment = InputDialogFragment.newInstance(Utilities.getLastName(oriName));
        fragment.setOnOKClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String inputName = fragment.getInputText();
                String dName = inputName.replace("\n", "");
                dName = dName.replace("\r", "");
                dName = dName.trim();

                String verifyResult = checkInvalidChar(dName);
                if (!"".equals(verifyResult)) {
                    showError(verifyResult);
                    return;
                }

                // A trailing slash is removed before the parent is taken, so a folder keeps its
                // real parent. For example /sdcard/old.txt renamed to new.txt gives
                // /sdcard/new.txt, and /sdcard/dir/ renamed to x gives /sdcard/x.
                String oriFilePath = oriName;
                if (oriFilePath.endsWith("/"))
                    oriFilePath = oriFilePath.substring(0, oriFilePath.length() - 1);

                String newFilePath = oriFilePath.substring(0, oriFilePath.lastIndexOf("/") + 1);
                newFilePath += dName;

                mFileToRename = new File(oriFilePath);
                mFileAfterRename = new File(newFilePath);
                if (!mFileToRename.exists()) {
                    showError(R.string.error_file_not_found);
                    return;
                }

                if (mFileAfterRename.exists()) {
                    showError(R.string.error_rename_same_name);
                    return;
                }

                // The write check uses the current folder. A needed grant returns through request
                // 4148 to rename, which reads the two pending fields.
                File parentFolder = new File(mCurrentPath);
                if (FileUtils.isNeedGrantPermission(abActivity, parentFolder)) {
                    showGrantPermissionDialog(4148, parentFolder);
                } else {
                    rename();
                }

                fragment.dismiss();

                closeActionMode();
            }
        });

        fragment.show(getFragmentManager(), null);
    }

    /**
     * If the renamed folder was marked as a local folder, the mark moves to the new path. When the
     * rename came from the list-pane sheet and targeted the folder being shown, mCurrentPath and
     * the last history entry switch to the new path before both panes reload. getAndSet(false)
     * clears the flags so the next operation starts without them.
     */
    private void rename() {
        if (mFileToRename == null || mFileAfterRename == null)
            return;

        if (FileUtils.rename(abActivity, mFileToRename, mFileAfterRename)) {
            boolean isLocalFolder = Utils.isLocalFolder(abActivity, mFileToRename.getPath());
            if (isLocalFolder) {
                Utils.setLocalFolder(abActivity, mFileAfterRename.getPath());
            }
            if (isMoreActionFromList.getAndSet(false)) {
                if (isCurrentFolderFromList.getAndSet(false)) {
                    updateCurrentPath(mFileAfterRename.getPath());
                    mHistoryList.set(mHistoryList.size() - 1, mCurrentPath);
                    mHistoryWidget.setHistoryList(mHistoryList);
                }
                refreshForce(RefreshMode.BOTH);
            } else {
                refreshForce(RefreshMode.MAIN);
            }
        } else {
            this.showError(R.string.error_privilege_not_enough);
        }
    }

    /**
     * Asks for confirmation first. The grant check uses the first marked item's folder, or its
     * parent when it is a file, and a needed grant returns through request 4144 to doDelete.
     */
    private void askForDelete() {
        new AlertDialog.Builder(abActivity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.delete_select)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        BaseItem[] items = getMainMarkedItems();
                        if (items == null || items.length == 0)
                            return;

                        ResourceItem resourceItem = (ResourceItem) items[0];
                        File folder = new File(resourceItem.getPath());
                        if (folder.isFile())
                            folder = folder.getParentFile();

                        if (FileUtils.isNeedGrantPermission(abActivity, folder)) {
                            showGrantPermissionDialog(4144, folder);
                        } else {
                            doDelete();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Deletes each marked path recursively on a worker thread through AbstractThreadWork, with a
     * progress dialog. Paths that no longer exist are skipped and do not count as failures. Any
     * failed deletion sets a single flag, which is reported as one toast when the work completes.
     */
    private void doDelete() {
        BaseItem[] items = getMainMarkedItems();
        if (items == null || items.length == 0)
            return;

        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        }

        mDialog = new ProgressDialog(abActivity);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setMessage(getResources().getString(R.string.processing));

        AbstractThreadWork threadWork = new AbstractThreadWork() {
            boolean blFailed = false;

            @Override
            public void onWorking() {
                for (BaseItem item : items) {
                    ResourceItem resItem = (ResourceItem) item;
                    File folder = new File(resItem.getPath());
                    if (folder.exists()) {
                        if (!Utils.deleteFolderRecursively(folder)) {
                            blFailed = true;
                        }
                    }
                }
            }

            @Override
            public void onComplete() {
                if (blFailed)
                    Toast.makeText(abActivity, R.string.error_privilege_not_enough, Toast.LENGTH_SHORT).show();

                // Edit mode ends after a delete because the marked items are gone.
                if (mActionModeEdit != null) {
                    mActionModeEdit.finish();
                }

                // For a delete started from the list-pane sheet, removing the folder being shown
                // goes back one screen, and removing another folder reloads the list pane. Any
                // other delete reloads the main pane.
                if (isMoreActionFromList.getAndSet(false)) {
                    if (isCurrentFolderFromList.getAndSet(false)) {
                        abActivity.onBackPressed();
                    } else {
                        refreshForce(RefreshMode.LIST);
                    }
                } else {
                    refreshForce(RefreshMode.MAIN);
                }
            }
        };
        threadWork.setProgressDialog(mDialog);
        threadWork.startWork();
    }

    /**
     * Enumerates one folder into ResourceItems. On Android N and later, the path / lists the
     * storage volumes from ExternalStorageUtilsV2 instead of the file-system root, without
     * sorting. Otherwise entries that vanished or cannot be read are dropped. In folder-select
     * mode only directories are kept, and only if writable, on the external SD card, or a readable
     * special root. Paths in the filter set are marked hidable, not removed.
     */
    protected List<ResourceItem> doEnumLocalFiles(RefreshMode mode, String strPath) {
        List<ResourceItem> itemList = new ArrayList<>();
        AbsBasicFragment.BrowseMode toolBarMode = getBrowseMode();

        HashSet<String> fileFilterSet = Common.getFileFilterSet(AbsBasicFragment.SourceOptions.LOCAL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && strPath.equals("/")) {
            List<ExternalStorageUtilsV2.ExternalStorageInfo> infoList = ExternalStorageUtilsV2.getExternalStorageInfoList(this.getContext());
            for (int i = 0; i < infoList.size(); i++) {
                ExternalStorageUtilsV2.ExternalStorageInfo info = infoList.get(i);
                ResourceItem resItem = ResourceItemFactory.getFromFile(new File(info.getStoragePath()));
                if (resItem == null)
                    continue;

                // In file-select mode folders are marked enterable so the user can go into them to
                // pick files.
                if (AbsBasicFragment.BrowseMode.SELECT_FILES_MODE == toolBarMode) {
                    if (AdvancedItem.ItemType.COLLECTION_MODE == resItem.getItemType()) {
                        resItem.setEnterable(true);
                    }
                }

                if (fileFilterSet.contains(resItem.getPath())) {
                    resItem.setHidable(true);
                }
                itemList.add(resItem);
            }
            return itemList;
        }

        // The list pane shows folders only, except under special content, where it shows only
        // files accepted by the filter derived from the current path's file name.
        boolean folderOnly = !isSpecialContent() && AbsBasicFragment.RefreshMode.LIST == mode;
        FileFilter fileFilter = null;
        if (AbsBasicFragment.RefreshMode.LIST == mode) {
            if (isSpecialContent())
                fileFilter = getFileFilterByFilename(mCurrentPath);
        }

        // load local content
        File dir = new File(strPath);
        if (!dir.exists())
            return itemList;
        // listFiles returns null for a path that is not a directory or cannot be read, so both
        // cases give an empty list.
        if (dir.listFiles() == null)
            return itemList;

        file_loop:
        for (File file : dir.listFiles()) {
            if (!file.exists())
                continue;
            if (AbsBasicFragment.BrowseMode.SELECT_FOLDER_MODE == toolBarMode) {
                if (!file.isDirectory())
                    continue;

                boolean isExtSdCardRoot = false;
                if (VersionUtil.isAtLeastVersion(Build.VERSION_CODES.LOLLIPOP)) {
                    isExtSdCardRoot = FileUtils.isOnExtSdCard(abActivity, file);
                }

                if (!file.canWrite() && !isExtSdCardRoot) {
                    // A non-writable folder is still offered when its absolute path equals /mnt,
                    // /Removable or /storage, ignoring case, and it is readable, so the user can
                    // move through it to writable volumes below.
                    String[] specialRoots = {"/mnt", "/Removable", "/storage"};
                    boolean isSpecialRoot = false;
                    for (String sRoot : specialRoots) {
                        if (sRoot.equalsIgnoreCase(file.getAbsolutePath())) {
                            if (file.canRead()) {
                                isSpecialRoot = true;
                                break;
                            }
                        }
                    }
                    if (!isSpecialRoot)
                        continue file_loop;
                }

            } else {

                if (!file.canRead())
                    continue;
            }

            if (folderOnly && file.isFile())
                continue;

            if (fileFilter != null) {
                if (!file.isFile() || !fileFilter.filter(file.getAbsolutePath()))
                    continue;
            }

            ResourceItem resItem = ResourceItemFactory.getFromFile(file);
            if (resItem == null)
                continue;

            if (AbsBasicFragment.BrowseMode.SELECT_FILES_MODE == toolBarMode) {
                if (AdvancedItem.ItemType.COLLECTION_MODE == resItem.getItemType()) {
                    resItem.setEnterable(true);
                }
            }

            itemList.add(resItem);

            if (fileFilterSet.contains(resItem.getPath())) {
                resItem.setHidable(true);
            }
        }

        // Sorts by ResourceItem's natural order; loadMainContent, loadListContent and the image
        // pager sort again by the user's settings.
        Collections.sort(itemList);

        return itemList;
    }

    /**
     * Builds an image pager over every picture in the folder of the given file. The folder is
     * enumerated and sorted on a background thread by the user's settings, so swiping follows the
     * list order. The pager starts at the picture whose file URI matches, or at index 0 if none
     * matches.
     */
    protected void showImagePagerFragment(String path) {
        final String filePath = path;
        // Cleared so a stale position from an earlier pager is not used when the main list is
        // rebuilt.
        lastLocalSelection = -1;

        AsyncTask<Void, Void, List<ResourceItem>> asyncTask = new AsyncTask<Void, Void, List<ResourceItem>>() {
            @Override
            protected List<ResourceItem> doInBackground(Void... params) {
                String folderPath = Utils.getParentFolderPath(filePath);
                List<ResourceItem> list = doEnumLocalFiles(RefreshMode.MAIN, folderPath);
                Collections.sort(list, new ResourceItemComparator(
                        Utils.getFileSortType(abActivity),
                        Utils.getSortOrder(abActivity)
                ));
                return list;
            }

            @Override
            protected void onPostExecute(final List<ResourceItem> resList) {
                Context context = getContext();
                // The fragment may have detached while the folder was loading; in that case
                // nothing is shown.
                if (context == null) return;

                ArrayList<ImagePagerFragment.PagerImageItem> pagerImageItems = new ArrayList<>();
                for (ResourceItem item : resList) {
                    String localPath = item.getPath();
                    if (Utilities.isPicture(localPath)) {
                        String localUri = Uri.fromFile(new File(localPath)).toString();
                        String title = Utilities.getLastName(localPath);
                        long size = item.getContentLength();
                        Date lastModifiedDate = item.getLastModifiedDate();

                        ImagePagerFragment.PagerImageItem pItem = new ImagePagerFragment.PagerImageItem(localPath, localUri, null, title, size, lastModifiedDate);
                        pagerImageItems.add(pItem);
                    }
                }

                int startIndex = 0;
                String startUri = Uri.fromFile(new File(filePath)).toString();
                for (int i = 0; i < pagerImageItems.size(); i++) {
                    if (startUri.equals(pagerImageItems.get(i).getUri())) {
                        startIndex = i;
                        break;
                    }
                }

                ImagePagerFragment fragment = ImagePagerFragment.newInstance(getContext(), pagerImageItems, startIndex);
                fragment.setSwapControl(getSwapControl());
                // Each swipe makes the shown picture the current path and the last history entry.
                // It also stores that picture's index in resList as lastLocalSelection, so a
                // rebuilt main list scrolls there, and in two-panel mode checks the matching row.
                fragment.setOnImageSelectedListener(new ImagePagerFragment.OnImageSelectedListener() {
                    @Override
                    public void onImageSelected(ImagePagerFragment.PagerImageItem pagerImageItem, final int relativePosition) {
                        for (int i = 0; i < resList.size(); i++) {
                            ResourceItem resItem = resList.get(i);
                            if (resItem.getPath().equals(pagerImageItem.getPath())) {
                                lastLocalSelection = i;
                                break;
                            }
                        }

                        updateCurrentPath(pagerImageItem.getPath());
                        mHistoryList.set(mHistoryList.size() - 1, mCurrentPath);
                        mHistoryWidget.setHistoryList(mHistoryList);

                        if (isShowTwoPanel && getListFragment() != null) {
                            AdvancedItemAdapter itemAdapter = (AdvancedItemAdapter) getListFragment().getItemAdapter();
                            List<AdvancedItem> showingItems = itemAdapter.getShowingItems();
                            if (showingItems != null) {
                                // Only rows at or after relativePosition are compared with the
                                // current path.
                                for (int i = relativePosition; i < showingItems.size(); i++) {
                                    AdvancedItem item = showingItems.get(i);
                                    if (mCurrentPath.equals(item.getID())) {
                                        getListFragment().setItemChecked(i, true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });
                replaceFragment(R.id.ResourceList_Main, fragment);
            }
        };

        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Points a WebView fragment at the file's absolute file URI.
     */
    protected Fragment getWebViewFragment(String path) {
        WebViewFragment webViewFragment = new WebViewFragment();
        Uri weburl = Uri.fromFile(new File(path).getAbsoluteFile());
        webViewFragment.setUrl(weburl.toString());
        return webViewFragment;
    }

    /**
     * Opens a special item as a new screen. browse_path is the history plus the item's path, and
     * the current scroll position is saved so returning can restore it.
     */
    protected void procSpecialItem(ResourceItem item) {
        Bundle args = new Bundle();

        args.putString("browse_title", item.getTitle());

        ArrayList<String> path = new ArrayList<>(mHistoryList);
        path.add(item.getPath());
        args.putStringArrayList("browse_path", path);

        args.putString("browse_parent", mTitleText);
        args.putString("browse_mode", getBrowseMode().name());
        args.putLong("browse_size", item.getContentLength());

        if (getMainFragment() != null) {
            args.putInt("browse_position", getMainFragment().getFirstVisiblePosition());
            args.putInt("browse_top", getMainFragment().getFirstVisibleTop());
        }

        itemClickListener.onItemClicked(args);
    }

    /**
     * Builds the arguments for a folder screen and hands them to itemClickListener. For a parent
     * entry the last history element is dropped; if the parent's name equals mParentPath the
     * activity goes back instead, and an empty name, the root, gets the title /. For a normal
     * folder its path is appended. The source path, action mode, create-folder setting and
     * mix-selection flag are passed on so the next screen behaves the same.
     */
    private void procCollection(ResourceItem resItem) {
        Bundle args = new Bundle();

        String title = Utilities.getLastName(resItem.getPath());

        if (resItem instanceof ParentCollectionItem) {
            if (!TextUtils.isEmpty(mParentPath) && mParentPath.equals(title)) {
                abActivity.onBackPressed();
                return;
            } else if (title.length() == 0) {
                title = "/";
            }
        } else {
            title = resItem.getTitle();
        }

        args.putString("browse_title", title);

        ArrayList<String> path = new ArrayList<>(mHistoryList);
        if (resItem instanceof ParentCollectionItem) {
            path.remove(path.size() - 1);
        } else {
            path.add(resItem.getPath());
        }
        args.putStringArrayList("browse_path", path);

        args.putString("browse_parent", mTitleText);
        args.putString("browse_mode", getBrowseMode().name());
        args.putBoolean("allow_create_folder", allowCreateFolder);
        Bundle bundle = getArguments();
        String srcPath = bundle.getString("src_path");
        // A missing src_path is passed on as an empty string.
        if (srcPath == null) srcPath = "";
        args.putString("src_path", srcPath);

        if (mBundle.containsKey("file_action_mode")) {
            args.putString("file_action_mode", mBundle.getString("file_action_mode"));
        }

        if (getMainFragment() != null) {
            args.putInt("browse_position", getMainFragment().getFirstVisiblePosition());
            args.putInt("browse_top", getMainFragment().getFirstVisibleTop());
        }

        if (isMixSelectionMode()) {
            args.putBoolean("mix_selection_mode", true);
        }

        itemClickListener.onItemClicked(args);
    }

    /**
     * Results without data, or arriving while the fragment is not visible, are ignored. Requests
     * 4144 to 4148 are the grant returns from showGrantPermissionDialog. Each one persists read
     * and write access to the returned tree URI, then runs the pending delete, copy, move,
     * create-folder or rename again. Request 4134 is the destination picker; its branch stores
     * browse_path and starts the chosen operation.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null)
            return;
        if (!isFragmentVisible)
            return;

        final Bundle bd = data.getExtras();

        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == 4144) {
                Uri treeUri = data.getData();
                abActivity.getContentResolver()
                        .takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                doDelete();
            } else if (requestCode == 4145) {
                Uri treeUri = data.getData();
                abActivity.getContentResolver()
                        .takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                doCopy();
            } else if (requestCode == 4146) {
                Uri treeUri = data.getData();
                abActivity.getContentResolver()
                        .takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                doMove();
            } else if (requestCode == 4147) {
                Uri treeUri = data.getData();
                abActivity.getContentResolver()
                        .takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                createFolder();
            } else if (requestCode == 4148) {
                Uri treeUri = data.getData();
                abActivity.getContentResolver()
                        .takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                rename();
            } else if (4134 == requestCode) {
                AbsBasicFragment.FileActionMode fileActionMode = AbsBasicFragment.FileActionMode.valueOf(bd.getString("file_action_mode"));

                // The chosen folder defaults to an empty string when browse_path is missing.
                mSelectedPath = bd.getString("browse_path", "");

                File file = new File(mSelectedPath);

                if (AbsBasicFragment.FileActionMode.COPY_MODE == fileActionMode) {

                    // A destination that needs a grant starts the grant flow, and the copy resumes
                    // when request 4145 returns.
                    if (FileUtils.isNeedGrantPermission(abActivity, file)) {
                        showGrantPermissionDialog(4145, file);
                        return;
                    }
                    doCopy();
                } else if (AbsBasicFragment.FileActionMode.MOVE_MODE == fileActionMode) {

                    if (FileUtils.isNeedGrantPermission(abActivity, file)) {
                        showGrantPermissionDialog(4146, file);
                        return;
                    }
                    doMove();
                } else if (AbsBasicFragment.FileActionMode.UPLOAD_MODE == fileActionMode) {
                    // Upload targets a remote folder, so no local grant is checked.
                    doUpload();
                }
            }
        }
    }

    /**
     * True when any marked item in the main pane is a CollectionItem. onPrepareActionMode uses it
     * to disable move and copy for folders.
     */
    protected boolean isMainMarkedFolder() {
        ContentListFragment mainFragment = getMainFragment();
        if (mainFragment != null) {
            BaseItem[] items = mainFragment.getMarkedItems();
            for (BaseItem item : items) {
                if (item instanceof CollectionItem)
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the marked item only when exactly one is marked, and null for zero or several.
     */
    private ResourceItem getMainOnlySelectedItem() {
        BaseItem[] items = getMainMarkedItems();
        if (items != null && items.length == 1)
            return (ResourceItem) items[0];
        return null;
    }

    /**
     * Enumerates the main pane's folder, sorts it with the current settings, and records those
     * settings so a following sortContent has nothing to redo.
     */
    protected List<? extends BaseItem> loadMainContent(String strPath, CacheFileManager.EnumMode mode) throws Exception {
        List<ResourceItem> list = doEnumLocalFiles(RefreshMode.MAIN, strPath);

        if (list != null) {
            FileSortType sortType = Utils.getFileSortType(abActivity);
            String sortOrder = Utils.getSortOrder(abActivity);
            Collections.sort(list, new ResourceItemComparator(sortType, sortOrder));
            mFileSortType = sortType;
            mSortOrder = sortOrder;
        }

        return list;
    }

    /**
     * Same as loadMainContent but enumerates in LIST mode, which keeps only folders outside
     * special content.
     */
    @Override
    protected List<? extends BaseItem> loadListContent(String strPath, CacheFileManager.EnumMode mode) throws Exception {
        List<ResourceItem> list = doEnumLocalFiles(RefreshMode.LIST, strPath);

        if (list != null) {
            FileSortType sortType = Utils.getFileSortType(abActivity);
            String sortOrder = Utils.getSortOrder(abActivity);
            Collections.sort(list, new ResourceItemComparator(sortType, sortOrder));
            mFileSortType = sortType;
            mSortOrder = sortOrder;
        }

        return list;
    }


    /**
     * Replaces the main pane with a new list fragment for the loaded items. Selection modes force
     * list view and hide the row menus. Edit mode is on in file-select mode, or in browse mode
     * while the action bar runs, and in both cases only when some item is not hideable. If the
     * action bar is running but no such item exists, it is finished.
     */
    protected void onLoadMainContentSucceed(String strPath, List<? extends BaseItem> list) {
        AdvancedItemAdapter itemAdapter = new AdvancedItemAdapter(abActivity, (List) list);
        ContentListFragment.ViewMode mode = this.mainViewMode;
        if (AbsBasicFragment.BrowseMode.BROWSE == getBrowseMode()) {
            itemAdapter.setMenuButtonVisible(true);
        } else {
            itemAdapter.setMenuButtonVisible(false);
            mode = ContentListFragment.ViewMode.LIST;
        }

        boolean isEditMode;
        if (AbsBasicFragment.BrowseMode.SELECT_FILES_MODE == getBrowseMode()) {
            isEditMode = itemAdapter.hasNonHideableItem();
        } else {
            isEditMode = mActionModeEdit != null && itemAdapter.hasNonHideableItem();
        }

        final AdvancedContentListFragment fragment = new AdvancedContentListFragment();
        fragment.setItemAdapter(itemAdapter);
        fragment.setCheckable(false);
        fragment.setEditMode(isEditMode);
        fragment.setViewMode(mode);
        // Once the view exists, the scroll position is restored: to lastLocalSelection if the
        // image pager set one, otherwise to the position saved in the arguments. Only browse mode
        // gets pull-to-refresh.
        fragment.setOnFragmentViewCreated(new ContentListFragment.OnFragmentViewCreated() {
            @Override
            public void action() {
                refreshMenu();

                int firstVisiblePosition = mBundle.getInt("browse_position", 0);
                int firstVisibleTop = mBundle.getInt("browse_top", 0);
                if (lastLocalSelection != -1) {
                    firstVisiblePosition = lastLocalSelection;
                    firstVisibleTop = 0;
                }
                fragment.setSelectionFromTop(firstVisiblePosition, firstVisibleTop);
                if (AbsBasicFragment.BrowseMode.BROWSE == getBrowseMode()) {
                    fragment.setRefreshCallback(() -> refreshContent());
                } else {
                    fragment.setSwipeRefreshEnable(false);
                }
            }
        });
        this.bindMainItemClickAction(fragment);
        // Pin pages get their own empty-view text and may group rows into sections.
        if (isPinPage()) {
            fragment.setEmptyViewText(getResources().getString(R.string.pinfile_no_data_hint));
            fragment.setUseSection(Utils.isPinSortUseSourceType());

        }
        replaceFragment(R.id.ResourceList_Main, fragment);
        // Write options become visible only after a successful load, and the menu is rebuilt to
        // show them.
        mShowWriteOptions = true;
        refreshMenu();

        if (mActionModeEdit != null && !itemAdapter.hasNonHideableItem()) {
            mActionModeEdit.finish();
        }
    }


    /**
     * Replaces the folder-list pane; its rows are checkable and show menus only in browse mode.
     * When the history has more than one entry, the row for the last entry is checked and its
     * position stored. The list then scrolls to the current folder's row.
     */
    protected void onLoadListContentSucceed(String strPath, List<? extends BaseItem> list) {
        AdvancedItemAdapter itemAdapter = new AdvancedItemAdapter(abActivity, (List) list);
        itemAdapter.setMenuButtonVisible(false);
        if (AbsBasicFragment.BrowseMode.BROWSE == getBrowseMode()) {
            itemAdapter.setMenuButtonVisible(true);
        }

        final AdvancedContentListFragment fragment = new AdvancedContentListFragment();
        fragment.setItemAdapter(itemAdapter);
        fragment.setCheckable(true);
        fragment.setOnFragmentViewCreated(new ContentListFragment.OnFragmentViewCreated() {
            @Override
            public void action() {
                if (1 < mHistoryList.size()) {
                    String historyItem = mHistoryList.get(mHistoryList.size() - 1);
                    mLastSelectedListItem = fragment.setItemCheckedById(historyItem, true);
                }

                int selected = fragment.getItemAdapter()
                        .getPositionById(mCurrentPath);
                fragment.setSelectionFromTop(selected, 0);

                fragment.setSwipeRefreshEnable(false);
            }
        });
        this.bindListItemClickAction(fragment);
        replaceFragment(R.id.ResourceList_List, fragment);

        itemAdapter.setSelection(itemAdapter.getPositionById(mCurrentPath));
    }

    /**
     * Moves to the current folder's parent as if its parent entry had been tapped. When there is
     * no parent item, nothing happens.
     */
    private void doMoveUpFolder() {
        ResourceItem collectionItem = ResourceItemFactory.getParentFromFile(new File(mCurrentPath));
        if (collectionItem != null) {
            this.procCollection(collectionItem);
        }
    }

    /**
     * Delivered on the main thread while the fragment is resumed. Only local back events act: in
     * mix-selection mode the activity's own back handling runs, otherwise the view moves up one
     * folder.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackEvent(BackEvent event) {
        if (event.isLocal()) {
            if (this.isMixSelectionMode()) {
                abActivity.onBackPressed();
            } else {
                doMoveUpFolder();
            }
        }
    }

    /**
     * Set by procCollection in the arguments of each folder screen it opens, so the mode stays on
     * as the user goes deeper.
     */
    private boolean isMixSelectionMode() {
        return mBundle.getBoolean("mix_selection_mode", false);
    }
    
    /**
     * Returns false here. Callers use it to skip refreshes on visibility and after copy/move, and
     * to choose the pin-page empty text.
     */
    protected boolean isPinPage() {
        return false;
    }

    /**
     * Option-sheet entries; each id is the string resource for the label. The declaration order is
     * the order of the full file-action list.
     */
    public enum LocalFileClickOptions implements FileClickOptions {
        OPEN(R.string.open),
        SHORTCUT(R.string.homescreen_shortcut),
        SHARE(R.string.sharing_share),
        UPLOAD(R.string.upload),
        MOVE(R.string.move),
        COPY(R.string.copy),
        RENAME(R.string.rename),
        DELETE(R.string.delete);

        private final int id;

        LocalFileClickOptions(int id) {
            this.id = id;
        }

        @Override
        public int getId() {
            return id;
        }

        /**
         * Files get all eight options when logged in, and every option except UPLOAD otherwise.
         */
        public static List<LocalFileClickOptions> getFileActions() {
            if (AbsConnectionManager.getInstance().isLogin())
                return Arrays.asList(values());
            else
                return Arrays.asList(OPEN, SHORTCUT, SHARE, MOVE, COPY, RENAME, DELETE);
        }

        /**
         * Used when home-screen shortcuts are not supported, so it never includes SHORTCUT; UPLOAD
         * is present only when logged in.
         */
        public static List<LocalFileClickOptions> getKindleActions() {
            if (AbsConnectionManager.getInstance().isLogin())
                return Arrays.asList(OPEN, SHARE, UPLOAD, MOVE, COPY, RENAME, DELETE);
            else
                return Arrays.asList(OPEN, SHARE, MOVE, COPY, RENAME, DELETE);
        }

        /**
         * Folders get only upload (when logged in), rename and delete.
         */
        public static List<LocalFileClickOptions> getFolderActions() {
            if (AbsConnectionManager.getInstance().isLogin())
                return Arrays.asList(UPLOAD, RENAME, DELETE);
            else
                return Arrays.asList(RENAME, DELETE);
        }
    }

    /**
     * Copies or moves items one at a time on a background thread into the destination, counting
     * results in the fragment's fields. A conflict stops the task and returns its index.
     * onPostExecute then asks how to resolve it and starts a new task on the remaining items with
     * the chosen overwrite mode.
     */
    private class CopyMoveTask extends AsyncTask<Void, Integer, Integer> {
        private List<BaseItem> mItems;
        private String mDstDir;
        private Common.OverWriteMode mOverWriteMode;
        private AbsBasicFragment.FileActionMode mFileActionMode;

        public CopyMoveTask(List<BaseItem> items, String dstDir, Common.OverWriteMode overWriteMode, AbsBasicFragment.FileActionMode fileActionMode) {
            mItems = items;
            mDstDir = dstDir;
            mOverWriteMode = overWriteMode;
            mFileActionMode = fileActionMode;
        }

        @Override
        protected void onPreExecute() {
            if (mDialog != null && !mDialog.isShowing()) {
                mDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (mDialog != null) {
                if (!mDialog.isShowing())
                    mDialog.show();
                mDialog.setProgress(progress[0]);
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            for (int index = 0; index < mItems.size(); index++) {
                // 403 stays when the mode is neither copy nor move, so such items count as
                // failures.
                int state = 403;
                ResourceItem item = (ResourceItem) mItems.get(index);
                String fName = Utilities.getLastName(item.getPath());
                String dstPath = mDstDir + fName;
                if (AbsBasicFragment.FileActionMode.COPY_MODE == mFileActionMode) {
                    state = Utils.copyFile(item.getPath(), dstPath, mOverWriteMode);
                } else if (AbsBasicFragment.FileActionMode.MOVE_MODE == mFileActionMode) {
                    state = Utils.moveFile(item.getPath(), dstPath, mOverWriteMode);
                }

                // 200 counts as a success, and 409 stops the batch at this index without counting
                // the item; any other status is a failure. For example, with five items and a
                // conflict at index 2, two items are counted and 2 is returned.
                if (200 == state) {
                    mProcessSucceed++;
                } else if (409 == state) {
                    return index;
                } else {
                    mProcessFailed++;
                }

                mProcessCounter++;
                // Progress is the running total, which matches the dialog maximum set in doAction;
                // follow-up tasks continue from where the counter stopped.
                publishProgress(mProcessCounter);
            }

            // Returning the size means no conflict occurred.
            return mItems.size();
        }

        @Override
        protected void onPostExecute(Integer procIndex) {
            // Both panes reload after every task, including one stopped by a conflict, so the
            // items already handled appear right away.
            if (!isPinPage()) {
                refreshForce(RefreshMode.BOTH);
            }
            if (procIndex.intValue() < mItems.size()) {
                if (mDialog != null) {
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }

                new ConflictActionSheet(abActivity)
                        .setTitle(R.string.check_overwrite)
                        .buildActionSheet(new ConflictActionSheet.MenuAction() {
                            @Override
                            public void onOverwrite() {
                                // The sublist starts at the conflicting item, so that item is
                                // retried with the chosen mode along with the rest.
                                List<BaseItem> subList = mItems.subList(procIndex, mItems.size());
                                new CopyMoveTask(subList, mDstDir, Common.OverWriteMode.OVERWRITE, mFileActionMode)
                                        .execute();
                            }

                            @Override
                            public void onRename() {
                                List<BaseItem> subList = mItems.subList(procIndex, mItems.size());
                                new CopyMoveTask(subList, mDstDir, Common.OverWriteMode.RENAME, mFileActionMode)
                                        .execute();
                            }

                            @Override
                            public void onIgnore() {
                                List<BaseItem> subList = mItems.subList(procIndex, mItems.size());
                                new CopyMoveTask(subList, mDstDir, Common.OverWriteMode.SKIP, mFileActionMode)
                                        .execute();
                            }

                            @Override
                            public void onCancel() {
                                // Cancelling ends the batch without the summary message.
                                cancel(true);
                                if (mDialog != null) {
                                    if (mDialog.isShowing()) {
                                        mDialog.dismiss();
                                    }
                                }
                            }
                        })
                        .show();
            } else {
                if (mDialog != null) {
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }
                // The summary appears only after a task finishes without a conflict, so it reports
                // the whole batch once.
                showFileActionMessage();
            }

        }
    }
}
