/*
 * Hosts the app's main screen: a navigation drawer whose choice swaps a fragment into
 * content_frame for local files, the remote server, photo backup or background tasks, with
 * Settings opened as a separate activity. It also receives files shared from other apps: the URIs
 * are held in parcelableArrayList while SelectionActivity picks a destination, then CopyFileTask
 * copies them to a local folder, or Put commands are queued on BackgroundTaskService and
 * UploadFileTask runs them. The remote and task pages keep a back stack of Bundles in PageData,
 * which onBackPressed and the BrowseHistory methods walk. The activity binds to
 * BackgroundTaskService and PlaybackService, and the first page is chosen only once the GDPR
 * agreement callback arrives.
 */
package com.zalvono.DSfile.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.AudioPlay;
import com.zalvono.DSfile.BackgroundTaskService;
import com.zalvono.DSfile.BrowseHistory;
import com.zalvono.DSfile.CacheManager;
import com.zalvono.DSfile.PageData;
import com.zalvono.DSfile.PlaybackService;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.WebDavConnectionManager;
import com.zalvono.DSfile.WebIOException;
import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.command.Put;
import com.zalvono.DSfile.events.IndicatorEvent;
import com.zalvono.DSfile.fragments.BackgroundTaskFragment;
import com.zalvono.DSfile.fragments.DrawerFragment;
import com.zalvono.DSfile.fragments.LocalPagerFragment;
import com.zalvono.DSfile.fragments.ResourceListFragment;
import com.zalvono.DSfile.fragments.ResourcePagerFragment;
import com.zalvono.DSfile.photobackup.PBStatusFragment;
import com.zalvono.DSfile.promotion.Promotion;
import com.zalvono.DSfile.util.Common;
import com.zalvono.DSfile.util.DSfileInsetsHelper;
import com.zalvono.DSfile.util.EventBusUtils;
import com.zalvono.DSfile.util.FileUtil;
import com.zalvono.DSfile.util.PreferenceHelper;
import com.zalvono.DSfile.util.SynoLog;
import com.zalvono.DSfile.util.UDCHelper;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.util.data.FileSortOrder;
import com.zalvono.DSfile.util.data.OverWriteMode;
import com.zalvono.DSfile.util.data.RemoteFileSortType;
import com.zalvono.DSfile.widget.ConflictActionSheet;
import com.zalvono.DSfile.widget.HistoryWidgetView;
import com.zalvono.lib.manager.CacheFileManager;
import com.zalvono.lib.util.Utilities;
import com.zalvono.sylibx.gdprhelper.AgreementInfo;
import com.zalvono.sylibx.gdprhelper.GDPRHelper;
import com.zalvono.sylibx.synofile.SynoFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the BrowseHistory for content fragments; its history methods pick the PageData stack
 * from the drawer's checked position, so history only exists for MODE_REMOTE and MODE_TASK.
 */
public class MainActivity extends BaseActivity implements
        AudioPlay, BrowseHistory, GDPRHelper.Callbacks, DrawerFragment.NavigationDrawerCallbacks, BackgroundTaskService.LoadDBTasksListener {

    private static final String LOG_TAG = "MainActivity";
    /**
     * Request code for the SelectionActivity launched by SelectUploadFolder; onActivityResult
     * tells local copy, remote upload and login-first apart under it.
     */
    public static final int SELECT_EXTRA_DESTINATION = 318;
    /**
     * Drawer positions: selectItem switches on them, mLastDrawerPos stores them, and the
     * "select_page" intent extra carries one of them.
     */
    public static final int MODE_SETTING = 0;
    public static final int MODE_LOCAL = 1;
    public static final int MODE_REMOTE = 2;
    public static final int MODE_TASK = 3;
    public static final int MODE_PHOTO_BACKUP = 4;
    public static final int MODE_MIXED = 5;
    /**
     * Milliseconds in which a second back press, after the toast, leaves the activity.
     */
    private static final int BACK_DELAY = 2000;
    private static final int REQUEST_PERMISSION_FOR_COPY = 101;
    /**
     * Compared with resultCode, not requestCode: SelectionActivity returns it when the user must
     * log in before uploading.
     */
    final int REQUEST_LOGIN_FIRST = 12345;
    /**
     * Answers that onFileExist gives CopyFileTask. OVERWRITE_CANCEL (-1) is also what
     * doInBackground returns when the whole copy is stopped.
     */
    private static final int OVERWRITE_ALL = 0;
    private static final int OVERWRITE_SKIP = 1;
    private static final int OVERWRITE_RENAME = 2;
    private static final int OVERWRITE_CANCEL = -1;
    /**
     * Destination picked in SelectionActivity, kept in a field so the permission and document-tree
     * results can resume copyFile with the same path.
     */
    private String mSelectedDstPath;
    /**
     * Back stack of list Bundles for the remote page when the server has no Web API and folders
     * are shown with ResourceListFragment.
     */
    private PageData mRemotePageData;
    /**
     * Pager state handed back by the pager fragments through the setters below, and passed to
     * newInstance when their drawer item is selected again.
     */
    private List<PageData> mRemotePagerFragmentPageDataList;
    private List<PageData> mLocalPagerFragmentPageDataList;
    private int mRemotePagePos;
    private int mLocalPagePos;
    /**
     * Back stack for the background task page; selectItem clears it each time MODE_TASK is chosen.
     */
    private PageData mTaskPageData;
    private Toolbar mToolBar;
    private DrawerLayout mDrawerLayout;
    private DrawerFragment mDrawerFragment;
    /**
     * Position of the last page built by selectItem; a second tap on it resets or rewinds that
     * page instead of rebuilding it.
     */
    private int mLastDrawerPos;
    /**
     * Set when the BackgroundTaskService connection is live. It also guards the unbind in
     * onDestroy, and localeReceiver clears it so onResume binds again.
     */
    private boolean mIsBindBackgroundTaskService = false;
    private boolean mIsBindPlayerService = false;
    private PlaybackService mPlaybackService = null;
    private ActionBarDrawerToggle mDrawerToggle;
    private ServiceConnection mPlaybackConnection;
    /**
     * URIs from a share intent. Non-null means share mode: onGDPRAgreed and
     * onLoadDBTasksFinishLoading then skip normal page selection. copyFile reads it, and the
     * remote upload path sets it back to null once items are built.
     */
    private ArrayList<? extends Parcelable> parcelableArrayList = null;
    /**
     * Names already in the upload destination, filled by hasCommonFilename and grown by execUpload
     * in rename mode so later items avoid names given to earlier ones.
     */
    private Set<String> mCacheFilenameSet;
    /**
     * Action bar custom view set aside while the drawer is open, so the drawer title can show in
     * its place; it is put back when the drawer closes.
     */
    protected HistoryWidgetView mHistoryWidget = null;
    /**
     * True during the BACK_DELAY window after the exit toast; delayExitHandler clears it.
     */
    private boolean backPressed = false;
    /**
     * Referrer host and its version name, captured in handleShareIntent and passed to
     * UDCHelper.recordShareInfo when an upload starts.
     */
    private String callerPackage = "";
    private String callerVersion = "";
    /**
     * Maps a drawer position to its history stack; every position other than MODE_REMOTE and
     * MODE_TASK gives null, so addToHistory, popHistoryWithTimes and replaceTopHistory do nothing
     * there.
     */
    private final Function<Integer, PageData> mPageDataSwitchFunc = pos -> {
        PageData ans = null;
        switch (pos) {
            case MODE_REMOTE:
                ans = mRemotePageData;
                break;
            case MODE_TASK:
                ans = mTaskPageData;
                break;
            default:
                break;
        }
        return ans;
    };
    /**
     * On a system locale change, clears CacheManager and the bind flag; the flag change makes the
     * next onResume call bindService again.
     */
    private final BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mIsBindBackgroundTaskService = false;
            CacheManager.getInstance().clearCache();
        }
    };
    /**
     * Navigation click when the toolbar shows the drawer icon: opens the drawer, or closes it if
     * any part is visible.
     */
    private final View.OnClickListener mRootToolbarClickListener = view -> {
        if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    };

    /**
     * Installed by onIndicatorEvent when a page asks for a back arrow; the arrow then follows the
     * same history path as the system back key.
     */
    private final View.OnClickListener mFolderToolbarClickListener = view -> {
        onBackPressed();
    };
    private final View.OnClickListener mImageViewerToolbarClickListener = view -> {
        onBackPressed();
    };
    /**
     * Called by the remote pager to save its pages and current index; selectItem(MODE_REMOTE)
     * rebuilds the pager from them when the Web API is present.
     */
    public void setRemotePagerFragmentPageDataList(List<PageData> remotePagerFragmentPageDataList, int position) {
        mRemotePagerFragmentPageDataList = remotePagerFragmentPageDataList;
        mRemotePagePos = position;
    }

    /**
     * Same as above for the local pager, used by the MODE_LOCAL case in selectItem.
     */
    public void setLocalPagerFragmentPageDataList(List<PageData> localPagerFragmentPageDataList, int position) {
        mLocalPagerFragmentPageDataList = localPagerFragmentPageDataList;
        mLocalPagePos = position;
    }

    /**
     * Connection to BackgroundTaskService. On connect it reaches the service through its static
     * instance, not through the binder, and registers this activity as LoadDBTasksListener before
     * asking it to load transfers.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BackgroundTaskService.getInstance().hideOngoing(false);
            BackgroundTaskService.getInstance().setLoadDBTasksListener(MainActivity.this);
            mIsBindBackgroundTaskService = true;
            BackgroundTaskService.getInstance().sendLoadTransferMessage();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIsBindBackgroundTaskService = false;
        }
    };

    /**
     * Pads the main content for the navigation bar, the toolbar for status and caption bars, and
     * Main_container for those plus the keyboard (IME).
     */
    @Override
    protected void applyInsetsToContentView(View contentView) {
        DSfileInsetsHelper.applyInsets(contentView.findViewById(R.id.main_content), WindowInsetsCompat.Type.navigationBars(), true);
        DSfileInsetsHelper.applyInsets(contentView.findViewById(R.id.toolbar),
                WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.captionBar());
        DSfileInsetsHelper.applyInsets(contentView.findViewById(R.id.Main_container),
                WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.captionBar() | WindowInsetsCompat.Type.ime());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        // Binds only on a fresh start with no running service instance; onResume binds again in
        // the other cases.
        if(savedInstanceState == null) {
            if(BackgroundTaskService.getInstance() == null && !mIsBindBackgroundTaskService) {
                Intent bindIntent = new Intent(this, BackgroundTaskService.class);
                bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
            }
        }

        setupGestureExclusionArea();
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mToolBar = findViewById(R.id.toolbar);

        setSupportActionBar(mToolBar);
        mDrawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Fresh history stacks for each creation; earlier navigation is not restored from
        // savedInstanceState.
        mRemotePageData = new PageData();
        mTaskPageData = new PageData();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // While the drawer is open the title is shown and the history widget is removed from the
        // action bar; closing the drawer restores the widget if one was saved.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                mToolBar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                    mHistoryWidget = ((HistoryWidgetView) getSupportActionBar().getCustomView());
                    getSupportActionBar().setCustomView(null);
                }
                updateTitle();
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    if (mHistoryWidget != null)
                        getSupportActionBar().setCustomView(mHistoryWidget);
                }
                updateTitle();
            }
        };

        // The indicator starts as the drawer icon; onIndicatorEvent turns it off to show the
        // navi_back arrow set here.
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.navi_back);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // No page fragment is placed here: onGDPRAgreed selects the first page once the agreement
        // check calls back.
        checkGDPR();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // The locale receiver is not exported, so only the system broadcast and in-app senders
        // reach it; onDestroy unregisters it.
        ContextCompat.registerReceiver(this, localeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Asks for notification permission at startup; the callback ignores the result.
        Utils.checkNotificationPermission(this, false, granted -> null);

        setupPromotion();

    }

    /**
     * Excludes the rectangle from Utils.getGestureRect from system gestures on the decor view, so
     * swipes there go to the app and not to the system.
     */
    private void setupGestureExclusionArea() {
        View rootView = getWindow().getDecorView();
        ArrayList<Rect> allowList = new ArrayList<>();
        allowList.add(Utils.getGestureRect(this));

        ViewCompat.setSystemGestureExclusionRects(rootView, allowList);
    }

    private void checkGDPR() {
        GDPRHelper.checkAgreement(this, getSupportFragmentManager(), null);
    }

    /**
     * Called once the user has agreed. A share intent takes priority; otherwise the page from the
     * "select_page" extra is shown, with the remote page as default.
     */
    @Override
    public void onGDPRAgreed(boolean uiShown, AgreementInfo agreementInfo, Bundle args) {
        // start LoginActivity only if we are not in share mode
        if(!handleShareIntent(getIntent())) {
            selectItem(getIntent().getIntExtra("select_page", MODE_REMOTE));
        }

        Utils.checkGDPRAgree(this, agreementInfo);
        //Check battery
        Utils.showPowerSettingHint(this, null);
    }

    /**
     * Schedules promotion alarms, and shows a promotion when the activity was started with the
     * "show_promotion" action.
     */
    private void setupPromotion() {
        Promotion.setupNotificationAlarm(this);
        Promotion.setupAfterLogin(this);
        Intent intent = getIntent();
        if (intent != null && "show_promotion".equals(intent.getAction())) {
            Promotion.tryToShowPromotion(this, Promotion.Type.Notification);
        }
    }

    /**
     * Rebuilds the options menu and resyncs the toggle icon with the drawer state; used after
     * drawer moves and page changes.
     */
    private void updateTitle() {
        supportInvalidateOptionsMenu();
        mDrawerToggle.syncState();
    }

    /**
     * Starts SelectionActivity in folder-select mode at the root list. The start side is remote
     * when logged in, otherwise local, and a "select_page" extra overrides both. The shared URIs
     * go along so they survive a login detour.
     */
    private void SelectUploadFolder(ArrayList<? extends Parcelable> parcelableArrayList) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, SelectionActivity.class);

        int selectPage = MainActivity.MODE_REMOTE;
        if (!AbsConnectionManager.getInstance().isLogin())
            selectPage = MainActivity.MODE_LOCAL;

        selectPage = getIntent().getIntExtra("select_page", selectPage);

        ArrayList<String> originPathList = Common.getRootArrayList();
        bundle.putInt("destination", selectPage);
        bundle.putBoolean("show_two_panel", false);
        bundle.putBoolean("select_local_remote", true);
        bundle.putStringArrayList("browse_path", originPathList);
        bundle.putString("browse_mode", AbsBasicFragment.BrowseMode.SELECT_FOLDER_MODE.name());
        bundle.putInt("ignore_login", getIntent().getIntExtra("ignore_login", -1));

        bundle.putParcelableArrayList("shared_intent", parcelableArrayList);
        intent.putExtras(bundle);
        startActivityForResult(intent, SELECT_EXTRA_DESTINATION);
    }

    /**
     * Every result with null data or RESULT_CANCELED falls to the last branch, where in share mode
     * the task is sent back to the calling app.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && resultCode != RESULT_CANCELED) {
            if (requestCode == Common.REQUEST_STORAGE_PERMISSION) {
                // After the storage permission flow, the copy is resumed with the destination
                // saved earlier.
                Utils.handlePermissionResult(this, resultCode, () -> copyFile(mSelectedDstPath));
            } else if (requestCode == Common.REQUEST_DOCUMENT_TREE_DOWNLOAD && resultCode == RESULT_OK) {
                Uri treeUri = data.getData();
                if (treeUri == null) {
                    return;
                }
                // Keeps read and write access to the chosen tree across restarts before copying
                // into it.
                this.getApplicationContext().getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                copyFile(mSelectedDstPath);
            } else if (requestCode == SELECT_EXTRA_DESTINATION && resultCode == RESULT_OK) {
                List<AbsBasicFragment.SelectedItem> selectedItems = new ArrayList<>();
                mSelectedDstPath = data.getStringExtra("browse_path");
                // An empty path from the picker ends handling without copying or uploading.
                if (TextUtils.isEmpty(mSelectedDstPath)) {
                    return;
                } else if (data.hasExtra("select_source") &&
                        data.getStringExtra("select_source")
                                .equals(AbsBasicFragment.SourceOptions.LOCAL.name())) {

                    // Local destination: the copy runs only once checkGranted confirms access to
                    // that path.
                    checkGranted(() -> copyFile(mSelectedDstPath), mSelectedDstPath);
                } else {
                    // Remote destination: each shared URI becomes a SelectedItem with size -1, and
                    // the field is cleared before the upload begins.
                    for (int i = 0; i < parcelableArrayList.size(); i++) {
                        Uri uri = (Uri) parcelableArrayList.get(i);
                        selectedItems.add(new AbsBasicFragment.SelectedItem(uri.toString(), -1L));
                    }
                    parcelableArrayList = null;
                    uploadSelect(selectedItems, mSelectedDstPath);
                }
            } else if (requestCode == SELECT_EXTRA_DESTINATION && resultCode == REQUEST_LOGIN_FIRST) {
                // Login needed first: the shared URIs go to LoginActivity with ignore_login set to
                // 2, so sharing can resume after login.
                Intent intentLogin = new Intent(this, LoginActivity.class);
                ArrayList<Uri> parcelableArrayList =
                        data.getParcelableArrayListExtra("shared_intent");
                if (parcelableArrayList != null) {
                    intentLogin.putParcelableArrayListExtra("shared_intent",
                            parcelableArrayList);
                    intentLogin.putExtra("ignore_login", 2);
                }
                startActivity(intentLogin);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
                // Non-empty share list: return to the calling app instead of staying on this
                // screen.
                if (parcelableArrayList != null && parcelableArrayList.size() > 0) {
                    moveTaskToBack(true);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            if (parcelableArrayList != null && parcelableArrayList.size() > 0) {
                moveTaskToBack(true);
            }
        }
    }

    /**
     * Keeps only the part after the last '/'. Example: "a/b/c.txt" gives "c.txt"; "dir/" gives ""
     * and "x/.." gives "..", and both throw, so the copy loop counts a failure for that URI. Null
     * passes through as null.
     */
    private static String toPlainFileName(String name) throws IOException {
        if (name == null) {
            return null;
        }
        String base = name.substring(name.lastIndexOf('/') + 1);
        if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return base;
    }

    /**
     * Passes only Uri entries of the share list to CopyFileTask; the task is asynchronous and this
     * returns at once.
     */
    private void copyFile(String destination) {
        CopyFileTask copyFileTask = new CopyFileTask();
        copyFileTask.setDestination(destination);
        copyFileTask.execute(parcelableArrayList.stream().filter(Uri.class::isInstance)
                .toArray(Uri[]::new));
    }

    /**
     * Lists up to Common.LOAD_LIMIT entries of the destination through the cache-mode listing and
     * stores their names in mCacheFilenameSet. Returns true if any selected item's file name is
     * among them. Any exception is logged and read as no conflict.
     */
    private boolean hasCommonFilename(List<AbsBasicFragment.SelectedItem> selectItemList, String path) {
        RemoteFileSortType sortType = PreferenceHelper.getWebApiSortType();
        FileSortOrder sortOrder = PreferenceHelper.getWebApiSortOrder();
        try {
            mCacheFilenameSet = Utils.convertItemListToHashSet(AbsConnectionManager.getInstance()
                    .listPathItems(CacheFileManager.EnumMode.CACHE_MODE, path, 0, Common.LOAD_LIMIT, sortType, sortOrder)
                    .getResourceItems());
            for (AbsBasicFragment.SelectedItem selectedItem : selectItemList) {
                String fileName = FileUtil.getFileName(this, selectedItem.mPath);
                if (mCacheFilenameSet.contains(fileName))
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Does nothing when BackgroundTaskService has no instance. Otherwise it clears queued
     * commands, runs the name check on a worker thread because it lists the server, and picks an
     * overwrite mode on the UI thread. WebDAV hides the ignore choice, and Cancel sends the task
     * back without uploading.
     */
    protected void uploadSelect(List<AbsBasicFragment.SelectedItem> selectItemList, final String path) {
        if (BackgroundTaskService.getInstance() == null) {
            return;
        }
        BackgroundTaskService.getInstance().clear();
        final String dstPath = Utilities.convertDirPath(path);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return hasCommonFilename(selectItemList, dstPath);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    new ConflictActionSheet(MainActivity.this)
                            .setTitle(R.string.check_overwrite)
                            .setActionMask(AbsConnectionManager.getInstance() instanceof WebDavConnectionManager ? ConflictActionSheet.ActionMask.NO_IGNORE :
                                    ConflictActionSheet.ActionMask.NONE)
                            .buildActionSheet(new ConflictActionSheet.MenuAction() {
                                @Override
                                public void onOverwrite() {
                                    execUpload(selectItemList, dstPath, OverWriteMode.OVERWRITE);
                                }

                                @Override
                                public void onRename() {
                                    execUpload(selectItemList, dstPath, OverWriteMode.RENAME);
                                }

                                @Override
                                public void onIgnore() {
                                    execUpload(selectItemList, dstPath, OverWriteMode.SKIP);
                                }

                                @Override
                                public void onCancel() {
                                    moveTaskToBack(true);
                                }
                            }).show();
                } else {
                    execUpload(selectItemList, dstPath, OverWriteMode.NONE);
                }
            }
        }.execute();
    }

    /**
     * Queues one Put per item, then starts UploadFileTask. In RENAME mode each name is replaced by
     * one not yet in mCacheFilenameSet and then added to it; so if two shared files are both named
     * a.jpg and a.jpg exists, the two get different new names. An item whose content length is -1
     * is left out.
     */
    private void execUpload(List<AbsBasicFragment.SelectedItem> selectItemList, String path, OverWriteMode destMode) {
        if (BackgroundTaskService.getInstance() == null) {
            return;
        }
        UDCHelper.recordShareInfo(callerPackage, callerVersion);
        for (AbsBasicFragment.SelectedItem item : selectItemList) {
            String destFileName = FileUtil.getFileName(this, item.mPath);
            if (destMode == OverWriteMode.RENAME) {
                destFileName = Utils.findUsableFilePathInSet(destFileName, mCacheFilenameSet);
                mCacheFilenameSet.add(destFileName);
            }
            long fileSize = FileUtil.getContentLength(this, Uri.parse(item.mPath));
            if (fileSize > -1) {
                BackgroundTaskService.getInstance().addCommand(new Put(item.mPath, path, destFileName, fileSize, destMode));
            }
        }

        execUploadCommand();
    }

    /**
     * Also the retry action after a certificate prompt, because the commands stay queued in the
     * service.
     */
    public void execUploadCommand() {
        UploadFileTask task = new UploadFileTask();
        task.execute();
    }

    /**
     * A new intent carrying "select_page" and shared URIs goes to share handling; one carrying
     * "select_page" alone switches pages through the drawer fragment; any other intent is checked
     * as a share.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ("show_promotion".equals(intent.getAction())) {
            Promotion.tryToShowPromotion(this, Promotion.Type.Notification);
        }
        if (intent.hasExtra("select_page")) {
            ArrayList<Uri> list =
                    intent.getParcelableArrayListExtra("shared_intent");
            if (list != null) {
                handleShareIntent(intent);
                return;
            }
            int selectItem = intent.getIntExtra("select_page", MODE_REMOTE);
            mDrawerFragment.onNavigationItemSelected(selectItem);
        } else {
            handleShareIntent(intent);
        }
    }

    /*
     * return value: should skip further process of onGDPRAgreed() or onNewIntent() or not
     */
    private boolean handleShareIntent(Intent intent) {
        setIntent(intent);
        processShareData(intent);
        Uri referrer = getReferrer();
        if(null != referrer){
            callerPackage = referrer.getHost();
            try {
                callerVersion = getPackageManager().getPackageInfo(callerPackage, 0).versionName;
            } catch (Exception e) {
            }
        }

        // Only a non-empty list opens the destination picker; an empty one has already shown a
        // toast and called finishAffinity in doHandleIntentExtras.
        if (parcelableArrayList != null) {
            if (parcelableArrayList.size() > 0) {
                SelectUploadFolder(parcelableArrayList);
            }
            return true;
        }
        return false;
    }

    private void processShareData(Intent intent) {
        parcelableArrayList = doHandleIntentExtras(intent);
    }

    /*
     * implements LoadDBTasksListener
     */
    @Override
    public void onLoadDBTasksFinishLoading(int totalCount) {
        if (parcelableArrayList != null)
            return;
        if (totalCount > 0 && !AbsConnectionManager.getInstance().isLogin()) {
            runOnUiThread(() -> {
                mDrawerFragment.refreshDrawerItems(true);
                selectItem(getIntent().getIntExtra("select_page", MODE_REMOTE));
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the home click first; other items go to the base class.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinds only connections this activity holds; the player is stopped before unbinding and
        // its references are dropped.
        if (mIsBindBackgroundTaskService) {
            unbindService(mConnection);
            mIsBindBackgroundTaskService = false;
        }
        if (mIsBindPlayerService) {
            mPlaybackService.stop();
            unbindService(mPlaybackConnection);
            mPlaybackConnection = null;
            mPlaybackService = null;
        }
        unregisterReceiver(localeReceiver);
    }

    /**
     * Handles a second tap on the current drawer item when its fragment is Resetable: it rewinds
     * to the first page, keeps the fragment, and closes the drawer.
     */
    private void reSelectItem() {
        mHistoryWidget = null;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof Resetable) {
            ((Resetable) fragment).resetToFirstPage();
        }

        mDrawerLayout.closeDrawer(Gravity.START);
    }


    /**
     * Settings always opens at once. Re-tapping the current item resets a Resetable fragment;
     * otherwise the page is rebuilt, and isSameIndex tells the remote list to go back to the root.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        if (position == MODE_SETTING) {
            selectItem(position);
            return;
        }
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        boolean isResetable = (currentFragment instanceof Resetable);
        boolean isSameIndex = (mLastDrawerPos == position);
        if ((isSameIndex && isResetable)) {
            reSelectItem();
        } else {
            selectItem(position, isSameIndex);
        }

    }

    @Override
    public void closeDrawer() {
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    private void selectItem(int position) {
        selectItem(position, false);
    }

    /**
     * Settings opens an activity without changing mLastDrawerPos or the content. Other positions
     * reset the toolbar indicator, build a new fragment, replace the content, and close the
     * drawer.
     */
    private void selectItem(int position, boolean isSameItem) {
        Bundle bundle = null;
        Fragment fragment = null;
        if (position == MODE_SETTING) {
            startActivity(new Intent(this, SettingActivity.class));
        } else {
            mHistoryWidget = null;
            mLastDrawerPos = position;
            EventBus.getDefault().post(IndicatorEvent.setDefault());
            switch (position) {
                case MODE_LOCAL:
                    fragment = mLocalPagerFragmentPageDataList != null ? LocalPagerFragment.newInstance(mLocalPagerFragmentPageDataList, mLocalPagePos) : LocalPagerFragment.newInstance();
                    break;

                case MODE_REMOTE:
                    // Not logged in: opens LoginActivity and finishes this activity; the early
                    // return also skips closing the drawer.
                    if (!AbsConnectionManager.getInstance().isLogin()) {
                        openLoginPage();
                        finish();
                        return;
                    }
                    // With the Web API the remote page is a pager; without it, a plain list opened
                    // on the remote stack's current Bundle.
                    if (AbsConnectionManager.getInstance().isHaveWebApi())
                        fragment = mRemotePagerFragmentPageDataList != null ? ResourcePagerFragment.newInstance(mRemotePagerFragmentPageDataList, mRemotePagePos) : ResourcePagerFragment.newInstance();
                    else {
                        ArrayList<String> browse_paths = null;
                        bundle = mRemotePageData.getCurrentBundle();
                        if (bundle == null) {
                            bundle = new Bundle();
                        }

                        browse_paths = bundle.getStringArrayList("browse_path");

                        // reselecting the same item goes back to the root
                        if (browse_paths == null || isSameItem) {
                            mRemotePageData.clear();
                            browse_paths = Common.getRootArrayList();
                            bundle.putStringArrayList("browse_path", browse_paths);
                        }

                        fragment = ResourceListFragment.newInstance(mDSFolderListener, null, bundle);
                        mRemotePageData.setCurrentBundle(bundle);
                    }
                    break;

                case MODE_PHOTO_BACKUP:
                    fragment = PBStatusFragment.newInstance();
                    break;
                case MODE_TASK:
                    // The task page always starts with an empty back stack.
                    mTaskPageData.clear();
                    fragment = BackgroundTaskFragment.newInstance(mDoneTaskClickListener);
                    break;
                // An unknown position shows an empty Fragment.
                default:
                    fragment = new Fragment();
            }

            fragmentReplace(fragment);
            updateTitle();
        }

        mDrawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Parses the share extras again and stores them, so LoginActivity gets the shared URIs and the
     * promotion action. An empty list makes doHandleIntentExtras call finishAffinity first.
     */
    private void openLoginPage() {
        Intent intent = new Intent(this, LoginActivity.class);
        ArrayList<Uri> parcelableArrayList = doHandleIntentExtras(getIntent());
        this.parcelableArrayList = parcelableArrayList;

        if (parcelableArrayList != null) {
            intent.putParcelableArrayListExtra("shared_intent", parcelableArrayList);
        }
        if("show_promotion".equals(getIntent().getAction())) {
            intent.setAction("show_promotion");
        }
        startActivity(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle after the drawer state is restored, so the icon matches an open or
        // closed drawer.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
        // Passes the configuration change on to the content fragment as well as to the toggle.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null) {
            fragment.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onStart() {
        // Subscriptions start in onStart and are repeated in onResume; onPause and onStop both
        // unregister, so indicator events arrive only while the activity is started and not
        // paused.
        EventBusUtils.registerIfNeed(this);
        super.onStart();
    }

    @Override
    protected void onResume() {
        EventBusUtils.registerIfNeed(this);
        super.onResume();

        // Binds again if the service instance is gone or the bind flag was cleared (for example by
        // localeReceiver); the flag takes bindService's return value.
        if (BackgroundTaskService.getInstance() == null || !mIsBindBackgroundTaskService) {
            Intent bindIntent = new Intent(this, BackgroundTaskService.class);
            mIsBindBackgroundTaskService = bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
        registerStatusListener();
    }

    @Override
    protected void onPause() {
        unRegisterStatusListener();
        EventBusUtils.unRegisterIfNeed(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        EventBusUtils.unRegisterIfNeed(this);
        super.onStop();
    }

    /**
     * Order: close the open drawer; let the content fragment pop its own history; pop this
     * activity's stack for the current page; otherwise the exit rule. Example: with no history,
     * the first press shows the toast and sets backPressed; a second press within 2000 ms exits;
     * after 2000 ms the handler clears it and the toast shows again.
     */
    @Override
    public void onBackPressed() {

        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
            backPressed = false;
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof BrowseHistory) {
            if (((BrowseHistory)fragment).popHistory()) {
                backPressed = false;
                return;
            }
        }

        if (popHistory()) {
            backPressed = false;
            return;
        }

        if (backPressed) {
            super.onBackPressed();
            return;
        } else {
            Toast.makeText(this, R.string.check_to_leave_toast, Toast.LENGTH_SHORT).show();
            delayExitHandler.sendEmptyMessageDelayed(0, BACK_DELAY);
            backPressed = true;
        }
    }

    /**
     * Built without a Looper, so it runs on the creating thread's looper (the main thread here);
     * its only job is to end the exit window.
     */
    Handler delayExitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            backPressed = false;
        }
    };

    /**
     * Moves the clicked list's scroll state from the new Bundle onto the current one before
     * pushing it, so going back restores it. Example: clicking row 12 (top 30) in folder A stores
     * 12/30 on A's Bundle, pushes A, and makes B's Bundle, without those keys, the current one.
     */
    private void updateRemoteBundle(Bundle bundle) {
        int pos = bundle.getInt("browse_position", 0);
        int top = bundle.getInt("browse_top", 0);
        bundle.remove("browse_position");
        bundle.remove("browse_top");
        mRemotePageData.getCurrentBundle().putInt("browse_position", pos);
        mRemotePageData.getCurrentBundle().putInt("browse_top", top);
        addToHistory(mRemotePageData.getCurrentBundle());
        mRemotePageData.setCurrentBundle(bundle);
    }

    /**
     * Implemented by content fragments that can rewind to their first page when their drawer item
     * is tapped again.
     */
    public interface Resetable {
        void resetToFirstPage();
    }

    /**
     * Folder clicks in the non-Web-API remote list: save history, then replace the list with one
     * for the clicked folder.
     */
    private final AbsResourceFragment.ItemClickListener mDSFolderListener = new AbsResourceFragment.ItemClickListener() {
        @Override
        public void onItemClicked(Bundle bundle) {
            updateRemoteBundle(bundle);
            ResourceListFragment newFragment = ResourceListFragment.newInstance(mDSFolderListener, null, bundle);
            fragmentReplace(newFragment);
        }
    };

    /**
     * commitAllowingStateLoss lets a replacement that comes after the state is saved go through
     * without throwing; such a change may be lost if the activity is later restored.
     */
    private void fragmentReplace(Fragment newFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, newFragment);

        transaction.commitAllowingStateLoss();
    }

    @Override
    public void addToHistory(Bundle newBundle) {
        // Uses the drawer's checked position, not mLastDrawerPos, to pick the stack.
        int position = mDrawerFragment.getCheckedItemPosition();
        PageData pageData = mPageDataSwitchFunc.apply(position);
        if (pageData == null) {
            return;
        }
        pageData.push(newBundle);
    }

    @Override
    public boolean popHistory() {
        return popHistoryWithTimes(1);
    }

    /**
     * Pops up to times entries, each popped Bundle becoming current, and shows the last one in a
     * new fragment if any pop happened. Returns true only if all pops succeeded. Example: times 3
     * with 2 entries pops 2, rebuilds the page and returns false. times 0 returns true with no
     * change. A page with no stack returns false.
     */
    @Override
    public boolean popHistoryWithTimes(int times) {
        boolean result = false;
        int position = mDrawerFragment.getCheckedItemPosition();
        PageData pageData = mPageDataSwitchFunc.apply(position);
        if (pageData == null) {
            return result;
        }

        int count = 0;
        for (count = 0; count < times; count++) {
            Bundle poppedBundle = pageData.pop();
            if (poppedBundle == null) {
                break;
            }
            pageData.setCurrentBundle(poppedBundle);
        }

        if (count > 0) {
            Bundle bundle = pageData.getCurrentBundle();
            Fragment targetFragment = null;
            // Only MODE_REMOTE and MODE_TASK reach this point, because every other position
            // returned at the null check above.
            switch (position) {
                case MODE_REMOTE:
                    targetFragment = ResourceListFragment.newInstance(mDSFolderListener, null, bundle);
                    break;
                case MODE_TASK:
                    targetFragment = BackgroundTaskFragment.newInstance(mDoneTaskClickListener, bundle);
                    break;
            }

            fragmentReplace(targetFragment);
        }

        if (count == times) {
            result = true;
        }
        return result;
    }

    @Override
    public void replaceTopHistory(Bundle newBundle) {
        int position = mDrawerFragment.getCheckedItemPosition();
        PageData pageData = mPageDataSwitchFunc.apply(position);
        if (pageData == null) {
            return;
        }
        pageData.setCurrentBundle(newBundle);
    }

    /**
     * Listens for several player broadcasts but reacts only to playback completion, by unbinding
     * from PlaybackService. Here mPlaybackService keeps its reference; only the flag is cleared.
     */
    protected final BroadcastReceiver mNotifyStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!action.equals("com.zalvono.dsfile.playbackcomplete"))
                return;
            if (mIsBindPlayerService) {
                unbindService(mPlaybackConnection);
                mIsBindPlayerService = false;
            }
        }
    };

    /**
     * Source order: an explicit "shared_intent" list, then ACTION_SEND_MULTIPLE, then ACTION_SEND.
     * Any other intent gives null, meaning not a share. An empty result shows the unsupported-type
     * toast and calls finishAffinity but is still returned.
     */
    private ArrayList<Uri> doHandleIntentExtras(Intent intent) {

        final String ACTION_SEND = Intent.ACTION_SEND;
        final String ACTION_SEND_MULTIPLE = Intent.ACTION_SEND_MULTIPLE;
        ArrayList<Uri> parcelableArrayList = null;
        ArrayList<Uri> parcelableExtra =
                intent.getParcelableArrayListExtra("shared_intent");
        if (parcelableExtra != null) {
            parcelableArrayList = intent.getParcelableArrayListExtra("shared_intent");
        } else if (intent.getAction() != null) {
            if (intent.getAction().compareTo(ACTION_SEND_MULTIPLE) == 0) {
                parcelableArrayList = doHandleIntentMulti(intent.getExtras());
            } else if (intent.getAction().compareTo(ACTION_SEND) == 0) {
                parcelableArrayList = doHandleIntentSingle(intent.getExtras());
            }
        }
        if (parcelableArrayList != null && parcelableArrayList.size() <= 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.filetype_unsupported), Toast.LENGTH_LONG).show();
            finishAffinity();
        }

        return parcelableArrayList;
    }

    /**
     * A missing EXTRA_STREAM gives an empty list, which the caller then reports as unsupported.
     */
    private ArrayList<Uri> doHandleIntentSingle(Bundle extras) {
        ArrayList<Uri> parcelableArrayList = new ArrayList<>();
        Object obj = extras.get(Intent.EXTRA_STREAM);
        if (obj == null) {
            return parcelableArrayList;
        }
        Uri u = (Uri) obj;
        parcelableArrayList.add(u);
        return parcelableArrayList;
    }

    private ArrayList<Uri> doHandleIntentMulti(Bundle extras) {
        ArrayList<Uri> parcelableArrayList = new ArrayList<>();
        // EXTRA_STREAM is read as a raw ArrayList and each entry is cast to Uri; a missing extra
        // gives an empty list.
        ArrayList<?> obj = (ArrayList) extras.get(Intent.EXTRA_STREAM);
        if (obj == null) {
            return parcelableArrayList;
        }

        for (int i = 0; i < obj.size(); i++) {
            Uri u = (Uri) obj.get(i);
            parcelableArrayList.add(u);
        }

        return parcelableArrayList;
    }

    // Player's communication with activity/fragment
    private void registerStatusListener() {
        // Local broadcasts from the player; registered in onResume and removed in onPause, so
        // completion seen while paused does not reach mNotifyStatusListener.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalvono.dsfile.playstatechanged");
        intentFilter.addAction("com.zalvono.dsfile.playbackcomplete");
        intentFilter.addAction("com.zalvono.dsfile.bufferingchanged");
        intentFilter.addAction("com.zalvono.dsfile.preparechanged");
        intentFilter.addAction("com.zalvono.dsfile.playfailed");
        intentFilter.addAction("com.zalvono.dsfile.isplaying");
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotifyStatusListener, intentFilter);
    }

    private void unRegisterStatusListener() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotifyStatusListener);
    }

    @Override
    public void playAudio(String filename) {
        // Plays only if notification permission is granted. A bound service just gets the new
        // path; otherwise it is started and bound first.
        Utils.checkNotificationPermission(this, (granted) -> {
            if (granted) {
                if (mIsBindPlayerService) {
                    mPlaybackService.setSongPath(filename);
                } else {
                    bindToServiceAndPlay(filename);
                }
                Promotion.countPlayAudio(this);
            }
            return null;
        });
    }

    private void bindToServiceAndPlay(String filename) {
        Intent serviceIntent = new Intent(this, PlaybackService.class);
        // The service is started as well as bound, so it keeps running after the activity unbinds;
        // the path is handed over only once the connection arrives.
        startService(serviceIntent);
        mPlaybackConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mIsBindPlayerService = true;
                PlaybackService.PlaybackBinder binder = (PlaybackService.PlaybackBinder) service;
                mPlaybackService = binder.getService();
                if (filename != null) {
                    mPlaybackService.setSongPath(filename);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mIsBindPlayerService = false;
                mPlaybackService = null;
            }
        };
        bindService(serviceIntent, mPlaybackConnection, Context.BIND_AUTO_CREATE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIndicatorEvent(IndicatorEvent event) {
        // Back indicators hide the drawer icon, so the navi_back arrow shows and a click calls
        // onBackPressed; anything else restores the drawer icon and its toggle click.
        if (event.isBack()) {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            mToolBar.setNavigationOnClickListener(mFolderToolbarClickListener);
        } else if (event.isImageBack()) {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            mToolBar.setNavigationOnClickListener(mImageViewerToolbarClickListener);
        } else {
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mToolBar.setNavigationOnClickListener(mRootToolbarClickListener);
        }
    }

    /**
     * Task item clicks push the current task Bundle before showing the new fragment, so back
     * returns to the list.
     */
    private final BackgroundTaskFragment.TaskItemClickListener mDoneTaskClickListener = (fragment) -> {
        addToHistory(mTaskPageData.getCurrentBundle());
        fragmentReplace(fragment);
    };

    /**
     * Copies shared URIs into a local folder on a worker thread. Results are the number of failed
     * files, or OVERWRITE_CANCEL when the user stops everything.
     */
    final class CopyFileTask extends AsyncTask<Uri, CopyProgress, Integer> {
        /**
         * Bytes between progress updates and cancel checks; since the copy goes byte by byte,
         * updates come every 1,048,576 bytes.
         */
        private static final int MAX_COUNT = 1024 * 1024;
        private ProgressDialog dialog = null;
        /**
         * Set by the dialog buttons on the UI thread and read by the copy loop, which turns it
         * into a CancelTaskException at the next check.
         */
        private CancelTaskException.State cancel = CancelTaskException.State.CANCEL_NONE;
        private String destination = "";

        public void setDestination(String destination) {
            this.destination = destination;
        }

        /**
         * The dialog is created on the first update. An update with no value dismisses it and
         * drops it, so the next file gets a new one. Example: 524,288 of 2,097,152 bytes sets
         * progress to 25.
         */
        @Override
        protected void onProgressUpdate(CopyProgress... value) {
            if (!isFinishing() && !isDestroyed()) {
                if (dialog == null) {
                    dialog = new ProgressDialog(MainActivity.this);
                    dialog.setIndeterminate(true);
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setMessage("Copying");
                    dialog.setCancelable(false);
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialogInterface, which) -> {
                        dialogInterface.dismiss();
                        cancel = CancelTaskException.State.CANCEL_ONE;
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.stop), (dialogInterface, which) -> {
                        dialogInterface.dismiss();
                        cancel = CancelTaskException.State.CANCEL_ALL;
                    });
                }

                if (value != null && value.length > 0) {
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                    // With a known size it shows bytes done out of total and a percent bar; with
                    // an unknown size, only bytes done and an indeterminate bar.
                    if (value[0].fileSize > 0) {
                        dialog.setIndeterminate(false);
                        dialog.setMessage(String.format(Locale.US,
                                "%s (%d/%d bytes)...",
                                value[0].filename,
                                value[0].progress,
                                value[0].fileSize));
                        dialog.setProgress((int) ((float) value[0].progress / value[0].fileSize * 100));
                    } else {
                        dialog.setMessage(String.format(Locale.US,
                                "%s (%d bytes)...",
                                value[0].filename,
                                value[0].progress));
                        dialog.setIndeterminate(true);
                    }
                } else {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        }

        @Override
        protected Integer doInBackground(Uri... args) {
            int failureCount = 0;

            for (Uri uri : args) {
                try (BufferedInputStream is = FileUtil.getInputStream(MainActivity.this, uri)) {
                    long fileSize = FileUtil.getContentLength(MainActivity.this, uri);
                    String destFilename = toPlainFileName(FileUtil.getFileNameFromUri(MainActivity.this, uri));
                    // Shows the dialog with the file name before any bytes are copied; -1 marks
                    // the size as unknown.
                    publishProgress(new CopyProgress(destFilename, -1, 0));
                    SynoFile targetFile = new SynoFile(destination, destFilename);
                    int choice = OVERWRITE_ALL;
                    // Only an existing target asks the user; a new file goes ahead as
                    // OVERWRITE_ALL.
                    if (targetFile.exists()) {
                        choice = onFileExist(destFilename);
                    }
                    // anything but a plain overwrite of a file counts as a failure
                    if (choice != OVERWRITE_ALL || targetFile.isDirectory()) {
                        failureCount++;
                        if (choice == OVERWRITE_CANCEL) {
                            return choice;
                        } else if (choice == OVERWRITE_SKIP) {
                            continue;
                        } else if (choice == OVERWRITE_RENAME) {
                            // Rename writes to a new target from FileUtil.getRenameFile, still
                            // counted as a failure above.
                            targetFile = new SynoFile(FileUtil.getRenameFile(targetFile));
                        }
                    }

                    // An existing target (overwrite or directory) is opened as it is; a new one
                    // must be created first or the file counts as failed.
                    if (!targetFile.exists() && !targetFile.createNewFile()) {
                        failureCount++;
                        continue;
                    }

                    OutputStream os = targetFile.getOutputStream(SynoFile.OpenMode.WriteOnly);

                    int progressType = MAX_COUNT;
                    long progressCount = 0;

                    // Both streams are closed when this block exits, including when a
                    // CancelTaskException is thrown. The input stream is closed by the outer block.
                    try (
                            os;
                            BufferedOutputStream bos = new BufferedOutputStream(os, 65536)) {
                        int c;
                        while ((c = is.read()) != -1) {
                            bos.write(c);

                            // Checks every MAX_COUNT bytes. Example: a 3 MiB file is checked and
                            // reported at 1 MiB, 2 MiB and 3 MiB.
                            if (++progressCount % progressType == 0) {
                                if (CancelTaskException.State.CANCEL_ONE == cancel
                                        || CancelTaskException.State.CANCEL_ALL == cancel) {
                                    throw new CancelTaskException(cancel);
                                }
                                publishProgress(
                                        new CopyProgress(destFilename, fileSize, progressCount));
                            }
                        }
                    } catch (Exception e) {
                        // An unfinished copy is not left behind as if it were the file.
                        targetFile.delete();
                        throw e;
                    }
                } catch (Exception e) {
                    failureCount++;
                    SynoLog.e("CopyFileTask", "Exception: " + uri.toString());
                    if (e instanceof CancelTaskException) {
                        CancelTaskException.State state = ((CancelTaskException) e).state;
                        if (state == CancelTaskException.State.CANCEL_ALL) {
                            publishProgress();
                            return OVERWRITE_CANCEL;
                        } else {
                            cancel = CancelTaskException.State.CANCEL_NONE;
                        }
                    }
                }
                // An empty update after each file dismisses the dialog; the next file's first
                // update creates a new one.
                publishProgress();
            }
            return failureCount;
        }

        /**
         * Whatever the result, the task goes back to the calling app when the copy ends.
         */
        @Override
        protected void onPostExecute(Integer ans) {
            super.onPostExecute(ans);
            moveTaskToBack(true);
        }

        /**
         * Runs on the worker thread and blocks it until the user answers a conflict sheet shown on
         * the UI thread. If no progress dialog exists yet, the answer is OVERWRITE_CANCEL without
         * a prompt. An interrupted wait gives OVERWRITE_SKIP.
         */
        private Integer onFileExist(String message) {
            final List<Integer> results = new ArrayList<>();
            class UIRunnable implements Runnable {
                public final Object lockObject = new Object();
                public boolean done = false;
                @Override
                public void run() {
                    done = false;
                    // The progress dialog is dismissed but kept, because the sheet is shown on its
                    // decor view below.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (dialog == null) {
                        results.add(OVERWRITE_CANCEL);
                        synchronized (lockObject) {
                            done = true;
                            lockObject.notifyAll();
                        }
                        return;
                    }
                    new ConflictActionSheet(MainActivity.this)
                            .setTitle(getString(R.string.file_exists_singular) + message)
                            .buildActionSheet(new ConflictActionSheet.MenuAction() {
                                @Override
                                public void onOverwrite() {
                                    // Each choice clears results first, so results.get(0) in the
                                    // caller is the choice just made.
                                    results.clear();
                                    results.add(OVERWRITE_ALL);
                                    synchronized (lockObject) {
                                        done = true;
                                        try {
                                            lockObject.notifyAll();
                                        } catch (IllegalMonitorStateException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onRename() {
                                    results.clear();
                                    results.add(OVERWRITE_RENAME);
                                    synchronized (lockObject) {
                                        done = true;
                                        try {
                                            lockObject.notifyAll();
                                        } catch (IllegalMonitorStateException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onIgnore() {
                                    results.clear();
                                    results.add(OVERWRITE_SKIP);
                                    synchronized (lockObject) {
                                        done = true;
                                        try {
                                            lockObject.notifyAll();
                                        } catch (IllegalMonitorStateException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    results.clear();
                                    results.add(OVERWRITE_CANCEL);
                                    synchronized (lockObject) {
                                        done = true;
                                        try {
                                            lockObject.notifyAll();
                                        } catch (IllegalMonitorStateException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }).show(dialog.getWindow().getDecorView());
                }
            }
            final UIRunnable runnable = new UIRunnable();
            // The worker holds the lock while posting and waits until done; wait releases the lock
            // so the UI callbacks can take it, and the loop handles wakeups that come before done
            // is set.
            synchronized (runnable.lockObject) {
                runOnUiThread(runnable);
                try {
                    while (!runnable.done) {
                        runnable.lockObject.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return OVERWRITE_SKIP;
                }
            }
            return results.get(0);
        }
    }

    /**
     * Thrown from the copy loop to end one file; state tells the outer catch whether to go on
     * (CANCEL_ONE) or stop the task (CANCEL_ALL).
     */
    public static class CancelTaskException extends Exception {
        public enum State {
            CANCEL_ONE,
            CANCEL_ALL,
            CANCEL_NONE
        }

        public State state;

        public CancelTaskException(State state) {
            this.state = state;
        }
    }

    /**
     * Runs the commands queued on BackgroundTaskService, then polls every 500 ms while the service
     * reports isRunning, keeping a progress dialog up. Certificate failures are stored for
     * onPostExecute, which can retry through execUploadCommand.
     */
    final class UploadFileTask extends AsyncTask<Void, CopyProgress, Integer> {
        private ProgressDialog dialog = null;

        private Exception exception = null;

        @Override
        protected void onProgressUpdate(CopyProgress... value) {
            if (!isFinishing() && !isDestroyed()) {
                if (dialog == null) {
                    dialog = new ProgressDialog(MainActivity.this);
                    dialog.setIndeterminate(true);
                    dialog.setProgressNumberFormat(null);
                    dialog.setProgressPercentFormat(null);
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setTitle(getString(R.string.uploading_filename).replace("[__FILE__]", ""));
                    dialog.setCancelable(false);
                }

                // Each update shows the dialog with the same generic title and empty message; the
                // CopyProgress values do not change the text. An empty update dismisses it.
                if (value != null && value.length > 0) {
                    dialog.show();
                    if (value[0].fileSize > 0) {
                        dialog.setTitle(getString(R.string.uploading_filename).replace("[__FILE__]", ""));
                        dialog.setMessage("");
                    } else {
                        dialog.setMessage("");
                        dialog.setTitle(getString(R.string.uploading_filename).replace("[__FILE__]", ""));
                    }
                    dialog.setIndeterminate(true);
                } else {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            if (BackgroundTaskService.getInstance() == null)
                return 0;

            try {
                // isRunning is set before exec so the polling loop below waits for the service;
                // the service is expected to clear it when done.
                BackgroundTaskService.getInstance().isRunning = true;
                BackgroundTaskService.getInstance().exec();
            } catch (WebIOException e) {
                // A WebIOException clears the queued commands. Other IOExceptions are only logged,
                // and in both cases the task goes on to poll.
                BackgroundTaskService.getInstance().clear();
            } catch (SSLHandshakeException | SSLPeerUnverifiedException ex) {
                // SSL handshake or peer failures skip polling; onPostExecute hands the exception
                // to handleCertificateException.
                exception = ex;
                return 0;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Ends when the service instance disappears or stops running; an interrupted sleep
            // only logs and polls again.
            while (true) {
                if (BackgroundTaskService.getInstance() == null || !BackgroundTaskService.getInstance().isRunning)
                    break;

                publishProgress(new CopyProgress(getString(R.string.uploading_filename).replace("[__FILE__]", ""), -1, 0));
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                    e.printStackTrace();
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Closes the dialog and returns to the calling app, unless the activity is already
            // finishing or destroyed.
            Runnable actionFinish = () -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                moveTaskToBack(true);
            };
            if (exception != null) {
                handleCertificateException(exception, () -> execUploadCommand(), actionFinish);
            } else {
                actionFinish.run();
            }
        }
    }

    /**
     * One progress report for the copy and upload dialogs; a fileSize of zero or less means
     * unknown, which makes CopyFileTask show an indeterminate bar.
     */
    public static class CopyProgress {
        public final String filename;
        public final long fileSize;
        public final long progress;

        public CopyProgress(String filename, long fileSize, long progress) {
            this.filename = filename;
            this.fileSize = fileSize;
            this.progress = progress;
        }
    }
}
