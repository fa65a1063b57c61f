/*
 * Shows the properties of one item from a list in a dialog, with previous and next buttons that
 * step through the list. setupData cancels pending work, fills the fields from the item, and
 * starts background tasks: an owner and group lookup, plus either a directory-size job for
 * collections or an MD5 job for other items. Each job returns a server task id, and a runnable on
 * a dedicated HandlerThread polls its status every POLLING_DELAY until it finishes, then posts the
 * result to the view. The task id fields let a stale poll stop once the user moves to another
 * item. onDestroy removes the pollers and quits the thread.
 */
package com.zalvono.DSfile.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonIOException;
import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.WebApiConnectionManager;
import com.zalvono.DSfile.app.BasicDialogFragment;
import com.zalvono.DSfile.item.resource.CollectionItem;
import com.zalvono.DSfile.item.resource.FileItem;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.util.CrashlyticsHelper;
import com.zalvono.DSfile.util.FrescoUtil;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.vos.DirSizeStatusVo;
import com.zalvono.DSfile.vos.MD5StatusVo;
import com.zalvono.lib.util.Utilities;
import com.zalvono.sylib.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * For showing property of readable file and folder.
 */
public class PropertyFragment extends BasicDialogFragment {

    /**
     * Milliseconds between status polls, used by both pollers for normal and retry rescheduling.
     */
    private static int POLLING_DELAY = 2000; // polling frequency 2 seconds

    private WebApiConnectionManager mConnectionManager;

    /**
     * Background looper for the pollers; the network status calls in pollingMD5Status and
     * pollingDirSizeStatus run on it, off the main thread.
     */
    private HandlerThread mPollingThread;
    private Handler mPollingHandler;
    private AsyncTask mItemInfoTask;
    private AsyncTask mMD5Task;
    private AsyncTask mDirSizeTask;
    /**
     * Ids of the server jobs being polled. clearAllTask nulls them, so a poll already in flight
     * sees a different reference afterwards and stops.
     */
    private String mMD5TaskId;
    private String mDirSizeTaskId;

    private View mPreviousItemButton;
    private View mNextItemButton;
    private SimpleDraweeView mIcon;
    private TextView mFileNameText;
    private TextView mTimeText;
    private TextView mSizeText;
    private TextView mUserText;
    private TextView mGroupText;
    private TextView mLocationText;
    private TextView mAccessLinkTitle;
    private TextView mAccessLink;
    private TextView mDownloadLink;
    private View mShareButton;

    /**
     * Set only by newInstance as a plain field, so a fragment recreated through its default
     * constructor has it null; setupData logs that case and shows nothing.
     */
    private List<ResourceItem> mItems;
    private int mPosition;

    /**
     * Finds the item by comparing ids, falling back to index 0 when none matches. For example,
     * with ids a, b, c and item b, the dialog opens at position 1.
     */
    public static PropertyFragment newInstance(List<ResourceItem> items, ResourceItem item) {
        PropertyFragment fragment = new PropertyFragment();
        fragment.mItems = items;
        int index = 0;
        for(int i = 0; i < items.size(); i++) {
            if(items.get(i).getId().equals(item.getId())) {
                index = i;
                break;
            }
        }
        fragment.mPosition = index;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConnectionManager = (WebApiConnectionManager) AbsConnectionManager.getInstance();
        // Started in onCreate so the polling handler exists before onViewCreated runs setupData,
        // which calls clearAllTask on it.
        mPollingThread = new HandlerThread("MD5 polling");
        mPollingThread.start();
        mPollingHandler = new Handler(mPollingThread.getLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_property, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPreviousItemButton = view.findViewById(R.id.btn_up);
        mNextItemButton = view.findViewById(R.id.btn_down);
        mIcon = view.findViewById(R.id.icon);
        mFileNameText = view.findViewById(R.id.file_name);
        mTimeText = view.findViewById(R.id.mtime);
        mSizeText = view.findViewById(R.id.size);
        mUserText = view.findViewById(R.id.content_owner);
        mGroupText = view.findViewById(R.id.content_group);
        mLocationText = view.findViewById(R.id.content_location);

        mAccessLinkTitle = view.findViewById(R.id.title_access_link);
        mAccessLink = view.findViewById(R.id.content_access_link);

        // Only the rows are hidden; mDownloadLink is still looked up and filled by setupData.
        if (!mConnectionManager.supportDownloadLink()) {
            view.findViewById(R.id.layout_download_link).setVisibility(View.GONE);
            view.findViewById(R.id.download_link_split_line).setVisibility(View.GONE);
        }
        mDownloadLink = view.findViewById(R.id.content_download_link);

        mShareButton = view.findViewById(R.id.btn_share);

        mPreviousItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the ends the position stays put, and setupData reloads the same item; the
                // button is disabled there anyway.
                if (mPosition > 0) {
                    mPosition = mPosition - 1;
                }
                setupData();
            }
        });

        mNextItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPosition < mItems.size() - 1) {
                    mPosition = mPosition + 1;
                }
                setupData();
            }
        });

        mDownloadLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v;
                sendShareIntent(textView.getText().toString());
            }
        });

        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> path = new ArrayList<>();
                path.add(mItems.get(mPosition).getId());
                // Picks the share dialog variant the connected server supports, passing the
                // current item's id as a one-entry path list.
                if (mConnectionManager.supportNewShare()) {
                    ShareFragmentDSM6.newCreateShareInstance(path).show(getFragmentManager(), null);
                } else {
                    ShareFragment.newCreateShareInstance(path).show(getFragmentManager(), null);
                }
            }
        });

        setupData();
    }

    @Override
    public void onDestroy() {
        // Queued polls are removed before the looper quits so none start after destruction.
        if (mPollingHandler != null) {
            mPollingHandler.removeCallbacks(mPollingMD5Runnable);
            mPollingHandler.removeCallbacks(mPollingDirSizeRunnable);
        }
        if (mPollingThread != null) {
            mPollingThread.quit();
        }
        super.onDestroy();
    }

    /**
     * Opens a system chooser to send the link text as plain text.
     */
    private void sendShareIntent(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.sharing_share)));
    }

    /**
     * Cancels all three AsyncTasks, interrupting them if running. Nulling the ids makes any poll
     * result that arrives later be ignored, since pollers compare their snapshot to these fields
     * by reference.
     */
    private void clearAllTask() {
        if(mMD5Task != null) mMD5Task.cancel(true);
        if(mItemInfoTask != null) mItemInfoTask.cancel(true);
        if(mDirSizeTask != null) mDirSizeTask.cancel(true);
        mMD5TaskId = null;
        mDirSizeTaskId = null;
        mPollingHandler.removeCallbacks(mPollingMD5Runnable);
        mPollingHandler.removeCallbacks(mPollingDirSizeRunnable);
    }

    private void setupData() {
        // Out-of-range positions return silently; only a null list is logged as an exception.
        if (mPosition < 0 || mItems == null || mPosition >= mItems.size()) {
            if (mItems == null) {
                CrashlyticsHelper.logException(new NullPointerException("mItems is null when setupData(), need check reason"));
            }
            return;
        }

        clearAllTask();
        ResourceItem item = mItems.get(mPosition);
        mPreviousItemButton.setEnabled(true);
        mNextItemButton.setEnabled(true);
        // With a one-item list, both buttons end up disabled.
        if (mPosition == 0) {
            mPreviousItemButton.setEnabled(false);
        }
        if (mPosition == mItems.size() - 1) {
            mNextItemButton.setEnabled(false);
        }

        if (item instanceof FileItem) {
            mAccessLinkTitle.setText("MD5");
        } else {
            mAccessLinkTitle.setText(getResources().getString(R.string.folder_access_link));
        }

        String itemId = item.getId();
        // Name and parent directory are both derived from the item's id path.
        String fileName = Utilities.getLastName(itemId);
        String fileLocation = Utilities.getDirPath(itemId);

        // Without a context, it falls back to drawing the item's icon resource.
        Context context = getContext();
        if(context != null) {
            Utils.loadThumbnailOrIcon(context, item, mIcon);
        } else {
            new FrescoUtil(mIcon).source(item.getIconId()).draw();
        }
        mFileNameText.setText(fileName);
        mTimeText.setText(item.getTipMaster());
        mSizeText.setText(item.getTipSlave());
        mLocationText.setText(fileLocation);

        // Collections show a calculating text until the directory-size poll replaces it; the
        // access link can be tapped to share it.
        if (item instanceof CollectionItem) {
            mSizeText.setText(R.string.calculating_file_size);
            mAccessLink.setText(mConnectionManager.getFolderAccessLink(itemId));
            mAccessLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView textView = (TextView) v;
                    sendShareIntent(textView.getText().toString());
                }
            });
            mDownloadLink.setText(mConnectionManager.getFolderDownloadLink(itemId));
            mDirSizeTask = new startCalcuDirSizeTask().execute(itemId);
        } else {
            mSizeText.setText(item.getTipSlave());
            mAccessLink.setText(R.string.calculating_md5);
            // Clears the folder-sharing listener a previous collection may have set, so the MD5
            // text is not shared.
            mAccessLink.setOnClickListener(null);
            mDownloadLink.setText(mConnectionManager.getItemDownloadLink(itemId));
            mMD5Task = new StartMD5CalcuTask().execute(itemId);
        }

        // Blanked so the previous item's owner and group do not linger while GetItemInfoTask runs.
        mUserText.setText("");
        mGroupText.setText("");
        mItemInfoTask = new GetItemInfoTask().execute(item);
    }

    /**
     * Fetches full info for the item's id from the server just to fill owner and group.
     */
    private class GetItemInfoTask extends AsyncTask<ResourceItem, Void, ResourceItem> {
        private Exception exception = null;

        @Override
        protected ResourceItem doInBackground(ResourceItem... params) {
            try {
                ResourceItem item = params[0];
                String path = item.getId();
                item = mConnectionManager.getItemInfo(path);
                return item;
            } catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
                exception = e;
            } catch (IOException | JsonIOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ResourceItem item) {
            // On failure, or when the fragment is no longer added, the stored exception goes to
            // handleCertificateException with setupData as the retry action. The exception is null
            // when the failure was an IO or JSON error.
            if (item == null || !isAdded()) {
                handleCertificateException(exception, () -> setupData());
            } else {
                mUserText.setText(item.getUser());
                mGroupText.setText(item.getGroup());
            }
        }
    }

    private class StartMD5CalcuTask extends AsyncTask<String, Void, String> {
        private Exception exception = null;

        @Override
        protected String doInBackground(String... params) {
            try {
                return mConnectionManager.startMd5Task(params[0]);
            } catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
                exception = e;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String taskId) {
            // A certificate error goes to the shared handler; a null id with no error leaves the
            // calculating text in place.
            if(exception != null) {
                handleCertificateException(exception, () -> setupData());
            } else if (taskId != null) {
                mMD5TaskId = taskId;
                mPollingHandler.post(mPollingMD5Runnable);
            }
        }
    }

    private class startCalcuDirSizeTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                return mConnectionManager.startDirSizeTask(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String taskId) {
            // If the size job could not start, the item's own size tip replaces the calculating
            // text.
            if (taskId == null) {
                mSizeText.setText(mItems.get(mPosition).getTipSlave());
                return;
            }
            mDirSizeTaskId = taskId;
            mPollingHandler.post(mPollingDirSizeRunnable);
        }
    }

    private Runnable mPollingMD5Runnable = new Runnable() {
        @Override
        public void run() {
            pollingMD5Status();
        }
    };

    /**
     * Runs on the polling thread. The id is read before the network call and compared by reference
     * afterwards, so a clearAllTask or a new job in between drops the result. An unfinished status
     * reschedules; an IO error retries only while the id is still current, and certificate errors
     * end polling.
     */
    private void pollingMD5Status() {
        MD5StatusVo.MD5Status md5Status;
        String taskId = mMD5TaskId;
        try {
            md5Status = mConnectionManager.getMd5Status(taskId);
            if (taskId != mMD5TaskId) return;
            if (md5Status.isFinished()) {
                updateMD5(md5Status.getMD5());
            } else {
                mPollingHandler.postDelayed(mPollingMD5Runnable, POLLING_DELAY);
            }
        } catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            if (taskId == mMD5TaskId) mPollingHandler.postDelayed(mPollingMD5Runnable, POLLING_DELAY);
        }
    }

    private void updateMD5(final String md5) {
        // Checks that the fragment is still added, then posts to the view so setText runs on the
        // UI thread rather than the polling thread.
        if(!isAdded()) return;
        mAccessLink.post(new Runnable() {
            @Override
            public void run() {
                mAccessLink.setText(md5);
            }
        });
    }

    private Runnable mPollingDirSizeRunnable = new Runnable() {
        @Override
        public void run() {
            pollingDirSizeStatus();
        }
    };

    private void pollingDirSizeStatus() {
        DirSizeStatusVo.DirSize dirSizeStatus;
        String taskId = mDirSizeTaskId;
        try {
            // Stops polling once the fragment is gone, since getString below needs an attached
            // fragment.
            if(!isAdded() || isDetached() || getActivity() == null) return;

            String statistics = getString(R.string.folder_statistics);
            dirSizeStatus = mConnectionManager.getDirSizeStatus(taskId);
            if (taskId != mDirSizeTaskId) return;
            if (dirSizeStatus.isFinished()) {
                // Fills the {0} and {1} placeholders with file and folder counts. For example, 12
                // files and 3 folders fill them with 12 and 3, and the result follows the
                // formatted size after two spaces.
                statistics = statistics.replace("{0}", String.valueOf((int) dirSizeStatus.getNumOfFile()));
                statistics = statistics.replace("{1}", String.valueOf((int) dirSizeStatus.getNumOfDir()));
                String sizeDetail = FileUtils.byteCountToDisplaySize((long) dirSizeStatus.getTotalSize(), 3);
                updateDirSize(sizeDetail + "  " + statistics);
            } else {
                mPollingHandler.postDelayed(mPollingDirSizeRunnable, POLLING_DELAY);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Retries after an IO error only while this is still the current job.
            if (taskId == mDirSizeTaskId) mPollingHandler.postDelayed(mPollingDirSizeRunnable, POLLING_DELAY);
        }
    }

    private void updateDirSize(final String size) {
        if(!isAdded()) return;
        // Posted to the view so the text changes on the UI thread.
        mSizeText.post(new Runnable() {
            @Override
            public void run() {
                mSizeText.setText(size);
            }
        });
    }
}
