package com.zalvono.DSfile.provider;

import androidx.core.content.FileProvider;

/**
 * The app's FileProvider (authority com.zalvono.dsfile.fileprovider, paths in res/xml/file_paths):
 * hands content URIs of the app's and the device's files to the apps that open or share them.
 */
public class ShareFileProvider extends FileProvider {
}
