// Stand-in for the maker's sylib util library: ExternalStorageUtilsV2, the list of mounted
// storage volumes (built-in storage and SD cards) with their root paths and display names, read
// from StorageManager.
package com.zalvono.sylib.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.zalvono.DSfile.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ExternalStorageUtilsV2 {
    private ExternalStorageUtilsV2() {
    }

    public static final class StorageInfo {
        private final String mStoragePath;
        private final String mDisplayName;
        private final boolean mRemovable;

        StorageInfo(String storagePath, String displayName, boolean removable) {
            mStoragePath = storagePath;
            mDisplayName = displayName;
            mRemovable = removable;
        }

        public String getStoragePath() {
            return mStoragePath;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public boolean isRemovable() {
            return mRemovable;
        }
    }

    /** Mounted volumes, the built-in one first. */
    public static List<StorageInfo> getExternalStorageInfoList(Context context) {
        List<StorageInfo> result = new ArrayList<>();
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            for (StorageVolume volume : sm.getStorageVolumes()) {
                File dir = volume.getDirectory();
                if (dir == null || !isMounted(volume.getState())) {
                    continue;
                }
                add(result, dir.getAbsolutePath(), volume.getDescription(context), volume.isRemovable(),
                        volume.isPrimary());
            }
        } else {
            File[] dirs = context.getExternalFilesDirs(null);
            for (File appDir : dirs) {
                if (appDir == null) {
                    continue;
                }
                String path = appDir.getAbsolutePath();
                int idx = path.indexOf("/Android/data/");
                if (idx <= 0) {
                    continue;
                }
                File root = new File(path.substring(0, idx));
                StorageVolume volume = sm == null ? null : sm.getStorageVolume(root);
                if (volume != null && !isMounted(volume.getState())) {
                    continue;
                }
                String name = volume != null ? volume.getDescription(context) : root.getName();
                boolean removable = volume != null ? volume.isRemovable()
                        : Environment.isExternalStorageRemovable(appDir);
                boolean primary = volume != null ? volume.isPrimary() : !removable;
                add(result, root.getAbsolutePath(), name, removable, primary);
            }
        }
        if (result.isEmpty()) {
            // The device reported no volume: the primary external storage is always there.
            result.add(new StorageInfo(Environment.getExternalStorageDirectory().getAbsolutePath(),
                    context.getString(R.string.sylib_storage_internal), false));
        }
        return result;
    }

    private static boolean isMounted(String state) {
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    private static void add(List<StorageInfo> list, String path, String name, boolean removable, boolean primary) {
        for (StorageInfo info : list) {
            if (info.getStoragePath().equals(path)) {
                return;
            }
        }
        StorageInfo info = new StorageInfo(path, name, removable);
        if (primary) {
            list.add(0, info);
        } else {
            list.add(info);
        }
    }
}
