/*
 * Shows background tasks as two sections in a SectionListFragment in the BGTaskPage_Main
 * container: remote tasks, and local transfers kept by BackgroundTaskService. doEnumContext builds
 * both sections on a worker thread behind a loading fragment, then swaps the list in. After that,
 * a local broadcast receiver patches rows in place as progress and list-change actions arrive; it
 * is registered in onStart and unregistered in onStop, alongside service polling. A long press
 * opens a detail, retry or clear dialog, and a tap on a successful local transfer plays, shows or
 * opens the file. The menu clears finished or all tasks, or retries failed ones, and each of these
 * ends in a fresh enumeration.
 */
package com.zalvono.DSfile.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.AudioPlay;
import com.zalvono.DSfile.BackgroundTaskService;
import com.zalvono.DSfile.FileStationWebApiException;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.WebApiErrorCode;
import com.zalvono.DSfile.adapters.RemoteTaskAdapter;
import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.events.IndicatorEvent;
import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.item.transfer.TransferItem;
import com.zalvono.DSfile.util.Common;
import com.zalvono.DSfile.util.FileUtil;
import com.zalvono.DSfile.util.Translator;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.widget.ImageFragment;
import com.zalvono.DSfile.widget.ItemListAdapter;
import com.zalvono.DSfile.widget.SectionListAdapter;
import com.zalvono.DSfile.widget.SectionListFragment;
import com.zalvono.DSfile.widget.WebViewFragment;
import com.zalvono.lib.task.AbstractThreadWork;
import com.zalvono.lib.util.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.greenrobot.eventbus.EventBus;

public class BackgroundTaskFragment extends AbsBasicFragment {

    /**
     * Tag handed to the RemoteTaskAdapter of the remote section. The local section's adapter gets
     * mTransferAdapterName in that position instead.
     */
    private static final String REMOTE = "remote";
    /**
     * Set only by newInstance. In single-pane mode it receives the image or web fragment for a
     * tapped transfer; when it is null, such a tap shows nothing.
     */
    private TaskItemClickListener mDoneTaskClickListener;
    /**
     * The action dialog currently on screen. Each option handler dismisses it and clears it after
     * running its choice.
     */
    private AlertDialog mPopup = null;
    private AbsConnectionManager mConnectionManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    // Section adapter names
    private String mTransferAdapterName = "";
    /**
     * Both names start empty and are filled from string resources in onCreate. Each serves as a
     * section title and as the key passed to getGroupIndexById, updateSectionAdapter,
     * addSectionAdapter and getItemByComparer.
     */
    private String mAyncAdapterName = "";
    /**
     * Received broadcast intents
     */
    private final BroadcastReceiver mRemoteStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            SectionListFragment listFragment = getMainFragment();
            // While doEnumContext shows the loading fragment there is no list to patch, so the
            // broadcast is dropped; doEnumContext rereads the transfers once the list is
            // installed.
            if (listFragment == null)
                return;

            switch (action) {
                // Replaces the remote section's items with the service's current remote task list.
                case "com.zalvono.DSfile.remote_list_updated":
                    updateRemoteTaskList();
                    break;
                case "com.zalvono.DSfile.transfer_list_updated":
                    updateTransferringList();
                    break;
                // A remote task finished. The matching remote row is the one with the same source
                // whose response code is still 0; it takes the reported status and the list
                // redraws.
                case "com.zalvono.DSfile.remote_action_done": {
                    Bundle bundle = intent.getExtras();
                    String tr_filename = bundle.getString("tr_filename");
                    TransferItem item = getAsyncItemByName(tr_filename);
                    if (item != null) {
                        int status = bundle.getInt("tr_progress_status");
                        item.setResponseCodeWithStatus(status);
                        listFragment.notifyDataSetChanged();
                    }
                    break;
                }
                // Progress for one local transfer. It stores the byte count, recomputes the
                // progress text shown on the row, then redraws, without rebuilding the section.
                case "com.zalvono.DSfile.progress_update": {
                    Bundle bundle = intent.getExtras();
                    String tr_filename = bundle.getString("tr_filename");
                    TransferItem item = getTransferringItemByName(tr_filename);
                    if (item != null) {
                        long tr_transfered_size = bundle.getLong("tr_transfered_size");
                        item.setSentLength(tr_transfered_size);
                        item.setTipMaster(item.getTransferringProgress(context));
                        listFragment.notifyDataSetChanged();
                    }
                    break;
                }
                // The whole local section is rebuilt, but only if the finished transfer is still
                // listed.
                case "com.zalvono.DSfile.progress_finish": {
                    Bundle bundle = intent.getExtras();
                    String tr_filename = bundle.getString("tr_filename");
                    TransferItem item = getTransferringItemByName(tr_filename);
                    if (item != null) {
                        updateTransferringList();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Same as the one-argument factory, plus a copy of args set as the fragment's arguments.
     */
    public static BackgroundTaskFragment newInstance(TaskItemClickListener doneTaskClickListener, Bundle args) {
        BackgroundTaskFragment f = BackgroundTaskFragment.newInstance(doneTaskClickListener);
        f.setArgumentsByCopy(args);
        return f;
    }

    /**
     * The listener is kept in a plain field, not in the arguments bundle.
     */
    public static BackgroundTaskFragment newInstance(TaskItemClickListener doneTaskClickListener) {
        BackgroundTaskFragment f = new BackgroundTaskFragment();
        f.mDoneTaskClickListener = doneTaskClickListener;
        return f;
    }

    /**
     * Replaces the action bar title with the history widget and posts the default indicator event.
     */
    @Override
    protected void updateActionBarCustomView() {
        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(mHistoryWidget);
        }
        EventBus.getDefault().post(IndicatorEvent.setDefault());
    }

    /**
     * Shared entry point for swipe-to-refresh, the retry actions and the base class; it always
     * reloads everything.
     */
    @Override
    protected void refreshContent() {
        refresh(RefreshMode.BOTH);
    }

    /**
     * Intentionally empty: this page has no deferred refresh work.
     */
    @Override
    protected void delayedRefresh(Bundle bundle) {
    }

    /**
     * Section names are resolved here, before onCreateView, so they are ready before any
     * enumeration or broadcast uses them as keys.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Resources r = getResources();
        mTransferAdapterName = r.getString(R.string.local_actions);
        mAyncAdapterName = r.getString(R.string.remote_actions);
        mConnectionManager = AbsConnectionManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_bgtask_list_page, container, false);
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh);
        // A pull-down re-runs the full enumeration. Whether a pull is possible at all is decided
        // by the scroll listener set in doEnumContext.
        mSwipeRefreshLayout.setOnRefreshListener(this::refreshContent);

        return rootView;
    }

    /**
     * Sets the page title, drops any breadcrumb history left from other pages, and starts the
     * first load.
     */
    @Override
    protected void initOnViewCreated() {
        super.initOnViewCreated();
        mHistoryWidget.setTitleResId(R.string.tasks);
        mHistoryWidget.clearHistoryList();
        refresh(RefreshMode.BOTH);
    }

    /**
     * In two-pane mode an empty content pane gets a placeholder first, so the right side is never
     * blank. The mode argument does not change what happens.
     */
    private void refresh(RefreshMode mode) {
        if (isShowTwoPanel) {
            if (getChildFragmentManager().findFragmentById(R.id.BGTaskPage_Content) == null) {
                // set default image
                FragmentTransaction trans = getChildFragmentManager().beginTransaction();
                trans.replace(R.id.BGTaskPage_Content, EmptyImageFragment.newInstance());
                trans.commit();
            }
        }
        doEnumContext();
        // The spinner stops at once because doEnumContext only starts the load; the loading
        // fragment shows the wait instead.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.task_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Item total from the last completed enumeration, reset to 0 when one starts. The menu reads
     * it only when no list fragment is installed.
     */
    private long mChildCount = 0;

    /**
     * The delete item is shown only when there is something to clear. The installed list's live
     * count wins; during loading the fallback is mChildCount, which doEnumContext has set to 0, so
     * the item hides. Example: 2 remote plus 3 local rows gives 5, so the item is visible.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        SectionListFragment listFragment = getMainFragment();
        boolean hasChildren = 0 < mChildCount;
        if (listFragment != null) {
            hasChildren = (listFragment.getAllChildrenCount() > 0);
        }
        MenuItem item = menu.findItem(R.id.menu_item_delete);
        item.setVisible(hasChildren);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_item_delete) {
            doClearTransferring();
        } else if (id == R.id.menu_item_reload_failed) {
            reload_failed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every reloadable transfer is marked first and the service is told once to run transfers, so
     * it sees all the marked items together. A full refresh then redraws.
     */
    private void reload_failed() {
        List<TransferItem> list = getTransferringList();
        for (TransferItem item : list) {
            if (item.canReload()) {
                item.reloadCmd();
            }
        }
        BackgroundTaskService svc = BackgroundTaskService.getInstance();
        if (svc != null) {
            svc.sendTransferExec();
        }
        refreshContent();
    }

    /**
     * Polling and the receiver start together here and stop together in onStop, so updates arrive
     * only while the page is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        BackgroundTaskService svc = BackgroundTaskService.getInstance();
        if (svc != null) {
            svc.startPolling(false);
        }
        registerStatusListener();
    }

    /**
     * Tells the service not to show its alert while this page is in front. Over HTTPS it also
     * tests the server certificate off the main thread.
     */
    @Override
    public void onResume() {
        super.onResume();
        BackgroundTaskService svc = BackgroundTaskService.getInstance();
        if (svc != null) {
            svc.hideAlert(false);
        }

        if (mConnectionManager.isHttps()) {
            new AsyncTask<Void, Void, Exception>() {
                @Override
                protected Exception doInBackground(Void... params) {
                    try {
                        AbsConnectionManager.getInstance().testCertificate();
                    } catch (Exception e) {
                        return e;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Exception exception) {
                    // Only handshake and unverified-peer errors are reported, and through
                    // handleCertificateException. Any other exception, or null, is ignored.
                    if (exception instanceof SSLHandshakeException
                            || exception instanceof SSLPeerUnverifiedException) {
                        handleCertificateException(exception);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterStatusListener();
        BackgroundTaskService svc = BackgroundTaskService.getInstance();
        if (svc != null) {
            svc.stopPolling();
        }
    }

    /**
     * Each action here has a case in mRemoteStatusListener. LocalBroadcastManager delivers only
     * broadcasts sent within this app's process.
     */
    private void registerStatusListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalvono.DSfile.remote_action_done");
        filter.addAction("com.zalvono.DSfile.progress_update");
        filter.addAction("com.zalvono.DSfile.progress_finish");
        filter.addAction("com.zalvono.DSfile.remote_list_updated");
        filter.addAction("com.zalvono.DSfile.transfer_list_updated");
        LocalBroadcastManager.getInstance(abActivity).registerReceiver(mRemoteStatusListener, filter);
    }

    private void unregisterStatusListener() {
        LocalBroadcastManager.getInstance(abActivity).unregisterReceiver(mRemoteStatusListener);
    }

    /**
     * The dialog index maps straight to an enum constant, because getArray builds the labels in
     * values() order.
     */
    private void doClearTransferring() {
        mPopup = new AlertDialog.Builder(abActivity)
                .setItems(TransferringDeleteOptions.getArray(abActivity), (dialog, item) -> {
                    TransferringDeleteOptions option = TransferringDeleteOptions.values()[item];
                    switch (option) {
                        case CLEAR_ALL:
                            askForClearAll();
                            break;
                        case CLEAR_FINISH:
                            clearFinish();
                            break;
                    }
                    mPopup.dismiss();
                    mPopup = null;
                })
                .setTitle(R.string.action)
                .show();
    }

    /**
     * Clear all needs a confirmation, while clear finished runs at once. Cancel does nothing.
     */
    private void askForClearAll() {
        final ProgressDialog super_wait = new ProgressDialog(abActivity);
        super_wait.setMessage(abActivity.getResources().getString(R.string.processing));
        super_wait.setCanceledOnTouchOutside(false);
        new AlertDialog.Builder(abActivity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.sure_to_clear_all)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> clearTransferring(true))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void clearFinish() {
        clearTransferring(false);
    }

    /**
     * On a worker thread, local transfers are cleared through the service first, then remote tasks
     * on the server. The flag picks all tasks, or only finished ones.
     */
    private void clearTransferring(final boolean blClearAll) {
        final ProgressDialog super_wait = new ProgressDialog(abActivity);
        super_wait.setMessage(abActivity.getResources().getString(R.string.processing));
        super_wait.setCanceledOnTouchOutside(false);
        AbstractThreadWork thread = new AbstractThreadWork() {
            boolean success = false;
            // Default message, kept when an IOException carries no message of its own.
            String error = getString(R.string.error_io);

            @Override
            public void onWorking() {
                BackgroundTaskService svc = BackgroundTaskService.getInstance();
                if (svc != null) {
                    svc.clearTransferTask(blClearAll, true);
                }
                // When not logged in, only the local transfers are cleared, and that counts as
                // success.
                if (!AbsConnectionManager.getInstance().isLogin()) {
                    success = true;
                } else {
                    try {
                        AbsConnectionManager.getInstance().clearRemoteTask(blClearAll);
                        success = true;
                    } catch (FileStationWebApiException e) {
                        success = false;
                        error = e.getErrorString();
                    } catch (IOException e) {
                        success = false;
                        if (e.getMessage() != null) {
                            error = e.getMessage();
                        }
                    }
                }
            }

            @Override
            public void onComplete() {
                if (!success) {
                    // On failure the error is shown, but the list is re-enumerated in either case,
                    // so partly cleared state is still redrawn.
                    BackgroundTaskFragment.this.showError(error);
                }
                BackgroundTaskFragment.this.doEnumContext();
            }
        };
        // Cancelling the progress dialog ends the worker thread.
        thread.setOnCancelListener(dialog -> thread.endThread());
        thread.setProgressDialog(super_wait);
        thread.startWork();
    }

    /**
     * Actions for an item that cannot be retried. Because labels are built in values() order, a
     * dialog index equals the constant's ordinal.
     */
    public enum TransferringClickOptions {
        DETAIL(R.string.detail), DELETE(R.string.clear);

        private final int id;

        TransferringClickOptions(final int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        static public CharSequence[] getTextArray(Context ctx) {
            CharSequence[] items = new CharSequence[TransferringClickOptions.values().length];
            int index = 0;
            for (TransferringClickOptions opt : TransferringClickOptions.values()) {
                items[index++] = ctx.getText(opt.getId());
            }
            return items;
        }
    }

    /**
     * The same list with RELOAD added, offered only when canReload is true. Its order must match
     * the ordinal lookup in onItemLongClick.
     */
    public enum TransferringReloadClickOptions {
        DETAIL(R.string.detail), RELOAD(R.string.retry), DELETE(R.string.clear);

        private final int id;

        TransferringReloadClickOptions(final int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        static public CharSequence[] getTextArray(Context ctx) {
            CharSequence[] items = new CharSequence[TransferringReloadClickOptions.values().length];
            int index = 0;
            for (TransferringReloadClickOptions opt : TransferringReloadClickOptions.values()) {
                items[index++] = ctx.getText(opt.getId());
            }
            return items;
        }
    }

    /**
     * Choices of the menu's delete action. Their order defines which dialog row maps to CLEAR_ALL
     * and which to CLEAR_FINISH.
     */
    public enum TransferringDeleteOptions {
        CLEAR_ALL(R.string.clear_all), CLEAR_FINISH(R.string.clear_finish);

        private final int id;

        TransferringDeleteOptions(final int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        static public CharSequence[] getArray(Context ctx) {
            CharSequence[] items = new CharSequence[TransferringDeleteOptions.values().length];
            int index = 0;
            for (TransferringDeleteOptions opt : TransferringDeleteOptions.values()) {
                items[index++] = ctx.getText(opt.getId());
            }
            return items;
        }
    }

    /**
     * The position is the flat list position, headers included. It is turned into a section index
     * and a position in that section only when a delete is chosen.
     */
    private boolean onItemLongClick(final int groupPosition) {
        Context ctx = abActivity;
        final SectionListFragment listFragment = getMainFragment();
        if (listFragment == null)
            return false;

        final TransferItem item = (TransferItem) listFragment
                .getItemAtPosition(groupPosition);
        if (item == null) {
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        CharSequence[] items;
        DialogInterface.OnClickListener listener;
        // Retryable items get the three-option dialog; all others get detail and clear only.
        if (item.canReload()) {
            items = TransferringReloadClickOptions.getTextArray(ctx);
            listener =
                    (dialog, index) -> {
                        TransferringReloadClickOptions option = TransferringReloadClickOptions
                                .values()[index];
                        switch (option) {
                            case DETAIL:
                                int error = item.getResponseCode();
                                String Details = "";
                                if (item.getActionType() == TransferItem.ActionType.DOWNLOAD) {
                                    // Downloads map their codes to fixed messages. For example 406
                                    // gives already_existed, 407 gives error_space_not_enough, and
                                    // an unlisted 500 gives error_error_system.
                                    if (error == 404 || error == 409) {
                                        Details = getString(R.string.error_privilege_not_enough);
                                    } else if (error == 406) {
                                        Details = getString(R.string.already_existed);
                                    } else if (error == 407) {
                                        Details = getString(R.string.error_space_not_enough);
                                    } else {
                                        Details = getString(R.string.error_error_system);
                                    }
                                } else {
                                    // Other transfers: codes below 400 get HTTP status text.
                                    // Higher codes get Web API error text when the server supports
                                    // it, else HTTP text again. For example 403 with Web API gives
                                    // WebApiErrorCode.getErrorString(403).
                                    if (error < 400) {
                                        Details = Translator.getHttpStatusMessage(ctx, error);
                                    } else if (mConnectionManager.isHaveWebApi()) {
                                        Details = WebApiErrorCode.getErrorString(error);
                                    } else {
                                        Details = Translator.getHttpStatusMessage(ctx, error);
                                    }
                                }

                                new AlertDialog.Builder(ctx)
                                        .setTitle(Details)
                                        .setMessage(item.getTitle() + "\n" + item.getTipMaster())
                                        .setPositiveButton(android.R.string.ok, null).show();
                                break;
                            case RELOAD:
                                // Retrying one item follows the same order as reload_failed: mark
                                // it, start the service's transfer execution, then refresh.
                                item.reloadCmd();
                                BackgroundTaskService svc = BackgroundTaskService.getInstance();
                                if (svc != null) {
                                    svc.sendTransferExec();
                                }
                                refreshContent();
                                break;
                            case DELETE:
                                doDeleteTransferring(item, listFragment.getGroupIndexByPosition(groupPosition),
                                        listFragment.getPositionInGroup(groupPosition));
                                break;
                        }
                        // mPopup is set by the show call below before any option can be tapped, so
                        // it is not null here.
                        mPopup.dismiss();
                        mPopup = null;
                    };
        } else {
            items = TransferringClickOptions.getTextArray(ctx);
            listener =
                    (dialog, index) -> {
                        TransferringClickOptions option = TransferringClickOptions
                                .values()[index];
                        switch (option) {
                            case DETAIL:
                                int error = item.getResponseCode();
                                String Details = "";
                                if (error < 400) {
                                    Details = Translator.getHttpStatusMessage(ctx, error);
                                } else if (mConnectionManager.isHaveWebApi()) {
                                    Details = WebApiErrorCode.getErrorString(error);
                                } else {
                                    Details = Translator.getHttpStatusMessage(ctx, error);
                                }
                                new AlertDialog.Builder(ctx)
                                        .setTitle(Details)
                                        .setMessage(item.getTitle() + "\n" + item.getTipMaster())
                                        .setPositiveButton(android.R.string.ok, null).show();
                                break;
                            case DELETE:
                                doDeleteTransferring(item, listFragment.getGroupIndexByPosition(groupPosition),
                                        listFragment.getPositionInGroup(groupPosition));
                                break;
                        }
                        mPopup.dismiss();
                        mPopup = null;
                    };
        }
        mPopup = builder.setItems(items, listener)
                .setTitle(R.string.action)
                .show();
        // True consumes the long press, so no child click follows.
        return true;
    }

    /**
     * Only local transfers that ended with a 2xx code react to a tap. Rows in the remote section,
     * or with a remote destination, return false; directories are consumed without any action.
     */
    private boolean onItemClick(final int groupPosition, int childPosition) {
        final SectionListFragment listFragment = getMainFragment();
        if (listFragment == null)
            return false;

        AdvancedItem item = (AdvancedItem) listFragment.getChild(groupPosition, childPosition);
        if (item instanceof TransferItem) {
            TransferItem transferItem = (TransferItem) item;
            String itemDst = transferItem.getDst();
            // Membership in the remote section is decided by comparing the group index with the
            // remote section's index.
            boolean isRemote = (groupPosition == listFragment.getGroupIndexById(mAyncAdapterName));
            long fileLen = transferItem.getContentLength();
            if (!isRemote && transferItem.isDstInRemote()) {
                isRemote = true;
            }
            if (isRemote) {
                return false;
            }

            int error = transferItem.getResponseCode();
            // For example 200 or 206 opens the file, while 0 or 404 leaves the tap unhandled.
            if (error < 200 || error >= 300) { // Fail case
                return false;
            }

            final File file = new File(itemDst);
            if (!file.isDirectory()) { // file
                if (Utils.isAudio(false, itemDst)) {
                    // Audio plays only when the hosting activity implements AudioPlay; otherwise
                    // the tap does nothing.
                    if (abActivity instanceof AudioPlay) {
                        ((AudioPlay) abActivity).playAudio(itemDst);
                    }
                } else if (Utils.isSpecialContent(itemDst)) {
                    Fragment displayContent = getLocalSpecialFragment(itemDst, fileLen);
                    if (displayContent != null) {
                        // In two-pane mode the content replaces the right pane; in single-pane
                        // mode the host's listener receives it.
                        if (isShowTwoPanel) {
                            replaceFragment(R.id.BGTaskPage_Content, displayContent);
                        } else if (mDoneTaskClickListener != null) {
                            mDoneTaskClickListener.onTaskItemClick(displayContent);
                        }
                    }
                } else {
                    openFile(itemDst);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Pictures get an ImageFragment using the connection's scheme registry, and HTML files get a
     * WebViewFragment loading a file URI. Any other type returns null, so the tap shows nothing.
     * In two-pane mode the kind of special content is recorded too.
     */
    private Fragment getLocalSpecialFragment(String localPath, long localSize) {
        if (Utils.isPicture(localPath)) {
            ImageFragment newFragment = ImageFragment.newInstance(getSwipeControl(),
                    FileUtil.getLastName(localPath));
            newFragment.setSchemeRegistry(mConnectionManager.getSchemeRegistry());
            newFragment.setImagePath(abActivity, true, localPath, localSize);
            if (isShowTwoPanel)
                setSpecialContent(SpecialContent.IMAGE);
            return newFragment;
        } else if (Utils.isHtmlFile(localPath)) {
            WebViewFragment webfrag = WebViewFragment.newInstance();
            webfrag.setUrl(Uri.fromFile(new File(localPath).getAbsoluteFile()).toString());
            if (isShowTwoPanel)
                setSpecialContent(SpecialContent.WEB);
            return webfrag;
        }
        return null;
    }

    private void openFile(String path) {
        // A FileProvider content URI with a read grant lets the other app open the file without
        // direct file-path access.
        Uri uri = FileProvider.getUriForFile(requireContext(), "com.zalvono.dsfile.fileprovider", new File(path));
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String type = MimeTypeMap.getSingleton(abActivity).getMIMETypeByFileName(path);
        if (type == null) {
            type = "*/*";
        }
        it.setDataAndType(uri, type);
        PackageManager pm = abActivity.getPackageManager();
        List<ResolveInfo> resInfos = pm.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
        // The chooser opens only if some activity matches. Otherwise the user picks a MIME type
        // for the URI.
        if (0 < resInfos.size()) {
            startActivityWithChooser(it, getString(R.string.open));
        } else {
            // No app can handle the intent; let the user pick a MIME type
            Common.selectMimeType(abActivity, uri);
        }
    }

    /**
     * groupId is the section index and childId the position within that section, both fixed when
     * the dialog opened.
     */
    private void doDeleteTransferring(final AdvancedItem item, final int groupId, final int childId) {
        Context ctx = abActivity;
        final ProgressDialog super_wait = new ProgressDialog(ctx);
        final SectionListFragment listFragment = getMainFragment();
        if (listFragment == null)
            return;

        super_wait.setMessage(ctx.getResources().getString(R.string.processing));
        super_wait.setCanceledOnTouchOutside(false);

        new AlertDialog.Builder(ctx).setTitle(R.string.app_name)
                .setMessage(R.string.confirm_rm_task)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    AbstractThreadWork thread = new AbstractThreadWork() {
                        String error = null;

                        @Override
                        public void onWorking() {
                            try {
                                // For the local section the service deletes by index, and a false
                                // result becomes a privilege error. Any other section cancels the
                                // task on the server.
                                if (groupId == listFragment.getGroupIndexById(mTransferAdapterName)) {
                                    BackgroundTaskService svr = BackgroundTaskService.getInstance();
                                    if (svr != null) {
                                        boolean canDelete = svr.deleteTransferTaskByIndex(childId);
                                        if (canDelete == false) {
                                            error = getString(R.string.error_privilege_not_enough);
                                        }
                                    }
                                } else {
                                    TransferItem asynItem = (TransferItem) item;
                                    AbsConnectionManager.getInstance().cancelRemoteTask(asynItem);
                                }
                            } catch (FileStationWebApiException e) {
                                error = e.getErrorString();
                            } catch (Exception e) {
                                // A Web API error gives its own text; other exceptions give their
                                // message, or error_io when the message is null.
                                error = e.getMessage() == null ? getString(R.string.error_io)
                                        : e.getMessage();
                            }

                        }

                        @Override
                        public void onComplete() {
                            if (error == null) {
                                // On success only the one row is removed, at the indices captured
                                // earlier, with no new enumeration.
                                listFragment.removeChild(groupId, childId);
                                listFragment.notifyDataSetChanged();
                            } else {
                                new AlertDialog.Builder(ctx).setTitle(R.string.app_name)
                                        .setMessage(error)
                                        .setPositiveButton(android.R.string.yes, null).show();
                            }
                        }
                    };
                    thread.setOnCancelListener(cancelDialog -> thread.endThread());
                    thread.setProgressDialog(super_wait);
                    thread.startWork();
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void doEnumContext() {
        // Until onComplete swaps in the list, getMainFragment returns null, so broadcasts arriving
        // during loading are dropped; onComplete reads the transfers again once the list is in.
        replaceFragment(R.id.BGTaskPage_Main, LoadingFragment.newInstance());
        // Reset so the menu hides delete while loading, until onComplete publishes the new total.
        mChildCount = 0;

        AbstractThreadWork thread = new AbstractThreadWork() {
            SectionListAdapter mSectionAdapter = null;
            boolean actionSuccess = true;
            long childCount = 0;

            @Override
            public void onWorking() {
                // Runs on the worker thread and sums the remote and local section counts below;
                // onComplete publishes the total that onPrepareOptionsMenu falls back on.
                childCount = 0;
                try {
                    mSectionAdapter = new SectionListAdapter(abActivity);
                    BackgroundTaskService svc = BackgroundTaskService.getInstance();
                    if (svc != null) {
                        // With no running service, the remote section is left out and only the
                        // local section appears.
                        ArrayList<TransferItem> remoteTaskItem = svc
                                .getRemoteTaskListFromDSIfNeed();
                        ItemListAdapter remoteTaskAdapter = new RemoteTaskAdapter(abActivity, abActivity.getLayoutInflater(), remoteTaskItem, REMOTE);
                        mSectionAdapter.addSection(mAyncAdapterName,
                                remoteTaskAdapter);
                        // Example: 2 remote tasks, then 3 local transfers added in finally, gives
                        // a childCount of 5.
                        childCount += remoteTaskAdapter.getCount();
                    }
                } catch (Exception e) {
                    // A failed remote fetch is reported later as connection_failed.
                    actionSuccess = false;
                } finally {
                    ItemListAdapter transferringAdapter = getTransferringAdapter();
                    // Added in finally, so local transfers are listed even when reading remote
                    // tasks throws.
                    mSectionAdapter.addSection(mTransferAdapterName, transferringAdapter);
                    childCount += transferringAdapter.getCount();
                }
            }

            @Override
            public void onComplete() {
                // Published before the isAdded check, so the menu fallback gets the total even if
                // the list is never installed.
                mChildCount = childCount;
                if (!actionSuccess) {
                    new AlertDialog.Builder(abActivity).setTitle(R.string.app_name)
                            .setMessage(R.string.connection_failed)
                            .setPositiveButton(android.R.string.yes, null).show();
                }
                // Once the fragment is detached, no list fragment is built or installed.
                if (!isAdded())
                    return;

                SectionListFragment listFragment = SectionListFragment.newInstance();
                listFragment.setListAdapter(mSectionAdapter);
                listFragment.setCollapsable(false);
                // Long clicks pass the flat position, while child clicks pass group and child
                // indices; the two handlers expect these different forms.
                listFragment.setOnItemLongClickListener((parent, view, position, id) -> BackgroundTaskFragment.this.onItemLongClick(position));
                listFragment.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> BackgroundTaskFragment.this.onItemClick(groupPosition, childPosition));
                listFragment.setScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        if (view.getChildAt(0) != null) {
                            // Pull-to-refresh works only when the first row sits flush at the top.
                            // For example, when scrolled to position 3, a pull-down scrolls the
                            // list instead of refreshing.
                            mSwipeRefreshLayout.setEnabled(view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() == 0);
                        }
                    }
                });
                replaceFragment(R.id.BGTaskPage_Main, listFragment);
                // Installed now and the transfers read again, so progress broadcast while the
                // list loaded (and dropped) is not lost.
                getChildFragmentManager().executePendingTransactions();
                updateTransferringList();
                // Runs after the list is installed, so getMainFragment returns it when the menu is
                // rebuilt.
                refreshMenu();
            }
        };
        thread.startWork();
    }

    /**
     * Returns null while the loading fragment fills the container, so every caller has to handle
     * null.
     */
    protected SectionListFragment getMainFragment() {
        Fragment frag = getChildFragmentManager().findFragmentById(R.id.BGTaskPage_Main);
        if (frag instanceof SectionListFragment)
            return (SectionListFragment) frag;
        else
            return null;
    }

    /**
     * With no running service this is an empty list, so the local section shows no rows.
     */
    private List<TransferItem> getTransferringList() {
        if (BackgroundTaskService.getInstance() == null)
            return new ArrayList<>();
        else
            return BackgroundTaskService.getInstance().getTransferList();
    }

    /**
     * Builds a new adapter over the current transfer list on each call.
     */
    private ItemListAdapter getTransferringAdapter() {
        return new RemoteTaskAdapter(abActivity, abActivity.getLayoutInflater(), getTransferringList(), mTransferAdapterName);
    }

    private void updateTransferringList() {
        SectionListFragment listFragment = getMainFragment();
        if (listFragment == null)
            return;

        // If updateSectionAdapter returns false, the local section is added as a new adapter
        // instead.
        if (!listFragment.updateSectionAdapter(mTransferAdapterName, getTransferringList())) {
            listFragment.addSectionAdapter(mTransferAdapterName, getTransferringAdapter());
        }
        listFragment.notifyDataSetChanged();
    }

    private void updateRemoteTaskList() {
        SectionListFragment listFragment = getMainFragment();
        if (listFragment == null)
            return;

        // The remote section is updated only when the service exists; unlike the local section, it
        // is never re-added.
        if (BackgroundTaskService.getInstance() != null) {
            ArrayList<TransferItem> remoteTaskItem = BackgroundTaskService.getInstance()
                    .getRemoteTaskList();
            listFragment.updateSectionAdapter(mAyncAdapterName, remoteTaskItem);
            listFragment.notifyDataSetChanged();
        }
    }

    /**
     * Returns the first row matching the source whose response code is still 0, so a row that
     * already has a status is not updated twice. The list fragment is not null-checked here; the
     * receiver checks it before calling.
     */
    private TransferItem getAsyncItemByName(String src) {
        SectionListFragment listFragment = getMainFragment();
        return (TransferItem) listFragment.getItemByComparer(mAyncAdapterName, obj -> {
            TransferItem item = (TransferItem) obj;
            return item.getSrc().equals(src) && item.getResponseCode() == 0;
        });
    }

    /**
     * Matches on the source alone, within the local transfer section. It relies on the caller
     * having checked that the list fragment exists.
     */
    private TransferItem getTransferringItemByName(String src) {
        SectionListFragment listFragment = getMainFragment();
        return (TransferItem) listFragment.getItemByComparer(mTransferAdapterName,
                obj -> ((TransferItem) obj).getSrc().equals(src));
    }

    /**
     * Implemented by the host. In single-pane mode it receives the content fragment for a tapped
     * transfer.
     */
    public interface TaskItemClickListener {
        void onTaskItemClick(Fragment content);
    }
}
