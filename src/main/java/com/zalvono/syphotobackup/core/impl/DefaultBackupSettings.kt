/*
 * Stores backup settings in one SharedPreferences instance, one key per setting, and applies a
 * default when a key is absent. Each setter writes through commit(), which saves synchronously
 * before it returns. Folder sets are not kept as native preference string sets: Gson turns them
 * into a JSON array string, and that string is parsed back on read, with an absent key giving an
 * empty set. Listeners registered here are attached to the same preferences, so they see writes
 * made by these setters.
 */
package com.zalvono.syphotobackup.core.impl

import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalvono.syphotobackup.core.BackupSettings

import java.util.HashSet

/**
 * All reads and writes go through pref; subclasses can add settings with the protected helpers
 * below.
 */
open class DefaultBackupSettings(protected val pref: SharedPreferences) : BackupSettings() {
    /**
     * Keys for most settings; the Wi-Fi, photo-only and charge-only keys are written inline as
     * literals instead.
     */
    companion object {
        protected const val IS_BACKUP_ACTIVATED = "is_backup_activated"
        protected const val BACKUP_SOURCE_MODE = "backup_source_mode"
        protected const val BACKUP_SOURCE_SET_EXTERNAL = "backup_source_set_external"
        protected const val BACKUP_CUSTOM_SOURCE_SET_EXTERNAL = "backup_custom_source_set_external"
        protected const val BACKUP_CUSTOM_DCIM_CHECKED = "backup_custom_dcim_checked"
        protected const val LAST_BACKUP_EXCEPTION = "last_backup_exception"
        protected const val ALL_SOURCE_FOLDER_SET = "all_source_folder_set"
        protected const val HAS_SKIPPED_FILES = "has_skipped_files"
        protected const val BACKUP_AUTO_RETRY_COUNT = "backup_auto_retry_count"
    }

    /**
     * Built on first use, so instances that never touch a folder set create no Gson.
     */
    protected val gson: Gson by lazy { Gson() }

    override fun isBackupActivated() = getPreferenceBoolean(IS_BACKUP_ACTIVATED, false)
    override fun setBackupActivated(isActivate: Boolean) = setPreferenceBoolean(IS_BACKUP_ACTIVATED, isActivate)
    /**
     * Defaults to true, so uploads are limited to Wi-Fi until this is turned off, while the
     * photo-only and charge-only flags default to false.
     */
    override fun isUploadWifiOnly() = getPreferenceBoolean("upload_wifi_only", true)
    override fun setUploadWifiOnly(wifiOnly: Boolean) = setPreferenceBoolean("upload_wifi_only", wifiOnly)
    override fun isUploadPhotoOnly() = getPreferenceBoolean("upload_photo_only", false)
    override fun setUploadPhotoOnly(photoOnly: Boolean) = setPreferenceBoolean("upload_photo_only", photoOnly)
    override fun isUploadChargeOnly() = getPreferenceBoolean("upload_charge_only", false)
    override fun setUploadChargeOnly(chargeOnly: Boolean) = setPreferenceBoolean("upload_charge_only", chargeOnly)
    /**
     * An absent key falls back to the DCIM mode's id before fromId maps it back to a mode.
     */
    override fun getBackupSourceMode(): BackupSourceMode =
        BackupSourceMode.fromId(getPreferenceInt(BACKUP_SOURCE_MODE, BackupSourceMode.DCIM.id))
    override fun setBackupSourceMode(backupSourceMode: BackupSourceMode) =
        setPreferenceInt(BACKUP_SOURCE_MODE, backupSourceMode.id)
    /**
     * This setter and the folder-set getters and setters below store their sets as JSON strings,
     * not as native preference sets.
     */
    override fun getAllExternalSourceSet() = getPreferenceStringSet(ALL_SOURCE_FOLDER_SET)
    override fun setAllExternalSourceSet(list: HashSet<String>) = setPreferenceStringSet(ALL_SOURCE_FOLDER_SET, list)
    override fun getBackupFolderSetExternal(): HashSet<String> =
        getPreferenceStringSet(BACKUP_SOURCE_SET_EXTERNAL)
    override fun setBackupFolderSetExternal(list: HashSet<String>) =
        setPreferenceStringSet(BACKUP_SOURCE_SET_EXTERNAL, list)
    override fun getBackupCustomFolderSetExternal(): HashSet<String> =
        getPreferenceStringSet(BACKUP_CUSTOM_SOURCE_SET_EXTERNAL)
    override fun setBackupCustomFolderSetExternal(list: HashSet<String>) =
        setPreferenceStringSet(BACKUP_CUSTOM_SOURCE_SET_EXTERNAL, list)
    override fun isBackupCustomDCIMChecked(): Boolean = getPreferenceBoolean(BACKUP_CUSTOM_DCIM_CHECKED, false)
    override fun setBackupCustomDCIMChecked(isChecked: Boolean) =
        setPreferenceBoolean(BACKUP_CUSTOM_DCIM_CHECKED, isChecked)
    /**
     * Reads as an empty string when no exception has been stored.
     */
    override fun getLastBackupException() = getPreferenceString(LAST_BACKUP_EXCEPTION, "")
    override fun setLastBackupException(exception: String) = setPreferenceString(LAST_BACKUP_EXCEPTION, exception)
    /**
     * Removing the key makes later reads fall back to the default again.
     */
    override fun clearLastBackupException() { pref.edit().remove(LAST_BACKUP_EXCEPTION).commit() }
    override fun hasSkippedFiles() = getPreferenceBoolean(HAS_SKIPPED_FILES, false)
    override fun setHasSkippedFiles(hasSkippedFiles: Boolean) =
        setPreferenceBoolean(HAS_SKIPPED_FILES, hasSkippedFiles)
    /**
     * Starts at 0 when no retry count has been stored.
     */
    override fun getAutoRetryCount() = getPreferenceInt(BACKUP_AUTO_RETRY_COUNT, 0)
    override fun setAutoRetryCount(count: Int) = setPreferenceInt(BACKUP_AUTO_RETRY_COUNT, count)

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        pref.registerOnSharedPreferenceChangeListener(listener)

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        pref.unregisterOnSharedPreferenceChangeListener(listener)

    protected fun getPreferenceBoolean(key: String, defValue: Boolean) = pref.getBoolean(key, defValue)
    protected fun setPreferenceBoolean(key: String, value: Boolean) {
        // The boolean that commit returns is not checked, so a failed write is not reported.
        pref.edit().putBoolean(key, value).commit()
    }

    protected fun getPreferenceInt(key: String, defValue: Int) = pref.getInt(key, defValue)
    protected fun setPreferenceInt(key: String, value: Int) {
        pref.edit().putInt(key, value).commit()
    }

    /**
     * The elvis covers the nullable return type of getString, so callers always get a non-null
     * String.
     */
    protected fun getPreferenceString(key: String, defValue: String) = pref.getString(key, defValue) ?: defValue
    protected fun setPreferenceString(key: String, value: String) {
        pref.edit().putString(key, value).commit()
    }

    /**
     * A null default lets toSet tell an absent key apart from a stored set.
     */
    protected fun getPreferenceStringSet(key: String) = toSet(pref.getString(key, null))
    protected fun setPreferenceStringSet(key: String, set: Set<String>) {
        // The set is stored as a JSON array string, such as ["DCIM","Pictures"] for a two-folder
        // set.
        setPreferenceString(key, toJson(set))
    }

    protected fun toSet(json: String?): HashSet<String> {
        return if (json == null) {
            hashSetOf()
        } else {
            // Set::class alone loses the String parameter to erasure, so the full Set<String> type
            // is built here for Gson to parse against.
            val setType = TypeToken.getParameterized(Set::class.java, String::class.java).type
            gson.fromJson<HashSet<String>>(json, setType)!!
        }
    }

    protected fun toJson(set: Set<String>): String {
        // The same Set<String> type is used here as in toSet, so values written by this method can
        // be read back by it.
        val setType = TypeToken.getParameterized(Set::class.java, String::class.java).type
        return gson.toJson(set, setType)
    }
}
