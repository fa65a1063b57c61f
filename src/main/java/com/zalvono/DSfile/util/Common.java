/*
 * Holds app-wide constants (intent extra keys, request codes, virtual path markers, server ports)
 * and a handful of static helpers built on them. The helpers validate file names by returning a
 * localized error message or an empty string, hand out lazily created filter sets per source
 * option, pick a thumbnail size from screen density, offer an "open as" dialog that maps the
 * picked entry to a MIME type, and read login history filtered to records without a path. Two
 * mutable static fields are shared by every caller: gThumbnail, written by setThumbnail and read
 * by getThumbnail, and gFileFilterSet, created on first use by getFileFilterSet.
 */
package com.zalvono.DSfile.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zalvono.DSfile.BackgroundTaskService;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.provider.ObjectProvider;
import com.zalvono.DSfile.util.data.Thumbnail;
import com.zalvono.sylib.history.HistoryRecord;
import com.zalvono.sylib.history.ShareHistoryManager;
import com.zalvono.sylibx.synofile.SAFUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class Common {
    public static final int APP_COOKIE_VERSION = 1;
    public static final int PB_COOKIE_VERSION = 1;
    public static final String LOCAL_ROOT = "/";
    public static final String STORAGE_PATH = "/storage";
    public static final String VOLUME_PATH = "/volume";
    public static final String FAVORITE_PATH = "[__FAVORITE__]";
    public static final String PIN_PATH = "[__PIN__]";
    public static final String PIN_FOLDER_PATH = "/PinFiles";
    public static final String VIRTUAL_ISO_PATH = "[__VIRTUAL__ISO__]";
    public static final String VIRTUAL_CIFS_PATH = "[__VIRTUAL__CIFS__]";
    public static final String SEARCH_RESULT_PATH = "[__SEARCH_RESULT__]";
    public static final String STATUS_BROKEN = "broken";
    public static final String RECYCLE_BIN_TITLE = "#recycle";
    public static final String EMULATED_PATH = "/storage/emulated";
    public static final String TR_PROGRESS = "tr_progress";
    public static final String TR_COMMAND = "tr_command";
    public static final String TR_PROGRESS_STATUS = "tr_progress_status";
    public static final String TR_PROGRESS_PERCENT = "tr_progress_percent";
    public static final String TR_PROGRESS_TEXT = "tr_progress_text";
    public static final String TR_FILENAME = "tr_filename";
    public static final String TR_SRCNAME = "tr_srcname";
    public static final String TR_SRCSNAME = "tr_srcsname";
    public static final String TR_DSTNAME = "tr_dstname";
    public static final String TR_TRANSFERED_SIZE = "tr_transfered_size";
    public static final String TR_TRANSFER_COUNTER = "tr_transfer_counter";
    public static final String TR_EXTRA_INFO = "tr_extra_info";
    public static final String TR_TRANSFER_FAILED = "tr_transfer_failed";

    public static final String PREFERENCE_NAME = "DSFILE_PREFERENCE";
    public static final String PREFERENCE_PLAIN_PHOTO_BACKUP_COOKIE_NAME = "photoBackup";
    public static final String PREFERENCE_CIPHER_PHOTO_BACKUP_COOKIE_NAME = "synoPhotoBackup";
    public static final String PREFERENCE_NAME_UDC = "UDCSettings";
    public static final String ACTION_LOGIN = "com.zalvono.dsfile.LOGIN";
    public static final String ACTION_MAIN = "com.zalvono.dsfile.MAIN";
    public static final String ACTION_EMPTY = "com.zalvono.dsfile.EMPTY";
    public static final String ACTION_CHANGE_VIEW_MODE = "com.zalvono.dsfile.CHANGE_VIEW_MODE";
    public static final String MIX_SELECTION_MODE = "mix_selection_mode";
    public static final String SELECT_SOURCE = "select_source";
    public static final String BROWSE_MODE = "browse_mode";

    public static final String FILE_PROVIDER_AUTHORITY = "com.zalvono.dsfile.fileprovider";

    public static final String ALLOW_CREATE_FOLDER = "allow_create_folder";
    public static final String ALLOW_DOWNLOAD = "allow_download";
    public static final String SELECT_LOCAL_OR_REMOTE = "select_local_remote";
    public static final String FILE_ACTION_MODE = "file_action_mode";

    public static final String BROWSE_PATH = "browse_path";
    public static final String BROWSE_PARENT = "browse_parent";
    public static final String BROWSE_POSITION = "browse_position";
    public static final String BROWSE_TOP = "browse_top";
    public static final String BROWSE_TITLE = "browse_title";
    public static final String BROWSE_SIZE = "browse_size";
    public static final String BROWSE_IS_FOLDER = "browse_is_folder";
    public static final String SRC_PATH = "src_path";
    public static final String SHOW_TWO_PANEL = "show_two_panel";
    public static final String SHOW_WORM_SELECTED_MOVE_DIALOG = "show_worm_selected_move_dialog";

    public static final String UPLOAD_FILE_PATH = "upload_file_path";
    public static final String UPLOAD_FOLDER_PATH = "upload_folder_path";
    public static final String UPLOAD_FILE_SIZE = "upload_file_size";
    public static final String UPLOAD_FILE_NAME = "upload_file_name";
    public static final String IGNORE_LOGIN = "ignore_login";
    public static final String INIT_PATH = "init_path";
    public static final String SHARED_INTENT = "shared_intent";
    public static final String KEY_SELECT_PAGE = "select_page";
    public static final String KEY_PB_COOKIE_STORE = "photoBackup_cookie_store";
    public static final String KEY_APP_COOKIE_STORE = "app_cookie_store";
    public static final String KEY_VIEW_MODE = "view_mode";

    public static final String KEY_IS_LOGOUT = "is_logout";
    public static final String KEY_DESTINATION = "destination";

    public static final String TASK_ID = "task_id";

    public static final String AUTHORITY = "com.zalvono.DSfile.document_provider.documents";
    public static final String PAM_PORTAL_ALIAS = "file";

    public static final String MIME_TYPE_ALL = "*/*";
    public static final int WEB_HTTP_PORT = 80;
    public static final int WEB_HTTPS_PORT = 443;
    public static final int DSM_HTTP_PORT = 5000;
    public static final int DSM_HTTPS_PORT = 5001;
    public static final int WEBDAV_HTTP_PORT = 5005;
    public static final int WEBDAV_HTTPS_PORT = 5006;
    public static final int SRM_HTTP_PORT = 8000;
    public static final int SRM_HTTPS_PORT = 8001;

    public final static int LOAD_LIMIT = 1000;
    public final static String NOTI_CHANNEL_ID = "notification";

    public static final String TR_DOWNLOAD_TEMP_SUFFIX = ".sydownload";

    public static final int THUMBNAIL_SMALL = 0;
    public static final int THUMBNAIL_BIG = 1;
    public static final int THUMBNAIL_MEDIUM = 4;
    public static final int THUMBNAIL_LARGE = 5;
    public static final int THUMBNAIL_XLARGE = 12;

    public static final int REQUEST_SELECT_DEST = 4134;
    public static final int REQUEST_DOCUMENT_TREE_DELETE = 4144;
    public static final int REQUEST_DOCUMENT_TREE_COPY = 4145;
    public static final int REQUEST_DOCUMENT_TREE_MOVE = 4146;
    public static final int REQUEST_DOCUMENT_TREE_MKDIR = 4147;
    public static final int REQUEST_DOCUMENT_TREE_RENAME = 4148;
    public static final int REQUEST_DOCUMENT_TREE_DOWNLOAD = 4137;
    public static final int  REQUEST_DOCUMENT_ROOT_PERMISSION = 4149;
    public static final int REQUEST_STORAGE_PERMISSION = 4150;

    public static final int REQUEST_SELECT_UPLOAD = 4136;
    /**
     * 120000 ms is two minutes.
     */
    public static final int TIMEOUT_MILLISEC =  120000;

    /**
     * 1048576 is 1024 * 1024 bytes.
     */
    public static final int MB = 1048576;
    public static final float GESTURE_EXCLUSION_SIZE = 200;

    /**
     * These indexes are the positions of the entries in R.array.Open_As_Action, so reordering that
     * array changes which MIME type each entry opens in selectMimeType.
     */
    private static final int TEXT_INDEX = 0;
    private static final int AUDIO_INDEX = 1;
    private static final int VIDEO_INDEX = 2;
    private static final int IMAGE_INDEX = 3;

    /**
     * Stays THUMB_SMALL until setThumbnail runs, so getThumbnail called earlier reports the small
     * size.
     */
    public static Thumbnail gThumbnail = Thumbnail.THUMB_SMALL;

    /**
     * Null until the first getFileFilterSet call creates it; each key maps to the one set that all
     * callers share.
     */
    public static HashMap<AbsBasicFragment.SourceOptions, HashSet<String>> gFileFilterSet = null;

    /**
     * Returns a localized error string, or "" when the name passes. The checks run in order:
     * empty, then ':' or '/', then an exact reserved name (only when withReservedPrefixCheck is
     * true), then a "._" prefix. For example ".." returns "" when the flag is false but the
     * reserved-name error when it is true, while "._a" is rejected either way. A null filename
     * throws on length().
     */
    public static String checkWebApiInvalidChar(String filename, boolean withReservedPrefixCheck){
        // Matching is exact and case-sensitive, so "@EADIR" or "..." is not treated as reserved.
        List reservedNames = Arrays.asList("." , ".." , "@eadir");
        if (filename.length() == 0) {
            return App.getContext().getString(R.string.error_empty_name);
        } else if (filename.contains(":") || filename.contains("/")) {
            return App.getContext().getString(R.string.error_reserved_name);
        } else if (withReservedPrefixCheck && reservedNames.contains(filename)){
            return App.getContext().getString(R.string.error_reserved_name);
        }
        else if (filename.startsWith("._")) {
            return App.getContext().getString(R.string.error_reserved_name);
        } else {
            return "";
        }
    }

    /**
     * Builds a new mutable list on each call whose only element is LOCAL_ROOT. An instance
     * initializer on an anonymous subclass adds it.
     */
    public static ArrayList<String> getRootArrayList(){
        return new ArrayList<String>(){
            {
                add(LOCAL_ROOT);
            }

        };
    }

    public static String getInternalStoragePath(){
        return SAFUtils.getExternalStorageRoot();
    }

    /**
     * Arrays.asList gives a fixed-size list, so callers can read it but add or remove throws
     * UnsupportedOperationException.
     */
    public static List<String> getUnBrowsablePathList(){
        return Arrays.asList(STORAGE_PATH, EMULATED_PATH);
    }

    /**
     * Creates the map and the key's set when they are missing, then returns the stored set itself.
     * Items a caller adds therefore stay visible to later calls with the same key.
     */
    public static HashSet<String> getFileFilterSet(AbsBasicFragment.SourceOptions key){
        if (gFileFilterSet == null){
            gFileFilterSet = new HashMap<>();
        }
        if (!gFileFilterSet.containsKey(key)){
            gFileFilterSet.put(key, new HashSet<>());
        }

        return gFileFilterSet.get(key);
    }

    /**
     * Does nothing when no BackgroundTaskService instance exists. Otherwise it clears transfer
     * tasks first, then stops polling, then hides both the ongoing and the alert notifications.
     */
    public static void clearLoginInfo() {
        BackgroundTaskService backgroundTaskService = BackgroundTaskService.getInstance();
        if (backgroundTaskService != null) {
            backgroundTaskService.clearTransferTask(true, true);
            backgroundTaskService.stopPolling();
            backgroundTaskService.hideOngoing(false);
            backgroundTaskService.hideAlert(false);
        }
    }

    /**
     * Averages horizontal and vertical dpi and picks a size by threshold. For example, xdpi 150
     * and ydpi 170 average to 160, which falls in the second band and gives THUMB_BIG. Any average
     * above 160 gives THUMB_LARGE.
     */
    public static void setThumbnail(DisplayMetrics metrics) {
        double dpi = (metrics.xdpi + metrics.ydpi) / 2;
        if (dpi <= 120) {
            gThumbnail = Thumbnail.THUMB_MEDIUM;
        } else if (dpi <= 160) {
            gThumbnail = Thumbnail.THUMB_BIG;
        } else if (dpi <= 240) {
            gThumbnail = Thumbnail.THUMB_LARGE;
        }  else {
            gThumbnail = Thumbnail.THUMB_LARGE;
        }
    }

    /**
     * Returns the numeric value of whichever Thumbnail setThumbnail last stored.
     */
    public static int getThumbnail(){
        return gThumbnail.getValue();
    }

    /**
     * Shows a list dialog. Tapping an entry opens the uri with ACTION_VIEW and the matching MIME
     * type, through Utils.viewIntentWithHttpsWarning.
     */
    public static void selectMimeType(Context context, Uri uri) {

        ObjectProvider.providerAlertDialogBuilder(context)
                .setTitle(R.string.open_as)
                .setItems(R.array.Open_As_Action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String type;
                        switch (which) {
                            case TEXT_INDEX:
                                type = "text/*";
                                break;
                            case AUDIO_INDEX:
                                type = "audio/*";
                                break;
                            case VIDEO_INDEX:
                                type = "video/*";
                                break;
                            case IMAGE_INDEX:
                                type = "image/*";
                                break;
                            // An index outside the four known entries falls back to text.
                            default:
                                type = "text/*";
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, type);

                        if(context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() <= 0) {
                            intent.setDataAndType(uri, Common.MIME_TYPE_ALL);
                        }
                        // Lets the receiving app read the uri even though the uri belongs to this
                        // app.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Utils.viewIntentWithHttpsWarning(context, intent);
                    }
                }).show();
    }

    /**
     * Gets the shared history manager and sets a filter on it, then returns getAllHistory(). The
     * filter keeps only records whose path is null or empty, since TextUtils.isEmpty treats both
     * alike.
     */
    public static List<HistoryRecord> getLoginHistory() {
        ShareHistoryManager shareHistoryManager = ShareHistoryManager.getInstance(App.getContext(), "com.zalvono.dsfile");
        shareHistoryManager.setHistoryFilter(historyRecords -> {
            List<HistoryRecord> filterHistoryRecords = new ArrayList<>();
            for (HistoryRecord historyRecord : historyRecords) {
                if (TextUtils.isEmpty(historyRecord.getPath())){
                    filterHistoryRecords.add(historyRecord);
                }
            }
            return filterHistoryRecords;
        });
        return shareHistoryManager.getAllHistory();
    }
}
