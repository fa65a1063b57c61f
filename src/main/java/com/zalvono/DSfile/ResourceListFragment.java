/*
 * Drives browsing of a remote file server in two panes: a list pane filled by loadListContent and
 * a main pane filled by loadMainContent. Each pulls pages of up to 1000 entries from the
 * connection manager into its own RemoteList buffer, and the onLoad...Succeed callbacks rebuild
 * that pane's adapter and fragment. Clicks, per-item option sheets and the multi-select action
 * mode become Command objects such as Copy, Move, Delete, Rename, Get, ListDir, Pin, MkDir and
 * AddFavorite. These are queued on BackgroundTaskService and started through execCommand or
 * execTransferCommand. Completion arrives through mProcessCommandAction or through a local
 * broadcast receiver registered between onResume and onPause, and both schedule a delayed refresh;
 * delayedRefresh then picks MAIN, LIST or BOTH from flags recorded when the action was chosen. A
 * folder download over the web API first counts files by polling dir-size tasks on a dedicated
 * handler thread and asks for confirmation when the total reaches 100.
 */
package com.zalvono.DSfile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.command.AddFavorite;
import com.zalvono.DSfile.command.Command;
import com.zalvono.DSfile.command.Copy;
import com.zalvono.DSfile.command.Delete;
import com.zalvono.DSfile.command.DeleteAsync;
import com.zalvono.DSfile.command.Get;
import com.zalvono.DSfile.command.ListDir;
import com.zalvono.DSfile.command.MkDir;
import com.zalvono.DSfile.command.Move;
import com.zalvono.DSfile.command.Pin;
import com.zalvono.DSfile.command.Rename;
import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.item.AdvancedItemAdapter;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.item.resource.CollectionItem;
import com.zalvono.DSfile.item.resource.FileItem;
import com.zalvono.DSfile.item.resource.ParentCollectionItem;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.item.resource.ResourceItemComparator;
import com.zalvono.DSfile.item.resource.ResourceItemFactory;
import com.zalvono.DSfile.models.PinFileModel;
import com.zalvono.DSfile.util.FileSortType;
import com.zalvono.DSfile.util.FileUtil;
import com.zalvono.DSfile.util.PermissionUtil;
import com.zalvono.DSfile.util.UDCHelper;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.vos.DirSizeStatusVo;
import com.zalvono.DSfile.widget.AdvancedContentListFragment;
import com.zalvono.DSfile.widget.ConflictActionSheet;
import com.zalvono.DSfile.widget.ContentListFragment;
import com.zalvono.DSfile.widget.ImagePagerFragment;
import com.zalvono.DSfile.widget.InputDialogFragment;
import com.zalvono.DSfile.widget.OptionMenuActionSheet;
import com.zalvono.DSfile.widget.SwipeControlViewPager;
import com.zalvono.DSfile.widget.WebViewFragment;
import com.zalvono.lib.manager.CacheFileManager;
import com.zalvono.lib.manager.CacheFileManager.EnumMode;
import com.zalvono.lib.net.NetDownloadItem;
import com.zalvono.lib.task.AbstractThreadWork;
import com.zalvono.lib.util.MimeTypeMap;
import com.zalvono.lib.util.Utilities;
import com.zalvono.lib.widget.DownloadFileManager;
import com.zalvono.sylib.ui3.util.FileInfoHelper;
import com.zalvono.sylib.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One remote folder level. mMainRemoteList backs the main pane and mListRemoteList backs the list
 * pane, and several transient fields carry state between a user's choice and the later activity
 * result or refresh.
 */
public class ResourceListFragment extends AbsResourceFragment {
    private static final String LOG_TAG = "ResourceListFragment";
    private static final String DUPLICATE = "duplicate";
    /**
     * Delay in milliseconds between two dir-size status polls, passed to sendEmptyMessageDelayed.
     */
    private static final int POLLING_DELAY = 2000;
    private static final String SCHEME_CONTENT = "content";
    private static String mSortOrder;

    /**
     * Total file count at or above which a folder download asks for confirmation. For example, 99
     * files start immediately and 100 files show the dialog.
     */
    private static final int ALERT_COUNT = 100;
    /**
     * Runs pollingDirSizeStatus on the "CheckFileCount" thread for every message, whatever its
     * what value. It is created in onCreate only after a successful login check, and its looper is
     * quit in onDestroy.
     */
    private Handler mPollingHandler;
    /**
     * Sort type applied by the last sortContent call; null until sortContent has run once.
     */
    private FileSortType mFileSortType = null;
    /**
     * Accumulated pages of the open folder. refreshMain replaces it with a new instance before
     * reloading, and the image pager and subtitle lookup read its items.
     */
    protected RemoteList mMainRemoteList;
    /**
     * Accumulated pages for the list pane. refreshList replaces it with a new instance before
     * reloading.
     */
    protected RemoteList mListRemoteList;
    /**
     * Maps each remote folder href picked for a web-API download to its local destination path.
     * pollingDirSizeStatus reads it when it builds the ListDir commands.
     */
    private Map<String, String> mTargetPaths;
    private AlertDialog mPopup;
    /**
     * Destination chosen in SelectionActivity, kept so that downloadOrOpen can use it after a
     * possible storage-grant round trip through request 4137.
     */
    private String mSelectedDstPath;
    /**
     * File waiting to be downloaded and then opened or shared. While it is non-null,
     * downloadOrOpen opens that single file instead of running a batch download. doDownloadOpen
     * clears it as soon as the download has been started.
     */
    private ResourceItem mDownloadOpenItem = null;
    /**
     * Size of the image currently shown in the pager. It is passed to Get when the pager's image
     * is downloaded.
     */
    protected long mImageSize = 0;
    /**
     * Gate for open, download, pin, share copy and shortcut. It comes from the allow_download
     * argument in init and is refreshed from the clicked item at the second history level.
     */
    private boolean mAllowDownload = true;
    protected AdvancedItemAdapter mListLayoutAdapter = null;

    /**
     * Maps each folder href to the dir-size task id started for it. A folder whose start call
     * failed has no entry here.
     */
    private Map<String, String> mDirSizeTaskIds;
    /**
     * Holds the file count for each folder whose dir-size task has finished. Folders whose status
     * query failed never get an entry, so they add nothing to the total.
     */
    private Map<String, Integer> mDirFiles;
    /**
     * Commands built directly from the selection: a Get per file, plus a ListDir per folder when
     * there is no web API. applyCommands queues this list before mSubCommandList.
     */
    private ArrayList<Command> mCommandList = new ArrayList<>();
    /**
     * ListDir commands for web-API folders. pollingDirSizeStatus clears and rebuilds this list on
     * every pass.
     */
    private ArrayList<Command> mSubCommandList = new ArrayList<>();
    /**
     * Number of plain files selected in a web-API download. It is added to the folder counts
     * before the total is compared with ALERT_COUNT.
     */
    private int mTotalFileCount = 0;
    private ProgressDialog mLoadingDialog = null;
    /**
     * Operation last chosen from an option sheet or action. delayedRefresh reads it only when the
     * action targeted the folder currently open, and then resets it to OPEN.
     */
    private RemoteFileClickOptions mListOperation = RemoteFileClickOptions.OPEN;
    /**
     * Set when a move in two-pane mode lands in the parent of the current path. delayedRefresh
     * consumes it to reload the list pane first.
     */
    private final AtomicBoolean mMoveToList = new AtomicBoolean(false);
    /**
     * Chosen in onCreate. Many branches test isHaveWebApi, and some helpers cast this field to
     * WebApiConnectionManager or WebDavConnectionManager depending on that test.
     */
    protected AbsConnectionManager mConnectionManager;
    
    /**
     * The click listener and swipe control are assigned as fields on the new instance, while
     * everything else travels in the arguments bundle.
     */
    public static ResourceListFragment newInstance(ItemClickListener itemClickListener, SwipeControlViewPager.SwipeControl swipeControl, final Bundle bundle) {
        ResourceListFragment fragment = new ResourceListFragment();
        fragment.setArguments(bundle);
        fragment.itemClickListener = itemClickListener;
        fragment.setSwapControl(swipeControl);
        return fragment;
    }

    /**
     * Re-sorts the already loaded rows of both panes in place with a comparator built from the
     * stored sort type and order, without reloading. It is called from onResume when there is no
     * web API, and after the local sort dialog changes.
     */
    private void sortContent() {
        FileSortType fileSortType = Utils.getFileSortType(abActivity);
        String sortOrder = Utils.getSortOrder(abActivity);

        if (fileSortType == mFileSortType && mSortOrder != null && !sortOrder.equals(mSortOrder)) {
            return;
        }

        // Only fragments that are AdvancedContentListFragment can sort. Any other content, such as
        // a loading placeholder, is left as it is.
        ContentListFragment fragment = getMainFragment();
        ResourceItemComparator comparator = new ResourceItemComparator(fileSortType, sortOrder);
        if (fragment != null && fragment instanceof AdvancedContentListFragment) {
            AdvancedContentListFragment contentListFragment = (AdvancedContentListFragment) fragment;
            contentListFragment.sortContent(comparator);
        }

        fragment = getListFragment();
        if (fragment != null && fragment instanceof AdvancedContentListFragment) {
            AdvancedContentListFragment contentListFragment = (AdvancedContentListFragment) fragment;
            contentListFragment.sortContent(comparator);
            // Sorting moves rows, so the folder open in the main pane, which is the last history
            // entry, is checked again in the list pane. This only happens when there is more than
            // one history entry.
            if (1 < mHistoryList.size())
                fragment.setItemCheckedById(mHistoryList.get(mHistoryList.size() - 1), true);
        }

        // Remembered so that the next call can compare the stored sort type against it.
        mFileSortType = fileSortType;
    }

    @Override
    protected void delayedRefresh(Bundle bundle) {
        // A bundle carrying refresh_mode selects the pane directly. The status receiver builds
        // such a bundle with BOTH after an ADD_FAVORITE command.
        if ((bundle != null) && bundle.containsKey("refresh_mode")) {
            refreshForce(RefreshMode.valueOf(bundle.getString("refresh_mode")));
        } else {
            // getAndSet clears each flag as it is read, so a flag set by one operation cannot
            // steer a later refresh.
            if (mMoveToList.getAndSet(false))
                refreshForce(RefreshMode.LIST);

            // The action came from the main pane, so only the main pane is reloaded.
            if (!isMoreActionFromList.getAndSet(false)) {
                refreshForce(RefreshMode.MAIN);
                return;
            }
            // A list-pane action copied or moved something into the open folder, so both panes
            // change.
            if (isTargetCurrentFolderFromList.getAndSet(false)) {
                refreshForce(RefreshMode.BOTH);
                return;
            }
            // A list-pane action on a folder other than the one open in the main pane only changes
            // the list. The early returns above leave mListOperation as it was.
            if (!isCurrentFolderFromList.getAndSet(false)) {
                refreshForce(RefreshMode.LIST);
                return;
            }

            // The folder open in the main pane was renamed. The new path replaces the last history
            // entry before both panes reload, and mRenameCurrentPath is emptied so the rename is
            // applied once.
            if (mListOperation == RemoteFileClickOptions.RENAME) {
                if (!TextUtils.isEmpty(mRenameCurrentPath)) {
                    updateCurrentPath(mRenameCurrentPath);
                    mHistoryList.set(mHistoryList.size() - 1, mCurrentPath);
                    mHistoryWidget.setHistoryList(mHistoryList);
                    refreshForce(RefreshMode.BOTH);
                    mRenameCurrentPath = "";
                }
            } else if (RemoteFileClickOptions.DELETE == mListOperation || RemoteFileClickOptions.MOVE == mListOperation) {
                // The open folder was deleted or moved away, so the view steps back one level
                // instead of reloading a path that is gone.
                abActivity.onBackPressed();
            } else {
                refreshForce(RefreshMode.LIST);
            }

            mListOperation = RemoteFileClickOptions.OPEN;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBundle = getArguments();
        if (mBundle == null)
            mBundle = new Bundle();

        // The destination argument defaults to 2. The value 4 selects the PB connection instance,
        // and the same key and default are read again in doSelectDestination, procCollection and
        // onLoadMainContentSucceed.
        int destination = mBundle.getInt("destination", 2);
        if (destination == 4) {
            mConnectionManager = WebApiConnectionManager.getPBInstance();
        } else {
            mConnectionManager = AbsConnectionManager.getInstance();
        }

        // When not logged in, login info is cleared and setup stops here, so the remote lists and
        // mPollingHandler stay null.
        if (!mConnectionManager.isLogin()) {
            Common.clearLoginInfo();
            return;
        }

        mMainRemoteList = new RemoteList();
        mListRemoteList = new RemoteList();

        // The dedicated thread keeps the blocking dir-size status calls off the main thread. Each
        // message sent to the handler runs one polling pass.
        HandlerThread t = new HandlerThread("CheckFileCount");
        t.start();
        mPollingHandler = new Handler(t.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                pollingDirSizeStatus();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // quitSafely lets messages that are already due run and drops delayed ones, which stops
        // any pending poll scheduled with POLLING_DELAY.
        if (mPollingHandler != null && mPollingHandler.getLooper() != null) {
            mPollingHandler.getLooper().quitSafely();
        }
    }

    @Override
    protected void init() {
        // isInitialized stays false while super.init and the first refresh run, so
        // onPrepareOptionsMenu returns early until the panes and history are set up.
        isInitialized = false;
        super.init();
        checkPermissionForFileUri();
        if (BrowseMode.BROWSE == getBrowseMode()) {
            mHistoryWidget.setTitle(R.string.remote);
        }
        // The first load of both panes uses CACHE_MODE. The allow_download argument is read only
        // after this refresh call.
        refresh(RefreshMode.BOTH, CacheFileManager.EnumMode.CACHE_MODE, false);
        isInitialized = true;
        mAllowDownload = mBundle.getBoolean("allow_download", true);
    }

    private void checkPermissionForFileUri() {
        if (!mBundle.containsKey("shared_intent")) {
            return;
        }

        ArrayList<Uri> uriArray = mBundle.getParcelableArrayList("shared_intent");
        if (uriArray == null) {
            return;
        }

        boolean isRequestWriteStoragePermission = false;
        for (Uri uri: uriArray) {
            if (uri.toString().startsWith("file://")) {
                isRequestWriteStoragePermission = true;
                break;
            }
        }

        if (isRequestWriteStoragePermission) {
            PermissionUtil.checkWriteStoragePermission(getActivity(), new BasePermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    refreshForce(RefreshMode.BOTH);
                }
            });
        }
    }

    /**
     * Returns REMOTE as the source, the current path and the incoming file_action_mode to the
     * calling activity as RESULT_OK, then closes it.
     */
    @Override
    protected void finishSelectMode() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("select_source", SourceOptions.REMOTE.name());
        bundle.putString("browse_path", mCurrentPath);
        bundle.putString("file_action_mode", mBundle.getString("file_action_mode"));
        intent.putExtras(bundle);
        abActivity.setResult(Activity.RESULT_OK, intent);
        abActivity.finish();
    }

    @Override
    protected void refreshMain(EnumMode mode) {
        // The buffer is replaced before super.refreshMain loads, so the new pages are not appended
        // to the old folder's items. The USB list is refreshed in the background at the same time.
        mMainRemoteList = new RemoteList();
        doGetUSBList(mode);
        super.refreshMain(mode);
    }

    @Override
    protected void refreshList(EnumMode mode) {
        mListRemoteList = new RemoteList();
        super.refreshList(mode);
    }

    /**
     * Reports whether the items in question sit at the top level. At depth 1 that means the first
     * history entry is "/", "[__VIRTUAL__CIFS__]" or "[__FAVORITE__]". At depth 2 it is true for
     * list-pane items only, because the list pane then shows the root's children.
     */
    protected boolean isFirstFolder(boolean isListItem) {
        if ((getHistoryDeep() == 1) && (mHistoryList.get(0).equals("/") || mHistoryList.get(0).equals("[__VIRTUAL__CIFS__]") || mHistoryList.get(0).equals("[__FAVORITE__]")))
            return true;

        if ((getHistoryDeep() == 2) && isListItem)
            return true;

        return false;
    }

    /**
     * Wires list-pane clicks. A tap highlights the row and then, depending on the item, goes back,
     * switches the pager image, streams audio, opens a folder or HTML file in the main pane,
     * streams a video, or downloads the file to a temp folder and opens it. Long-click and checked
     * events do nothing here.
     */
    protected void bindListItemClickAction(final ContentListFragment fragment) {
        fragment.setOnItemClickAction(new ContentListFragment.OnItemClickAction() {
            @Override
            public void longClick(BaseItem item, int position) {
            }
            @Override
            public void checked(BaseItem item, int position) {
            }
            @Override
            public void action(BaseItem item, int position) {
                // The row is highlighted before dispatch so the selection shows even when the
                // branch below opens another screen.
                fragment.getItemAdapter().setSelection(position);
                ResourceItem resourceItem = (ResourceItem) item;
                String path = resourceItem.getHref();
                if (resourceItem instanceof ParentCollectionItem) {
                    abActivity.onBackPressed();
                } else if (getContentFragment() instanceof ImagePagerFragment) {
                    ((ImagePagerFragment) getContentFragment()).setSelectImage(path);
                } else if (Utils.isAudioContent(true, path)) {
                    // Audio is streamed from the item URL, and only when the hosting activity
                    // implements AudioPlay; otherwise the tap does nothing.
                    if (abActivity instanceof AudioPlay) {
                        ((AudioPlay) abActivity).playAudio(mConnectionManager.getItemUrl(path));
                    }
                } else if ((AdvancedItem.ItemType.COLLECTION_MODE == resourceItem.getItemType()) || Utils.isHtmlFile(path)) {
                    // Folders and HTML files replace the main pane's content in place instead of
                    // pushing a new level through itemClickListener.
                    loadDirInMain(resourceItem);
                } else if (Utils.isStreamingVideo(abActivity, path)) {
                    openVideoFile(resourceItem);
                } else {
                    // The item is kept in a field because downloadAndOpen takes no argument and
                    // reads mDownloadOpenItem.
                    mDownloadOpenItem = resourceItem;
                    downloadAndOpen();
                }
            }

            @Override
            public void onMenuClick(View view, BaseItem item) {
                // The option sheet is blocked while the action mode is active and while picking a
                // destination folder. isFromList is true here, which steers delayedRefresh later.
                if (mActionModeEdit == null && BrowseMode.SELECT_FOLDER_MODE != getBrowseMode()) {
                    if (item instanceof ResourceItem) {
                        moreAction(view, (ResourceItem) item, true);
                    }
                }
            }
        });
    }

    /**
     * Keeps the history at most two entries deep for list-pane navigation: the path is appended
     * when only the root exists, and otherwise replaces the last entry. For example, ["/"] becomes
     * ["/", "/a"], and clicking "/b" next gives ["/", "/b"].
     */
    protected void loadDirInMain(final ResourceItem resourceItem) {
        final String path = resourceItem.getHref();
        final int size = mHistoryList.size();
        if (1 == size)
            mHistoryList.add(path);
        else
            mHistoryList.set(size - 1, path);

        // At depth 2 the clicked item is a top-level share, so its share-download permission
        // becomes the download gate and is stored in the bundle for later levels.
        if (mHistoryList.size() == 2) {
            mAllowDownload = resourceItem.allowShareDownload();
            mBundle.putBoolean("allow_download", mAllowDownload);
        }

        refresh(RefreshMode.MAIN, EnumMode.CACHE_MODE);
    }

    /**
     * Wires main-pane clicks. Folders push a new level through procCollection, and files are
     * opened by type. Long-click enters the action mode and checks the row, and check changes
     * refresh the action menu.
     */
    protected void bindMainItemClickAction(final ContentListFragment fragment) {
        fragment.setOnItemClickAction(new ContentListFragment.OnItemClickAction() {
            @Override
            public void action(final BaseItem item, int position) {
                final ResourceItem resourceItem = (ResourceItem) item;
                // Resets the pager-based selection so the next main-pane layout restores the
                // scroll position saved in the bundle instead.
                lastRemoteSelection = -1;
                if (AdvancedItem.ItemType.COLLECTION_MODE == resourceItem.getItemType()) {
                    if (mActionModeEdit == null) {
                        // The scroll position is saved before leaving so the pane can return to
                        // the same spot. This is skipped during the action mode, where a folder
                        // tap only toggles selection.
                        mBundle.putInt("browse_position", getMainFragment().getFirstVisiblePosition());
                        mBundle.putInt("browse_top", getMainFragment().getFirstVisibleTop());
                        procCollection(resourceItem);
                    }
                } else if (AdvancedItem.ItemType.FILE_MODE == resourceItem.getItemType()) {
                    // While choosing a destination folder, files cannot be opened.
                    if (BrowseMode.SELECT_FOLDER_MODE == getBrowseMode())
                        return;

                    if (!mAllowDownload) {
                        showError(R.string.error_privilege_not_enough);
                        return;
                    }

                    String path = resourceItem.getHref();
                    mBundle.putInt("browse_position", getMainFragment().getFirstVisiblePosition());
                    mBundle.putInt("browse_top", getMainFragment().getFirstVisibleTop());
                    // Special content is handed to the next level through procSpecialItem, ahead
                    // of the audio and video checks.
                    if (Utils.isSpecialContent(path)) {
                        procSpecialItem(resourceItem);
                    } else if (Utils.isAudioContent(true, path)) {
                        if (abActivity instanceof AudioPlay) {
                            ((AudioPlay) abActivity).playAudio(mConnectionManager.getItemUrl(path));
                        }
                    } else if (Utils.isStreamingVideo(abActivity, path)) {
                        openVideoFile(resourceItem);
                    } else {
                        mDownloadOpenItem = resourceItem;
                        downloadAndOpen();
                    }
                }
            }
            @Override
            public void longClick(BaseItem item, int position) {
                if (item instanceof ParentCollectionItem)
                    return;

                // startActionMode refuses at the top level or when the mode is already active. In
                // that case the long-press does not check the row.
                if (startActionMode(true)) {
                    fragment.onListItemClick(position);
                }
            }
            @Override
            public void checked(BaseItem item, int position) {
                if (mActionModeEdit != null)
                    refreshMenu();
            }

            @Override
            public void onMenuClick(View view, BaseItem item) {
                if (mActionModeEdit == null && BrowseMode.SELECT_FOLDER_MODE != getBrowseMode()) {
                    if (item instanceof ResourceItem) {
                        moreAction(view, (ResourceItem) item, false);
                    }
                }
            }
        });
    }

    private void moreAction(View view, ResourceItem resourceItem, boolean isFromList) {
        new OptionMenuActionSheet(getContext(), this::onMoreOptionsSelected)
                .buildActionSheet(resourceItem, getOptions(resourceItem, isFromList)).show(view);
    }

    /**
     * Builds the option sheet for one item and records where it came from. isMoreActionFromList
     * and isCurrentFolderFromList are set here and later read by delayedRefresh, doCopyMove,
     * doRename and the PROPERTY branch. For example, a compressed file with the web API, sharing
     * and downloads allowed gets OPEN, DOWNLOAD, PIN, COPY, MOVE, DELETE, RENAME, PROPERTY, SHARE,
     * SHARE_COPY, COMPRESS and EXTRACT, in that order.
     */
    protected List<RemoteFileClickOptions> getOptions(ResourceItem resourceItem, boolean isFromList) {
        List<RemoteFileClickOptions> options = new LinkedList<>();
        isMoreActionFromList.set(isFromList);
        // The item is the folder open in the main pane only when it comes from the list pane and
        // its href equals mCurrentPath.
        isCurrentFolderFromList.set(isFromList && mCurrentPath.equals(resourceItem.getHref()));
        if (resourceItem instanceof CollectionItem) {
            // Top-level folders get a reduced set: ADD_FAVORITE with the web API, DOWNLOAD, and
            // EJECT when the title is recognised as a USB folder.
            if (isFirstFolder(isFromList)) {
                if (mConnectionManager.isHaveWebApi()) {
                    options.add(RemoteFileClickOptions.ADD_FAVORITE);
                }
                options.addAll(RemoteFileClickOptions.getFirstLevelFolderActions());
                if (Utils.isUsbFolder(resourceItem.getTitle())) {
                    options.add(RemoteFileClickOptions.EJECT);
                }
            } else {
                if (mConnectionManager.isHaveWebApi()) {
                    options.add(RemoteFileClickOptions.PROPERTY);
                    if(mConnectionManager.isSupportSharing()) {
                        options.add(RemoteFileClickOptions.SHARE);
                    }
                    options.add(RemoteFileClickOptions.COMPRESS);
                    options.add(RemoteFileClickOptions.ADD_FAVORITE);
                }
                options.addAll(RemoteFileClickOptions.getBasicFolderActions(mAllowDownload));
            }
        } else if (resourceItem instanceof FileItem) {
            options.addAll(RemoteFileClickOptions.getBasicFileActions(mAllowDownload));
            if (mConnectionManager.isHaveWebApi()) {
                options.add(RemoteFileClickOptions.PROPERTY);
                if (mConnectionManager.isSupportSharing()) {
                    options.add(RemoteFileClickOptions.SHARE);
                }
                if (mAllowDownload) {
                    options.add(RemoteFileClickOptions.SHARE_COPY);
                }
                options.add(RemoteFileClickOptions.COMPRESS);
                if(resourceItem.isCompressFile()) {
                    options.add(RemoteFileClickOptions.EXTRACT);
                }
            } else {
                options.add(RemoteFileClickOptions.SHARE);
                if (Utils.isSupportHomeShortCut(abActivity)) {
                    options.add(RemoteFileClickOptions.SHORTCUT);
                }
            }
        }

        return options;
    }

    /**
     * Runs the option picked in the sheet. Nothing happens when BackgroundTaskService has no
     * instance. Options that touch downloads are refused with an error while mAllowDownload is
     * false.
     */
    protected void onMoreOptionsSelected(FileClickOptions item, BaseItem baseItem) {
        UDCHelper.recordMoreOption(item.toString());
        ResourceItem resourceItem = (ResourceItem) baseItem;
        if (BackgroundTaskService.getInstance() == null) {
            return;
        }

        // The item is handed to setItemToProcess before dispatch. Several branches below, such as
        // COMPRESS, SHARE with the web API and the copy or move result, work on getMainMarkedItems
        // rather than on resourceItem directly.
        setItemToProcess(resourceItem);
        if (RemoteFileClickOptions.DOWNLOAD == item) {
            if (!mAllowDownload) {
                showError(R.string.error_privilege_not_enough);
                return;
            }

            selectDestination(SourceOptions.LOCAL, FileActionMode.DOWNLOAD_PATH_MODE);
        } else if (RemoteFileClickOptions.PIN == item) {
            if (!mAllowDownload) {
                showError(R.string.error_privilege_not_enough);
                return;
            }
            checkPermissionBeforeShowPinFileConfirm(resourceItem);
        } else if (RemoteFileClickOptions.OPEN == item) {
            if (!mAllowDownload) {
                showError(R.string.error_privilege_not_enough);
                return;
            }

            openRemoteFile(resourceItem);
        } else if (RemoteFileClickOptions.RENAME == item) {
            doRename(resourceItem);
        } else if (RemoteFileClickOptions.DELETE == item) {
            doDelete(resourceItem);
        } else if (RemoteFileClickOptions.SHARE_COPY == item) {
            if (!mAllowDownload) {
                showError(R.string.error_privilege_not_enough);
                return;
            }

            mDownloadOpenItem = resourceItem;
            downloadAndShare();
        } else if (RemoteFileClickOptions.SHORTCUT == item) {
            if (!mAllowDownload) {
                showError(R.string.error_privilege_not_enough);
                return;
            }
            addShortcut(resourceItem);
        } else if (RemoteFileClickOptions.COPY == item) {
            // Copy and move start the destination picker at the item's parent folder instead of at
            // the current path.
            selectDestination(SourceOptions.REMOTE, FileActionMode.COPY_MODE, Utils.getParentFolderPath(resourceItem.getHref()));
        } else if (RemoteFileClickOptions.MOVE == item) {
            selectDestination(SourceOptions.REMOTE, FileActionMode.MOVE_MODE, Utils.getParentFolderPath(resourceItem.getHref()));
        } else if (RemoteFileClickOptions.SHARE == item) {
            if (mConnectionManager.isHaveWebApi()) {
                createShareLink();
            } else {
                mailLink(resourceItem);
            }
        } else if (RemoteFileClickOptions.COMPRESS == item) {
            CompressFiles();
        } else if (RemoteFileClickOptions.EXTRACT == item) {
            ExtractFragment fragment = ExtractFragment.newInstance(resourceItem, mCurrentPath);
            fragment.show(getFragmentManager(), null);
        } else if (RemoteFileClickOptions.PROPERTY == item) {
            List<ResourceItem> currentItems;
            // getAndSet clears the list flag here, and the property dialog receives the items of
            // whichever pane the sheet came from.
            if (isMoreActionFromList.getAndSet(false)) {
                currentItems = (List<ResourceItem>) getListFragment().getListItems();
            } else {
                currentItems = (List<ResourceItem>) getMainFragment().getListItems();
            }

            PropertyFragment fragment = PropertyFragment.newInstance(currentItems, resourceItem);
            fragment.show(getFragmentManager(), null);
        } else if (RemoteFileClickOptions.EJECT == item) {
            // The right panel must be cleared only in two-pane mode while the ejected device's
            // folder is the one open in the main pane.
            boolean needCleanRightPanel = isShowTwoPanel && resourceItem.getHref().equals(mCurrentPath);
            String devId = Utils.getUsbId(resourceItem.getTitle());
            doEjectUSBList(devId, needCleanRightPanel);
        } else if (RemoteFileClickOptions.ADD_FAVORITE == item) {
            addToFavorite(resourceItem.getHref());
        }
    }

    /**
     * Fetches the USB device list in the background and stores it through Utils.setUsbList.
     * Without the web API, or when the fetch throws, the stored list is set to null.
     */
    protected void doGetUSBList(final EnumMode mode) {
        new AbstractThreadWork() {
            Map<String, String> itemMap;
            @Override
            public void onWorking() {
                try {
                    if (mConnectionManager.isHaveWebApi()) {
                        itemMap = mConnectionManager.getUSBList(mode);
                        Utils.setUsbList(itemMap);
                    } else {
                        Utils.setUsbList(null);
                    }
                } catch (Exception ex) {
                    Utils.setUsbList(null);
                }
            }

            @Override
            public void onComplete() {
                // Nothing is marked until the list pane has built its adapter.
                // onLoadListContentSucceed applies the same marking itself when it creates the
                // adapter later.
                if (mListLayoutAdapter == null)
                    return;

                // USB markers apply only to top-level list rows, and never on the favorites root.
                if (isFirstFolder(true) && !mHistoryList.get(0).equals("[__FAVORITE__]")) {
                    mListLayoutAdapter.setItemUSB();
                    mListLayoutAdapter.notifyDataSetChanged();
                }
            }
        }.startWork();
    }

    protected void doEjectUSBList(final String devId, final boolean needCleanRightPanel) {
        // Both panes show a loading placeholder during the eject. The list pane is swapped only
        // when its container exists in the current layout.
        if (getActivity().findViewById(R.id.ResourceList_List) != null)
            replaceFragment(R.id.ResourceList_List, new LoadingFragment());
        replaceFragment(R.id.ResourceList_Main, new LoadingFragment());

        new AbstractThreadWork() {
            @Override
            public void onWorking() {
                try {
                    // Failures are printed and otherwise ignored, so the content is refreshed
                    // either way.
                    mConnectionManager.doEjectUSBList(devId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                // When the ejected device's folder was open, its history entry is dropped so the
                // refresh does not reload a path that is gone.
                if (mHistoryList.size() == 2 && needCleanRightPanel) {
                    mHistoryList.remove(1);
                }
                refreshContent();
            }
        }.startWork();
    }

    @Override
    public void onPause() {
        unregisterStatusListener();
        // Drops a pending delayed refresh with message id 1, the id used by every
        // sendDelayedMessage call here, so nothing reloads while paused.
        cancelMessage(1);

        super.onPause();
    }

    private void registerStatusListener() {
        // Only browse mode listens for status broadcasts. unregisterStatusListener checks the same
        // condition so the register and unregister calls pair up.
        if (BrowseMode.BROWSE == getBrowseMode()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.zalvono.DSfile.remote_action_done");
            intentFilter.addAction("com.zalvono.DSfile.progress_finish");
            LocalBroadcastManager.getInstance(abActivity).registerReceiver(mRemoteStatusListener, intentFilter);
        }
    }

    private void unregisterStatusListener() {
        if (BrowseMode.BROWSE == getBrowseMode()) {
            LocalBroadcastManager.getInstance(abActivity).unregisterReceiver(mRemoteStatusListener);
        }
    }

    /**
     * Turns command-completion broadcasts into refreshes or error dialogs. Broadcasts without
     * tr_dstname are ignored. For the web API, any status of 400 or more ends in an error or in
     * the overwrite prompt, and no refresh is scheduled.
     */
    private final BroadcastReceiver mRemoteStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.zalvono.DSfile.remote_action_done") || action.equals("com.zalvono.DSfile.progress_finish")) {
                Bundle bundle = intent.getExtras();
                if (bundle.containsKey("tr_dstname")) {
                    String dstName = bundle.getString("tr_dstname");
                    String srcName = "";
                    if (bundle.containsKey("tr_srcname")) {
                        srcName = bundle.getString("tr_srcname");
                    }

                    Command.CommandName command = Command.CommandName.NONE;
                    if (bundle.containsKey("tr_command"))
                        command = Command.CommandName.valueOf(bundle.getString("tr_command"));

                    int progressStatus = 0;
                    if (bundle.containsKey("tr_progress_status"))
                        progressStatus = bundle.getInt("tr_progress_status");

                    if (mConnectionManager.isHaveWebApi() && progressStatus >= 400) {
                        String errorString = WebApiErrorCode.getErrorString(progressStatus);
                        // Status 1003 is sent to the overwrite prompt instead of an error dialog,
                        // and the prompt re-queues the command.
                        if (progressStatus == 1003) {
                            handleFileOverWrite(bundle);
                            return;
                        } else if (progressStatus == 800) {
                            String extraInfo = bundle.getString("tr_extra_info");
                            extraInfo = extraInfo == null ? "" : extraInfo;
                            // The template's {0} gets the source name and {1} gets the extra info,
                            // or an empty string when there is none. For example, srcName
                            // "/a/b.txt" with no extra info turns "{0} {1}" into "/a/b.txt ".
                            errorString = errorString.replace("{0}", srcName).replace("{1}", extraInfo);
                        } else if (progressStatus == 801) {
                            errorString = errorString.replace("{0}", dstName);
                        }
                        showError(errorString);
                        return;
                    }

                    // dirSrcName is null only when tr_srcname was present but held null. That
                    // makes isMove false below.
                    String dirSrcName = (srcName == null) ? null : Utilities.getDirPath(srcName);
                    String dirDstName = Utilities.getDirPath(dstName);
                    String currentPath = Utilities.removeRedundantPath(mCurrentPath);
                    Bundle favoriteBundle = null;
                    if (Command.CommandName.ADD_FAVORITE == command) {
                        int size = mHistoryList.size();
                        // For favorites in two-pane mode, the comparison uses the list pane's
                        // folder, which is the second-last history entry, and the destination is
                        // forced to the favorites root. A refresh with BOTH then follows only
                        // while the favorites root is shown.
                        if (isShowTwoPanel && 1 < size) {
                            currentPath = mHistoryList.get(size - 2);
                        }
                        dirDstName = "[__FAVORITE__]";
                        favoriteBundle = new Bundle();
                        favoriteBundle.putString("refresh_mode", RefreshMode.BOTH.name());
                    }

                    boolean isMove = false;
                    if ((Command.CommandName.MOVE == command) && (dirSrcName != null)) {
                        isMove = true;
                    }

                    boolean isExtract = false;
                    // contains is a substring test. For example, currentPath "/a" with an extract
                    // destination of "/a/b" counts as extracting into the current folder.
                    if ((Command.CommandName.EXTRACT == command) && (dirDstName.contains(currentPath))) {
                        isExtract = true;
                    }
                    // The destination folder's cache entry is removed whether or not this view
                    // refreshes.
                    CacheManager.getInstance().removeCache(dirDstName);
                    if ((currentPath.compareTo(dirDstName) == 0) ||
                        (isMove && (currentPath.compareTo(dirSrcName) == 0)) ||
                        "[__SEARCH_RESULT__]".equals(currentPath) ||
                        isExtract) {
                        // During the action mode only mNeedReload is set, so the user's current
                        // selection is not replaced under them. Otherwise a refresh is scheduled
                        // after 1000 ms.
                        if (mActionModeEdit != null) {
                            mNeedReload = true;
                        } else {
                            sendDelayedMessage(1, favoriteBundle, 1000L);
                        }
                    }
                }
            }
        }
    };

    /**
     * Asks the user how to resolve a conflict for a copy or move that the server reported, then
     * re-queues the same sources and destination with OVERWRITE or SKIP and starts the transfer.
     * The prompt appears only while the fragment is visible. Rename is hidden, and cancel drops
     * the command.
     */
    private void handleFileOverWrite(Bundle bundle) {
        if (!isFragmentVisible) {
            return;
        }

        final Command.CommandName command = Command.CommandName.valueOf(bundle.getString("tr_command"));
        final ArrayList<String> srcs = bundle.getStringArrayList("tr_srcsname");
        final String dst = bundle.getString("tr_dstname");
        new ConflictActionSheet(abActivity).setTitle(R.string.check_overwrite).noRename().
            buildActionSheet(new ConflictActionSheet.MenuAction() {
                @Override
                public void onOverwrite() {
                    //Overwrite current file
                    if (command == Command.CommandName.COPY) {
                        BackgroundTaskService.getInstance().addCommand(createCopyCommand(srcs, dst, Common.OverWriteMode.OVERWRITE));
                    } else if (command == Command.CommandName.MOVE) {
                        BackgroundTaskService.getInstance().addCommand(createMoveCommand(srcs, dst, Common.OverWriteMode.OVERWRITE));
                    }
                    execTransferCommand();
                }

                @Override
                public void onIgnore() {
                    //Keep current file
                    if (command == Command.CommandName.COPY) {
                        BackgroundTaskService.getInstance().addCommand(createCopyCommand(srcs, dst, Common.OverWriteMode.SKIP));
                    } else if (command == Command.CommandName.MOVE) {
                        BackgroundTaskService.getInstance().addCommand(createMoveCommand(srcs, dst, Common.OverWriteMode.SKIP));
                    }
                    execTransferCommand();
                }

                @Override
                public void onRename() {
                }

                @Override
                public void onCancel() {

                }
            }).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerStatusListener();
        // Without the web API, rows are sorted on the client. With the web API, loadMainContent
        // and loadListContent already pass the stored sort type and order to listPathItems.
        if (mConnectionManager.isLogin() && (!mConnectionManager.isHaveWebApi())) {
            sortContent();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is only inflated when onCreate got as far as choosing a connection manager.
        if (mConnectionManager != null) {
            if (mConnectionManager.isHaveWebApi()) {
                inflater.inflate(R.menu.resource_menu, menu);
            } else {
                inflater.inflate(R.menu.sort_settings_local_menu, menu);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Skipped until init has finished, because the history and panes it reads are not ready
        // yet.
        if (!isInitialized)
            return;

        super.onPrepareOptionsMenu(menu);
        // Special content only allows download, and only for images; search is hidden.
        if (isSpecialContent()) {
            MenuItem downloadMenuItem = menu.findItem(R.id.menu_item_download);
            if (downloadMenuItem != null)
                downloadMenuItem.setVisible(SpecialContent.IMAGE == getSpecialContent());
            if (menu.findItem(R.id.menu_item_search) != null)
                menu.findItem(R.id.menu_item_search).setVisible(false);
        } else if(BrowseMode.BROWSE == getBrowseMode()) {
            int deep = getHistoryDeep();
            int listItemCount = getMainItemCount();
            // menu_item_add, menu_item_filter and menu_item_edit are looked up without null
            // checks, so resource_menu and sort_settings_local_menu both need these ids. deep must
            // be above 1 so that nothing is added at the root level.
            menu.findItem(R.id.menu_item_add).setVisible(1 < deep);
            if (menu.findItem(R.id.menu_item_sort_option) != null)
                menu.findItem(R.id.menu_item_sort_option).setVisible(!mCurrentPath.equals("[__FAVORITE__]"));

            // In two-pane mode, edit shows below the root but is enabled only with items. In
            // single-pane mode filter stays visible but is disabled when the folder is empty.
            if (isShowTwoPanel) {
                menu.findItem(R.id.menu_item_filter).setVisible(0 < listItemCount);
                menu.findItem(R.id.menu_item_edit).setVisible(1 < deep);
                menu.findItem(R.id.menu_item_edit).setEnabled(1 < deep && 0 < listItemCount);
            } else {
                menu.findItem(R.id.menu_item_edit).setVisible(1 < deep);
                menu.findItem(R.id.menu_item_edit).setEnabled(0 < listItemCount);
                menu.findItem(R.id.menu_item_filter).setEnabled(0 < listItemCount);
            }
        }
    }

    /**
     * Every branch falls through to super.onOptionsItemSelected, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_item_add:
            doAdd();
            break;
        case R.id.menu_item_download:
            selectDestination(SourceOptions.LOCAL, FileActionMode.DOWNLOAD_PATH_MODE);
            break;
        case R.id.menu_item_edit:
            startActionMode();
            break;
        case R.id.menu_item_pin:
            checkPermissionBeforeShowPinFileConfirm(null);
            break;
        case R.id.menu_item_search:
            Intent intent = new Intent(abActivity, SearchActivity.class);
            intent.putExtra("browse_path", mCurrentPath);
            startActivity(intent);
            break;
        case R.id.menu_item_share:
            if (mConnectionManager.isHaveWebApi()) {
                createShareLink(mCurrentPath);
            } else {
                mailLink(Utilities.stripeUrlPath(mCurrentPath));
            }
            break;
        case R.id.menu_item_sort_option:
            SortOptionFragment fragment = SortOptionFragment.newInstance(new SortOptionFragment.SortRuleChangeListener() {
                @Override
                public void onSortRuleChange() {
                    // A server-side sort rule change reloads the content, while the local sort
                    // dialog only re-sorts the loaded rows through sortContent.
                    refreshContent();
                }
            });
            fragment.show(getFragmentManager(), null);
            break;
        case R.id.menu_item_sort_option_local:
            SortOptionLocalFragment fragmentLocal = SortOptionLocalFragment.newInstance(new SortOptionLocalFragment.SortRuleChangeListener() {
                @Override
                public void onSortRuleChange() {
                    sortContent();
                }
            });
            fragmentLocal.show(getFragmentManager(), null);
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean startActionMode(boolean isFromList) {
        // The action mode starts only in browse mode, when no mode is active, and away from the
        // top level, where main-pane items are roots.
        if ((mActionModeEdit == null) && (getBrowseMode() == BrowseMode.BROWSE) && !isFirstFolder(false)) {
            mActionModeEdit = abActivity.startSupportActionMode(new RemoteActionModeEdit(isFromList));
            return true;
        }
        return false;
    }

    /**
     * Multi-select action mode for the main pane, backed by resource_edit_menu. Every menu state
     * is derived from the marked items each time the mode is prepared.
     */
    private class RemoteActionModeEdit extends ActionModeEdit {
        RemoteActionModeEdit(boolean isFromList) {
            super(isFromList);
            menuResource = R.menu.resource_edit_menu;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // multiCollection becomes true when any marked item is a folder, not only when several
            // are. It disables pin and, without the web API, share.
            final int markedCount = getMainMarkedItemCount();
            final boolean isMarked = 0 < markedCount;
            BaseItem[] baseItems = getMainMarkedItems();
            boolean multiCollection = false;

            if (baseItems != null) {
                for (BaseItem item : baseItems) {
                    if (((ResourceItem) item).getItemType() == AdvancedItem.ItemType.COLLECTION_MODE) {
                        multiCollection = true;
                        break;
                    }
                }
            }

            // mutate gives this menu its own drawable state, so the 128 alpha, about half of 255,
            // does not dim the same icon elsewhere.
            Drawable moveMenu = ResourcesCompat.getDrawable(App.getContext().getResources(), R.drawable.tool_move, null).mutate();
            if (!isMarked) {
                moveMenu.setAlpha(128);
            }
            MenuItem moveItem = menu.findItem(R.id.menu_item_move);
            moveItem.setIcon(moveMenu);
            moveItem.setEnabled(isMarked);

            Drawable copyMenu = ResourcesCompat.getDrawable(App.getContext().getResources(), R.drawable.tool_copy, null).mutate();
            if (!isMarked) {
                copyMenu.setAlpha(128);
            }
            MenuItem copyItem = menu.findItem(R.id.menu_item_copy);
            copyItem.setIcon(copyMenu);
            copyItem.setEnabled(isMarked);

            Drawable deleteMenu = ResourcesCompat.getDrawable(App.getContext().getResources(), R.drawable.tool_trash, null).mutate();
            if (!isMarked) {
                deleteMenu.setAlpha(128);
            }
            MenuItem deleteItem = menu.findItem(R.id.menu_item_delete);
            deleteItem.setIcon(deleteMenu);
            deleteItem.setEnabled(isMarked);

            Drawable downloadMenu = ResourcesCompat.getDrawable(App.getContext().getResources(), R.drawable.tool_download, null).mutate();
            boolean isDownloadEnabled = isMarked && mAllowDownload;
            if (!isDownloadEnabled) {
                downloadMenu.setAlpha(128);
            }
            MenuItem downloadItem = menu.findItem(R.id.menu_item_download);
            downloadItem.setIcon(downloadMenu);
            downloadItem.setEnabled(isDownloadEnabled);

            Drawable pinMenu = ResourcesCompat.getDrawable(App.getContext().getResources(), R.drawable.tool_pin, null).mutate();
            // Pinning needs marks, download permission and no folders, because pinFile only
            // creates Pin commands for files.
            boolean isPinEnabled = isMarked && mAllowDownload && !multiCollection;
            if (!isPinEnabled) {
                pinMenu.setAlpha(128);
            }
            MenuItem pinItem = menu.findItem(R.id.menu_item_pin);
            pinItem.setIcon(pinMenu);
            pinItem.setEnabled(multiCollection ? false : isPinEnabled);

            MenuItem shareItem = menu.findItem(R.id.menu_item_share);
            // With the web API, share needs any mark and is hidden when sharing is unsupported.
            // Otherwise share sends one file link and needs exactly one non-folder item.
            if (mConnectionManager.isHaveWebApi()) {
                if(mConnectionManager.isSupportSharing()) {
                    shareItem.setEnabled(isMarked);
                } else {
                    shareItem.setVisible(false);
                }
            } else {
                shareItem.setEnabled(markedCount == 1 && !multiCollection);
            }

            MenuItem compressItem = menu.findItem(R.id.menu_item_compress);
            if (mConnectionManager.isHaveWebApi()) {
                compressItem.setEnabled(isMarked);
            } else {
                compressItem.setVisible(false);
            }

            MenuItem propertyItem = menu.findItem(R.id.menu_item_property);
            MenuItem renameItem = menu.findItem(R.id.menu_item_rename);
            MenuItem extractItem = menu.findItem(R.id.menu_item_extract);
            MenuItem openInItem = menu.findItem(R.id.menu_item_open);
            MenuItem shortcutItem = menu.findItem(R.id.menu_item_shortcut);
            ResourceItem singleItem = getMainOnlySelectedItem();
            // Shortcuts exist only without the web API and only when the launcher supports pinned
            // shortcuts.
            if (mConnectionManager.isHaveWebApi() || !Utils.isSupportHomeShortCut(abActivity))
                shortcutItem.setVisible(false);
            if (!mConnectionManager.isHaveWebApi()) {
                propertyItem.setVisible(false);
                extractItem.setVisible(false);
            }

            // Property, rename, extract, open and shortcut act on a single item and stay disabled
            // unless getMainOnlySelectedItem returns one. Extract also needs a compressed file,
            // and open and shortcut need a file and download permission.
            if (singleItem != null) {
                propertyItem.setEnabled(true);
                renameItem.setEnabled(true);

                if (singleItem.isCompressFile()) {
                    extractItem.setEnabled(true);
                } else {
                    extractItem.setEnabled(false);
                }
                if ((singleItem instanceof FileItem) && mAllowDownload) {
                    openInItem.setEnabled(true);
                    shortcutItem.setEnabled(true);
                } else {
                    openInItem.setEnabled(false);
                    shortcutItem.setEnabled(false);
                }
            } else {
                propertyItem.setEnabled(false);
                renameItem.setEnabled(false);
                extractItem.setEnabled(false);
                openInItem.setEnabled(false);
                shortcutItem.setEnabled(false);
            }

            // In two-pane mode all five transfer actions are always shown on the bar. In
            // single-pane mode only move is, and the rest go to the overflow.
            if (isShowTwoPanel) {
                MenuItemCompat.setShowAsAction(moveItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItemCompat.setShowAsAction(copyItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItemCompat.setShowAsAction(deleteItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItemCompat.setShowAsAction(downloadItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItemCompat.setShowAsAction(pinItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                MenuItemCompat.setShowAsAction(moveItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItemCompat.setShowAsAction(copyItem, MenuItem.SHOW_AS_ACTION_NEVER);
                MenuItemCompat.setShowAsAction(deleteItem, MenuItem.SHOW_AS_ACTION_NEVER);
                MenuItemCompat.setShowAsAction(downloadItem, MenuItem.SHOW_AS_ACTION_NEVER);
                MenuItemCompat.setShowAsAction(pinItem, MenuItem.SHOW_AS_ACTION_NEVER);
            }
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Looked up once per click. Single-item actions check it for null because the
            // selection may hold several items.
            ResourceItem singleItem = getMainOnlySelectedItem();
            switch (item.getItemId()) {
            case R.id.menu_item_compress:
                CompressFiles();
                break;
            case R.id.menu_item_copy:
                selectDestination(SourceOptions.REMOTE, FileActionMode.COPY_MODE);
                break;
            case R.id.menu_item_delete:
                // null makes doDelete delete every marked item instead of one.
                doDelete(null);
                break;
            case R.id.menu_item_download:
                if (!mAllowDownload) {
                    showError(R.string.error_privilege_not_enough);
                    break;
                }

                selectDestination(SourceOptions.LOCAL, FileActionMode.DOWNLOAD_PATH_MODE);
                break;
            case R.id.menu_item_extract:
                if (singleItem != null && singleItem.isCompressFile()) {
                    ExtractFragment fragment = ExtractFragment.newInstance(singleItem, mCurrentPath);
                    fragment.show(getFragmentManager(), null);
                    closeActionMode();
                }
                break;
            case R.id.menu_item_move:
                selectDestination(SourceOptions.REMOTE, FileActionMode.MOVE_MODE);
                break;
            case R.id.menu_item_open:
                if (!mAllowDownload) {
                    showError(R.string.error_privilege_not_enough);
                    break;
                }

                if (singleItem != null)
                    openRemoteFile(singleItem);
                break;
            case R.id.menu_item_pin:
                checkPermissionBeforeShowPinFileConfirm(null);
                break;
            case R.id.menu_item_property:
                if (singleItem != null) {
                    PropertyFragment fragment = PropertyFragment.newInstance((List<ResourceItem>) getMainFragment().getListItems(), singleItem);
                    fragment.show(getFragmentManager(), null);
                    closeActionMode();
                }
                break;
            case R.id.menu_item_rename:
                if (singleItem != null)
                    doRename(singleItem);
                break;
            case R.id.menu_item_share:
                if (mConnectionManager.isHaveWebApi()) {
                    createShareLink();
                } else {
                    mailLink(singleItem);
                }
                break;
            case R.id.menu_item_shortcut:
                if (!mAllowDownload) {
                    showError(R.string.error_privilege_not_enough);
                    break;
                }

                addShortcut(singleItem);
                break;
            default:
                break;
            }
            return false;
        }
    }

    /**
     * Write-storage permission is requested before the pin confirmation. A null item means every
     * marked item is pinned.
     */
    private void checkPermissionBeforeShowPinFileConfirm(final ResourceItem pinItem) {
        PermissionUtil.checkWriteStoragePermission(abActivity, new BasePermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                showPinFileConfirm(pinItem);
            }
        });
    }
    
    private void showPinFileConfirm(final ResourceItem pinItem) {
        new AlertDialog.Builder(abActivity)
        .setTitle(R.string.pin_files_title)
        .setMessage(R.string.confirm_pin_files)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (pinItem == null) {
                    pinFile();
                } else {
                    pinFile(pinItem);
                }
            }
        })
        .setNegativeButton(android.R.string.cancel, null).show();
    }
    
    /**
     * Pins every marked file that needs it. Each file goes under the pin folder in a subfolder
     * named by the String hash of the server address plus the remote path. Folders get that
     * subfolder created but no Pin command.
     */
    private void pinFile() {
        String pinFolder = Utils.getPinFolder();
        String serverName = AbsConnectionManager.getInstance().getUserInputAddress();
        BaseItem[] selectedItems = getMainMarkedItems();
        if (selectedItems == null)
            return;

        for (BaseItem baseItem : selectedItems) {
            final ResourceItem item = (ResourceItem) baseItem;
            final boolean isDir = item.getItemType() == AdvancedItem.ItemType.COLLECTION_MODE ? true : false;
            final String remotePath = item.getHref();
            // Up-to-date items, and items whose pin download is already running, are skipped
            // before any directory is created.
            if (!needPinFile(serverName, remotePath, item)) {
                continue;
            }

            // The hash keys the cache by server as well as path, so the same path on two servers
            // gets separate folders.
            Integer serverHashCode = (serverName + remotePath).hashCode();
            File folderPath = new File(pinFolder + File.separator + serverHashCode);
            if (!folderPath.exists()) {
                folderPath.mkdir();
            }

            if (!isDir) {
                String filePath = folderPath.getAbsolutePath() + File.separator + Utilities.getLastName(remotePath);
                Pin pin = new Pin(remotePath, filePath, item.getContentLength(), serverName, item.getLastModifiedDate().getTime());
                BackgroundTaskService.getInstance().addCommand(pin);
            }
        }

        // All Pin commands are queued first and then started together with one execCommand call.
        execCommand();
        closeActionMode();
    }
    
    /**
     * Single-item variant used from the option sheet. It also shows the background task hint
     * dialog and ends any active action mode.
     */
    private void pinFile(ResourceItem pinItem) {
        String pinFolder = Utils.getPinFolder();
        final ResourceItem item = pinItem;
        final String remotePath = item.getHref();
        String serverName = AbsConnectionManager.getInstance().getUserInputAddress();
        if (!needPinFile(serverName, remotePath, item)) {
            return;
        }

        Integer serverHashCode = (serverName + remotePath).hashCode();
        File folderPath = new File(pinFolder + File.separator + serverHashCode);
        if (!folderPath.exists()) {
            folderPath.mkdir();
        }

        String filePath = folderPath.getAbsolutePath() + File.separator + Utilities.getLastName(remotePath);
        Pin pin = new Pin(remotePath, filePath, item.getContentLength(), serverName, item.getLastModifiedDate().getTime());
        BackgroundTaskService.getInstance().addCommand(pin);

        execCommand();
        BackgroundTaskService.getInstance().showHintDialog(getActivity());

        if (mActionModeEdit != null) {
            mActionModeEdit.finish();
        }
    }

    /**
     * Returns false when PinFileModel reports that the stored copy matches this last-modified
     * date, or when a pin download for the same server and path is already in progress.
     */
    private boolean needPinFile(final String serverName,
            final String remotePath, final ResourceItem item) {
        if (!PinFileModel.getInstance().needUpdate(serverName, remotePath, item.getLastModifiedDate())) {
            return false;
        }

        if (BackgroundTaskService.getInstance().isPinCommandDownloading(serverName, remotePath)) {
            return false;
        }

        return true;
    }

    /**
     * Shares the hrefs of all marked items, then closes the action mode.
     */
    private void createShareLink() {
        BaseItem[] selectedItems = getMainMarkedItems();
        if (selectedItems == null)
            return;

        List<String> sharingPaths = new ArrayList<>();
        for (BaseItem baseItem : selectedItems) {
            final ResourceItem resourceItem = (ResourceItem) baseItem;
            sharingPaths.add(resourceItem.getHref());
        }

        createShareLink(sharingPaths);
        closeActionMode();
    }

    private void createShareLink(String link) {
        List<String> sharingPaths = new ArrayList<>();
        sharingPaths.add(link);

        createShareLink(sharingPaths);
    }

    private void createShareLink(List<String> sharingPaths) {
        // The cast expects a web-API manager. Every caller reaches this method only when
        // isHaveWebApi is true.
        WebApiConnectionManager connectionManager = (WebApiConnectionManager) mConnectionManager;
        // supportNewShare picks ShareFragmentDSM6; otherwise the older ShareFragment is used. Both
        // receive the same path list.
        if (connectionManager.supportNewShare()) {
            ShareFragmentDSM6 fragment = ShareFragmentDSM6.newCreateShareInstance(sharingPaths);
            fragment.show(getFragmentManager(), null);
        } else {
            ShareFragment fragment = ShareFragment.newCreateShareInstance(sharingPaths);
            fragment.show(getFragmentManager(), null);
        }
    }

    /**
     * Opens the compress dialog for every marked item, then leaves the action mode.
     */
    private void CompressFiles() {
        BaseItem[] selectedItems = getMainMarkedItems();
        if (selectedItems == null)
            return;

        List<ResourceItem> compressPaths = new ArrayList<>();
        for (BaseItem baseItem : selectedItems) {
            final ResourceItem resourceItem = (ResourceItem) baseItem;
            compressPaths.add(resourceItem);
        }

        CompressFragment fragment = CompressFragment.newInstance(compressPaths);
        fragment.show(getFragmentManager(), null);
        closeActionMode();
    }

    /**
     * Asks for a favorite name prefilled with the path's last segment. Line breaks are stripped
     * and the text trimmed, and an empty result keeps the dialog open with an error.
     */
    private void addToFavorite(final String path) {
        final InputDialogFragment fragment = InputDialogFragment.newInstance(FileUtil.getLastName(path));
        fragment.setOnOKClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputString = fragment.getInputText();
                if (BackgroundTaskService.getInstance() == null) {
                    return;
                }
                inputString = inputString.replace("\n", "").replace("\r", "").trim();
                if (inputString.length() <= 0) {
                    showError(R.string.error_empty_name);
                    return;
                }
                // The queue is cleared so that only the AddFavorite command runs. null is passed
                // instead of mProcessCommandAction, so the refresh comes from the status
                // receiver's ADD_FAVORITE handling.
                BackgroundTaskService.getInstance().clear();
                BackgroundTaskService.getInstance().addCommand(new AddFavorite(path, inputString));
                execCommand(null);
                fragment.dismiss();
            }
        });
        fragment.show(getFragmentManager(), null);
    }

    private void doAdd() {
        mPopup = new AlertDialog.Builder(abActivity)
            .setItems(MenuAddOptions.getArray(abActivity), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is usable as an ordinal because MenuAddOptions.getArray builds the
                    // labels in values() order.
                    MenuAddOptions op = MenuAddOptions.values()[which];
                    if (MenuAddOptions.NEW_FOLDER == op) {
                        inputDirName();
                    } else if (MenuAddOptions.UPLOAD_FILE == op) {
                        // Upload opens SelectionActivity in file-selection mode at the last used
                        // local folder with destination 1. The choice comes back under request
                        // 4136 in onActivityResult.
                        Intent intent = new Intent(abActivity, SelectionActivity.class);
                        Bundle bundle = new Bundle();
                        String folder = Utils.getLastFolder(abActivity);
                        bundle.putInt("destination", 1);
                        bundle.putString("browse_mode", AbsBasicFragment.BrowseMode.SELECT_FILES_MODE.name());
                        bundle.putStringArrayList("browse_path", Utilities.getPathHierarchy(folder));
                        bundle.putString("browse_title", Utilities.getLastName(folder));
                        bundle.putString("file_action_mode", AbsBasicFragment.FileActionMode.UPLOAD_MODE.name());
                        bundle.putString("src_path", mCurrentPath);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 4136);
                    }
                }
            }).setTitle(R.string.add).show();
    }

    @Override
    protected void inputDirName() {
        final InputDialogFragment fragment = InputDialogFragment.newInstance("");
        fragment.setOnOKClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputString = fragment.getInputText();
                String currentPath = mCurrentPath;
                inputString = inputString.replace("\n", "").replace("\r", "").trim();
                if (BackgroundTaskService.getInstance() == null) {
                    return;
                }
                String errMsg = mConnectionManager.isHaveWebApi() ? Common.checkWebApiInvalidChar(inputString,true) : checkInvalidChar(inputString);
                // Without the web API, a name clash is also checked against the main pane's loaded
                // items. With the web API, only the character check runs here.
                if (!mConnectionManager.isHaveWebApi()) {
                    List<ResourceItem> mainItems = mMainRemoteList.getResourceItems();
                    for (ResourceItem res : mainItems) {
                        if (inputString.equals(res.getTitle())) {
                            errMsg = getString(R.string.error_file_exist);
                            break;
                        }
                    }
                }

                if (!"".equals(errMsg)) {
                    showError(errMsg);
                    return;
                } else {
                    if (inputString.length() > 0) {
                        if (mPopup != null) {
                            mPopup.dismiss();
                            mPopup = null;
                        }
                        // The PB instance creates the folder directly on a worker thread instead
                        // of through BackgroundTaskService.
                        if (mConnectionManager.isPBInstance()) {
                            mkDirForPB(currentPath, inputString);
                        } else {
                            BackgroundTaskService.getInstance().addCommand(new MkDir(currentPath, inputString));
                            execCommand();
                        }
                    }
                }
                fragment.dismiss();
            }
        });

        fragment.show(getFragmentManager(), null);
    }

    /**
     * Builds and starts a download of the selection into selectedPath. The queue is cleared first.
     * When the image pager is showing, only the image at mCurrentPath is fetched, using
     * mImageSize.
     */
    private void doDownloadBackground(final String selectedPath) {
        if (BackgroundTaskService.getInstance() == null)
            return;

        BackgroundTaskService.getInstance().clear();

        if (getContentFragment() instanceof ImagePagerFragment) {
            String dst = Utils.getProperDownloadFilename(selectedPath + "/" + Utilities.getLastName(mCurrentPath));
            Get get = new Get(mCurrentPath, dst, mImageSize);
            BackgroundTaskService.getInstance().addCommand(get);
            execCommand();
            return;
        }

        BaseItem[] selectedItems = getMainMarkedItems();
        if (selectedItems == null)
            return;

        // Per-download state is reset here, because CalcDirSizeTask and pollingDirSizeStatus keep
        // adding to it after this method returns.
        mCommandList = new ArrayList<>();
        mSubCommandList = new ArrayList<>();
        mTargetPaths = new HashMap<>();
        mTotalFileCount = 0;
        ArrayList<String> dirList = new ArrayList<>();

        for (BaseItem baseItem : selectedItems) {
            final ResourceItem item = (ResourceItem) baseItem;
            final boolean isDir = item.getItemType() == AdvancedItem.ItemType.COLLECTION_MODE ? true : false;
            // Characters that are not allowed in local file names (backslash, slash, double quote,
            // colon, star, question mark, angle brackets, bar) become underscores. For example,
            // "a:b?.txt" is saved as "a_b_.txt".
            String dst = selectedPath + "/" + Utilities.getLastName(item.getHref()).replaceAll("([\\\\/\":\\*\\?><\\|])", "_");

            if (isDir) {
                // Web-API folders are counted before any transfer starts, so they only record
                // their target path here. Without the web API a ListDir command is queued
                // immediately.
                if (mConnectionManager.isHaveWebApi()) {
                    dirList.add(item.getHref());
                    mTargetPaths.put(item.getHref(), dst);
                } else {
                    ListDir listDir = new ListDir(item.getHref(), dst);
                    mCommandList.add(listDir);
                }
            } else {
                dst = Utils.getProperDownloadFilename(dst);
                Get get = new Get(item.getHref(), dst, item.getContentLength());
                if (mConnectionManager.isHaveWebApi()) {
                    mTotalFileCount++;
                    mCommandList.add(get);
                } else {
                    mCommandList.add(get);
                }
            }
        }

        // Folder counting runs asynchronously and ends in applyCommands or in a confirmation
        // dialog. With no folders the commands start at once.
        if (dirList.size() > 0) {
            new CalcDirSizeTask(dirList).execute();
        } else {
            applyCommands();
        }

        // The action mode closes and the panes reload from cache right away, without waiting for
        // the count or the transfer.
        closeActionMode();
        refresh(RefreshMode.BOTH, EnumMode.CACHE_MODE);
    }

    /**
     * Queues the top-level commands before the folder ListDir commands, then starts them as one
     * transfer.
     */
    private void applyCommands() {
        for (Command command: mCommandList) {
            BackgroundTaskService.getInstance().addCommand(command);
        }
        for (Command command: mSubCommandList) {
            BackgroundTaskService.getInstance().addCommand(command);
        }
        execTransferCommand();
    }

    /**
     * Starts one server dir-size task per selected folder while a non-cancelable spinner shows. A
     * folder whose start call throws is left out of mDirSizeTaskIds. The first poll is posted once
     * the task ids are stored.
     */
    private class CalcDirSizeTask extends AsyncTask<Void, Void, Void> {
        ArrayList<String> srcPaths;

        public CalcDirSizeTask(ArrayList<String> srcPaths) {
            this.srcPaths = srcPaths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingDialog = new ProgressDialog(abActivity);
            mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mLoadingDialog.setIndeterminate(true);
            mLoadingDialog.setMessage(getString(R.string.extract_folder_process));
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The maps are created fresh on the background thread, so results from an earlier
            // download never mix in.
            mDirSizeTaskIds = new HashMap<>();
            mDirFiles = new HashMap<>();

            for (String srcPath: srcPaths) {
                try {
                    WebApiConnectionManager connectionManager = (WebApiConnectionManager) mConnectionManager;
                    String taskId = connectionManager.startDirSizeTask(srcPath);
                    mDirSizeTaskIds.put(srcPath, taskId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            mPollingHandler.sendEmptyMessage(0);
        }
    }

    /**
     * One polling pass on the "CheckFileCount" thread. It returns silently once the fragment is
     * detached, and shows a failure dialog when no dir-size task could be started.
     */
    private void pollingDirSizeStatus() {
        if (!isAdded() || isDetached() || getActivity() == null) {
            return;
        }

        if (mDirSizeTaskIds == null || mDirSizeTaskIds.size() == 0) {
            mLoadingDialog.dismiss();

            new AlertDialog.Builder(abActivity)
                .setTitle(R.string.download)
                .setMessage(R.string.extract_folder_failed)
                .setPositiveButton(R.string.str_ok, null)
                .show();
            return;
        }

        // The sub-command list is rebuilt on every pass with one ListDir per folder that has a
        // task id, so the final pass always holds a complete set.
        mSubCommandList.clear();
        int calcDoneCount = 0;
        for (String dirPath: mDirSizeTaskIds.keySet()) {
            ListDir listDir = new ListDir(dirPath, mTargetPaths.get(dirPath));
            mSubCommandList.add(listDir);
            // A folder counts as done once its count was recorded on an earlier pass, once its
            // task reports finished, or once its status query throws. A failed folder therefore
            // adds no files to the total.
            if (mDirFiles.containsKey(dirPath)) {
                calcDoneCount++;
                continue;
            }

            String taskId = mDirSizeTaskIds.get(dirPath);
            try {
                WebApiConnectionManager connectionManager = (WebApiConnectionManager) mConnectionManager;
                DirSizeStatusVo.DirSize dsize = connectionManager.getDirSizeStatus(taskId);
                if (dsize.isFinished()) {
                    calcDoneCount++;
                    mDirFiles.put(dirPath, (int) dsize.getNumOfFile());
                }
            } catch(IOException e) {
                e.printStackTrace();
                calcDoneCount++;
            }
        }

        // All folders are settled. For example, folders with 60 and 30 files plus 15 selected
        // files give 105, which reaches ALERT_COUNT and asks first; choosing no drops the
        // download.
        if (calcDoneCount == mDirSizeTaskIds.size()) {
            int dirFiles = 0;
            for (String key: mDirFiles.keySet()) {
                dirFiles += mDirFiles.get(key);
            }

            int totalFiles = dirFiles + mTotalFileCount;
            mLoadingDialog.dismiss();
            if (totalFiles >= ALERT_COUNT) {
                new AlertDialog.Builder(abActivity)
                    .setTitle(R.string.check_to_download_title)
                    .setMessage(String.format(getString(R.string.check_to_download), totalFiles))
                    .setPositiveButton(R.string.str_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                applyCommands();
                            }
                    })
                    .setNegativeButton(R.string.str_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                    }).show();
            } else {
                applyCommands();
            }
        } else {
            // Some tasks are still running, so the next pass is scheduled after POLLING_DELAY.
            mPollingHandler.sendEmptyMessageDelayed(0, POLLING_DELAY);
        }
    }

    /**
     * Starts the destination picker at the current path.
     */
    private void selectDestination(SourceOptions source, FileActionMode action) {
        selectDestination(source, action, mCurrentPath);
    }

    private void selectDestination(final SourceOptions source, final FileActionMode action, final String selectedPath) {
        if (FileActionMode.NONE == action) {
            return;
        }

        // A download needs write-storage permission before a local folder is picked. Copy and move
        // go straight to the picker, and NONE does nothing.
        if (action == FileActionMode.DOWNLOAD_PATH_MODE) {
            PermissionUtil.checkWriteStoragePermission(abActivity, new BasePermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    doSelectDestination(source, action, selectedPath);
                }
            });
        } else {
            doSelectDestination(source, action, selectedPath);
        }
    }

    /**
     * Launches SelectionActivity in folder-selection mode under request 4134. A local source swaps
     * the root to the saved local folder's hierarchy and the destination to 1. Other sources keep
     * the remote root and this fragment's destination.
     */
    private void doSelectDestination(SourceOptions source, FileActionMode action, String selectedPath) {
        Bundle bundle = new Bundle();
        int connectionDestination = mBundle.getInt("destination", 2);
        ArrayList<String> root = Common.getRootArrayList();
        bundle.putString("select_source", source.toString());

        if (source == SourceOptions.LOCAL) {
            root = Utilities.getPathHierarchy(Utils.getLocalFolder(abActivity));
            connectionDestination = 1;
        }

        bundle.putInt("destination", connectionDestination);
        // The picker title is "move" or "copy", or for downloads the last segment of the local
        // root, or "" when that hierarchy is empty.
        if (FileActionMode.MOVE_MODE == action)
            bundle.putString("browse_title", getResources().getString(R.string.move));
        else if (FileActionMode.COPY_MODE == action)
            bundle.putString("browse_title", getResources().getString(R.string.copy));
        else if (FileActionMode.DOWNLOAD_PATH_MODE == action)
            bundle.putString("browse_title", (root.size() > 0) ? root.get(root.size() - 1): "");

        bundle.putStringArrayList("browse_path", root);
        bundle.putString("browse_mode", BrowseMode.SELECT_FOLDER_MODE.name());
        bundle.putString("file_action_mode", action.name());
        bundle.putString("src_path", selectedPath);

        Intent intent = new Intent(abActivity, SelectionActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 4134);
    }

    private void downloadAndShare() {
        try {
            // getPrivateTempPath can throw FileNotFoundException. In that case the stack trace is
            // printed and nothing is downloaded.
            doDownloadOpen(Utils.getPrivateTempPath(), true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void downloadAndOpen() {
        try {
            doDownloadOpen(Utils.getPrivateTempPath(), false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads mDownloadOpenItem into dst under a free file name and, when it finishes, sends it,
     * plays it as audio or opens it for viewing. A download error shows a connection-failed
     * message.
     */
    private void doDownloadOpen(String dst, final boolean isSend) {
        String src = mDownloadOpenItem.getHref();
        // findUsableFilePath keeps an existing local file from being overwritten by the new
        // download.
        dst = Utils.findUsableFilePath(dst + "/" + Utilities.getLastName(src));

        String fileUrl = mConnectionManager.getItemUrl(src);
        NetDownloadItem pair = new NetDownloadItem(
                fileUrl, dst, mDownloadOpenItem.getContentLength(),
                mConnectionManager.getSchemeRegistry(fileUrl));
        DownloadFileManager downloadFileManager = new DownloadFileManager(abActivity, pair, new DownloadFileManager.OnDownload() {
            @Override
            public void finish(String savedFilename) {
                if (isSend) {
                    openSendIntent(savedFilename);
                } else if (Utils.isAudioContent(false, savedFilename)) {
                    if (abActivity instanceof AudioPlay) {
                        ((AudioPlay) abActivity).playAudio(savedFilename);
                    }
                } else {
                    openViewIntent(savedFilename);
                }
            }

            @Override
            public void error() {
                showError(R.string.connection_failed);
            }
        });
        downloadFileManager.downloadFile();

        // The item is cleared right after the download starts. The completion callback only uses
        // savedFilename and isSend, so the field can be reset safely.
        mDownloadOpenItem = null;
        refresh(RefreshMode.BOTH, EnumMode.CACHE_MODE);
    }

    /**
     * Collects the source items whose title equals any destination title. A source item is added
     * once per matching destination, and items with a null title never match. Callers only check
     * whether the result is empty.
     */
    protected List<BaseItem> compareDuplicate(List<? extends BaseItem> currentItems,
                                              List<? extends BaseItem> dstItems) {
        List<BaseItem> result = new ArrayList<>();
        for (BaseItem c : currentItems) {
            for (BaseItem d : dstItems) {
                if (c.getTitle() != null) {
                    if (c.getTitle().equals(d.getTitle())) {
                        result.add(c);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Copies or moves the marked items to dstPath. For list-pane actions it first records flags
     * that tell delayedRefresh which pane changes. Nothing happens without a task service, an
     * empty main pane or no marked items.
     */
    private void doCopyMove(String dstPath, FileActionMode fileAction) {
        if (BackgroundTaskService.getInstance() == null)
            return;

        if (getMainItemCount() == 0)
            return;

        BaseItem[] resItems = getMainMarkedItems();
        if (resItems == null)
            return;

        if (isMoreActionFromList.get()) {
            for (BaseItem it : resItems) {
                // Only the first marked folder is examined. Moving the open folder sets the
                // current-folder flag, while copying or moving into the open folder sets the
                // target flag.
                if (it instanceof CollectionItem) {
                    CollectionItem ci = (CollectionItem) it;

                    if (FileActionMode.MOVE_MODE == fileAction) {
                        if (mCurrentPath.equals(ci.getHref())) {
                            isCurrentFolderFromList.set(true);
                        } else if (mCurrentPath.equals(dstPath)) {
                            isTargetCurrentFolderFromList.set(true);
                        }
                        mListOperation = RemoteFileClickOptions.MOVE;
                        break;
                    } else if (FileActionMode.COPY_MODE == fileAction && mCurrentPath.equals(dstPath)) {
                        isTargetCurrentFolderFromList.set(true);
                        break;
                    }
                }
            }
        }

        BackgroundTaskService.getInstance().clear();
        dstPath = Utilities.convertDirPath(dstPath);

        // With the web API, conflicts are reported back by the server through status 1003.
        // Otherwise the destination is listed here and conflicts are resolved before queuing.
        if (mConnectionManager.isHaveWebApi()) {
            addCopyMoveCommands(resItems, dstPath, Common.OverWriteMode.NONE, fileAction);
        } else {
            doCopyMoveForWebDav(resItems, dstPath, fileAction);
        }

        closeActionMode();
    }

    /**
     * Lists up to the first 1000 entries of dstPath from cache in the background and compares
     * titles with the sources. If listing fails, nothing is queued. Otherwise the commands go out
     * with NONE, or with OVERWRITE or SKIP after the conflict sheet.
     */
    private void doCopyMoveForWebDav(final BaseItem[] resItems, final String dstPath, final FileActionMode fileAction) {
        new AsyncTask<Void, Void, List<ResourceItem>>() {

            @Override
            protected List<ResourceItem> doInBackground(Void... params) {
                List<ResourceItem> dstResItems;
                try {
                    final SharedPreferences settings = abActivity.getSharedPreferences("DSFILE_PREFERENCE", 0);
                    final String sortType = settings.getString("webapi_sort_type", "name");
                    final String sortOrder = settings.getString("webapi_sort_order", "asc");
                    dstResItems =
                            mConnectionManager.listPathItems(CacheFileManager.EnumMode.CACHE_MODE,
                                    dstPath, 0, 1000, sortType, sortOrder).getResourceItems();
                } catch (Exception e) {
                    e.printStackTrace();
                    dstResItems = null;
                }
                return dstResItems;
            }

            @Override
            protected void onPostExecute(List<ResourceItem> dstResItems) {
                if (dstResItems == null) {
                    return;
                }

                List<BaseItem> srcResItems = Arrays.asList(resItems);
                final List<BaseItem> duplicateItems = compareDuplicate(srcResItems, dstResItems);

                if (duplicateItems == null || duplicateItems.size() == 0) {
                    addCopyMoveCommands(resItems, dstPath, Common.OverWriteMode.NONE, fileAction);
                } else {
                    new ConflictActionSheet(abActivity).setTitle(R.string.check_overwrite)
                            .buildActionSheet(new ConflictActionSheet.MenuAction() {
                        @Override
                        public void onOverwrite() {
                            addCopyMoveCommands(resItems, dstPath, Common.OverWriteMode.OVERWRITE, fileAction);
                        }

                        @Override
                        public void onIgnore() {
                            addCopyMoveCommands(resItems, dstPath, Common.OverWriteMode.SKIP, fileAction);
                        }

                        @Override
                        public void onRename() {
                        }

                        @Override
                        public void onCancel() {

                        }
                    }).show();
                }
            }
        }.execute();
    }

    /**
     * Queues one Copy or Move for all sources, then starts the transfer.
     */
    private void addCopyMoveCommands(BaseItem[] resItems, String dstPath,
                                     Common.OverWriteMode overwriteMode, FileActionMode fileAction) {
        List<ResourceItem> resourceItems = new ArrayList<>();
        HashSet<String> hideSet = Common.getFileFilterSet(SourceOptions.REMOTE);
        for (BaseItem res : resItems) {
            ResourceItem item = (ResourceItem) res;
            resourceItems.add(item);
            // For a move, the sources are added to the remote hide set and marked hidable so they
            // disappear before the server finishes. The would-be target href is removed from the
            // set so an item moved back shows again. For example, moving "/a/x" into "/b/" adds
            // "/a/x" and removes "/b/x".
            if (FileActionMode.MOVE_MODE == fileAction) {
                hideSet.add(item.getHref());
                item.setHidable(true);
                hideSet.remove(dstPath + item.getTitle());
            }
        }

        if (FileActionMode.COPY_MODE == fileAction) {
            ArrayList<String> srcs = new ArrayList<>();
            for (ResourceItem res : resourceItems) {
                srcs.add(res.getHref());
            }
            BackgroundTaskService.getInstance().addCommand(createCopyCommand(srcs, dstPath, overwriteMode));
        } else if (FileActionMode.MOVE_MODE == fileAction) {
            // File.getPath drops a trailing separator, so "/a/" compares equal to a parent path of
            // "/a". The flag only matters in two-pane mode.
            mMoveToList.set(isShowTwoPanel && (new File(dstPath).getPath().equals(Utils.getParentFolderPath(mCurrentPath))));
            ArrayList<String> srcs = new ArrayList<>();
            for (ResourceItem res : resourceItems) {
                srcs.add(res.getHref());
            }
            BackgroundTaskService.getInstance().addCommand(createMoveCommand(srcs, dstPath, overwriteMode));
        }

        execTransferCommand();
    }

    public void execCommand() {
        execCommand(mProcessCommandAction);
    }

    public void execTransferCommand() {
        execTransferCommand(mProcessCommandAction);
    }

    /**
     * Shared completion callback for queued commands. It schedules message 1 after 1000 ms, which
     * onPause cancels.
     */
    private final ProcessCommandAction mProcessCommandAction = new ProcessCommandAction() {
        @Override
        public void refresh() {
            sendDelayedMessage(1, 1000L);
        }
    };

    /**
     * Renames one item after validation. mListOperation is set to RENAME even before the dialog
     * appears, and a blank name leaves the dialog open.
     */
    private void doRename(final ResourceItem resourceItem) {
        mListOperation = RemoteFileClickOptions.RENAME;
        final InputDialogFragment fragment;
        if (BackgroundTaskService.getInstance() == null) {
            return;
        }

        final String oriName = resourceItem.getHref();
        fragment = InputDialogFragment.newInstance(Utilities.getLastName(oriName));
        fragment.setOnOKClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String postName = oriName;
                String inputString = fragment.getInputText();
                String src;

                inputString = inputString.replace("\n", "").replace("\r", "").trim();
                if (BackgroundTaskService.getInstance() == null ||
                        inputString.length() <= 0) {
                    return;
                }

                String errMsg = mConnectionManager.isHaveWebApi() ? Common.checkWebApiInvalidChar(inputString,true) : checkInvalidChar(inputString);
                if (!"".equals(errMsg)) {
                    showError(errMsg);
                } else {
                    // Builds the new full path: trailing slash removed, prefix kept up to the last
                    // slash, new name appended. For example, "/a/b/" renamed to "c" gives "/a/c".
                    if (postName.endsWith("/")) {
                        postName = postName.substring(0, postName.length() - 1);
                    }
                    String postNamePrefix = postName.substring(0, postName.lastIndexOf("/") + 1);
                    src = postNamePrefix+ inputString;
                    // A name that already exists among the main pane's items is refused instead of
                    // queued.
                    int index = getMainFragment().getItemIndexById(src);
                    if (index < 0) {
                        // When the renamed folder is the one open in the main pane, its new path
                        // is kept for delayedRefresh to rewrite the history.
                        if (isCurrentFolderFromList.get()) {
                            mRenameCurrentPath = src;
                        }
                        BackgroundTaskService.getInstance().clear();
                        BackgroundTaskService.getInstance().addCommand(createRenameCommand(postName, inputString));
                        execCommand();
                        fragment.dismiss();
                        closeActionMode();
                    } else {
                        showError(R.string.error_rename_same_name);
                    }
                }
            }
        });

        fragment.show(getFragmentManager(), null);
    }

    /**
     * Deletes one item or, when singleItem is null, every marked item after confirmation.
     * mListOperation is set to DELETE even if the user cancels.
     */
    private void doDelete(final ResourceItem singleItem) {
        mListOperation = RemoteFileClickOptions.DELETE;
        new AlertDialog.Builder(abActivity)
        .setTitle(R.string.app_name)
        .setMessage(R.string.delete_select)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (BackgroundTaskService.getInstance() == null) {
                    return;
                }

                if (singleItem != null) {
                    BackgroundTaskService.getInstance().clear();
                    BackgroundTaskService.getInstance().addCommand(createDeleteCommand(singleItem.getHref()));
                } else {
                    if (getMainItemCount() == 0)
                        return;

                    BackgroundTaskService.getInstance().clear();

                    BaseItem[] toDeleteItems = getMainMarkedItems();
                    for (BaseItem baseItem : toDeleteItems) {
                        final ResourceItem res = (ResourceItem) baseItem;
                        BackgroundTaskService.getInstance().addCommand(createDeleteCommand(res.getHref()));
                    }
                }
                execCommand();
                closeActionMode();
            }
        }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Command factories for the copy, move, delete and rename paths.
     */
    protected Command createCopyCommand(ArrayList<String> srcs, String dst, Common.OverWriteMode mode) {
        return new Copy(srcs, dst, mode);
    }

    protected Command createMoveCommand(ArrayList<String> srcs, String dst, Common.OverWriteMode mode) {
        return new Move(srcs, dst, mode);
    }

    protected Command createDeleteCommand(String src) {
        // The web API uses asynchronous deletion. Otherwise the parent folder's cache entry is
        // dropped before a Delete command is created.
        if (mConnectionManager.isHaveWebApi()) {
            return new DeleteAsync(src);
        } else {
            CacheManager.getInstance().removeCache(Utils.getParentFolderPath(src));
            return new Delete(src);
        }
    }

    protected Command createRenameCommand(String src, String dst) {
        return new Rename(src, dst);
    }

    /**
     * Collects the pictures loaded in the main pane for the pager. Every picture gets a large
     * thumbnail URL, and only files above 1 MiB also get a medium zoom thumbnail. For example, a
     * 2,000,000-byte image gets one and a 500,000-byte image gets null.
     */
    protected ArrayList<ImagePagerFragment.PagerImageItem> getImageItems() {
        ArrayList<ImagePagerFragment.PagerImageItem> imageItems = new ArrayList<>();
        for (ResourceItem res : mMainRemoteList.getResourceItems()) {
            String path = res.getHref();
            if (Utilities.isPicture(path)) {
                String pathThumbnail = mConnectionManager.getThumbUrl(path, Common.Thumbnail.THUMB_LARGE);
                String zoomThumbnail = null;
                String name = Utilities.getLastName(path);
                final long size = res.getContentLength();
                if (size > 1024 * 1024) {
                    zoomThumbnail = mConnectionManager.getThumbUrl(path,
                            Common.Thumbnail.THUMB_MEDIUM);
                }

                final Date modified = res.getLastModifiedDate();
                imageItems.add(new ImagePagerFragment.PagerImageItem(path, pathThumbnail, zoomThumbnail, name, size, modified));
            }
        }
        return imageItems;
    }

    @Override
    protected void showImagePagerFragment(String imagePath) {
        final String folderPath = Utils.getParentFolderPath(imagePath);
        replaceFragment(R.id.ResourceList_Main, new LoadingFragment());
        try {
            loadMainContent(folderPath, EnumMode.CACHE_MODE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<ImagePagerFragment.PagerImageItem> imageItems = getImageItems();
        int position = 0;
        for (int i = 0; i < imageItems.size(); i++) {
            if (imagePath.equals(imageItems.get(i).getPath())) {
                position = i;
                break;
            }
        }

        lastRemoteSelection = -1;
        final ImagePagerFragment imagePagerFragment = ImagePagerFragment.newInstance(getContext(), imageItems, position);
        imagePagerFragment.setSwapControl(getSwapControl());
        imagePagerFragment.setOnImageSelectedListener(new ImagePagerFragment.OnImageSelectedListener() {
            @Override
            public void onImageSelected(ImagePagerFragment.PagerImageItem pageImageItem, int position) {
                // The matching title becomes the main pane's selection, so returning to the list
                // scrolls to the image last viewed.
                List<ResourceItem> mainItems = mMainRemoteList.getResourceItems();
                for (int i = 0; i < mainItems.size(); i++) {
                    if (mainItems.get(i).getTitle().equals(pageImageItem.getTitle())) {
                        lastRemoteSelection = i;
                        break;
                    }
                }

                // The shown image becomes the current path and replaces the last history entry,
                // which is what download and share then act on.
                updateCurrentPath(pageImageItem.getPath());
                mImageSize = pageImageItem.getSize();
                mHistoryList.set(mHistoryList.size() - 1, mCurrentPath);
                mHistoryWidget.setHistoryList(mHistoryList);

                if (isShowTwoPanel && getListFragment() != null && getListFragment().getItemAdapter() != null) {
                    List<AdvancedItem> itemList = ((AdvancedItemAdapter) getListFragment().getItemAdapter()).getShowingItems();
                    // The list pane search starts at the pager position and checks the first row
                    // whose id equals the new current path.
                    for (int j = position; j < itemList.size(); j++) {
                        if (mCurrentPath.equals(((BaseItem) itemList.get(j)).getID())) {
                            getListFragment().setItemChecked(j, true);
                            break;
                        }
                    }
                }
            }
        });

        imagePagerFragment.setPagelessLoader(new ImagePagelessLoader() {
            @Override
            public void loadMore() throws Exception {
                loadRemainImages(imagePagerFragment, folderPath);
            }

            @Override
            public boolean isNeedLoadMore() {
                // More pages are requested while fewer entries are loaded than the folder's
                // reported total.
                final int offset = mMainRemoteList.getLoaded();
                final int total = mMainRemoteList.getTotal();
                return (offset < total);
            }
        });
        replaceFragment(R.id.ResourceList_Main, imagePagerFragment);
    }

    /**
     * Fetches the next main-pane page in FORCE_MODE on the thread pool, then gives the pager the
     * full rebuilt image list. A loading toast is shown in single-pane or full-screen mode.
     */
    private void loadRemainImages(final ImagePagerFragment imagePagerFragment, final String folderPath) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    loadMainContent(folderPath, EnumMode.FORCE_MODE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                ArrayList<ImagePagerFragment.PagerImageItem> imageItems = getImageItems();
                imagePagerFragment.setImageItems(imageItems);
                if (!isShowTwoPanel || mIsFullScreen) {
                    Toast.makeText(abActivity, R.string.loading, Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    protected Fragment getWebViewFragment(final String path) {
        WebViewFragment webFragment = new WebViewFragment();
        webFragment.setUrl(mConnectionManager.getItemUrl(path));
        return webFragment;
    }

    /**
     * Opens special content as a new level through itemClickListener. The navigation bundle
     * carries the history with this item appended, the parent title, the browse mode, the item
     * size and the main pane's scroll position.
     */
    private void procSpecialItem(final ResourceItem currentItem) {
        Bundle bundle = new Bundle();
        bundle.putString("browse_title", currentItem.getTitle());
        List<String> nextPathList = new ArrayList(mHistoryList);
        nextPathList.add(currentItem.getHref());
        bundle.putStringArrayList("browse_path",(ArrayList<String>) nextPathList);
        bundle.putString("browse_parent", mTitleText);
        bundle.putString("browse_mode", getBrowseMode().name());
        bundle.putLong("browse_size", currentItem.getContentLength());

        if (getMainFragment() != null) {
            bundle.putInt("browse_position", getMainFragment().getFirstVisiblePosition());
            bundle.putInt("browse_top", getMainFragment().getFirstVisibleTop());
        }
        itemClickListener.onItemClicked(bundle);
    }

    /**
     * Opens a folder as a new level, except that the parent entry goes back. The bundle passes the
     * history with this folder appended, the modes, the folder-creation permission, the
     * destination and src_path, which becomes "" when missing.
     */
    protected void procCollection(final ResourceItem currentItem) {
        if (currentItem instanceof ParentCollectionItem) {
            abActivity.onBackPressed();
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("browse_title", currentItem.getTitle());
        List<String> nextPathList = new ArrayList(mHistoryList);
        nextPathList.add(currentItem.getHref());
        bundle.putStringArrayList("browse_path",(ArrayList<String>) nextPathList);
        bundle.putString("browse_parent", mTitleText);
        bundle.putString("browse_mode", getBrowseMode().name());
        bundle.putString("file_action_mode", mFileActionMode.name());
        bundle.putBoolean("allow_create_folder", allowCreateFolder);

        // Leaving the "/" root, the chosen share's download permission becomes the gate passed
        // down to deeper levels.
        if ((getHistoryDeep() == 1) && mHistoryList.get(0).equals("/")) {
            mAllowDownload = currentItem.allowShareDownload();
        }
        bundle.putBoolean("allow_download", mAllowDownload);
        bundle.putInt("destination", mBundle.getInt("destination", 2));
        String src_path = getArguments().getString("src_path");
        src_path = (src_path == null) ? "" : src_path;
        bundle.putString("src_path", src_path);
        if (getMainFragment() != null) {
            bundle.putInt("browse_position", getMainFragment().getFirstVisiblePosition());
            bundle.putInt("browse_top", getMainFragment().getFirstVisibleTop());
        }
        itemClickListener.onItemClicked(bundle);
    }

    /**
     * Returns null when getMainMarkedItems returns null or more than one item; otherwise its first
     * element.
     */
    private ResourceItem getMainOnlySelectedItem() {
        BaseItem[] selectedItems = getMainMarkedItems();
        if (selectedItems == null || selectedItems.length > 1) {
            return null;
        }

        return (ResourceItem) selectedItems[0];
    }

    /**
     * Sends the item's share link, then closes the action mode.
     */
    private void mailLink(ResourceItem item) {
        String itemPath = item.getHref();
        mailLink(itemPath);

        closeActionMode();
    }

    /**
     * The cast expects the non-web-API manager; callers only take this path when isHaveWebApi is
     * false. "[__COMMENT__]" in the email template is replaced by the item's share URL.
     */
    private void mailLink(String path) {
        WebDavConnectionManager connectionManager = (WebDavConnectionManager) mConnectionManager;
        String href = connectionManager.getItemShareUrl(path);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        String emailContent = getString(R.string.email_link_context);
        emailContent = emailContent.replace("[__COMMENT__]", href);

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_title));
        sendIntent.putExtra(Intent.EXTRA_TEXT, emailContent);

        startActivityWithChooser(sendIntent, getString(R.string.sharing_share));
    }

    /**
     * Opens a remote file by URL without downloading it. Pictures get a thumbnail parameter, and
     * when no MIME type is known or no default-category activity matches, the user picks a type
     * through Common.selectMimeType.
     */
    public void openRemoteIntent(Context context, String src) {
        String url = mConnectionManager.getItemUrl(src);
        if (Utilities.isPicture(src)) {
            String param = "thumbnail=";
            // The parameter joins with "&" when the URL already has a query and with "?"
            // otherwise. For example, ".../f.jpg?x=1" becomes ".../f.jpg?x=1&thumbnail=" followed
            // by the current thumbnail value.
            if (url.contains("?")) {
                param = "&" + param;
            } else {
                param = "?" + param;
            }
            param = param + String.valueOf(Common.gThumbnail.getValue());
            url += param;
        }
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        String mimeString = MimeTypeMap.getSingleton(context).getMIMETypeByFileName(src);
        if (mimeString != null) {
            intent.setDataAndType(uri, mimeString);
            PackageManager pm = context.getPackageManager();
            int queryFlags = PackageManager.MATCH_DEFAULT_ONLY;
            List<ResolveInfo> list = pm.queryIntentActivities(intent, queryFlags);
            // Check if any activities are available, else ask the user what to use
            if (list.size() > 0) {
                context.startActivity(intent);
                return;
            }
        }
        Common.selectMimeType(context, uri);
    }
    
    private void openSendIntent(String filePath) {
        Context context = abActivity;
        Uri uri = FileProvider.getUriForFile(context, "com.zalvono.dsfile.fileprovider", new File(filePath));
        String mimeType = MimeTypeMap.getSingleton(context).getMIMETypeByFileName(filePath);
        if (mimeType == null) {
            mimeType = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager pm = context.getPackageManager();
        int queryFlags = PackageManager.MATCH_DEFAULT_ONLY;
        List<ResolveInfo> list = pm.queryIntentActivities(intent, queryFlags);
        // Fall back to any type if no activity handles this one
        if (list.size() <= 0) {
            intent.setType("*/*");
        }
        context.startActivity(intent);
    }

    /**
     * Opens a downloaded file for viewing. A writable file is exposed through FileProvider, and
     * any other through its DocumentFile URI. An unknown MIME type, or no matching activity, falls
     * back to Common.selectMimeType.
     */
    private void openViewIntent(final String filePath) {
        Context context = abActivity;
        File targetFile = new File(filePath);
        Uri uri;
        if (FileUtils.isWritable(targetFile)) {
            uri = FileProvider.getUriForFile(context, "com.zalvono.dsfile.fileprovider", new File(filePath));

        } else {
            uri = FileUtils.getDocumentFile(context, targetFile, false, true).getUri();
        }

        String mimeType = MimeTypeMap.getSingleton(context).getMIMETypeByFileName(filePath);
        if (mimeType == null) {
            Common.selectMimeType(context, uri);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager pm = context.getPackageManager();
        int queryFlags = PackageManager.MATCH_DEFAULT_ONLY;
        List<ResolveInfo> list = pm.queryIntentActivities(intent, queryFlags);
        // Check if any activities are available, else ask the user what to use
        if (list.size() > 0) {
            context.startActivity(intent);
        } else {
            Common.selectMimeType(context, uri);
        }
    }

    private Intent getOpenIntent(Context context, String href) {
        String url = mConnectionManager.getItemUrl(href);
        if (Utilities.isPicture(href) && (!mConnectionManager.isHaveWebApi())) {
            String param = "thumbnail=";
            if (url.contains("?")) {
                param = "&" + param;
            } else {
                param = "?" + param;
            }
            param = param + String.valueOf(Common.gThumbnail.getValue());
            url += param;
        }
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String mimeType = MimeTypeMap.getSingleton(context).getMIMETypeByFileName(href);
        mimeType = (mimeType == null) ? "*/*" : mimeType;
        intent.setDataAndType(uri, mimeType);

        PackageManager pm = context.getPackageManager();
        int queryFlags = PackageManager.MATCH_DEFAULT_ONLY;
        List<ResolveInfo> list = pm.queryIntentActivities(intent, queryFlags);

        // Fall back to any type if no activity handles this one
        if (list.size() <= 0) {
            intent.setDataAndType(uri, "*/*");
        }
        return intent;
    }

    /**
     * Streams a video from its URL. Sibling files in the main pane whose names without extension
     * begin with the video's and whose extension is a known subtitle type are attached. Their
     * names and URIs go into the parallel "subs.name" and "subs" extras.
     */
    private void openVideoFile(ResourceItem itemFocus) {
        Context context = abActivity;
        String href = itemFocus.getHref();
        String url = mConnectionManager.getItemUrl(href);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        String fileName = itemFocus.getTitle();
        List<ResourceItem> resourceItems;
        if (getMainFragment() == null) {
            resourceItems = new ArrayList<>();
        } else {
            resourceItems = (List<ResourceItem>) getMainFragment().getListItems();
        }

        List<String> subs = new ArrayList<>();
        List<Uri> subsUris = new ArrayList<>();

        for (ResourceItem subItem: resourceItems) {
            // Folders and the video itself are skipped before the name and extension tests.
            if ((subItem instanceof FileItem) == false) {
                continue;
            }

            String subFileName = subItem.getTitle();
            if (TextUtils.equals(subFileName, fileName)) {
                continue;
            }

            String nameWithoutExt = Utils.getNameWithoutExt(subFileName);
            String currentFileNameNoExt = Utils.getNameWithoutExt(fileName);
            if (!nameWithoutExt.startsWith(currentFileNameNoExt)) {
                continue;
            }

            String ext = Utils.getExt(subFileName);
            if (!isSuppourtSubType(ext)) {
                continue;
            }

            subs.add(subFileName);
            subsUris.add(Uri.parse(mConnectionManager.getItemUrl(subItem.getHref())));
        }

        if (subs.size() > 0) {
            intent.putExtra("subs.name", subs.toArray(new String[subs.size()]));
            intent.putExtra("subs", subsUris.toArray(new Uri[subsUris.size()]));
        }

        String mimeString = MimeTypeMap.getSingleton(context).getMIMETypeByFileName(href);
        // Without a MIME type the user chooses one through Common.selectMimeType, and the subtitle
        // extras built above are not passed on.
        if (mimeString == null) {
            Common.selectMimeType(context, uri);
            return;
        }
        intent.setDataAndType(uri, mimeString);

        PackageManager pm = context.getPackageManager();
        int queryFlags = PackageManager.MATCH_DEFAULT_ONLY;
        List<ResolveInfo> list = pm.queryIntentActivities(intent, queryFlags);
        // Check if any activities are available, else ask the user what to use
        if (list.size() > 0) {
            context.startActivity(intent);
        } else {
            Common.selectMimeType(context, uri);
        }
    }

    /**
     * Accepts srt, ass, ssa, smi and sami, ignoring case.
     */
    private boolean isSuppourtSubType(String ext) {
        final String[] s = { "srt", "ass", "ssa", "smi", "sami" };
        for (String n : s) {
            if (n.equalsIgnoreCase(ext))
                return true;
        }

        return false;
    }

    /**
     * Streaming videos open with subtitles through openVideoFile, and anything else goes to
     * openRemoteIntent.
     */
    private void openRemoteFile(ResourceItem resourceItem) {
        String src = resourceItem.getHref();
        if (Utils.isStreamingVideo(abActivity, src)) {
            openVideoFile(resourceItem);
        } else {
            openRemoteIntent(abActivity, resourceItem.getHref());
        }
    }

    /**
     * Requests a pinned home-screen shortcut with an icon chosen from the file name, the last path
     * segment as label, and the intent from getOpenIntent, then closes the action mode.
     */
    private void addShortcut(ResourceItem resourceItem) {
        FragmentActivity fragmentActivity = getActivity();
        int resId = FileInfoHelper.getInstance().getIconResIdByFileName(resourceItem.getHref());
        Intent openIntent = getOpenIntent(abActivity, resourceItem.getHref());
        ShortcutInfoCompat shortcutInfo = new ShortcutInfoCompat.Builder(fragmentActivity, "shortcut")
                .setIcon(IconCompat.createWithResource(fragmentActivity, resId))
                .setShortLabel(Utilities.getLastName(resourceItem.getHref()))
                .setIntent(openIntent)
                .build();
        ShortcutManagerCompat.requestPinShortcut(fragmentActivity, shortcutInfo, null);

        closeActionMode();
    }
    
    /**
     * Creates a folder through the PB instance on a worker thread, behind a cancelable progress
     * dialog. Success triggers the delayed refresh. A failure shows the server error titled with
     * the decoded last segment of the failing URL, or the app name, and its OK button refreshes as
     * well.
     */
    private void mkDirForPB(final String path, final String folderNewName) {
        if (!AbsConnectionManager.getPBInstance().isLogin()) {
            return;
        }

        ProgressDialog pd = null;
        // A NullPointerException while building the dialog, for example when no activity is
        // attached, leaves pd null and the work starts anyway.
        try {
            if (abActivity == null) {
                abActivity = (AppCompatActivity)getActivity();
            }
            pd = new ProgressDialog(abActivity);
            pd.setMessage(getResources().getString(R.string.processing));
        } catch (NullPointerException e) {
        }

        AbstractThreadWork work = new AbstractThreadWork() {
            WebIOException exception = null;

            @Override
            public void onWorking() {
                try {
                    AbsConnectionManager.getPBInstance().makeDir(path, folderNewName);
                } catch (WebIOException e) {
                    exception = e;
                } catch (IOException e) {
                    exception = new WebIOException(e);
                }
            }

            @Override
            public void onComplete() {
                if (exception == null) {
                    mProcessCommandAction.refresh();
                    return;
                }

                String title = Uri.decode(exception.getUrl());
                if (!TextUtils.isEmpty(title)) {
                    title = Utilities.getLastName(title);
                } else {
                    title = getResources().getString(R.string.app_name);
                }
                String content = exception.getErrorString();

                new AlertDialog.Builder(abActivity)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mProcessCommandAction.refresh();
                    }
                }).show();
            }
        };

        // Cancelling the progress dialog ends the worker thread.
        work.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                work.endThread();
            }
        });
        work.setProgressDialog(pd);
        work.startWork();
    }

    @TargetApi(19)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((data == null) || !isFragmentVisible)
            return;

        final Bundle bundle = data.getExtras();
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == 4137) {
                Uri treeUri = data.getData();
                // Persisting read and write access to the granted tree keeps the download
                // destination usable after restarts, and then the pending download continues.
                abActivity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                downloadOrOpen();
            } else if (requestCode == 4134) {
                FileActionMode fileAction = FileActionMode.valueOf(bundle.getString("file_action_mode"));
                mSelectedDstPath = bundle.getString("browse_path", "");
                if (FileActionMode.COPY_MODE == fileAction || FileActionMode.MOVE_MODE == fileAction) {
                    doCopyMove(mSelectedDstPath, fileAction);
                } else if (FileActionMode.DOWNLOAD_PATH_MODE == fileAction) {
                    File dstFile = new File(mSelectedDstPath);
                    // A local destination that needs a granted tree first asks for it under 4137.
                    // The download resumes when that result arrives.
                    if (FileUtils.isNeedGrantPermission(abActivity, dstFile)) {
                        showGrantPermissionDialog(4137, dstFile);
                    } else {
                        downloadOrOpen();
                    }
                }
            } else if (requestCode == 4136) {
                refresh(RefreshMode.BOTH, EnumMode.CACHE_MODE);
                BrowseMode browseMode = BrowseMode.valueOf(bundle.getString("browse_mode"));
                if (BrowseMode.SELECT_FILES_MODE == browseMode) {
                    List<SelectedItem> selectedItems = new ArrayList<>();
                    String[] paths = bundle.getStringArray("upload_file_path");
                    long[] sizes = bundle.getLongArray("upload_file_size");
                    // upload_file_path and upload_file_size are parallel arrays, so index i of
                    // each describes one file.
                    for (int i = 0; i < paths.length; i++) {
                        selectedItems.add(new SelectedItem(paths[i], sizes[i]));
                    }

                    String folderPath = bundle.getString("upload_folder_path");
                    Utils.setLastFolder(abActivity, folderPath);
                    // The selected files are uploaded into the folder open in the main pane, and
                    // completion uses the shared refresh callback.
                    uploadSelect(selectedItems, mCurrentPath, mProcessCommandAction);
                }
            }
        }
    }

    /**
     * Remembers the chosen local folder. A pending single file is downloaded there and opened;
     * otherwise the marked selection is downloaded in the background.
     */
    private void downloadOrOpen() {
        Utils.setLocalFolder(abActivity, mSelectedDstPath);
        if (mDownloadOpenItem == null) {
            doDownloadBackground(mSelectedDstPath);
        } else {
            doDownloadOpen(mSelectedDstPath, false);
        }
    }

    @Override
    protected List<? extends BaseItem> loadMainContent(String path, final EnumMode mode) throws Exception {
        final SharedPreferences settings = abActivity.getSharedPreferences("DSFILE_PREFERENCE", 0);
        final String sortType = settings.getString("webapi_sort_type", "name");
        final String sortOrder = settings.getString("webapi_sort_order", "asc");
        RemoteList newList = mConnectionManager.listPathItems(mode, path, mMainRemoteList.getLoaded(), 1000, sortType, sortOrder);
        final int listOffset = newList.getOffset();
        if (listOffset == 0 || listOffset > mMainRemoteList.getOffset()) {
            mMainRemoteList.addNewList(newList);
        }
        return mMainRemoteList.getResourceItems();
    }

    @Override
    protected List<? extends BaseItem> loadListContent(String path, final EnumMode mode) throws Exception {
        final SharedPreferences settings = abActivity.getSharedPreferences("DSFILE_PREFERENCE", 0);
        final String sortType = settings.getString("webapi_sort_type", "name");
        final String sortOrder = settings.getString("webapi_sort_order", "asc");
        RemoteList newList = mConnectionManager.listPathItems(mode, path, mListRemoteList.getLoaded(), 1000, sortType, sortOrder);
        final int listOffset = newList.getOffset();
        if (listOffset == 0 || listOffset > mListRemoteList.getOffset()) {
            mListRemoteList.addNewList(newList);
        }
        return mListRemoteList.getResourceItems();
    }

    @Override
    protected void onLoadMainContentSucceed(String path, List<? extends BaseItem> items) {
        // New item instances are made for the adapter so row state set on it is not set on the
        // objects held by mMainRemoteList.
        List<ResourceItem> resourceItems = createNewResourceItems(items);
        ContentListFragment.ViewMode viewMode;
        final boolean isActionMode = (mActionModeEdit != null);
        final boolean isPB = mBundle.getInt("destination", 2) == 4;
        AdvancedItemAdapter adapter = new AdvancedItemAdapter(abActivity, resourceItems, isPB);
        if (getBrowseMode() == BrowseMode.BROWSE) {
            adapter.setMenuButtonVisible(true);
            viewMode = mainViewMode;
        } else {
            adapter.setMenuButtonVisible(false);
            viewMode = ContentListFragment.ViewMode.LIST;
        }

        final AdvancedContentListFragment content = new AdvancedContentListFragment();
        content.setItemAdapter(adapter);
        content.setCheckable(false);
        content.setEditMode(isActionMode);
        content.setViewMode(viewMode);

        content.setOnFragmentViewCreated(new ContentListFragment.OnFragmentViewCreated() {
            @Override
            public void action() {
                refreshMenu();

                int position = mBundle.getInt("browse_position", 0);
                int top = mBundle.getInt("browse_top", 0);

                // A selection made in the image pager wins over the saved scroll position and is
                // placed at the top.
                if (lastRemoteSelection != -1) {
                    position = lastRemoteSelection;
                    top = 0;
                }
                content.setSelectionFromTop(position, top);

                if (BrowseMode.BROWSE != getBrowseMode()) {
                    content.setSwipeRefreshEnable(false);
                } else {
                    content.setRefreshCallback(() -> refreshContent());
                }
            }
        });

        content.setPagelessLoader(new PagelessLoader() {
            @Override
            public List<? extends BaseItem> loadMore() throws Exception {
                List<? extends BaseItem> items = loadMainContent(mCurrentPath, EnumMode.FORCE_MODE);
                List<ResourceItem> newItems = createNewResourceItems(items);
                return newItems;
            }

            @Override
            public boolean isNeedLoadMore() {
                final int offset = mMainRemoteList.getLoaded();
                final int total = mMainRemoteList.getTotal();
                return (offset < total);
            }
        });

        bindMainItemClickAction(content);
        replaceFragment(R.id.ResourceList_Main, (ContentListFragment) content);

        if (isActionMode && !adapter.hasNonHideableItem()) {
            mActionModeEdit.finish();
        }
    }

    /**
     * Re-creates each item with its type's copy constructor. ParentCollectionItem is tested before
     * CollectionItem so it keeps its own type if it is also a CollectionItem, and items of any
     * other type are dropped.
     */
    private List<ResourceItem> createNewResourceItems(List<? extends BaseItem> items) {
        List<ResourceItem> resourceItems = new ArrayList<>();

        for (final BaseItem item: items) {
            if (item instanceof FileItem) {
                resourceItems.add(new FileItem((FileItem) item));
            } else if (item instanceof ParentCollectionItem) {
                resourceItems.add(new ParentCollectionItem((ParentCollectionItem) item));
            } else if (item instanceof CollectionItem) {
                resourceItems.add(new CollectionItem((CollectionItem) item));
            }
        }

        return resourceItems;
    }

    @Override
    protected void onLoadListContentSucceed(String path, List<? extends BaseItem> items) {
        List<ResourceItem> resourceItems = createNewResourceItems(items);
        final FileFilter filenameFilter = (isSpecialContent()) ? getFileFilterByFilename(mCurrentPath) : null;
        HashSet<String> hideSet = Common.getFileFilterSet(SourceOptions.REMOTE);
        for (ResourceItem res : resourceItems) {
            if ((!isSpecialContent()) && (res instanceof FileItem)) {
                res.setHidable(true);
            }

            if (hideSet.contains(res.getHref())) {
                res.setHidable(true);
            }

            if (filenameFilter != null) {
                // The filter overrides the earlier flags. For example, a matching file becomes
                // visible and any folder becomes hidden.
                res.setHidable(!((res instanceof FileItem) && filenameFilter.filter(res.getHref())));
            }
        }

        if (BrowseMode.SELECT_FOLDER_MODE == getBrowseMode()) {
            ResourceItem parentItem = ResourceItemFactory.getParentFromPath(path);
            if (parentItem != null) {
                parentItem.setTitle(getString(R.string.back_to_top));
                resourceItems.add(0, parentItem);
            }
        }

        mListLayoutAdapter = new AdvancedItemAdapter(abActivity, resourceItems);
        mListLayoutAdapter.setMenuButtonVisible(false);
        int position = mListLayoutAdapter.getPositionById(mCurrentPath);
        mListLayoutAdapter.setSelection(position);

        final AdvancedContentListFragment content = new AdvancedContentListFragment();
        content.setItemAdapter(mListLayoutAdapter);
        if (getBrowseMode() == BrowseMode.BROWSE) {
            mListLayoutAdapter.setMenuButtonVisible(true);
        }

        // USB markers apply to top-level rows except on the favorites root, the same rule
        // doGetUSBList uses.
        if (isFirstFolder(true) && !mHistoryList.get(0).equals("[__FAVORITE__]")) {
            mListLayoutAdapter.setItemUSB();
        }

        // setCheckable and the click wiring are applied after the fragment has been handed to
        // replaceFragment.
        replaceFragment(R.id.ResourceList_List, (ContentListFragment)content);
        content.setCheckable(true);
        bindListItemClickAction(content);

        content.setOnFragmentViewCreated(new ContentListFragment.OnFragmentViewCreated() {
            @Override
            public void action() {
                if (1 < mHistoryList.size()) {
                    String selectedItem = mHistoryList.get(mHistoryList.size() - 1);
                    content.setItemCheckedById(selectedItem, true);
                }

                int position = content.getItemAdapter().getPositionById(mCurrentPath);
                content.setSelectionFromTop(position, 0);

                content.setSwipeRefreshEnable(false);
            }
        });

        content.setPagelessLoader(new PagelessLoader() {
            @Override
            public List<? extends BaseItem> loadMore() throws Exception {
                if (getContentFragment() instanceof ImagePagerFragment) {
                    ((ImagePagerFragment) getContentFragment()).loadMore();
                }

                // The list pane pages through the parent of the open folder, the second-last
                // history entry, or the current path when there is only one entry.
                String loadPath = mCurrentPath;
                int size = mHistoryList.size();
                if (1 < size) {
                    loadPath = mHistoryList.get(size - 2);
                }

                List<? extends BaseItem> items = loadListContent(loadPath, EnumMode.FORCE_MODE);
                List<ResourceItem> newItems = createNewResourceItems(items);

                return newItems;
            }

            @Override
            public boolean isNeedLoadMore() {
                final int offset = mListRemoteList.getLoaded();
                final int total = mListRemoteList.getTotal();
                return (offset < total);
            }
        });
    }

    /**
     * Items of the add dialog. Their declaration order is the order of the dialog rows, and doAdd
     * maps a row index back through values().
     */
    public enum MenuAddOptions {
        NEW_FOLDER(R.string.new_folder),
        UPLOAD_FILE(R.string.upload_file);

        private final int id;
        MenuAddOptions(int aId) {
            id = aId;
        }

        public int getId() {
            return id;
        }

        public static CharSequence[] getArray(Context context) {
            CharSequence[] list = new CharSequence[MenuAddOptions.values().length];
            int i = 0;
            for (MenuAddOptions op : MenuAddOptions.values()) {
               list[i++] = context.getText(op.getId());
            }
            return list;
        }
    }

    /**
     * Actions offered in option sheets, each with its label resource. The static helpers build the
     * ordered lists that getOptions combines.
     */
    public enum RemoteFileClickOptions implements AbsResourceFragment.FileClickOptions {
        PROPERTY(R.string.properties),
        ADD_FAVORITE(R.string.add_favorite),
        REMOVE(R.string.fav_remove),
        DOWNLOAD(R.string.download),
        SHARE_COPY(R.string.sharing_share),
        SHARE(R.string.sharing_shared_link),
        MOVE(R.string.move),
        OPEN(R.string.open),
        PIN(R.string.pin),
        SHORTCUT(R.string.homescreen_shortcut),
        COMPRESS(R.string.archive_add),
        EXTRACT(R.string.archive_extract),
        EJECT(R.string.eject),
        COPY(R.string.copy),
        RENAME(R.string.rename),
        DELETE(R.string.delete);

        private final int id;
        RemoteFileClickOptions(int resId) {
            id = resId;
        }

        @Override
        public int getId() {
            return id;
        }

        /**
         * File actions. For example, with allowDownload false only COPY, MOVE, DELETE and RENAME
         * remain, and with true OPEN, DOWNLOAD and PIN come first.
         */
        public static List<RemoteFileClickOptions> getBasicFileActions(boolean allowDownload) {
            List<RemoteFileClickOptions> options = new LinkedList<>();
            if (allowDownload) {
                options.add(RemoteFileClickOptions.OPEN);
            }
            if (allowDownload) {
                options.add(RemoteFileClickOptions.DOWNLOAD);
                options.add(RemoteFileClickOptions.PIN);
            }
            options.add(RemoteFileClickOptions.COPY);
            options.add(RemoteFileClickOptions.MOVE);
            options.add(RemoteFileClickOptions.DELETE);
            options.add(RemoteFileClickOptions.RENAME);

            return options;
        }

        /**
         * Folder actions. DOWNLOAD comes first only when downloads are allowed.
         */
        public static List<RemoteFileClickOptions> getBasicFolderActions(boolean allowDownload) {
            List<RemoteFileClickOptions> options = new LinkedList<>();
            if (allowDownload) {
                options.add(RemoteFileClickOptions.DOWNLOAD);
            }
            options.add(RemoteFileClickOptions.COPY);
            options.add(RemoteFileClickOptions.MOVE);
            options.add(RemoteFileClickOptions.DELETE);
            options.add(RemoteFileClickOptions.RENAME);

            return options;
        }

        /**
         * Top-level folders only get DOWNLOAD, whatever the download permission.
         */
        public static List<RemoteFileClickOptions> getFirstLevelFolderActions() {
            List<RemoteFileClickOptions> options = new LinkedList<>();
            options.add(RemoteFileClickOptions.DOWNLOAD);

            return options;
        }
    }
}
