/*
 * Adapts the backup library's settings contract to this app's PBConfig: most getters and setters
 * read or write a PBConfig field directly, so a value set here is what later reads return.
 * Folder-set accessors convert each path on the way in with toMediaPath and on the way out with
 * toCustomizePath, so PBConfig holds one form and callers see the other. The last backup exception
 * lives only in this object's field, and change listeners are attached to PBConfig.pref.
 */
package com.zalvono.DSfile.photobackup

import android.content.SharedPreferences
import com.zalvono.syphotobackup.core.BackupSettings

class PBSettings : BackupSettings() {

    /**
     * Held on this instance and not written to PBConfig; it starts empty, and
     * clearLastBackupException resets it to the empty string.
     */
    var lastException = ""

    override fun isBackupActivated(): Boolean {
        return PBConfig.backupActivated
    }

    override fun setBackupActivated(isActivate: Boolean) {
        PBConfig.backupActivated = isActivate
    }

    override fun isUploadWifiOnly(): Boolean {
        return PBConfig.uploadWifiOnly
    }

    override fun setUploadWifiOnly(wifiOnly: Boolean) {
        PBConfig.uploadWifiOnly = wifiOnly
    }

    /**
     * Charging is never required: this always returns false, and setUploadChargeOnly ignores its
     * argument, so the value cannot be turned on.
     */
    override fun isUploadChargeOnly(): Boolean {
        return false
    }

    override fun setUploadChargeOnly(chargeOnly: Boolean) {
        // no op
    }

    override fun isUploadPhotoOnly(): Boolean {
        return PBConfig.uploadPhotoOnly
    }

    override fun setUploadPhotoOnly(photoOnly: Boolean) {
        PBConfig.uploadPhotoOnly = photoOnly
    }

    override fun getBackupSourceMode(): BackupSourceMode {
        // Stored as the mode's id, so a mode passed to setBackupSourceMode comes back here through
        // BackupSourceMode.fromId.
        return BackupSourceMode.fromId(PBConfig.backupSourceMode)
    }

    override fun setBackupSourceMode(backupSourceMode: BackupSourceMode) {
        PBConfig.backupSourceMode = backupSourceMode.id
    }

    override fun getAllExternalSourceSet(): HashSet<String> {
        // Each stored path goes through toCustomizePath and the results go into a new HashSet, so
        // paths that convert to the same string collapse to one entry.
        return PBConfig.allExternalSourceSet.map { toCustomizePath(it) }.toHashSet()
    }

    override fun setAllExternalSourceSet(list: HashSet<String>) {
        // Store the inverse form: each incoming path is converted with toMediaPath before saving.
        PBConfig.allExternalSourceSet = list.map { it.toMediaPath() }.toSet()
    }

    override fun getBackupFolderSetExternal(): HashSet<String> {
        return PBConfig.backupFolderSetExternal.map { toCustomizePath(it) }.toHashSet()
    }

    override fun setBackupFolderSetExternal(list: HashSet<String>) {
        PBConfig.backupFolderSetExternal = list.map { it.toMediaPath() }.toMutableSet()
    }

    override fun getBackupCustomFolderSetExternal(): HashSet<String> {
        return PBConfig.backupCustomFolderSetExternal.map { toCustomizePath(it) }.toHashSet()
    }

    override fun setBackupCustomFolderSetExternal(list: HashSet<String>) {
        PBConfig.backupCustomFolderSetExternal = list.map { it.toMediaPath() }.toMutableSet()
    }

    override fun isBackupCustomDCIMChecked(): Boolean {
        return PBConfig.backupCustomDCIMChecked
    }

    override fun setBackupCustomDCIMChecked(isChecked: Boolean) {
        PBConfig.backupCustomDCIMChecked = isChecked
    }

    override fun getLastBackupException(): String {
        return lastException
    }

    override fun setLastBackupException(exception: String) {
        lastException = exception
    }

    override fun clearLastBackupException() {
        lastException = ""
    }

    override fun setHasSkippedFiles(hasSkippedFiles: Boolean) {
        // no op
    }

    /**
     * Always false, and setHasSkippedFiles ignores its argument.
     */
    override fun hasSkippedFiles(): Boolean {
        return false
    }

    override fun getAutoRetryCount(): Int {
        // Fixed at one; setAutoRetryCount does not change it.
        return 1
    }

    override fun setAutoRetryCount(count: Int) {
        // no op
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        // Registered on PBConfig.pref itself; pass the same listener instance to unregister it.
        PBConfig.pref.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        PBConfig.pref.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
