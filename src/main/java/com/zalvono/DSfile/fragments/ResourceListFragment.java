/*
 * Browses remote folders, with or without the web API, in a main panel and, in two-panel layouts,
 * a list panel that shows the level above. Taps, per-item action sheets and multi-select toolbar
 * actions become commands queued on BackgroundTaskService. Each panel pages its items into its own
 * RemoteList through loadContentInternal, and every successful load rebuilds an
 * AdvancedContentListFragment and binds its click handlers. Operations leave shared flags
 * (isMoreActionFromList, isCurrentFolderFromList, isTargetCurrentFolderFromList, mIsMoveToList,
 * mListOperation) that delayedRefresh reads and clears to pick which panel to reload once
 * mRemoteStatusListener, registered from onResume to onPause, schedules CMD_REFRESH. Destination
 * and upload choices round-trip through SelectionActivity into onActivityResult, and web-API
 * folder downloads are first sized by server tasks polled on a background handler thread.
 */
package com.zalvono.DSfile.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.AudioPlay;
import com.zalvono.DSfile.BackgroundTaskService;
import com.zalvono.DSfile.CacheManager;
import com.zalvono.DSfile.DownloadManager;
import com.zalvono.DSfile.PagelessLoader;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.RemoteList;
import com.zalvono.DSfile.WebApiConnectionManager;
import com.zalvono.DSfile.WebApiErrorCode;
import com.zalvono.DSfile.WebDavConnectionManager;
import com.zalvono.DSfile.WebIOException;
import com.zalvono.DSfile.activities.SearchActivity;
import com.zalvono.DSfile.activities.SelectionActivity;
import com.zalvono.DSfile.adapters.AdvancedItemAdapter;
import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.AbsResourceFragment;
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
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.item.resource.CollectionItem;
import com.zalvono.DSfile.item.resource.FileItem;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.item.resource.WebDavResourceItemComparator;
import com.zalvono.DSfile.models.PinFileModel;
import com.zalvono.DSfile.promotion.Promotion;
import com.zalvono.DSfile.util.Common;
import com.zalvono.DSfile.util.FileUtil;
import com.zalvono.DSfile.util.PreferenceHelper;
import com.zalvono.DSfile.util.UDCHelper;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.util.data.FileSortOrder;
import com.zalvono.DSfile.util.data.LocalFileSortType;
import com.zalvono.DSfile.util.data.OverWriteMode;
import com.zalvono.DSfile.util.data.RemoteFileSortType;
import com.zalvono.DSfile.util.data.Thumbnail;
import com.zalvono.DSfile.vos.DirSizeStatusVo;
import com.zalvono.DSfile.vos.WormVo;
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
import com.zalvono.sylibx.sydownloadmanager.models.DownloadData;
import com.zalvono.sylibx.synofile.SAFUtils;
import com.zalvono.sylibx.synofile.SynoFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class ResourceListFragment extends AbsResourceFragment {
    private static final String LOG_TAG = "ResourceListFragment";
    /**
     * Static, final and null; sortContent is the only reader.
     */
    private static final FileSortOrder mSortOrder = null;
    private static final String SCHEME_CONTENT = "content";

    /**
     * Sort type last applied by sortContent; it starts null, so the first call always differs from
     * the stored preference.
     */
    private LocalFileSortType mFileSortType = null;
    /**
     * Remote file waiting to be downloaded and then opened or shared. doDownloadOpen reads it and
     * clears it once the download starts. downloadOrOpen treats null as a request to download the
     * pending or marked items in the background instead.
     */
    private ResourceItem mDownloadOpenItem = null;
    /**
     * Whether the current share allows downloads. It is read from the arguments at view creation
     * and replaced in processCollection when a top-level share is entered. The open, download,
     * pin, share-copy and shortcut paths check it and show a privilege error when it is false.
     */
    private boolean mAllowDownload = true;
    protected AbsConnectionManager mConnectionManager;
    /**
     * Size in bytes of the image selected in the pager, set by the pager's selection listener and
     * passed to the Get command when downloading from the pager view.
     */
    protected long mImageSize = 0;
    protected AdvancedItemAdapter mListLayoutAdapter = null;
    /**
     * Paging accumulator for the main panel. refreshMain replaces it with an empty list so the
     * next load starts again, and loadMainContent appends pages to it.
     */
    protected RemoteList mMainRemoteList;
    /**
     * Paging accumulator for the list panel, kept apart from the main one so the two panels page
     * independently.
     */
    protected RemoteList mListRemoteList;
    /**
     * Commands that doDownloadBackground builds for the selected items; applyCommands queues them
     * before mSubCommandList.
     */
    private ArrayList<Command> mCommandList = new ArrayList<>();
    /**
     * ListDir commands for web-API folders. Polling rebuilds this list on every round, so repeated
     * rounds do not pile up duplicates.
     */
    private ArrayList<Command> mSubCommandList = new ArrayList<>();
    /**
     * Maps each remote folder href chosen for download to its local target path; polling reads it
     * when building the ListDir commands.
     */
    private Map<String,String> mTargetPaths;
    /**
     * Maps a folder href to the id of the server-side directory-size task that CalcDirSizeTask
     * started for it. A folder whose task could not be started has no entry.
     */
    private Map<String,String> mDirSizeTaskIds;
    /**
     * Maps a folder href to its file count once its size task reports finished. Having a key marks
     * the folder as done, so later rounds skip its status query.
     */
    private Map<String, Integer> mDirFiles;
    /**
     * Number of plain files in the current download selection. It is counted only on the web-API
     * path and is added to the folder counts before the ALERT_COUNT check.
     */
    private int mTotalFileCount = 0;
    private static final String DUPLICATE = "duplicate";

    /**
     * Spinner shown by CalcDirSizeTask; polling dismisses it on the UI thread when it finishes or
     * finds no tasks.
     */
    private ProgressDialog mLoadingDialog = null;
    /**
     * Destination path returned by SelectionActivity. downloadOrOpen reuses it after a permission
     * or document-tree round trip.
     */
    private String mSelectedDstPath;
    /**
     * Operation last started from the list panel. delayedRefresh reads it to choose between
     * reloading, switching the path or going back, and then resets it to OPEN.
     */
    private RemoteFileClickOptions mListOperation = RemoteFileClickOptions.OPEN;
    /**
     * Add dialog shown by doAdd; it is kept so inputDirName can dismiss it once a folder name is
     * accepted.
     */
    private AlertDialog mPopup;
    /**
     * Runs on the CheckFileCount looper created in onCreate. Any message it receives triggers
     * pollingDirSizeStatus, so the blocking status queries stay off the UI thread.
     */
    private Handler mPollingHandler;

    /**
     * Actions offered for a remote item; each constant carries the string resource used as its
     * label. The static helpers build the base option lists that getOptions extends.
     */
    public enum RemoteFileClickOptions implements FileClickOptions {
        ADD_FAVORITE(R.string.add_favorite),
        COMPRESS(R.string.archive_add),
        COPY(R.string.copy),
        DELETE(R.string.delete),
        DOWNLOAD(R.string.download),
        EJECT(R.string.eject),
        EXTRACT(R.string.archive_extract),
        MOVE(R.string.move),
        OPEN(R.string.open),
        PIN(R.string.pin),
        PROPERTY(R.string.properties),
        REMOVE(R.string.fav_remove),
        RENAME(R.string.rename),
        SHARE(R.string.sharing_shared_link),
        SHARE_COPY(R.string.sharing_share),
        SHORTCUT(R.string.homescreen_shortcut);

        /**
         * Copy, move, delete and rename: the actions that change the item on the server.
         * getBasicFileActions narrows this set for write-once files.
         */
        private static final List<RemoteFileClickOptions> SECONDARY_ACTION_LIST = Arrays.asList(
                RemoteFileClickOptions.COPY,
                RemoteFileClickOptions.MOVE,
                RemoteFileClickOptions.DELETE,
                RemoteFileClickOptions.RENAME);
        private final int id;

        RemoteFileClickOptions(final int id) {
            this.id = id;
        }

        @Override
        public int getId() {
            return this.id;
        }

        /**
         * Open, download and pin are added only when downloads are allowed; the modifying actions
         * follow, filtered by the write-once state. Example: a locked file with downloads allowed
         * gives OPEN, DOWNLOAD, PIN, COPY. An expired file also gets DELETE, and an unlocked file
         * gets all four modifying actions. A null item gets the full modifying set.
         */
        public static List<RemoteFileClickOptions> getBasicFileActions(boolean allowDownload, FileItem item) {
            List<RemoteFileClickOptions> options = new ArrayList<>();
            if (allowDownload) {
                options.addAll(Arrays.asList(OPEN, DOWNLOAD, PIN));
            }

            if (item == null) {
                options.addAll(SECONDARY_ACTION_LIST);
                return options;
            }

            // Locked states allow copying only. Expired states also allow deletion, but never move
            // or rename.
            switch (item.getWormState()) {
                case IMMUTABLE_LOCKED:
                case APPENDABLE_LOCKED:
                case WEAK_IMMUTABLE_LOCKED:
                case WEAK_APPENDABLE_LOCKED:
                    options.add(COPY);
                    break;
                case IMMUTABLE_EXPIRED:
                case APPENDABLE_EXPIRED:
                    options.addAll(Arrays.asList(COPY, DELETE));
                    break;
                default:
                    options.addAll(SECONDARY_ACTION_LIST);
                    break;
            }

            return options;
        }

        /**
         * DOWNLOAD comes first when allowed, followed by the four modifying actions in list order.
         */
        public static List<RemoteFileClickOptions> getBasicFolderActions(final boolean allowDownload) {
            List<RemoteFileClickOptions> items = new LinkedList<>();
            if (allowDownload) {
                items.add(DOWNLOAD);
            }
            items.addAll(SECONDARY_ACTION_LIST);

            return items;
        }

        /**
         * Top-level entries offer only DOWNLOAD here; getOptions may add favorite before it and
         * eject after it.
         */
        public static List<RemoteFileClickOptions> getFirstLevelFolderActions() {
            return Collections.singletonList(DOWNLOAD);
        }
    }

    @SuppressWarnings("unused")
    public enum MenuAddOptions {
        NEW_FOLDER(R.string.new_folder),
        UPLOAD_FILE(R.string.upload_file);

        private final int id;

        MenuAddOptions(final int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        /**
         * Labels are in declaration order, so the index the dialog reports in doAdd maps back
         * through values()[which] to the same constant.
         */
        public static CharSequence[] getArray(final Context context) {
            CharSequence[] array = new CharSequence[MenuAddOptions.values().length];
            for (int i = 0; i < MenuAddOptions.values().length; i++) {
                array[i] = context.getText(MenuAddOptions.values()[i].getId());
            }
            return array;
        }
    }

    /**
     * File count at or above which a folder download asks for confirmation before anything is
     * queued.
     */
    private static final int ALERT_COUNT = 100;
    /**
     * Delay in milliseconds between directory-size status polls.
     */
    private static final int POLLING_DELAY = 2000;
    /**
     * Set by addCopyMoveCommands when a two-panel move targets the parent of the open folder.
     * delayedRefresh consumes it with getAndSet and reloads the list panel.
     */
    private final AtomicBoolean mIsMoveToList = new AtomicBoolean(false);
    /**
     * Whether the move destination picker must warn about write-once folders. It is read from the
     * arguments, recomputed by selectDestination for moves and passed on to child pages.
     */
    private boolean mIsShowWormSelectedMoveDialog = false;

    /**
     * Copies the arguments in and stores the click listener and swipe control before the fragment
     * is attached.
     */
    public static ResourceListFragment newInstance(final ItemClickListener itemClickListener, final SwipeControlViewPager.SwipeControl swipeControl, final Bundle bundle) {
        ResourceListFragment fragment = new ResourceListFragment();
        fragment.setArgumentsByCopy(bundle);
        fragment.itemClickListener = itemClickListener;
        fragment.setSwapControl(swipeControl);

        return fragment;
    }

    /**
     * Reorders already-loaded items in both panels with a comparator built from the stored
     * preferences, without asking the server. onResume calls it without the web API, and so does
     * the local sort dialog.
     */
    private void sortContent() {
        LocalFileSortType sortType = PreferenceHelper.getFileSortType();
        FileSortOrder sortOrder = PreferenceHelper.getFileSortOrder();

        // mSortOrder is always null, so this condition always holds and the block runs on every
        // call, whatever the stored type and order.
        if (sortType != mFileSortType || null == mSortOrder || sortOrder == mSortOrder) {
            ContentListFragment mainItemListFragment = this.getMainFragment();
            WebDavResourceItemComparator comparator = new WebDavResourceItemComparator(sortType, sortOrder);

            if (mainItemListFragment instanceof AdvancedContentListFragment) {
                AdvancedContentListFragment advancedListFragment = (AdvancedContentListFragment) mainItemListFragment;
                advancedListFragment.sortContent(comparator);
            }

            ContentListFragment fileListFragment = this.getListFragment();
            if (fileListFragment instanceof AdvancedContentListFragment) {
                AdvancedContentListFragment advancedListFragment = (AdvancedContentListFragment) fileListFragment;
                advancedListFragment.sortContent(comparator);

                // Re-sorting can move rows, so when history holds more than the root, the open
                // folder (the last history entry) is checked again in the list panel.
                if (1 < this.mHistoryList.size()) {
                    fileListFragment.setItemCheckedById(this.mHistoryList.get(this.mHistoryList.size() - 1), true);
                }
            }

            mFileSortType = sortType;
        }
    }

    /**
     * Handles CMD_REFRESH. An explicit refresh_mode in the bundle takes precedence. Otherwise the
     * flags left by the last operation are read in a fixed order, each cleared with getAndSet, to
     * decide which panels reload.
     */
    @Override
    protected void delayedRefresh(final Bundle bundle) {
        if (null != bundle && bundle.containsKey("refresh_mode")) {
            this.refreshForce(RefreshMode.valueOf(bundle.getString("refresh_mode")));
        } else {
            // A two-panel move into the parent folder reloads the list panel, then falls through
            // to the checks below.
            if (this.mIsMoveToList.getAndSet(false)) {
                this.refreshForce(RefreshMode.LIST);
            }

            // The operation came from the main panel: reload the main panel, or both panels while
            // no main fragment exists.
            if (!isMoreActionFromList.getAndSet(false)) {
                this.refreshForce((null == this.getMainFragment()) ? RefreshMode.BOTH : RefreshMode.MAIN);
                return;
            }

            // A list-panel copy or move into the folder shown on the right changes both panels.
            if (isTargetCurrentFolderFromList.getAndSet(false)) {
                this.refreshForce(RefreshMode.BOTH);
                return;
            }

            // A list-panel action on a folder other than the open one needs only a list-panel
            // reload, unless the main fragment is missing.
            if (!isCurrentFolderFromList.getAndSet(false)) {
                this.refreshForce((null == this.getMainFragment()) ? RefreshMode.BOTH : RefreshMode.LIST);
                return;
            }

            // From here on, the list-panel action hit the open folder itself. After a rename the
            // old path is gone, so the view switches to the new path stored by doRename before
            // reloading both panels.
            if (RemoteFileClickOptions.RENAME == this.mListOperation) {
                if (!TextUtils.isEmpty(renameCurrentPath)) {
                    updateCurrentPath(renameCurrentPath);
                    this.refreshForce(RefreshMode.BOTH);
                    renameCurrentPath = "";
                }
            } else if (RemoteFileClickOptions.DELETE == this.mListOperation
                    || RemoteFileClickOptions.MOVE == this.mListOperation) {
                // A deleted or moved open folder can no longer be shown, so navigation steps back.
                abActivity.onBackPressed();
            } else {
                this.refreshForce(RefreshMode.LIST);
            }

            // Reached only on the open-folder branch; the earlier returns leave mListOperation as
            // it was.
            this.mListOperation = RemoteFileClickOptions.OPEN;
        }
    }

    /**
     * Chooses the connection manager from the destination argument and stops early when not logged
     * in. Otherwise it creates both remote lists and starts the background looper used for
     * directory-size polling.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBundle = getArguments();
        if (null == mBundle) {
            mBundle = new Bundle();
        }
        mIsShowWormSelectedMoveDialog = mBundle.getBoolean("show_worm_selected_move_dialog", false);

        // destination 4 selects the PB instance; any other value, including the default 2, selects
        // the shared instance.
        if (mBundle.getInt("destination", 2) == 4) {
            mConnectionManager = WebApiConnectionManager.getPBInstance();
        } else {
            mConnectionManager = AbsConnectionManager.getInstance();
        }

        // After this early return the remote lists and mPollingHandler stay null, which is why
        // onDestroy checks the handler.
        if (!mConnectionManager.isLogin()) {
            Common.clearLoginInfo();
            return;
        }

        mMainRemoteList = new RemoteList();
        mListRemoteList = new RemoteList();
        // A dedicated looper thread keeps the blocking getDirSizeStatus calls in
        // pollingDirSizeStatus off the UI thread; onDestroy quits it.
        HandlerThread handlerThread = new HandlerThread("CheckFileCount");
        handlerThread.start();
        mPollingHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                pollingDirSizeStatus();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // quitSafely still delivers messages that are already due, but drops polls delayed to a
        // later time.
        if(mPollingHandler!=null) {
            mPollingHandler.getLooper().quitSafely();
        }
    }

    @Override
    protected void initOnViewCreated() {
        // Cleared while the base setup runs, so onPrepareOptionsMenu ignores menu preparation
        // until the first refresh has been requested.
        isInitialized = false;

        super.initOnViewCreated();

        if (BrowseMode.BROWSE == getBrowseMode()) {
            mHistoryWidget.setTitleResId(R.string.remote);
        }

        // The conflict listener is registered only for this exact class, not for subclasses.
        // handleFileOverWrite posts to the same key when the fragment is no longer added.
        if (this.getClass().equals(ResourceListFragment.class)) {
            getParentFragmentManager().setFragmentResultListener(
                    "file_conflict", this,
                    (requestKey, result) -> {
                        solveFileConflict(result);
                    }
            );
        }

        // The first load of both panels uses the cache mode.
        this.refresh(RefreshMode.BOTH, CacheFileManager.EnumMode.CACHE_MODE, false);

        isInitialized = true;
        // Falls back to true when the arguments carry no allow_download entry.
        mAllowDownload = mBundle.getBoolean("allow_download", true);
    }

    /**
     * If the picker was opened with the write-once flag, the user must confirm a warning before
     * the base selection runs. Cancelling does nothing.
     */
    @Override
    protected void processSelectMode() {
        if (mIsShowWormSelectedMoveDialog) {
            new AlertDialog.Builder(abActivity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.worm_move_select)
                    .setPositiveButton(android.R.string.ok, (DialogInterface dialog1, int which) -> {
                        super.processSelectMode();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            super.processSelectMode();
        }
    }

    /**
     * Returns the chosen remote folder, the REMOTE source and the requested action mode to the
     * caller, then closes the picker.
     */
    @Override
    protected void finishSelectMode() {
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("select_source", AbsBasicFragment.SourceOptions.REMOTE.name());
        bundle.putString("browse_path", mCurrentPath);
        bundle.putString("file_action_mode", mBundle.getString("file_action_mode"));
        data.putExtras(bundle);
        abActivity.setResult(Activity.RESULT_OK, data);
        abActivity.finish();
    }

    /**
     * A fresh RemoteList makes the next main load start from scratch. The USB list fetch runs
     * alongside, so USB rows can be marked when it completes.
     */
    @Override
    protected void refreshMain(CacheFileManager.EnumMode mode) {
        mMainRemoteList = new RemoteList();
        this.doGetUSBList(mode);

        super.refreshMain(mode);
    }

    /**
     * Resets the list panel's paging state before the base class reloads it.
     */
    @Override
    protected void refreshList(CacheFileManager.EnumMode mode) {
        mListRemoteList = new RemoteList();

        super.refreshList(mode);
    }

    /**
     * Returns true at a top level. That means depth 1 on the root, the virtual CIFS entry or the
     * favorite entry. It also means depth 2 when asked for the list panel, which shows the level
     * above the open folder. Example: history ["/", "/share"] is top level for the list panel
     * (true) but not for the main panel (false).
     */
    protected boolean isFirstFolder(boolean isFromList) {
        if (this.getHistoryDeep() == 1 && (this.mHistoryList.get(0).equals("/") || this.mHistoryList.get(0).equals("[__VIRTUAL__CIFS__]") || this.mHistoryList.get(0).equals("[__FAVORITE__]"))) {
            return true;
        } else if (this.getHistoryDeep() == 2 && isFromList) {
            return true;
        }
        return false;
    }

    /**
     * Wires taps in the list panel. Only the primary action and the menu button do anything; check
     * changes and long presses are ignored.
     */
    protected void bindListItemClickAction(final ContentListFragment contentListFragment) {
        contentListFragment.setOnItemClickAction(new ContentListFragment.OnItemClickAction() {
            @Override
            public void checked(BaseItem item, int position) {
            }

            @Override
            public void longClick(BaseItem item, int position) {
            }

            @Override
            public void action(BaseItem item, int position) {
                // The tapped row is highlighted first, even when the item is not a resource and
                // nothing else follows.
                contentListFragment.getItemAdapter().setSelection(position);

                if (!(item instanceof ResourceItem)) {
                    return;
                }

                ResourceItem resourceItem = (ResourceItem) item;
                String path = resourceItem.getHref();
                Fragment contentFragment = getContentFragment();
                // While the pager shows images, tapping a sibling moves the pager to that image
                // instead of navigating.
                if (contentFragment instanceof ImagePagerFragment) {
                    ImagePagerFragment pagerFragment = (ImagePagerFragment) contentFragment;
                    pagerFragment.setSelectImage(path);
                } else if (Utils.isAudio(true, path)) {
                    if (abActivity instanceof AudioPlay) {
                        AudioPlay audioPlay = (AudioPlay) abActivity;
                        String playPath = mConnectionManager.getItemUrl(path);
                        audioPlay.playAudio(playPath);
                    }
                } else if (AdvancedItem.ItemType.COLLECTION_MODE == resourceItem.getItemType()
                        || Utils.isHtmlFile(path)) {
                    // Folders and HTML files both open as the right-hand page through
                    // clickListPanelItem.
                    clickListPanelItem(resourceItem);
                } else if (Utils.isStreamingVideo(path)) {
                    openVideoFile(resourceItem);
                } else {
                    // Any other file is downloaded to the private temp folder and then opened in
                    // an external app.
                    mDownloadOpenItem = resourceItem;
                    downloadAndOpen();
                }
            }

            @Override
            public void onMenuClick(View view, BaseItem item) {
                // The per-item menu is suppressed during multi-select and in folder-picking mode.
                if (null != mActionModeEdit) {
                    return;
                }

                if (AbsBasicFragment.BrowseMode.SELECT_FOLDER_MODE == getBrowseMode()) {
                    return;
                }

                if (!(item instanceof ResourceItem)) {
                    return;
                }

                // true marks the request as coming from the list panel; getOptions stores that in
                // the shared flags.
                moreAction(view, (ResourceItem) item, true);
            }
        });
    }

    /**
     * Opens a list-panel item as the right-hand page. At history depth one the page is a top-level
     * share, so its share download permission is passed along. At greater depth the main panel is
     * also refreshed from the cache.
     */
    protected void clickListPanelItem(ResourceItem item) {
        Bundle args = new Bundle();
        args.putString("browse_path", item.getHref());

        if (mHistoryList.size() == 1) {
            args.putBoolean("allow_download", item.getAllowShareDownload());
            mOnClickListPanelItemListener.apply(args);
        } else {
            mOnClickListPanelItemListener.apply(args);
            this.refresh(RefreshMode.MAIN, CacheFileManager.EnumMode.CACHE_MODE);
        }
    }

    /**
     * Wires taps in the main panel. Check changes refresh the action-mode menu, a long press
     * starts multi-select and checks the pressed row, and a plain tap opens the item.
     */
    protected void bindMainItemClickAction(final ContentListFragment contentListFragment) {
        contentListFragment.setOnItemClickAction(new ContentListFragment.OnItemClickAction() {
            @Override
            public void checked(BaseItem item, int position) {
                if (null != mActionModeEdit) {
                    refreshMenu();
                }
            }

            @Override
            public void longClick(BaseItem item, int position) {
                if (startActionMode(true)) {
                    contentListFragment.onListItemClick(position);
                }
            }

            @Override
            public void action(BaseItem item, int position) {
                ResourceItem resourceItem = (ResourceItem) item;
                // Clears the pager's remembered row, so the next main load restores scrolling from
                // the arguments.
                lastRemoteSelection = -1;

                if (resourceItem instanceof CollectionItem) {
                    // Folders are not entered while multi-select is active.
                    if (null == mActionModeEdit) {
                        processCollection((CollectionItem) resourceItem);
                    }
                } else if (AdvancedItem.ItemType.FILE_MODE == resourceItem.getItemType()) {
                    if (AbsBasicFragment.BrowseMode.SELECT_FOLDER_MODE != getBrowseMode()) {
                        // Opening any file needs download rights, and this check runs before the
                        // file type is examined.
                        if (!mAllowDownload) {
                            showError(R.string.error_privilege_not_enough);
                            return;
                        }

                        String path = resourceItem.getHref();
                        // In order of precedence: special content opens as a page through
                        // procSpecialItem, audio streams in the activity, streaming video goes to
                        // an external player, and anything else is downloaded, then opened.
                        if (Utils.isSpecialContent(path)) {
                            procSpecialItem(resourceItem);
                        } else if (Utils.isAudio(true, path)) {
                            if (abActivity instanceof AudioPlay) {
                                AudioPlay audioPlay = (AudioPlay) abActivity;
                                String playPath = mConnectionManager.getItemUrl(path);
                                audioPlay.playAudio(playPath);
                            }
                        } else if (Utils.isStreamingVideo(path)) {
                            openVideoFile(resourceItem);
                        } else {
                            mDownloadOpenItem = resourceItem;
                            downloadAndOpen();
                        }
                    }
                }
            }

            @Override
            public void onMenuClick(View view, BaseItem item) {
                if (null != mActionModeEdit) {
                    return;
                }

                if (AbsBasicFragment.BrowseMode.SELECT_FOLDER_MODE == getBrowseMode()) {
                    return;
                }

                if (!(item instanceof ResourceItem)) {
                    return;
                }

                moreAction(view, (ResourceItem) item, false);
            }
        });
    }

    /**
     * Computes the allowed options for the item and shows them in an action sheet anchored at the
     * menu button; the choice returns to onMoreOptionsSelected.
     */
    private void moreAction(View view, ResourceItem item, boolean isFromList) {
        List<RemoteFileClickOptions> options = getOptions(item, isFromList);
        new OptionMenuActionSheet(requireContext(), this::onMoreOptionsSelected)
                .buildActionSheet(item, options)
                .show(view);
    }

    /**
     * Builds the action-sheet options. As a side effect it records whether the request came from
     * the list panel and whether it targets the open folder; delayedRefresh, doRename and the
     * PROPERTY action read those flags later. Options that need the web API are added only when
     * isHaveWebApi is true.
     */
    protected List<RemoteFileClickOptions> getOptions(final ResourceItem item, final boolean isFromList) {
        final List<RemoteFileClickOptions> options = new LinkedList<>();
        isMoreActionFromList.set(isFromList);
        isCurrentFolderFromList.set(isFromList && mCurrentPath.equals(item.getHref()));

        if (item instanceof CollectionItem) {
            // Top-level folders get favorite (web API only), download, and eject when the title
            // names a USB folder.
            if (isFirstFolder(isFromList)) {
                if (mConnectionManager.isHaveWebApi()) {
                    options.add(RemoteFileClickOptions.ADD_FAVORITE);
                }
                options.addAll(RemoteFileClickOptions.getFirstLevelFolderActions());

                String title = item.getTitle();
                if (Utils.isUsbFolder(title)) {
                    options.add(RemoteFileClickOptions.EJECT);
                }
            } else {
                // Deeper folders get properties, optional share and compress, and favorite, all
                // ahead of the download and modifying actions.
                if (mConnectionManager.isHaveWebApi()) {
                    options.add(RemoteFileClickOptions.PROPERTY);
                    if (mConnectionManager.isSupportSharing()) {
                        options.add(RemoteFileClickOptions.SHARE);
                    }
                    if (mConnectionManager.isSupportArchive()) {
                        options.add(RemoteFileClickOptions.COMPRESS);
                    }
                    options.add(RemoteFileClickOptions.ADD_FAVORITE);
                }

                options.addAll(RemoteFileClickOptions.getBasicFolderActions(mAllowDownload));
            }
        } else if (item instanceof FileItem) {
            // Example, without the web API, with downloads allowed and an unlocked file: OPEN,
            // DOWNLOAD, PIN, COPY, MOVE, DELETE, RENAME, SHARE and, where supported, SHORTCUT.
            options.addAll(RemoteFileClickOptions.getBasicFileActions(mAllowDownload, (FileItem) item));

            if (mConnectionManager.isHaveWebApi()) {
                options.add(RemoteFileClickOptions.PROPERTY);
                if (mConnectionManager.isSupportSharing()) {
                    options.add(RemoteFileClickOptions.SHARE);
                }
                if (mAllowDownload) {
                    options.add(RemoteFileClickOptions.SHARE_COPY);
                }
                if (mConnectionManager.isSupportArchive()) {
                    options.add(RemoteFileClickOptions.COMPRESS);
                }
                if (item.isCompressFile()) {
                    options.add(RemoteFileClickOptions.EXTRACT);
                }
            } else {
                // Without the web API, SHARE mails the item's link (see onMoreOptionsSelected).
                options.add(RemoteFileClickOptions.SHARE);

                if (Utils.isSupportHomeShortCut()) {
                    options.add(RemoteFileClickOptions.SHORTCUT);
                }
            }
        }

        return options;
    }

    /**
     * Runs the chosen action for one item. The item is stored as actionPendingItem, so the helpers
     * that call getActionPendingOrMainMarkedItems act on it rather than on the multi-selection.
     */
    protected void onMoreOptionsSelected(FileClickOptions option, BaseItem thisitem) {
        UDCHelper.recordMoreOption(option.toString());
        ResourceItem item = (ResourceItem) thisitem;

        // Every action is dropped while the background service is not running.
        if (null == BackgroundTaskService.getInstance()) {
            return;
        }

        // Stored before the option type is checked, so even an unhandled option leaves the pending
        // item set.
        actionPendingItem = item;

        if (!(option instanceof RemoteFileClickOptions)) {
            return;
        }

        switch (((RemoteFileClickOptions) option)) {
            case RENAME:
                doRename(item);
                break;
            case DOWNLOAD:
                if (!mAllowDownload) {
                    showError(R.string.error_privilege_not_enough);
                    return;
                }
                selectDestination(AbsBasicFragment.SourceOptions.LOCAL, AbsBasicFragment.FileActionMode.DOWNLOAD_PATH_MODE);
                break;
            case SHARE_COPY:
                if (!mAllowDownload) {
                    showError(R.string.error_privilege_not_enough);
                    return;
                }
                mDownloadOpenItem = item;
                this.downloadAndShare();
                break;
            case ADD_FAVORITE:
                addToFavorite(item.getHref());
                break;
            case COPY:
                // Copy and move open the picker with the item's parent folder as source path, not
                // the open folder.
                selectDestination(AbsBasicFragment.SourceOptions.REMOTE, AbsBasicFragment.FileActionMode.COPY_MODE, FileUtil.getParentFolderPath(item.getHref()));
                break;
            case MOVE:
                selectDestination(AbsBasicFragment.SourceOptions.REMOTE, AbsBasicFragment.FileActionMode.MOVE_MODE, FileUtil.getParentFolderPath(item.getHref()));
                break;
            case DELETE:
                doDelete(item);
                break;
            case EJECT:
                String title = item.getTitle();
                String usbId = Utils.getUsbId(title);
                // Ejecting the device whose folder is open on the right in two-panel mode also
                // removes that page from history.
                boolean needCleanRightPanel = isShowTwoPanel && item.getHref().equals(mCurrentPath);
                doEjectUSBList(usbId, needCleanRightPanel);
                break;
            case OPEN:
                if (!mAllowDownload) {
                    showError(R.string.error_privilege_not_enough);
                    return;
                }
                openRemoteFile(item);
                break;
            case PIN:
                if (!mAllowDownload) {
                    showError(R.string.error_privilege_not_enough);
                    return;
                }
                checkPermissionBeforeShowPinFileConfirm(item);
                break;
            case PROPERTY:
                List<? extends ResourceItem> list = Collections.emptyList();
                ContentListFragment listFragment;
                // getAndSet clears the list-origin flag here, and the property sheet gets the
                // siblings from the panel the request came from.
                if (isMoreActionFromList.getAndSet(false)) {
                    listFragment = getListFragment();
                } else {
                    listFragment = getMainFragment();
                }
                if (listFragment != null) {
                    list = (List<? extends ResourceItem>) listFragment.getListItems();
                }
                ResourcePropertyFragment.newInstance(list, item)
                        .show(getChildFragmentManager(), null);
                break;
            case COMPRESS:
                CompressFiles();
                break;
            case EXTRACT:
                ExtractFragment.newInstance(item, mCurrentPath)
                        .show(getChildFragmentManager(), null);

                break;
            case SHARE:
                // With the web API a share link is created; otherwise the item's link is mailed.
                if(mConnectionManager.isHaveWebApi()){
                    createShareLink();
                }else{
                    mailLink(item);
                }
                break;
            case SHORTCUT:
                if (!mAllowDownload) {
                    showError(R.string.error_privilege_not_enough);
                    return;
                }
                addShortcut(item);
                break;

            default:
                break;
        }
    }

    /**
     * Fetches USB device names in the background and stores them through Utils.setUsbList; any
     * failure stores null. Only certificate errors are kept, so they can be shown to the user with
     * a retry.
     */
    protected void doGetUSBList(final CacheFileManager.EnumMode enumMode) {
        final AbstractThreadWork asyncTask = new AbstractThreadWork() {
            Map<String, String> result;
            private Exception exception = null;

            @Override
            public void onWorking() {
                try {
                    if (mConnectionManager.isHaveWebApi()) {
                        result = mConnectionManager.getUSBList(enumMode);
                        Utils.setUsbList(result);
                    } else {
                        Utils.setUsbList(null);
                    }
                } catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
                    exception = e;
                    Utils.setUsbList(null);
                } catch (Exception e) {
                    Utils.setUsbList(null);
                }
            }

            @Override
            public void onComplete() {
                // At a top level other than favorites, the list adapter marks USB rows and
                // redraws. The certificate prompt is reached only when this branch does not apply.
                if (null != mListLayoutAdapter
                        && isFirstFolder(true)
                        && !mHistoryList.get(0).equals("[__FAVORITE__]")) {
                    mListLayoutAdapter.setItemUSB();
                    mListLayoutAdapter.notifyDataSetChanged();
                } else if (null != exception) {
                    // The retry runs the whole fetch again with the same cache mode.
                    handleCertificateException(exception, () -> doGetUSBList(enumMode));
                }
            }
        };
        asyncTask.startWork();
    }

    /**
     * Replaces the panels with loading pages, ejects the device in the background and then
     * reloads. Eject errors are only printed, so the reload happens either way.
     */
    protected void doEjectUSBList(final String dev_id, final boolean needCleanRightPanel) {
        // The list container exists only in two-panel layouts.
        if (null != requireView().findViewById(R.id.ResourceList_List)) {
            this.replaceFragment(R.id.ResourceList_List, LoadingFragment.newInstance());
        }
        this.replaceFragment(R.id.ResourceList_Main, LoadingFragment.newInstance());

        final AbstractThreadWork asyncTask = new AbstractThreadWork() {
            @Override
            public void onWorking() {
                try {
                    mConnectionManager.doEjectUSBList(dev_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                // Removes the ejected device's page from history when it was the open right-hand
                // page.
                if (2 == mHistoryList.size() && needCleanRightPanel) { // Clean right panel
                    mHistoryList.remove(1);
                }

                refreshContent();
            }
        };
        asyncTask.startWork();
    }

    /**
     * Stops receiving status broadcasts and cancels a pending refresh while the fragment is not in
     * the foreground; onResume registers the receiver again.
     */
    @Override
    public void onPause() {
        unregisterStatusListener();
        cancelMessage(CMD_REFRESH);

        super.onPause();
    }

    /**
     * Receives completion broadcasts from background commands. Web-API error statuses become
     * messages or a conflict prompt. Otherwise the destination's cache entry is dropped, and when
     * the open folder is affected a delayed refresh is scheduled, or deferred while multi-select
     * is active.
     */
    private final BroadcastReceiver mRemoteStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.zalvono.DSfile.remote_action_done")
                    || action.equals("com.zalvono.DSfile.progress_finish")) {
                Bundle bundle = intent.getExtras();
                // Broadcasts without a destination name are ignored.
                if (bundle.containsKey("tr_dstname")) {
                    String dstPath = bundle.getString("tr_dstname");
                    String srcPath = "";
                    Command.CommandName command = Command.CommandName.NONE;
                    int progressStatus = 0;

                    if (bundle.containsKey("tr_srcname")) {
                        srcPath = bundle.getString("tr_srcname");
                    }

                    if (bundle.containsKey("tr_command")) {
                        command = Command.CommandName.valueOf(bundle.getString("tr_command"));
                    }

                    if (bundle.containsKey("tr_progress_status")) {
                        progressStatus = bundle.getInt("tr_progress_status");
                    }

                    // Web-API statuses of 400 or more are errors and never trigger a refresh.
                    if (mConnectionManager.isHaveWebApi() && progressStatus >= 400) {
                        // The server reported that no overwrite behaviour was given, so the user
                        // is asked whether to overwrite or skip.
                        if (progressStatus == WebApiErrorCode.WEBFMERR_MVCP_NO_OVERWRITE_INFO.getStatusCode()) {
                            handleFileOverWrite(bundle);
                        } else {
                            String error = WebApiErrorCode.getErrorString(progressStatus);
                            // Favorite errors fill their placeholders: {0} with the source and {1}
                            // with the existing duplicate (empty when missing), or {0} with the
                            // destination name.
                            if (progressStatus == WebApiErrorCode.WEBFMERR_FAVORITE_SAME_PATH.getStatusCode()) {
                                String duplicate = bundle.getString("tr_extra_info");
                                error = error.replace("{0}", srcPath)
                                        .replace("{1}", duplicate == null ? "" : duplicate);
                            } else if (progressStatus == WebApiErrorCode.WEBFMERR_FAVORITE_SAME_NAME.getStatusCode()) {
                                error = error.replace("{0}", dstPath);
                            }

                            showError(error);
                        }
                        return;
                    }

                    // Both paths are reduced to their directory part, to be compared with the open
                    // folder path minus its trailing slash.
                    srcPath = (null == srcPath) ? null : Utilities.getDirPath(srcPath);
                    dstPath = Utilities.getDirPath(dstPath);
                    String tmpPath = FileUtil.getPathWithoutSlashSuffix(mCurrentPath);
                    Bundle arg = null;

                    // A new favorite changes the favorites list. The destination becomes the
                    // favorites root, and in two-panel mode the entry two levels up in history,
                    // which the list panel shows, is compared instead. The refresh then uses mode
                    // BOTH.
                    if (Command.CommandName.ADD_FAVORITE == command) {
                        int index = mHistoryList.size();
                        if (isShowTwoPanel && index > 1) {
                            tmpPath = mHistoryList.get(index - 2);
                        }

                        dstPath = "[__FAVORITE__]";
                        arg = new Bundle();
                        arg.putString("refresh_mode", RefreshMode.BOTH.name());
                    }

                    // A move also triggers a refresh when its source folder is the one open.
                    boolean isMove = Command.CommandName.MOVE == command && null != srcPath;
                    // An extraction triggers a refresh when the destination contains the open path
                    // as a substring, which covers extracting into a subfolder of it.
                    boolean isExtract = Command.CommandName.EXTRACT == command && dstPath.contains(tmpPath);

                    // The destination's cache is dropped even when it is not shown, so the next
                    // visit loads it again.
                    CacheManager.getInstance().removeCache(dstPath);
                    // Search results are always refreshed.
                    if (tmpPath.equals(dstPath) || (isMove && tmpPath.equals(srcPath)) || "[__SEARCH_RESULT__]".equals(tmpPath) || isExtract) {
                        // During multi-select, the reload is recorded in mNeedReload instead of
                        // sending CMD_REFRESH.
                        if (null != mActionModeEdit) {
                            mNeedReload = true;
                        } else {
                            ResourceListFragment.this.sendDelayedMessage(CMD_REFRESH, arg, DELAY_REFRESH_TIME);
                        }
                    }
                }
            }
        }
    };

    /**
     * Completion callback handed to command execution; it schedules CMD_REFRESH after
     * DELAY_REFRESH_TIME, which arrives in delayedRefresh.
     */
    private final ProcessCommandAction mProcessCommandAction = () -> ResourceListFragment.this.sendDelayedMessage(CMD_REFRESH, DELAY_REFRESH_TIME);

    /**
     * Only browse mode receives status broadcasts; the picker modes never register.
     */
    private void registerStatusListener() {
        if (BrowseMode.BROWSE == getBrowseMode()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalvono.DSfile.remote_action_done");
            filter.addAction("com.zalvono.DSfile.progress_finish");
            LocalBroadcastManager.getInstance(abActivity).registerReceiver(mRemoteStatusListener, filter);
        }
    }

    private void unregisterStatusListener() {
        if (BrowseMode.BROWSE == getBrowseMode()) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(abActivity);
            localBroadcastManager.unregisterReceiver(mRemoteStatusListener);
        }
    }

    /**
     * Asks how to resolve a copy or move conflict. The chosen action is written into the broadcast
     * bundle. If the fragment is still added, the conflict is resolved directly. Otherwise the
     * bundle goes to the parent fragment manager under file_conflict, where the listener from
     * initOnViewCreated picks it up.
     */
    private void handleFileOverWrite(final Bundle bundle) {
        // No prompt is shown while the fragment is not visible.
        if (!isFragmentVisible) {
            return;
        }
        final FragmentManager fragmentManager = getParentFragmentManager();

        new ConflictActionSheet(abActivity)
                .setTitle(R.string.check_overwrite)
                .setActionMask(ConflictActionSheet.ActionMask.NO_RENAME)
                .buildActionSheet(
                        new ConflictActionSheet.MenuAction() {
                            @Override
                            public void onOverwrite() {
                                bundle.putString("file_conflict_action", "overwrite");
                                if (!isAdded()) {
                                    fragmentManager.setFragmentResult("file_conflict", bundle);
                                } else {
                                    solveFileConflict(bundle);
                                }
                            }

                            @Override
                            public void onIgnore() {
                                bundle.putString("file_conflict_action", "ignore");
                                if (!isAdded()) {
                                    fragmentManager.setFragmentResult("file_conflict", bundle);
                                } else {
                                    solveFileConflict(bundle);
                                }
                            }

                            @Override
                            public void onRename() {

                            }

                            @Override
                            public void onCancel() {}
                        })
                .show();
    }

    /**
     * Registers the status receiver. Without the web API it also re-applies local sorting, so
     * preference changes made meanwhile take effect.
     */
    @Override
    public void onResume() {
        super.onResume();

        registerStatusListener();

        if (mConnectionManager.isLogin() && !mConnectionManager.isHaveWebApi()) {
            this.sortContent();
        }
    }

    /**
     * Web-API connections get the full resource menu and others the local sort menu; nothing is
     * inflated before a connection manager exists.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (null != mConnectionManager) {
            if (mConnectionManager.isHaveWebApi()) {
                inflater.inflate(R.menu.resource_menu, menu);
            } else {
                inflater.inflate(R.menu.sort_settings_local_menu, menu);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Skipped until initOnViewCreated has finished.
        if (!isInitialized) {
            return;
        }
        super.onPrepareOptionsMenu(menu);
        MenuItem item;
        // Special-content pages offer only download, and only for images; search is hidden.
        if (this.isSpecialContent()) {
            item = menu.findItem(R.id.menu_item_download);
            if (null != item) {
                item.setVisible(this.getSpecialContent() == SpecialContent.IMAGE);
            }
            if (null != menu.findItem(R.id.menu_item_search)) {
                menu.findItem(R.id.menu_item_search).setVisible(false);
            }
            return;
        }

        // Add and edit need a depth above one, because the top level holds shares, and sorting is
        // hidden in favorites. Two-panel layouts keep edit visible but disabled while the main
        // panel is empty.
        if (BrowseMode.BROWSE == this.getBrowseMode()) {
            int historySize = this.getHistoryDeep();
            int contentSize = this.getMainItemCount();

            menu.findItem(R.id.menu_item_add).setVisible((1 < historySize));
            if (null != menu.findItem(R.id.menu_item_sort_option)) {
                menu.findItem(R.id.menu_item_sort_option).setVisible((!this.mCurrentPath.equals("[__FAVORITE__]")));
            }

            if (isShowTwoPanel) {
                menu.findItem(R.id.menu_item_filter).setVisible((0 < contentSize));
                menu.findItem(R.id.menu_item_edit).setVisible((1 < historySize));
                menu.findItem(R.id.menu_item_edit).setEnabled((1 < historySize && 0 < contentSize));
            } else {
                menu.findItem(R.id.menu_item_edit).setVisible((1 < historySize));
                menu.findItem(R.id.menu_item_edit).setEnabled((0 < contentSize));
                menu.findItem(R.id.menu_item_filter).setEnabled((0 < contentSize));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // Every branch falls through to the base handler at the end.
        if (id == R.id.menu_item_add) {
            doAdd();
        } else if (id == R.id.menu_item_edit) {
            startActionMode();
        } else if (id == R.id.menu_item_share) {
            if (mConnectionManager.isHaveWebApi()) {
                createShareLink(mCurrentPath);
            } else {
                // Share link of current folder
                String url = Utilities.stripeUrlPath(mCurrentPath);
                // Without the web API, the folder URL, passed through Utilities.stripeUrlPath, is
                // mailed.
                mailLink(url);
            }
        } else if (id == R.id.menu_item_download) {
            this.selectDestination(AbsBasicFragment.SourceOptions.LOCAL, AbsBasicFragment.FileActionMode.DOWNLOAD_PATH_MODE);
        } else if (id == R.id.menu_item_pin) {
            checkPermissionBeforeShowPinFileConfirm(null);
        } else if (id == R.id.menu_item_sort_option) {
            // The server-side sort dialog reloads the content after a change; the local sort
            // dialog only reorders loaded items through sortContent.
            SortOptionFragment.newInstance(() -> this.refreshContent())
                    .show(getChildFragmentManager(), null);
        } else if (id == R.id.menu_item_sort_option_local) {
            SortOptionLocalFragment.newInstance(() -> this.sortContent())
                    .show(getChildFragmentManager(), null);
        } else if (id == R.id.menu_item_search) {
            Intent intent = new Intent(abActivity, SearchActivity.class);
            Bundle args = new Bundle();
            args.putString("browse_path", mCurrentPath);
            intent.putExtras(args);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts multi-select only in browse mode, below the top level, and when no action mode is
     * running. The return value tells the long-press handler whether to check the row.
     */
    @Override
    protected boolean startActionMode(boolean isLongClick) {
        if (null == mActionModeEdit && getBrowseMode() == BrowseMode.BROWSE && !isFirstFolder(false)) {
            mActionModeEdit = abActivity.startSupportActionMode(new RemoteActionModeEdit(isLongClick));
            return true;
        }
        return false;
    }

    /**
     * The pin confirmation appears only after checkGranted succeeds. A null item means pinning the
     * current selection.
     */
    private void checkPermissionBeforeShowPinFileConfirm(ResourceItem resourceItem) {
        this.checkGranted(() -> showPinFileConfirm(resourceItem));
    }

    /**
     * The message names the internal-storage pin folder. Confirming pins, then calls
     * Promotion.tryToShowPromotion.
     */
    private void showPinFileConfirm(ResourceItem resourceItem) {
        String message = getString(R.string.msg_pin_file_location,
                getString(R.string.pin_file_path, getString(R.string.root_internal_storage)));

        new AlertDialog.Builder(abActivity)
                .setTitle(R.string.confirm_pin_files)
                .setMessage(message)
                .setPositiveButton(R.string.pin, (dialog, which) -> {
                    // A null item pins the pending or marked items and closes action mode; a
                    // single item also shows the service's hint dialog.
                    if (resourceItem == null) {
                        pinFile();
                    } else {
                        pinFile(resourceItem);
                    }
                    Promotion.tryToShowPromotion(abActivity, Promotion.Type.SyncAndBackup);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Pins one item under a folder named by the hash of address plus href. Example: address A and
     * href /s/f.txt give the folder pinFolder/hash of A + "/s/f.txt", holding f.txt. For folders
     * only that directory is created; a Pin command is queued for files alone.
     */
    private void doPinFile(String address, String pinFolder, ResourceItem item) {
        String href = item.getHref();
        boolean isFolder = item.getItemType() == AdvancedItem.ItemType.COLLECTION_MODE;

        // Skips items that need no update or are already being pin-downloaded.
        if (!needPinFile(address, href, item)) {
            return;
        }

        String path = address + href;
        // String.hashCode can be negative, so the folder name may begin with a minus sign.
        int hashCode = path.hashCode();
        SynoFile folder = new SynoFile(pinFolder + File.separator + hashCode);
        if (!folder.exists()) {
            folder.mkdir();
        }

        if (!isFolder) {
            String targetPath = folder.getAbsolutePath() + File.separator + Utilities.getLastName(href);
            Pin pin = new Pin(
                    href,
                    targetPath,
                    item.getContentLength(),
                    address,
                    item.getLastModifiedDate().getTime());
            BackgroundTaskService.getInstance().addCommand(pin);
        }
    }

    /**
     * Pins every pending or marked item using the address of the shared connection instance, then
     * runs the queue and leaves action mode.
     */
    private void pinFile() {
        String address = AbsConnectionManager.getInstance().getUserInputAddress();
        String pinFolder = FileUtil.getPinFolder();
        BaseItem[] items = this.getActionPendingOrMainMarkedItems();
        for (BaseItem baseItem : items) {
            ResourceItem resourceItem = (ResourceItem) baseItem;
            doPinFile(address, pinFolder, resourceItem);
        }

        execCommand();
        closeActionMode();
    }

    private void pinFile(ResourceItem resourceItem) {
        String address = AbsConnectionManager.getInstance().getUserInputAddress();
        String pinFolder = FileUtil.getPinFolder();
        doPinFile(address, pinFolder, resourceItem);

        execCommand();
        // Unlike the multi-item variant, this path shows the service's hint dialog and finishes
        // action mode directly.
        BackgroundTaskService.getInstance().showHintDialog(getActivity());
        if (null != mActionModeEdit) {
            mActionModeEdit.finish();
        }
    }

    /**
     * Returns false when PinFileModel reports no update needed for the item's modification date,
     * or when a pin download for the same address and href is running.
     */
    private boolean needPinFile(String address, String href, ResourceItem item) {
        PinFileModel pinFileModel = PinFileModel.getInstance();
        if (!pinFileModel.needUpdate(address, href, item.getLastModifiedDate())) {
            return false;
        }
        return !BackgroundTaskService.getInstance().isPinCommandDownloading(address, href);
    }

    /**
     * Collects the hrefs of the pending or marked items into a single share request.
     */
    private void createShareLink() {
        BaseItem[] items = this.getActionPendingOrMainMarkedItems();
        List<String> pathes = new ArrayList<>();

        for (BaseItem item : items) {
            pathes.add(((ResourceItem) item).getHref());
        }

        createShareLink(pathes);

        closeActionMode();
    }

    private void createShareLink(String path) {
        List<String> pathes = new ArrayList<>();
        pathes.add(path);

        createShareLink(pathes);
    }

    private void createShareLink(List<String> path) {
        // The cast expects a web-API manager, and all three callers check isHaveWebApi first.
        // supportNewShare chooses ShareFragmentDSM6 over ShareFragment.
        if (((WebApiConnectionManager)mConnectionManager).supportNewShare()) {
            ShareFragmentDSM6.newCreateShareInstance(path)
                    .show(getChildFragmentManager(), null);
        } else {
            ShareFragment.newCreateShareInstance(path)
                    .show(getChildFragmentManager(), null);
        }
    }

    /**
     * Opens the compression dialog for the pending or marked items, then leaves action mode.
     */
    private void CompressFiles() {
        BaseItem[] items = this.getActionPendingOrMainMarkedItems();
        List<ResourceItem> resourceItemList = new ArrayList<>();

        for (BaseItem item : items) {
            resourceItemList.add((ResourceItem) item);
        }

        CompressFragment.newInstance(resourceItemList)
                .show(getChildFragmentManager(), null);
        closeActionMode();
    }

    /**
     * Prompts for a favorite name, prefilled with the folder's last path segment. Line breaks are
     * stripped and whitespace trimmed; an empty result shows an error and keeps the dialog open.
     */
    private void addToFavorite(final String path) {
        final InputDialogFragment inputFragment = InputDialogFragment.newInstance(FileUtil.getLastName(path));
        inputFragment.setOnOKClickListener(v -> {
            String fdName = inputFragment.getInputText();
            if (null == BackgroundTaskService.getInstance()) {
                return;
            }

            fdName = fdName
                    .replace("\n", "")
                    .replace("\r", "")
                    .trim();
            if (0 >= fdName.length()) {
                showError(R.string.error_empty_name);
                return;
            }

            BackgroundTaskService instance = BackgroundTaskService.getInstance();
            // The service queue is cleared, so only this command runs.
            instance.clear();
            instance.addCommand(new AddFavorite(path, fdName));
            // No refresh callback is passed. The receiver's ADD_FAVORITE branch refreshes the
            // views when a completion broadcast for it arrives.
            execCommand(null);
            inputFragment.dismiss();
        });

        inputFragment.show(getChildFragmentManager(), null);
    }

    /**
     * Offers new folder or upload. Upload opens SelectionActivity in file-selection mode over the
     * local roots, starting in the last used local folder; the result returns under
     * REQUEST_SELECT_UPLOAD.
     */
    private void doAdd() {
        mPopup = new AlertDialog.Builder(abActivity)
                .setItems(MenuAddOptions.getArray(abActivity),
                        (dialog, which) -> {
                            switch (MenuAddOptions.values()[which]) {
                                case NEW_FOLDER:
                                    this.inputDirName();
                                    break;

                                case UPLOAD_FILE:
                                    Intent intent = new Intent(abActivity, SelectionActivity.class);
                                    Bundle bundle = new Bundle();
                                    // The upload picker starts in the folder that onActivityResult
                                    // remembered after the previous upload.
                                    String initPath = Utils.getLastFolder();
                                    bundle.putInt("destination", 1);
                                    bundle.putString("browse_mode", AbsBasicFragment.BrowseMode.SELECT_FILES_MODE.name());
                                    ArrayList<String> mSelectRoot = Common.getRootArrayList();

                                    bundle.putStringArrayList("browse_path", mSelectRoot);
                                    bundle.putString("init_path", initPath);
                                    bundle.putString("browse_title", Utilities.getLastName(initPath));
                                    bundle.putString("file_action_mode", AbsBasicFragment.FileActionMode.UPLOAD_MODE.name());
                                    bundle.putString("src_path", mCurrentPath);
                                    intent.putExtras(bundle);
                                    this.startActivityForResult(intent, Common.REQUEST_SELECT_UPLOAD);
                                    break;
                            }
                        }
                )
                .setTitle(R.string.add)
                .show();
    }

    /**
     * Prompts for a folder name and checks it against the connection's naming rules. Without the
     * web API it is also checked against titles loaded in the main list. The folder is then
     * created on the PB connection directly or through a MkDir command.
     */
    @Override
    protected void inputDirName() {
        final InputDialogFragment inputFragment = InputDialogFragment.newInstance("");
        inputFragment.setOnOKClickListener(v -> {
            String input = inputFragment.getInputText();
            final String path = mCurrentPath;
            String inputText = input
                    .replace("\n", "")
                    .replace("\r", "")
                    .trim();
            if (null == BackgroundTaskService.getInstance()) {
                return;
            }

            String errorString = "";
            if (mConnectionManager.isHaveWebApi()) {
                errorString = Common.checkWebApiInvalidChar(inputText, true);
            } else {
                errorString = Utils.checkExcludeInvalidPattern(inputText);
            }

            // Only titles of pages already loaded are compared.
            if (!mConnectionManager.isHaveWebApi()) {
                for (ResourceItem resourceItem : mMainRemoteList.getResourceItems()) {
                    if (inputText.equals(resourceItem.getTitle())) {
                        errorString = getString(R.string.error_file_exist);
                        break;
                    }
                }
            }

            if (!errorString.isEmpty()) {
                showError(errorString);
                return;
            }

            // An empty name passes validation but creates nothing, and the dialog is still
            // dismissed.
            if (0 < inputText.length()) {
                if (null != mPopup) {
                    mPopup.dismiss();
                    mPopup = null;
                }

                // The PB connection creates the folder immediately instead of through the service
                // queue.
                if (mConnectionManager.isPBInstance()) {
                    mkDirForPB(path, inputText);
                } else {
                    BackgroundTaskService.getInstance().addCommand(new MkDir(path, inputText));
                    this.execCommand();
                }
            }

            inputFragment.dismiss();
        });

        inputFragment.show(getChildFragmentManager(), null);
    }

    /**
     * Downloads the selection to a local folder. From the image pager only the displayed image is
     * fetched. Otherwise files become Get commands and folders become ListDir commands; with the
     * web API, folders are first sized on the server so large downloads can be confirmed.
     */
    private void doDownloadBackground(final String dstPath) {
        if (null == BackgroundTaskService.getInstance()) {
            return;
        }

        // Commands queued earlier are discarded before new ones are added.
        BackgroundTaskService.getInstance().clear();
        if (getContentFragment() instanceof ImagePagerFragment) {
            File path = new File(dstPath, FileUtil.getLastName(mCurrentPath));
            path = FileUtil.getRenameFile(path);

            Command cmd = new Get(mCurrentPath, path.getPath(), mImageSize);
            BackgroundTaskService.getInstance().addCommand(cmd);
            this.execCommand();
        } else {
            // Resets the shared download state that pollingDirSizeStatus and applyCommands read
            // later.
            BaseItem[] items = this.getActionPendingOrMainMarkedItems();
            mCommandList = new ArrayList<>();
            mSubCommandList = new ArrayList<>();
            mTargetPaths = new HashMap<>();
            mTotalFileCount = 0;
            ArrayList<String> selectionPaths = new ArrayList<>();
            for (BaseItem baseItem : items) {
                ResourceItem resourceItem = (ResourceItem) baseItem;
                boolean isCollection = resourceItem.getItemType() == AdvancedItem.ItemType.COLLECTION_MODE;
                // Characters \ / " : * ? > < | in the name are replaced by underscores. Example:
                // a:b?.txt becomes a_b_.txt.
                String fileName = Utilities.getLastName(resourceItem.getHref()).replaceAll("([\\\\/\":*?><" +
                        "|])", "_");
                File targetFile = new File(dstPath, fileName);
                if (isCollection) {
                    // Web-API folders are recorded for sizing rather than listed now; polling
                    // builds their ListDir commands.
                    if (mConnectionManager.isHaveWebApi()) {
                        selectionPaths.add(resourceItem.getHref());
                        mTargetPaths.put(resourceItem.getHref(),targetFile.getPath());
                    } else {
                        ListDir fsListCmd = new ListDir(resourceItem.getHref(), targetFile.getPath());
                        mCommandList.add(fsListCmd);
                    }
                } else {
                    // Only files pass through FileUtil.getRenameFile; folders keep the plain
                    // target name.
                    targetFile = FileUtil.getRenameFile(targetFile);
                    Get fsGetCmd = new Get(resourceItem.getHref(), targetFile.getPath(), resourceItem.getContentLength());
                    if(mConnectionManager.isHaveWebApi()){
                        mTotalFileCount++;
                    }
                    mCommandList.add(fsGetCmd);
                }


            }
            // Without folders to size, the commands go straight to the queue.
            if (selectionPaths.size() > 0) {
                new CalcDirSizeTask(selectionPaths).execute();
            } else {
                applyCommands();
            }
            // Action mode closes and the views refresh right away, before the asynchronous sizing
            // has finished.
            this.closeActionMode();
            this.refresh(RefreshMode.BOTH, CacheFileManager.EnumMode.CACHE_MODE);
        }
    }

    /**
     * Queues the direct commands first, then the folder listings from polling, and starts transfer
     * execution with the refresh callback.
     */
    private void applyCommands() {
        for (Command cmd : mCommandList) {
            BackgroundTaskService.getInstance().addCommand(cmd);
        }

        for (Command cmd : mSubCommandList) {
            BackgroundTaskService.getInstance().addCommand(cmd);
        }
        this.execTransferCommand();
    }

    /**
     * One polling round, on the CheckFileCount thread. A folder counts as done when it was counted
     * earlier, its task reports finished, or its status query throws. When all are done, the
     * counts plus mTotalFileCount are summed and totals of ALERT_COUNT or more need confirmation.
     * Otherwise another round is posted after POLLING_DELAY.
     */
    private void pollingDirSizeStatus() {
        final Activity activity = getActivity();
        // Polling stops silently once the fragment has left its activity.
        if (!isAdded() || isDetached() || activity == null) return;
        // No size task exists, so the spinner is removed and a failure dialog is shown instead of
        // downloading.
        if (mDirSizeTaskIds == null || mDirSizeTaskIds.size() == 0) {
            activity.runOnUiThread(() -> {
                mLoadingDialog.dismiss();

                if (!isAdded()) {
                    return;
                }

                new AlertDialog.Builder(abActivity)
                        .setTitle(R.string.download)
                        .setMessage(R.string.extract_folder_failed)
                        .setPositiveButton(R.string.str_ok, null)
                        .show();
            });
            return;
        }

        // Rebuilt each round, so the final round holds exactly one ListDir per folder that has a
        // task.
        mSubCommandList.clear();
        int total = 0;
        for (String dir : mDirSizeTaskIds.keySet()) {
            mSubCommandList.add(new ListDir(dir, mTargetPaths.get(dir)));
            // Example: folders A, B and C. In one round A finishes with 12 files, B is still
            // running and C throws, so total is 2 of 3 and polling repeats. Next round A is
            // skipped, B finishes with 50 and C throws again, so total is 3 and the count is 62
            // plus the loose files.
            if (!(mDirFiles.containsKey(dir))) {
                String taskId = mDirSizeTaskIds.get(dir);
                try {
                    final DirSizeStatusVo.DirSize status;
                    status = ((WebApiConnectionManager) mConnectionManager).getDirSizeStatus(taskId);
                    if (status != null && status.isFinished()) {
                        total++;
                        mDirFiles.put(dir, (int) status.getNumOfFile());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed query still counts as done but adds no files, so one failing folder
                    // cannot keep polling going.
                    total++;
                }
            } else {
                total++;
            }
        }

        if (total == mDirSizeTaskIds.size()) {
            int allTotalFile = 0;
            for (Integer fileCount : mDirFiles.values()) {
                allTotalFile += fileCount;
            }
            final int count = allTotalFile + mTotalFileCount;

            activity.runOnUiThread(() -> {
                mLoadingDialog.dismiss();

                if (!isAdded()) {
                    return;
                }

                // Example: 95 files in folders plus 5 loose files make 100, which reaches
                // ALERT_COUNT and asks first; answering no queues nothing.
                if (count >= ALERT_COUNT) {
                    new AlertDialog.Builder(abActivity)
                            .setTitle(R.string.check_to_download_title)
                            .setMessage(String.format(getString(R.string.check_to_download), count))
                            .setPositiveButton(R.string.str_yes, (dialog, which) -> applyCommands())
                            .setNegativeButton(R.string.str_no, (dialog, which) -> {})
                            .show();
                } else {
                    applyCommands();
                }
            });
        } else {
            mPollingHandler.sendEmptyMessageDelayed(0, POLLING_DELAY);
        }
    }

    /**
     * Uses the open folder as the source path.
     */
    private void selectDestination(AbsBasicFragment.SourceOptions sourceOption, AbsBasicFragment.FileActionMode FileActionMode) {
        this.selectDestination(sourceOption, FileActionMode, mCurrentPath);
    }

    /**
     * Opens SelectionActivity in folder-picking mode. LOCAL sources start from the local folder
     * hierarchy with destination 1, while REMOTE sources inherit this fragment's destination. The
     * result returns under REQUEST_SELECT_DEST.
     */
    private void selectDestination(AbsBasicFragment.SourceOptions sourceOption, AbsBasicFragment.FileActionMode fileActionMode, String srcPath) {
        switch (fileActionMode) {
            case COPY_MODE:
                break;
            case MOVE_MODE:
                // For moves, the write-once warning flag is set from the selected folders through
                // FileUtil.isInWormShare, then passed to the picker.
                mIsShowWormSelectedMoveDialog = FileUtil.isInWormShare(
                        Arrays.stream(this.getActionPendingOrMainMarkedItems())
                                .filter(CollectionItem.class::isInstance)
                                .map(CollectionItem.class::cast)
                                .collect(Collectors.toList()));
                break;
            // NONE launches nothing.
            case NONE:
                return;
            case DOWNLOAD_PATH_MODE:
            default:
                break;
        }
        Bundle bundle = new Bundle();
        bundle.putString("select_source", sourceOption.name());

        int destination;
        String title;
        ArrayList<String> srcRoot;

        if (sourceOption == AbsBasicFragment.SourceOptions.LOCAL) {
            srcRoot = FileUtil.getPathHierarchy(FileUtil.getLocalFolder());
            destination = 1;
        } else {
            destination = mBundle.getInt("destination", 2);
            srcRoot = Common.getRootArrayList();
        }

        bundle.putInt("destination", destination);
        // The last hierarchy entry serves as the picker's initial path and, for downloads, as its
        // title.
        title = srcRoot.get(srcRoot.size() - 1);

        if (AbsBasicFragment.FileActionMode.MOVE_MODE == fileActionMode) {
            bundle.putString("browse_title", getString(R.string.move));
        } else if (AbsBasicFragment.FileActionMode.COPY_MODE == fileActionMode) {
            bundle.putString("browse_title", getString(R.string.copy));
        } else if (AbsBasicFragment.FileActionMode.DOWNLOAD_PATH_MODE == fileActionMode) {
            bundle.putString("browse_title", title);
        }

        // Whatever the source, the picker's browse path is the shared root list.
        ArrayList<String> mSelectRoot = Common.getRootArrayList();
        bundle.putStringArrayList("browse_path", mSelectRoot);
        bundle.putString("init_path", title);
        bundle.putString("browse_mode", AbsBasicFragment.BrowseMode.SELECT_FOLDER_MODE.name());
        bundle.putString("file_action_mode", fileActionMode.name());
        bundle.putString("src_path", srcPath);
        bundle.putBoolean("show_worm_selected_move_dialog", mIsShowWormSelectedMoveDialog);

        Intent intent = new Intent(abActivity, SelectionActivity.class);
        intent.putExtras(bundle);
        this.startActivityForResult(intent, Common.REQUEST_SELECT_DEST);
    }

    /**
     * Downloads the pending item to the private temp folder and shares it. If the temp path cannot
     * be resolved, the error is only printed.
     */
    private void downloadAndShare() {
        try {
            final String tempDir = Utils.getPrivateTempPath();

            doDownloadOpen(tempDir, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void downloadAndOpen() {
        try {
            final String tempDir = Utils.getPrivateTempPath();

            doDownloadOpen(tempDir, false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads mDownloadOpenItem into dstDir, then shares it, plays it as audio or opens it. The
     * pending item is cleared right after the download starts. A copy kept for the failure
     * callback lets a certificate retry restore it.
     */
    private void doDownloadOpen(String dstDir, boolean share) {
        final String path = mDownloadOpenItem.getHref();
        final String fileName = FileUtil.getLastName(path);
        // The local name comes from Utils.findUsableFilePath on dstDir plus the remote name, and
        // the download is set to overwrite any file with that name.
        String usablePath = Utils.findUsableFilePath(dstDir + "/" + fileName);
        final File dstFile = new File(usablePath);

        final ResourceItem tempItem = mDownloadOpenItem;
        String source = mConnectionManager.getItemUrl(path);
        DownloadData downloadData =
                new DownloadData(dstFile.getName(), source, dstFile.getParent(), mDownloadOpenItem.getContentLength(), mConnectionManager.getUserInputAddress(), mConnectionManager.getQCID());
        downloadData.conflictAction = SAFUtils.ConflictAction.Overwrite;
        DownloadManager downloadManager = new DownloadManager(abActivity, downloadData
                , new DownloadManager.DownloadCallback() {
            @Override
            public void onFinished() {
                String dstPath = dstFile.getAbsolutePath();
                if (share) {
                    openSendIntent(dstPath);
                } else {
                    if (Utils.isAudio(false, dstPath)) {
                        if (abActivity instanceof AudioPlay) {
                            AudioPlay audioPlay = (AudioPlay) abActivity;
                            audioPlay.playAudio(dstPath);
                        }
                    } else {
                        openViewIntent(dstPath);
                    }
                }
            }

            @Override
            public void onFailed(Exception exception) {
                // Only certificate failures retry, after restoring the pending item the retry
                // reads; other failures show a connection error.
                if (exception instanceof SSLHandshakeException || exception instanceof SSLPeerUnverifiedException) {
                    mDownloadOpenItem = tempItem;
                    handleCertificateException(exception, () -> doDownloadOpen(dstDir, share));
                } else {
                    showError(R.string.connection_failed);
                }
            }
        });
        downloadManager.startDownload();
        mDownloadOpenItem = null;
        // Both panels refresh from the cache as soon as the download has started.
        refresh(RefreshMode.BOTH, CacheFileManager.EnumMode.CACHE_MODE);
    }

    /**
     * Returns each source item whose title equals the title of some target item. It compares every
     * pair, and an item is added once per matching target entry.
     */
    protected List<BaseItem> compareDuplicate(List<? extends BaseItem> resList, List<? extends BaseItem> paeList) {
        List<BaseItem> list = new ArrayList<>();
        for (BaseItem res : resList) {
            for (BaseItem pae : paeList) {
                if (res.getTitle().equals(pae.getTitle())) {
                    list.add(res);
                }
            }
        }
        return list;
    }

    /**
     * Copies or moves the pending or marked items to dstPath. When the request came from the list
     * panel, the operation and folder flags for delayedRefresh are set first. Web-API connections
     * queue the command with overwrite mode NONE; otherwise the target is first checked for name
     * clashes.
     */
    private void doCopyMove(final String dstPath, final AbsBasicFragment.FileActionMode fileActionMode) {
        BaseItem[] items = this.getActionPendingOrMainMarkedItems();
        BackgroundTaskService instance = BackgroundTaskService.getInstance();

        // Nothing happens without the service or a selection.
        if (null == instance || 0 == items.length) {
            return;
        }

        // Moving the open folder itself marks it as current, so delayedRefresh steps back. Moving
        // or copying into the open folder marks it as the target, so both panels reload.
        if (isMoreActionFromList.get() && null != actionPendingItem) { // Action request from list
            switch (fileActionMode) {
                case MOVE_MODE:
                    mListOperation = RemoteFileClickOptions.MOVE;

                    if (actionPendingItem instanceof CollectionItem) {
                        CollectionItem collectionItem = (CollectionItem) actionPendingItem;
                        if (mCurrentPath.equals(collectionItem.getHref())) {
                            isCurrentFolderFromList.set(true);
                        } else if (mCurrentPath.equals(dstPath)) {
                            isTargetCurrentFolderFromList.set(true);
                        }
                    }
                    break;

                case COPY_MODE:
                    mListOperation = RemoteFileClickOptions.COPY;
                    if (mCurrentPath.equals(dstPath)) {
                        isTargetCurrentFolderFromList.set(true);
                    }
                    break;
                default:
                    break;
            }
        }

        instance.clear();
        // dstPath is passed through Utilities.convertDirPath before any command uses it.
        String actionDstPath = Utilities.convertDirPath(dstPath);
        if (mConnectionManager.isHaveWebApi()) {
            this.addCopyMoveCommands(items, actionDstPath, OverWriteMode.NONE, fileActionMode);
        } else {
            this.doCopyMoveForWebDav(items, actionDstPath, fileActionMode);
        }
        this.closeActionMode();
    }

    // check webDAV file conflict
    private void doCopyMoveForWebDav(final BaseItem[] resItems, final String path, final AbsBasicFragment.FileActionMode fileActionMode) {
        // Lists the target folder off the main thread. If the listing fails, null is returned, an
        // error is shown and the copy or move is dropped.
        AsyncTask<Void, Void, List<ResourceItem>> checkDuplicate =
                new AsyncTask<Void, Void, List<ResourceItem>>() {

                    // Lists offset 0 through Common.LOAD_LIMIT entries of the target, in cache
                    // mode with the web-API sort preferences; only those entries are compared.
                    @Override
                    protected List<ResourceItem> doInBackground(final Void... params) {
                        RemoteList remoteList = null;
                        try {
                            RemoteFileSortType sortType = PreferenceHelper.getWebApiSortType();
                            FileSortOrder sortOrder = PreferenceHelper.getWebApiSortOrder();
                            remoteList = mConnectionManager.listPathItems(
                                    CacheFileManager.EnumMode.CACHE_MODE, path, 0,
                                    Common.LOAD_LIMIT, sortType, sortOrder);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }

                        return remoteList.getResourceItems();
                    }

                    @Override
                    protected void onPostExecute(List<ResourceItem> result) {
                        if (null == result) {
                            showError(R.string.connection_failed);
                            return;
                        }

                        List<BaseItem> resItemList = Arrays.asList(resItems);
                        List<? extends BaseItem> paeItemList = result;
                        List<BaseItem> duplicateList = compareDuplicate(resItemList, paeItemList);

                        // Without clashes the command is queued with mode NONE. Otherwise the user
                        // chooses overwrite or skip; rename is masked out and cancel queues
                        // nothing.
                        if (null == duplicateList || 0 >= duplicateList.size()) {
                            addCopyMoveCommands(resItems, path, OverWriteMode.NONE, fileActionMode);
                        } else {
                            new ConflictActionSheet(abActivity)
                                    .setTitle(R.string.check_overwrite)
                                    .setActionMask(ConflictActionSheet.ActionMask.NO_RENAME)
                                    .buildActionSheet(
                                            new ConflictActionSheet.MenuAction() {
                                                @Override
                                                public void onOverwrite() {
                                                    addCopyMoveCommands(resItems, path, OverWriteMode.OVERWRITE, fileActionMode);
                                                }

                                                @Override
                                                public void onIgnore() {
                                                    addCopyMoveCommands(resItems, path, OverWriteMode.SKIP, fileActionMode);
                                                }

                                                @Override
                                                public void onRename() {

                                                }

                                                @Override
                                                public void onCancel() {}
                                            })
                                    .show();
                        }
                    }
                };
        checkDuplicate.execute();
    }

    /**
     * Queues a single copy or move command for all items. For moves, each source href goes into
     * the remote filter set and each item is marked hideable, so list loads hide them. Any filter
     * entry for the same name at the destination is removed.
     */
    private void addCopyMoveCommands(final BaseItem[] resItems, final String path, final OverWriteMode overWriteMode, final AbsBasicFragment.FileActionMode fileActionMode) {
        HashSet<String> fileFilter = Common.getFileFilterSet(AbsBasicFragment.SourceOptions.REMOTE);
        ArrayList<String> paths = new ArrayList<String>();

        for (BaseItem baseItem : resItems) {
            ResourceItem resourceItem = (ResourceItem) baseItem;
            paths.add(resourceItem.getHref());

            if (AbsBasicFragment.FileActionMode.MOVE_MODE == fileActionMode) {
                fileFilter.add(resourceItem.getHref());
                resourceItem.setCanHide(true);
                fileFilter.remove(path + resourceItem.getTitle());
            }
        }

        if (AbsBasicFragment.FileActionMode.COPY_MODE == fileActionMode) {
            BackgroundTaskService.getInstance().addCommand(createCopyCommand(paths, path, overWriteMode));
        } else if (AbsBasicFragment.FileActionMode.MOVE_MODE == fileActionMode) {
            // Flags a two-panel move into the parent of the open folder, so delayedRefresh also
            // reloads the list panel.
            mIsMoveToList.set(isShowTwoPanel && new File(path).getPath().equals(FileUtil.getParentFolderPath(mCurrentPath)));
            BackgroundTaskService.getInstance().addCommand(createMoveCommand(paths, path, overWriteMode));
        }
        execTransferCommand();
    }

    /**
     * Prompts for a new name, prefilled with the current last segment. Line breaks are stripped
     * and the name trimmed; an empty name leaves the dialog open. Invalid characters or a clash
     * with a loaded main-panel item show an error.
     */
    private void doRename(ResourceItem item) {
        mListOperation = RemoteFileClickOptions.RENAME;
        BackgroundTaskService instance = BackgroundTaskService.getInstance();

        if (null == instance) {
            return;
        }
        final String path = item.getHref();
        final InputDialogFragment inputFragment = InputDialogFragment.newInstance(Utilities.getLastName(path));
        inputFragment.setOnOKClickListener(v -> {
            String fdName = inputFragment.getInputText().replaceAll("[\\n\\r]", "").trim();

            if (fdName.isEmpty()) {
                return;
            }

            String errorString = "";
            if (mConnectionManager.isHaveWebApi()) {
                errorString = Common.checkWebApiInvalidChar(fdName, true);
            } else {
                errorString = Utils.checkExcludeInvalidPattern(fdName);
            }

            if (!errorString.isEmpty()) {
                showError(errorString);
                return;
            }

            String originPath = path;
            if (originPath.endsWith("/")) {
                originPath = originPath.substring(0, originPath.length() - 1);
            }

            // Example: /share/dir/ is trimmed to /share/dir, whose last slash is at index 6, so
            // the name new gives /share/new.
            int lastIndex = originPath.lastIndexOf("/");
            String newPath = originPath.substring(0, lastIndex + 1) + fdName;

            ContentListFragment fragment = getMainFragment();
            // Clashes are found by looking up newPath among the main panel's item ids.
            if (null != fragment && 0 <= fragment.getItemIndexById(newPath)) {
                showError(R.string.error_rename_same_name);
                return;
            }

            // When the open folder itself is renamed from the list panel, delayedRefresh later
            // switches to this path.
            if (isCurrentFolderFromList.get()) {
                renameCurrentPath = newPath;
            }

            instance.clear();
            instance.addCommand(createRenameCommand(originPath, fdName));
            this.execCommand();
            inputFragment.dismiss();
            closeActionMode();
        });

        inputFragment.show(getChildFragmentManager(), null);
    }

    /**
     * Confirms, then deletes the given items. The message adds a write-once note when any item is
     * locked. On confirmation the queue is cleared and one delete command per item is queued.
     */
    private void doDelete(final ResourceItem... resourceItems) {
        mListOperation = RemoteFileClickOptions.DELETE;

        final String rm_all;
        if (FileUtil.containsLockedFile(resourceItems)) {
            rm_all = this.getString(R.string.delete_select) + "\n\n" + this.getString(R.string.worm_delete_select_note);
        } else {
            rm_all = this.getString(R.string.delete_select);
        }

        new AlertDialog.Builder(abActivity)
                .setTitle(R.string.app_name)
                .setMessage(rm_all)
                .setPositiveButton(android.R.string.yes,
                        (dialog, which) -> {
                            BackgroundTaskService instance = BackgroundTaskService.getInstance();
                            if (null == instance) {
                                return;
                            }

                            instance.clear();

                            for (BaseItem baseItem : resourceItems) {
                                ResourceItem resourceItem = (ResourceItem) baseItem;
                                instance.addCommand(createDeleteCommand(resourceItem.getHref()));
                            }
                            this.execCommand();
                            closeActionMode();
                        })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Every copy, including the re-runs from solveFileConflict, is built through this protected
     * factory.
     */
    protected Command createCopyCommand(final ArrayList<String> srcPaths, final String dstPath, final OverWriteMode overWriteMode) {
        return new Copy(srcPaths, dstPath, overWriteMode);
    }

    protected Command createMoveCommand(final ArrayList<String> srcPaths, final String dstPath, final OverWriteMode overWriteMode) {
        return new Move(srcPaths, dstPath, overWriteMode);
    }

    /**
     * Web-API deletes run as DeleteAsync; without the web API a plain Delete is used.
     */
    protected Command createDeleteCommand(final String path) {
        if (mConnectionManager.isHaveWebApi()) {
            return new DeleteAsync(path);
        } else {
            // Drop the cached listing of the parent folder
            CacheManager.getInstance().removeCache(FileUtil.getParentFolderPath(path));
            return new Delete(path);
        }
    }

    protected Command createRenameCommand(final String path, final String name) {
        return new Rename(path, name);
    }

    /**
     * Turns picture items into pager entries with a large thumbnail URL, plus a medium preview URL
     * only for files larger than Common.MB. Other files and null entries are skipped.
     */
    @Override
    protected ArrayList<ImagePagerFragment.PagerImageItem> extractImageItemList(final List<? extends BaseItem> itemList) {
        ArrayList<ImagePagerFragment.PagerImageItem> imageItemList = new ArrayList<>();

        for (BaseItem baseItem : itemList) {
            ResourceItem resourceItem = (ResourceItem) baseItem;
            if (null == resourceItem) {
                continue;
            }

            String path = resourceItem.getHref();
            if (Utils.isPicture(path)) {
                String thumb = mConnectionManager.getThumbUrl(path, Thumbnail.THUMB_LARGE);
                String preview = null;
                String title = Utilities.getLastName(path);
                long size = resourceItem.getContentLength();
                if (size > Common.MB) {
                    preview = mConnectionManager.getThumbUrl(path, Thumbnail.THUMB_MEDIUM);
                }

                Date lastModifyDate = resourceItem.getLastModifiedDate();
                ImagePagerFragment.PagerImageItem pagerImageItem = new ImagePagerFragment.PagerImageItem(path, thumb, preview, title, size, lastModifyDate);
                imageItemList.add(pagerImageItem);
            }
        }

        return imageItemList;
    }

    /**
     * Shows a loading page, loads the selected image's parent folder into the main list, then
     * opens the pager at the selected image. Picking another image updates the current path, the
     * image size and the list-panel check, and the pager fetches more images from the same folder
     * on demand.
     */
    @Override
    protected void showImagePagerFragment(final String selectPath, final CacheFileManager.EnumMode enumMode) {
        this.replaceFragment(R.id.ResourceList_Main, LoadingFragment.newInstance());
        this.loadImages(selectPath, enumMode, () -> {
            ArrayList<ImagePagerFragment.PagerImageItem> pagerImageItemList = extractImageItemList(mMainRemoteList.getResourceItems());
            // Stays 0 when the selected path is not among the images.
            int index = 0;
            for (int i = 0; i < pagerImageItemList.size(); ++i) {
                if (selectPath.equals(pagerImageItemList.get(i).getPath())) {
                    index = i;
                    break;
                }
            }
            lastRemoteSelection = -1;

            final ImagePagerFragment imagePagerFragment;
            imagePagerFragment = ImagePagerFragment.newInstance(pagerImageItemList, index);
            imagePagerFragment.setSwapControl(getSwipeControl());
            // Remembers the image's row, matched by title, for scroll restore once the main list
            // is shown again.
            imagePagerFragment.setOnImageSelectedListener((item, position) -> {
                List<ResourceItem> resourceItems = mMainRemoteList.getResourceItems();
                for (int i = 0; i < resourceItems.size(); ++i) {
                    if (resourceItems.get(i).getTitle().equals(item.getTitle())) {
                        lastRemoteSelection = i;
                        break;
                    }
                }

                updateCurrentPath(item.getPath());
                mImageSize = item.getSize();

                ContentListFragment fileListFragment = getListFragment();
                if (isShowTwoPanel && null != fileListFragment) {
                    AdvancedItemAdapter itemAdapter = (AdvancedItemAdapter) fileListFragment.getItemAdapter();
                    if (null != itemAdapter) {
                        List<AdvancedItem> mainItemList = itemAdapter.getShowingItems();
                        // The search starts at the pager position, not at 0, and stops at the
                        // first row whose id is the new current path.
                        for (int i = position; i < mainItemList.size(); ++i) {
                            if (mCurrentPath.equals(mainItemList.get(i).getId())) {
                                fileListFragment.setItemChecked(i, true);
                                break;
                            }
                        }
                    }
                }
            });

            imagePagerFragment.setPagelessLoader(new PagelessLoader<Void>() {
                @Override
                public Void loadMore() {
                    loadImages(selectPath, CacheFileManager.EnumMode.FORCE_MODE,
                            () -> {
                                imagePagerFragment.setImageItems(extractImageItemList(mMainRemoteList.getResourceItems()));
                                if (!isShowTwoPanel || mIsFullScreen) {
                                    Toast.makeText(abActivity, R.string.loading, Toast.LENGTH_SHORT).show();
                                }
                            });
                    return null;
                }

                @Override
                public boolean isNeedLoadMore() {
                    // More pages exist while the server total exceeds the number loaded.
                    return mMainRemoteList.getTotal() > mMainRemoteList.getLoaded();
                }
            });

            replaceFragment(R.id.ResourceList_Main, imagePagerFragment);
        });
    }

    /**
     * Loads the folder containing selectPath into the main list on the thread pool, then runs
     * runnable on the UI thread. Certificate failures start certificate handling with a retry of
     * the whole pager setup and skip runnable. Other errors are printed, and runnable still runs
     * with whatever was loaded.
     */
    private void loadImages(String selectPath, CacheFileManager.EnumMode enumMode, Runnable runnable) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    String path = FileUtil.getParentFolderPath(selectPath);
                    loadMainContent(path, enumMode);
                } catch (SSLHandshakeException | SSLPeerUnverifiedException exception) {
                    handleCertificateException(exception, () -> showImagePagerFragment(selectPath, enumMode));
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    runnable.run();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Embedded viewer page pointed at the item's server URL.
     */
    @Override
    protected Fragment getWebViewFragment(String path) {
        WebViewFragment webViewFragment = WebViewFragment.newInstance();
        webViewFragment.setUrl(mConnectionManager.getItemUrl(path));
        return webViewFragment;
    }

    /**
     * Opens a file as a special-content page. The history gains the file's href, and the main
     * panel's scroll position is saved for the way back.
     */
    private void procSpecialItem(ResourceItem item) {
        Bundle bundle = new Bundle();
        bundle.putString("browse_title", item.getTitle());

        ArrayList<String> historyList = new ArrayList<>(mHistoryList);
        historyList.add(item.getHref());
        bundle.putStringArrayList("browse_path", historyList);

        bundle.putString("browse_parent", mTitleText);
        bundle.putString("browse_mode", getBrowseMode().name());
        bundle.putBoolean("browse_is_folder", false);
        bundle.putLong("browse_size", item.getContentLength());

        ContentListFragment fragment = getMainFragment();
        if (null != fragment) {
            bundle.putInt("browse_position", fragment.getFirstVisiblePosition());
            bundle.putInt("browse_top", fragment.getFirstVisibleTop());
        }

        itemClickListener.onItemClicked(bundle);
    }

    /**
     * Opens a folder as a new page. It passes the history plus the folder's href, the browse and
     * action modes, the download and write-once flags, and the current scroll position.
     */
    protected void processCollection(final CollectionItem item) {
        Bundle bundle = new Bundle();
        bundle.putString("browse_title", item.getTitle());

        ArrayList<String> historyList = new ArrayList<>(mHistoryList);
        historyList.add(item.getHref());
        bundle.putStringArrayList("browse_path", historyList);

        bundle.putString("browse_parent", mTitleText);
        bundle.putString("browse_mode", getBrowseMode().name());
        bundle.putString("file_action_mode", mFileActionMode.name());
        bundle.putBoolean("allow_create_folder", allowCreateFolder);
        bundle.putBoolean("browse_is_folder", true);

        // Entering a share from the root adopts its share download permission, which then carries
        // down to deeper pages.
        if (getHistoryDeep() == 1 && this.mHistoryList.get(0).equals("/")) {
            mAllowDownload = item.getAllowShareDownload();
        }

        bundle.putBoolean("show_worm_selected_move_dialog", mIsShowWormSelectedMoveDialog);
        bundle.putBoolean("allow_download", mAllowDownload);
        bundle.putInt("destination", mBundle.getInt("destination", 2));
        Bundle parentBundle = this.getArguments();
        // src_path is passed on from this page's own arguments, empty when there are none.
        bundle.putString("src_path", (null == parentBundle) ? "" : parentBundle.getString("src_path"));

        ContentListFragment fragment = getMainFragment();
        if (null != fragment) {
            bundle.putInt("browse_position", fragment.getFirstVisiblePosition());
            bundle.putInt("browse_top", fragment.getFirstVisibleTop());
        }

        itemClickListener.onItemClicked(bundle);
        Promotion.checkAfterChangePage(abActivity, historyList);
    }

    private void mailLink(ResourceItem item) {
        mailLink(item.getHref());
        closeActionMode();
    }

    /**
     * Mails a share link for the path. The cast expects a WebDAV manager, and every caller reaches
     * this only when isHaveWebApi is false. [__COMMENT__] in the template is replaced by the link.
     */
    private void mailLink(String path) {
        String link = ((WebDavConnectionManager) mConnectionManager).getItemShareUrl(path);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        String context = this.getString(R.string.email_link_context);
        context = context.replace("[__COMMENT__]", link);


        sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.email_title));
        sendIntent.putExtra(Intent.EXTRA_TEXT, context);
        this.startActivityWithChooser(sendIntent, getString(R.string.sharing_share));
    }

    /**
     * Opens a remote file straight from its server URL in an external app. Unknown types, and
     * types no app handles, fall back to Common.selectMimeType. Otherwise the HTTPS warning
     * wrapper launches the intent and then checks for a promotion.
     */
    public void openRemoteIntent(final Context localContext, final String path) {
        String tempUrl = mConnectionManager.getItemUrl(path);

        if (Utils.isPicture(path)) {
            // The thumbnail parameter is appended with & when the URL already has a query string,
            // otherwise with ?.
            final String delimiter = (tempUrl.contains("?")) ? "&" : "?";
            tempUrl += delimiter + "thumbnail=" + Common.getThumbnail();
        }

        Uri resource = Uri.parse(tempUrl);

        Intent intent = new Intent(Intent.ACTION_VIEW, resource);
        MimeTypeMap mMap = MimeTypeMap.getSingleton(localContext);
        String type = mMap.getMIMETypeByFileName(path);

        // With no type known from the file name, the user picks a type instead.
        if (null == type) {
            Common.selectMimeType(localContext, resource);
            return;
        }

        intent.setDataAndType(resource, type);
        final PackageManager packageManager = localContext.getPackageManager();
        final int searchSecureFlag = PackageManager.MATCH_DEFAULT_ONLY;
        final List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent,
                searchSecureFlag);

        if (resInfoList.size() > 0) {
            Utils.viewIntentWithHttpsWarning(localContext, intent, () -> {
                Promotion.checkOpenIntent(abActivity, path);
                return null;
            });
        } else {
            Common.selectMimeType(localContext, resource);
        }
    }

    private void openSendIntent(final String dstPath) {
        final Context localContext = abActivity;
        final File mFile = new File(dstPath);
        Uri uriDesti = FileProvider.getUriForFile(localContext,
                "com.zalvono.dsfile.fileprovider",
                mFile);

        String type;
        MimeTypeMap mMap = MimeTypeMap.getSingleton(localContext);
        type = mMap.getMIMETypeByFileName(dstPath);
        if (null == type) {
            type = "*/*";
        }

        final Intent intent = new Intent(
                Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uriDesti);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        final PackageManager packageManager = localContext.getPackageManager();
        final int searchSecureFlag = PackageManager.MATCH_DEFAULT_ONLY;
        final List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent,
                searchSecureFlag);

        if (resInfoList.size() <= 0) {
            intent.setType("*/*");
        }

        localContext.startActivity(intent);
    }

    /**
     * Opens a downloaded file. Scoped-storage files use SynoFile's URI, others a FileProvider URI.
     * With no known type or no handling app, the type chooser is shown.
     */
    private void openViewIntent(final String dstPath) {
        final Context localContext = abActivity;
        String type;
        Uri uri;
        SynoFile synoFile = new SynoFile(dstPath);
        if (!synoFile.isScopedStorage()) {
            uri = FileProvider.getUriForFile(localContext, "com.zalvono.dsfile.fileprovider", new File(dstPath));
        } else {
            uri = synoFile.getUri(true);
        }

        MimeTypeMap mMap = MimeTypeMap.getSingleton(localContext);
        type = mMap.getMIMETypeByFileName(dstPath);
        if (null == type) {
            Common.selectMimeType(localContext, uri);
        } else {
            final Intent intent = new Intent(
                    Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            final PackageManager packageManager = localContext.getPackageManager();
            final int searchSecureFlag = PackageManager.MATCH_DEFAULT_ONLY;
            final List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent,
                    searchSecureFlag);

            if (resInfoList.size() > 0) {
                localContext.startActivity(intent);
                Promotion.checkOpenIntent(abActivity, dstPath);
            } else {
                Common.selectMimeType(localContext, uri);
            }
        }
    }

    private Intent getOpenIntent(final Context localContext, final String path) {
        String tempUrl = mConnectionManager.getItemUrl(path);
        if (Utils.isPicture(path) && !mConnectionManager.isHaveWebApi()) {
            final String delimiter = (tempUrl.contains("?")) ? "&" : "?";
            tempUrl += delimiter + "thumbnail=" + Common.getThumbnail();
        }

        Uri resource = Uri.parse(tempUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        MimeTypeMap mMap = MimeTypeMap.getSingleton(localContext);
        String type = mMap.getMIMETypeByFileName(path);
        if (null == type) {
            type = "*/*";
        }

        intent.setDataAndType(resource, type);
        final PackageManager packageManager = localContext.getPackageManager();
        final int searchSecureFlag = PackageManager.MATCH_DEFAULT_ONLY;
        final List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent,
                searchSecureFlag);

        if (resInfoList.size() <= 0) {
            intent.setDataAndType(resource, "*/*");
        }

        return intent;
    }

    /**
     * Streams a video to an external player. Sibling files whose base name starts with the video's
     * base name and whose extension is a supported subtitle type are attached as the parallel
     * subs.name and subs extras.
     */
    private void openVideoFile(ResourceItem item) {
        final Context context = abActivity;
        final String path = item.getHref();
        final Uri resource = Uri.parse(mConnectionManager.getItemUrl(path));
        final Intent intent = new Intent(Intent.ACTION_VIEW, resource);
        final String videoPath = item.getTitle();

        ContentListFragment fragment = getMainFragment();
        if (null != fragment) {
            List<? extends ResourceItem> resourceItemList = (List<? extends ResourceItem>) fragment.getListItems();
            List<String> subtitleTitles = new ArrayList<>();
            List<Uri> subtitleUris = new ArrayList<>();

            for (ResourceItem resource_item : resourceItemList) {
                if (resource_item instanceof FileItem) {
                    String subtitleTitle = resource_item.getTitle();

                    // The video's own entry is skipped.
                    if (TextUtils.equals(subtitleTitle, videoPath)) { // itself
                        continue;
                    }
                    String noExtVideoPath = FileUtil.getNameWithoutExt(videoPath);
                    String noExtSubtitlePath = FileUtil.getNameWithoutExt(subtitleTitle);
                    // Example: for movie.mkv, a sibling movie.srt matches when
                    // FileUtil.getNameWithoutExt returns movie for both, while other.srt does not.
                    if (noExtSubtitlePath.startsWith(noExtVideoPath)) {
                        String ext= FileUtil.getExt(subtitleTitle);
                        if(isSupportSubType(ext)) {
                            subtitleTitles.add(subtitleTitle);
                            subtitleUris.add(Uri.parse(mConnectionManager.getItemUrl(resource_item.getHref())));
                        }
                    }
                }
            }

            // The extras are added only when at least one subtitle was found; both arrays share
            // the same order.
            if (subtitleTitles.size() > 0) {
                intent.putExtra("subs.name", subtitleTitles.toArray(new String[subtitleTitles.size()]));
                intent.putExtra("subs", subtitleUris.toArray(new Uri[subtitleUris.size()]));
            }
        }

        MimeTypeMap mMap = MimeTypeMap.getSingleton(context);
        String mimeType = mMap.getMIMETypeByFileName(path);
        if (null == mimeType) {
            Common.selectMimeType(context, resource);
            return;
        }

        intent.setDataAndType(resource, mimeType);

        final PackageManager packageManager = context.getPackageManager();
        final int searchSecureFlag = PackageManager.MATCH_DEFAULT_ONLY;
        final List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent,
                searchSecureFlag);

        if (resInfoList.size() > 0) {
            Utils.viewIntentWithHttpsWarning(context, intent, () -> {
                Promotion.checkOpenIntent(abActivity, path);
                return null;
            });
        } else {
            Common.selectMimeType(context, resource);
        }
    }

    /**
     * Case-insensitive match against srt, ass, ssa, smi and sami; the loop bound equals the array
     * length.
     */
    private boolean isSupportSubType(String type){
        String[] supportType={"srt","ass","ssa","smi","sami"};
        for(int i=0;i<5;i++){
            if(supportType[i].equalsIgnoreCase(type)){
                return true;
            }
        }
        return false;
    }

    /**
     * Records the open, then streams videos or hands other files to openRemoteIntent.
     */
    private void openRemoteFile(ResourceItem item) {
        String path = item.getHref();
        UDCHelper.recordOpenFile(item);

        if (Utils.isStreamingVideo(path)) {
            openVideoFile(item);
        } else {
            openRemoteIntent(abActivity, item.getHref());
        }
    }

    /**
     * Requests a pinned home-screen shortcut whose id is the item's href, so pinning the same file
     * again reuses that id. The intent comes from getOpenIntent and the icon from the file name.
     */
    private void addShortcut(ResourceItem item) {
        final Context context = this.requireContext();

        int resourceId = Utils.getIconResIdByFileName(item.getHref());
        Intent intent = this.getOpenIntent(abActivity, item.getHref());
        ShortcutInfoCompat build = new ShortcutInfoCompat.Builder(context, item.getHref())
                .setIcon(IconCompat.createWithResource(context, resourceId))
                .setShortLabel(Utilities.getLastName(item.getHref()))
                .setIntent(intent)
                .build();
        ShortcutManagerCompat.requestPinShortcut(context, build, null);

        closeActionMode();
    }

    /**
     * Both executors pass mProcessCommandAction, so completion schedules a delayed refresh.
     */
    public void execCommand() {
        this.execCommand(mProcessCommandAction);
    }

    public void execTransferCommand() {
        this.execTransferCommand(mProcessCommandAction);
    }

    /**
     * Creates a folder directly on the PB connection in the background, showing a processing
     * dialog. Success refreshes. Failure shows the server's error, titled with the last segment of
     * the failing URL or with the app name, and refreshes after OK.
     */
    private void mkDirForPB(final String path, final String dirName) {
        if (!AbsConnectionManager.getPBInstance().isLogin()) {
            return;
        }
        // If building the dialog throws NullPointerException, it stays null and the work still
        // starts.
        ProgressDialog progressDialog = null;
        try {
            if (null == abActivity) {
                abActivity = (AppCompatActivity) getActivity();
            }
            progressDialog = new ProgressDialog(abActivity);
            progressDialog.setMessage(getResources().getString(R.string.processing));
        } catch (NullPointerException e) {
        }

        final AbstractThreadWork asyncTask = new AbstractThreadWork() {
            WebIOException exception = null;

            @Override
            public void onWorking() {
                try {
                    AbsConnectionManager.getPBInstance().makeDir(path, dirName);
                } catch (WebIOException e) {
                    exception = e;
                } catch (IOException e) {
                    // Plain IO errors are wrapped, so onComplete handles a single exception type.
                    exception = new WebIOException(e);
                }
            }

            @Override
            public void onComplete() {
                if (null == exception) { // success
                    mProcessCommandAction.refresh();
                } else { // failed
                    // The failing URL is decoded before its last segment becomes the title.
                    String url = Uri.decode(exception.getUrl());
                    String title = !TextUtils.isEmpty(url) ? Utilities.getLastName(url) : getResources().getString(R.string.app_name);
                    String message = exception.getErrorString();

                    new AlertDialog.Builder(abActivity)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    (dialog, which) -> {
                                        mProcessCommandAction.refresh();
                                    })
                            .show();
                }
            }
        };

        // Cancelling the progress dialog ends the worker thread.
        asyncTask.setOnCancelListener((DialogInterface.OnCancelListener) dialog -> asyncTask.endThread());
        asyncTask.setProgressDialog(progressDialog);
        asyncTask.startWork();
    }

    /**
     * Handles results from the permission flow, the document-tree picker, the destination picker
     * and the upload picker. Missing data or an invisible fragment discards the result, and apart
     * from the permission result only RESULT_OK proceeds.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null == data || !isFragmentVisible) {
            return;
        }

        Bundle bundle = data.getExtras();

        // Permission request result
        if (requestCode == Common.REQUEST_STORAGE_PERMISSION) {
            Utils.handlePermissionResult(getActivity(), resultCode, actionAfterGrantPermission);
            return;
        } else if (Activity.RESULT_OK != resultCode) {
            return;
        } else if (requestCode == Common.REQUEST_DOCUMENT_TREE_DOWNLOAD) {
            // The granted tree permission is persisted with read and write access before the
            // pending download continues.
            Uri treeUri = data.getData();
            abActivity.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            downloadOrOpen();
            return;
        } else if (requestCode == Common.REQUEST_SELECT_DEST) {
            AbsBasicFragment.FileActionMode fileActionMode = FileActionMode.valueOf(bundle.getString("file_action_mode"));
            // Copy and move start at once; downloads first pass the storage permission check.
            mSelectedDstPath = bundle.getString("browse_path", "");

            if (FileActionMode.COPY_MODE == fileActionMode || FileActionMode.MOVE_MODE == fileActionMode) {
                this.doCopyMove(mSelectedDstPath, fileActionMode);
            } else if (FileActionMode.DOWNLOAD_PATH_MODE == fileActionMode) {
                checkGranted(this::downloadOrOpen);
            }
            return;
        } else if (requestCode == Common.REQUEST_SELECT_UPLOAD) {
            // The views refresh before the upload is queued.
            this.refresh(RefreshMode.BOTH, CacheFileManager.EnumMode.CACHE_MODE);
            AbsBasicFragment.BrowseMode mBrowseMode = AbsBasicFragment.BrowseMode.valueOf(bundle.getString("browse_mode"));

            if (BrowseMode.SELECT_FILES_MODE == mBrowseMode) {
                List<SelectedItem> selection = new ArrayList<>();
                String[] uploadFilePaths = bundle.getStringArray("upload_file_path");
                String[] uploadFileNames = bundle.getStringArray("upload_file_name");
                long[] uploadFileSizes = bundle.getLongArray("upload_file_size");

                // Loops over the path array's length, so the size and name arrays need at least as
                // many entries.
                for (int i = 0; i < uploadFilePaths.length; i++) {
                    SelectedItem item = new SelectedItem(uploadFilePaths[i], uploadFileSizes[i], uploadFileNames[i]);
                    selection.add(item);
                }

                String currentFolderPath = bundle.getString("upload_folder_path");
                // Remembers the local folder, so the next upload picker starts there.
                Utils.setLastFolder(currentFolderPath);
                this.uploadSelect(selection, mCurrentPath, mProcessCommandAction);
            }
            return;
        }
    }

    /**
     * Remembers the chosen local folder. Without a pending item, the selection is downloaded in
     * the background once notification permission is granted. With one, that single file is
     * downloaded into the folder and opened.
     */
    private void downloadOrOpen() {
        Utils.setLocalFolder(mSelectedDstPath);
        if (null == mDownloadOpenItem) {
            Utils.checkNotificationPermission(abActivity, isGranted -> {
                if (isGranted) {
                    doDownloadBackground(mSelectedDstPath);
                }
                return null;
            });
        } else {
            doDownloadOpen(mSelectedDstPath, false);
        }
    }

    /**
     * Both panels load through loadContentInternal but keep separate RemoteLists.
     */
    @Override
    protected List<? extends BaseItem> loadMainContent(final String path, final CacheFileManager.EnumMode mode) throws Exception {
        return this.loadContentInternal(mMainRemoteList, path, mode);
    }

    @Override
    protected List<? extends BaseItem> loadListContent(final String path, final CacheFileManager.EnumMode mode) throws Exception {
        return this.loadContentInternal(mListRemoteList, path, mode);
    }

    /**
     * Builds a new main-panel fragment from copies of the loaded items. An active action mode
     * reopens edit mode on it, and is finished when every row can be hidden. Scrolling is restored
     * from the arguments, or from the pager's last image row.
     */
    @Override
    protected void onLoadMainContentSucceed(final String path, final List<? extends BaseItem> itemList) {
        boolean forceOpen = false;
        List<ResourceItem> resourceItems = createNewResourceItems(itemList);

        if (null != this.mActionModeEdit) {
            forceOpen = true;
        }

        // destination 4 is passed to the adapter as its isFavorite flag.
        boolean isFavorite = (mBundle.getInt("destination", 2) == 4);
        AdvancedItemAdapter mainItemAdapter = new AdvancedItemAdapter(abActivity, resourceItems, isFavorite);
        final ContentListFragment.ViewMode viewMode;
        if (BrowseMode.BROWSE == this.getBrowseMode()) {
            mainItemAdapter.setMenuButtonVisible(true);
            viewMode = mainViewMode;
        } else {
            mainItemAdapter.setMenuButtonVisible(false);
            viewMode = ContentListFragment.ViewMode.LIST;
        }

        final AdvancedContentListFragment fragment = AdvancedContentListFragment.newInstance();
        fragment.setItemAdapter(mainItemAdapter);
        fragment.setCheckable(false);
        fragment.setEditMode(forceOpen);
        fragment.setViewMode(viewMode);

        fragment.setOnFragmentViewCreated(() -> {
            refreshMenu();

            int lastY = mBundle.getInt("browse_position", 0);
            int top = mBundle.getInt("browse_top", 0);

            // Coming back from the image pager puts the last viewed image's row at the top.
            if (lastRemoteSelection != -1) {
                lastY = lastRemoteSelection;
                top = 0;
            }

            fragment.setSelectionFromTop(lastY, top);

            if (BrowseMode.BROWSE != getBrowseMode()) {
                fragment.setSwipeRefreshEnable(false);
            } else {
                fragment.setRefreshCallback(
                        () -> refreshContent());
            }
        });

        // Loading more fetches the next page of the open folder in FORCE_MODE and returns copies
        // of all accumulated items.
        fragment.setPagelessLoader(new PagelessLoader<List<? extends BaseItem>>() {
            @Override
            public List<? extends BaseItem> loadMore() throws Exception {
                List<? extends BaseItem> itemList = loadMainContent(mCurrentPath, CacheFileManager.EnumMode.FORCE_MODE);
                return createNewResourceItems(itemList);
            }

            @Override
            public boolean isNeedLoadMore() {
                return mMainRemoteList.getTotal() > mMainRemoteList.getLoaded();
            }
        });

        bindMainItemClickAction(fragment);
        this.replaceFragment(R.id.ResourceList_Main, fragment);
        if (forceOpen && !mainItemAdapter.hasCanNotHideItem()) {
            this.mActionModeEdit.finish();
        }
    }

    /**
     * Copies file and folder items through their copy constructors; items of any other class are
     * dropped.
     */
    private List<ResourceItem> createNewResourceItems(List<? extends BaseItem> itemList) {
        List<ResourceItem> resourceItems = new ArrayList<>();
        for (BaseItem baseitem : itemList) {
            if (baseitem instanceof FileItem) {
                resourceItems.add(new FileItem((FileItem) baseitem));
            } else if (baseitem instanceof CollectionItem) {
                resourceItems.add(new CollectionItem((CollectionItem) baseitem));
            }
        }
        return resourceItems;
    }

    /**
     * Builds the list-panel fragment, applying visibility rules in order, with later rules
     * overriding earlier ones. On normal pages files are hidden, so the panel shows folders. Paths
     * in the remote filter set are hidden. On special-content pages folders are hidden, and files
     * show only when they pass the filename filter.
     */
    @Override
    protected void onLoadListContentSucceed(final String path, final List<? extends BaseItem> itemList) {
        List<ResourceItem> resourceItems = createNewResourceItems(itemList);
        FileFilter fileFilter = null;

        if (this.isSpecialContent()) {
            fileFilter = this.getFileFilterByFilename(mCurrentPath);
        }
        HashSet<String> fileFilterSet = Common.getFileFilterSet(AbsBasicFragment.SourceOptions.REMOTE);

        for (ResourceItem child : resourceItems) {
            if (!this.isSpecialContent() && child instanceof FileItem) {
                child.setCanHide(true);
            }

            if (fileFilterSet.contains(child.getHref())) {
                child.setCanHide(true);
            }

            if (null == fileFilter) {
                continue;
            }

            // Example: on an image page, a sibling photo that passes the filter is shown even if
            // it is in the filter set, because this rule runs last.
            if (child instanceof FileItem) {
                child.setCanHide(!fileFilter.filter(child.getHref()));
            } else {
                child.setCanHide(true);
            }
        }

        mListLayoutAdapter = new AdvancedItemAdapter(abActivity, resourceItems);
        mListLayoutAdapter.setMenuButtonVisible((BrowseMode.BROWSE == getBrowseMode()));
        // The open folder's row is selected here; the view-created callback checks the last
        // history entry and scrolls to the open folder.
        mListLayoutAdapter.setSelection(mListLayoutAdapter.getPositionById(mCurrentPath));

        final AdvancedContentListFragment fragment = AdvancedContentListFragment.newInstance();
        fragment.setItemAdapter(mListLayoutAdapter);

        // USB rows are marked at the top level, except in favorites.
        if (isFirstFolder(true) && !mHistoryList.get(0).equals("[__FAVORITE__]")) {
            mListLayoutAdapter.setItemUSB();
        }
        this.replaceFragment(R.id.ResourceList_List, fragment);
        fragment.setCheckable(true);

        bindListItemClickAction(fragment);
        fragment.setOnFragmentViewCreated(() -> {
            int index = mHistoryList.size();
            if (index > 1) {
                fragment.setItemCheckedById(mHistoryList.get(index - 1), true);
            }
            fragment.setSelectionFromTop(fragment.getItemAdapter().getPositionById(mCurrentPath), 0);
            fragment.setSwipeRefreshEnable(false);
        });

        fragment.setPagelessLoader(new PagelessLoader<List<? extends BaseItem>>() {
            @Override
            public List<? extends BaseItem> loadMore() throws Exception {
                Fragment contentFragment = getContentFragment();
                if (contentFragment instanceof ImagePagerFragment) {
                    ImagePagerFragment imagePagerFragment = (ImagePagerFragment) contentFragment;
                    imagePagerFragment.loadMore();
                }

                int index = mHistoryList.size();
                // The list panel shows the parent level, so paging loads the second-to-last
                // history entry, or the open path when history has a single entry. An image pager
                // on the right also loads more first.
                String currentPath = (index > 1) ? mHistoryList.get(index - 2) : mCurrentPath;
                List<? extends BaseItem> itemList = loadListContent(currentPath, CacheFileManager.EnumMode.FORCE_MODE);
                return createNewResourceItems(itemList);
            }

            @Override
            public boolean isNeedLoadMore() {
                return mListRemoteList.getTotal() > mListRemoteList.getLoaded();
            }
        });
    }

    /**
     * Requests the next page starting at the list's loaded count, with Common.LOAD_LIMIT entries
     * and the web-API sort preferences. The page is appended only when its offset is 0 or beyond
     * the list's current offset; example: reply offset 100 against list offset 50 is appended, 50
     * against 50 is not. Returns all accumulated items.
     */
    private List<? extends BaseItem> loadContentInternal(final RemoteList remoteList,
                                                         final String path,
                                                         final CacheFileManager.EnumMode mode) throws Exception {
        RemoteFileSortType sortType = PreferenceHelper.getWebApiSortType();
        FileSortOrder sortOrder = PreferenceHelper.getWebApiSortOrder();

        RemoteList newList = mConnectionManager.listPathItems(mode, path, remoteList.getLoaded(), Common.LOAD_LIMIT, sortType, sortOrder);
        int loadedSizeNew = newList.getOffset();
        if (0 == loadedSizeNew || loadedSizeNew > remoteList.getOffset()) {
            remoteList.addNewList(newList);
        }

        return remoteList.getResourceItems();
    }

    /**
     * Returns the menu item with its icon set to a mutated copy of the drawable, at alpha 128 of
     * 255 when disabled. Mutating keeps the alpha change from reaching other users of the same
     * resource. Without a drawable, the item is returned unchanged.
     */
    private MenuItem getIconMenuItem(Menu menu, int resId, int menuId, boolean enable) {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), resId, null);
        if (null == drawable) {
            return menu.findItem(menuId);
        }

        drawable.mutate();
        if (!enable) {
            drawable.setAlpha(128);
        }
        return menu.findItem(menuId).setIcon(drawable);
    }

    /**
     * Re-queues a copy or move from a conflict bundle with the chosen overwrite mode. Any action
     * other than overwrite or ignore returns without queuing.
     */
    private void solveFileConflict(Bundle bundle) {
        Command.CommandName commandName = Command.CommandName.valueOf(bundle.getString(
                "tr_command"));
        ArrayList<String> srcPaths =
                bundle.getStringArrayList("tr_srcsname");
        String dstPath = bundle.getString("tr_dstname");
        String action = bundle.getString("file_conflict_action");

        OverWriteMode overWriteMode;
        switch (action) {
            case "overwrite":
                overWriteMode = OverWriteMode.OVERWRITE;
                break;
            case "ignore":
                overWriteMode = OverWriteMode.SKIP;
                break;
            default:
                // Not support now.
                return;
        }

        // Command names other than copy and move queue nothing, but transfer execution still
        // starts.
        switch (commandName) {
            case COPY:
                BackgroundTaskService.getInstance().addCommand(
                        createCopyCommand(srcPaths, dstPath, overWriteMode));
                break;
            case MOVE:
                BackgroundTaskService.getInstance().addCommand(
                        createMoveCommand(srcPaths, dstPath, overWriteMode));
                break;
        }
        execTransferCommand();
    }

    /**
     * Multi-select mode for the main panel; its menu is recomputed from the marked items each time
     * it is prepared.
     */
    private class RemoteActionModeEdit extends ActionModeEdit {

        RemoteActionModeEdit(final boolean isLongClick) {
            super(isLongClick);

            menuResource = R.menu.resource_edit_menu;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            BaseItem[] items = getMainMarkedItems();
            int markedLeng = getMainMarkedItemCount();

            // Bit flags over the selection: 8 for any folder, 1 for an open file, 2 for a locked
            // file, 4 for an expired file.
            int wormFlag = 0;
            for (BaseItem baseItem : items) {
                ResourceItem item = (ResourceItem) baseItem;
                if (item.getItemType() == AdvancedItem.ItemType.COLLECTION_MODE) {
                    wormFlag |= 8;
                } else if (item instanceof FileItem) {
                    WormVo.Worm.State state = item.getWormState();
                    if (state.isOpen()) {
                        wormFlag |= 1;
                    } else if (state.isLocked()) {
                        wormFlag |= 2;
                    } else if (state.isExpired()) {
                        wormFlag |= 4;
                    }
                }
            }

            ResourceItem singleSelectedItem = getMainExactOneSelectedItem(ResourceItem.class);

            // Example: one locked file gives 2, so move, rename and delete are off. A locked plus
            // an open file give 3, so delete is allowed but move is not. Any folder (8) turns pin
            // off.
            boolean canCopy = (markedLeng > 0);
            boolean canDownload = (markedLeng > 0) && mAllowDownload;
            boolean canPin = ((wormFlag & 8) == 0) && (markedLeng > 0) && mAllowDownload;
            boolean canMove = ((wormFlag & (2 | 4)) == 0);
            boolean canRename = false;
            boolean canExtract = false;
            boolean canProperty = false;
            boolean canOpen = false;
            boolean canShortcut = false;
            boolean canDelete;

            // Properties, rename, extract, open and shortcut need exactly one marked item; open
            // and shortcut also need a file and download rights.
            if (singleSelectedItem != null) {
                canDelete = (wormFlag != 2);
                canProperty = true;
                canRename = canMove;
                canExtract = singleSelectedItem.isCompressFile();
                if ((singleSelectedItem instanceof FileItem) && mAllowDownload) {
                    canOpen = true;
                    canShortcut = true;
                }
            } else {  //multiple selections
                canDelete = (markedLeng > 0) && (wormFlag != 2);
                canMove = canMove && (markedLeng > 0);
            }

            boolean canCompress = (markedLeng > 0) && mConnectionManager.isSupportArchive();
            boolean canShare;
            // Web-API sharing accepts any non-empty selection. Mailing a link without it needs
            // exactly one marked item and no folder.
            if (mConnectionManager.isHaveWebApi()) {
                canShare = mConnectionManager.isSupportSharing() && (markedLeng > 0);
            } else {
                canShare = (markedLeng == 1) && ((wormFlag & 8) == 0);
            }

            MenuItem shareMenuItem = menu.findItem(R.id.menu_item_share);
            MenuItem compressMenuItem = menu.findItem(R.id.menu_item_compress);
            shareMenuItem.setVisible(canShare);
            compressMenuItem.setVisible(canCompress);

            MenuItem propertyMenuItem = menu.findItem(R.id.menu_item_property);
            MenuItem renameMenuItem = menu.findItem(R.id.menu_item_rename);
            MenuItem extractMenuItem = menu.findItem(R.id.menu_item_extract);
            MenuItem openMenuItem = menu.findItem(R.id.menu_item_open);
            MenuItem shortcutMenuItem = menu.findItem(R.id.menu_item_shortcut);
            propertyMenuItem.setVisible(canProperty);
            renameMenuItem.setVisible(canRename);
            extractMenuItem.setVisible(canExtract);
            openMenuItem.setVisible(canOpen);
            shortcutMenuItem.setVisible(canShortcut);

            // Disallowed actions get half-transparent icons, in addition to being disabled or
            // hidden below.
            MenuItem mvMnuItem = getIconMenuItem(menu, R.drawable.tool_move, R.id.menu_item_move, canMove);
            MenuItem cpMnuItem = getIconMenuItem(menu, R.drawable.tool_copy, R.id.menu_item_copy, canCopy);
            MenuItem rmMnuItem = getIconMenuItem(menu, R.drawable.tool_trash, R.id.menu_item_delete, canDelete);
            MenuItem dlMnuItem = getIconMenuItem(menu, R.drawable.tool_download, R.id.menu_item_download, canDownload);
            MenuItem pinMnuItem = getIconMenuItem(menu, R.drawable.tool_pin, R.id.menu_item_pin, canPin);

            mvMnuItem.setEnabled(canMove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Two-panel layouts keep these actions in the bar and disable them when not allowed;
            // single-panel layouts put them in the overflow and hide them.
            if (isShowTwoPanel) {
                cpMnuItem.setEnabled(canCopy).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                rmMnuItem.setEnabled(canDelete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                dlMnuItem.setEnabled(canDownload).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                pinMnuItem.setEnabled(canPin).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                cpMnuItem.setVisible(canCopy).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                rmMnuItem.setVisible(canDelete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                dlMnuItem.setVisible(canDownload).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                pinMnuItem.setVisible(canPin).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }

            return false;
        }

        /**
         * Routes a toolbar action. Move, copy, delete, download, pin, compress and web-API share
         * act on the pending or marked items. Properties, rename, extract, open, shortcut and
         * mailing a link act only when exactly one item is selected.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            ResourceItem singleSelectedItem = getMainExactOneSelectedItem(ResourceItem.class);

            int id = item.getItemId();
            if (id == R.id.menu_item_move) {
                selectDestination(AbsBasicFragment.SourceOptions.REMOTE, AbsBasicFragment.FileActionMode.MOVE_MODE);
            } else if (id == R.id.menu_item_copy) {
                selectDestination(AbsBasicFragment.SourceOptions.REMOTE, AbsBasicFragment.FileActionMode.COPY_MODE);
            } else if (id == R.id.menu_item_delete) {
                // Only resource items are passed on to doDelete.
                ResourceItem[] checkedAdvancedItems =
                        Arrays.stream(getActionPendingOrMainMarkedItems())
                                .filter(ResourceItem.class::isInstance)
                                .map(ResourceItem.class::cast).toArray(ResourceItem[]::new);
                doDelete(checkedAdvancedItems);
            } else if (id == R.id.menu_item_download) {
                if (!mAllowDownload) {
                    showError(R.string.error_privilege_not_enough);
                    return false;
                }
                selectDestination(AbsBasicFragment.SourceOptions.LOCAL, FileActionMode.DOWNLOAD_PATH_MODE);
            } else if (id == R.id.menu_item_pin) {
                checkPermissionBeforeShowPinFileConfirm(null);
            } else if (id == R.id.menu_item_share) {
                if (mConnectionManager.isHaveWebApi()) {
                    createShareLink();
                } else {
                    if (null != singleSelectedItem) {
                        mailLink(singleSelectedItem);
                    }
                }
            } else if (id == R.id.menu_item_compress) {
                CompressFiles();
            } else if (id == R.id.menu_item_property) {
                if (null != singleSelectedItem) {
                    ContentListFragment fragment = getMainFragment();
                    List<? extends ResourceItem> list = Collections.emptyList();
                    if (fragment != null) {
                        list = (List<? extends ResourceItem>) fragment.getListItems();
                    }
                    ResourcePropertyFragment.newInstance(list, singleSelectedItem)
                            .show(getChildFragmentManager(), null);
                    closeActionMode();
                }
            } else if (id == R.id.menu_item_rename) {
                if (null != singleSelectedItem) {
                    doRename(singleSelectedItem);
                }
            } else if (id == R.id.menu_item_extract) {
                if (null != singleSelectedItem && singleSelectedItem.isCompressFile()) {
                    ExtractFragment.newInstance(singleSelectedItem, mCurrentPath)
                            .show(getChildFragmentManager(), null);
                    closeActionMode();
                }
            } else if (id == R.id.menu_item_open) {
                if (!mAllowDownload) {
                    showError(R.string.error_privilege_not_enough);
                    return false;
                }

                if (null != singleSelectedItem) {
                    openRemoteFile(singleSelectedItem);
                }
            } else if (id == R.id.menu_item_shortcut) {
                if (!mAllowDownload) {
                    showError(R.string.error_privilege_not_enough);
                    return false;
                }

                if (null != singleSelectedItem) {
                    addShortcut(singleSelectedItem);
                }
            }

            return false;
        }
    }

    /**
     * Starts a server-side directory-size task for each selected folder behind a non-cancelable
     * spinner, then hands over to polling. A folder whose task fails to start is only logged and
     * left out of mDirSizeTaskIds.
     */
    private class CalcDirSizeTask extends android.os.AsyncTask<Void, Void, Void> {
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
        protected Void doInBackground(Void... params) {
            String taskId;
            // Fresh maps for each run; they are written here in the background and read later by
            // polling on the handler thread.
            mDirSizeTaskIds = new HashMap<>();
            mDirFiles = new HashMap<>();
            for (String path : srcPaths) {
                try {
                    taskId = ((WebApiConnectionManager) mConnectionManager).startDirSizeTask(path);
                    mDirSizeTaskIds.put(path, taskId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * The first poll is sent immediately; later rounds are delayed by the polling method
         * itself.
         */
        @Override
        protected void onPostExecute(Void result) {
            mPollingHandler.sendEmptyMessage(0);
        }
    }
}
