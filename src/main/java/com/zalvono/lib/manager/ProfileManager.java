package com.zalvono.lib.manager;

import java.io.File;

/**
 * The saved server profiles of the app's earlier versions, kept as files in the "profiles" folder
 * of the given directory. The login records are kept elsewhere now; clearFiles removes what is
 * left of the old files.
 */
public class ProfileManager {

    private static final String PROFILE_DIR = "profiles";

    private final File mProfileDir;

    public ProfileManager(File dir) {
        mProfileDir = new File(dir, PROFILE_DIR);
    }

    /**
     * Deletes the profile files and their folder.
     */
    public void clearFiles() {
        File[] files = mProfileDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        mProfileDir.delete();
    }
}
