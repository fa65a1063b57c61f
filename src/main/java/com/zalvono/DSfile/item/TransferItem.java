/*
 * Turns one task into a row of the transfer list. There are three ways to build it: from a running
 * TransferCommand, from a JSON record, or from a TaskListVo.Task. Each factory fills in the
 * action, URLs, response code and byte counts, then calls procContent to build the title and tip
 * text. After that, the status is worked out (from the response code, or taken from the vo) and
 * the icon is picked from it. Because procIconFromStatus reads mTaskStatus, the status must be set
 * before the icon step runs. applyView binds the result to a list ViewHolder, and compareTo sorts
 * items that are still transferring ahead of the rest.
 */
package com.zalvono.DSfile.item;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.command.Command;
import com.zalvono.DSfile.command.Put;
import com.zalvono.DSfile.command.TransferCommand;
import com.zalvono.DSfile.command.UploadDir;
import com.zalvono.DSfile.util.FileUtil;
import com.zalvono.DSfile.vos.TaskListVo;
import com.zalvono.DSfile.webdav.util.WebdavUtil;
import com.zalvono.sylib.util.FileUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferItem extends AdvancedItem implements Comparable<TransferItem> {

    private final static long serialVersionUID = 1289284655147296650L;

    public enum ActionType {
        UNDEFINED,
        RENAME,
        MOVE,
        COPY,
        DOWNLOAD,
        PIN,
        UPLOAD,
        LIST,
        DELETE,
        COMPRESS,
        EXTRACT,
    }

    public enum TaskStatus {
        PROCESSING,
        SUCCEED,
        FAILED,
    }

    /**
     * Keys read by getFromJson; each one is required, since JSONObject.getString throws when a key
     * is missing.
     */
    private final static String ACTION = "action";
    private final static String ACTION_ID = "id";
    private final static String ACTION_PID = "pid";
    private final static String SRC_URL = "source";
    private final static String DEST_URL = "dest";
    private final static String RESPONSE = "response";

    /**
     * Placeholder tokens that procContent replaces inside the localized detail strings.
     */
    private final static String SRC_STRING = "[__SRC__]";
    private final static String DST_STRING = "[__DST__]";

    private ActionType mAction;
    /**
     * These start as empty strings; the factories then overwrite them with whatever the command,
     * JSON or vo supplies.
     */
    private String mDstUrl = "";
    private String mSrcUrl = "";
    private String mSrcName = "";
    /**
     * A response of 0 means no response yet (still running). Codes 200 to 299 mean success, and
     * any other code means failure, as judged by procStatusFromResponse.
     */
    private int mResponse = 0;
    /**
     * Only getFromJson fills this in; the other factories leave it empty.
     */
    private String mPID = "";
    private long mContentLength = 0;
    private long mSentLength = 0;

    /**
     * Fraction of bytes sent, for example 512 sent of 2048 gives 0.25. Items built from a vo copy
     * the vo's progress value instead.
     */
    private float mProgress;
    private TaskStatus mTaskStatus;

    /**
     * Set to true by the command and vo factories; items built from JSON keep false.
     */
    private boolean mHaveProgress = false;
    /**
     * Only getFromTransferCommand assigns this, so reloadCmd does nothing on items built from JSON
     * or a vo.
     */
    private TransferCommand mCmd;

    /**
     * Package-private, so callers go through the static factories. The folder icon stays only
     * until a factory's status step chooses a status icon.
     */
    TransferItem(String id) {
        super(ItemType.TRANSFERRING_MODE, id);
        mAction = ActionType.UNDEFINED;
        mDstUrl = "";
        mSrcUrl = "";
        mSrcName = "";
        mResponse = 0;
        mPID = "";
        mContentLength = mSentLength = 0;
        mHaveProgress = false;
        setIconId(R.drawable.icon_folder);
    }

    public String getSrc() {
        return mSrcUrl;
    }

    public String getSrcName() {return mSrcName;}

    public String getDst() {
        return mDstUrl;
    }

    public long getSentLength() {
        return mSentLength;
    }

    public long getContentLength() {
        return mContentLength;
    }

    /**
     * Progress is recomputed only when the content length is known; with a length of 0 the old
     * value is kept. For example, 300 of 1200 gives 0.25. The tip text is not refreshed here.
     */
    public void setSentLength(long length) {
        mSentLength = length;

        if (0 != mContentLength) {
            mProgress = (float)mSentLength / mContentLength;
        }
    }

    /**
     * Status and icon are recomputed from the new code. For transfer actions the result also
     * depends on isMarked, so any change to the finished flag should be made before this call.
     */
    public void setResponseCode(int code) {
        mResponse = code;
        procIconAndStatusFromResponse(this);
    }

    /**
     * Only uploads have their destination on the remote side; every other action returns false.
     */
    public boolean isDstInRemote() {
        return ActionType.UPLOAD == mAction;
    }

    public ActionType getActionType() {
        return mAction;
    }

    public float getProgress() {
        return mProgress;
    }

    public boolean isHaveProgress() {
        return mHaveProgress;
    }

    public TaskStatus getTaskStatus() { return mTaskStatus; }

    public void reloadCmd() {
        if(mCmd != null) {
            mCmd.reload();
        }
    }

    /**
     * Only failed items of the four transfer-style actions qualify; failed move, copy, delete and
     * archive tasks do not.
     */
    public boolean canReload() {
        return mTaskStatus == TaskStatus.FAILED &&
                (ActionType.DOWNLOAD == mAction ||
                ActionType.UPLOAD == mAction ||
                ActionType.LIST == mAction ||
                ActionType.PIN == mAction);
    }

    /**
     * Returns null for any command name other than GET, PIN, PUT, LIST or UPLOAD_DIR. PUT and
     * UPLOAD_DIR both become UPLOAD, and their file or directory name is used as the title. The
     * item is marked when the command has finished. For unfinished items, the tip set by
     * procContent is then overwritten: with the waiting text while the response is 0, or with the
     * byte progress once a response exists.
     */
    public static TransferItem getFromTransferCommand(Context context, int cmdID, TransferCommand cmd) {
        TransferItem item = new TransferItem(String.valueOf(cmdID));
        if (Command.CommandName.GET == cmd.getCmdName()) {
            item.mAction = ActionType.DOWNLOAD;
        } else if (Command.CommandName.PIN == cmd.getCmdName()){
            item.mAction = ActionType.PIN;
        } else if (Command.CommandName.PUT == cmd.getCmdName()) {
            item.mAction = ActionType.UPLOAD;
            item.mSrcName = ((Put)cmd).getPutFileName();
        } else if (Command.CommandName.LIST == cmd.getCmdName()) {
            item.mAction = ActionType.LIST;
        } else if (Command.CommandName.UPLOAD_DIR == cmd.getCmdName()) {
            item.mAction = ActionType.UPLOAD;
            item.mSrcName = ((UploadDir)cmd).getUploadDirName();
        } else {
            return null;
        }

        item.mCmd = cmd;
        item.mPID = "";
        item.mSrcUrl = cmd.getSrc();
        item.mDstUrl = cmd.getDst();
        item.mResponse = cmd.getResponseCode();
        item.mContentLength = cmd.getContentLength();
        item.mSentLength = cmd.getSentLength();
        item.setMarked(cmd.isFinished());

        item.mHaveProgress = true;
        // Guards against dividing by zero: with a content length of 0 the progress is 0.
        item.mProgress = (0 == item.mContentLength) ?(float) 0 : (float)item.mSentLength / item.mContentLength;

        procContent(context, item);
        procIconAndStatusFromResponse(item);
        if (!item.isMarked()) {
            if (item.mResponse == 0) { // No response means "Waiting"
                item.setTipMaster(context.getString(R.string.file_transfer_waiting));
            } else {
                item.setTipMaster(item.getTransferringProgress(context));
            }
        }
        return item;
    }

    /**
     * Returns null when a key is missing or not convertible. Other exceptions propagate to the
     * caller, such as an action name that is not in ActionType or a non-numeric response. The
     * action is upper-cased first, so "copy" maps to COPY.
     */
    public static TransferItem getFromJson(Context context, JSONObject jObj) {
        try {
            TransferItem item = new TransferItem(jObj.getString(ACTION_ID));
            item.mAction = ActionType.valueOf(jObj.getString(ACTION).toUpperCase(Locale.ENGLISH).trim());
            item.mPID = jObj.getString(ACTION_PID);
            item.mSrcUrl = jObj.getString(SRC_URL);
            item.mDstUrl = jObj.getString(DEST_URL);
            item.mResponse = Integer.valueOf(jObj.getString(RESPONSE));

            // If the source's directory equals the decoded destination's directory, the item is
            // shown as RENAME whatever action the JSON gave. For example, /a/x.txt to /a/y.txt
            // shares the directory of both.
            if(0 == FileUtil.getDirPath(item.mSrcUrl).compareTo(WebdavUtil.decodeURL(FileUtil.getDirPath(item.mDstUrl)))) {
                item.mAction = ActionType.RENAME;
            }
            procContent(context, item);
            procIconAndStatusFromResponse(item);

            return item;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The status comes straight from the vo's finish and error flags, not from a response code.
     * That is why only procIconFromStatus runs here. The response is set to 200 on success, the
     * vo's error code on failure, and 0 while running.
     */
    public static TransferItem getFromVo(Context context, TaskListVo.Task vo) {
        TransferItem item = new TransferItem(vo.getId());

        item.mAction = vo.getTaskType();
        item.mSrcUrl = vo.getSrcPath();
        item.mDstUrl = vo.getDestPath();

        if (vo.isFinish()) {
            item.mResponse = vo.hasError() ? vo.getErrorCode(): 200;
            item.mTaskStatus = vo.hasError() ? TaskStatus.FAILED : TaskStatus.SUCCEED;
        } else {
            item.mResponse = 0;
            item.mTaskStatus = TaskStatus.PROCESSING;
        }
        item.mHaveProgress = true;
        item.mProgress = vo.getProgress();

        if (item.mAction == ActionType.COMPRESS) {
            item.mProgress = 0.5f; // If the type is compress, set progress to 50%
        }

        procContent(context, item);
        procIconFromStatus(item);

        return item;
    }

    /**
     * Status must be set first, because the icon is chosen from it.
     */
    private static void procIconAndStatusFromResponse(TransferItem item) {
        procStatusFromResponse(item);
        procIconFromStatus(item);
    }

    /**
     * For server-side operations, the status follows the response alone. For transfer actions, the
     * status stays PROCESSING until the item is marked finished. For example, an unmarked DOWNLOAD
     * with response 404 is PROCESSING, while a marked one is FAILED. For UNDEFINED, the status is
     * left as it was.
     */
    private static void procStatusFromResponse(TransferItem item) {
        if (ActionType.MOVE == item.mAction || ActionType.COPY == item.mAction ||  ActionType.RENAME == item.mAction ||
                ActionType.DELETE == item.mAction || ActionType.COMPRESS == item.mAction ||
                ActionType.EXTRACT == item.mAction) {
            if (0 == item.mResponse) {
                item.mTaskStatus = TaskStatus.PROCESSING;
            } else if (200 <= item.mResponse && 300 > item.mResponse) {
                item.mTaskStatus = TaskStatus.SUCCEED;
            } else {
                item.mTaskStatus = TaskStatus.FAILED;
            }
        } else if (ActionType.DOWNLOAD == item.mAction || ActionType.UPLOAD == item.mAction
                || ActionType.LIST == item.mAction|| ActionType.PIN == item.mAction) {
            if (item.isMarked()) {
                if (0 == item.mResponse) {
                    item.mTaskStatus = TaskStatus.PROCESSING;
                } else if (200 <= item.mResponse && 300 > item.mResponse) {
                    item.mTaskStatus = TaskStatus.SUCCEED;
                } else {
                    item.mTaskStatus = TaskStatus.FAILED;
                }
            } else {
                item.mTaskStatus = TaskStatus.PROCESSING;
            }
        }
    }

    private static void procIconFromStatus(TransferItem item) {
        switch(item.mTaskStatus) {
            case PROCESSING:
                item.setIconId(R.drawable.status2_process);
                break;
            case SUCCEED:
                item.setIconId(R.drawable.status2_done);
                break;
            case FAILED:
                item.setIconId(R.drawable.status2_error);
                break;
        }
    }

    /**
     * The title is built from a "from" template filled with the last segment of the source URL,
     * and the tip from a "to" template filled with the destination. Most destinations are
     * URL-decoded, but COMPRESS and EXTRACT insert mDstUrl as is. DELETE builds plain "label name"
     * text and shows the full source URL in its tip.
     */
    private static void procContent(Context context, TransferItem item) {
        String src = FileUtil.getLastName(item.mSrcUrl);

        if (ActionType.MOVE == item.mAction) {
            String strFrom = context.getString(R.string.move_detail_from);
            String strTo = context.getString(R.string.copy_detail_to);
            String master = strFrom.replace(SRC_STRING, src);
            String slave = strTo.replace(DST_STRING, WebdavUtil.decodeURL(item.mDstUrl));
            item.setTitle(master);
            item.setTipMaster(slave);
        } else if (ActionType.COPY == item.mAction) {
            String strFrom = context.getString(R.string.copy_detail_from);
            String strTo = context.getString(R.string.copy_detail_to);
            String master = strFrom.replace(SRC_STRING, src);
            String slave = strTo.replace(DST_STRING, WebdavUtil.decodeURL(item.mDstUrl));
            item.setTitle(master);
            item.setTipMaster(slave);
        } else if (ActionType.DOWNLOAD == item.mAction) {
            String strFrom = context.getString(R.string.download_detail_from);
            String strTo = context.getString(R.string.copy_detail_to);
            String master = strFrom.replace(SRC_STRING, src);
            String slave = strTo.replace(DST_STRING, WebdavUtil.decodeURL(item.mDstUrl));
            item.setTitle(master);
            item.setTipMaster(slave);
        } else if (ActionType.PIN == item.mAction) {
            String strFrom = context.getString(R.string.download_detail_from);
            String strTo = context.getString(R.string.copy_detail_to);
            String master = strFrom.replace(SRC_STRING, src);
            // Pinned files always show a fixed target folder rather than mDstUrl.
            String slave = strTo.replace(DST_STRING, "/PinFiles");
            item.setTitle(master);
            item.setTipMaster(slave);
        } else if (ActionType.UPLOAD == item.mAction) {
            String strFrom = context.getString(R.string.upload_detail_from);
            String strTo = context.getString(R.string.copy_detail_to);
            // Falls back to the last segment of the source URL when mSrcName is null or empty.
            String master = strFrom.replace(SRC_STRING, item.mSrcName != null && !item.mSrcName.isEmpty() ? item.mSrcName : src);
            String slave = strTo.replace(DST_STRING, WebdavUtil.decodeURL(item.mDstUrl));
            item.setTitle(master);
            item.setTipMaster(slave);
        } else if (ActionType.RENAME == item.mAction) {
            String strFrom = context.getString(R.string.rename_detail_from);
            String strTo = context.getString(R.string.rename_detail_to);
            String master = strFrom.replace(SRC_STRING, src);
            String slave = strTo.replace(DST_STRING, WebdavUtil.decodeURL(item.mDstUrl));
            item.setTitle(master);
            item.setTipMaster(slave);
        } else if (ActionType.LIST == item.mAction) {
            String strFrom = context.getString(R.string.download_detail_from);
            String strTo = context.getString(R.string.copy_detail_to);
            String master = strFrom.replace(SRC_STRING, src);
            String slave = strTo.replace(DST_STRING, WebdavUtil.decodeURL(item.mDstUrl));
            item.setTitle(master);
            item.setTipMaster(slave);
        } else if (ActionType.DELETE == item.mAction) {
            String strDelete = context.getString(R.string.delete);
            String strFrom = context.getString(R.string.from);
            String master = strDelete + " " + src;
            String slave = strFrom + " " + item.mSrcUrl;
            item.setTitle(master);
            item.setTipMaster(slave);
        } else if (ActionType.COMPRESS == item.mAction) {
            String strCompress = context.getString(R.string.archive_compress);
            String strTo = context.getString(R.string.copy_detail_to);
            String master = strCompress + " " + src;
            String slave = strTo.replace(DST_STRING, item.mDstUrl);
            item.setTitle(master);
            item.setTipMaster(slave);
        } else if (ActionType.EXTRACT == item.mAction) {
            String strExtract = context.getString(R.string.archive_extract);
            String strTo = context.getString(R.string.copy_detail_to);
            String master = strExtract + " " + src;
            String slave = strTo.replace(DST_STRING, item.mDstUrl);
            item.setTitle(master);
            item.setTipMaster(slave);
        } else {
            // UNDEFINED actions get only a title; the tip is left unchanged.
            item.setTitle(item.mSrcUrl);
        }
    }

    public int getResponse() { return mResponse; }

    public String getPID() { return mPID; }

    /**
     * Visibility is reset only when the holder was last bound to an item of another mode, so
     * recycled holders are fixed up once. The icon is hidden when its id is not positive, and the
     * master line is hidden when its text is empty. The holder's mode is recorded last, so the
     * next bind of the same mode skips the reset.
     */
    @Override
    public void applyView(Context context, int pos, ViewHolder holder, boolean isOpened) {
        int resIcon = getIconId();
        if (getMode() != holder.mode) {
            holder.master.setVisibility(View.VISIBLE);
            holder.slave.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
        }
        if (resIcon > 0) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(resIcon);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        holder.title.setText(getTitle());
        holder.master.setText(getTipMaster());
        if (holder.master.length() > 0) {
            holder.master.setVisibility(View.VISIBLE);
        } else {
            holder.master.setVisibility(View.GONE);
        }
        holder.mode = getMode();
    }

    /**
     * Fills the progress template with "sent / total" sizes, each formatted by
     * byteCountToDisplaySize.
     */
    public String getTransferringProgress(Context context) {
        String total = FileUtils.byteCountToDisplaySize(mSentLength, 3) + " / " +
                FileUtils.byteCountToDisplaySize(mContentLength, 3);
        FileUtils.byteCountToDisplaySize(mSentLength, 3);

        return context.getString(R.string.file_transfer_process).replace("[__PROGRESS__]", total);
    }

    /**
     * True only while some but not all bytes have been sent. Both 0 sent and sent equal to content
     * give false.
     */
    public boolean isTransferring() {
        return 0 < getSentLength() && getContentLength() != getSentLength();
    }

    /**
     * Transferring items sort first. After that, items are ordered by ascending response code, so
     * waiting items (0) come before successes (200), which come before errors such as 404.
     */
    @Override
    public int compareTo(@NonNull TransferItem another) {
        if(this.isTransferring() != another.isTransferring()) {
            return isTransferring() ? -1 : 1;
        }

        return this.getResponse() - another.getResponse();
    }
}
