/*
 * Browses folders on the device's local storage, filling a main content pane and an optional side
 * folder list, and lets the user open, share, pin, rename, delete, create, copy, move or upload
 * items. doEnumLocalFiles builds each listing; loadMainContent and loadListContent sort its output
 * with the preference comparator, and the two load-success callbacks wrap the result in new list
 * fragments and bind the click handlers. File operations start from the per-item sheet or the edit
 * action-mode menu, pick a destination through SelectionActivity, return through onActivityResult
 * and run behind checkGranted. Copy and move run in CopyMoveTask, which stops at the first name
 * conflict and resumes through solveFileConflict with the user's chosen overwrite mode. Fields
 * such as mSelectedPath, mDirToCreate, the rename targets and the process counters carry state
 * from a dialog or result callback to the step that acts on it, so each must be set before that
 * step runs.
 */
package com.zalvono.DSfile.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.AudioPlay;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.activities.SelectionActivity;
import com.zalvono.DSfile.adapters.AdvancedItemAdapter;
import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.item.local.CollectionItem;
import com.zalvono.DSfile.item.local.FileItem;
import com.zalvono.DSfile.item.local.ResourceItem;
import com.zalvono.DSfile.item.local.ResourceItemComparator;
import com.zalvono.DSfile.item.local.ResourceItemFactory;
import com.zalvono.DSfile.provider.ShareFileProvider;
import com.zalvono.DSfile.util.Common;
import com.zalvono.DSfile.util.FileUtil;
import com.zalvono.DSfile.util.PreferenceHelper;
import com.zalvono.DSfile.util.Translator;
import com.zalvono.DSfile.util.UDCHelper;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.util.data.FileSortOrder;
import com.zalvono.DSfile.util.data.LocalFileSortType;
import com.zalvono.DSfile.util.data.OverWriteMode;
import com.zalvono.DSfile.widget.AdvancedContentListFragment;
import com.zalvono.DSfile.widget.ConflictActionSheet;
import com.zalvono.DSfile.widget.ContentListFragment;
import com.zalvono.DSfile.widget.ImagePagerFragment;
import com.zalvono.DSfile.widget.InputDialogFragment;
import com.zalvono.DSfile.widget.ItemRListAdapter;
import com.zalvono.DSfile.widget.OptionMenuActionSheet;
import com.zalvono.DSfile.widget.SwipeControlViewPager;
import com.zalvono.DSfile.widget.WebViewFragment;
import com.zalvono.lib.manager.CacheFileManager;
import com.zalvono.lib.task.AbstractThreadWork;
import com.zalvono.lib.util.MimeTypeMap;
import com.zalvono.lib.util.Utilities;
import com.zalvono.sylib.util.ExternalStorageUtilsV2;
import com.zalvono.sylib.util.FileUtils;
import com.zalvono.sylibx.synofile.GrantResult;
import com.zalvono.sylibx.synofile.SAFUtils;
import com.zalvono.sylibx.synofile.SynoFile;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

public class LocalFileBrowserFragment extends AbsResourceFragment {
    private static final String LOG_TAG = LocalFileBrowserFragment.class.getSimpleName();
    /**
     * Folders that the folder picker still offers when they are readable but neither writable nor
     * on the external SD card; doEnumLocalFiles compares whole paths against them, ignoring case.
     */
    private static final List<String> SPECIAL_FOLDERS = Arrays.asList("/mnt", "/Removable", "/storage");

    /**
     * Last list built by a forced main load. It is static, so every instance of this class and its
     * subclasses shares it, and loadMainContent returns it unchanged for any mode other than
     * FORCE_MODE.
     */
    private static List<ResourceItem> cacheResList;
    /**
     * Makes initDirectToInternalStorage act at most once per fragment instance, although both
     * load-success callbacks call it.
     */
    private final AtomicBoolean mIsPathInited = new AtomicBoolean(false);
    /**
     * Set by the new-folder dialog just before checkGranted is called; createFolder reads this
     * field rather than taking an argument.
     */
    private File mDirToCreate;
    private File mFileAfterRename;
    /**
     * This field and mFileAfterRename are filled by the rename dialog and read later by rename, so
     * both must be set before rename is queued behind checkGranted.
     */
    private File mFileToRename;
    /**
     * Destination folder returned by SelectionActivity in onActivityResult, or the empty string
     * when the result lacks browse_path; doCopy, doMove and doUpload read it afterwards.
     */
    private String mSelectedPath;
    /**
     * Starts false so the add item stays hidden in onPrepareOptionsMenu until the first main
     * listing has been shown; the code here only ever sets it to true.
     */
    private boolean mShowWriteOptions = false;
    /**
     * Adapter position of the folder last tapped in the side list, -1 for none. sortContent uses
     * it to re-check the same folder after re-sorting and stores the folder's new position back
     * here.
     */
    private int mLastSelectedListItem = -1;
    /**
     * Tallies for one copy or move run: doCopyMove resets them, CopyMoveTask increments them in
     * doInBackground, and showFileActionMessage reads them. A resume after a conflict starts a new
     * task without resetting them, so the totals cover the whole run.
     */
    private int mProcessCounter = 0, mProcessFailed = 0, mProcessSucceed = 0;
    /**
     * Sort type and order last applied to the shown lists, null until the first load; sortContent
     * compares the current preferences against these to skip a repeated sort.
     */
    private LocalFileSortType mFileSortType = null;
    private FileSortOrder mSortOrder = null;
    /**
     * One progress dialog shared by copy/move and delete; each starter dismisses any dialog still
     * showing before creating a new one, and onDestroy dismisses it as well.
     */
    protected ProgressDialog mDialog = null;

    /**
     * Copies the given arguments into the fragment and sets the click listener and swipe control
     * straight on the new instance, not through the arguments bundle.
     */
    public static LocalFileBrowserFragment newInstance(ItemClickListener itemClickListener, SwipeControlViewPager.SwipeControl swapControl, Bundle arguments) {
        LocalFileBrowserFragment localFileBrowserFragment = new LocalFileBrowserFragment();
        localFileBrowserFragment.setArgumentsByCopy(arguments);
        localFileBrowserFragment.itemClickListener = itemClickListener;
        localFileBrowserFragment.setSwapControl(swapControl);
        return localFileBrowserFragment;
    }

    /**
     * Re-sorts the main pane and, when it is an advanced list, the side list whenever the
     * preferred type or order differs from the one last applied. Called from onResume and as the
     * callback of the sort sheet.
     */
    private void sortContent() {
        final LocalFileSortType sortType = PreferenceHelper.getFileSortType();
        final FileSortOrder sortOrder = PreferenceHelper.getFileSortOrder();
        // Both the stored type and order must be non-null and equal to the preferences for the
        // early return; a null stored value, as before the first load, always forces a sort.
        if (mFileSortType != null && sortType == mFileSortType) {
            if (mSortOrder != null && sortOrder == mSortOrder) {
                return;
            }
        }

        ContentListFragment listFragment = getMainFragment();
        ResourceItemComparator sortComparator = new ResourceItemComparator(sortType, sortOrder);
        if (listFragment instanceof AdvancedContentListFragment) {
            ((AdvancedContentListFragment) listFragment).sortContent(sortComparator);
        }
        ContentListFragment contentListFragment = getListFragment();

        if (contentListFragment instanceof AdvancedContentListFragment) {
            AdvancedContentListFragment advancedListFragment = (AdvancedContentListFragment) contentListFragment;
            ItemRListAdapter itemAdapter = contentListFragment.getItemAdapter();

            if (itemAdapter != null) {

                // Capture the checked folder before sorting, because sorting moves it to another
                // position; -1 means there is nothing to restore.
                ResourceItem item = mLastSelectedListItem >= 0
                        ? (ResourceItem) itemAdapter.getItem(mLastSelectedListItem) : null;

                advancedListFragment.sortContent(sortComparator);

                if (item != null) {
                    // Re-check the same folder by its path and keep its new position, so
                    // mLastSelectedListItem stays in step with the adapter.
                    mLastSelectedListItem = contentListFragment.setItemCheckedById(item.getPath(), true);
                }
            }
        }

        // Recorded last, so a later call with unchanged preferences returns early.
        mFileSortType = sortType;
        mSortOrder = sortOrder;
    }

    /**
     * Repeats a refresh saved under refresh_mode; a name that RefreshMode.valueOf does not know
     * throws, and the exception is printed so restoring carries on.
     */
    @Override
    protected void delayedRefresh(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("refresh_mode")) {
            String value = savedInstanceState.getString("refresh_mode");
            try {
                refreshForce(RefreshMode.valueOf(value));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After this mBundle is never null, so later containsKey and get calls need no null check;
        // with no arguments it is an empty Bundle.
        mBundle = getArguments();
        if (mBundle == null) {
            mBundle = new Bundle();
        }
    }

    @Override
    public void onDestroy() {
        // Dismissed here so a showing progress dialog does not stay attached to a window that is
        // being torn down.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }

        super.onDestroy();
    }

    @Override
    protected void initOnViewCreated() {
        // isInitialized stays false during base setup and myInit, so setUserVisibleHint and
        // onPrepareOptionsMenu ignore calls that arrive before setup finishes.
        isInitialized = false;
        super.initOnViewCreated();
        myInit();

        if (BrowseMode.BROWSE == getBrowseMode()) {
            mHistoryWidget.setTitleResId(R.string.offline_files);
        }

        // Only the exact class registers the file_conflict listener; subclasses skip it.
        // CopyMoveTask posts its conflict choice to this key when the fragment is no longer added,
        // and the listener hands it to solveFileConflict.
        if (getClass().equals(LocalFileBrowserFragment.class)) {
            getParentFragmentManager()
                    .setFragmentResultListener("file_conflict",
                                               this, (key, bundle) -> solveFileConflict(bundle));
        }
        isInitialized = true;
    }

    /**
     * The root path '/' lists storage volumes and refreshes without a permission check; any other
     * path goes through checkGranted first, and on denial an empty listing is shown instead.
     */
    protected void myInit() {
        if (mCurrentPath.equals("/")) {
            refreshForce(RefreshMode.BOTH, false);
        } else {
            checkGranted(mCurrentPath,
                    () -> refreshForce(RefreshMode.BOTH, false),
                    this::showNoContent);
        }

    }

    /**
     * Feeds an empty result through the normal success path, so the main pane still gets a list
     * fragment and the menus are refreshed.
     */
    private void showNoContent() {
        onLoadMainContentSucceed(mCurrentPath, new ArrayList<>());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Refreshes both panes each time the fragment becomes visible after setup, unless
        // isPinPage() returns true, which a subclass may do.
        if (isInitialized && isFragmentVisible) {
            if (!isPinPage()) {
                refreshForce(RefreshMode.BOTH);
            }
        }
    }

    @Override
    protected void finishSelectMode() {
        // Returns the picker's choice to the calling activity and finishes it. File mode sends
        // three parallel arrays in which index i describes the i-th marked item; folder mode sends
        // the current folder path.
        Bundle data = new Bundle();

        if (BrowseMode.SELECT_FILES_MODE == getBrowseMode()) {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.ResourceList_Main);
            // Without a list fragment in the main slot nothing is returned and the activity stays
            // open.
            if (!(fragment instanceof ContentListFragment)) {
                return;
            }
            ContentListFragment listFragment = (ContentListFragment) fragment;

            BaseItem[] markItems = listFragment.getMarkedItems();
            String[] filePath = new String[markItems.length];
            String[] fileName = new String[markItems.length];
            long[] fileSize = new long[markItems.length];
            int i = 0;
            for (BaseItem item : markItems) {
                ResourceItem resourceItem = (ResourceItem) item;
                filePath[i] = resourceItem.getPath();
                fileName[i] = resourceItem.getTitle();
                fileSize[i] = resourceItem.getContentLength();
                i++;
            }

            data.putStringArray("upload_file_path", filePath);
            data.putStringArray("upload_file_name", fileName);
            data.putLongArray("upload_file_size", fileSize);
            data.putString("browse_mode", getBrowseMode().name());
            data.putString("upload_folder_path", mCurrentPath);
        } else if (BrowseMode.SELECT_FOLDER_MODE == getBrowseMode()) {
            data.putString("browse_mode", getBrowseMode().name());
            data.putString("browse_path", mCurrentPath);
        }

        // file_action_mode is passed back unchanged so the caller can tell which copy, move or
        // upload this selection belongs to.
        if (mBundle.containsKey("file_action_mode")) {
            data.putString("file_action_mode", mBundle.getString("file_action_mode"));
        }

        data.putString("select_source", SourceOptions.LOCAL.name());
        Intent intent = new Intent();
        intent.putExtras(data);
        abActivity.setResult(Activity.RESULT_OK, intent);
        abActivity.finish();
    }

    /**
     * Handles taps in the side folder list. The image pager gets the path selected, audio plays,
     * folders and special content navigate through mOnClickListPanelItemListener and refresh the
     * main pane, and anything else opens externally; check and long-click events do nothing here.
     */
    protected void bindListItemClickAction(ContentListFragment listFragment) {
        listFragment.setOnItemClickAction(new ContentListFragment.OnItemClickAction() {
            @Override
            public void action(BaseItem item, int position) {
                // The selection moves before the type check, so even a non-resource row is
                // highlighted.
                listFragment.getItemAdapter().setSelection(position);
                if (!(item instanceof ResourceItem)) return;

                ResourceItem folder = (ResourceItem) item;
                String path = folder.getPath();
                Fragment contentFragment = getContentFragment();
                if (contentFragment instanceof ImagePagerFragment) {
                    ((ImagePagerFragment) contentFragment).setSelectImage(path);
                } else if (Utils.isAudio(false, path)) {
                    if (abActivity instanceof AudioPlay) {
                        ((AudioPlay) abActivity).playAudio(path);
                    }
                } else if (AdvancedItem.ItemType.COLLECTION_MODE == folder.getItemType()) {
                    Bundle browse = new Bundle();
                    browse.putString("browse_path", path);
                    mOnClickListPanelItemListener.apply(browse);
                    // Remembered so sortContent can re-check this folder after a re-sort.
                    mLastSelectedListItem = position;
                    refreshForce(RefreshMode.MAIN);
                } else if (Utils.isSpecialContent(path)) {
                    Bundle browse = new Bundle();
                    browse.putString("browse_path", path);
                    mOnClickListPanelItemListener.apply(browse);
                    mLastSelectedListItem = position;
                    refreshForce(RefreshMode.MAIN);

                } else {
                    openFile(folder);
                }
            }

            @Override
            public void checked(BaseItem item, int position) {
            }

            @Override
            public void longClick(BaseItem item, int position) {
            }

            @Override
            public void onMenuClick(View v, BaseItem item) {
                if (mActionModeEdit == null && !isSelectMode()) {
                    if (item instanceof ResourceItem) {
                        // true marks the sheet as opened from the side list; rename, delete and
                        // copyMoveRefresh later use that to decide between navigating back and
                        // refreshing.
                        moreAction(v, (ResourceItem) item, true);
                    }
                }
            }
        });
    }

    /**
     * Handles taps in the main pane: folders open as a new browse step, and files open as special
     * content, play as audio or go to an external viewer. Files do not open in either pick mode,
     * and folders do not open while edit mode is active.
     */
    protected void bindMainItemClickAction(ContentListFragment mainFragment) {
        mainFragment.setOnItemClickAction(new ContentListFragment.OnItemClickAction() {
            @Override
            public void action(BaseItem item, int position) {
                ResourceItem dstItem = (ResourceItem) item;
                // Clears the remembered image position so the next main list scrolls to
                // browse_position instead.
                lastLocalSelection = -1;

                if (AdvancedItem.ItemType.COLLECTION_MODE == dstItem.getItemType()) {
                    // Entering a folder is blocked while the edit action mode is open.
                    if (mActionModeEdit == null) {
                        procCollection(dstItem);
                    }
                } else if (AdvancedItem.ItemType.FILE_MODE == dstItem.getItemType()) {
                    if (!isSelectMode()) {
                        String path = dstItem.getPath();

                        if (Utils.isSpecialContent(path)) {
                            if (Utils.isHtmlFile(path)) {
                                openIntent(path);
                            } else if (Utils.isPictureLocal(path)) {
                                procSpecialItem(dstItem);
                            } else {
                                openImageIntent(dstItem.getPath());
                            }

                        } else if (Utils.isAudio(true, path)) {

                            if (abActivity instanceof AudioPlay) {
                                ((AudioPlay) abActivity).playAudio(path);
                            }

                        } else {
                            openFile(dstItem);
                        }
                    }
                }
            }

            @Override
            public void checked(BaseItem item, int position) {
                // While editing, re-prepare the action menu so its items follow the new marks; in
                // the pick modes only redraw the list.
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
                // The pressed item is marked only if a new edit mode actually started, that is in
                // BROWSE mode with no edit mode already open.
                if (startActionMode(true)) {
                    mainFragment.onListItemClick(position);
                }
            }

            @Override
            public void onMenuClick(View v, BaseItem item) {
                if (mActionModeEdit == null && !isSelectMode()) {
                    if (item instanceof ResourceItem) {
                        moreAction(v, (ResourceItem) item, false);
                    }
                }
            }
        });
    }

    /**
     * Only BROWSE mode shows the sheet; other modes fall through the switch and do nothing. The
     * item and where it was tapped are stored in fields because rename, delete and copy/move
     * completion read them after the sheet closes.
     */
    private void moreAction(View v, ResourceItem item, boolean fromList) {
        List<? extends FileClickOptions> actions;
        switch (getBrowseMode()) {
            case BROWSE:
                isMoreActionFromList.set(fromList);
                // Example: tapping the menu of the folder currently open in the side list (its
                // path equals mCurrentPath) sets both flags true; the same folder tapped in the
                // main pane sets both false.
                isCurrentFolderFromList.set(fromList && mCurrentPath.equals(item.getPath()));
                actionPendingItem = item;

                if (item instanceof CollectionItem) {
                    actions = LocalFileClickOptions.getFolderActions();
                } else if (item instanceof FileItem) {
                    // With home-screen shortcuts supported the full file list is offered;
                    // otherwise getKindleActions, which has no SHORTCUT entry.
                    actions = Utils.isSupportHomeShortCut() ? LocalFileClickOptions.getFileActions() : LocalFileClickOptions.getKindleActions();
                } else {
                    return;
                }

                OptionMenuActionSheet actionSheet = new OptionMenuActionSheet(requireContext(), this::onMoreOptionsSelected);
                actionSheet.buildActionSheet(item, actions).show(v);
                break;
        }
    }

    /**
     * sourcePath is the parent folder of the tapped item, or the current folder when data is null;
     * it becomes the starting point of the destination picker for copy, move and upload.
     */
    protected void onMoreOptionsSelected(FileClickOptions opt, BaseItem data) {
        UDCHelper.recordMoreOption(opt.toString());
        String sourcePath = (data == null) ? mCurrentPath : FileUtil.getParentFolderPath(((ResourceItem) data).getPath());
        ResourceItem resourceItem = (ResourceItem) data;
        if (LocalFileClickOptions.OPEN == opt) {
            openFile(resourceItem);
        } else if (LocalFileClickOptions.UPLOAD == opt) {
            selectDestination(SourceOptions.REMOTE, FileActionMode.UPLOAD_MODE, sourcePath);
        } else if (LocalFileClickOptions.SHARE == opt) {
            shareFile(resourceItem.getPath());
        } else if (LocalFileClickOptions.RENAME == opt) {
            inputNewName(resourceItem);
        } else if (LocalFileClickOptions.DELETE == opt) {
            // Delete takes no item argument; askForDelete works on whatever
            // getActionPendingOrMainMarkedItems returns.
            askForDelete();
        } else if (LocalFileClickOptions.SHORTCUT == opt) {
            addShortcut(resourceItem);
        } else if (LocalFileClickOptions.COPY == opt) {
            selectDestination(SourceOptions.LOCAL, FileActionMode.COPY_MODE, sourcePath);
        } else if (LocalFileClickOptions.MOVE == opt) {
            selectDestination(SourceOptions.LOCAL, FileActionMode.MOVE_MODE, sourcePath);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sortContent();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Keeps the file's own URI when it has a scheme; a URI without a scheme is wrapped through
     * ShareFileProvider with the app's provider authority so another app can be granted read
     * access.
     */
    private Uri getIntentUri(SynoFile file) {
        Uri uri = file.getUri(true);
        if (uri != null && uri.getScheme() == null) {
            uri = ShareFileProvider.getUriForFile(abActivity, "com.zalvono.dsfile.fileprovider", file);
        }
        return uri;
    }

    private void shareFile(String path) {
        Context context = abActivity;
        SynoFile file = new SynoFile(path);
        Uri uri = getIntentUri(file);

        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_SUBJECT, Utilities.getLastName(path));
        email.putExtra(Intent.EXTRA_STREAM, uri);
        email.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_file_context));
        String mimeType = MimeTypeMap.getSingleton(context).getMIMETypeByFileName(path);
        if (mimeType == null) {
            mimeType = "*/*";
        }
        email.setType(mimeType);
        // The read grant lets the receiving app open the provider URI.
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityWithChooser(email, getString(R.string.sharing_share));
    }

    /**
     * Opens the file in an external viewer. When the MIME type is unknown, or no activity accepts
     * it, Common.selectMimeType is called with the URI instead of starting anything.
     */
    private void openIntent(String path) {
        Context context = abActivity;
        SynoFile file = new SynoFile(path);
        Uri uri = getIntentUri(file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mimeType = MimeTypeMap.getSingleton(context).getMIMETypeByFileName(path);

        if (mimeType == null) {
            Common.selectMimeType(context, uri);
            return;
        }
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // MATCH_DEFAULT_ONLY limits the query to activities that accept implicit intents, so an
        // empty result means startActivity would find no handler.
        List<ResolveInfo> resolve = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolve.size() <= 0) {
            Common.selectMimeType(context, uri);
            return;
        }
        context.startActivity(intent);
    }

    private void openImageIntent(String path) {
        Context context = abActivity;
        SynoFile file = new SynoFile(path);
        Uri uri = getIntentUri(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no activity that can open this image type
        }
    }

    private Intent getShortcutIntent(String path) {
        Context context = abActivity;
        SynoFile file = new SynoFile(path);
        Uri uri = getIntentUri(file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mimeType = MimeTypeMap.getSingleton(context).getMIMETypeByFileName(path);

        if (mimeType == null) {
            mimeType = "*/*";
        }

        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<ResolveInfo> resolve = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolve.size() <= 0) {
            intent.setDataAndType(uri, "*/*");
        }

        return intent;
    }

    /**
     * Records the open through UDCHelper and then opens the path externally through openIntent.
     */
    protected void openFile(ResourceItem item) {
        String path = item.getPath();
        UDCHelper.recordOpenFile(item);
        openIntent(path);
    }

    /**
     * The file path doubles as the shortcut id, so pinning the same file again uses the same id;
     * the icon follows the file name and the label is the last path segment. Edit mode closes
     * right after the pin request.
     */
    private void addShortcut(ResourceItem item) {
        Context context = requireContext();
        String path = item.getPath();
        int iconResId = Utils.getIconResIdByFileName(item.getTitle());
        Intent intent = getShortcutIntent(path);

        ShortcutInfoCompat pinShortCutInfo = new ShortcutInfoCompat.Builder(context, path)
                .setIcon(IconCompat.createWithResource(context, iconResId))
                .setShortLabel(Utilities.getLastName(item.getPath()))
                .setIntent(intent)
                .build();
        ShortcutManagerCompat.requestPinShortcut(context, pinShortCutInfo, null);
        closeActionMode();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sort_settings_local_menu, menu);
    }

    /**
     * Skipped until initOnViewCreated has finished. For special content the download item is
     * hidden and share gets its label; otherwise add follows mShowWriteOptions, and filter and
     * edit need at least one item in the main pane.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (!isInitialized) return;

        super.onPrepareOptionsMenu(menu);

        if (isSpecialContent()) {
            menu.findItem(R.id.menu_item_download).setVisible(false);
            menu.findItem(R.id.menu_item_share).setTitle(R.string.sharing_share);
        } else {
            boolean hasItems = (getMainItemCount() > 0);
            MenuItem add = menu.findItem(R.id.menu_item_add);
            if (add != null) {
                add.setVisible(mShowWriteOptions);
            }
            MenuItem search = menu.findItem(R.id.menu_item_filter);
            if (search != null) {
                search.setVisible(hasItems);
            }
            MenuItem edit = menu.findItem(R.id.menu_item_edit);
            if (edit != null) {
                edit.setEnabled(hasItems);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_item_add) {
            inputDirName();
        } else if (id == R.id.menu_item_edit) {
            startActionMode();
        } else if (id == R.id.menu_item_share) {
            // Shares the item at the current path, after Utilities.stripeUrlPath, rather than any
            // marked item.
            shareFile(Utilities.stripeUrlPath(mCurrentPath));
        } else if (id == R.id.menu_item_sort_option_local) {
            // The sort sheet calls sortContent back, which re-sorts only when the chosen type or
            // order changed.
            SortOptionLocalFragment.newInstance(this::sortContent).show(getChildFragmentManager(), null);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens edit mode only in BROWSE mode and only when none is open; the return value tells
     * longClick whether to mark the pressed item.
     */
    @Override
    protected boolean startActionMode(boolean showExpansionView) {
        if (mActionModeEdit == null && getBrowseMode() == BrowseMode.BROWSE) {
            mActionModeEdit = abActivity.startSupportActionMode(new LocalActionModeEdit(showExpansionView));
            return true;
        }
        return false;
    }

    /**
     * Edit-mode toolbar using the local menu; onPrepareActionMode recomputes each item from the
     * current marks whenever the menu is prepared again.
     */
    protected class LocalActionModeEdit extends ActionModeEdit {
        LocalActionModeEdit(boolean showExpansionView) {
            super(showExpansionView);
            this.menuResource = R.menu.local_edit_menu;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Move and copy need marks with no folder among them, while upload and delete need any
            // mark. Example: one file and one folder marked gives move and copy disabled, upload
            // and delete enabled.
            int selectSize = getMainMarkedItemCount();
            boolean isEnableMove = (selectSize > 0) && isMainMarkedNoneMatchFolder();
            boolean isEnableUpload = (selectSize > 0);
            boolean isEnableDelete = (selectSize > 0);

            // mutate() gives this drawable its own state, so setting alpha 128 (half opacity) on a
            // disabled icon does not dim other users of the same resource.
            Drawable move = ResourcesCompat.getDrawable(App.getContext().getResources(), R.drawable.tool_move, null).mutate();
            if (!isEnableMove) {
                move.setAlpha(128);
            }

            MenuItem moveItem = menu.findItem(R.id.menu_item_move);
            moveItem.setIcon(move);
            moveItem.setEnabled(isEnableMove);

            Drawable copy = ResourcesCompat.getDrawable(App.getContext().getResources(), R.drawable.tool_copy, null).mutate();
            if (!isEnableMove) {
                copy.setAlpha(128);
            }
            MenuItem copyItem = menu.findItem(R.id.menu_item_copy);
            copyItem.setIcon(copy);
            copyItem.setEnabled(isEnableMove);

            Drawable upload = ResourcesCompat.getDrawable(App.getContext().getResources(), R.drawable.tool_upload, null).mutate();
            if (!isEnableUpload) {
                upload.setAlpha(128);
            }
            MenuItem uploadItem = menu.findItem(R.id.menu_item_upload);
            // The upload item is shown here only while a remote session is logged in.
            if (AbsConnectionManager.getInstance().isLogin()) {
                uploadItem.setVisible(true);
                uploadItem.setIcon(upload);
                uploadItem.setEnabled(isEnableUpload);
            } else {
                uploadItem.setVisible(false);
            }

            Drawable delete = ResourcesCompat.getDrawable(App.getContext().getResources(), R.drawable.tool_trash, null).mutate();
            if (!isEnableDelete) {
                delete.setAlpha(128);
            }
            MenuItem deleteItem = menu.findItem(R.id.menu_item_delete);
            deleteItem.setIcon(delete);
            deleteItem.setEnabled(isEnableDelete);

            MenuItem renameItem = menu.findItem(R.id.menu_item_rename);
            MenuItem shareItem = menu.findItem(R.id.menu_item_share);
            MenuItem openItem = menu.findItem(R.id.menu_item_open);
            MenuItem shortcutItem = menu.findItem(R.id.menu_item_shortcut);

            // Rename appears whenever getMainExactOneSelectedItem returns an item; share, open and
            // shortcut also need that item to be a file.
            ResourceItem item = (ResourceItem) getMainExactOneSelectedItem(ResourceItem.class);
            boolean isRenamable = (item != null);
            boolean isFile = item instanceof FileItem;
            renameItem.setVisible(isRenamable);
            shareItem.setVisible(isFile);
            openItem.setVisible(isFile);
            shortcutItem.setVisible(isFile);

            // The two-panel layout keeps all four tools on the bar; the single-panel layout keeps
            // move on the bar and puts copy, upload and delete in the overflow, each visible only
            // when enabled.
            if (isShowTwoPanel) {
                moveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                copyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                uploadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                moveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                copyItem.setVisible(isEnableMove).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                uploadItem.setVisible(isEnableUpload).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                deleteItem.setVisible(isEnableDelete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }

            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Actions use the single marked item when there is one; otherwise sourcePath falls
            // back to the current folder.
            ResourceItem resourceItem = (ResourceItem) getMainExactOneSelectedItem(ResourceItem.class);
            String sourcePath = (resourceItem == null) ? mCurrentPath : FileUtil.getParentFolderPath(resourceItem.getPath());
            int id = item.getItemId();

            if (id == R.id.menu_item_move) {
                selectDestination(SourceOptions.LOCAL, FileActionMode.MOVE_MODE, sourcePath);
            } else if (id == R.id.menu_item_copy) {
                selectDestination(SourceOptions.LOCAL, FileActionMode.COPY_MODE, sourcePath);
            } else if (id == R.id.menu_item_upload) {
                selectDestination(SourceOptions.REMOTE, FileActionMode.UPLOAD_MODE, sourcePath);
            } else if (id == R.id.menu_item_delete) {
                askForDelete();
            } else if (id == R.id.menu_item_rename) {
                if (resourceItem != null) {
                    inputNewName(resourceItem);
                }
            } else if (id == R.id.menu_item_share) {
                if (resourceItem instanceof FileItem) {
                    shareFile(resourceItem.getPath());
                }
            } else if (id == R.id.menu_item_open) {
                if (resourceItem instanceof FileItem) {
                    openFile(resourceItem);
                }
            } else if (id == R.id.menu_item_shortcut) {
                if (resourceItem instanceof FileItem) {
                    addShortcut(resourceItem);
                }
            }
            return false;
        }
    }

    /**
     * Checks permission on the parent of the first item, or on the external storage root when it
     * has no parent, before moving every pending item into mSelectedPath; onActivityResult has
     * already checked the destination.
     */
    protected void doMove() {
        BaseItem[] items = getActionPendingOrMainMarkedItems();
        if (items.length == 0) {
            return;
        }
        String path = ((ResourceItem) items[0]).getPath();
        String parent = new File(path).getParent();
        checkGranted(parent == null ? SAFUtils.getExternalStorageRoot() : parent,
                () -> {
                    doCopyMove(FileActionMode.MOVE_MODE, mSelectedPath, items);
                    closeActionMode();
                });
    }

    /**
     * Packs each item's path, length and title for uploadSelect with mSelectedPath as the target
     * and a main-pane refresh as callback; edit mode closes right away.
     */
    protected void doUpload() {
        BaseItem[] items = getActionPendingOrMainMarkedItems();
        if (items.length == 0) {
            return;
        }
        List<SelectedItem> selectedItems = new ArrayList<>();
        for (BaseItem item : items) {
            ResourceItem resItem = (ResourceItem) item;
            selectedItems.add(new SelectedItem(resItem.getPath(), resItem.getContentLength(), resItem.getTitle()));
        }

        uploadSelect(selectedItems, mSelectedPath, () -> refreshForce(RefreshMode.MAIN));
        closeActionMode();
    }

    /**
     * Opens SelectionActivity as a folder picker whose result comes back in onActivityResult under
     * REQUEST_SELECT_DEST; a NONE mode does nothing.
     */
    protected void selectDestination(SourceOptions sourceOption, FileActionMode fileMode, String sourcePath) {
        if (FileActionMode.NONE == fileMode) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("select_source", sourceOption.name());

        int destination;
        List<String> pathList;
        // Go to remote
        if (sourceOption == SourceOptions.REMOTE) {
            // destination 2 is sent for a remote pick that starts from the remote roots, 1 for a
            // local pick that starts along the source path.
            pathList = Common.getRootArrayList();
            destination = 2;
        } else {
            pathList = FileUtil.getPathHierarchy(sourcePath);
            destination = 1;
        }
        bundle.putInt("destination", destination);
        if (FileActionMode.MOVE_MODE == fileMode) {
            bundle.putString("browse_title", getResources().getString(R.string.move));
        } else if (FileActionMode.COPY_MODE == fileMode) {
            bundle.putString("browse_title", getResources().getString(R.string.copy));
        }

        // browse_path always holds the root list, while init_path below chooses the folder that
        // opens first.
        bundle.putStringArrayList("browse_path", Common.getRootArrayList());

        // start the selection at the deepest folder of the source path
        bundle.putString("init_path", pathList.get(pathList.size() - 1));

        bundle.putString("browse_mode", BrowseMode.SELECT_FOLDER_MODE.name());
        bundle.putString("file_action_mode", fileMode.name());
        bundle.putString("src_path", sourcePath);

        Intent intent = new Intent(abActivity, SelectionActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, Common.REQUEST_SELECT_DEST);
    }

    /**
     * Copies the pending items into mSelectedPath, relying on the destination permission check
     * made in onActivityResult.
     */
    private void doCopy() {
        BaseItem[] items = getActionPendingOrMainMarkedItems();
        if (items.length == 0) {
            return;
        }
        doCopyMove(FileActionMode.COPY_MODE, mSelectedPath, items);
        closeActionMode();
    }

    /**
     * Resets the counters and prepares a horizontal progress dialog sized to the item count, then
     * collects the item paths and starts CopyMoveTask with OverWriteMode.NONE, so the first
     * existing target name stops the run and asks the user.
     */
    private void doCopyMove(FileActionMode mode, String dstPath, BaseItem[] items) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = new ProgressDialog(abActivity);
        mProcessCounter = 0;
        mProcessFailed = 0;
        mProcessSucceed = 0;
        if (items == null || items.length == 0) {
            return;
        }
        mDialog.setMessage(getResources().getString(R.string.processing));
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setMax(items.length);
        mDialog.setProgress(0);
        mDialog.setCanceledOnTouchOutside(false);

        // CopyMoveTask appends each file name directly to this directory string, so the converted
        // directory form is used rather than the raw path.
        String dstDir = Utilities.convertDirPath(dstPath);
        ArrayList<String> arrayList = new ArrayList<>();
        String src;
        for (BaseItem item : items) {
            if (item instanceof ResourceItem) {
                src = ((ResourceItem) item).getPath();
                arrayList.add(src);
            }
        }

        new CopyMoveTask(arrayList, dstDir, OverWriteMode.NONE, mode).execute();
    }

    /**
     * A move of the folder currently shown, started from its side-list menu, goes back, since that
     * folder has left this location; every other case refreshes both panes. getAndSet clears the
     * side-list flag after a MOVE, and the current-folder flag only when the first was set.
     */
    private void copyMoveRefresh(FileActionMode mode) {
        if (!isPinPage()) {
            if (mode == FileActionMode.MOVE_MODE && isMoreActionFromList.getAndSet(false)
                    && isCurrentFolderFromList.getAndSet(false)) {
                abActivity.onBackPressed();
            } else {
                refreshForce(RefreshMode.BOTH);
            }
        }
    }

    /**
     * Reports its result as an HTTP status: 404 for a missing source, 409 for an existing target
     * under NONE, 200 on success or SKIP, and 403 when SAFUtils.moveFile fails. OVERWRITE deletes
     * the target first; RENAME switches to the name from FileUtil.getRenameFile.
     */
    private int moveFile(String src, String dst, OverWriteMode overWriteMode) {
        File srcFile = new File(src), dstFile = new File(dst);

        if (!srcFile.exists()) {
            return HttpURLConnection.HTTP_NOT_FOUND;
        }
        if (dstFile.exists()) {
            switch (overWriteMode) {
                case OVERWRITE:
                    SAFUtils.deleteFile(dstFile);
                    break;
                case RENAME:
                    dstFile = FileUtil.getRenameFile(dstFile);
                    break;
                case SKIP:
                    return HttpURLConnection.HTTP_OK;
                default:
                    // other modes report the conflict
                    return HttpURLConnection.HTTP_CONFLICT;
            }
        }

        if (!SAFUtils.moveFile(srcFile, dstFile)) {
            return HttpURLConnection.HTTP_FORBIDDEN;
        }
        return HttpURLConnection.HTTP_OK;
    }

    /**
     * Uses the same codes as moveFile, plus 400 for a directory source, checked before existence,
     * so folders are never copied here. The free-space check compares the space at the target path
     * with the source file's length.
     */
    private int copyFile(String src, String dst, OverWriteMode overWriteMode) {
        File srcFile = new File(src), dstFile = new File(dst);

        if (srcFile.isDirectory()) {
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }
        if (!srcFile.exists()) {
            return HttpURLConnection.HTTP_NOT_FOUND;
        }
        if (dstFile.exists()) {
            switch (overWriteMode) {
                case OVERWRITE:
                    SAFUtils.deleteFile(dstFile);
                    break;
                case RENAME:
                    dstFile = FileUtil.getRenameFile(dstFile);
                    break;
                case SKIP:
                    return HttpURLConnection.HTTP_OK;
                default:
                    // other modes report the conflict
                    return HttpURLConnection.HTTP_CONFLICT;
            }
        }
        // 507: insufficient storage
        if (Utilities.getFreeSizeByPath(dstFile.getAbsolutePath()) < srcFile.length()) {
            return 507;
        }

        try {
            if (!SAFUtils.copyFile(srcFile, dstFile, SAFUtils.ConflictAction.Stop)) {
                return HttpURLConnection.HTTP_FORBIDDEN;
            }
        } catch (IOException e) {
            // An IOException during the copy is reported the same way as a refused copy.
            return HttpURLConnection.HTTP_FORBIDDEN;
        }

        return HttpURLConnection.HTTP_OK;
    }

    /**
     * Storage-permission results run whichever stored action matches grant or denial. Destination
     * results store browse_path and then start copy or move behind a permission check on that
     * folder, or start the upload directly; they are dropped when not OK, without data, or while
     * the fragment is not visible.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Common.REQUEST_STORAGE_PERMISSION) {
            if (GrantResult.isGranted(resultCode)) {
                if (actionAfterGrantPermission != null) {
                    actionAfterGrantPermission.run();
                }
            } else {
                if (actionAfterDeniedPermission != null) {
                    actionAfterDeniedPermission.run();
                }
            }
        } else if (requestCode == Common.REQUEST_SELECT_DEST) {
            if (resultCode == Activity.RESULT_OK && data != null && isFragmentVisible) {
                Bundle bundle = data.getExtras();
                // valueOf throws if file_action_mode is missing or unknown; finishSelectMode
                // copies it back from the picker's arguments.
                FileActionMode fileActionMode = FileActionMode.valueOf(bundle.getString("file_action_mode"));
                mSelectedPath = bundle.getString("browse_path", "");

                if (FileActionMode.COPY_MODE == fileActionMode) {
                    checkGranted(mSelectedPath, this::doCopy);
                } else if (FileActionMode.MOVE_MODE == fileActionMode) {
                    checkGranted(mSelectedPath, this::doMove);
                } else if (FileActionMode.UPLOAD_MODE == fileActionMode) {
                    doUpload();
                }
            }
        }
    }

    /**
     * Toasts the success count and shows an error with the failure count, replacing [__COUNTER__]
     * in each string. Example: 3 items with 1 failure show 2 completed and 1 failed; when only one
     * item was processed, its failure shows the generic 403 message instead.
     */
    private void showFileActionMessage() {
        if (mProcessSucceed > 0) {
            String msg = abActivity.getString(R.string.file_transfer_completely).replace("[__COUNTER__]", String.valueOf(mProcessSucceed));
            Toast.makeText(abActivity, msg, Toast.LENGTH_SHORT).show();
        }
        if (mProcessFailed > 0) {
            String msg;
            if (mProcessCounter == 1) { // for one file, show error message
                msg = Translator.getHttpStatusMessage(abActivity, HttpURLConnection.HTTP_FORBIDDEN);
            } else {
                msg = abActivity.getString(R.string.file_transfer_failed).replace("[__COUNTER__]", String.valueOf(mProcessFailed));
            }
            showError(msg);
        }
    }

    /**
     * Both pick modes count; in them, taps on files do not open them and the per-item sheet is not
     * shown.
     */
    protected boolean isSelectMode() {
        return BrowseMode.SELECT_FOLDER_MODE == getBrowseMode() || BrowseMode.SELECT_FILES_MODE == getBrowseMode();
    }

    /**
     * Line breaks are removed and spaces trimmed before validation. On an invalid or existing name
     * the dialog stays open so the user can edit it; it closes only once folder creation is queued
     * behind checkGranted.
     */
    @Override
    protected void inputDirName() {
        InputDialogFragment dialogFragment = InputDialogFragment.newInstance("");
        dialogFragment.setOnOKClickListener((v) -> {

            String text = dialogFragment.getInputText();
            String dirName;
            String srcPath = mCurrentPath;
            dirName = text.replace("\n", "").replace("\r", "").trim();

            String error = Utils.checkExcludeInvalidPattern(dirName);
            if (!error.isEmpty()) {
                showError(error);
                return;
            }

            // Example: current path /storage/x with name new gives /storage/x/new; a trailing
            // slash on the current path is not doubled.
            String dirPath = (srcPath.endsWith("/") ? srcPath : srcPath + "/") + dirName;
            mDirToCreate = new File(dirPath);
            if (mDirToCreate.exists()) {
                showError(R.string.error_folder_in_destination_exist);
                return;
            }
            // mDirToCreate has to be assigned before this call, because createFolder reads the
            // field.
            checkGranted(this::createFolder);
            dialogFragment.dismiss();
        });

        dialogFragment.show(getChildFragmentManager(), null);
    }

    /**
     * Only the main pane refreshes after a successful mkdir; a failure is reported as not enough
     * privilege.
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
     * Builds the new path in the same parent folder. Example: /storage/x/a.txt renamed to b.txt
     * gives /storage/x/b.txt, and a trailing slash on a folder path is dropped first. An empty
     * name is ignored and leaves the dialog open.
     */
    private void inputNewName(ResourceItem item) {
        String path = item.getPath();
        InputDialogFragment dialogFragment = InputDialogFragment.newInstance(Utilities.getLastName(path));
        dialogFragment.setOnOKClickListener(v -> {
            String srcPath = path;
            String newFileName = dialogFragment.getInputText()
                    .replaceAll("[\\n\\r]", "").trim();
            if (newFileName.isEmpty()) {
                return;
            }
            String error = Utils.checkExcludeInvalidPattern(newFileName);
            if (!error.isEmpty()) {
                showError(error);
                return;
            }
            if (srcPath.endsWith("/")) {
                srcPath = srcPath.substring(0, srcPath.length() - 1);
            }
            String tempPath = srcPath.substring(0, srcPath.lastIndexOf("/") + 1) + newFileName;
            mFileToRename = new File(srcPath);
            mFileAfterRename = new File(tempPath);

            if (!mFileToRename.exists()) {
                showError(R.string.error_file_not_found);
                return;
            }

            if (mFileAfterRename.exists()) {
                showError(R.string.error_rename_same_name);
                return;
            }
            // When the folder being renamed is the one currently open from the side list,
            // renameCurrentPath gets the new path before the rename runs.
            if (isCurrentFolderFromList.get()) {
                renameCurrentPath = tempPath;
            }
            checkGranted(this::rename);
            dialogFragment.dismiss();
            closeActionMode();
        });
        dialogFragment.show(getChildFragmentManager(), null);
    }

    /**
     * Renames through SAFUtils.moveFile and carries the local-folder mark over to the new path.
     * From the side list both panes refresh, after switching the current path if the renamed
     * folder was the open one; otherwise only the main pane refreshes. getAndSet clears the flags
     * for the next action.
     */
    private void rename() {
        if (mFileToRename != null && mFileAfterRename != null) {
            if (SAFUtils.moveFile(mFileToRename, mFileAfterRename)) {
                if (Utils.isLocalFolder(mFileToRename.getPath())) {
                    Utils.setLocalFolder(mFileAfterRename.getPath());
                }

                if (isMoreActionFromList.getAndSet(false)) {
                    if (isCurrentFolderFromList.getAndSet(false)) {
                        updateCurrentPath(mFileAfterRename.getPath());
                    }
                    refreshForce(RefreshMode.BOTH);
                } else {
                    refreshForce(RefreshMode.MAIN);
                }
            } else {
                showError(R.string.error_privilege_not_enough);
            }
        }
    }

    /**
     * Asks for confirmation, then checks permission on the first item's folder: a regular file's
     * parent, or the path itself otherwise. Only the first item decides which path is checked,
     * even when several are marked.
     */
    private void askForDelete() {
        new AlertDialog.Builder(abActivity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.delete_select)
                .setPositiveButton(android.R.string.yes, (DialogInterface dialog, int which) -> {
                    BaseItem[] items = getActionPendingOrMainMarkedItems();
                    if (items.length == 0) {
                        return;
                    }
                    BaseItem baseItem = items[0];
                    if (!(baseItem instanceof ResourceItem)) {
                        return;
                    }
                    ResourceItem resourceItem = (ResourceItem) baseItem;
                    File file = new File(resourceItem.getPath());
                    if (file.isFile()) {
                        file = file.getParentFile();
                    }
                    if (file == null) {
                        return;
                    }
                    checkGranted(file.getPath(), this::doDelete);
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Deletes every pending item recursively through AbstractThreadWork with the progress dialog
     * attached. One failure flags the whole run, and a single privilege toast is shown in
     * onComplete.
     */
    private void doDelete() {
        // The items are read again here instead of being passed in, so they are whatever is
        // pending or marked when the permission step calls back.
        final BaseItem[] items = getActionPendingOrMainMarkedItems();
        if (items.length == 0) {
            return;
        }

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = new ProgressDialog(abActivity);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setMessage(getResources().getString(R.string.processing));

        AbstractThreadWork work = new AbstractThreadWork() {
            boolean blFailed = false;

            @Override
            public void onWorking() {
                for (BaseItem itemDelete : items) {
                    ResourceItem resourceItem = (ResourceItem) itemDelete;
                    File file = resourceItem.getFile();
                    if (!FileUtil.deleteFileRecursively(file)) {
                        blFailed = true;
                    }
                }
            }

            @Override
            public void onComplete() {
                if (blFailed) {
                    Toast.makeText(abActivity, R.string.error_privilege_not_enough, Toast.LENGTH_SHORT).show();
                }
                if (mActionModeEdit != null) {
                    mActionModeEdit.finish();
                }
                // Deleting the folder open in the side list goes back, a side-list delete of
                // another folder refreshes the list pane, and any delete started from the main
                // pane or edit mode refreshes the main pane.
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
        work.setProgressDialog(mDialog);
        work.startWork();
    }

    /**
     * Builds the items for one folder. '/' gives one root item per external storage volume; any
     * other path gives an empty list when the permission or existence check fails, otherwise its
     * filtered children in the items' natural order, which the callers re-sort with the preference
     * comparator.
     */
    protected List<ResourceItem> doEnumLocalFiles(RefreshMode refreshMode, String folderPath) {
        final BrowseMode mode = getBrowseMode();
        HashSet<String> fileFilterList = Common.getFileFilterSet(SourceOptions.LOCAL);

        // Changes and returns the same item: folders become enterable in file-pick mode, and paths
        // in the local filter set become hideable.
        Function<ResourceItem, ResourceItem> itemParser = item -> {
            if (mode == BrowseMode.SELECT_FILES_MODE && item.getItemType() == AdvancedItem.ItemType.COLLECTION_MODE) {
                item.setCanEnter(true);
            }
            if (fileFilterList.contains(item.getPath())) {
                item.setCanHide(true);
            }
            return item;
        };

        List<ResourceItem> displayContent;
        if (folderPath.equals("/")) {
            displayContent = ExternalStorageUtilsV2.getExternalStorageInfoList(requireContext())
                    .stream()
                    .map(info -> ResourceItemFactory.getFromFileForRoot(new File(info.getStoragePath()), info.getDisplayName()))
                    .map(itemParser)
                    .collect(Collectors.toList());
        } else {
            // check permission here
            if (!Utils.checkPermission(this, folderPath)) {
                return Collections.emptyList();
            }

            SynoFile synoFile = new SynoFile(folderPath);
            if (!synoFile.exists()) {
                return Collections.emptyList();
            }

            boolean isSpecialContent = isSpecialContent();
            // The side list (LIST) keeps folders only, unless the current content is special.
            final boolean hideFiles = !isSpecialContent && (refreshMode == RefreshMode.LIST);
            // For special content only files accepted by the file-name filter survive; folders
            // fail the isFile part of the check below.
            final FileFilter fileFilter =
                    isSpecialContent ? getFileFilterByFilename(mCurrentPath) : null;
            displayContent = Arrays.stream(synoFile.listFiles())
                    .filter(file -> {
                        if (!file.exists()) {
                            return false;
                        }
                        boolean canRead = file.canRead();
                        String path = file.getAbsolutePath();

                        // Folder-pick mode keeps directories only. A directory that is neither
                        // writable nor on the external SD card is kept only when readable and
                        // equal to one of SPECIAL_FOLDERS. Example: a read-only /storage is kept,
                        // a read-only /storage/x is not.
                        if (mode == BrowseMode.SELECT_FOLDER_MODE) {
                            if (!file.isDirectory()) {
                                return false;
                            }
                            boolean isSDCard = FileUtils.isOnExtSdCard(abActivity, file);
                            // read-only folders are only offered when they are one of the special roots
                            if (!file.canWrite() && !isSDCard) {
                                if (!canRead) {
                                    return false;
                                }
                                if (SPECIAL_FOLDERS.stream().noneMatch(special -> path
                                        .equalsIgnoreCase(special))) {
                                    return false;
                                }
                            }
                        } else if (!canRead) {
                            return false;
                        }

                        boolean isFile = file.isFile();
                        if (hideFiles && isFile) {
                            return false;
                        }
                        // With no filter, every entry that reached this point is kept.
                        if (fileFilter == null || (isFile && fileFilter.filter(path))) {
                            return true;
                        }
                        return false;
                    })
                    .map(ResourceItemFactory::getFromFile)
                    .map(itemParser)
                    .sorted()
                    .collect(Collectors.toList());
        }

        return displayContent;
    }

    protected List<? extends ResourceItem> getCachedList() {
        return cacheResList;
    }

    /**
     * Picks pictures out of the list in order, keeping path, URI, name, size and modified date;
     * nulls and non-pictures are skipped, so pager indices can differ from list indices.
     */
    @Override
    protected ArrayList<ImagePagerFragment.PagerImageItem> extractImageItemList(List<? extends BaseItem> list) {
        ArrayList<ImagePagerFragment.PagerImageItem> imageUriList = new ArrayList<>();

        String path;
        for (BaseItem item : list) {
            ResourceItem resItem = (ResourceItem) item;
            if (resItem == null) {
                continue;
            }
            path = resItem.getPath();
            if (Utils.isPicture(path)) {
                String uri = resItem.getUri();
                String name = Utilities.getLastName(path);
                long size = resItem.getContentLength();
                Date date = resItem.getLastModifiedDate();
                ImagePagerFragment.PagerImageItem tmpItem = new ImagePagerFragment.PagerImageItem(path, uri, null, name, size, date);
                imageUriList.add(tmpItem);
            }
        }

        return imageUriList;
    }

    /**
     * Shows a loading fragment, reloads the image's parent folder in the background with the given
     * cache mode, then swaps in a pager opened at that image. Choosing another image maps it back
     * to its index in the full folder list, so lastLocalSelection points at it when the list is
     * shown again.
     */
    @Override
    protected void showImagePagerFragment(String path, CacheFileManager.EnumMode mode) {
        replaceFragment(R.id.ResourceList_Main, LoadingFragment.newInstance());
        loadImages(path, mode, (result) -> {
            ArrayList<ImagePagerFragment.PagerImageItem> imageUriList = extractImageItemList(result);
            // Example: folder [a.txt, b.jpg, c.jpg] with path c.jpg gives pager list [b.jpg,
            // c.jpg] and index 1; a path not found among the pictures opens the pager at 0.
            int multiIndex = 0;
            for (int i = 0; i < imageUriList.size(); i++) {
                if (path.equals(imageUriList.get(i).getPath())) {
                    multiIndex = i;
                    break;
                }
            }
            lastLocalSelection = -1;
            updateToolbar(path, multiIndex);

            ImagePagerFragment multiPicFragment = ImagePagerFragment.newInstance(imageUriList, multiIndex);
            multiPicFragment.setSwapControl(getSwipeControl());
            multiPicFragment.setOnImageSelectedListener((item, position) -> {
                // result holds every item, not just pictures, so the list index is kept. Example:
                // selecting c.jpg from the folder above sets lastLocalSelection to 2.
                for (int i = 0; i < result.size(); i++) {
                    if (result.get(i).getPath().equals(item.getPath())) {
                        lastLocalSelection = i;
                        break;
                    }
                }
                updateToolbar(item.getPath(), position);
            });
            replaceFragment(R.id.ResourceList_Main, multiPicFragment);

            return null;
        });
    }

    /**
     * Runs loadMainContent for the parent folder on the AsyncTask thread pool, not on the serial
     * executor that CopyMoveTask's execute() uses. The result is dropped if the fragment has been
     * detached in the meantime.
     */
    private void loadImages(String imagePath, CacheFileManager.EnumMode mode, Function<List<? extends ResourceItem>, Void> onPostExecute) {
        new AsyncTask<Void, Void, List<? extends ResourceItem>>() {
            @Override
            protected List<? extends ResourceItem> doInBackground(Void... voids) {
                String parentFolderPath = FileUtil.getParentFolderPath(imagePath);
                // loadMainContent returns cacheResList, which is a ResourceItem list, and the cast
                // relies on that.
                return (List<? extends ResourceItem>) loadMainContent(parentFolderPath, mode);
            }

            @Override
            protected void onPostExecute(List<? extends ResourceItem> result) {
                if (!LocalFileBrowserFragment.this.isAdded()) {
                    return;
                }
                onPostExecute.apply(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Moves the current path to the shown image and, in the two-panel layout, checks the side-list
     * row whose id equals it, searching from the pager position onward.
     */
    private void updateToolbar(String path, int position) {
        updateCurrentPath(path);
        ContentListFragment listFragment = getListFragment();
        if (isShowTwoPanel && listFragment != null) {
            List<AdvancedItem> items =
                    ((AdvancedItemAdapter) listFragment.getItemAdapter()).getShowingItems();
            for (int i = position; i < items.size(); i++) {
                BaseItem item = items.get(i);
                if (mCurrentPath.equals(item.getId())) {
                    listFragment.setItemChecked(i, true);
                    break;
                }
            }
        }
    }

    @Override
    protected Fragment getWebViewFragment(String path) {
        WebViewFragment fragment = WebViewFragment.newInstance();
        fragment.setUrl(Uri.fromFile(new File(path).getAbsoluteFile()).toString());
        return fragment;
    }

    /**
     * Opens a special item as a non-folder browse step, carrying the history with this path
     * appended, the current title as parent, its size and the main list's scroll so the next
     * screen can restore it.
     */
    protected void procSpecialItem(ResourceItem item) {
        Bundle browse = new Bundle();
        browse.putString("browse_title", item.getTitle());
        ArrayList<String> list = new ArrayList<>(mHistoryList);
        list.add(item.getPath());
        browse.putStringArrayList("browse_path", list);
        browse.putString("browse_parent", mTitleText);
        browse.putString("browse_mode", getBrowseMode().name());
        browse.putBoolean("browse_is_folder", false);
        browse.putLong("browse_size", item.getContentLength());

        ContentListFragment fragment = getMainFragment();
        if (fragment != null) {
            browse.putInt("browse_position", fragment.getFirstVisiblePosition());
            browse.putInt("browse_top", fragment.getFirstVisibleTop());
        }
        itemClickListener.onItemClicked(browse);
    }

    private void procCollection(ResourceItem dstItem) {
        procCollection(dstItem, mHistoryList);
    }

    /**
     * Hands a folder browse request to itemClickListener. The history is copied before the path is
     * appended, so the caller's list stays as it was; src_path, file_action_mode and the
     * mixed-selection flag are carried so a picker keeps its context at every level.
     */
    private void procCollection(ResourceItem dstItem, List<String> history) {
        Bundle browse = new Bundle();
        browse.putString("browse_title", dstItem.getTitle());
        ArrayList<String> list = new ArrayList<>(history);
        list.add(dstItem.getPath());
        browse.putStringArrayList("browse_path", list);
        browse.putString("browse_parent", mTitleText);
        browse.putString("browse_mode", getBrowseMode().name());
        browse.putBoolean("browse_is_folder", true);
        browse.putBoolean("allow_create_folder", allowCreateFolder);

        Bundle arguments = getArguments();
        String srcPath = arguments != null ? arguments.getString("src_path", "") : "";
        browse.putString("src_path", srcPath);

        if (mBundle.containsKey("file_action_mode")) {
            browse.putString("file_action_mode", mBundle.getString("file_action_mode"));
        }

        ContentListFragment fragment = getMainFragment();
        if (fragment != null) {
            browse.putInt("browse_position", fragment.getFirstVisiblePosition());
            browse.putInt("browse_top", fragment.getFirstVisibleTop());
        }

        if (isMixSelectionMode()) {
            browse.putBoolean("mix_selection_mode", true);
        }

        itemClickListener.onItemClicked(browse);
    }

    /**
     * Only FORCE_MODE reads the disk; any other mode returns the static cache from the last forced
     * load, which is null before the first one and is not keyed by path.
     */
    @Override
    protected List<? extends BaseItem> loadMainContent(String path, CacheFileManager.EnumMode mode) {
        if (mode == CacheFileManager.EnumMode.FORCE_MODE) {
            List<ResourceItem> items = doEnumLocalFiles(RefreshMode.MAIN, path);
            if (items != null) {
                cacheResList = items;
                LocalFileSortType sortType = PreferenceHelper.getFileSortType();
                FileSortOrder sortOrder = PreferenceHelper.getFileSortOrder();
                cacheResList.sort(new ResourceItemComparator(sortType, sortOrder));

                // remember the applied sort so sortContent() does not sort again
                mFileSortType = sortType;
                mSortOrder = sortOrder;
            }
        }
        return cacheResList;
    }

    /**
     * Always reads the disk, whatever the cache mode, then sorts with the preference comparator
     * and records that sort as applied.
     */
    @Override
    protected List<? extends BaseItem> loadListContent(String path, CacheFileManager.EnumMode mode) {
        List<ResourceItem> items = doEnumLocalFiles(RefreshMode.LIST, path);
        if (items != null) {
            LocalFileSortType sortType = PreferenceHelper.getFileSortType();
            FileSortOrder sortOrder = PreferenceHelper.getFileSortOrder();
            items.sort(new ResourceItemComparator(sortType, sortOrder));

            mFileSortType = sortType;
            mSortOrder = sortOrder;
        }
        return items;
    }

    /**
     * Builds a new adapter and list fragment for every result instead of updating the old ones.
     * BROWSE uses the chosen view mode with per-item menu buttons; the pick modes use a plain list
     * without them.
     */
    @Override
    protected void onLoadMainContentSucceed(String path, List<? extends BaseItem> result) {
        AdvancedItemAdapter fileListAdapter = new AdvancedItemAdapter(abActivity, (List) result);
        ContentListFragment.ViewMode mode;
        if (getBrowseMode() == BrowseMode.BROWSE) {
            fileListAdapter.setMenuButtonVisible(true);
            mode = this.mainViewMode;
        } else {
            fileListAdapter.setMenuButtonVisible(false);
            mode = ContentListFragment.ViewMode.LIST;
        }

        // In file-pick mode the list edits whenever hasCanNotHideItem holds; otherwise it edits
        // only if edit mode is already open and that also holds.
        boolean mainFragmentEditMode = false;
        if (BrowseMode.SELECT_FILES_MODE == getBrowseMode()) {
            mainFragmentEditMode = fileListAdapter.hasCanNotHideItem();
        } else {
            if (mActionModeEdit != null && fileListAdapter.hasCanNotHideItem()) {
                mainFragmentEditMode = true;
            }
        }

        AdvancedContentListFragment listFragment = AdvancedContentListFragment.newInstance();
        listFragment.setItemAdapter(fileListAdapter);
        listFragment.setCheckable(false);
        listFragment.setEditMode(mainFragmentEditMode);
        listFragment.setViewMode(mode);
        listFragment.setOnFragmentViewCreated(() -> {
            refreshMenu();

            // An image chosen in the pager (lastLocalSelection) wins over the saved
            // browse_position and browse_top and is placed at the top of the list.
            int listSelection = mBundle.getInt("browse_position", 0);
            int listTop = mBundle.getInt("browse_top", 0);
            if (lastLocalSelection != -1) {
                listSelection = lastLocalSelection;
                listTop = 0;
            }
            listFragment.setSelectionFromTop(listSelection, listTop);
            if (BrowseMode.BROWSE != getBrowseMode()) {
                listFragment.setSwipeRefreshEnable(false);
            } else {
                listFragment.setRefreshCallback(this::refreshContent);
            }
        });
        bindMainItemClickAction(listFragment);

        if (isPinPage()) {
            listFragment.setEmptyViewText(getResources().getString(R.string.pinfile_no_data_hint));
            listFragment.setUseSection(PreferenceHelper.isPinSortUseSourceType());
        }
        replaceFragment(R.id.ResourceList_Main, listFragment);

        mShowWriteOptions = true;
        refreshMenu();

        // An open edit mode is ended when the new adapter reports no item for hasCanNotHideItem.
        if (mActionModeEdit != null) {
            if (mActionModeEdit != null) {
                if (!fileListAdapter.hasCanNotHideItem()) {
                    mActionModeEdit.finish();
                }
            }
        }
        // Both load-success callbacks call this; the flag inside lets only the first one act.
        initDirectToInternalStorage();
    }

    /**
     * Side folder list: checkable, with swipe refresh off. Once its view exists, the last history
     * entry is checked when the history holds more than one path, and the list scrolls to the
     * current path.
     */
    @Override
    protected void onLoadListContentSucceed(String path, List<? extends BaseItem> result) {
        AdvancedItemAdapter folderLoc = new AdvancedItemAdapter(abActivity, (List) result);
        folderLoc.setMenuButtonVisible(getBrowseMode() == BrowseMode.BROWSE);
        AdvancedContentListFragment listFragment = AdvancedContentListFragment.newInstance();
        listFragment.setItemAdapter(folderLoc);
        listFragment.setCheckable(true);
        listFragment.setOnFragmentViewCreated(() -> {
            if (1 < mHistoryList.size()) {
                mLastSelectedListItem =
                        listFragment.setItemCheckedById(
                                mHistoryList.get(mHistoryList.size() - 1), true);
            }

            listFragment.setSelectionFromTop(listFragment.getItemAdapter().getPositionById(mCurrentPath), 0);
            listFragment.setSwipeRefreshEnable(false);
        });
        bindListItemClickAction(listFragment);
        replaceFragment(R.id.ResourceList_List, listFragment);

        folderLoc.setSelection(folderLoc.getPositionById(mCurrentPath));

        initDirectToInternalStorage();
    }

    /**
     * Each level of init_path except '/' becomes one procCollection call, and the history grows by
     * one path per step, so every request carries all the levels before it.
     */
    private void initDirectToInternalStorage() {
        // only once: open every folder along the requested initial path
        if (!mIsPathInited.getAndSet(true) && mBundle.containsKey("init_path")) {
            List<String> history = new ArrayList<>(mHistoryList);
            String initPath = mBundle.getString("init_path");
            List<String> paths = FileUtil.getPathHierarchy(initPath);

            for (String path : paths) {
                if (path.equals("/")) {
                    continue;
                }
                ResourceItem item = ResourceItemFactory.getFromFile(new SynoFile(path));
                procCollection(item, history);
                history.add(path);
            }
        }
    }

    private boolean isMixSelectionMode() {
        return mBundle.getBoolean("mix_selection_mode", false);
    }

    /**
     * Options of the per-item sheet; each holds the string resource used as its label.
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

        LocalFileClickOptions(int resId) {
            this.id = resId;
        }

        @Override
        public int getId() {
            return id;
        }

        /**
         * Logged in: all eight options in declaration order; otherwise the same list without
         * UPLOAD.
         */
        public static List<LocalFileClickOptions> getFileActions() {
            if (AbsConnectionManager.getInstance().isLogin()) {
                return Arrays.asList(values());
            }
            return Arrays.asList(OPEN, SHORTCUT, SHARE, MOVE, COPY, RENAME, DELETE);
        }

        /**
         * Same as getFileActions without SHORTCUT; moreAction uses it when home-screen shortcuts
         * are not supported.
         */
        public static List<LocalFileClickOptions> getKindleActions() {
            if (AbsConnectionManager.getInstance().isLogin()) {
                return Arrays.asList(OPEN, SHARE, UPLOAD, MOVE, COPY, RENAME, DELETE);
            }
            return Arrays.asList(OPEN, SHARE, MOVE, COPY, RENAME, DELETE);
        }

        /**
         * Folders get only rename and delete, plus UPLOAD while logged in.
         */
        public static List<LocalFileClickOptions> getFolderActions() {
            if (AbsConnectionManager.getInstance().isLogin()) {
                return Arrays.asList(UPLOAD, RENAME, DELETE);
            }
            return Arrays.asList(RENAME, DELETE);
        }
    }

    /**
     * True when no marked item is a folder; also true with nothing marked or no main fragment,
     * which is why callers pair it with a mark count.
     */
    protected boolean isMainMarkedNoneMatchFolder() {
        ContentListFragment listFragment = getMainFragment();
        if (listFragment != null) {
            return Arrays.stream(listFragment.getMarkedItems())
                    .noneMatch(CollectionItem.class::isInstance);
        }
        return true;
    }

    /**
     * Hook a subclass may override; false here, so visibility refreshes and copy/move refreshes
     * run and no pin-specific empty text is set.
     */
    protected boolean isPinPage() {
        return false;
    }

    /**
     * Copies or moves the source paths in order. doInBackground returns the index of the first 409
     * conflict, or the list size when every item was handled; onPostExecute then either reports
     * and refreshes, or offers overwrite, rename or ignore for the rest of the list starting at
     * the conflict.
     */
    private class CopyMoveTask extends AsyncTask<Void, Integer, Integer> {
        private final ArrayList<String> mSrcList; // path + file name
        private final String mDstDir; // path
        private final OverWriteMode mOverWriteMode;
        private final FileActionMode mFileActionMode;

        public CopyMoveTask(final ArrayList<String> srcList, final String dstDir, final OverWriteMode overWriteMode, final FileActionMode action) {
            mSrcList = srcList;
            mDstDir = dstDir;
            mOverWriteMode = overWriteMode;
            mFileActionMode = action;
        }

        @Override
        protected void onPreExecute() {
            // This is the dialog prepared in doCopyMove; a task resumed after a conflict reuses it
            // and shows it again.
            if (mDialog != null && !mDialog.isShowing()) {
                mDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... current) {
            if (mDialog != null) {
                if (!mDialog.isShowing()) {
                    mDialog.show();
                }

                // Progress is the running mProcessCounter, which a resume does not reset, so it
                // keeps counting toward the maximum set in doCopyMove.
                mDialog.setProgress(current[0]);
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            final int size = mSrcList.size();
            String src, dst, name;

            for (int i = 0; i < size; ++i) {
                src = mSrcList.get(i);
                name = Utilities.getLastName(src);
                dst = mDstDir + name;

                int resultCode;
                switch (mFileActionMode) {
                    case COPY_MODE:
                        resultCode = copyFile(src, dst, mOverWriteMode);
                        break;
                    case MOVE_MODE:
                        resultCode = moveFile(src, dst, mOverWriteMode);
                        break;
                    default:
                        resultCode = HttpURLConnection.HTTP_FORBIDDEN;
                        break;
                }

                // A conflicting item is neither counted nor published; it heads the remaining
                // list, so the chosen mode applies to it when the task resumes.
                if (resultCode == HttpURLConnection.HTTP_OK) {
                    ++mProcessSucceed;
                } else if (resultCode == HttpURLConnection.HTTP_CONFLICT) {
                    // stop at the first conflict and let the user decide
                    return i;
                } else {
                    ++mProcessFailed;
                }
                publishProgress(++mProcessCounter);
            }

            return size;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            // A result equal to the list size means no conflict occurred.
            if (result >= mSrcList.size()) {
                showFileActionMessage();
                copyMoveRefresh(mFileActionMode);
                return;
            }

            final FragmentManager fragmentManager = getParentFragmentManager();
            final Bundle bundle = new Bundle();
            // Example: 5 sources with a conflict at index 2 resume with sources 2, 3 and 4; items
            // 0 and 1 are not processed again.
            bundle.putStringArrayList("tr_srcsname", new ArrayList<>(mSrcList.subList(result, mSrcList.size())));
            bundle.putString("tr_dstname", mDstDir);
            bundle.putString("file_action_mode", mFileActionMode.name());
            new ConflictActionSheet(abActivity)
                    .setTitle(R.string.check_overwrite)
                    .buildActionSheet(new ConflictActionSheet.MenuAction() {
                        @Override
                        public void onOverwrite() {
                            bundle.putString("file_conflict_action", "overwrite");
                            // If the fragment was detached while the sheet was open, the choice
                            // goes through the file_conflict result key registered in
                            // initOnViewCreated instead of this instance.
                            if (!isAdded()) {
                                fragmentManager.setFragmentResult("file_conflict", bundle);
                                return;
                            }
                            solveFileConflict(bundle);
                        }

                        @Override
                        public void onRename() {
                            bundle.putString("file_conflict_action", "rename");
                            if (!isAdded()) {
                                fragmentManager.setFragmentResult("file_conflict", bundle);
                                return;
                            }
                            solveFileConflict(bundle);
                        }

                        @Override
                        public void onIgnore() {
                            bundle.putString("file_conflict_action", "ignore");
                            if (!isAdded()) {
                                fragmentManager.setFragmentResult("file_conflict", bundle);
                                return;
                            }
                            solveFileConflict(bundle);
                        }

                        @Override
                        public void onCancel() {
                            // Cancel only closes the dialog; items already copied or moved stay,
                            // and the rest are not processed.
                            CopyMoveTask.this.cancel(true);
                            if (mDialog != null && mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                        }
                    }).show();
            copyMoveRefresh(mFileActionMode);
        }
    }

    /**
     * Maps the sheet's action text to an overwrite mode and restarts CopyMoveTask on the remaining
     * sources, applying that mode to every later clash too; an unknown action returns without
     * resuming. Skipped items count as succeeded because SKIP returns 200.
     */
    private void solveFileConflict(Bundle bundle) {
        ArrayList<String> srcs = bundle.getStringArrayList("tr_srcsname");
        String dstName = bundle.getString("tr_dstname");
        String action = bundle.getString("file_conflict_action");
        FileActionMode fileActionMode = FileActionMode.valueOf(bundle.getString("file_action_mode"));

        final OverWriteMode overWriteMode;
        switch (action) {
            case "overwrite":
                overWriteMode = OverWriteMode.OVERWRITE;
                break;
            case "rename":
                overWriteMode = OverWriteMode.RENAME;
                break;
            case "ignore":
                overWriteMode = OverWriteMode.SKIP;
                break;
            default:
                return;
        }
        new CopyMoveTask(srcs, dstName, overWriteMode, fileActionMode).execute();
    }
}
