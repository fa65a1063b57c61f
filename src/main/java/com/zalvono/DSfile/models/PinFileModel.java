/*
 * Keeps an in-memory, sorted list of pinned files loaded from the local database, and tells
 * registered listeners when pin states change. startLoadFiles runs a background task that fills
 * the list only when it is empty and can then call checkPinFiles. That method marks items
 * NOT_CONNECTED when the user is logged out, offline or on another server, and starts one
 * GetItemInfoTask for each item that needs syncing. Each task fetches the server's metadata off
 * the main thread, then maps the error code or the compared modification dates to a pin status,
 * queues a Pin command when the server copy is newer, and notifies listeners.
 */
package com.zalvono.DSfile.models;

import android.content.Context;
import android.os.AsyncTask;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.BackgroundTaskService;
import com.zalvono.DSfile.FileStationWebApiException;
import com.zalvono.DSfile.command.Pin;
import com.zalvono.DSfile.item.local.PinFileItem;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.provider.DSFileDatabaseUtils;
import com.zalvono.DSfile.util.KtUtils;
import com.zalvono.DSfile.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PinFileModel {
    private final static String LOG_TAG = PinFileModel.class.getSimpleName();
    /**
     * Listeners called by sendPinFileChanged; as a set it ignores duplicate registrations, and
     * every access locks on the set itself.
     */
    private Set<PinFileModelListener> listenerSet = new HashSet<PinFileModelListener>();

    PinFileModel() {
    }

    public void addListener(PinFileModelListener listener) {
        synchronized (listenerSet) {
            listenerSet.add(listener);
        }
    }

    public void removeListener(PinFileModelListener listener) {
        synchronized (listenerSet) {
            listenerSet.remove(listener);
        }
    }

    public boolean hasListener(PinFileModelListener listener) {
        synchronized (listenerSet) {
            return listenerSet.contains(listener);
        }
    }

    private static PinFileModel mInstance = null;
    private List<PinFileItem> mList = new ArrayList<PinFileItem>();

    /**
     * Returns the shared model, creating it on the first call.
     */
    public static PinFileModel getInstance() {
        if (mInstance == null) {
            mInstance = new PinFileModel();
        }
        return mInstance;
        
    }

    /**
     * Hands out the live list the model mutates, not a copy, so callers see later changes and the
     * lock is released on return.
     */
    public List<PinFileItem> getList() {
        synchronized (mList) {
            return mList;
        }
    }

    /**
     * Replaces the list reference; later loads, adds and removals act on the list passed in.
     */
    public void setList(List<PinFileItem> list) {
        synchronized (mList) {
            mList = list;
        }
    }

    /**
     * Orders by PinFileItem's own comparison; a null or empty list is left alone.
     */
    public void sort(){
        if (mList != null && mList.size() > 0) {
            Collections.sort(mList);
        }
    }
    /**
     * Refills the existing list in place from the database; any failure leaves it empty, and it is
     * sorted either way without notifying listeners.
     */
    public void loadPinFiles(Context context) {
        synchronized (mList) {
            try {
                List<PinFileItem> loaded = DSFileDatabaseUtils.getPinFileList(context);
                mList.clear();
                mList.addAll(loaded);
            } catch (Exception e) {
                e.printStackTrace();
                mList.clear();
            }
            sort();
        }
    }
    
    /**
     * When an entry matching by MyEquals exists, it is updated in place: its last-modified time is
     * taken from the new item's last-update time and its length from the local file on disk, which
     * File.length reports as 0 if the file is missing; otherwise the item is appended. Then the
     * list is re-sorted and listeners are notified while the lock is still held.
     */
    public void addPinFile(PinFileItem item) {
        synchronized (mList) {
            PinFileItem pfi = MyContains(item);
            if(pfi != null){
                pfi.setLastUpdate(item.getLastUpdate());
                pfi.setPinStatus(item.getPinStatus());
                pfi.setLastModified(item.getLastUpdate());
                File file = new File(item.getLocalPath());
                pfi.setContentLength(file.length());
                
            }else{
                mList.add(item);
            }
            sort();
            sendPinFileChanged();
        }
    }
    
    /**
     * Removes the first entry matching by MyEquals; with no match, remove(null) leaves the list
     * unchanged. It returns true in every case and does not notify listeners.
     */
    public boolean removePinFile(PinFileItem item, Context context) {
        boolean result = true;
        synchronized (mList) {
            PinFileItem  pfi = MyContains(item);
            mList.remove(pfi);
        }
        return result;
    }
    
    /**
     * Linear search that returns the first entry matching by MyEquals, or null; it takes no lock
     * itself, so callers that modify the list hold it.
     */
    public PinFileItem MyContains(PinFileItem item){
        for (PinFileItem pfi : mList) {
            if(pfi.MyEquals(item)){
                return pfi;
            }
        }
        return null;
    }
    
    /**
     * Returns false for a null host or path, and true when no entry has the same server and server
     * path.
     */
    public boolean needUpdate(String host, String path, Date modifyTime){
        boolean bUpdate = true;
        if(host == null || path == null){
            return false;
        }
        // No update is needed when a pinned copy of this file is already up to date
        for (PinFileItem pfi : mList) {
            if(host.equals(pfi.getServer()) && path.equals(pfi.getServerPath())){
                // Date.compareTo gives -1 only when the pinned date is earlier; e.g. pinned 10:05
                // against server 10:00 gives 1, so no update is needed.
                if(pfi.getLastModifiedDate().compareTo(modifyTime) != -1){
                    bUpdate = false;
                    break;
                }
            }
        }
        return bUpdate;
    }
    
    public void clearModel() {
        synchronized (mList) {
            mList.clear();
        }
    }

    /**
     * Starts the load and optional check on an AsyncTask.
     */
    public void startLoadFiles(Context context, boolean checkPinFiles) {
        LoadFilesTask loadFilesTask = new LoadFilesTask(context, checkPinFiles);
        loadFilesTask.execute();
    }
    
    private class LoadFilesTask extends AsyncTask<Void, Void, Void> {

        private Context mContext;
        private boolean bCheckFiles;

        LoadFilesTask(Context context, boolean checkPinFiles) {
            this.mContext = context;
            this.bCheckFiles = checkPinFiles;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A list that already has entries is not reloaded from the database.
            if (mList == null || mList.size() <= 0) {
                loadPinFiles(mContext);
            }
            if(bCheckFiles){
                checkPinFiles(mContext);
            }
            return null;
        }
    }
    
    /**
     * Runs three passes under the list lock. When logged out or offline, every item becomes
     * NOT_CONNECTED and no server query is made. Otherwise items on a different server are marked
     * NOT_CONNECTED, and each item whose needSync is true gets its own info task.
     */
    public void checkPinFiles(Context context) {
        synchronized (mList) {
            if (!AbsConnectionManager.getInstance().isLogin() || !KtUtils.isConnected(context)) {
                for (PinFileItem pfi : mList) {
                    pfi.setPinStatus(PinFileItem.PinStatus.NOT_CONNECTED);
                }
                return;
            }
            for (PinFileItem pfi : mList) {
                if(!Utils.isConnectedSameServer(pfi)){
                    pfi.setPinStatus(PinFileItem.PinStatus.NOT_CONNECTED);
                }
            }
            for (PinFileItem pfi : mList) {
                if(pfi.needSync()){
                    getItem(pfi);
                }
            }
        }
    }

    public void getItem(PinFileItem item) {
        GetItemInfoTask task = new GetItemInfoTask(item);
        task.execute();
    }

    private class GetItemInfoTask extends AsyncTask<Void, Void, ResourceItem> {

        /**
         * 0 means no error; doInBackground stores the web API code or ERROR_CODE_CONNECT_EXCEPTION
         * here for onPostExecute to read.
         */
        private int mErrorCode = 0;
        private PinFileItem mPinFileItem;

        GetItemInfoTask(PinFileItem item) {
            this.mPinFileItem = item;
        }

        @Override
        protected ResourceItem doInBackground(Void... params) {
            ResourceItem resourceItem = null;
            try {
                resourceItem = AbsConnectionManager.getInstance().getItemInfo(mPinFileItem.getServerPath());
            } catch (IOException e) {
                if (e instanceof FileStationWebApiException) {
                    mErrorCode = ((FileStationWebApiException) e).getErrorCode();
                } else if (e instanceof ConnectException) {
                    mErrorCode = ERROR_CODE_CONNECT_EXCEPTION;
                } else {
                    // Other IOExceptions leave the code at 0 and the result null, which
                    // onPostExecute turns into SOURCE_LOST.
                    e.printStackTrace();
                }
            }
            return resourceItem;
        }

        @Override
        protected void onPostExecute(ResourceItem item) {
            // Error codes are checked before the result. A web API error other than 407 or 408
            // also leaves the item null, so it ends as SOURCE_LOST.
            if (mErrorCode == 407) {
                mPinFileItem.setPinStatus(PinFileItem.PinStatus.NO_PERMISSION);
            } else if (mErrorCode == 408) {
                mPinFileItem.setPinStatus(PinFileItem.PinStatus.SOURCE_LOST);
            } else if (mErrorCode == ERROR_CODE_CONNECT_EXCEPTION) {
                mPinFileItem.setPinStatus(PinFileItem.PinStatus.NOT_CONNECTED);
            }else if (item != null) {
                // Only a server copy strictly newer than the pinned one triggers a download; equal
                // or older dates give ALREADY_SYNC.
                if(mPinFileItem.getLastModifiedDate().compareTo(item.getLastModifiedDate()) == -1){
                    mPinFileItem.setPinStatus(PinFileItem.PinStatus.NEED_SYNC);
                    String saveUrl = Utils.getPinFolder();
                    // The item's folder is named by the hash code of server plus server path;
                    // mkdir creates only that last level under the pin folder.
                    int hashCode = (mPinFileItem.getServer() + mPinFileItem.getServerPath()).hashCode();
                    File file = new File(saveUrl + File.separator + hashCode);
                    if(!file.exists()) {
                        file.mkdir();
                    }
                    // The command carries the server's length and its modification time in
                    // milliseconds.
                    Pin pin = new Pin(mPinFileItem.getServerPath(), mPinFileItem.getLocalPath(), item.getContentLength(),mPinFileItem.getServer(),item.getLastModifiedDate().getTime());
                    // Without a running BackgroundTaskService, the status stays NEED_SYNC but
                    // nothing is queued.
                    if(BackgroundTaskService.getInstance() != null){
                        BackgroundTaskService.getInstance().addCommand(pin);
                        try {
                            BackgroundTaskService.getInstance().exec();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    mPinFileItem.setPinStatus(PinFileItem.PinStatus.ALREADY_SYNC);
                }
            } else if (item == null) {
                mPinFileItem.setPinStatus(PinFileItem.PinStatus.SOURCE_LOST);
            }
            // Runs after every outcome, on the main thread where onPostExecute is delivered.
            sendPinFileChanged();
        }
    }

    /**
     * Copies the set under its lock and calls listeners outside it, so a listener may add or
     * remove itself during the callback.
     */
    public void sendPinFileChanged() {
        List<PinFileModelListener> listeners;
        synchronized (listenerSet) {
            listeners = new ArrayList<PinFileModelListener>(listenerSet);
        }
        for (PinFileModelListener listener : listeners) {
            listener.onPinFileChanged();
        }
    }

    public interface PinFileModelListener {
        public void onPinFileChanged();
    }
    
    /**
     * Local code for a ConnectException, compared in onPostExecute.
     */
    public static final int ERROR_CODE_CONNECT_EXCEPTION = 10001;
}
