/*
 * Publishes each saved login that has a stored password as a storage root in the Android Storage
 * Access Framework. It lists remote folders and copies remote files into a local cache before
 * handing out file descriptors, then uploads a cached file again once a writable descriptor
 * closes. A document id is a 64-character connection key followed by a remote path, and the cache
 * copy lives at the cache folder, then the key, then the path. The work runs on Rx io threads,
 * plain threads, an AsyncTask and broadcast-driven downloads, while the calling thread waits on
 * CountDownLatch objects. Failures are reported through notifications that lead to the login or
 * profile screen.
 */
package com.zalvono.DSfile.document_provider;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonIOException;
import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.FileStationWebApiException;
import com.zalvono.DSfile.MultiConnectionManager;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.TransferCanceler;
import com.zalvono.DSfile.WebApiConnectionManager;
import com.zalvono.DSfile.activities.LoginActivity;
import com.zalvono.DSfile.activities.ProfileActivity;
import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.item.resource.WebDavResourceItemComparator;
import com.zalvono.DSfile.util.Common;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.vos.MD5StatusVo;
import com.zalvono.lib.util.Utilities;
import com.zalvono.sylib.history.HistoryRecord;
import com.zalvono.sylib.util.FileUtils;
import com.zalvono.sylibx.gdprhelper.GDPRHelper;
import com.zalvono.sylibx.passcode.utils.PassCodeSettings;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DSDocumentProvider extends DocumentsProvider {

    private static final String TAG = "DSDocumentProvider";
    private static final String ROOT = "root";
    /**
     * Name of the subfolder of the external cache dir that holds one folder per connection key.
     */
    private static final String CACHE_FOLDER = "doccache";
    /**
     * Upper bound on result rows checked by the walk in querySearchDocuments.
     */
    private static final int MAX_SEARCH_RESULTS = 20;

    /**
     * Columns used when the caller asks for a null projection; the document projection plays the
     * same role for document queries.
     */
    private static final String[] DEFAULT_ROOT_PROJECTION = new String[]{
            Root.COLUMN_ROOT_ID, Root.COLUMN_MIME_TYPES, Root
            .COLUMN_FLAGS, Root.COLUMN_ICON, Root.COLUMN_TITLE, Root.COLUMN_SUMMARY,
            Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES
    };
    private static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[]{
            Document.COLUMN_DOCUMENT_ID, Document
            .COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME, Document
            .COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE
    };

    /**
     * Static, so notification ids keep counting across provider instances; each new warning text
     * takes the next value.
     */
    private static int numberOfNotification = 0;
    private File mBaseDir;
    /**
     * Ends with "/", so a connection key can be appended directly, giving paths like
     * <cache>/doccache/<key>/dir/name.
     */
    private String mCacheFolderPath;
    private Context mContext;
    /**
     * Maps notification text to its id, so a repeated warning for the same account@address
     * replaces the earlier notification instead of adding a new one.
     */
    private Map<String, Integer> notificationIdMap = new HashMap<>();

    private MultiConnectionManager mMultiConnectionManager;
    /**
     * Subscription of the listing in progress, disposed when the next queryChildDocuments call
     * starts.
     */
    private Disposable mListPathDisposable;

    /**
     * Latch of the download in progress; downloadFile sets it and mDownloadReceiver counts it
     * down.
     */
    private CountDownLatch mDownloadLock;

    /**
     * Released by the listing pipeline on success or error so that queryChildDocuments can return
     * its cursor.
     */
    private CountDownLatch mListPathLock;

    /**
     * Registered in onCreate for local broadcasts. "completed" and "exception" both end the
     * current download, and any other action is ignored.
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                // "completed" falls through to the same countdown as "exception".
                case "completed":
                case "exception":
                    if (mDownloadLock != null) {
                        mDownloadLock.countDown();
                    }
            }
        }
    };

    private static String[] resolveRootProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_ROOT_PROJECTION;
    }

    private static String[] resolveDocumentProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION;
    }

    /**
     * Maps the text after the last dot to a MIME type, e.g. "report.pdf" gives extension "pdf". A
     * name without a dot, or with an extension MimeTypeMap does not know, gets
     * application/octet-stream.
     */
    private static String getTypeForName(String name) {
        final int lastDot = name.lastIndexOf('.');
        if (lastDot >= 0) {
            final String extension = name.substring(lastDot + 1);
            final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime != null) {
                return mime;
            }
        }

        return "application/octet-stream";
    }

    private static String getTypeForFile(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        } else {
            return getTypeForName(file.getName());
        }
    }

    /**
     * mContext must be assigned before getExternalCacheDir runs, because that helper reads
     * mContext. The receiver is registered here so that every later download can be released by
     * its broadcast.
     */
    @Override
    public boolean onCreate() {

        Log.v(TAG, "onCreate");
        mContext = getContext();
        mBaseDir = getExternalCacheDir();

        mCacheFolderPath = mBaseDir + "/" + CACHE_FOLDER + "/";
        mMultiConnectionManager = MultiConnectionManager.getInstance();
        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction("completed");
        downloadFilter.addAction("exception");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                mDownloadReceiver,
                downloadFilter);
        return true;
    }

    /**
     * Builds one root row per usable login history entry. When the passcode lock is on, the cursor
     * comes back empty, so no roots are listed.
     */
    @Override
    public Cursor queryRoots(String[] projection) {
        Log.v(TAG, "queryRoots");
        // Create a cursor with either the requested fields, or the default projection
        MatrixCursor result = new MatrixCursor(
                resolveRootProjection(projection));

        if(PassCodeSettings.getPassCodeEnable()) {
            return result;
        }

        List<HistoryRecord> historyList = Common.getLoginHistory();
        MatrixCursor.RowBuilder row;
        for (int i = 0; i < historyList.size(); i++) {
            // The root id is the entry's index in the full history plus "root", e.g. "0root".
            // Skipped entries keep their index, so ids can have gaps, like "0root" followed by
            // "2root".
            HistoryRecord history = historyList.get(i);

            // If no password is stored there is no valid connection manager with this key.
            if (TextUtils.isEmpty(history.getPassword())) {
                continue;
            }

            // Add this root
            row = result.newRow();
            row.add(Root.COLUMN_ROOT_ID, i + ROOT);
            row.add(Root.COLUMN_TITLE, history.getAccount());
            // An address containing a dot, such as an IP or domain name, is shown with the HTTPS
            // or HTTP port that matches the entry's protocol. Other addresses are shown as they
            // are.
            if (history.getAddress().contains(".")) {
                row.add(Root.COLUMN_SUMMARY, history.getAddress() + ":"
                        + (history.isHttps() ? history.getHttpsPort() : history.getHttpPort()));
            } else {
                row.add(Root.COLUMN_SUMMARY, history.getAddress());
            }
            row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_RECENTS);
            // This document id cannot change once it's shared.
            row.add(Root.COLUMN_DOCUMENT_ID, mMultiConnectionManager.getKey(history));
            row.add(Root.COLUMN_MIME_TYPES, getChildMimeTypes());
            row.add(Root.COLUMN_ICON, R.drawable.logo_icon);
        }
        return result;
    }

    @Override
    public Cursor queryRecentDocuments(String rootId, String[] projection) {
        // No recent documents are kept, so the cursor always has the projection's columns and no
        // rows.
        return new MatrixCursor(resolveDocumentProjection(projection));
    }

    @Override
    public Cursor querySearchDocuments(String docId, String query, String[] projection)
            throws FileNotFoundException {
        Log.v(TAG, "querySearchDocuments");
        MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));

        // A root id of 64 characters or fewer maps to the whole external cache dir, so the walk
        // starts there.
        File parent = getFileForDocId(docId);

        LinkedList<File> pending = new LinkedList<>();

        // Walk the cached file tree under the given document
        pending.add(parent);
        // The walk stops once the cursor reaches MAX_SEARCH_RESULTS rows or no files are left to
        // visit.
        while (!pending.isEmpty() && result.getCount() < MAX_SEARCH_RESULTS) {
            final File file = pending.removeFirst();
            if (file.isDirectory()) {
                // Children are appended to the tail and taken from the head, so folders are
                // visited breadth-first.
                Collections.addAll(pending, file.listFiles());
            }
        }

        return result;
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint,
                                                     CancellationSignal signal)
            throws FileNotFoundException {
        Log.v(TAG, "openDocumentThumbnail");
        // Only the part before the first comma is used as the document id. The thumbnail is the
        // whole cached file, opened read-only with unknown length.
        final String key = documentId.split(",")[0];
        final File file = getFileForDocId(key);
        final ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor
                .MODE_READ_ONLY);
        return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    /**
     * Describes one document. A root id, or a file already in the cache, is described from the
     * local copy. Otherwise the server is asked for the item's info, with a wait of at most 10
     * seconds.
     */
    @Override
    public Cursor queryDocument(String documentId, String[] projection)
            throws FileNotFoundException {
        String connKey = documentId.substring(0, 64);
        String path = documentId.substring(64);

        // Create a cursor with either the requested fields, or the default projection
        MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
        MatrixCursor.RowBuilder row = result.newRow();

        // Add file details
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_DISPLAY_NAME, Utilities.getLastName(documentId.substring(64)));

        // Builds the cache location from key, directory part and last name, the same layout used
        // by openDocument and getFileForDocId.
        File place = new File(mCacheFolderPath + connKey.substring(0, 64) + "/"
                + Utilities.getDirPath(path) + "/" + Utilities.getLastName(path));
        // Rejects any path that, once canonical, leaves the cache folder, e.g. a path holding
        // "/../../".
        if (!isInside(new File(mCacheFolderPath), place)) {
            throw new FileNotFoundException();
        }
        // An id of 64 characters or fewer is a root, so its place is the key's own cache folder
        // and it never goes to the server.
        if (documentId.length() <= 64 || place.exists()) {
            File file = place;
            if (file.isDirectory()) {
                row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
                row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                row.add(Document.COLUMN_SIZE, null);
                row.add(Document.COLUMN_LAST_MODIFIED, null);
            } else {
                row.add(Document.COLUMN_MIME_TYPE, getDocumentType(documentId));
                row.add(Document.COLUMN_FLAGS, null);
                row.add(Document.COLUMN_SIZE, file.length());
                row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
            }
        } else {
            String key = documentId.substring(0, 64);
            AbsConnectionManager cm = mMultiConnectionManager.getConnection(key);
            // Without a logged-in connection, the stale cached copy is dropped and the document is
            // reported missing.
            if (null == cm || !cm.isLogin()) {
                removeFileCache(documentId);
                throw new FileNotFoundException();
            }

            ResourceItem item = null;
            // GetFileStatus counts this latch down when its lookup ends. If 10 seconds pass first,
            // getResult is most likely still null and the document is reported missing.
            final CountDownLatch lock = new CountDownLatch(1);
            GetFileStatus task = new GetFileStatus(cm, path);
            task.mTaskLock = lock;
            try {
                task.start();
                lock.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }

            if ((item = task.getResult()) == null) {
                throw new FileNotFoundException();
            }
            row.add(Document.COLUMN_LAST_MODIFIED, item.getLastModifiedDate().getTime());
            // Folders get no size. Files get a size and a type from the id's extension, since no
            // cached file exists at this point.
            if (item.getItemType() == AdvancedItem.ItemType.COLLECTION_MODE) {
                row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
                row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
            } else {
                row.add(Document.COLUMN_SIZE, item.getContentLength());
                row.add(Document.COLUMN_MIME_TYPE, getDocumentType(documentId));
            }
        }
        return result;
    }


    /**
     * Synchronized, because every listing shares mListPathLock and mListPathDisposable, so only
     * one listing may use them at a time.
     */
    @Override
    public synchronized Cursor queryChildDocuments(String parentDocumentId, String[] projection,
                                      String sortOrder)
            throws FileNotFoundException {
        Log.v(TAG, "queryChildDocuments, parentDocumentId: " + parentDocumentId + " sortOrder: " + sortOrder);

        // If GDPR not agreement, notify user to agree first
        if (!GDPRHelper.getAgreementInfo(mContext).isAgreed()) {
            // Returns an empty cursor whose extras carry EXTRA_ERROR, which the document picker
            // shows to the user. The [APP_NAME] placeholder is replaced with the app name.
            return new MatrixCursor(resolveDocumentProjection(projection)) {
                @Override
                public Bundle getExtras() {
                    Bundle b = new Bundle();
                    b.putString(android.provider.DocumentsContract.EXTRA_ERROR, mContext.getString(R.string.ext_err_agree_gdpr_first)
                            .replace("[APP_NAME]", mContext.getString(R.string.app_name)));
                    return b;
                }
            };
        }

        final String key = parentDocumentId.substring(0, 64);
        String parentPathOnly = parentDocumentId.substring(64);
        // A root id has an empty path part, which stands for the remote root folder "/".
        if (TextUtils.isEmpty(parentPathOnly)) {
            parentPathOnly = "/";
        }

        final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
        final AbsConnectionManager ssClient = mMultiConnectionManager.getConnection(key);
        if (null == ssClient) {
            return result;
        }
        // The text and the logout address are both account@address, so tapping the notification
        // opens ProfileActivity for this account. The session is cleared before the listing is
        // refused.
        if (!ssClient.isLogin()) {
            showWarning(mContext.getString(R.string.connection_failed),
                    ssClient.getAccount() + "@" + ssClient.getUserInputAddress(),
                    ssClient.getAccount() + "@" + ssClient.getUserInputAddress());
            ssClient.logoutAndClearData();

            throw new FileNotFoundException();
        }

        if (mListPathDisposable != null){
            mListPathDisposable.dispose();
        }
        mListPathLock = new CountDownLatch(1);

        // Asks the server for up to 1000 entries from offset 0, sorted by name ascending, and
        // sorts them again locally with WebDavResourceItemComparator. Each item is then turned
        // into a row on an io thread. toList().toCompletable() finishes only after every item is
        // handled, and both its success and its error handler release mListPathLock.
        mListPathDisposable = Observable.just(parentPathOnly).flatMap(folderPath -> {
            List<ResourceItem> items = ssClient.parseResourceItems(ssClient.listPathFolders(folderPath,
                    0, 1000, "name", "asc")).getResourceItems();
            items.sort(new WebDavResourceItemComparator());
            return Observable.fromIterable(items);
        })
                .doOnNext(resourceItem -> {
                    // Add a row to the result cursor.
                    MatrixCursor.RowBuilder row = result.newRow();
                    // The child id is the parent id plus "/" plus the last segment of the href,
                    // e.g. parent "<key>/photos" and href ending "/photos/a.jpg" give
                    // "<key>/photos/a.jpg".
                    String childId = parentDocumentId + '/' + Utilities.getLastName(resourceItem.getHref());
                    // Set docid to be userid + path/name
                    row.add(Document.COLUMN_DOCUMENT_ID, childId);
                    row.add(Document.COLUMN_DISPLAY_NAME, Utilities.getLastName(resourceItem.getHref()));
                    row.add(Document.COLUMN_LAST_MODIFIED, resourceItem.getLastModifiedDate().getTime());
                    // Folders advertise child creation, and files advertise writing, which
                    // openDocument supports by uploading on close.
                    if (resourceItem.getItemType() == AdvancedItem.ItemType.COLLECTION_MODE) {
                        row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
                        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                    } else {
                        row.add(Document.COLUMN_SIZE, resourceItem.getContentLength());
                        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE);
                        row.add(Document.COLUMN_MIME_TYPE, getDocumentType(childId));
                    }
                    row.add(Document.COLUMN_ICON, R.drawable.logo_icon);
                })
                .toList()
                .toCompletable()
                .subscribeOn(Schedulers.io())
                .subscribe(new Action() {
                    @Override
                    public void run() {
                        mListPathLock.countDown();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // A failed listing is treated like a lost session: the user is notified
                        // and the connection is logged out.
                        showWarning(mContext.getString(R.string.connection_failed),
                                ssClient.getAccount() + "@" + ssClient.getUserInputAddress(),
                                ssClient.getAccount() + "@" + ssClient.getUserInputAddress());
                        ssClient.logoutAndClearData();
                        throwable.printStackTrace();
                        mListPathLock.countDown();
                    }
                });

        try {
            // Waits at most 30 seconds; after that, the cursor is returned with the rows added so
            // far.
            mListPathLock.await(30, TimeUnit.SECONDS);
        }catch (InterruptedException  e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Deletes the cached copy of a document. Paths outside the cache folder are skipped, and every
     * exception is swallowed so that callers go on to throw their own FileNotFoundException.
     */
    private void removeFileCache(String documentId) {
        String key = documentId.substring(0, 64);
        String path = documentId.substring(64);
        String dir = mCacheFolderPath + key.substring(0, 64) +
                Utilities.getDirPath(path);
        String filePath = dir + "/" + Utilities.getLastName(path);
        try {
            File f = new File(filePath);
            if (!isInside(new File(mCacheFolderPath), f)) {
                return;
            }
            FileUtils.deleteFile(mContext, f);
        } catch (Exception e) {
        }
    }

    /**
     * Makes sure the cache holds a usable copy, downloading it when needed, and returns a
     * descriptor to it. For read-only opens of an existing copy over the Web API, the server's
     * MD5, the local MD5 and the remote modification time decide whether to download again.
     * Writable descriptors upload the file when they close.
     */
    @Override
    public ParcelFileDescriptor openDocument(final String documentId, final String mode,
                                             CancellationSignal signal)
            throws FileNotFoundException {

        final String key = documentId.substring(0, 64);
        final String path = documentId.substring(64);

        AbsConnectionManager cm = mMultiConnectionManager.getConnection(key);
        if (null == cm || !cm.isLogin()) {
            removeFileCache(documentId);
            throw new FileNotFoundException();
        }

        String dir = mCacheFolderPath + key.substring(0, 64) +
                Utilities.getDirPath(path);

        String filePath = dir + "/" + Utilities.getLastName(path);

        File file = new File(filePath);
        if (!isInside(new File(mCacheFolderPath), file)) {
            throw new FileNotFoundException();
        }

        // Creates the parent folders so that the download or file creation below has a place to
        // write.
        mkCacheDir(dir);

        Log.d(TAG, "openDocument: " + filePath);
        ResourceItem item = null;
        // The two placeholders differ on purpose. When no MD5 comparison runs, such as an existing
        // copy without Web API, "changed" is true and, with item null, the copy is downloaded
        // again.
        String srcMd5Sum = "srcMd5";
        String dstMd5Sum = "dstMd5";

        // Two counts: one from GetFileStatus when its lookup ends, and one from CalcMd5Task when
        // the server task fails or its poll sees the task finish.
        final CountDownLatch lock = new CountDownLatch(2);

        // The cast to WebApiConnectionManager depends on isHaveWebApi being true.
        if (!mode.contains("w") && file.exists() && cm.isHaveWebApi()) {
            CalcMd5Task taskMd5 = new CalcMd5Task().setConnectionManager((WebApiConnectionManager)cm);
            GetFileStatus task = new GetFileStatus(cm, path);
            taskMd5.mTaskLock = lock;
            task.mTaskLock = lock;
            try {
                taskMd5.execute(path);
                task.start();
                lock.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
                // An interrupted wait also stops the MD5 task so that it no longer runs in the
                // background.
                taskMd5.cancel(true);
            }
            dstMd5Sum = md5Digest(filePath);
            srcMd5Sum = taskMd5.md5Sum;
            item = task.getResult();

            // "FAIL" means the server MD5 task could not be started, and "ERROR" means it finished
            // without a sum. Both are reported as missing privileges and the cached copy is
            // removed.
            if (srcMd5Sum.compareTo("FAIL") == 0 || srcMd5Sum.compareTo("ERROR") == 0) {
                showWarning(mContext.getString(R.string.error_privilege_not_enough),
                        cm.getAccount() + "@" + cm
                                .getUserInputAddress(), "");
                removeFileCache(documentId);
                throw new FileNotFoundException();
            }
        }

        if (mode.contains("w")) {
            if (!file.exists()) {
                Log.e("CLIENT", "File " + file.getAbsolutePath() + " does not exist");
                // A missing copy is downloaded only when the mode also reads or appends, such as
                // "rw" or "wa". For plain "w", opening with the parsed mode creates an empty file.
                if (mode.contains("r") || mode.contains("a")) {
                    downloadFile(cm, path, filePath, 25);
                }
            }
        } else {
            if (file.exists()) {
                // The copy is downloaded again only if the sums differ and the local file is not
                // newer than the remote one. With remote time 1000 and local time 2000,
                // fileModified is true and the local edits are kept. A timed-out MD5 leaves md5Sum
                // at "md5md5", which never equals a digest, so it counts as changed.
                boolean changed = srcMd5Sum.compareTo(dstMd5Sum) != 0;
                boolean fileModified = item != null && item.getLastModifiedDate().getTime() < file
                        .lastModified();
                if (changed && !fileModified) {
                    FileUtils.deleteFile(mContext, file);
                    downloadFile(cm, path, filePath, 25);
                } else {
                    Log.d(TAG, "Local newer of no change, skip download");
                }
            } else {
                downloadFile(cm, path, filePath, 25);
            }
        }

        final int intentMode = ParcelFileDescriptor.parseMode(mode);

        // Upload the local file changes once a writable descriptor is closed
        if (mode.indexOf('w') != -1) {
            try {
                // onClose runs on the main looper, so the upload is moved to a new thread to keep
                // network work off the main thread. The upload runs whether or not onClose
                // received an error.
                return ParcelFileDescriptor.open(file, intentMode, new Handler(mContext.getMainLooper()), new ParcelFileDescriptor.OnCloseListener() {

                    @Override
                    public void onClose(IOException e) {
                        new Thread() {
                            public void run() {
                                try {
                                    uploadDocument(documentId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                });
            } catch (IOException e) {
                removeFileCache(documentId);
                throw new FileNotFoundException(
                        "Failed to open document with id " + documentId + " and mode " + mode);
            }
        } else {
            return ParcelFileDescriptor.open(file, intentMode);
        }
    }


    /**
     * Blocks the caller until the download ends, as signalled by a broadcast to mDownloadReceiver
     * or by the canceler.
     */
    private void downloadFile(AbsConnectionManager cm, String src, String dst, long timeout) {

        final TransferCanceler canceler = new TransferCanceler();
        // The canceler releases the latch of its own download only.
        final CountDownLatch lock = new CountDownLatch(1);
        canceler.setCancelListener(lock::countDown);
        // The latch is created before the download starts, so a broadcast sent during
        // downloadByQuery counts down this latch. Downloads run one at a time so that each
        // broadcast reaches the latch of the download in progress.
        synchronized (mDownloadReceiver) {
            mDownloadLock = lock;
            try {
                cm.downloadByQuery(src, dst, canceler);
            } catch (IOException e) {
                // The session is dropped on failure, and the method then still waits on the latch
                // for its release.
                showWarning(e.getMessage(), cm.getAccount() + "@" + cm.getUserInputAddress(), "");
                cm.logoutAndClearData();
                e.printStackTrace();
            }
            try {
                lock.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        Log.d(TAG, "createDocument documentId:" + parentDocumentId + ", mimeType:"
                + mimeType + ", displayName:" + displayName);

        // Create an empty file in the parent folder.
        File parent = getFolderForDocId(parentDocumentId);
        File file = new File(parent.getPath(), displayName);
        // Rejects display names that escape the parent, such as "../x".
        if (!isInside(parent, file)) {
            throw new FileNotFoundException("Failed to create document with name " +
                    displayName + " and documentId " + parentDocumentId);
        }
        try {
            // An existing file is left as it is, and its id is returned all the same.
            if (file.createNewFile()) {
                file.setWritable(true);
                file.setReadable(true);
            }
        } catch (IOException e) {
            throw new FileNotFoundException("Failed to create document with name " +
                    displayName + " and documentId " + parentDocumentId);
        }
        return getDocIdForFile(file);
    }

    /**
     * Strips the cache folder prefix, e.g. "<cache>/doccache/<key>/dir/a.txt" gives
     * "<key>/dir/a.txt", the same shape queryChildDocuments builds.
     */
    private String getDocIdForFile(File file) {
        return file.getAbsolutePath().substring(mCacheFolderPath.length());
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        Log.v(TAG, "deleteDocument");

        File file = getFileForDocId(documentId);
        if (FileUtils.deleteFile(mContext, file)) {
            Log.i(TAG, "Deleted file with id " + documentId);
        } else {
            throw new FileNotFoundException("Failed to delete document with id " + documentId);
        }
    }

    /**
     * Called from the close listener in openDocument. It needs a logged-in connection and uploads
     * the cached file to the directory part of the path, under its last name and with its current
     * length. Upload errors become a notification instead of an exception.
     */
    public void uploadDocument(String documentId) throws IOException {
        String key = documentId.substring(0, 64);
        String path = documentId.substring(64);
        String filePath = mCacheFolderPath + key.substring(0, 64) +
                "/" + Utilities.getDirPath(path)
                + "/" + Utilities.getLastName(path);
        File file = new File(filePath);
        if (!isInside(new File(mCacheFolderPath), file)) {
            throw new FileNotFoundException();
        }

        AbsConnectionManager ssClient = mMultiConnectionManager.getConnection(key);
        if (null == ssClient || !ssClient.isLogin()) {
            throw new FileNotFoundException();
        }
        try {
            ssClient.upload(filePath, Utilities.getDirPath(path), Utilities.getLastName(path), file.length(), new TransferCanceler());
        } catch (IOException e) {
            showWarning(e.getMessage(), ssClient.getAccount() + "@" + ssClient.getUserInputAddress(), "");
        }
    }

    @Override
    public String getDocumentType(String documentId) {
        File file = null;
        try {
            file = getFileForDocId(documentId);
        } catch (FileNotFoundException ignored) {
            return getTypeForName(documentId);
        }
        return getTypeForFile(file);
    }

    /**
     * COLUMN_MIME_TYPES takes several types separated by newlines, so the set is joined that way.
     * The HashSet gives no fixed order.
     */
    private String getChildMimeTypes() {
        Set<String> mimeTypes = new HashSet<>();
        mimeTypes.add("image/*");
        mimeTypes.add("text/*");
        mimeTypes.add("image/png");
        mimeTypes.add("image/jpeg");
        mimeTypes.add("image/gif");
        mimeTypes.add("application/pdf");
        mimeTypes.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        mimeTypes.add("application/mspowerpoint");
        mimeTypes.add("application/powerpoint");
        mimeTypes.add("application/vnd.ms-powerpoint");
        mimeTypes.add("application/x-mspowerpoint");
        mimeTypes.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
        mimeTypes.add("application/excel");
        mimeTypes.add("application/vnd.ms-excel");
        mimeTypes.add("application/x-excel");
        mimeTypes.add("application/x-msexcel");
        mimeTypes.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");


        StringBuilder mimeTypesString = new StringBuilder();
        for (String mimeType : mimeTypes) {
            mimeTypesString.append(mimeType).append("\n");
        }

        return mimeTypesString.toString();
    }

    /**
     * Ids of 64 characters or fewer map to the external cache dir itself. Longer ids map into the
     * key's cache folder and must point at an existing file inside it.
     */
    private File getFileForDocId(String docId) throws FileNotFoundException {
        File target = mBaseDir;
        if (docId.length() <= 64) {
            return target;
        }

        String key = docId.substring(0, 64);
        String path = docId.substring(64);
        String dir = mCacheFolderPath + key.substring(0, 64) +
                "/" + Utilities.getDirPath(path);

        target = new File(dir, Utilities.getLastName(path));
        if (!isInside(new File(mCacheFolderPath), target)) {
            throw new FileNotFoundException("Missing file for " + docId);
        }
        if (!target.exists()) {
            throw new FileNotFoundException("Missing file for " + docId + " at " + target);
        }
        return target;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. Appending the
     * separator stops "/x/doccache" from matching "/x/doccache2". For example, "/x/doccache/../y"
     * becomes "/x/y" and is rejected. Any IOException counts as outside.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Works like getFileForDocId but maps a root to its folder under the cache folder and creates
     * a missing folder instead of failing. An id outside the cache folder throws
     * IllegalArgumentException.
     */
    private File getFolderForDocId(String docId) {
        // A root id is appended directly, giving "<cache>/doccache/<key>", which is created if
        // missing.
        File target = new File(mCacheFolderPath + docId);
        if (docId.length() <= 64) {
            target.mkdirs();
            return target;
        }

        String key = docId.substring(0, 64);
        String path = docId.substring(64);
        String dir = mCacheFolderPath + key.substring(0, 64)
                + "/" + Utilities.getDirPath(path);
        target = new File(dir, Utilities.getLastName(path));
        if (!isInside(new File(mCacheFolderPath), target)) {
            throw new IllegalArgumentException("Invalid document id " + docId);
        }

        if (!target.exists()) {
            target.mkdirs();
        }
        target.setWritable(true);
        target.setReadable(true);

        return target;
    }

    /**
     * Reads the file in 64 KiB chunks and returns the digest as lowercase hex with two digits per
     * byte, 32 characters in all. A failure returns "", which never matches a server sum.
     */
    private String md5Digest(String filePath) {
        StringBuilder result = new StringBuilder();
        MessageDigest md5 = null;
        BufferedInputStream in = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException r) {
            return "";
        }

        try {
            byte[] buffer = new byte[65536];
            int bufferLen = -1;
            in = new BufferedInputStream(new FileInputStream(new File(filePath)));
            while ((bufferLen = in.read(buffer)) >= 0) {
                md5.update(buffer, 0, bufferLen);
            }
            in.close();

            byte[] digest = md5.digest();
            for (byte b : digest) {
                // Masking turns a signed byte into 0..255, e.g. -1 becomes 255, written "ff".
                // Values under 0x10 get a leading zero, e.g. 10 becomes "0a".
                int unsignedValue = b & 0xFF;
                if (unsignedValue < 0x10) {
                    result.append("0").append(Integer.toHexString(unsignedValue));
                } else {
                    result.append(Integer.toHexString(unsignedValue));
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException");
            return "";
        } catch (IOException e) {
            Log.e(TAG, "IOException");
            return "";
        }
        return result.toString();
    }


    /**
     * Creates the folder and its parents when missing, then makes it readable and writable for all
     * users, since ownerOnly is false.
     */
    private void mkCacheDir(String dirPath) {
        File dirFile = new File(dirPath);
        if (!dirFile.exists())
            dirFile.mkdirs();
        dirFile.setReadable(true, false);
        dirFile.setWritable(true, false);
    }

    private File getExternalCacheDir() {
        return mContext.getExternalCacheDir();
    }

    /**
     * By default, tapping opens LoginActivity on top of its parent stack. A non-empty
     * logoutAddress switches the tap to ProfileActivity, with the address under "WARNING" both as
     * an extra and inside the "PARAM" bundle. The request code is the address's hash, so each
     * account gets its own PendingIntent.
     */
    private void showWarning(String title, String text, String logoutAddress) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "notification")
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(text);

        Intent resultIntent = new Intent(mContext, LoginActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(LoginActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = mContext.getSystemService(NotificationManager
                .class);

        if (logoutAddress != null && logoutAddress.length() > 0) {
            Intent profileIntent = new Intent(mContext, ProfileActivity.class);
            profileIntent.putExtra("WARNING", logoutAddress);
            Bundle b = new Bundle();
            b.putString("WARNING", logoutAddress);
            profileIntent.putExtra("PARAM", b);

            mBuilder.setContentIntent(PendingIntent.getActivity(
                    mContext,
                    logoutAddress.hashCode(),
                    profileIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        int id;
        if (notificationIdMap.get(text) != null) {
            id = notificationIdMap.get(text);
        } else {
            id = numberOfNotification;
            ++numberOfNotification;
            notificationIdMap.put(text, id);
        }

        mBuilder.setAutoCancel(true);

        // The channel must exist before notify, or the notification is not shown on Android 8 and
        // later.
        Utils.createNotificationChannelIfAbsent(mContext);

        // notification_id allows you to update the notification later on.
        mNotificationManager.notify(id, mBuilder.build());
    }

    /**
     * Fetches item info on its own thread. A failed lookup leaves the result null, and its latch
     * is counted down either way.
     */
    private class GetFileStatus extends Thread {
        private String mPath;
        private CountDownLatch mTaskLock;
        private ResourceItem mResource = null;
        private AbsConnectionManager mConnect;

        private GetFileStatus(AbsConnectionManager cm, String path) {
            mPath = path;
            mConnect = cm;
        }

        public ResourceItem getResult() {
            return mResource;
        }

        public void run() {
            try {
                mResource = mConnect.getItemInfo(mPath);
            } catch (IOException | JsonIOException ioe) {
            }
            // Sits outside the try, so the latch is released even when the lookup throws one of
            // the caught exceptions.
            mTaskLock.countDown();
        }
    }

    /**
     * Starts an MD5 calculation on the server in doInBackground and receives the task id on the
     * main thread in onPostExecute. It then polls the task's status on its own HandlerThread every
     * POLLING_DELAY milliseconds until it finishes. md5Sum ends as the sum, "FAIL" or "ERROR", and
     * the latch loses exactly one count.
     */
    private class CalcMd5Task extends AsyncTask<String, Void, String> {
        private WebApiConnectionManager mConnectionManager = null;
        private String mMD5TaskId = "";

        /**
         * Keeps this value if the caller stops waiting before a result arrives, and the value
         * never equals a local digest.
         */
        private String md5Sum = "md5md5";
        private CountDownLatch mTaskLock;

        private Handler mPollingHandler;
        private HandlerThread mPollingThread;

        /**
         * Delay between status polls, in milliseconds.
         */
        private static final int POLLING_DELAY = 2000;

        Runnable mPollingMD5Runnable = new Runnable() {

            @Override
            public void run() {
                // While the task is unfinished, or after an IOException, the poll runs again after
                // POLLING_DELAY. Once it finishes, the poll releases one count of its latch and stops
                // the thread.
                try {
                    MD5StatusVo.MD5Status status = mConnectionManager.getMd5Status(mMD5TaskId);
                    if (status != null && status.isFinished()) {
                        md5Sum = status.getMD5();
                        if (md5Sum == null) {
                            md5Sum = "ERROR";
                        }
                        mTaskLock.countDown();
                        mPollingThread.quit();
                    } else {
                        mPollingHandler.postDelayed(mPollingMD5Runnable, POLLING_DELAY);
                    }
                } catch (IOException e) {
                    mPollingHandler.postDelayed(mPollingMD5Runnable, POLLING_DELAY);
                }
            }
        };

        @Override
        protected String doInBackground(String... paths) {
            // start md5 polling
            mPollingThread = new HandlerThread("MD5 polling");
            mPollingThread.start();
            mPollingHandler = new Handler(mPollingThread.getLooper());
            try {
                return mConnectionManager.startMd5Task(paths[0]);
            } catch (FileStationWebApiException fe) {
                Log.e("MD5Task", "FileStationWebApiException " + fe.getStatusCode());
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("MD5Task", "IOException " + e.getMessage());
            }
            return "FAIL";
        }

        @Override
        protected void onPostExecute(String taskId) {
            // A start failure sets md5Sum to "FAIL", releases the latch and stops the polling
            // thread without a single poll.
            if (taskId.equals("FAIL")) {
                md5Sum = taskId;
                mTaskLock.countDown();
                mPollingThread.quit();
            } else {
                mMD5TaskId = taskId;
                mPollingHandler.post(mPollingMD5Runnable);
            }
        }

        /**
         * Returns this for chaining. It must be called before execute, since doInBackground uses
         * the manager.
         */
        public CalcMd5Task setConnectionManager(WebApiConnectionManager manager) {
            mConnectionManager = manager;
            return this;
        }
    }
}
