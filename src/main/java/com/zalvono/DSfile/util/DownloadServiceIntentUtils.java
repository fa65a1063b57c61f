/*
 * Builds intents that send commands to DownloadForegroundService and starts the service with each
 * one. Every request carries an "action" string extra that names the command, plus any data that
 * command needs. Add, resume and delete requests all derive the same unique URL from base URL,
 * file path and file key. A task added with one such trio therefore yields the same URL again only
 * when resume or delete is passed that identical trio. Nothing is stored here: each command goes
 * out as its own start request.
 */
package com.zalvono.DSfile.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvono.lib.downloadmanager.models.DownloadData;
import com.zalvono.lib.downloadmanager.models.WebDavDownloadData;
import com.zalvono.lib.downloadmanager.services.DownloadForegroundService;

public class DownloadServiceIntentUtils {
    private static final String LOG_TAG = DownloadServiceIntentUtils.class.getSimpleName();
    private static final String UNIQUE_URL_PREF = "&filePath=";

    /**
     * Puts the path and key into a query parameter so that tasks sharing a base URL get distinct
     * URLs. Example: baseUrl "B", path "/a/b.txt" and fileKey "k1" give name "/a/b.txt.k1".
     * Uri.encode escapes "/" but not ".", so the result is "B&filePath=%2Fa%2Fb.txt.k1".
     */
    private static String getUniqueURL(String baseUrl, String path, String fileKey) {
        String name = path + '.' + fileKey;
        String uniqueURL = baseUrl + UNIQUE_URL_PREF + Uri.encode(name);
        return uniqueURL;
    }

    private static void startService(Context context, Intent intent) {
        // From Android 8.0, startForegroundService is used because background apps are restricted
        // from plain startService there; the platform then expects the started service to enter
        // the foreground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    /**
     * The argument order here is fileKey, baseUrl, filePath, while resumeTask and deleteTask take
     * baseUrl, filePath, fileKey; swapping values produces a different unique URL.
     */
    public static void addTask(Context context, String fileKey, String baseUrl,
                               String filePath) {

        String uniqueURL = getUniqueURL(baseUrl, filePath, fileKey);
        DownloadData downloadData = new DownloadData(fileKey, uniqueURL, filePath);
        Intent serviceIntent = new Intent(context, DownloadForegroundService.class);

        Bundle extras = new Bundle();
        extras.putString("action", "add_task");
        extras.putParcelable("downloadData", downloadData);
        serviceIntent.putExtras(extras);
        startService(context, serviceIntent);
    }

    public static void addWebDavTask(Context context, String fileKey, String baseUrl,
                                     String filePath, String headerEtag, String headerAuth) {
        String uniqueURL = getUniqueURL(baseUrl, filePath, fileKey);
        // Same flow as addTask, but the payload also carries an ETag and an authorization header
        // value and is sent under its own action string, add_webdav_task.
        WebDavDownloadData webDavDownloadData = new WebDavDownloadData(fileKey, uniqueURL, filePath);
        webDavDownloadData.setHeaderETag(headerEtag);
        webDavDownloadData.setHeaderAuth(headerAuth);
        Intent serviceIntent = new Intent(context, DownloadForegroundService.class);

        Bundle extras = new Bundle();
        extras.putString("action",
                "add_webdav_task");
        extras.putParcelable("downloadData", webDavDownloadData);

        serviceIntent.putExtras(extras);
        startService(context, serviceIntent);
    }

    public static void pauseAllTasks(Context context) {

        Intent serviceIntent = new Intent(context, DownloadForegroundService.class);

        Bundle extras = new Bundle();
        extras.putString("action",
                "pause_all_tasks");
        serviceIntent.putExtras(extras);
        startService(context, serviceIntent);
    }

    public static void resumeTask(Context context, String baseUrl, String filePath,
                                      String fileKey) {
        String uniqueURL = getUniqueURL(baseUrl, filePath, fileKey);

        Intent serviceIntent = new Intent(context, DownloadForegroundService.class);

        Bundle extras = new Bundle();
        extras.putString("action",
                "resume_task");
        // Only the derived URL is sent to identify the task, so it equals the add-time URL only
        // when the same base URL, path and key are passed.
        extras.putString("downloadUrl", uniqueURL);

        serviceIntent.putExtras(extras);
        startService(context, serviceIntent);
    }

    public static void deleteTask(Context context, String baseUrl, String filePath,
                                      String fileKey) {
        String uniqueURL = getUniqueURL(baseUrl, filePath, fileKey);

        Intent serviceIntent = new Intent(context, DownloadForegroundService.class);

        Bundle extras = new Bundle();
        extras.putString("action",
                "delete_task");
        extras.putString("downloadUrl", uniqueURL);
        serviceIntent.putExtras(extras);
        startService(context, serviceIntent);
    }

    public static void deleteAllTask(Context context) {
        Intent serviceIntent = new Intent(context, DownloadForegroundService.class);

        Bundle extras = new Bundle();
        extras.putString("action",
                "delete_all_tasks");
        serviceIntent.putExtras(extras);
        startService(context, serviceIntent);
    }

    public static void setCookie(Context context, String host, String sessionId) {
        // TextUtils.isEmpty is true for both null and "", so no intent is sent without a session
        // ID; host is passed through unchecked, and the cookie goes out as "id=" followed by the
        // ID.
        if (!TextUtils.isEmpty(sessionId)) {
            Intent serviceIntent = new Intent(context, DownloadForegroundService.class);

            Bundle extras = new Bundle();
            extras.putString("action",
                    "set_cookie");
            extras.putString("host", host);
            extras.putString("cookie", "id=" + sessionId);
            serviceIntent.putExtras(extras);
            startService(context, serviceIntent);
        }
    }

    public static void setThreadPoolSize(Context context, int threadPoolSize) {
        Intent serviceIntent = new Intent(context, DownloadForegroundService.class);

        Bundle extras = new Bundle();
        extras.putString("action",
                "thread_pool_size");
        extras.putInt("threadPoolSize",
                threadPoolSize);
        serviceIntent.putExtras(extras);
        startService(context, serviceIntent);
    }
}
