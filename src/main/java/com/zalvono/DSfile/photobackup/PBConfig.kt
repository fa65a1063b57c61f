/*
 * Persists the photo-backup settings and login for the backup server in SharedPreferences, with a
 * typed property for each setting. Scalar settings go through putValue into the default
 * preferences, and folder sets are stored there as Gson JSON strings. The upload folder path lives
 * in a separate preference file. The login password is encrypted through KeyStoreHelper on write
 * and decrypted on read. updateUploadSourceList and uploadSrcText combine backupSourceMode, the
 * DCIM flag and the stored folder sets, so set the mode before calling them.
 */
package com.zalvono.DSfile.photobackup

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalvono.DSfile.LoginData
import com.zalvono.DSfile.R
import com.zalvono.DSfile.app.App
import com.zalvono.DSfile.util.SynoLog
import com.zalvono.sylib.security.KeyStoreHelper
import com.zalvono.sylib.security.data.CipherData
import com.zalvono.syphotobackup.item.MediaStoreSource
import com.zalvono.syphotobackup.util.PBUtils
import java.util.Locale

object PBConfig {
    const val BACKUP_CURRENT_VERSION = 1
    private const val BACKUP_VERSION = "backup_version"
    const val ERROR_CODE_BAD_PATH = 1
    const val ERROR_CODE_NO_PERMISSION = 2
    const val ERROR_CODE_NO_SUB_PATH_PERMISSION = 3
    private const val KEY_BACKUP_ACCOUNT = "backup_account"
    private const val KEY_BACKUP_ADDRESS = "backup_address"
    private const val KEY_BACKUP_IS_HTTPS = "backup_is_https"
    private const val KEY_BACKUP_PASSWORD = "backup_password"
    private const val KEY_IS_BACKUP_ACTIVATED = "is_backup_activated"
    private const val KEY_UPLOAD_FOLDER_PATH = "upload_folder_path"
    val LOG_TAG: String = "PBConfig"
    private const val PREF_KEY_ALL_SOURCE_FOLDER_SET = "all_source_folder_set"
    private const val PREF_KEY_BACKUP_CUSTOM_DCIM_CHECKED = "backup_custom_dcim_checked"
    private const val PREF_KEY_BACKUP_CUSTOM_SOURCE_SET_EXTERNAL = "backup_custom_source_set_external"
    private const val PREF_KEY_BACKUP_SOURCE_MODE = "backup_source_mode"
    private const val PREF_KEY_BACKUP_SOURCE_SET_EXTERNAL = "backup_source_set_external"
    private const val PREF_KEY_KEEP_ORIG_NAME = "keep_orig_name"
    private const val PREF_KEY_UPLOAD_PHOTO_ONLY = "upload_photo_only"
    private const val PREF_KEY_UPLOAD_WIFI_ONLY = "upload_wifi_only"
    private const val PREF_PHOTO_BACKUP = "photo_backup_preference"
    const val VALUE_BACKUP_SOURCE_ALL = 2
    const val VALUE_BACKUP_SOURCE_CUSTOM = 3
    const val VALUE_BACKUP_SOURCE_DCIM = 1
    const val VALUE_BACKUP_SOURCE_UNDEFINED = 0
    /**
     * Read once, when the object is first touched, so App.getContext() must already return a
     * usable context by then.
     */
    private val mContext: Context = App.getContext()
    private val mPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
    /**
     * A separate preference file that holds only the upload folder path, apart from the default
     * preferences used by the other settings.
     */
    private val mPrefBackupFolder: SharedPreferences = mContext.getSharedPreferences("photo_backup_preference", 0)

    /**
     * Boolean, Int and Long keep their native preference types, and anything else, String
     * included, is stored through toString(). apply() updates the in-memory values at once and
     * writes to disk in the background.
     */
    private fun <T> putValue(prefs: SharedPreferences, key: String, value: T) {
        val edit = prefs.edit()
        if (value is Boolean) {
            edit.putBoolean(key, value)
        } else if (value is Int) {
            edit.putInt(key, value)
        } else if (value is Long) {
            edit.putLong(key, value)
        } else {
            edit.putString(key, value.toString())
        }
        edit.apply()
    }

    /**
     * Reads 0 when nothing was ever written, which is lower than BACKUP_CURRENT_VERSION (1).
     */
    @JvmStatic
    var backupVersion: Int
        get() = PBConfig.mPref.getInt(PBConfig.BACKUP_VERSION, 0)
        set(value) {
            PBConfig.putValue(PBConfig.mPref, PBConfig.BACKUP_VERSION, value)
        }

    @JvmStatic
    var backupActivated: Boolean
        get() = PBConfig.mPref.getBoolean(PBConfig.KEY_IS_BACKUP_ACTIVATED, false)
        set(value) {
            PBConfig.putValue(PBConfig.mPref, PBConfig.KEY_IS_BACKUP_ACTIVATED, value)
        }
    val pref: SharedPreferences
        get() = PBConfig.mPref

    /**
     * Defaults to true, so uploads are limited to Wi-Fi until the user turns this off.
     */
    var uploadWifiOnly: Boolean
        get() = PBConfig.mPref.getBoolean(PBConfig.PREF_KEY_UPLOAD_WIFI_ONLY, true)
        set(value) {
            PBConfig.putValue(PBConfig.mPref, PBConfig.PREF_KEY_UPLOAD_WIFI_ONLY, value)
        }
    @JvmStatic
    var uploadPhotoOnly: Boolean
        get() = PBConfig.mPref.getBoolean(PBConfig.PREF_KEY_UPLOAD_PHOTO_ONLY, false)
        set(value) {
            PBConfig.putValue(PBConfig.mPref, PBConfig.PREF_KEY_UPLOAD_PHOTO_ONLY, value)
        }
    var keepOrigName: Boolean
        get() = PBConfig.mPref.getBoolean(PBConfig.PREF_KEY_KEEP_ORIG_NAME, true)
        set(value) {
            PBConfig.putValue(PBConfig.mPref, PBConfig.PREF_KEY_KEEP_ORIG_NAME, value)
        }
    @JvmStatic
    var backupSourceMode: Int
        get() = PBConfig.mPref.getInt(PBConfig.PREF_KEY_BACKUP_SOURCE_MODE, 1)
        set(value) {
            PBConfig.putValue(PBConfig.mPref, PBConfig.PREF_KEY_BACKUP_SOURCE_MODE, value)
        }

    /**
     * Converts a source-mode constant into its localized label, for example 3 gives the
     * backup_custom string; any other value, such as 0 or 5, gives error_unknown.
     */
    fun mapBackupConfigIntToString(config: Int): String {
        return when (config) {
            1 -> App.getContext().getString(R.string.backup_dcim)
            2 -> App.getContext().getString(R.string.backup_all)
            3 -> App.getContext().getString(R.string.backup_custom)
            else -> App.getContext().getString(R.string.error_unknown)
        }
    }

    /**
     * Inverse of mapBackupConfigIntToString, compared against the current locale's strings, so a
     * label that matches none of them gives 0 (VALUE_BACKUP_SOURCE_UNDEFINED).
     */
    fun mapBackupConfigStringToInt(config: String): Int {
        return when (config) {
            mContext.getString(R.string.backup_dcim) -> 1
            mContext.getString(R.string.backup_all) -> 2
            mContext.getString(R.string.backup_custom) -> 3
            else -> 0
        }
    }

    /**
     * Each folder set is kept as one JSON string under its own key in the default preferences and
     * is parsed again on every get.
     */
    var allExternalSourceSet: Set<String>
        get() = PBConfig.getBackupFolderSet(PBConfig.PREF_KEY_ALL_SOURCE_FOLDER_SET)
        set(list) {
            PBConfig.setBackupFolderSet(PBConfig.PREF_KEY_ALL_SOURCE_FOLDER_SET, list)
        }
    var backupFolderSetExternal: MutableSet<String>
        get() = PBConfig.getBackupFolderSet(PBConfig.PREF_KEY_BACKUP_SOURCE_SET_EXTERNAL)
        set(list) {
            PBConfig.setBackupFolderSet(PBConfig.PREF_KEY_BACKUP_SOURCE_SET_EXTERNAL, list)
        }
    var backupCustomFolderSetExternal: MutableSet<String>
        get() = PBConfig.getBackupFolderSet(PBConfig.PREF_KEY_BACKUP_CUSTOM_SOURCE_SET_EXTERNAL)
        set(list) {
            PBConfig.setBackupFolderSet(PBConfig.PREF_KEY_BACKUP_CUSTOM_SOURCE_SET_EXTERNAL, list)
        }
    var backupCustomDCIMChecked: Boolean
        get() = PBConfig.mPref.getBoolean(PBConfig.PREF_KEY_BACKUP_CUSTOM_DCIM_CHECKED, false)
        set(value) {
            PBConfig.putValue(PBConfig.mPref, PBConfig.PREF_KEY_BACKUP_CUSTOM_DCIM_CHECKED, value)
        }
    var backupAddress: String
        get() = PBConfig.mPref.getString(PBConfig.KEY_BACKUP_ADDRESS, "") ?: ""
        set(value) {
            PBConfig.putValue(PBConfig.mPref, PBConfig.KEY_BACKUP_ADDRESS, value)
        }
    var backupAccount: String
        get() = PBConfig.mPref.getString(PBConfig.KEY_BACKUP_ACCOUNT, "") ?: ""
        set(value) {
            PBConfig.putValue(PBConfig.mPref, PBConfig.KEY_BACKUP_ACCOUNT, value)
        }
    @JvmStatic
    val backupPasswordForMigration: String
        get() = PBConfig.mPref.getString(PBConfig.KEY_BACKUP_PASSWORD, "") ?: ""
    @JvmStatic
    var backupPassword: String?
        get() {
            val string = PBConfig.mPref.getString(PBConfig.KEY_BACKUP_PASSWORD, "")
            return if (!string.isNullOrEmpty()) KeyStoreHelper.get(App.getContext()).decryptAsString(CipherData.fromEncoded(string), "") else string
        }
        set(decryptedPassword) {
            // When encrypt gives null, an empty string is stored, so the getter later returns ""
            // rather than failing.
            val encrypt: CipherData? = KeyStoreHelper.get(App.getContext()).encrypt(decryptedPassword)
            PBConfig.putValue(PBConfig.mPref, PBConfig.KEY_BACKUP_PASSWORD, if (encrypt != null) encrypt.getEncoded() else "")
        }
    var backupIsHttps: Boolean
        get() = PBConfig.mPref.getBoolean(PBConfig.KEY_BACKUP_IS_HTTPS, false)
        set(value) {
            PBConfig.putValue(PBConfig.mPref, PBConfig.KEY_BACKUP_IS_HTTPS, value)
        }

    fun stringToSet(string: String?): MutableSet<String> {
        // A missing key (null) gives a new empty HashSet; otherwise Gson builds the set from the
        // JSON array.
        return if (string == null) HashSet() else Gson().fromJson(string, object : TypeToken<Set<String?>?>() {}.getType())
    }

    fun setToString(set: Set<String>?): String {
        return Gson().toJson(set, object : TypeToken<Set<String?>?>() {}.getType())
    }

    private fun getBackupFolderSet(key: String): MutableSet<String> {
        // Uses the same default preferences as mPref, since mContext is also App.getContext().
        return stringToSet(PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString(key, null))
    }

    private fun setBackupFolderSet(key: String, set: Set<String>) {
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putString(key, setToString(set)).apply()
    }

    /**
     * Synchronized on PBConfig, so concurrent writers of the folder path are serialized; the read
     * in getUploadFolder is not synchronized.
     */
    @Synchronized
    fun setUploadFolder(path: String) {
        SynoLog.d(PBConfig.LOG_TAG, "setUploadFolder : " + path)
        PBConfig.putValue(PBConfig.mPrefBackupFolder, PBConfig.KEY_UPLOAD_FOLDER_PATH, path)
    }

    /**
     * Returns "" when no folder was saved; showLog = false keeps frequent polling out of the log.
     */
    fun getUploadFolder(showLog: Boolean = true): String? {
        val string = PBConfig.mPrefBackupFolder.getString(PBConfig.KEY_UPLOAD_FOLDER_PATH, "")
        if (showLog) {
            SynoLog.d(PBConfig.LOG_TAG, "getUploadFolder : $string")
        }
        return string
    }

    val uploadSrcText: String
        get() {
            // Only custom mode (3) lists folder names; every other mode shows its mode label.
            if (PBConfig.backupSourceMode == 3) {
                val arrayList = ArrayList<String>()
                for (folderPath in PBConfig.backupCustomFolderSetExternal) {
                    arrayList.add(PhotoBackupUtils.getFolderNameOfFolderPath(folderPath))
                }
                // Sorted without regard to case, so folder names "Zeta" and "alpha" come out as
                // "alpha, Zeta".
                val sortedBy: List<String> = arrayList.sortedBy { return@sortedBy it.lowercase(Locale.getDefault()) }
                val mutableList = sortedBy.toMutableList()
                // DCIM always goes first when it is checked, giving "DCIM, alpha, Zeta" for the
                // example above.
                if (PBConfig.backupCustomDCIMChecked) {
                    mutableList.add(0, "DCIM")
                }
                return mutableList.joinToString(", ")
            }
            return PBConfig.mapBackupConfigIntToString(PBConfig.backupSourceMode)
        }

    fun getLoginData(): LoginData {
        val loginData = LoginData()
        loginData.setUserInputAddress(PBConfig.backupAddress)
        loginData.setAccount(PBConfig.backupAccount)
        loginData.setPassword(PBConfig.backupPassword)
        loginData.setIsHttps(PBConfig.backupIsHttps)
        return loginData
    }

    /**
     * Returns true only when the fields were written; null clears all stored login fields and
     * returns false.
     */
    fun saveLoginInfo(loginData: LoginData?): Boolean {
        var saved = false
        if (loginData != null) {
            PBConfig.backupAddress = loginData.getUserInputAddress()
            PBConfig.backupAccount = loginData.getAccount()
            PBConfig.backupPassword = loginData.getPassword()
            PBConfig.backupIsHttps = loginData.isHttps()
            saved = true
        } else {
            SynoLog.d(PBConfig.LOG_TAG, "setLoginInfo = null")
            PBConfig.cleanLoginInfo()
        }
        return saved
    }

    private fun cleanLoginInfo() {
        PBConfig.backupAddress = ""
        PBConfig.backupAccount = ""
        PBConfig.backupPassword = ""
        PBConfig.backupIsHttps = false
    }

    /**
     * Adds media folders found on the device to backupFolderSetExternal according to the source
     * mode, and returns the folders missing from allExternalSourceSet. allExternalSourceSet itself
     * is only read here.
     */
    fun updateUploadSourceList(source: MediaStoreSource): Set<String> {
        val oldAllExternalSet = PBConfig.allExternalSourceSet
        val newFolderSet = HashSet<String>()
        // Starts from the stored selection, so folders that were already selected stay in it; this
        // method only adds.
        val folderSetExternal = PBConfig.backupFolderSetExternal
        // The !! throws if the app context is null.
        val listAllExternalFolders = PBUtils.listAllExternalFolders(App.getContext()!!, source)
        val mediaPaths = listAllExternalFolders.map { it.toMediaPath() }
        for (folderPath in mediaPaths) {
            if (PBUtils.isDCIMPath(folderPath)) {
                // DCIM folders are added in every mode except custom (3), where they are added
                // only if backupCustomDCIMChecked is set.
                if (PBConfig.backupSourceMode != 3 || PBConfig.backupCustomDCIMChecked) {
                    folderSetExternal.add(folderPath)
                }
            } else if (PBConfig.backupSourceMode == 2) {
                folderSetExternal.add(folderPath)
            }
            // Compared against the snapshot read at the start, so a folder counts as new whether
            // or not it was selected.
            if (!oldAllExternalSet.contains(folderPath)) {
                newFolderSet.add(folderPath)
            }
        }
        PBConfig.backupFolderSetExternal = folderSetExternal
        return newFolderSet
    }
}
