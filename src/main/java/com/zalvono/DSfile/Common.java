/*
 * Holds constants shared across the app (intent actions and extra keys, request codes, preference
 * keys, ports and virtual paths) and static helpers that other screens call. The helpers store the
 * last server address, check file names for the Web API, choose a thumbnail size from screen
 * density and a decode scale factor for images, offer an "open as" type chooser, find the default
 * local folder, and return a filtered login history. Two statics are mutable: gThumbnail, which
 * setThumbnail rewrites, and gFileFilterSet, which getFileFilterSet creates lazily and fills per
 * source option.
 */
package com.zalvono.DSfile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.App;
import com.zalvono.lib.util.Utilities;
import com.zalvono.sylib.history.HistoryRecord;
import com.zalvono.sylib.history.ShareHistoryManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class Common {
    public static final String ACTION_LOGIN = "com.zalvono.dsfile.LOGIN";
    public static final String ACTION_MAIN = "com.zalvono.dsfile.MAIN";
    public static final String ACTION_CHANGE_VIEW_MODE = "com.zalvono.dsfile.CHANGE_VIEW_MODE";
    public static final String ACTION_EMPTY = "com.zalvono.dsfile.EMPTY";
    public static final String AUTHORITY = "com.zalvono.DSfile.document_provider.documents";
    public static final String FILE_PROVIDER_AUTHORITY = "com.zalvono.dsfile.fileprovider";
    public static final String LOCAL_ROOT = "/";
    public static final String VOLUME_PATH = "/volume";
    public static final String SELECT_SOURCE = "select_source";
    public static final String SELECT_LOCAL_OR_REMOTE = "select_local_remote";
    public static final String UPLOAD_FILE_PATH = "upload_file_path";
    public static final String UPLOAD_FILE_SIZE = "upload_file_size";
    public static final String UPLOAD_FOLDER_PATH = "upload_folder_path";
    public static final String SHARED_INTENT = "shared_intent";
    public static final String SRC_PATH = "src_path";
    public static final String IGNORE_LOGIN = "ignore_login";

    /**
     * Every request code differs from the others, so a returned result can be matched to the
     * request that started it; keep new codes unique.
     */
    public static final int REQUEST_SELECT_DEST = 4134;
    public static final int REQUEST_SELECT_UPLOAD = 4136;
    public static final int REQUEST_DOCUMENT_TREE_DOWNLOAD = 4137;
    public static final int REQUEST_DOCUMENT_TREE_DELETE = 4144;
    public static final int REQUEST_DOCUMENT_TREE_COPY = 4145;
    public static final int REQUEST_DOCUMENT_TREE_MOVE = 4146;
    public static final int REQUEST_DOCUMENT_TREE_MKDIR = 4147;
    public static final int REQUEST_DOCUMENT_TREE_RENAME = 4148;

    public static final String ALLOW_CREATE_FOLDER = "allow_create_folder";
    public static final String ALLOW_DOWNLOAD = "allow_download";

    public static final String KEY_DESTINATION = "destination";
    public static final String KEY_ITEM_COUNT = "itemCount";
    public static final String KEY_NAME = "name";
    public static final String KEY_POSITION = "position";
    public static final String BROWSE_SIZE = "browse_size";
    public static final String BROWSE_POSITION = "browse_position";
    public static final String BROWSE_MODE = "browse_mode";
    public static final String BROWSE_TOP = "browse_top";
    public static final String BROWSE_TITLE = "browse_title";
    public static final String BROWSE_PARENT = "browse_parent";
    public static final String BROWSE_PATH = "browse_path";
    public static final String PIN_FOLDER_PATH = "/PinFiles";

    public static final String VIRTUAL_ISO_PATH = "[__VIRTUAL__ISO__]";
    public static final String VIRTUAL_CIFS_PATH = "[__VIRTUAL__CIFS__]";
    public static final String FAVORITE_PATH = "[__FAVORITE__]";
    public static final String SEARCH_RESULT_PATH = "[__SEARCH_RESULT__]";
    public static final String PIN_PATH = "[__PIN__]";
    public static final String RECYCLE_BIN_TITLE = "#recycle";
    public static final String STATUS_BROKEN = "broken";
    public static final String LOCAL_SORT_ASC = "asc";

    public static final int WEBDAV_HTTP_PORT = 5005;
    public static final int WEBDAV_HTTPS_PORT = 5006;
    public static final int DSM_HTTP_PORT = 5000;
    public static final int DSM_HTTPS_PORT = 5001;
    public static final int SRM_HTTP_PORT = 8000;
    public static final int SRM_HTTPS_PORT = 8001;
    public static final String PREFERENCE_OVER_HTTP_ENABLE = "over_http_enable";
    public static final String PREFERENCE_OVER_HTTP_PORT = "over_http_port";

    public static final String PREFERENCE_NAME = "DSFILE_PREFERENCE";
    public static final String PREFERENCE_LAST_ADDR = "last_addr";
    public static final String PREFERENCE_VERIFY_CERT = "verify_certificate";
    public static final String PREFERENCE_VERIFY_CERT_FINGERPRINT = "verify_cert_fingerprint";
    public static final String PREFERENCE_LAST_FOLDER = "LAST_FOLDER";
    public static final String PREFERENCE_SORT_TYPE = "SORT_TYPE";
    public static final String PREFERENCE_WEBPAI_SORT_TYPE = "webapi_sort_type";
    public static final String PREFERENCE_WEBPAI_SORT_ORDER = "webapi_sort_order";
    public static final String PREFERENCE_PINFILE_SORT_TYPE = "pinfile_sort_type";
    public static final String PREFERENCE_PINFILE_SORT_ORDER = "pinfile_sort_order";
    public static final String PREFERENCE_LOCAL_PATH = "LOCAL_PATH";
    public static final String KEY_VIEW_MODE = "view_mode";

    public static final String KEY_APP_COOKIE_STORE = "app_cookie_store";
    public static final String PREFERENCE_PLAIN_PHOTO_BACKUP_COOKIE_NAME = "photoBackup";
    public static final String PREFERENCE_CIPHER_PHOTO_BACKUP_COOKIE_NAME = "synoPhotoBackup";
    public static final String KEY_PB_COOKIE_STORE = "photoBackup_cookie_store";
    public static final int APP_COOKIE_VERSION = 1;
    public static final int PB_COOKIE_VERSION = 1;
    public static final String NOTI_CHANNEL_ID = "notification";

    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    public static final int MB= 1024*1024;
    private static final String DEFAULT_PATH = "/DSfile";
    private static final String DEFAULT_PATH_DEPRECATED = "/dsfile";

    public static final String KEY_IS_LOGOUT = "is_logout";
    public static final String KEY_SELECT_PAGE = "select_page";
    public static final String MIX_SELECTION_MODE = "mix_selection_mode";
    public static final String FILE_ACTION_MODE = "file_action_mode";
    public static final String SHOW_TWO_PANEL = "show_two_panel";
    public static final String TASK_ID = "task_id";
    /**
     * These indexes are the item positions clicked in the Open_As_Action list shown by
     * selectMimeType, so that array's order has to match them.
     */
    private static final int TEXT_INDEX = 0;
    private static final int AUDIO_INDEX = 1;
    private static final int VIDEO_INDEX = 2;
    private static final int IMAGE_INDEX = 3;

    public static final String TR_DOWNLOAD_TEMP_SUFFIX = ".sydownload";
    public static final int LOAD_LIMIT = 1000;

    public static final String TR_SRCNAME = "tr_srcname";
    public static final String TR_SRCSNAME = "tr_srcsname";
    public static final String TR_DSTNAME = "tr_dstname";
    public static final String TR_FILENAME = "tr_filename";
    public static final String TR_COMMAND = "tr_command";
    public static final String TR_TRANSFER_FAILED = "tr_transfer_failed";
    public static final String TR_PROGRESS = "tr_progress";
    public static final String TR_PROGRESS_PERCENT = "tr_progress_percent";
    public static final String TR_PROGRESS_TEXT = "tr_progress_text";
    public static final String TR_PROGRESS_STATUS = "tr_progress_status";
    public static final String TR_EXTRA_INFO = "tr_extra_info";
    public static final String TR_TRANSFER_COUNTER = "tr_transfer_counter";
    public static final String TR_TRANSFERED_SIZE = "tr_transfered_size";


    /**
     * Reads from the named private preference file rather than the default shared preferences, and
     * returns "" when no address was ever stored.
     */
    public static String getLastAddr(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Common.PREFERENCE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(Common.PREFERENCE_LAST_ADDR, "");
    }

    public static void setLastAddr(Context context, String addr) {
        SharedPreferences prefs = context.getSharedPreferences(Common.PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Common.PREFERENCE_LAST_ADDR, addr);
        // apply() writes to disk in the background, but the in-memory preferences update at once,
        // so a following getLastAddr already sees the new address.
        editor.apply();
    }

    /**
     * Each mode carries the string sent as a request parameter; NONE carries the empty string.
     */
    public enum OverWriteMode {
        RENAME("rename"),
        OVERWRITE("overwrite"),
        SKIP("skip"),
        NONE("");

        String strParam;

        private OverWriteMode(String strParam) {
            this.strParam = strParam;
        }

        public String getParamStr() {
            return strParam;
        }
    }

    /**
     * The type string does not identify a constant on its own: THUMB_SMALL and THUMB_BIG both give
     * "small", and THUMB_LARGE and THUMB_XLARGE both give "large"; only getValue tells them apart.
     */
    public enum Thumbnail {
        THUMB_SMALL(0, "small"),
        THUMB_BIG(1, "small"),
        THUMB_MEDIUM(4, "medium"),
        THUMB_LARGE(5, "large"),
        THUMB_XLARGE(12, "large");

        private final int mValue;
        private final String mType;
        private Thumbnail(int value, String type) {
            this.mValue = value;
            this.mType = type;
        }

        public int getValue() {
            return mValue;
        }

        public String getType() {
            return mType;
        }
    }

    /**
     * Backslashes are doubled before commas are escaped; in the reverse order, the backslash added
     * before a comma would be doubled too. Example: a,b\c becomes a\,b\\c.
     */
    public static String escapePath(String path) {
        return path.replace("\\", "\\\\").replace(",", "\\,");
    }

    /**
     * The name depends only on the string passed in, hashed with ".thumb" appended.
     */
    public static String getThumbName(String fileName) {
        return Utilities.getMd5Hash(fileName + ".thumb");
    }

    /**
     * Height is compared with otherSidelength and width with targetSideLength, and the side that
     * differs more from its target sets the ratio. A scale is only computed when the image has at
     * least as many pixels as the target area; otherwise the result is 1. The result is the
     * largest power of two not above the ratio. Example: a 4000x3000 image with target 1000 and
     * other 750 gives differences 2250 and 3000, so width is used; 4000/1000 = 4, log2 = 2, and
     * the factor is 4.
     */
    public static int getScaleFactor(BitmapFactory.Options options, int targetSideLength, int otherSidelength) {
        Boolean useHeight = Math.abs(options.outHeight - otherSidelength) >= Math.abs(options.outWidth - targetSideLength);
        int scaleFactor = 1;
        if(options.outHeight * options.outWidth >= targetSideLength * otherSidelength){
            int ratio = useHeight ? options.outHeight / otherSidelength : options.outWidth / targetSideLength;
            double powerOfTwo = Math.floor( Math.log(ratio)/Math.log(2));
            scaleFactor = (int)Math.pow(2, powerOfTwo);
        }
        return scaleFactor;
    }

    /**
     * Each response maps to the string resource shown to the user for that outcome.
     */
    public enum JsonResponse {
        SUCCESS(R.string.success),
        ID_NOT_FOUND(R.string.error_file_not_found),
        DEFAULT_ERROR(R.string.err_network),
        COMMON_ERROR(R.string.connection_failed);

        private final int id;

        private JsonResponse(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }
    }

    public static String checkWebApiInvalidChar(String name, boolean checkEadir) {
        if (name.length() == 0) {
            return App.getContext().getString(R.string.error_empty_name);
        }
        if (name.contains(":") || name.contains("/")) {
            return App.getContext().getString(R.string.error_reserved_name);
        }
        if (checkEadir &&
                ("." .compareTo(name) == 0 ||
                "..".compareTo(name) == 0 ||
                "@eadir".compareTo(name.toLowerCase(Locale.ENGLISH)) == 0)) {
            return App.getContext().getString(R.string.error_reserved_name);
        }
        if (name.startsWith("._")) {
            return App.getContext().getString(R.string.error_reserved_name);
        }
        return "";
    }

    /**
     * Stays THUMB_SMALL until setThumbnail runs.
     */
    public static Thumbnail gThumbnail = Thumbnail.THUMB_SMALL;

    public static void showSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles, so if the keyboard is already shown, this call hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view supplies the window token, so it must be attached to the activity's window for
        // the hide to take effect.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static final int ACTIONBAR_DEEP = 2;

    /**
     * Returns a new list on each call, holding only the local root "/".
     */
    public static ArrayList<String> getRootArrayList() {
        ArrayList<String> result = new ArrayList<String>();
        result.add(LOCAL_ROOT);
        return result;
    }

    public static HashMap<AbsBasicFragment.SourceOptions, HashSet<String>> gFileFilterSet = null;

    /**
     * Returns the live set stored in the map, so changes the caller makes persist for that source
     * option; an empty set is created the first time an option is requested.
     */
    public static HashSet<String> getFileFilterSet(AbsBasicFragment.SourceOptions srcOption) {
        if (gFileFilterSet == null) {
            gFileFilterSet = new HashMap<AbsBasicFragment.SourceOptions,
                    HashSet<String>>();
        }
        if (!gFileFilterSet.containsKey(srcOption)) {
            gFileFilterSet.put(srcOption, new HashSet<String>());
        }
        return gFileFilterSet.get(srcOption);
    }

    public static void clearLoginInfo() {
        // Does nothing when the background service has not been created; otherwise it clears its
        // transfer tasks, stops polling, and then hides its ongoing and alert notifications.
        if (BackgroundTaskService.getInstance() !=  null) {
            BackgroundTaskService.getInstance().clearTransferTask(true, true);
            BackgroundTaskService.getInstance().stopPolling();
            BackgroundTaskService.getInstance().hideOngoing(false);
            BackgroundTaskService.getInstance().hideAlert(false);
        }
    }

    public static void setThumbnail(DisplayMetrics metrics) {
        // xdpi and ydpi are physical pixels per inch, averaged and then compared with the density
        // buckets 120, 160 and 240. Example: xdpi 400 and ydpi 402 average 401, which is above
        // 240, giving THUMB_LARGE. Any average at or below 120 gives THUMB_MEDIUM, at or below 160
        // gives THUMB_BIG, and anything higher gives THUMB_LARGE.
        double density = (metrics.xdpi + metrics.ydpi) / 2;
        if ((double)DisplayMetrics.DENSITY_LOW >= density) {
            gThumbnail = Thumbnail.THUMB_MEDIUM;
        } else if ((double)DisplayMetrics.DENSITY_MEDIUM >= density) {
            gThumbnail = Thumbnail.THUMB_BIG;
        } else if ((double)DisplayMetrics.DENSITY_HIGH >= density) {
            gThumbnail = Thumbnail.THUMB_LARGE;
        } else {
            gThumbnail = Thumbnail.THUMB_LARGE;
        }
    }

    public static final String MIME_TYPE_ALL = "*/*";

    /**
     * Shows a list of content kinds; the clicked position becomes a wildcard MIME type, and the
     * uri is opened with ACTION_VIEW under that type.
     */
    public static void selectMimeType(final Context context, final Uri uri){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.open_as);
        DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
            String type;
            @Override
            public void onClick(DialogInterface dialog, int position) {
                switch (position) {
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
                }
                final Intent intentMain = new Intent(Intent.ACTION_VIEW);
                intentMain.setDataAndType(uri, type);
                PackageManager mPackageManager = context.getPackageManager();
                List<ResolveInfo> mRelatedCount = mPackageManager.queryIntentActivities(intentMain, PackageManager.MATCH_DEFAULT_ONLY);
                // Fall back to any type when no app handles the chosen one
                if (mRelatedCount.size() <= 0) {
                    intentMain.setDataAndType(uri, "*/*");
                }

                // Lets the app that receives the intent read the uri, which it could not do for a
                // content uri without this grant.
                intentMain.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intentMain);
            }
        };
        builder.setItems(R.array.Open_As_Action, dialogClick)
                .show();
    }

    /**
     * Reads the default shared preferences, not the PREFERENCE_NAME file, and treats a missing
     * setting as false.
     */
    public static boolean needVerifyCertificate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(Common.PREFERENCE_VERIFY_CERT, false);
    }

    // Checks whether the parent directory holds an entry with exactly this name (case-sensitive)
    private static boolean matchCaseExist(File dir, String name) {
        // Comparing names from the listing keeps an exact-case match; File.exists would also
        // accept a differently cased folder on case-insensitive storage.
        if (dir.getParentFile() != null && dir.getParentFile().list() != null) {
            for (String name2 : dir.getParentFile().list()) {
                if(name2.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Without an SD card, this returns the DSfile path without checking or creating it. Otherwise
     * it prefers an existing "DSfile" folder, then an existing "dsfile" folder, then tries to
     * create "DSfile", and falls back to the storage root when mkdir fails. Example: if only
     * "dsfile" exists, that older path is returned and no new folder is made.
     */
    public static String getDefaultPath() {
        String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String targetPath = externalStoragePath + DEFAULT_PATH;
        String targetPath_deprecated = externalStoragePath + DEFAULT_PATH_DEPRECATED;
        if (!Utilities.hasSDCard()) {
            return targetPath;
        }
        File dir = new File(targetPath);
        File dirDeprecated = new File(targetPath_deprecated);
        if (matchCaseExist(dir, DEFAULT_PATH.substring(1))) {
            return targetPath;
        } else if (matchCaseExist(dirDeprecated, DEFAULT_PATH_DEPRECATED.substring(1))) {
            return targetPath_deprecated;
        }
        if (dir.mkdir()) {
            return targetPath;
        }
        return externalStoragePath;
    }

    public static List<HistoryRecord> getLoginHistory() {
        ShareHistoryManager mHistoryManager = ShareHistoryManager.getInstance(App.getContext(), "com.zalvono.dsfile");
        mHistoryManager.setHistoryFilter(new ShareHistoryManager.HistoryFilter() {
            @Override
            public List<HistoryRecord> filterHistory(List<HistoryRecord> list) {
                List<HistoryRecord> filteredList = new ArrayList<>();
                // Only records whose path is null or empty are kept as login history;
                // TextUtils.isEmpty treats null as empty.
                for (HistoryRecord data : list) {
                    if (TextUtils.isEmpty(data.getPath())) {
                        filteredList.add(data);
                    }
                }
                return filteredList;
            }
        });
        return mHistoryManager.getAllHistory();
    }
}
