package com.zalvono.syphotobackup.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider;
import com.zalvono.syphotobackup.item.MediaStoreSource;
import com.zalvono.syphotobackup.util.PBUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * The settings photo backup reads and writes. The app supplies them (see DefaultBackupSettings for
 * a SharedPreferences implementation). Folder paths are customized paths such as
 * "external_primary:/DCIM/Camera/", see MediaPathHelper.
 */
public abstract class BackupSettings {

    private static final String LOG_PREF_NAME = "SyPhotoBackupLogPref";
    private static final String KEY_LOG_FILE_PATH = "log_file_path";

    /**
     * Which folders are backed up: the DCIM folders, all media folders, or the folders the user
     * picked (plus the DCIM folders when isBackupCustomDCIMChecked). The ids are stored.
     */
    public enum BackupSourceMode {
        DCIM(1),
        ALL(2),
        CUSTOM(3);

        private final int id;

        BackupSourceMode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public boolean isCustom() {
            return this == CUSTOM;
        }

        /**
         * An unknown id gives DCIM.
         */
        public static BackupSourceMode fromId(int id) {
            for (BackupSourceMode mode : values()) {
                if (mode.id == id) {
                    return mode;
                }
            }
            return DCIM;
        }
    }

    public abstract boolean isBackupActivated();

    public abstract void setBackupActivated(boolean isActivate);

    public abstract boolean isUploadWifiOnly();

    public abstract void setUploadWifiOnly(boolean wifiOnly);

    public abstract boolean isUploadPhotoOnly();

    public abstract void setUploadPhotoOnly(boolean photoOnly);

    public abstract boolean isUploadChargeOnly();

    public abstract void setUploadChargeOnly(boolean chargeOnly);

    public abstract BackupSourceMode getBackupSourceMode();

    public abstract void setBackupSourceMode(BackupSourceMode backupSourceMode);

    /**
     * Every media folder seen so far, backed up or not. A folder missing here is new.
     */
    public abstract HashSet<String> getAllExternalSourceSet();

    public abstract void setAllExternalSourceSet(HashSet<String> list);

    /**
     * The folders that are backed up.
     */
    public abstract HashSet<String> getBackupFolderSetExternal();

    public abstract void setBackupFolderSetExternal(HashSet<String> list);

    /**
     * The folders the user picked in custom mode.
     */
    public abstract HashSet<String> getBackupCustomFolderSetExternal();

    public abstract void setBackupCustomFolderSetExternal(HashSet<String> list);

    public abstract boolean isBackupCustomDCIMChecked();

    public abstract void setBackupCustomDCIMChecked(boolean isChecked);

    /**
     * The text of the last upload exception, or "" when the last upload had none.
     */
    public abstract String getLastBackupException();

    public abstract void setLastBackupException(String exception);

    public abstract void clearLastBackupException();

    public abstract boolean hasSkippedFiles();

    public abstract void setHasSkippedFiles(boolean hasSkippedFiles);

    /**
     * How many automatic retries have run since the last reset, see PBServiceManager.
     */
    public abstract int getAutoRetryCount();

    public abstract void setAutoRetryCount(int count);

    /**
     * The listener hears changes of the stored settings, e.g. of "upload_wifi_only".
     */
    public abstract void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener);

    public abstract void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener);

    /**
     * The file the backup log is written to, or "" before one was made.
     */
    public String getLogFilePath(Context context) {
        return getLogPreferences(context).getString(KEY_LOG_FILE_PATH, "");
    }

    public void setLogFilePath(Context context, String path) {
        getLogPreferences(context).edit().putString(KEY_LOG_FILE_PATH, path).apply();
    }

    /**
     * The media folders of the source that getAllExternalSourceSet does not hold yet.
     */
    public Set<String> getUntrackedFolderSet(MediaStoreSource source) {
        Set<String> folders = new HashSet<>(PBUtils.listAllExternalFolders(SynoContextProvider.get(), source));
        folders.removeAll(getAllExternalSourceSet());
        return folders;
    }

    /**
     * Records new folders as seen and backs up those the source mode covers: DCIM folders unless
     * the mode is custom without DCIM, and every other folder only in ALL mode. Custom folders are
     * added by the user, e.g. through the new-folder notification.
     */
    public void updateBackupFolderSet(Set<String> untrackedFolderSet) {
        if (untrackedFolderSet.isEmpty()) {
            return;
        }
        BackupSourceMode mode = getBackupSourceMode();
        HashSet<String> backupFolders = getBackupFolderSetExternal();
        for (String folderPath : untrackedFolderSet) {
            if (PBUtils.isDCIMPath(folderPath)) {
                if (!mode.isCustom() || isBackupCustomDCIMChecked()) {
                    backupFolders.add(folderPath);
                }
            } else if (mode == BackupSourceMode.ALL) {
                backupFolders.add(folderPath);
            }
        }
        setBackupFolderSetExternal(backupFolders);

        HashSet<String> allFolders = getAllExternalSourceSet();
        allFolders.addAll(untrackedFolderSet);
        setAllExternalSourceSet(allFolders);
    }

    private SharedPreferences getLogPreferences(Context context) {
        return context.getSharedPreferences(LOG_PREF_NAME, Context.MODE_PRIVATE);
    }
}
