/*
 * Static get/set pairs for photo backup settings. Most values live in the app's default
 * SharedPreferences; only the upload folder path sits in a separate private file. Folder sets are
 * saved as Gson JSON strings. The password is stored encrypted: saveLoginInfo encrypts with
 * KeyStoreHelper, setBackupPassword stores the given text, and getBackupPassword decodes and
 * decrypts it. updateUploadSourceList uses the source mode and the custom DCIM flag to grow the
 * stored backup folder set as new folders are listed. Every write uses commit, which blocks until
 * it is saved.
 */
package com.zalvono.DSfile.photobackup;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvono.DSfile.LoginData;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.SynoLog;
import com.zalvono.DSfile.app.App;
import com.zalvono.sylib.security.KeyStoreHelper;
import com.zalvono.sylib.security.data.CipherData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Preferences and configurations for Photo Backup Activities, persistent in xml file.
 */
public class PBConfig {
    private static final String LOG_TAG = PBLoginActivity.class.getSimpleName();

    /////////////////////////////////////////////////////////////////////////////////////////////
    /*      Name of Pref files        */
    /////////////////////////////////////////////////////////////////////////////////////////////
    private static final String PREF_PHOTO_BACKUP = "photo_backup_preference";

    /////////////////////////////////////////////////////////////////////////////////////////////
    /*      Key of Backup Pref        */
    /////////////////////////////////////////////////////////////////////////////////////////////

    public static final int BACKUP_CURRENT_VERSION = 1;

    /**
     * Key for the stored version number; getBackupCurrentVersion reads it and returns 0 if it was
     * never written.
     */
    public static final String BACKUP_VERSION = "backup_version";
    private static final String KEY_IS_BACKUP_ACTIVATED = "is_backup_activated";
    public static final String PREF_KEY_UPLOAD_WIFI_ONLY = "upload_wifi_only";
    public static final String PREF_KEY_UPLOAD_PHOTO_ONLY = "upload_photo_only";
    public static final String PREF_KEY_KEEP_ORIG_NAME = "keep_orig_name";

    //  { DCIM, /storage/external1, /storage/external2 },
    //  { DCIM, /storage/external1 },   // user chooses external source of interest
    private static final String PREF_KEY_ALL_SOURCE_FOLDER_SET = "all_source_folder_set";

    private static final String PREF_KEY_BACKUP_SOURCE_MODE = "backup_source_mode";

    private static final String PREF_KEY_BACKUP_SOURCE_SET_EXTERNAL = "backup_source_set_external";
    private static final String PREF_KEY_BACKUP_CUSTOM_SOURCE_SET_EXTERNAL = "backup_custom_source_set_external";
    private static final String PREF_KEY_BACKUP_CUSTOM_DCIM_CHECKED = "backup_custom_dcim_checked";

    private static final String KEY_BACKUP_ADDRESS = "backup_address";
    private static final String KEY_BACKUP_ACCOUNT = "backup_account";

    /**
     * The user password is not stored in plain text; it is stored encrypted with KeyStore.
     */
    private static final String KEY_BACKUP_PASSWORD = "backup_password";
    private static final String KEY_BACKUP_IS_HTTPS = "backup_is_https";

    private static final String KEY_UPLOAD_FOLDER_PATH = "upload_folder_path";

    /////////////////////////////////////////////////////////////////////////////////////////////
    /*      Value       */
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Initial status.
     */
    public static final int VALUE_BACKUP_SOURCE_UNDEFINED = 0;

    // Following are used to set preference.
    public static final int VALUE_BACKUP_SOURCE_DCIM = 1;
    public static final int VALUE_BACKUP_SOURCE_ALL = 2;
    public static final int VALUE_BACKUP_SOURCE_CUSTOM = 3;

    /////////////////////////////////////////////////////////////////////////////////////////////
    /*      Utility Methods     */
    /////////////////////////////////////////////////////////////////////////////////////////////

    public static void setBackupVersion(int version) {
        // commit writes synchronously and returns whether it succeeded; like every setter in this
        // class, this one ignores that result.
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putInt(BACKUP_VERSION, version).commit();
    }

    public static int getBackupCurrentVersion() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getInt(BACKUP_VERSION, 0);
    }

    public static void setBackupActivatedPref(boolean isActivated) {
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putBoolean(KEY_IS_BACKUP_ACTIVATED, isActivated).commit();
    }

    public static boolean getBackupActivatedPref() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean(KEY_IS_BACKUP_ACTIVATED, false);
    }

    public static void setUploadWifiPref(boolean isActivated) {
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putBoolean(PREF_KEY_UPLOAD_WIFI_ONLY, isActivated).commit();
    }

    public static boolean getUploadWifiPref() {
        // Defaults to true, so uploads are Wi-Fi only until set otherwise. Keep-original-name
        // below also defaults to true.
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean(PREF_KEY_UPLOAD_WIFI_ONLY, true);
    }

    public static void setUploadPhotoOnlyPref(boolean isActivated) {
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putBoolean(PREF_KEY_UPLOAD_PHOTO_ONLY, isActivated).commit();
    }

    public static boolean getUploadPhotoOnlyPref() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean(PREF_KEY_UPLOAD_PHOTO_ONLY, false);
    }

    public static void setKeepOrigNamePref(boolean isActivated) {
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putBoolean(PREF_KEY_KEEP_ORIG_NAME, isActivated).commit();
    }

    public static boolean getKeepOrigNamePref() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean(PREF_KEY_KEEP_ORIG_NAME, true);
    }

    public static int getBackupSourceMode() {
        // When never stored, this returns VALUE_BACKUP_SOURCE_DCIM, not
        // VALUE_BACKUP_SOURCE_UNDEFINED.
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getInt(PREF_KEY_BACKUP_SOURCE_MODE, VALUE_BACKUP_SOURCE_DCIM);
    }

    public static void setBackupSourceMode(int value) {
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putInt(PREF_KEY_BACKUP_SOURCE_MODE, value).commit();
    }

    /**
     * Maps a mode to its localized label. Any other value, including
     * VALUE_BACKUP_SOURCE_UNDEFINED, gives the error_unknown text.
     */
    public static String mapBackupConfigIntToString(int value) {
        switch (value) {
            case VALUE_BACKUP_SOURCE_DCIM:
                return App.getContext().getString(R.string.backup_dcim);
            case VALUE_BACKUP_SOURCE_ALL:
                return App.getContext().getString(R.string.backup_all);
            case VALUE_BACKUP_SOURCE_CUSTOM:
                return App.getContext().getString(R.string.backup_custom);
            default:
                return App.getContext().getString(R.string.error_unknown);
        }
    }

    /**
     * Inverse of mapBackupConfigIntToString, matched against labels in the current locale; an
     * unmatched label gives VALUE_BACKUP_SOURCE_UNDEFINED. Calls equals on the argument, so null
     * throws a NullPointerException.
     */
    public static int mapBackupConfigStringToInt(String value) {
        if (value.equals(App.getContext().getString(R.string.backup_dcim)))
            return VALUE_BACKUP_SOURCE_DCIM;
        else if (value.equals(App.getContext().getString(R.string.backup_all)))
            return VALUE_BACKUP_SOURCE_ALL;
        else if (value.equals(App.getContext().getString(R.string.backup_custom)))
            return VALUE_BACKUP_SOURCE_CUSTOM;

        return VALUE_BACKUP_SOURCE_UNDEFINED;
    }

    public static Set<String> getAllExternalSourceSet() {
        // Empty when no External Source including DCIM has been stored yet.
        return getBackupFolderSet(PREF_KEY_ALL_SOURCE_FOLDER_SET);
    }

    public static void setAllExternalSourceSet(Set<String> set) {
        setBackupFolderSet(PREF_KEY_ALL_SOURCE_FOLDER_SET, set);
    }

    /**
     * This set, grown by updateUploadSourceList, is stored under a different key from the custom
     * set below. The custom set holds the user's chosen external folders and is read by
     * getUploadSrcText.
     */
    public static Set<String> getBackupFolderSetExternal() {
        return getBackupFolderSet(PREF_KEY_BACKUP_SOURCE_SET_EXTERNAL);
    }

    public static void setBackupFolderSetExternal(Set<String> set) {
        setBackupFolderSet(PREF_KEY_BACKUP_SOURCE_SET_EXTERNAL, set);
    }

    public static Set<String> getBackupCustomFolderSetExternal() {
        return getBackupFolderSet(PREF_KEY_BACKUP_CUSTOM_SOURCE_SET_EXTERNAL);
    }

    public static void setBackupCustomFolderSetExternal(Set<String> set) {
        setBackupFolderSet(PREF_KEY_BACKUP_CUSTOM_SOURCE_SET_EXTERNAL, set);
    }

    public static boolean getBackupCustomDCIMChecked() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean(PREF_KEY_BACKUP_CUSTOM_DCIM_CHECKED, false);
    }

    public static void setBackupCustomDCIMChecked(boolean checked) {
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putBoolean(PREF_KEY_BACKUP_CUSTOM_DCIM_CHECKED, checked).commit();
    }

    public static String getBackupAddress() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString(KEY_BACKUP_ADDRESS, "");
    }

    public static void setBackupAddress(String newServer) {
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putString(KEY_BACKUP_ADDRESS, newServer).commit();
    }

    public static String getBackupAccount() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString(KEY_BACKUP_ACCOUNT, "");
    }

    public static void setBackupAccount(String account) {
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putString(KEY_BACKUP_ACCOUNT, account).commit();
    }

    public static String getBackupPasswordForMigration() {
        // This method is for migration use only.
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString(KEY_BACKUP_PASSWORD, "");
    }

    public static String getBackupPassword() {
        // The default is "", and cleanLoginInfo and saveLoginInfo can also store "". Any empty
        // value is returned as-is without decryption.
        String sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString(KEY_BACKUP_PASSWORD, "");
        if (TextUtils.isEmpty(sharedPref)) {
            return sharedPref;
        }

        // The stored text is decoded back into CipherData and decrypted by the KeyStoreHelper for
        // the app context.
        CipherData data = CipherData.fromEncoded(sharedPref);
        return KeyStoreHelper.get(App.getContext()).decryptAsString(data, "");
    }

    public static void setBackupPassword(String password) {
        // Stores the text unchanged, with no encryption here. saveLoginInfo passes an already
        // encrypted value and cleanLoginInfo passes "".
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putString(KEY_BACKUP_PASSWORD, password).commit();
    }

    public static boolean getBackupIsHttps() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean(KEY_BACKUP_IS_HTTPS, false);
    }

    public static void setBackupIsHttps(boolean isHttps) {
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putBoolean(KEY_BACKUP_IS_HTTPS, isHttps).commit();
    }

    //////////////////////////////////////////////////////////////////////
    //      Auxiliary
    //////////////////////////////////////////////////////////////////////

    public static Set<String> StringToSet(String s) {
        // A missing value gives a new empty HashSet, so getBackupFolderSet callers can add to the
        // result.
        if (s == null)
            return new HashSet<>();

        Gson gson = new Gson();

        Type type = new TypeToken<Set<String>>() {
        }.getType();

        // Parses a JSON array of strings, such as ["a","b"], into a Set.
        return gson.fromJson(s, type);
    }

    public static String SetToString(Set<String> set) {
        Gson gson = new Gson();
        Type type = new TypeToken<Set<String>>() {
        }.getType();

        // Writes the set as a JSON array; {"a"} becomes ["a"]. Order follows the set's iteration
        // order.
        return gson.toJson(set, type);
    }

    private static Set<String> getBackupFolderSet(String key) {
        // The null default makes a missing key go through StringToSet's null case and come back as
        // an empty set.
        return StringToSet(PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString(key, null));
    }

    private static void setBackupFolderSet(String key, Set<String> set) {
        String sRet = SetToString(set);
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putString(key, sRet).commit();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    /*      Utility Methods, Cont'd     */
    /////////////////////////////////////////////////////////////////////////////////////////////

    public synchronized static void setUploadFolder(final String folderPath) {
        SynoLog.d(LOG_TAG, "setUploadFolder : " + folderPath);
        SharedPreferences.Editor editor = App.getContext().getSharedPreferences(PREF_PHOTO_BACKUP, Activity.MODE_PRIVATE).edit();
        editor.putString(KEY_UPLOAD_FOLDER_PATH, folderPath);
        editor.commit();
    }

    public static String getUploadFolder() {
        SharedPreferences settings = App.getContext().getSharedPreferences(PREF_PHOTO_BACKUP, Activity.MODE_PRIVATE);
        // Reads the value once for the log and again for the return.
        SynoLog.d(LOG_TAG, "getUploadFolder : " + settings.getString(KEY_UPLOAD_FOLDER_PATH, ""));
        return settings.getString(KEY_UPLOAD_FOLDER_PATH, "");
    }

    public static String getUploadSrcText() {
        // In custom mode, builds a label from the last path segment of each custom folder. Names
        // are sorted ignoring case, with "DCIM" put first when custom DCIM is checked. For
        // example, names "b" and "A" with DCIM checked give "DCIM, A, b". Other modes return the
        // mode's label.
        if (getBackupSourceMode() == PBConfig.VALUE_BACKUP_SOURCE_CUSTOM) {
            List<String> folderNames = new ArrayList<>();

            Set<String> setCustomSrcExternal = PBConfig.getBackupCustomFolderSetExternal();

            for (String path : setCustomSrcExternal) {
                folderNames.add(PBUtils.getFolderNameOfFolderPath(path));
            }

            // Start sorting on folderNames

            Collections.sort(folderNames, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareToIgnoreCase(rhs);
                }
            });

            /////////////////////////////////
            // Finish sorting on folderNames.
            /////////////////////////////////

            if (getBackupCustomDCIMChecked())
                folderNames.add(0, "DCIM");

            StringBuilder sb = new StringBuilder();
            // With no folders and DCIM unchecked the result is "".
            if (folderNames.size() > 0) {
                sb.append(folderNames.get(0));

                for (int i = 1; i < folderNames.size(); ++i) {
                    sb.append(", ").append(folderNames.get(i));
                }
            }

            return sb.toString();
        } else
            return PBConfig.mapBackupConfigIntToString(PBConfig.getBackupSourceMode());
    }

    public static boolean saveLoginInfo(LoginData loginData) {
        if (loginData != null) {
            PBConfig.setBackupAddress(loginData.getUserInputAddress());
            PBConfig.setBackupAccount(loginData.getAccount());

            // If the password is empty or encrypt returns null, "" is stored, and
            // getBackupPassword later returns "".
            String encryptedPassword = "";
            if (!TextUtils.isEmpty(loginData.getPassword())) {
                CipherData data = KeyStoreHelper.get(App.getContext()).encrypt(loginData.getPassword());
                if (data != null) {
                    encryptedPassword = data.getEncoded();
                }
            }
            PBConfig.setBackupPassword(encryptedPassword);

            PBConfig.setBackupIsHttps(loginData.isHttps());
            return true;
        } else {
            // Null login data wipes the stored login and returns false.
            SynoLog.d(LOG_TAG, "setLoginInfo = null");
            cleanLoginInfo();
            return false;
        }
    }

    /**
     * Storing "" for the password lets getBackupPassword return "" without decrypting.
     */
    public static void cleanLoginInfo() {
        PBConfig.setBackupAddress("");
        PBConfig.setBackupAccount("");
        PBConfig.setBackupPassword("");
        PBConfig.setBackupIsHttps(false);
    }

    /**
     * Builds a new LoginData on each call; the password comes back decrypted.
     */
    public static LoginData getLoginData() {
        LoginData loginData = new LoginData();
        loginData.setUserInputAddress(PBConfig.getBackupAddress());
        loginData.setAccount(PBConfig.getBackupAccount());
        loginData.setPassword(PBConfig.getBackupPassword());
        loginData.setIsHttps(PBConfig.getBackupIsHttps());
        return loginData;
    }

    /**
     * Updates the stored backup folder set from the folders listed for the given source.
     *
     * @return the listed folders that are not yet in the stored set of all source folders.
     */
    public static Set<String> updateUploadSourceList(PBUtils.MediaStoreSource contentUri) {
        // The stored all-source set is only compared against here and never written back by this
        // method.
        Set<String> setSrcUnion = getAllExternalSourceSet();

        Set<String> setAppendedSrcUnion = new HashSet<>();

        Set<String> setBackupFolderExternal = PBConfig.getBackupFolderSetExternal();

        // DCIM paths are added unless the mode is custom with DCIM unchecked. Non-DCIM paths are
        // added only in ALL mode. In DCIM mode a listed non-DCIM folder is skipped, and in custom
        // mode only DCIM paths can be added.
        for (String path : PBUtils.listFolders(contentUri)) {
            if (PBUtils.isDCIMPath(path)) {    // Could be DCIM or external/DCIM
                if (PBConfig.getBackupSourceMode() != PBConfig.VALUE_BACKUP_SOURCE_CUSTOM
                        || PBConfig.getBackupCustomDCIMChecked()) {
                    setBackupFolderExternal.add(path);
                }
            } else if (PBConfig.getBackupSourceMode() == PBConfig.VALUE_BACKUP_SOURCE_ALL) {
                setBackupFolderExternal.add(path);
            }

            // Each listed path missing from the stored all-source set is returned, whatever the
            // mode.
            if (!setSrcUnion.contains(path)) {
                setAppendedSrcUnion.add(path);
            }
        }

        // Paths are only added, never removed, so the stored set keeps folders that are no longer
        // listed.
        PBConfig.setBackupFolderSetExternal(setBackupFolderExternal);

        return setAppendedSrcUnion;
    }
}
