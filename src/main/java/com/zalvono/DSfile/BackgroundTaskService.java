/*
 * Runs file commands for the app in the background and reports their progress through local
 * broadcasts and notifications. Callers queue commands with addCommand and then call exec:
 * synchronous commands run at once, asynchronous ones run on worker jobs, and transfer commands
 * are saved to the database and run one after another on a dedicated handler thread. A second
 * handler thread polls the connection manager for remote tasks, broadcasts list changes and
 * settles asynchronous progress commands when their remote task ends. Transfer progress arrives
 * either through mProgressChangeListener or through broadcasts from a download service. Both paths
 * update mTransferringCommand, the foreground notification and its database row, and then queue
 * the next transfer.
 */
package com.zalvono.DSfile;

import android.app.Activity;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.MediaScannerConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.command.CancelException;
import com.zalvono.DSfile.command.Command;
import com.zalvono.DSfile.command.CommandEx;
import com.zalvono.DSfile.command.CommandProgress;
import com.zalvono.DSfile.command.Copy;
import com.zalvono.DSfile.command.Move;
import com.zalvono.DSfile.command.Pin;
import com.zalvono.DSfile.command.Put;
import com.zalvono.DSfile.command.TransferCommand;
import com.zalvono.DSfile.item.local.PinFileItem;
import com.zalvono.DSfile.item.transfer.TransferItem;
import com.zalvono.DSfile.item.transfer.TransferItemFactory;
import com.zalvono.DSfile.models.PinFileModel;
import com.zalvono.DSfile.provider.DSFileDatabaseUtils;
import com.zalvono.DSfile.util.Common;
import com.zalvono.DSfile.util.DownloadServiceIntentUtils;
import com.zalvono.DSfile.util.PreferenceHelper;
import com.zalvono.DSfile.util.SynoLog;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.lib.task.AbstractThreadWork;
import com.zalvono.lib.util.Utilities;
import com.zalvono.sylib.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Started and bound service whose single live instance is published through sInstance. Threads are
 * not fixed by the class itself: work reaches the transfer and polling threads only as handler
 * messages, while public methods run on whatever thread calls them.
 */
public class BackgroundTaskService extends Service {
    private static final String LOG_TAG = "BackgroundTaskService";

    /**
     * Bundle key whose int value picks the case in doNotification (one of the PROGRESSBAR_ values)
     * or tags a broadcast's payload.
     */
    private static final String CMD_TYPE = "cmd_type";
    /**
     * Action names broadcast through LocalBroadcastManager by notifyChange; listeners inside the
     * app register for them.
     */
    public static final String PROGRESS_UPDATE = "com.zalvono.DSfile.progress_update";
    public static final String PROGRESS_FINISH = "com.zalvono.DSfile.progress_finish";
    public static final String PROGRESS_COMPLETED = "com.zalvono.DSfile.progress_completed";
    public static final String REMOTE_LIST_UPDATED = "com.zalvono.DSfile.remote_list_updated";
    public static final String REMOTE_ACTION_DONE = "com.zalvono.DSfile.remote_action_done";
    public static final String TRANSFER_LIST_UPDATE = "com.zalvono.DSfile.transfer_list_updated";

    /**
     * Minimum gap in milliseconds between database progress writes. For example, with the last
     * write at 10000 ms, an update at 14000 ms is not written and one at 15001 ms is.
     */
    private static final int UPDATE_INTERVAL = 5000;

    /**
     * Message codes. 0 goes to CommandHandler, 2 goes to PollingHandler, and 1, 3 and 4 go to
     * TransferHandler. notifyActionDone also reuses 4 as the CMD_TYPE of its broadcast bundle.
     */
    private static final int CMD_ASYNC_EXEC = 0;
    private static final int CMD_TRANSFER_EXEC = 1;
    private static final int CMD_POLLING_STATUS = 2;
    private static final int CMD_TRANSFER_LOAD = 3;
    private static final int CMD_TRANSFER_UPDATE = 4;

    /**
     * CMD_TYPE values. doNotification handles UPDATE, CLEAR, COMPLETED and HIDE_ALERT, while
     * FINISH is only carried in PROGRESS_FINISH broadcasts.
     */
    private static final int PROGRESSBAR_UPDATE = 1;
    private static final int PROGRESSBAR_CLEAR = 2;
    private static final int PROGRESSBAR_FINISH = 3;
    private static final int PROGRESSBAR_COMPLETED = 4;
    private static final int PROGRESSBAR_HIDE_ALERT = 5;

    /**
     * Upper bound of the notification progress bar, matching the 0 to 100 percent that
     * getTransferProgress computes.
     */
    private static final int PROGRESS_MAX = 100;
    /**
     * The ongoing notification is also the foreground notification passed to startForeground. The
     * alert notification carries the end-of-queue summary.
     */
    private static final int NOTIFICATION_ONGING_ID = 2080;
    private static final int NOTIFICATION_ALERT_ID = 2081;

    /**
     * Delay in milliseconds before the next poll after a successful poll. The quick delay is used
     * after a failed one.
     */
    private static final int POLLING_DELAYED = 5000;
    private static final int POLLING_QUICK_DELAYED = 3000;

    /**
     * Set in onCreate and cleared in onDestroy. doNotification does nothing while it is null.
     */
    private static BackgroundTaskService sInstance;

    /**
     * Kept so showHintDialog can skip opening a second dialog while one is still showing.
     */
    private AlertDialog mHintDialog;

    /**
     * Loopers of the two HandlerThreads and the three handlers, all created lazily by
     * onCheckHandler and left as they are once set.
     */
    private Looper mLooper = null;
    private Looper mPollingLooper = null;
    private CommandHandler mCommandHandler = null;
    private TransferHandler mTransferHandler = null;
    private PollingHandler mPollingHandler = null;

    /**
     * Inbox filled by addCommand and drained by exec, which moves each command into one of the
     * lists below or runs it.
     */
    private final List<Command> mCommands = new ArrayList<>();
    /**
     * Asynchronous commands waiting for execCheckAsyncCmd, which starts each one and empties the
     * list.
     */
    private final List<CommandEx> mAsyncCmd = new ArrayList<>();
    /**
     * Asynchronous progress commands whose remote task has not yet reported SUCCEED or FAILED.
     * completeProgressCmd removes them, and an empty list ends auto-stop polling.
     */
    private final List<CommandProgress> mUnCompleteProgressCmd = new ArrayList<>();
    /**
     * The transfer queue in insertion order, holding finished entries until clearTransferTask
     * removes them. Iterating it needs an explicit synchronized block on the list itself.
     */
    private final List<TransferCommand> mTransferCmd = Collections.synchronizedList(new ArrayList<>());
    /**
     * Last remote task list from enumRemoteTask. It is replaced as a whole, never edited in place.
     */
    private ArrayList<TransferItem> mRemoteList = new ArrayList<>();

    /**
     * isPolling is true while pollingStatus runs. stopPolling keeps a running poll from scheduling
     * the next one, and autoStopIfNoTask makes polling stop once no progress commands remain.
     */
    private boolean isPolling = false;
    private boolean stopPolling = true;
    private boolean autoStopIfNoTask;
    /**
     * Built on the first progress update and reused for every later ongoing notification.
     */
    NotificationCompat.Builder mOnGoingNotiBuilder = null;
    /**
     * The transfer command in flight. It is set in execNextTransferCmd and cleared when that
     * command ends inside exec(), is deleted, or is rejected. All progress, finish and database
     * updates apply to it.
     */
    private TransferCommand mTransferringCommand = null;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set false when exec finds nothing queued and when the completion summary is shown.
     */
    public boolean isRunning = false;
    private LoadDBTasksListener mLoadDBTasksListener = null;

    /**
     * Time of the last database progress write, used with UPDATE_INTERVAL for throttling.
     */
    private long mLastUpdateTime = 0;

    /**
     * Handler bound to the looper of the thread that creates it. onCheckHandler first runs from
     * onCreate, so that is the main thread. The weak reference lets pending messages outlive the
     * service without holding it.
     */
    private static class CommandHandler extends Handler {
        WeakReference<BackgroundTaskService> mReference;

        public CommandHandler(BackgroundTaskService backgroundTaskService) {
            super();
            mReference = new WeakReference<>(backgroundTaskService);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message delivered after the service was collected is dropped.
            BackgroundTaskService bts = mReference.get();
            if (bts == null) {
                return;
            }

            switch (msg.what) {
                case CMD_ASYNC_EXEC:
                    bts.execCheckAsyncCmd();
                    break;
            }
        }
    }

    /**
     * Returned from onBind so in-process clients can reach the service object directly.
     */
    public class LocalBinder extends Binder {
        BackgroundTaskService getService() {
            return BackgroundTaskService.this;
        }
    }

    /**
     * Runs on the "WebDAVTransferQ" thread, so transfers, database loads and throttled database
     * writes are serialized there in message order.
     */
    private class TransferHandler extends Handler {
        /**
         * Gates every send of CMD_TRANSFER_EXEC outside the chain itself. True from the start of a
         * transfer until the queue drains, is cleared with no transfer in flight, or a transfer is
         * dropped.
         */
        private boolean mIsTransferring = false;

        public TransferHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_TRANSFER_EXEC:
                    execNextTransferCmd();
                    break;
                case CMD_TRANSFER_LOAD:
                    loadTransferListInProvider();
                    break;
                case CMD_TRANSFER_UPDATE:
                    updateTaskToDb();
            }
        }

        public void setTransferring(boolean transferring) {
            mIsTransferring = transferring;
        }

        public boolean isTransferring() {
            return mIsTransferring;
        }
    }

    /**
     * Runs on the "TaskStatusPolling" thread and re-arms itself from pollingStatus with delayed
     * messages.
     */
    private class PollingHandler extends Handler {
        public PollingHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case CMD_POLLING_STATUS:
                    pollingStatus();
                    break;
            }
        }
    }

    /**
     * Progress sink handed to the connection manager through getProgressChangeListener. It updates
     * the command in flight, broadcasts progress, and refreshes the ongoing notification.
     */
    private final AbsConnectionManager.ProgressChangeListener mProgressChangeListener =
            new AbsConnectionManager.ProgressChangeListener() {
        @Override
        public void onProgressUpdate(long total_read, String file_path) {
            Bundle b = new Bundle();
            b.putInt(CMD_TYPE, PROGRESSBAR_UPDATE);
            b.putString("tr_filename", file_path);
            b.putLong("tr_transfered_size", total_read);

            if(mTransferringCommand != null) {
                mTransferringCommand.setSentLength(total_read);
            }

            notifyChange(PROGRESS_UPDATE, b);
            doNotification(b, true);

            if (System.currentTimeMillis() - mLastUpdateTime > UPDATE_INTERVAL) {
                mLastUpdateTime = System.currentTimeMillis();
                updateTaskToDb();
            }
        }

        @Override
        public void onProgressFinish(int status, String file_path) {
            // A 400 status only drops the cache entry for the path: no finish broadcast is sent
            // and the command is not marked finished or counted.
            if (HttpURLConnection.HTTP_BAD_REQUEST == status) {
                CacheManager.getInstance().removeCache(file_path);
            } else {
                Bundle b = new Bundle();
                b.putInt(CMD_TYPE, PROGRESSBAR_FINISH);
                b.putString("tr_filename", file_path);
                b.putInt("tr_progress_status", status);

                if (mTransferringCommand != null) {
                    b.putString("tr_dstname", mTransferringCommand.getDst());
                    b.putString("tr_srcname", mTransferringCommand.getSrc());
                    b.putString("tr_command", mTransferringCommand.getCmdName().name());

                    // Marks the command done with sent length equal to its full length, so the
                    // stored row and any progress view show it as complete.
                    mTransferringCommand.setResponseCode(status);
                    mTransferringCommand.setFinished();
                    mTransferringCommand.setSentLength(mTransferringCommand.getContentLength());
                }
                // Counted as a success whatever the status; the status itself travels in the
                // broadcast.
                tsCounter++;
                updateTaskToDb();
                notifyChange(PROGRESS_FINISH, b);
            }
        }
    };


    public static BackgroundTaskService getInstance() {
        return sInstance;
    }

    public void setLoadDBTasksListener(LoadDBTasksListener listener) {
        mLoadDBTasksListener = listener;
    }

    /**
     * Idempotent setup that creates only the parts still missing. Looper.prepare gives the calling
     * thread a looper if it has none, so CommandHandler's no-argument Handler constructor has one
     * to bind to. Always returns true.
     */
    private boolean onCheckHandler() {
        if(Looper.myLooper() == null) {
            Looper.prepare();
        }

        if(mLooper == null) {
            HandlerThread thread = new HandlerThread("WebDAVTransferQ", 5);
            thread.start();

            mLooper = thread.getLooper();
        }

        if(mPollingLooper == null) {
            HandlerThread thread = new HandlerThread("TaskStatusPolling", 5);
            thread.start();

            mPollingLooper = thread.getLooper();
        }

        if(mCommandHandler == null) {
            mCommandHandler = new CommandHandler(BackgroundTaskService.this);
        }

        if(mTransferHandler == null) {
            mTransferHandler = new TransferHandler(mLooper);
        }

        if(mPollingHandler == null) {
            mPollingHandler = new PollingHandler(mPollingLooper);
        }

        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Published before anything else, because doNotification returns early while sInstance is
        // null.
        sInstance = this;

        onCheckHandler();
        // Polls without auto-stop, so the remote list keeps refreshing until stopPolling is
        // called.
        startPolling(false);

        // These actions come from the download service. Each one is handled in
        // mDownloadMessageReceiver.
        IntentFilter filters = new IntentFilter();
        filters.addAction("pre_execute");
        filters.addAction("update_progress");
        filters.addAction("completed");
        filters.addAction("exception");
        filters.addAction("fgs_timeout");
        filters.addAction("fgs_start_rejected");

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mDownloadMessageReceiver, filters);

        DownloadServiceIntentUtils.setThreadPoolSize(this, 1);
    }

    @Override
    public void onDestroy() {
        // Quitting the loopers drops any queued transfer and polling messages.
        if (mLooper != null)
            mLooper.quit();

        if (mPollingLooper != null)
            mPollingLooper.quit();

        // clearAll with isLogout false empties the in-memory queue only. Database rows and
        // download-service tasks stay, so loadTransferListInProvider can restore the queue later.
        clearTransferTask(true, false);

        hideOngoing(false);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadMessageReceiver);

        sInstance = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public AbsConnectionManager.ProgressChangeListener getProgressChangeListener() {
        return mProgressChangeListener;
    }

    /**
     * Queued only. Nothing runs until exec drains mCommands.
     */
    public void addCommand(Command c) {
        synchronized(mCommands) {
            mCommands.add(c);
        }
    }

    /**
     * True only for a Pin in the transfer queue that matches both the server and the remote path
     * and has not finished. Finished or non-Pin entries never count.
     */
    public boolean isPinCommandDownloading(String sysUID, String remotePath) {
        synchronized (mTransferCmd) {
            for (Command command : mTransferCmd) {
                if (command instanceof Pin) {
                    Pin pin = (Pin) command;
                    if (pin.getServer().equals(sysUID) && pin.getServerPath().equals(remotePath) && !pin.isFinished()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks only at commands still waiting in mCommands, not at ones already moved on by exec.
     */
    public boolean isModifyContainer() {
        for(Command c : mCommands) {
            if(c.isModifyContainer())
                return true;
        }
        return false;
    }

    /**
     * Counts only undrained commands, so this turns false as soon as exec moves the transfer
     * commands into mTransferCmd.
     */
    public boolean hasTransferCommand() {
        int commandCount = 0;
        for (Command c : mCommands) {
            if (c instanceof TransferCommand) {
                commandCount++;
            }
        }
        return commandCount > 0;
    }

    public void showHintDialog(Activity activity) {
        showHintDialog(activity, null);
    }

    /**
     * Each guard returns before the dialog exists. In those cases the runnable never runs, because
     * it is called only from the dismiss listener.
     */
    public void showHintDialog(Activity activity, Runnable runnable) {
        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        if (mHintDialog != null && mHintDialog.isShowing()) {
            return;
        }

        if (PreferenceHelper.getBackHintNeverShow()) {
            return;
        }

        if (!hasTransferCommand()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.background_task_hint);
        builder.setPositiveButton(android.R.string.ok, null);
        // The "don't remind" choice is saved, so later calls return at the preference check.
        builder.setNegativeButton(R.string.dont_remind, (dialog, which) -> PreferenceHelper.setBackHintNeverShow(true));
        builder.setOnDismissListener(dialog -> {
            if (runnable != null) {
                runnable.run();
            }
        });

        mHintDialog = builder.create();
        mHintDialog.show();
    }

    /**
     * Drains mCommands in order. When not logged in it returns with everything still queued. A
     * SYNCHRONIZE command runs on the calling thread and is removed after it runs. If its exec
     * throws an IOException other than CancelException, the exception leaves this method and that
     * command and all later ones stay in mCommands.
     */
    public void exec() throws IOException {
        if(!AbsConnectionManager.getInstance().isLogin()) {
            return;
        }

        if(!onCheckHandler())
            return;

        // Checked outside the lock; an empty inbox also marks the service not running.
        if(mCommands.size() == 0) {
            isRunning = false;
            return;
        }

        synchronized(mCommands) {
            boolean needAsyncCheck = false;
            boolean needTransfer = false;
            Iterator<Command> ite = mCommands.iterator();
            while (ite.hasNext()) {
                Command cmd = ite.next();
                if (Command.CommandType.SYNCHRONIZE == cmd.getCmdType()) {
                    try {
                        cmd.exec(AbsConnectionManager.getInstance());
                    } catch (CancelException e) {
                        e.printStackTrace();
                    }
                    ite.remove();
                } else if (Command.CommandType.ASYNCHRONIZE == cmd.getCmdType()) {
                    synchronized (mAsyncCmd) {
                        mAsyncCmd.add((CommandEx)cmd);
                    }
                    // Only tracked for completion by polling when the server has a web API.
                    // Without one, the command's result comes only from its own exec.
                    if (cmd instanceof CommandProgress && AbsConnectionManager.getInstance().isHaveWebApi()) {
                        mUnCompleteProgressCmd.add((CommandProgress) cmd);
                    }
                    ite.remove();
                    needAsyncCheck = true;
                } else if (Command.CommandType.TRANSFER == cmd.getCmdType()) {
                    TransferCommand transferCmd = (TransferCommand) cmd;

                    // Added to memory before the database insert. The returned row id is stored on
                    // the command so updateTaskToDb can address that row.
                    mTransferCmd.add(transferCmd);
                    String newFileName = "";
                    if (transferCmd instanceof Put) {
                        Put put = (Put) transferCmd;
                        newFileName = put.getPutFileName();
                    }
                    long id = DSFileDatabaseUtils.addTransferCmd(this, transferCmd, newFileName);
                    ((TransferCommand) cmd).setId(id);

                    ite.remove();
                    needTransfer = true;
                }
            }
            // One message per exec call covers all asynchronous commands gathered in this pass.
            if(needAsyncCheck) {
                mCommandHandler.sendEmptyMessage(CMD_ASYNC_EXEC);
            }

            if(needTransfer) {
                notifyChange(TRANSFER_LIST_UPDATE, null);
                // Only sent when no transfer chain is running. A running chain reaches the new
                // commands itself through getFirstWaitingTransferCmd.
                if(!mTransferHandler.isTransferring())
                    mTransferHandler.sendEmptyMessage(CMD_TRANSFER_EXEC);
            }
        }
    }

    /**
     * Restarts the transfer chain if it is idle, for example after a rejected start cleared
     * mTransferringCommand.
     */
    public void sendTransferExec() {
        onCheckHandler();

        if(!mTransferHandler.isTransferring())
            mTransferHandler.sendEmptyMessage(CMD_TRANSFER_EXEC);
    }

    /**
     * Discards commands not yet drained by exec. Commands already moved into the other lists are
     * untouched.
     */
    public void clear() {
        synchronized (mCommands) {
            mCommands.clear();
        }
    }

    /**
     * Runs on CommandHandler's thread. It turns on auto-stop polling so that remote completion of
     * progress commands is watched, then starts one work item per queued command and empties
     * mAsyncCmd.
     */
    private void execCheckAsyncCmd() {
        startPolling(true);
        synchronized (mAsyncCmd) {
            Iterator<CommandEx> ite = mAsyncCmd.iterator();
            while (ite.hasNext()) {
                final CommandEx cmd = ite.next();

                new AbstractThreadWork() {
                    int status = 0;
                    String extraInfo = "";

                    @Override
                    public void onWorking() {
                        try {
                            cmd.exec(AbsConnectionManager.getInstance());
                            status = cmd.getResponseCode();
                        } catch (FileStationWebApiException e) {
                            status = e.getStatusCode();
                            extraInfo = e.getExtraInfo();
                        } catch (WebIOException e) {
                            status = e.getStatusCode();
                        } catch (CancelException e) {
                            // A cancel is reported as status 500.
                            status = 500;
                        } catch (IOException e) {
                            // Any other IOException leaves status at 0 and extraInfo empty in the
                            // broadcast.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onComplete() {
                        notifyActionDone(cmd, status, extraInfo);
                    }
                }.startWork();
                ite.remove();
            }
        }
    }

    /**
     * Broadcasts REMOTE_ACTION_DONE with source, destination, command name and status. Move and
     * Copy also carry their full source list. Before broadcasting, it removes the source from the
     * remote file filter set and the destination's cache entry.
     */
    private void notifyActionDone(CommandEx command, int status, String extraInfo) {
        Bundle bundle = new Bundle();
        bundle.putInt(CMD_TYPE, CMD_TRANSFER_UPDATE);
        bundle.putString("tr_filename", command.getFilePath());

        bundle.putString("tr_dstname", command.getDst());
        bundle.putString("tr_srcname", command.getSrc());
        bundle.putString("tr_command", command.getCmdName().name());
        bundle.putInt("tr_progress_status", status);

        if (command instanceof Move) {
            bundle.putStringArrayList("tr_srcsname", ((Move) command).getSrcs());
        }
        else if (command instanceof Copy) {
            bundle.putStringArrayList("tr_srcsname", ((Copy) command).getSrcs());
        }

        if(!TextUtils.isEmpty(extraInfo)) {
            bundle.putString("tr_extra_info", extraInfo);
        }

        Common.getFileFilterSet(AbsBasicFragment.SourceOptions.REMOTE).remove(command.getSrc());
        CacheManager.getInstance().removeCache(command.getDst());

        notifyChange(REMOTE_ACTION_DONE, bundle);
    }

    /**
     * Returns the first command in list order that is neither finished nor canceled. Canceled
     * unfinished ones it passes are marked completed. For example, [finished A, canceled B,
     * waiting C] marks B and returns C, and a list with no waiting command returns null.
     */
    private TransferCommand getFirstWaitingTransferCmd() {
        TransferCommand cmd;
        synchronized (mTransferCmd) {
            int listSize = mTransferCmd.size();
            for (int i = 0; i < listSize && i < mTransferCmd.size(); ++i) {
                cmd = mTransferCmd.get(i);
                if (!cmd.isFinished()) {
                    if (!cmd.isCanceled()) {
                        return cmd;
                    } else {
                        cmd.setCompleted();
                    }
                }
            }
        }
        return null;
    }

    /**
     * One step of the transfer chain, run on the transfer thread. It starts the next waiting
     * command, or closes the chain with a summary when none is left. Steps run in sequence because
     * each new step is queued only after the previous command ends.
     */
    private void execNextTransferCmd() {
        onCheckHandler();

        TransferCommand cmd = getFirstWaitingTransferCmd();

        if(cmd != null) {
            // Set before exec so exec and sendTransferExec do not queue a parallel step while this
            // one runs.
            mTransferHandler.setTransferring(true);

            // Resets the throttle so the first progress write comes UPDATE_INTERVAL after the
            // start.
            mLastUpdateTime = System.currentTimeMillis();

            Bundle b = new Bundle();
            b.putInt(CMD_TYPE, PROGRESSBAR_UPDATE);
            b.putString("tr_filename", cmd.getSrc());
            b.putLong("tr_transfered_size", 0);
            // Shows 0% and moves the service into the foreground before the transfer begins.
            doNotification(b, true);

            boolean execFailed = false;
            try {
                mTransferringCommand = cmd;
                cmd.exec(AbsConnectionManager.getInstance());
            } catch (CancelException e) {
                // A cancel is not counted as a failure, and it lowers the success count instead.
                tsCounter--;
                execFailed = true;
            } catch (IOException e) {
                failedCounter++;
                execFailed = true;
                // A PUT rejected because the file already exists still has its finished state and
                // response code written to the database.
                if (cmd.isFinished() && cmd.getCmdName().equals(Command.CommandName.PUT) &&
                        cmd.getResponseCode() == WebApiErrorCode.WEBFMERR_FILE_EXISTS.getStatusCode()) {
                    updateTaskToDb();
                }
                // A failed command is forced finished so getFirstWaitingTransferCmd skips it on
                // the next step instead of retrying it forever.
                if (!cmd.isFinished()) {
                    cmd.setFinished();
                }

            }

            // LIST and UPLOAD_DIR are counted here. PUT is not, and tsCounter is also raised in
            // onProgressFinish.
            if (cmd.getCmdName().equals(Command.CommandName.LIST) || cmd.getCmdName().equals(Command.CommandName.UPLOAD_DIR)) {
                tsCounter++;
                updateTaskToDb();
            }

            // LIST, UPLOAD_DIR and PUT finish inside exec(), so the next command is queued right
            // away, as it is after any exec() that threw. Other kinds leave mTransferringCommand
            // set. For those, the chain continues only when mDownloadMessageReceiver gets
            // "completed" or "exception".
            if(execFailed ||
               cmd.getCmdName().equals(Command.CommandName.LIST) ||
               cmd.getCmdName().equals(Command.CommandName.UPLOAD_DIR) ||
               cmd.getCmdName().equals(Command.CommandName.PUT)) {
                mTransferringCommand = null;
                mTransferHandler.sendEmptyMessage(CMD_TRANSFER_EXEC);
            }

        } else {
            // Queue drained: every finished command is marked completed before the summary is
            // shown.
            synchronized(mTransferCmd) {
                for (TransferCommand tc : mTransferCmd) {
                    if (tc.isFinished()) {
                        tc.setCompleted();
                    }
                }
            }
            // For example, 3 successes and 1 failure produce a summary notification with counter 3
            // and failed 1. With both counts at 0 no summary is shown.
            if( tsCounter > 0 || failedCounter > 0 ) {
                Bundle bundle = new Bundle();
                bundle.putInt( CMD_TYPE, PROGRESSBAR_COMPLETED);
                bundle.putInt( "tr_transfer_counter", tsCounter);
                bundle.putInt( "tr_transfer_failed", failedCounter);
                doNotification(bundle, true);
            }

            // Counters restart for the next chain, and clearing the gate lets exec or
            // sendTransferExec start one.
            tsCounter = 0;
            failedCounter = 0;
            mTransferHandler.setTransferring(false);
        }
    }

    /**
     * With needTransfer false the login check in doNotification is skipped, so the notification is
     * removed even after logout.
     */
    public void hideOngoing(boolean needTransfer) {
        Bundle b = new Bundle();
        b.putInt(CMD_TYPE, PROGRESSBAR_CLEAR);
        doNotification(b, needTransfer);
    }

    public void hideAlert(boolean needTransfer) {
        Bundle b = new Bundle();
        b.putInt(CMD_TYPE, PROGRESSBAR_HIDE_ALERT);
        doNotification(b, needTransfer);
    }

    /**
     * Removes any pending poll first, so at most one poll chain is scheduled, then polls
     * immediately on the polling thread.
     */
    public void startPolling(boolean autoStop) {
        onCheckHandler();

        if(mPollingHandler.hasMessages(CMD_POLLING_STATUS)) {
            mPollingHandler.removeMessages(CMD_POLLING_STATUS);
        }

        autoStopIfNoTask = autoStop;

        stopPolling = false;
        mPollingHandler.sendEmptyMessage(CMD_POLLING_STATUS);
    }

    /**
     * A poll already running sees stopPolling and does not schedule another one.
     */
    public void stopPolling() {
        onCheckHandler();

        if(mPollingHandler.hasMessages(CMD_POLLING_STATUS)) {
            mPollingHandler.removeMessages(CMD_POLLING_STATUS);
        }
        stopPolling = true;
    }

    /**
     * Normally runs on the polling thread, but getRemoteTaskListFromDSIfNeed also calls it on its
     * own thread. When not logged in it returns without rescheduling, which ends the chain until
     * startPolling is called again.
     */
    private void pollingStatus() {

        isPolling = true;

        AbsConnectionManager connMan = AbsConnectionManager.getInstance();

        if(!connMan.isLogin()) {
            isPolling = false;
            return;
        }

        boolean hasChanged = false;
        boolean pollingSucceeded = false;

        try {
            ArrayList<TransferItem> tmpList = connMan.enumRemoteTask();

            // Lists of equal size are compared by index. A different pid, response code or status
            // is a change, and an old entry still PROCESSING always counts as one. For example, [A
            // PROCESSING] then [A PROCESSING] is a change, while [A SUCCEED] then [A SUCCEED] is
            // not. Lists of different sizes are always a change.
            if(mRemoteList != null && tmpList.size() == mRemoteList.size()) {
                for(int i = 0, size = tmpList.size(); i < size; ++i) {
                    TransferItem oldTi = mRemoteList.get(i);
                    TransferItem newTi = tmpList.get(i);

                    if(oldTi.getPid().compareTo(newTi.getPid()) != 0) {
                        hasChanged = true;
                        break;
                    }
                    else if(oldTi.getResponseCode() != newTi.getResponseCode()) {
                        hasChanged = true;
                        break;
                    }
                    // A task still processing always counts as a change
                    else if(oldTi.getTaskStatus() == TransferItem.TaskStatus.PROCESSING
                            || oldTi.getTaskStatus() != newTi.getTaskStatus()) {
                        hasChanged = true;
                        break;
                    }
                }
            }
            else {
                hasChanged = true;
            }

            if(hasChanged) {
                // The old list is left as it is: the tasks page's adapter still shows it until
                // REMOTE_LIST_UPDATED hands it the new one on the main thread.
                mRemoteList = tmpList;

                notifyChange(REMOTE_LIST_UPDATED, null);
            }

            // Progress commands are settled only after a successful enumeration, against the list
            // now held in mRemoteList.
            completeProgressCmd();
            pollingSucceeded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        onCheckHandler();
        // Drops a poll queued by startPolling while this one ran, so only the message scheduled
        // below survives.
        if(mPollingHandler.hasMessages(CMD_POLLING_STATUS)) {
            mPollingHandler.removeMessages(CMD_POLLING_STATUS);
        }

        if(autoStopIfNoTask) {
            // Auto-stop ends polling once every tracked progress command has been settled.
            if(mUnCompleteProgressCmd.size() == 0) {
                stopPolling = true;
            }
        }

        if(!stopPolling) {
            // Retry sooner after a failed poll
            if (pollingSucceeded) {
                mPollingHandler.sendEmptyMessageDelayed(
                        CMD_POLLING_STATUS, POLLING_DELAYED);
            }
            else {
                mPollingHandler.sendEmptyMessageDelayed(
                        CMD_POLLING_STATUS, POLLING_QUICK_DELAYED);
            }
        }

        isPolling = false;
    }

    /**
     * For each tracked progress command, looks for its remote task by id. A task that reached
     * SUCCEED or FAILED is broadcast through notifyActionDone with the task's response code and
     * stops being tracked. A task still running keeps its command for the next poll.
     */
    private void completeProgressCmd() {
        Iterator<CommandProgress> ite = mUnCompleteProgressCmd.iterator();
        while (ite.hasNext()) {
            CommandProgress cmd = ite.next();
            for (TransferItem ti: mRemoteList) {
                if (sameTask(ti, cmd)) {
                    if (ti.getTaskStatus() == TransferItem.TaskStatus.SUCCEED ||
                        ti.getTaskStatus() == TransferItem.TaskStatus.FAILED) {
                        notifyActionDone(cmd, ti.getResponseCode(), null);
                        ite.remove();
                    }
                }
            }
        }
    }

    private boolean sameTask(TransferItem ti, CommandProgress cmd) {
        // A remote task with a null id never matches.
        if (ti.getId() != null && ti.getId().equals(cmd.getTaskId())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes any pending poll and polls right away on the calling thread, which includes the
     * network call. If a poll is already running, it returns the current list without waiting. The
     * poll reschedules itself unless stopPolling is set.
     */
    public ArrayList<TransferItem> getRemoteTaskListFromDSIfNeed() {
        onCheckHandler();

        if(mPollingHandler.hasMessages(CMD_POLLING_STATUS)) {
            mPollingHandler.removeMessages(CMD_POLLING_STATUS);
        }

        if(!isPolling) {
            pollingStatus();
        }

        return mRemoteList;
    }

    /**
     * Cached list only; no network call is made.
     */
    public ArrayList<TransferItem> getRemoteTaskList() {
        return mRemoteList;
    }

    /**
     * Drives the notifications from a CMD_TYPE bundle. It does nothing after onDestroy. When
     * needTransfer is true it also does nothing while logged out. The content intent opens the
     * main screen on the task page in browse mode.
     */
    private void doNotification(Bundle b, boolean needTransfer) {
        if(getInstance() == null) {
            return;
        }

        if(needTransfer && !AbsConnectionManager.getInstance().isLogin())
            return;

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        Intent intent = new Intent("com.zalvono.dsfile.MAIN");
        Bundle bb = new Bundle();
        bb.putString("browse_mode",
                AbsBasicFragment.BrowseMode.BROWSE.name());
        bb.putInt("select_page", MainActivity.MODE_TASK);
        intent.putExtras(bb);

        switch(b.getInt(CMD_TYPE)) {
            case PROGRESSBAR_UPDATE:
                Bundle progressbar = getTransferProgress(b);

                String content_text = progressbar.getString("tr_progress_text");
                String content_title = progressbar.getString("tr_progress_status");
                int progress = progressbar.getInt("tr_progress_percent");

                // setOngoing keeps the progress notification from being swiped away while a
                // transfer runs.
                if(mOnGoingNotiBuilder == null) {
                    mOnGoingNotiBuilder = new NotificationCompat
                            .Builder(this, "notification")
                            .setSmallIcon(R.drawable.notification_icon)
                            .setColor(getResources().getColor(R.color.primary_color))
                            .setOngoing(true);
                }

                mOnGoingNotiBuilder
                        .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                                PendingIntent.FLAG_IMMUTABLE))
                        .setContentTitle(content_title)
                        .setContentText(content_text)
                        .setProgress(PROGRESS_MAX, progress, false)
                        .build();

                Utils.createNotificationChannelIfAbsent(this);
                // On API 31 and later the data-sync foreground type is declared, and a refused
                // foreground start is logged instead of thrown. The transfer continues without a
                // foreground notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        startForeground(
                                NOTIFICATION_ONGING_ID,
                                mOnGoingNotiBuilder.build(),
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                        );
                    } catch (ForegroundServiceStartNotAllowedException e) {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                } else {
                    startForeground(NOTIFICATION_ONGING_ID, mOnGoingNotiBuilder.build());
                }
                break;
            case PROGRESSBAR_CLEAR:
                // Leaves the foreground state and removes the ongoing notification.
                stopForeground(true);
                break;
            case PROGRESSBAR_HIDE_ALERT:
                notificationManager.cancel(NOTIFICATION_ONGING_ID);
                notificationManager.cancel(NOTIFICATION_ALERT_ID);
                break;
            // Leaves the foreground state and posts a separate alert with the summary. The success
            // count replaces [__COUNTER__] in the title, and the failure text is shown only when
            // failed is above 0.
            case PROGRESSBAR_COMPLETED: {
                int counter = b.getInt( "tr_transfer_counter");
                int failed = b.getInt( "tr_transfer_failed");

                stopForeground(true);

                String dps_counter = getResources().getString(R.string.file_transfer_completely);
                dps_counter = dps_counter.replace("[__COUNTER__]", String.valueOf(counter));
                isRunning = false;

                String dps_failed = getResources().getString(R.string.file_transfer_failed);
                dps_failed = dps_failed.replace("[__COUNTER__]", String.valueOf(failed));

                Notification notification = new NotificationCompat.Builder(
                        BackgroundTaskService.this, "notification")
                        .setSmallIcon(R.drawable.notification_icon)
                        .setColor(getResources().getColor(R.color.primary_color))
                        .setContentTitle(dps_counter)
                        .setContentText((failed > 0) ? dps_failed : null)
                        .setContentIntent(
                                PendingIntent.getActivity(
                                        this,
                                        0,
                                        intent,
                                        PendingIntent.FLAG_IMMUTABLE
                                )
                        )
                        .setOnlyAlertOnce(true)
                        .build();

                Utils.createNotificationChannelIfAbsent(this);
                notificationManager.notify(NOTIFICATION_ALERT_ID, notification);

                break;
            }
        }
    }

    /**
     * Computes notification text and percent for a path by taking the first queued command with
     * that file path. When none matches, length stays 1 and the status text stays empty.
     */
    private Bundle getTransferProgress(Bundle b) {
        Bundle rb = new Bundle();
        String file_path = b.getString("tr_filename");
        long transfered_size = b.getLong("tr_transfered_size");
        String text = "";
        long length = 1;
        synchronized(mTransferCmd) {
            for (TransferCommand tc : mTransferCmd) {
                if(tc.getFilePath().equals(file_path)) {
                    length = tc.getContentLength();

                    switch(tc.getCmdName()) {
                        case PUT:
                        case UPLOAD_DIR:
                            text = getResources().getString(R.string.uploading_filename);
                            break;
                        default:
                            text = getResources().getString(R.string.downloading_filename);
                            break;
                    }
                    break;
                }
            }
        }

        // For example, 2,500,000 bytes of 10,000,000 gives (int) 25.0 = 25, shown as the display
        // size followed by "(25%)".
        int percent = (int)((double)transfered_size/(double)length*100);
        String progress_text = String.format("%s (%d%%)", FileUtils.byteCountToDisplaySize(transfered_size, 3), percent);

        rb.putString("tr_progress_text", progress_text);
        rb.putInt("tr_progress_percent", percent);

        // The [__FILE__] placeholder becomes the last name in the path.
        text = text.replace("[__FILE__]", Utilities.getLastName(file_path));
        rb.putString("tr_progress_status", text);
        return rb;
    }

    /**
     * Wraps each queued command as a TransferItem, passing its position in the queue. Commands the
     * factory maps to null are left out, and the result is sorted by TransferItem's natural order.
     */
    public List<TransferItem> getTransferList() {

        List<TransferItem> list = new ArrayList<>();
        synchronized(mTransferCmd) {
            for (int i = 0, listSize = mTransferCmd.size(); i < listSize; ++i) {
                TransferItem ti = TransferItemFactory.getFromTransferCommand(
                        BackgroundTaskService.this.getBaseContext(), i, mTransferCmd.get(i));

                if(ti != null)
                    list.add(ti);
            }
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Runs on the transfer thread. It replaces the in-memory queue with the rows saved in the
     * database and queues a transfer step without checking the gate. The listener then gets the
     * loaded count.
     */
    private void loadTransferListInProvider() {
        onCheckHandler();
        synchronized(mTransferCmd) {
            mTransferCmd.clear();
            mTransferCmd.addAll(DSFileDatabaseUtils.loadTransferCmdList(this));
            mTransferHandler.sendEmptyMessage(CMD_TRANSFER_EXEC);
            if (mLoadDBTasksListener != null) {
                mLoadDBTasksListener.onLoadDBTasksFinishLoading(mTransferCmd.size());
            }
        }
    }

    /**
     * index refers to a copy of the queue sorted by TransferCommand's natural order, not to
     * mTransferCmd's own order. An index out of range throws from get.
     */
    public boolean deleteTransferTaskByIndex(int index) {
        HashSet<String> fileFilterSet = Common.getFileFilterSet(AbsBasicFragment.SourceOptions.REMOTE);

        List<TransferCommand> transferCommands = new ArrayList<>(mTransferCmd);
        Collections.sort(transferCommands);
        TransferCommand trCommand = transferCommands.get(index);
        String src = trCommand.getSrc();
        String dst = trCommand.getDst();

        onCheckHandler();
        synchronized(mTransferCmd) {
            boolean rst = mTransferCmd.remove(trCommand);

            // Deleting the command in flight stops it, removes its task from the download service,
            // clears the notifications and restarts the chain with the next waiting command.
            if(mTransferringCommand != null &&
                    mTransferringCommand.equals(trCommand)) {

                trCommand.stopTransferring();
                mTransferringCommand = null;
                mTransferHandler.setTransferring(false);
                deleteTaskInDownloadService(src, dst);
                hideOngoing(false);
                hideAlert(false);
                mTransferHandler.sendEmptyMessage(CMD_TRANSFER_EXEC);
            }

            // The database row and the local .sydownload file are always removed, whether or not
            // the command was running.
            fileFilterSet.remove(src);
            deleteTaskInDB(src, dst);
            return rst;
        }
    }

    /**
     * Loading runs on the transfer thread, after any transfer messages already queued.
     */
    public void sendLoadTransferMessage() {
        onCheckHandler();
        mTransferHandler.sendEmptyMessage(CMD_TRANSFER_LOAD);
    }

    /**
     * clearAll with isLogout first deletes every database row and download-service task, then
     * empties memory. clearAll alone empties memory only. Without clearAll only finished commands
     * are removed; isLogout also deletes their rows and the running command's download-service
     * task. Always returns true.
     */
    public boolean clearTransferTask(boolean clearAll, boolean isLogout) {
        onCheckHandler();
        if (clearAll && isLogout) {
            DSFileDatabaseUtils.deleteAllTransferCmd(this);
            DownloadServiceIntentUtils.deleteAllTask(this);
        }
        HashSet<String> fileFilterSet = Common.getFileFilterSet(AbsBasicFragment.SourceOptions.REMOTE);
        synchronized(mTransferCmd) {
            Iterator<TransferCommand> ite = mTransferCmd.iterator();

            while (ite.hasNext()) {
                TransferCommand tc = ite.next();
                if (clearAll || tc.isFinished()) {
                    String src = tc.getSrc();
                    String dst = tc.getDst();
                    if(mTransferringCommand != null &&
                            mTransferringCommand.equals(tc)) {

                        tc.stopTransferring();
                        mTransferringCommand = null;
                        if (!clearAll && isLogout) {
                            deleteTaskInDownloadService(src, dst);
                        }
                    }

                    ite.remove();

                    if (fileFilterSet.contains(src)) {
                        fileFilterSet.remove(src);
                    }

                    if (!clearAll && isLogout) {
                        deleteTaskInDB(src, dst);
                    }
                }
            }
        }
        // The gate stays set when the command in flight was kept, so its chain is not started
        // twice.
        if (mTransferringCommand == null) {
            mTransferHandler.setTransferring(false);
        }
        // Notifications are hidden in every mode, even when some commands remain queued.
        hideOngoing(false);
        hideAlert(false);
        return true;
    }

    private void deleteTaskInDB(String src, String dst) {
        // A file named src plus the .sydownload suffix is deleted before the row, if it exists.
        File file = new File(src + ".sydownload");
        if (file.exists()) {
            FileUtils.deleteFile(this, file);
        }

        DSFileDatabaseUtils.deleteTransferCmd(this, src, dst);
    }

    private void deleteTaskInDownloadService(String src, String dst) {
        // Failures are logged and swallowed, so callers continue with their local cleanup.
        try {
            AbsConnectionManager.getInstance().deleteTransferTask(src, dst);
        } catch (Exception e) {
            e.printStackTrace();
            SynoLog.d(LOG_TAG, " exception: " + e.toString());
        }
    }

    /**
     * Delivered asynchronously to receivers registered on LocalBroadcastManager; the extras are
     * optional.
     */
    private void notifyChange(final String cmd, Bundle bpro) {
        Intent i = new Intent(cmd);
        if(bpro != null)
            i.putExtras(bpro);

        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Writes the progress fields of the command in flight to the row matching its id. It does
     * nothing when no command is in flight.
     */
    private void updateTaskToDb() {
        if (mTransferringCommand == null) {
            return;
        }
        DSFileDatabaseUtils.updateTransferCmd(this, mTransferringCommand.getId(),
                mTransferringCommand.getCmdName().toString(),
                mTransferringCommand.getFilePath(),
                mTransferringCommand.getDst(),
                mTransferringCommand.getContentLength(),
                mTransferringCommand.getSentLength(),
                mTransferringCommand.isFinished(),
                mTransferringCommand.getResponseCode());
    }

    /**
     * Per-chain success and failure counts. They are raised from several threads and reset when
     * execNextTransferCmd finds the queue empty.
     */
    int tsCounter = 0;
    int failedCounter = 0;
    /**
     * Handles download-service broadcasts, which LocalBroadcastManager delivers on the main
     * thread. Every handler applies to mTransferringCommand, and receiving "update_progress",
     * "completed" or "exception" with no command in flight clears the transfer gate and ignores
     * the message.
     */
    private final BroadcastReceiver mDownloadMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCheckHandler();
            String action = intent.getAction();
            // Nothing is done when a download starts.
            if (action.equalsIgnoreCase("pre_execute")) {

            } else if (action.equalsIgnoreCase("update_progress")) {
                if (mTransferringCommand == null) {
                    mTransferHandler.setTransferring(false);
                    return;
                }
                long downloadSize = intent.getLongExtra("download_size", 0l);
                String filePath = mTransferringCommand.getFilePath();
                Bundle b = new Bundle();
                b.putInt(CMD_TYPE, PROGRESSBAR_UPDATE);
                b.putString("tr_filename", filePath);
                b.putLong("tr_transfered_size", downloadSize);

                if (mTransferringCommand != null) {
                    mTransferringCommand.setSentLength(downloadSize);
                }

                notifyChange(PROGRESS_UPDATE, b);
                doNotification(b, true);

                if (System.currentTimeMillis() - mLastUpdateTime > UPDATE_INTERVAL) {
                    mLastUpdateTime = System.currentTimeMillis();
                    // The throttled database write is sent to the transfer thread rather than done
                    // here on the main thread.
                    mTransferHandler.sendEmptyMessage(CMD_TRANSFER_UPDATE);
                }
            } else if (action.equalsIgnoreCase("completed")) {
                if (mTransferringCommand == null) {
                    mTransferHandler.setTransferring(false);
                    return;
                }
                String dstPath = mTransferringCommand.getDst();
                // Asks the media scanner to index the downloaded file.
                MediaScannerConnection.scanFile(App.getContext(), new String[]{ dstPath } , null, null);

                String filePath = mTransferringCommand.getFilePath();
                Bundle b = new Bundle();
                b.putInt(CMD_TYPE, PROGRESSBAR_FINISH);
                b.putString("tr_filename", filePath);
                b.putInt("tr_progress_status", HttpURLConnection.HTTP_OK);
                if (mTransferringCommand != null) {
                    b.putString("tr_dstname", dstPath);
                    b.putString("tr_srcname", mTransferringCommand.getSrc());
                    b.putString("tr_command", mTransferringCommand.getCmdName().name());

                    mTransferringCommand.setResponseCode(HttpURLConnection.HTTP_OK);
                    mTransferringCommand.setFinished();
                    mTransferringCommand.setSentLength(mTransferringCommand.getContentLength());
                }

                if (mTransferringCommand instanceof Pin) {
                    Pin pin = (Pin)mTransferringCommand;
                    String sysUID = pin.getServer();
                    String servRemotePath = pin.getServerPath();
                    String localFilePath = pin.getLocalPath();
                    long lastUpdate = pin.getLastUpdate();
                    long contentLength = pin.getContentLength();
                    long size = new File(localFilePath).length();
                    // For a Pin with a known length whose file size differs, the result becomes
                    // 500 and the pin is marked SYNC_FAILED. For example, 1000 expected and 900 on
                    // disk fails. A length of 0 skips the check, and a matching size records the
                    // pin as ALREADY_SYNC and inserts or updates its row.
                    if (contentLength > 0 && size != contentLength) {
                        mTransferringCommand.setResponseCode(500);
                        b.putInt("tr_progress_status", 500);
                        PinFileItem item = DSFileDatabaseUtils.getPinFileItem(BackgroundTaskService.this, sysUID, servRemotePath);
                        if (item != null) {
                            item.setPinStatus(PinFileItem.PinStatus.SYNC_FAILED);
                            PinFileModel.getInstance().addPinFile(item);
                        }
                    } else {
                        PinFileItem item = PinFileItem.newInstance(sysUID, servRemotePath, localFilePath, lastUpdate);
                        item.setPinStatus(PinFileItem.PinStatus.ALREADY_SYNC);
                        PinFileModel.getInstance().addPinFile(item);

                        if (DSFileDatabaseUtils.isPinFileExist(context, sysUID, servRemotePath)) {
                            DSFileDatabaseUtils.updatePinFile(context, sysUID, servRemotePath, localFilePath, lastUpdate);
                        } else {
                            DSFileDatabaseUtils.addPinFile(context, sysUID, servRemotePath, localFilePath, lastUpdate);
                        }
                    }
                }

                // The UPDATE message is queued before EXEC on the same looper, so the finished
                // state is written before execNextTransferCmd replaces mTransferringCommand.
                tsCounter++;
                mTransferHandler.sendEmptyMessage(CMD_TRANSFER_UPDATE);
                notifyChange(PROGRESS_FINISH, b);
                mTransferHandler.sendEmptyMessage(CMD_TRANSFER_EXEC);


            } else if (action.equalsIgnoreCase("exception")) {
                if (mTransferringCommand == null) {
                    mTransferHandler.setTransferring(false);
                    return;
                }
                String filePath = mTransferringCommand.getFilePath();
                // The error code defaults to 400 when the broadcast carries none.
                int errorCode = intent.getIntExtra("error_code", 400);
                Bundle b = new Bundle();
                b.putInt(CMD_TYPE, PROGRESSBAR_FINISH);
                b.putString("tr_filename", filePath);
                b.putInt("tr_progress_status", errorCode);
                if (mTransferringCommand != null) {
                    b.putString("tr_dstname", mTransferringCommand.getDst());
                    b.putString("tr_srcname", mTransferringCommand.getSrc());
                    b.putString("tr_command", mTransferringCommand.getCmdName().name());

                    mTransferringCommand.setResponseCode(errorCode);
                    mTransferringCommand.setFinished();
                    mTransferringCommand.setSentLength(mTransferringCommand.getContentLength());
                }

                // A failed Pin that already has a saved row is marked SYNC_FAILED.
                if (mTransferringCommand instanceof Pin) {
                    Pin pin = (Pin)mTransferringCommand;
                    String sysUID = pin.getServer();
                    String servRemotePath = pin.getServerPath();
                    PinFileItem item = DSFileDatabaseUtils.getPinFileItem(BackgroundTaskService.this, sysUID, servRemotePath);
                    if (item != null) {
                        item.setPinStatus(PinFileItem.PinStatus.SYNC_FAILED);
                        PinFileModel.getInstance().addPinFile(item);
                    }
                }

                // Counted as a failure. The database write and the next step are queued in the
                // same order as for "completed".
                failedCounter++;
                mTransferHandler.sendEmptyMessage(CMD_TRANSFER_UPDATE);
                notifyChange(PROGRESS_FINISH, b);
                mTransferHandler.sendEmptyMessage(CMD_TRANSFER_EXEC);

            } else if (action.equalsIgnoreCase("fgs_timeout")) {
                // The foreground timeout removes the ongoing notification and asks the transfer
                // list views to refresh.
                hideOngoing(false);
                notifyChange(TRANSFER_LIST_UPDATE, null);
            } else if (action.equalsIgnoreCase("fgs_start_rejected")) {
                onDownloadCommandRejected(intent.getStringExtra("action"));
            }
        }
    };

    /**
     * Only rejected starts of add_task, add_webdav_task or resume_task affect the queue; any other
     * rejected command is logged. The command in flight is dropped without being marked finished,
     * so the next chain started through exec or sendTransferExec picks it up again.
     */
    private void onDownloadCommandRejected(@Nullable String command) {
        if (command == null) {
            return;
        }
        if (!"add_task".equalsIgnoreCase(command) &&
                !"add_webdav_task".equalsIgnoreCase(command) &&
                !"resume_task".equalsIgnoreCase(command)) {
            Log.e(LOG_TAG, "download service dropped command: " + command);
            return;
        }
        if (mTransferringCommand == null) {
            mTransferHandler.setTransferring(false);
            return;
        }
        mTransferringCommand = null;
        mTransferHandler.setTransferring(false);
        hideOngoing(false);
        notifyChange(TRANSFER_LIST_UPDATE, null);
    }

    /**
     * Called on the transfer thread after loadTransferListInProvider, with the number of commands
     * now queued.
     */
    public interface LoadDBTasksListener {
        void onLoadDBTasksFinishLoading(int taskCount);
    }
}
