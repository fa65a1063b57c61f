/*
 * Base fragment for the app's browse screens: it binds to the host AppCompatActivity's action bar,
 * reads setup flags from its arguments, debounces refresh requests through a Handler, and runs
 * queued work on BackgroundTaskService. Lifecycle order matters: onAttach sets the activity and
 * action bar, onCreate reads arguments, and onViewCreated creates the Handler, so delayed messages
 * sent earlier are dropped. Uploads start in uploadSelect, which checks the destination for name
 * clashes off the main thread and may ask the user how to resolve them. execUpload then queues one
 * command per item, and execCommand runs the queue on a worker thread, shows errors and retries
 * after certificate trust. Subclasses supply the action bar view, the refresh, and the delayed
 * refresh.
 */
package com.zalvono.DSfile.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.BackgroundTaskService;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.WebDavConnectionManager;
import com.zalvono.DSfile.WebIOException;
import com.zalvono.DSfile.activities.CertificateManageActivity;
import com.zalvono.DSfile.command.Put;
import com.zalvono.DSfile.command.UploadDir;
import com.zalvono.DSfile.util.Common;
import com.zalvono.DSfile.util.FileUtil;
import com.zalvono.DSfile.util.PreferenceHelper;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.util.data.FileSortOrder;
import com.zalvono.DSfile.util.data.OverWriteMode;
import com.zalvono.DSfile.util.data.RemoteFileSortType;
import com.zalvono.DSfile.widget.ConflictActionSheet;
import com.zalvono.DSfile.widget.HistoryWidgetView;
import com.zalvono.DSfile.widget.SwipeControlViewPager;
import com.zalvono.lib.manager.CacheFileManager;
import com.zalvono.lib.task.AbstractThreadWork;
import com.zalvono.lib.util.Utilities;
import com.zalvono.sylibx.sycertificatemanager.util.AbstractCertificateUtil;
import com.zalvono.sylibx.sycertificatemanager.util.CertificateUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Description :Base fragment
 */
public abstract class AbsBasicFragment extends Fragment {
    /**
     * The only message ID that MyHandler acts on; handling it calls delayedRefresh with the
     * message's bundle.
     */
    protected static final int CMD_REFRESH = 1;
    protected static final long DELAY_REFRESH_TIME = 1000;
    protected static final String REFRESH_MODE = "refresh_mode";
    private static final String LOG_TAG = "AbsBasicFragment";

    // Maximum time delayed messages may keep being postponed.
    protected static final int MAX_DELAYED_MSG_HANDLE_TIME = 30000;
    /**
     * Inflated root view; nothing in this class assigns it.
     */
    protected View rootView;
    /**
     * Host activity, set in onAttach; every dialog built here from abActivity relies on it.
     */
    protected AppCompatActivity abActivity;
    /**
     * Stays null when the activity has no support action bar or when reading it throws; null turns
     * off the options menu and refreshMenu.
     */
    protected ActionBar mActionBar;
    protected String mTitleText = "";
    protected boolean isShowTwoPanel;
    protected FileActionMode mFileActionMode = FileActionMode.NONE;
    /**
     * Never null after onCreate, so later argument lookups need no null check.
     */
    protected Bundle mBundle;
    protected boolean isInitialized = false;
    /**
     * Created in initOnViewCreated, so it is null until the view exists.
     */
    protected HistoryWidgetView mHistoryWidget = null;
    /**
     * Whether the fragment is visible to the user
     */
    protected boolean isFragmentVisible = true;
    /**
     * Read from the "allow_create_folder" argument, defaulting to true when the key is absent.
     */
    protected boolean allowCreateFolder = true;
    // Used for check if contain the same name and overwrite/rename.
    private Set<String> mCacheFilenameSet;
    // Use this control to lock/unlock the tab swipe action.
    private SwipeControlViewPager.SwipeControl mSwipeControl;
    /**
     * Used for delayed refresh
     */
    private Handler mDelayedMessageHandler = null;
    /**
     * Special content currently shown, if any
     */
    private SpecialContent mSpecialContent = SpecialContent.NONE;
    // Time the current run of delayed messages started.
    private long delayedMsgStart = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any other host type fails fast, because the action bar and dialogs need an
        // AppCompatActivity.
        if (context instanceof AppCompatActivity) {
            abActivity = (AppCompatActivity) context;
            // A failure here is swallowed and leaves mActionBar null, which onCreate and
            // refreshMenu treat as having no action bar.
            try {
                mActionBar = abActivity.getSupportActionBar();
            } catch (Exception e) {
            }
        } else {
            throw new IllegalStateException("Must attach to AppCompatActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments become an empty bundle, so the containsKey and get calls here and in
        // initOnViewCreated never see null.
        mBundle = getArguments();
        if (null == mBundle) {
            mBundle = new Bundle();
        }
        // An explicit "show_two_panel" argument overrides the layout decided by the
        // ten_inch_screen resource.
        if (mBundle.containsKey("show_two_panel")) {
            isShowTwoPanel = mBundle.getBoolean("show_two_panel");
        } else {
            isShowTwoPanel = getResources().getBoolean(R.bool.ten_inch_screen);
        }

        allowCreateFolder = mBundle.getBoolean("allow_create_folder", true);

        // onAttach has already run, so mActionBar is set; options menu items are only requested
        // when there is an action bar to show them.
        if (null != mActionBar) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclasses may override initOnViewCreated, but the delayed-message Handler is created
        // there, so overrides must call super.
        initOnViewCreated();
        if (isFragmentVisible) {
            updateActionBarCustomView();
        }
    }

    /**
     * The visibility flag set here gates action bar updates and both showError methods.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isFragmentVisible = isVisibleToUser;
        if (isFragmentVisible) {
            updateActionBarCustomView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // Returns false even after refreshing, so the framework keeps offering the item to other
        // handlers.
        if (id == R.id.menu_item_refresh) {
            refreshContent();
        }

        return false;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A nested fragment starts the request from its parent fragment instead of its own.
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Sets a copy of the given bundle as the arguments.
     */
    public final void setArgumentsByCopy(Bundle args) {
        // Copying keeps later puts into the caller's bundle out of this fragment's arguments.
        super.setArguments(new Bundle(args));
    }

    protected void initOnViewCreated() {
        if (mBundle.containsKey("file_action_mode")) {
            // valueOf needs the exact constant name; an unknown string throws
            // IllegalArgumentException.
            mFileActionMode = FileActionMode.valueOf(mBundle.getString("file_action_mode"));
        }
        if (mBundle.containsKey("browse_title")) {
            setTitleText(mBundle.getString("browse_title"));
        }

        mHistoryWidget = new HistoryWidgetView(abActivity);
        mDelayedMessageHandler = new MyHandler(this);
    }

    protected void sendDelayedMessage(int msgID, long delay) {
        sendDelayedMessage(msgID, null, delay);
    }

    protected void sendDelayedMessage(int msgID, final Bundle bundle, long delay) {
        // Handler not created yet.
        if (null == mDelayedMessageHandler) {
            return;
        }

        // The bundle, if any, travels in msg.obj; MyHandler only reads it when it is a Bundle.
        Message msg = mDelayedMessageHandler.obtainMessage(msgID);
        if (null != bundle) {
            msg.obj = bundle;
        }
        // Dropping any pending message with the same ID keeps at most one queued per ID.
        cancelMessage(msgID);
        long current = new Date().getTime();
        // A zero start marks that no postponement run is in progress, so this call opens one.
        if (0 == delayedMsgStart) {
            delayedMsgStart = current;
        }
        // Debounce with a cap: each call drops the pending message with the same ID and reposts
        // it, so a steady stream of calls keeps pushing it back. With a 1000 ms delay and a call
        // every 500 ms, nothing fires until a call arrives 30000 ms or more after delayedMsgStart;
        // that call posts at once and resets the start. delayedMsgStart is also reset when a
        // message is handled.
        if (current - delayedMsgStart < MAX_DELAYED_MSG_HANDLE_TIME) {
            mDelayedMessageHandler.sendMessageDelayed(msg, delay);
        } else {
            // Postponed too long, send right now.
            delayedMsgStart = 0;
            mDelayedMessageHandler.sendMessage(msg);
        }
    }

    protected void cancelMessage(int msgID) {
        if (null != mDelayedMessageHandler) {
            // Removal only happens when a message with this ID is actually pending.
            if (mDelayedMessageHandler.hasMessages(msgID)) {
                mDelayedMessageHandler.removeMessages(msgID);
            }
        }
    }

    public void startActivityWithChooser(Intent intent, String title) {
        startActivity(Intent.createChooser(intent, title));
    }

    protected void setTitleText(String text) {
        mTitleText = text;
    }

    protected void refreshMenu() {
        // Update the option menu items
        if (null != mActionBar) {
            abActivity.supportInvalidateOptionsMenu();
        }
    }

    /**
     * The fragment is swapped into container fragId of the child fragment manager; an
     * IllegalStateException from the commit (for example after state is saved) drops the replace
     * without notice.
     */
    protected void replaceFragment(int fragId, Fragment frag) {
        try {
            FragmentManager fragMgr = getChildFragmentManager();
            FragmentTransaction ft = fragMgr.beginTransaction();
            ft.replace(fragId, frag);
            ft.commit();
        } catch (IllegalStateException ise) {
        }
    }

    protected void setSpecialContent(SpecialContent content) {
        // The menu is rebuilt only on a real change, so setting the same content twice costs
        // nothing.
        if (mSpecialContent != content) {
            mSpecialContent = content;
            refreshMenu();
        }
    }

    protected SpecialContent getSpecialContent() {
        return mSpecialContent;
    }

    protected boolean isSpecialContent() {
        return mSpecialContent != SpecialContent.NONE;
    }

    protected abstract void updateActionBarCustomView();

    protected abstract void refreshContent();

    protected abstract void delayedRefresh(final Bundle bundle);

    /**
     * Check if there's the same filename of the uploading content.
     */
    private boolean hasCommonFilename(List<SelectedItem> selectItems, final String dstPath) {
        // The listing uses the user's saved sort type and order.
        final RemoteFileSortType sortType = PreferenceHelper.getWebApiSortType();
        final FileSortOrder sortOrder = PreferenceHelper.getWebApiSortOrder();

        try {
            // Only the first page, offset 0 and up to Common.LOAD_LIMIT items, is read, so names
            // beyond it are not seen as clashes. The set is kept in mCacheFilenameSet for renaming
            // in execUpload.
            mCacheFilenameSet = Utils.convertItemListToHashSet(AbsConnectionManager.getInstance().listPathItems(
                    CacheFileManager.EnumMode.CACHE_MODE, dstPath, 0, Common.LOAD_LIMIT, sortType, sortOrder).getResourceItems());

            for (AbsBasicFragment.SelectedItem uploadItem : selectItems) {
                // Folders never count as clashes, since they are uploaded as UploadDir commands
                // without an overwrite mode.
                if (new File(uploadItem.mPath).isDirectory()) {
                    continue;
                }
                String fileName = uploadItem.mFileName;
                if (mCacheFilenameSet.contains(fileName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure while listing is logged and reported as no clash, so the upload
            // continues with OverWriteMode.NONE.
            e.printStackTrace();
        }
        return false;
    }

    protected void uploadSelect(final List<SelectedItem> items, final String dstPath,
                                final ProcessCommandAction action) {

        // Without the service nothing can be queued, so the whole upload is skipped.
        if (null == BackgroundTaskService.getInstance()) {
            return;
        }
        // Emptying the queue first means the later exec runs only this upload's commands.
        BackgroundTaskService.getInstance().clear();

        final String realDstPath = Utilities.convertDirPath(dstPath);

        // The listing runs in doInBackground; onPostExecute runs on the main thread, where the
        // action sheet can be shown.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return hasCommonFilename(items, realDstPath);
            }

            @Override
            protected void onPostExecute(Boolean hasSameName) {
                if (hasSameName) {
                    ConflictActionSheet actionSheet = new ConflictActionSheet(abActivity);
                    actionSheet.setTitle(R.string.check_overwrite);
                    if (AbsConnectionManager.getInstance() instanceof WebDavConnectionManager) {
                        // WebDAV connections hide the ignore option.
                        actionSheet.setActionMask(ConflictActionSheet.ActionMask.NO_IGNORE);
                    } else {
                        actionSheet.setActionMask(ConflictActionSheet.ActionMask.NONE);
                    }
                    actionSheet.buildActionSheet(new ConflictActionSheet.MenuAction() {
                        @Override
                        public void onOverwrite() {
                            execUpload(items, realDstPath, action, OverWriteMode.OVERWRITE);
                        }

                        @Override
                        public void onRename() {
                            execUpload(items, realDstPath, action, OverWriteMode.RENAME);
                        }

                        @Override
                        public void onIgnore() {
                            execUpload(items, realDstPath, action, OverWriteMode.SKIP);
                        }

                        @Override
                        public void onCancel() {
                            // do nothing
                        }
                    }).show();
                } else {
                    // With no clash, files go up with OverWriteMode.NONE.
                    execUpload(items, realDstPath, action, OverWriteMode.NONE);
                }
            }
        };
        task.execute();
    }

    /**
     * Folders always become UploadDir commands whatever the mode; files become Put commands
     * carrying the chosen mode and their length.
     */
    private void execUpload(List<SelectedItem> items, String dstPath, ProcessCommandAction action, OverWriteMode overWriteMode) {
        for (SelectedItem item : items) {
            String filename = item.mFileName;
            if (new File(item.mPath).isDirectory()) {
                UploadDir command = new UploadDir(item.mPath, dstPath, filename);
                BackgroundTaskService.getInstance().addCommand(command);
            } else {
                // In RENAME mode each file gets a name not in the set, and that name is added at
                // once. Two files in the same batch that share a clashing name therefore get
                // different names.
                if (overWriteMode == OverWriteMode.RENAME) {
                    filename = Utils.findUsableFilePathInSet(filename, mCacheFilenameSet);
                    mCacheFilenameSet.add(filename);
                }
                Put command = new Put(item.mPath, dstPath, filename, item.mLength, overWriteMode);
                BackgroundTaskService.getInstance().addCommand(command);
            }
        }
        // Passing true marks the batch as a transfer, which may show the service's hint dialog.
        execCommand(action, true);
    }

    public void execTransferCommand(ProcessCommandAction action) {
        execCommand(action, true);
    }

    public void execCommand(ProcessCommandAction action) {
        execCommand(action, false);
    }

    /**
     * Runs whatever BackgroundTaskService has queued on a worker thread and handles the result in
     * onComplete.
     */
    public void execCommand(final ProcessCommandAction action, final boolean isTransferCommand) {
        Activity activity = getActivity();
        if (null == activity) {
            return;
        }

        final BackgroundTaskService backgroundTaskService = BackgroundTaskService.getInstance();

        if (null == backgroundTaskService) {
            return;
        }

        ProgressDialog dialog = null;

        // The progress dialog is only built for a live activity; otherwise the work runs with a
        // null dialog.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog = new ProgressDialog(activity);
            dialog.setMessage(activity.getString(R.string.processing));
        }
        // When the service already holds transfer commands, its hint dialog is shown before the
        // work starts.
        if (isTransferCommand && backgroundTaskService.hasTransferCommand()) {
            backgroundTaskService.showHintDialog(activity);
        }

        final AbstractThreadWork work = new AbstractThreadWork() {
            // These fields are written in onWorking and read in onComplete.
            boolean isNeedReload = false;
            Exception exception = null;

            @Override
            public void onWorking() {
                try {
                    // The reload need is read before exec runs, and onComplete uses that value.
                    isNeedReload = backgroundTaskService.isModifyContainer();
                    backgroundTaskService.exec();
                } catch (WebIOException ioe) {
                    // A WebIOException clears the queue. SSL failures leave the queue as it is, so
                    // the retry after trust runs whatever the service still holds.
                    backgroundTaskService.clear();
                    exception = ioe;
                } catch (final SSLHandshakeException | SSLPeerUnverifiedException cte) {
                    exception = cte;
                } catch (IOException e) {
                    // Other IOExceptions are wrapped so that they reach the WebIOException alert
                    // path in onComplete.
                    exception = new WebIOException(e);
                }
            }

            @Override
            public void onComplete() {
                if (null == exception) {
                    if (isNeedReload && null != action) {
                        action.refresh();
                    }
                    return;
                }

                // Trusting the certificate reruns execCommand with the same action and transfer
                // flag; untrusting does nothing more.
                if (exception instanceof SSLHandshakeException || exception instanceof SSLPeerUnverifiedException){
                    handleCertificateException(exception, () -> execCommand(action, isTransferCommand));
                } else if (exception instanceof WebIOException) {
                    WebIOException ioe = (WebIOException) exception;
                    // The title is the last name in the decoded failing URL, or the app name when
                    // the URL is empty.
                    String target = Uri.decode(ioe.getUrl());
                    String title = (TextUtils.isEmpty(target)) ? getString(R.string.app_name) : FileUtil.getLastName(target);
                    String msg = ioe.getErrorString();

                    new AlertDialog.Builder(activity)
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(android.R.string.ok, (d, v) -> {
                                if (null != action) {
                                    action.refresh();
                                }
                            })
                            .show();
                }
            }
        };

        // Cancelling the progress dialog ends the worker thread.
        work.setOnCancelListener(dialogInterface -> work.endThread());

        work.setProgressDialog(dialog);
        work.startWork();
    }

    public void showError(int msgID) {
        // Errors are dropped while the fragment is hidden or not added, because getString and the
        // dialog need a live host.
        if (isFragmentVisible && isAdded()) {
            String msg = getString(msgID);
            showError(msg);
        }
    }

    public void showError(String msg) {
        if (isFragmentVisible && isAdded()) {
            new AlertDialog.Builder(abActivity)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    public void setSwapControl(SwipeControlViewPager.SwipeControl control) {
        mSwipeControl = control;
    }

    public SwipeControlViewPager.SwipeControl getSwipeControl() {
        return mSwipeControl;
    }

    protected void handleCertificateException(Exception e) {
        handleCertificateException(e, null, null);
    }

    protected void handleCertificateException(Exception e, Runnable pos) {
        handleCertificateException(e, pos, null);
    }

    protected void handleCertificateException(Exception e, Runnable pos, Runnable neg) {
        // A detached fragment has no activity to show the certificate dialog, so the error is
        // ignored.
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // The callbacks are optional: trust runs pos and unTrust runs neg, each only when it is
        // not null.
        CertificateUtil.INSTANCE.handleCertificateError(e, activity, new AbstractCertificateUtil.CallBack() {
            @Override
            public void trust() {
                if (pos != null) {
                    pos.run();
                }
            }

            @Override
            public void unTrust() {
                if (neg != null) {
                    neg.run();
                }
            }
        }, CertificateManageActivity.class);
    }

    /**
     * Implemented by callers; refresh runs after a successful command that modified a container,
     * and after the user dismisses an error alert.
     */
    public interface ProcessCommandAction {
        public void refresh();
    }

    /**
     * Each source carries the string resource ID of its label.
     */
    public enum SourceOptions {
        REMOTE(R.string.remote),
        LOCAL(R.string.local_files_title);

        private final int id;

        SourceOptions(final int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum BrowseMode {
        BROWSE,
        SELECT_FOLDER_MODE,
        SELECT_FILES_MODE,
    }

    public enum RefreshMode {
        BOTH,
        LIST,
        MAIN
    }

    public enum SpecialContent {
        NONE,
        IMAGE,
        WEB,
    }

    public enum FileActionMode {
        NONE,
        UPLOAD_MODE,
        DOWNLOAD_PATH_MODE,
        COPY_MODE,
        MOVE_MODE
    }

    /**
     * An upload item: local path, byte length and target name; a null name falls back to the last
     * name of the path.
     */
    public static class SelectedItem {
        public String mPath;
        public long mLength;
        public String mFileName;

        public SelectedItem(String path, long length) {
            this(path, length, null);
        }

        public SelectedItem(String path, long length, String filename) {
            mPath = path;
            mLength = length;
            if (null != filename) {
                mFileName = filename;
            } else {
                mFileName = FileUtil.getLastName(path);
            }
        }
    }

    /**
     * Used for delayed message handling
     */
    private static class MyHandler extends Handler {
        /**
         * A weak reference lets a pending message outlive the fragment without keeping it in
         * memory; once the fragment is collected, messages are ignored.
         */
        private final WeakReference<AbsBasicFragment> mReference;

        public MyHandler(AbsBasicFragment ref) {
            mReference = new WeakReference<>(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            AbsBasicFragment ref = mReference.get();
            if (ref == null) {
                return;
            }
            // Handling any message closes the current postponement run, so the next
            // sendDelayedMessage starts a fresh 30000 ms window.
            ref.delayedMsgStart = 0;
            final int msgID = msg.what;

            if (msgID == CMD_REFRESH) {
                Bundle bundle = null;
                // A message sent without a bundle reaches delayedRefresh as null.
                if (msg.obj instanceof Bundle) {
                    bundle = (Bundle) msg.obj;
                }
                ref.delayedRefresh(bundle);
            }
        }
    }
}
