/*
 * Shows the properties of one item from a list of remote files and folders, with up and down
 * buttons to step through the list. Each setupData call cancels the work started for the previous
 * item and starts two jobs: either a server-side MD5 job for a file or a folder-size job for a
 * folder, plus a lookup of the owner and group. The MD5 and folder-size jobs return a task id.
 * That id is polled every POLLING_DELAY ms on a dedicated HandlerThread until the server reports
 * completion, and the results are posted back to their views on the UI thread. The polling thread
 * lives from onCreate to onDestroy.
 */
package com.zalvono.DSfile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zalvono.DSfile.app.BasicDialogFragment;
import com.zalvono.DSfile.item.resource.CollectionItem;
import com.zalvono.DSfile.item.resource.FileItem;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.util.FrescoUtil;
import com.zalvono.DSfile.vos.DirSizeStatusVo;
import com.zalvono.DSfile.vos.MD5StatusVo;
import com.zalvono.lib.util.Utilities;
import com.zalvono.sylib.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PropertyFragment extends BasicDialogFragment {

	/**
	 * Delay between status polls in milliseconds, shared by MD5 and folder-size polling.
	 */
	private static int POLLING_DELAY = 2000; //ms

	/**
	 * Cast from the shared AbsConnectionManager instance, so that instance must be a
	 * WebApiConnectionManager when this fragment is created.
	 */
	private WebApiConnectionManager mConnectionManager;
	/**
	 * Kept by reference and set only in newInstance, not restored from saved state; setupData logs
	 * the problem and does nothing when it is null.
	 */
	private List<ResourceItem> mItems;

	private int mPosition; // Current item position
	private String mDirSizeTaskId;
	/**
	 * Written on the UI thread by onPostExecute and clearAllTask and read on the polling thread,
	 * hence volatile; null means no MD5 poll is wanted.
	 */
	private volatile String mMD5TaskId;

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
	
	private HandlerThread mPollingThread;
	private Handler mPollingHandler;
	private AsyncTask mMD5Task;
	private AsyncTask mDirSizeTask;
	private AsyncTask mItemInfoTask;
	
	/**
	 * Posted to mPollingHandler, so each poll, including its network call, runs on the polling
	 * thread.
	 */
	private Runnable mPollingMD5Runnable = new Runnable() {

		@Override
		public void run() {
			pollingMD5Status();
		}
	};
	private Runnable mPollingDirSizeRunnable = new Runnable() {

		@Override
		public void run () {
			pollingDirSizeStatus();
		}
	};

	/**
	 * Starts at the item whose ID equals the target's ID, or at 0 if none does; a target matching
	 * the third item gives position 2.
	 */
	public static PropertyFragment newInstance(List<ResourceItem> items, ResourceItem targetItem) {
		PropertyFragment fragment = new PropertyFragment();
		fragment.mItems = items;

		int position = 0;
		for (int i=0;i<items.size();i++) {
			if (items.get(i).getID().equals(targetItem.getID())) {
				position = i;
				break;
			}
		}

		fragment.mPosition = position;
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mConnectionManager = (WebApiConnectionManager) AbsConnectionManager.getInstance();
		
		//create thread to handle polling
		mPollingThread = new HandlerThread("MD5 polling");
        mPollingThread.start();
		// The handler is bound to the thread's looper, so the thread must be started first;
		// getLooper waits until that looper is ready.
		mPollingHandler = new Handler(mPollingThread.getLooper());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_property, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mPreviousItemButton = view.findViewById(R.id.btn_up);
		mNextItemButton = view.findViewById(R.id.btn_down);

		mIcon = (SimpleDraweeView) view.findViewById(R.id.icon);
		mFileNameText = (TextView) view.findViewById(R.id.file_name);
		mTimeText = (TextView) view.findViewById(R.id.mtime);
		mSizeText = (TextView) view.findViewById(R.id.size);
		mUserText = (TextView) view.findViewById(R.id.content_owner);
		mGroupText = (TextView) view.findViewById(R.id.content_group);
		mLocationText = (TextView) view.findViewById(R.id.content_location);

		mAccessLinkTitle = (TextView) view.findViewById(R.id.title_access_link);
		mAccessLink = (TextView) view.findViewById(R.id.content_access_link);

		if (!mConnectionManager.supportDownloadLink()) {
			view.findViewById(R.id.layout_download_link).setVisibility(View.GONE);
			view.findViewById(R.id.download_link_split_line).setVisibility(View.GONE);
		}

		mDownloadLink = (TextView) view.findViewById(R.id.content_download_link);

		mShareButton = view.findViewById(R.id.btn_share);

		//set click listener
		mPreviousItemButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The index stays within the list bounds, and setupData runs even when it did not
				// move, restarting the jobs for the same item.
				if (mPosition > 0) {
					mPosition--;
				}
				setupData();
			}
		});

		mNextItemButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPosition < mItems.size() - 1) {
					mPosition++;
				}
				setupData();
			}
		});


		// click to share
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shares whatever link text is currently shown.
				sendShareIntent(((TextView)v).getText().toString());
			}
		};

		mDownloadLink.setOnClickListener(listener);

		mShareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				List<String> pathList = new ArrayList<String>();
				ResourceItem item = mItems.get(mPosition);
				pathList.add(item.getID());

				// Newer servers get the DSM6 share dialog; both dialogs receive a one-element list
				// holding the current item's ID.
				if (mConnectionManager.supportNewShare()) {
					ShareFragmentDSM6 shareFragment = ShareFragmentDSM6.newCreateShareInstance(pathList);
					shareFragment.show(getFragmentManager(), null);
				} else {
					ShareFragment shareFragment = ShareFragment.newCreateShareInstance(pathList);
					shareFragment.show(getFragmentManager(), null);
				}
			}
		});

		setupData();
	}

	@Override
	public void onDestroy() {
		// Pending polls are removed before the thread quits so none stays queued; a poll already
		// running finishes, and its view updates check isAdded.
		if (mPollingHandler != null) {
			mPollingHandler.removeCallbacks(mPollingMD5Runnable);
			mPollingHandler.removeCallbacks(mPollingDirSizeRunnable);
		}
		if (mPollingThread != null) {
			mPollingThread.quit();
		}
		super.onDestroy();
	}

	// Share intent to send text to other app
	private void sendShareIntent (String text) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent.setType("text/plain");
		startActivity(Intent.createChooser(shareIntent, getString(R.string.sharing_share)));	
	}

	/**
	 * Cancelling a start task that has not finished keeps its onPostExecute from running, so it
	 * can no longer post a poll for the old item. Clearing mMD5TaskId makes an MD5 poll already
	 * running on the polling thread drop its result and not post again. mDirSizeTaskId is left as
	 * is until the next folder task returns.
	 */
	private void clearAllTask() {
		if (mMD5Task != null) {
			mMD5Task.cancel(true);
		}
		if (mItemInfoTask != null) {
			mItemInfoTask.cancel(true);
		}
		if (mDirSizeTask != null) {
			mDirSizeTask.cancel(true);
		}
		mPollingHandler.removeCallbacks(mPollingMD5Runnable);
		mPollingHandler.removeCallbacks(mPollingDirSizeRunnable);
		mMD5TaskId = null;
	}

	private void setupData() {
		// An out-of-range position or a missing list returns with the views left as they were;
		// only the null-list case is reported to Crashlytics.
		if (mPosition < 0 || mItems == null || mPosition >= mItems.size()) {
			if (mItems == null) {
				Crashlytics.logException(new NullPointerException("mItems is null when setupData(), need check reason"));
			}
			return;
		}
		clearAllTask();

		ResourceItem item = mItems.get(mPosition);

		// Both buttons are re-enabled, then the ends disable theirs; a one-item list disables
		// both.
		mPreviousItemButton.setEnabled(true);
		mNextItemButton.setEnabled(true);
		if (mPosition == 0) {
			mPreviousItemButton.setEnabled(false);
		}
		if (mPosition == mItems.size() - 1) {
			mNextItemButton.setEnabled(false);
		}

		// The access-link row is reused: files show their MD5 there, folders a shareable access
		// link.
		if (item instanceof FileItem) {
			mAccessLinkTitle.setText("MD5");
		} else {
			mAccessLinkTitle.setText(getResources().getString(R.string.folder_access_link));
		}

		String path = item.getID();
		String fileName = Utilities.getLastName(path);
		String location = Utilities.getDirPath(path);
		String thumbUrl = "";
		boolean support = false;
		// Thumbnails are requested only for pictures, or for videos when the server has the web
		// API; otherwise the empty URL leaves the item's placeholder icon.
		if (Utilities.isPicture(path)
				|| (AbsConnectionManager.getInstance().isHaveWebApi() && Utilities.isVideo(path))) {
			support = true;
		}
		
		if (support) {
			thumbUrl = mConnectionManager.getThumbUrl(path, Common.Thumbnail.THUMB_SMALL);
		}

		//start to setup basic info
		new FrescoUtil(mIcon).source(thumbUrl)
		.placeHolder(item.getIconId())
		.draw();
		mFileNameText.setText(fileName);
		mTimeText.setText(item.getTipMaster());
		mSizeText.setText(item.getTipSlave());
		mLocationText.setText(location);
		
		//folder: start to calculate folder size
		if (item instanceof CollectionItem) {
			// The tip size is replaced by a calculating message until the folder-size poll fills
			// in the totals.
			mSizeText.setText(R.string.calculating_file_size);
			mAccessLink.setText(mConnectionManager.getFolderAccessLink(path));
			mAccessLink.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					sendShareIntent(((TextView) v).getText()
							.toString());
				}
			});
			mDownloadLink.setText(mConnectionManager.getFolderDownloadLink(path));

			// The task is kept so that clearAllTask can cancel it when the item changes.
			mDirSizeTask = new startCalcuDirSizeTask().execute(path);
		}
		//file: start to calculate md5
		else {
			mSizeText.setText(item.getTipSlave());
			mAccessLink.setText(R.string.calculating_md5);
			// The listener is cleared so that tapping the MD5 text does not share it the way a
			// folder link is shared.
			mAccessLink.setOnClickListener(null);
			mDownloadLink.setText(mConnectionManager.getItemDownloadLink(path));
			mMD5Task = new StartMD5CalcuTask().execute(path);
		}
		
		//start to fetch user & group
		mItemInfoTask = new GetItemInfoTask().execute(item);
	}


	//MD5 task============================================================
	private class StartMD5CalcuTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			String path = params[0];
			String taskId = null;
			try {
				taskId = mConnectionManager.startMD5Task(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return taskId;
		}

		@Override
		protected void onPostExecute(String taskId) {
			// A null id means the start request failed; the field is set anyway, so no poll
			// continues under an older id.
			mMD5TaskId = taskId;
			if (taskId == null) {
				return;
			}
			mPollingHandler.post(mPollingMD5Runnable);
		}
	}

	private void pollingMD5Status() {

		String MD5 = null;
		// The id is read once, so a poll of an item no longer shown neither re-posts nor updates.
		String taskId = mMD5TaskId;
		if (taskId == null) {
			return;
		}
		try {
			MD5StatusVo response = mConnectionManager.getMD5Status(taskId);
			// The id is checked again after the network call, because clearAllTask may have
			// cleared or replaced it while the request was in flight.
			if (!taskId.equals(mMD5TaskId)) {
				return;
			}
			if (response.getData().isFinished()) {
				MD5 = response.getData().getMD5();
				updateMD5(MD5);
			}
			else {
				// The job is not finished yet, so the status is checked again after POLLING_DELAY,
				// 2000 ms.
				mPollingHandler.postDelayed(mPollingMD5Runnable, POLLING_DELAY);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A failed request is retried after the delay only while this task is still current.
			// Network errors therefore keep it polling until the item changes or the MD5 arrives.
			if (taskId.equals(mMD5TaskId)) {
				mPollingHandler.postDelayed(mPollingMD5Runnable, POLLING_DELAY);
			}
		}
	}

	private void updateMD5(final String md5) {
		// This runs on the polling thread, so the text is posted to the view to be set on the UI
		// thread.
		if (!isAdded()) {
			return;
		}
		mAccessLink.post(new Runnable() {

			@Override
			public void run() {
				mAccessLink.setText(md5);
			}
		});
	}

	//Dir size task=============================================
	private class startCalcuDirSizeTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			String path = params[0];
			String taskId = null;
			try {
				taskId = mConnectionManager.startDirSizeTask(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return taskId;
		}

		@Override
		protected void onPostExecute(String taskId) {
			mDirSizeTaskId = taskId;
			if (taskId == null) {
				return;
			}
			mPollingHandler.post(mPollingDirSizeRunnable);
		}
	}

	private void pollingDirSizeStatus() {

		String dirSize = null;
		try {
			// getString needs the fragment attached to an activity, so the poll stops quietly once
			// the dialog is gone.
			if (!isAdded () || isDetached () || getActivity () == null) {
				return;
			}
			String formatText = getString(R.string.folder_statistics);
			// Each run reads the current folder task id, not one captured when polling began.
			DirSizeStatusVo.DirSize response = mConnectionManager.getDirSizeStatus(mDirSizeTaskId);
			if (response.isFinished()) {
				// The statistics string holds {0} and {1} for the file and folder counts. With 12
				// files and 3 folders, these become 12 and 3, and the text follows the formatted
				// byte size after two spaces.
				formatText = formatText.replace("{0}", String.valueOf((int)response.getNumOfFile()));
				formatText = formatText.replace("{1}", String.valueOf((int)response.getNumOfDir()));

				long byteCount = (long) response.getTotalSize();
				dirSize = FileUtils.byteCountToDisplaySize(byteCount, 3) + "  " + formatText;

				final String size = dirSize;
				updateDirSize(size);
			}
			else {
				mPollingHandler.postDelayed(mPollingDirSizeRunnable, POLLING_DELAY);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A failed request is retried without checking which task is current, every 2000 ms
			// until it succeeds or the callbacks are removed.
			mPollingHandler.postDelayed(mPollingDirSizeRunnable, POLLING_DELAY);
		}
	}

	private void updateDirSize(final String size) {
		if (!isAdded()) {
			return;
		}
		mSizeText.post(new Runnable() {

			@Override
			public void run() {
				mSizeText.setText(size);
			}
		});
	}

	// AsyncTask for get resource item info
	private class GetItemInfoTask extends AsyncTask<ResourceItem, Void, ResourceItem> {

		@Override
		protected ResourceItem doInBackground(ResourceItem... params) {
			ResourceItem resourceItem = null;

			try {
				String path = params[0].getID();
				// Runs on the AsyncTask worker thread and fetches the item afresh from the server
				// to get its owner and group.
				resourceItem = mConnectionManager.getItemInfo(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return resourceItem;
		}

		@Override
		protected void onPostExecute(ResourceItem item) {
			// A failed lookup returns null and leaves the owner and group fields untouched;
			// results that arrive after the fragment is detached are dropped.
			if (item == null || !isAdded()) {
				return;
			}
			mUserText.setText(item.getUser());
			mGroupText.setText(item.getGroup());
		}
	}

}
