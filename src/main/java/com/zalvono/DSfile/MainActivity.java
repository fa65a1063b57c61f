/*
 * Hosts a navigation drawer that swaps content fragments for the local, remote, task and
 * photo-backup pages, and keeps stacks of bundles so the back key can step back through remote
 * folders and task pages. It also accepts files shared from other apps, from ACTION_SEND,
 * ACTION_SEND_MULTIPLE or a forwarded "shared_intent" extra. It sends the user to
 * SelectionActivity to choose a destination. Then it either copies the files into a local folder
 * with CopyFileTask, or queues Put commands on BackgroundTaskService and runs them with
 * UploadFileTask. The shared URIs stay in parcelableArrayList across that round trip, and many
 * exit paths finish the activity only while that list is non-empty. The activity binds to
 * BackgroundTaskService, whose task-loading callback can trigger the first page selection, and
 * binds to PlaybackService for audio.
 */
package com.zalvono.DSfile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.zalvono.DSfile.activities.BaseActivity;
import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.AbsBasicFragment.SelectedItem;
import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.command.Put;
import com.zalvono.DSfile.events.BackEvent;
import com.zalvono.DSfile.events.IndicatorEvent;
import com.zalvono.DSfile.fragments.DrawerFragment;
import com.zalvono.DSfile.fragments.LocalPagerFragment;
import com.zalvono.DSfile.photobackup.PBStatusFragment;
import com.zalvono.DSfile.util.FileUtil;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.widget.HistoryWidgetView;
import com.zalvono.lib.manager.CacheFileManager;
import com.zalvono.lib.util.Utilities;
import com.zalvono.sylib.gdpr.GDPRHelper;
import com.zalvono.sylib.ui3.folderbrowser.support.GrainPermissionDialogFragment;
import com.zalvono.sylib.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the drawer callback, the BackgroundTaskService task-load listener, the GDPR agreement
 * callback, the audio player entry point and the history keeper for the fragments it shows.
 */
public class MainActivity extends BaseActivity implements AudioPlay, BrowseHistory, GDPRHelper.Callbacks,
		DrawerFragment.NavigationDrawerCallbacks, BackgroundTaskService.LoadDBTasksListener{
	
	private static final String LOG_TAG = MainActivity.class.getSimpleName();
	/**
	 * Time in milliseconds during which a second back press leaves the activity; delayExitHandler
	 * clears the armed state once it has passed.
	 */
	private static final int BACK_DELAY = 2000;

	/**
	 * Drawer positions, also read from the "select_page" extra; selectItem, addToHistory and
	 * popHistory switch on these values.
	 */
	public static final int MODE_SETTING = 0;	
	public static final int MODE_LOCAL = 1;
	public static final int MODE_REMOTE = 2;
	public static final int MODE_TASK =	3;
	public static final int MODE_PHOTO_BACKUP = 4;
	public static final int MODE_MIXED = 5;
	
	/**
	 * Checked against the result code, not the request code, of a SELECT_EXTRA_DESTINATION result,
	 * and leads to the login screen.
	 */
	final int REQUEST_LOGIN_FIRST = 12345;
	
	/**
	 * Request code for the destination picker; its result is handled in onActivityResult.
	 */
	public static final int SELECT_EXTRA_DESTINATION = 318;
	
	/**
	 * Answers from onFileExist; CopyFileTask compares them with an int, so they are unboxed, and
	 * -1 stands for cancelling the whole copy.
	 */
	private static Integer OVERWRITE_ALL = 0;
	private static Integer OVERWRITE_NONE = 1;
	
	/**
	 * Set by the service connections and cleared on disconnect, on locale change or in onDestroy;
	 * this decides whether unbindService is called.
	 */
	private boolean mIsBindBackgroundTaskService = false;
	private boolean mIsBindPlayerService	   = false;
	
	/**
	 * Last content position chosen in the drawer (settings excluded), used to tell when the user
	 * taps the page already shown.
	 */
	private int mLastDrawerPos;
	
    private DrawerLayout mDrawerLayout;
    private DrawerFragment mDrawerFragment;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Pager state saved by the setters below, so that a later selection rebuilds the pager at the
	 * same pages and index instead of a fresh one.
	 */
	private PageData[] mLocalPagerFragmentPageDatas;
	private PageData[] mRemotePagerFragmentPageDatas;
	private int				mLocalPagePos;
	private int				mRemotePagePos;

	/**
	 * Thrown from inside the CopyFileTask byte loop to break out of the copy; state tells the
	 * catch block whether to skip the current file or stop the whole task.
	 */
	public static class CancelTaskException extends Exception {
		
		public enum State {			
			CANCEL_ONE,
			CANCEL_ALL,
			CANCEL_NONE,
		};
		
		public State state;
		public CancelTaskException(State state) {
			this.state = state;
		}
	}
	
	/**
	 * Holds the action bar's custom view while the drawer is open, so that it can be put back when
	 * the drawer closes; selecting a page clears it so an old view is not restored.
	 */
	protected HistoryWidgetView mHistoryWidget = null;

    /**
     * Kept here rather than in the fragment so that a later MODE_REMOTE selection on a WebAPI
     * server can pass them to PagerFragment.newInstance.
     */
    public void setRemotePagerFragmentPageDatas(PageData[] pageDatas, int pos) {
    	mRemotePagerFragmentPageDatas = pageDatas;
    	mRemotePagePos = pos;
    }
    
    public void setLocalPagerFragmentPageDatas(PageData[] pageDatas, int pos) {
    	mLocalPagerFragmentPageDatas = pageDatas;
    	mLocalPagePos = pos;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.activity_main);
        
        // Binds only on a fresh start with no service instance; onResume binds again in every
        // other case where the activity is not bound.
        if(savedInstanceState == null && BackgroundTaskService.getInstance() == null && mIsBindBackgroundTaskService == false)
        	bindService(new Intent(this, BackgroundTaskService.class), mConnection, Context.BIND_AUTO_CREATE);
		initView();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		// Unregistered in onDestroy; on a locale change the receiver drops the task service
		// binding and the cache.
		registerReceiver(localeReceiver, intentFilter);
	}

	private void checkGDPR() {
		// Passes no extra data; the first page is chosen only in onGDPRAgreed.
		GDPRHelper.checkAgreement(this, getSupportFragmentManager(), null);
	}

	@Override
	public void onGDPRAgreed(boolean agreed, @Nullable Bundle data) {
		// A share intent takes priority over page selection; otherwise the "select_page" extra
		// picks the page, with the remote page as default.
		if (!handleShareIntent(getIntent())) {
			selectItem(getIntent()
					.getIntExtra("select_page", MODE_REMOTE));
		}
	}
	
	private void initView() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mToolBar = (Toolbar) findViewById(com.zalvono.uiguideline.R.id.toolbar);
		setSupportActionBar(mToolBar);

		 mDrawerFragment = (DrawerFragment)
				 getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Created before checkGDPR so that selectItem and the history methods can use them as soon
        // as the agreement callback runs.
        mRemotePageData = new PageData();
        mTaskPageData = new PageData();
        
        if(getSupportActionBar() != null)
        	getSupportActionBar().setDisplayShowTitleEnabled(false);
        
        // When the drawer opens, the title is shown and the history widget is taken off the action
        // bar; when it closes, the title is hidden and the same widget is put back.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolBar,
				R.string.app_name, R.string.app_name){
            @Override
            public void onDrawerOpened(View drawerView) {
            	super.onDrawerOpened(drawerView);

				if(getSupportActionBar() != null) {
					getSupportActionBar().setDisplayShowTitleEnabled(true);

					mHistoryWidget = (HistoryWidgetView) getSupportActionBar().getCustomView();
					getSupportActionBar().setCustomView(null);
				}

				updateTitle();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

				if(getSupportActionBar() != null) {
					getSupportActionBar().setDisplayShowTitleEnabled(false);

					if (mHistoryWidget != null)
						getSupportActionBar().setCustomView(mHistoryWidget);
				}

				updateTitle();
            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.navi_back);

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Called last so that the drawer, toolbar toggle and page data already exist if the
        // agreement callback selects a page.
        checkGDPR();
	}
	
	private void updateTitle(){
		// Rebuilds the options menu and lets the toggle match the drawer's new open or closed
		// state.
		this.supportInvalidateOptionsMenu();
        mDrawerToggle.syncState();
	}

	/**
	 * The destination defaults to the remote page when logged in and to local otherwise, but a
	 * "select_page" extra on the current intent overrides both; the URIs go along as
	 * "shared_intent" so the picker can pass them on.
	 */
	private void SelectUploadFolder( ArrayList<? extends Parcelable> imageUris) {

		Bundle args = new Bundle();
		Intent intent = new Intent(MainActivity.this,
				SelectionActivity.class);

		int defaultDst = MainActivity.MODE_LOCAL;
		if(AbsConnectionManager.getInstance().isLogin()){
			defaultDst = MainActivity.MODE_REMOTE;
		}
		int destination = getIntent().getIntExtra("select_page", defaultDst);

		ArrayList<String> path = Common.getRootArrayList();

		args.putInt("destination",destination);
		args.putBoolean("show_two_panel", false);
		args.putBoolean("select_local_remote", true);
		args.putStringArrayList("browse_path", path);
		args.putString("browse_mode", AbsBasicFragment.BrowseMode.SELECT_FOLDER_MODE.name());
		// -1 is forwarded when the incoming intent has no "ignore_login" extra.
		args.putInt("ignore_login", getIntent().getIntExtra("ignore_login", -1));
		args.putParcelableArrayList("shared_intent", imageUris);

		intent.putExtras(args);

		startActivityForResult(intent, SELECT_EXTRA_DESTINATION);
	}

	/**
	 * Kept in a field because a folder-permission request may sit between choosing the destination
	 * and running copyFile.
	 */
	private String mSelectedDstPath;
	/**
	 * Non-null while the activity is handling a share; an empty list has already triggered the
	 * unsupported-file toast and finishAffinity in doHandleIntentExtras.
	 */
	private ArrayList<? extends Parcelable> parcelableArrayList = null;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// No result data means the launched screen was left without a choice, so a share in
		// progress ends with the activity.
		if(resultData == null){
			super.onActivityResult(requestCode, resultCode, null);

			if(parcelableArrayList != null && parcelableArrayList.size() > 0){
				finish();
			}

		} else if (requestCode == 4137 && resultCode == Activity.RESULT_OK) {

			// Result of the document-tree picker started by showGrantPermissionDialog(4137); the
			// persisted read/write grant lets the copy write through DocumentFile.
			Uri treeUri = resultData.getData();
			if (treeUri == null) return;

			final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
			getApplicationContext().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

			copyFile(mSelectedDstPath);
		} else if(requestCode == SELECT_EXTRA_DESTINATION &&
				resultCode == Activity.RESULT_OK){
			List<SelectedItem> selectedList = new ArrayList<>();

			mSelectedDstPath = resultData.getStringExtra("browse_path");
			// An empty path means nothing was chosen; the activity stays open.
			if(TextUtils.isEmpty(mSelectedDstPath)){
				return;
			}

			// A local source means the shared files are copied into a device folder; any other
			// answer uploads them to the chosen remote folder.
			if(resultData.hasExtra("select_source") && resultData.getStringExtra("select_source").equals(AbsBasicFragment.SourceOptions.LOCAL.name())){
				// copy intent files to local destination folder

				if (FileUtils.isNeedGrantPermission(getBaseContext(), new File(mSelectedDstPath))) {
					// 4137 is the request code that the branch above matches when the folder grant
					// comes back.
					showGrantPermissionDialog(4137);
				} else {
					copyFile(mSelectedDstPath);
				}
			} else {
				// uploading files from local to remote

				for (int i = 0; i < parcelableArrayList.size(); i++) {
					Uri loc = (Uri) parcelableArrayList.get(i);
					selectedList.add(new SelectedItem(loc.toString(), -1));
				}
				uploadSelect(selectedList, mSelectedDstPath);
			}
		} else if(requestCode == SELECT_EXTRA_DESTINATION &&
				resultCode == REQUEST_LOGIN_FIRST){
			Intent intent = new Intent(this, LoginActivity.class);
			ArrayList<? extends Parcelable> parcelableArrayList = resultData.getParcelableArrayListExtra("shared_intent");
			if(parcelableArrayList != null){
				intent.putParcelableArrayListExtra("shared_intent", parcelableArrayList);
				intent.putExtra("ignore_login", 2);
			}
			startActivity(intent);
		}else {
			super.onActivityResult(requestCode, resultCode, resultData);

			if(parcelableArrayList != null && parcelableArrayList.size() > 0){
				finish();
			}
		}
	}

	private void copyFile(String dst) {
		CopyFileTask task = new CopyFileTask();
		task.setDestination(dst);

		// The array is sized to the list, so toArray fills it in place and each URI becomes one
		// doInBackground parameter.
		Uri[] uris = new Uri[parcelableArrayList.size()];
		task.execute(parcelableArrayList.toArray(uris));
	}

	/**
	 * Filled by hasCommonFilename on a worker thread and later read and extended by execUpload on
	 * the main thread when renaming.
	 */
	private Set<String> mCacheFilenameSet;

	/**
	 * Lists the destination folder through the cache-mode listing, with arguments 0 and 1000 and
	 * the saved sort order, and compares its names with each source file name. Example: the folder
	 * holds "a.jpg" and "a.jpg" is shared, so the loop stops at the first clash and returns true.
	 * Any exception is printed and the method returns false.
	 */
	private boolean hasCommonFilename(List<SelectedItem> selectedList, String dstPath) {
		SharedPreferences pref = getSharedPreferences("DSFILE_PREFERENCE", Context.MODE_PRIVATE);
		String sort = pref.getString("webapi_sort_type", "name");
		String order = pref.getString("webapi_sort_order", "asc");
		boolean duplicate = false;
		try {
			mCacheFilenameSet = Utils.convertResourceItemListToHash(AbsConnectionManager.getInstance()
					.listPathItems(CacheFileManager.EnumMode.CACHE_MODE, dstPath, 0, 1000, sort, order).getResourceItems());

			for (SelectedItem item : selectedList) {
				String srcFilename = FileUtil.getFileName(this, item.mPath);
				if (mCacheFilenameSet.contains(srcFilename)) {
					duplicate = true;
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return duplicate;
	}

	/**
	 * The service queue is cleared first so that only this batch runs; the name check needs
	 * network access and runs in an AsyncTask, and the overwrite-or-rename question is asked in
	 * onPostExecute on the main thread.
	 */
	protected void uploadSelect(final List<SelectedItem> selectedList, String dst){

		if(BackgroundTaskService.getInstance() == null) return;

		BackgroundTaskService.getInstance().clear();

		final String dstPath = Utilities.convertDirPath(dst);

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				return hasCommonFilename(selectedList, dstPath);
			}
			@Override
			protected void onPostExecute(Boolean isDuplicate) {
				if (isDuplicate) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(R.string.check_overwrite)
							.setPositiveButton(R.string.overwrite, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									execUpload(selectedList, dstPath, Common.OverWriteMode.OVERWRITE);
								}
							})
							.setNegativeButton(R.string.rename, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									execUpload(selectedList, dstPath, Common.OverWriteMode.RENAME);
								}
							})
							.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
								// Cancel only closes the dialog; nothing is queued and the
								// activity stays open.
								public void onClick(DialogInterface dialog, int id) {
								}
							})
							.show();
				} else {
					execUpload(selectedList, dstPath, Common.OverWriteMode.NONE);
				}
			}
		}.execute();

	}

	private void execUpload(List<SelectedItem> selectedList, String dstPath, Common.OverWriteMode overWriteMode) {

		if(BackgroundTaskService.getInstance() == null) return;

		for (SelectedItem item : selectedList) {
			String srcFilename = FileUtil.getFileName(this, item.mPath);

			// When renaming, each chosen name is added to the set, so two shared files with the
			// same name get different names, not the same one.
			if (overWriteMode == Common.OverWriteMode.RENAME) {
				srcFilename = Utils.findUsableFilePathInSet(srcFilename, mCacheFilenameSet);
				mCacheFilenameSet.add(srcFilename);
			}

			// Measured from the URI and passed to Put along with the target name and the overwrite
			// mode.
			long contentLength = FileUtil.getContentLength(this, Uri.parse(item.mPath));

			BackgroundTaskService service = BackgroundTaskService.getInstance();
			service.addCommand(new Put(item.mPath, dstPath, srcFilename, contentLength, overWriteMode));
		}

		// Runs the queued commands once, after the whole batch has been added.
		execCommand();
	}

	public void execCommand() {

		UploadFileTask uploadFileTask = new UploadFileTask();
		uploadFileTask.execute();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A "select_page" extra without shared URIs only switches the drawer page; anything else
		// is treated as a possible share.
		if (intent.hasExtra("select_page")) {

			ArrayList<? extends Parcelable> parcelableArrayList =
					intent.getParcelableArrayListExtra("shared_intent");

			if(parcelableArrayList == null) {
				int position = intent.getIntExtra("select_page", MODE_REMOTE);
				mDrawerFragment.onNavigationItemSelected(position);
			} else {
				handleShareIntent(intent);
			}

		} else {
			handleShareIntent(intent);
		}
	}

	private boolean handleShareIntent(Intent intent) {
		// Replacing the activity intent makes later getIntent calls, such as in SelectUploadFolder
		// and openLoginPage, read this intent's extras.
		setIntent(intent);
		processShareData(intent);
		// Returns true for any non-null list, including an empty one, so callers do not also
		// select a page while the activity is closing.
		if(parcelableArrayList != null)
		{
			if(parcelableArrayList.size() > 0)
				SelectUploadFolder(parcelableArrayList);
			return true;
		}
		return false;
	}

	private void processShareData(Intent intent){
		parcelableArrayList = doHandleIntentExtras(intent);
	}
	
	@Override
	public void onLoadDBTasksFinishLoading(int count) {
		// A share in progress owns the screen, so the task-load result does not switch pages.
		if(parcelableArrayList != null)
			return;
		
		// Only when loaded tasks exist and nobody is logged in; the page change is run on the UI
		// thread because it touches views and fragments.
		if(count > 0 && !AbsConnectionManager.getInstance().isLogin()){
			runOnUiThread(new Runnable(){
				public void run(){
					mDrawerFragment.refreshDrawerItems(true);
					int position = getIntent().getIntExtra("select_page", MODE_REMOTE);
					selectItem(position);
				}
			});
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle gets the home tap first so that it opens or closes the drawer.
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mIsBindBackgroundTaskService == true){
	        unbindService(mConnection);
	        mIsBindBackgroundTaskService = false;
		}

		if(mIsBindPlayerService == true){
        	// Playback is stopped before unbinding, and the references are dropped so nothing
        	// calls the service afterwards.
        	mPlaybackService.stop();
            unbindService(mPlaybackConnection);
            mPlaybackConnection = null;
            mPlaybackService = null;
		}

		unregisterReceiver(localeReceiver);
	}
	
    /**
     * Content fragments that implement this go back to their first page when the user taps their
     * drawer item again.
     */
    public interface Resetable{
    	void resetToFirstPage();
    }
    
    private void reSelectItem(){
    	// Cleared so the widget of the old page is not restored when the drawer closes.
    	mHistoryWidget = null;
    	
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null && fragment instanceof Resetable) {
        	((Resetable) fragment).resetToFirstPage();
        }

        mDrawerLayout.closeDrawer(Gravity.START);
    }

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// Settings opens another activity and does not change mLastDrawerPos, so tapping settings
		// never counts as the same item later.
		if(position == MODE_SETTING){
			selectItem(position);
			return;
		}

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// A repeat tap on a resettable page only resets it; a repeat tap on any other page
		// rebuilds it with sameItem true, which for the plain remote list goes back to the root.
		if (mLastDrawerPos == position && fragment != null && fragment instanceof Resetable) {
			reSelectItem();
		} else {
			selectItem(position, mLastDrawerPos == position);
		}
	}

	@Override
	public void closeDrawer() {
        mDrawerLayout.closeDrawer(Gravity.START);
	}

	private void selectItem(int position) {
		selectItem(position, false);
    }
    
    private void selectItem(int position, boolean sameItem) {
    	Fragment fragment = null;

		// Settings runs as its own activity; the content fragment stays as it was and the drawer
		// still closes below.
		if(position == MODE_SETTING){
    		Intent intent = new Intent(MainActivity.this, SettingActivity.class);
    		startActivity(intent);
		}else{
    		mHistoryWidget = null;
    		mLastDrawerPos = position;

			// Posts the default indicator state; while the activity is registered in onResume,
			// onIndicatorEvent applies it to the toolbar.
			EventBus.getDefault().post(IndicatorEvent.setDefault());

    		switch (position) {
    		case MODE_LOCAL:
    			fragment = (mLocalPagerFragmentPageDatas != null ? 
    					LocalPagerFragment.newInstance(mLocalPagerFragmentPageDatas, mLocalPagePos) : LocalPagerFragment.newInstance());
    			break;
    		case MODE_REMOTE:
    			// The remote page needs a login; the activity hands over to the login screen and
    			// ends without replacing the fragment or closing the drawer.
    			if(AbsConnectionManager.getInstance().isLogin() == false){
    				openLoginPage();
    				finish();
    				return;
    			}
    			
    			// Server offers WebAPI: paged browser
    			if(AbsConnectionManager.getInstance().isHaveWebApi()){
    				fragment = (mRemotePagerFragmentPageDatas != null ?
    						PagerFragment.newInstance(mRemotePagerFragmentPageDatas, mRemotePagePos) : PagerFragment.newInstance());
    			}
    			// No WebAPI: plain folder list
    			else{
    				// Reuses the last remote bundle so the list reopens in the same folder.
    				// Example: after browsing into a subfolder and switching pages, selecting
    				// remote again shows that subfolder, but a repeat tap (sameItem) clears the
    				// history and puts the root path back.
    				Bundle currentBundle = mRemotePageData.getCurrentBundle();
    				if (currentBundle == null) {
						currentBundle = new Bundle();
					}
    				if (currentBundle.getStringArrayList("browse_path") == null || sameItem) {
    					mRemotePageData.clear();
    					currentBundle.putStringArrayList("browse_path", Common.getRootArrayList());
    				}
    				ResourceListFragment remoteFragment = ResourceListFragment.newInstance(mDSFolderListener, null, currentBundle);
    				mRemotePageData.setCurrentBundle(currentBundle);

    				fragment = remoteFragment;
    			}
    			break;
    		case MODE_TASK:
    			// The task page always starts without history.
    			mTaskPageData.clear();
    			fragment = BackgroundTaskFragment.newInstance(mDoneTaskClickListener);
    			break;
			case MODE_PHOTO_BACKUP:
				fragment = PBStatusFragment.newInstance();
				break;
    		default:
    			// Positions without a case, such as MODE_MIXED, show an empty fragment.
    			fragment = new Fragment();
    			break;
    		}
    		
    		fragmentReplace(fragment);
    		updateTitle();
		}

		mDrawerLayout.closeDrawer(Gravity.START);
    }
    
	private void openLoginPage(){
		Intent intent = new Intent(this, LoginActivity.class);

		// Reads the shared URIs from the current intent again so that they survive the trip
		// through the login screen.
		parcelableArrayList = doHandleIntentExtras(getIntent());
		if(parcelableArrayList != null)
		{
			intent.putParcelableArrayListExtra("shared_intent", parcelableArrayList);
		}
		
		startActivity(intent);
	}

	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
        // Brings the toggle icon in line with the drawer state restored after onCreate.
        mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The content fragment gets the new configuration forwarded as well, after the toggle.
		if(fragment != null)
			fragment.onConfigurationChanged(newConfig);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        // Rebinds when the service instance is gone or this activity is not bound, for example
        // after a locale change dropped the binding.
        if(BackgroundTaskService.getInstance() == null || mIsBindBackgroundTaskService == false){
        	bindService(new Intent(this, BackgroundTaskService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
        
        registerStatusListener();
		// EventBus registration follows onResume/onPause, so indicator events only reach a visible
		// activity.
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onPause(){
		unRegisterStatusListener();
		EventBus.getDefault().unregister(this);
		super.onPause();
	}
	
	/**
	 * Armed by a first back press that had nothing to undo; a second press while armed leaves the
	 * activity.
	 */
	private boolean backPressed = false;
	@Override
	public void onBackPressed() {
		// Order: close the drawer, then let the fragment pop its own history, then this activity's
		// history, then the two-step exit. Example: on a remote root with empty history, the first
		// press shows the toast and arms backPressed; a second press within 2000 ms calls super,
		// otherwise the handler disarms it.
		if (mDrawerLayout.isDrawerOpen(Gravity.START)){
			mDrawerLayout.closeDrawer(Gravity.START);
			backPressed = false;
		} else {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if(fragment != null && fragment instanceof BrowseHistory){
				if(((BrowseHistory)fragment).popHistory()) {
					backPressed = false;
				}
				else if (popHistory()){
					backPressed = false;
				}
				else if(backPressed){
					super.onBackPressed();
				}else{
					Toast.makeText(this, R.string.check_to_leave_toast, Toast.LENGTH_SHORT).show();
					delayExitHandler.sendEmptyMessageDelayed(0, BACK_DELAY);
					backPressed = true;
				}
			} else {
				if (popHistory()) {
					backPressed = false;
				} else if(backPressed){
					super.onBackPressed();
				}else{
					Toast.makeText(this, R.string.check_to_leave_toast, Toast.LENGTH_SHORT).show();
					delayExitHandler.sendEmptyMessageDelayed(0, BACK_DELAY);
					backPressed = true;
				}
			}
		}
	}
	
    /**
     * Built with the no-argument constructor, so it runs on the thread that creates the activity;
     * its only job is to disarm the exit after BACK_DELAY.
     */
    Handler delayExitHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			backPressed = false;
			super.handleMessage(msg);
		}
	};
	
	private PageData mRemotePageData;
	private PageData mTaskPageData;
	
	/**
	 * Each folder tap records where the user was, pushes the current bundle on the remote history,
	 * and shows a new list for the tapped folder.
	 */
	private AbsResourceFragment.ItemClickListener mDSFolderListener = new AbsResourceFragment.ItemClickListener(){
		public void onItemClicked(Bundle bundle){
			updateRemoteBundle(bundle);
			ResourceListFragment fragment = ResourceListFragment.newInstance(mDSFolderListener, null, bundle);
			fragmentReplace(fragment);
		}
	};
	
	/**
	 * The scroll position in the incoming bundle belongs to the page being left, so it is moved
	 * onto the current bundle before that bundle is pushed. Example: tapping at position 12 with
	 * top -40 stores 12 and -40 in the old bundle, and the new folder's bundle no longer carries
	 * them.
	 */
	private void updateRemoteBundle(Bundle bundle){
		int lastVisiblePosition = bundle.getInt("browse_position", 0);
		int top 				= bundle.getInt("browse_top", 0);
		bundle.remove("browse_position");
		bundle.remove("browse_top");
		
		mRemotePageData.getCurrentBundle().putInt("browse_position", lastVisiblePosition);
		mRemotePageData.getCurrentBundle().putInt("browse_top", top);
		
		addToHistory(mRemotePageData.getCurrentBundle());
		mRemotePageData.setCurrentBundle(bundle);
	}
	
	/**
	 * Pushes the task page's current bundle before showing the fragment, so back returns to the
	 * task list.
	 */
	private BackgroundTaskFragment.TaskItemClickListener mDoneTaskClickListener = new BackgroundTaskFragment.TaskItemClickListener(){
		@Override
		public void onTaskItemClick(Fragment fragment) {
			addToHistory(mTaskPageData.getCurrentBundle());
			fragmentReplace(fragment);
		}
	};
	
	private void fragmentReplace(Fragment fragment) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();

		fragmentTransaction.replace(R.id.content_frame, fragment);

		// Allows replacing from callbacks that arrive after state has been saved without an
		// exception, at the cost of losing that change if the activity is recreated.
		fragmentTransaction.commitAllowingStateLoss();
	}
	
	private final ServiceConnection mConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className,
	            IBinder service) {
	    	
	    	// The service is reached through its static instance, not the binder; the listener is
	    	// set before sendLoadTransferMessage so that a task-load result reported through
	    	// LoadDBTasksListener reaches this activity.
	    	BackgroundTaskService.getInstance().hideOngoing(false);
	    	BackgroundTaskService.getInstance().setLoadDBTasksListener(MainActivity.this);
	        mIsBindBackgroundTaskService = true;
	        
	        BackgroundTaskService.getInstance().sendLoadTransferMessage();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	    	mIsBindBackgroundTaskService = false;
	    }
	};
	
	private ServiceConnection mPlaybackConnection;
	private PlaybackService mPlaybackService = null;

	protected final BroadcastReceiver mNotifyStatusListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only playback completion is acted on here: the player binding is released so the
			// next playAudio binds again; the other registered actions are ignored.
			if (intent.getAction().equals("com.zalvono.dsfile.playbackcomplete")) {
				if(mIsBindPlayerService){
					unbindService(mPlaybackConnection);
					mIsBindPlayerService = false;
				}
			}
		}
	};

	@Override
	public void playAudio(String filename) {
		// A bound player only gets the new path; otherwise the service is started and bound first.
		if(mIsBindPlayerService){
			mPlaybackService.setSongPath(filename);
		}else{
			bindToServiceAndPlay(filename);
		}
	}
	
	private void bindToServiceAndPlay(final String filename){

		Intent intentService = new Intent(this, PlaybackService.class);
		// Started as well as bound, so the service does not depend on this binding alone to keep
		// running.
		startService(intentService);
		
		mPlaybackConnection = new ServiceConnection() 
		{

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) 
			{
				mIsBindPlayerService = true;
				PlaybackService.PlaybackBinder binder = (PlaybackService.PlaybackBinder) service;
 				mPlaybackService = binder.getService();
				// The file name captured when binding is handed over as soon as the binder
				// arrives.
				if(filename != null){
					mPlaybackService.setSongPath(filename);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				mIsBindPlayerService = false;
				mPlaybackService = null;
			}
		};

		bindService(intentService, mPlaybackConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void registerStatusListener() {
		// Six playback actions are registered on the local broadcast manager; registration lasts
		// from onResume to onPause.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zalvono.dsfile.playstatechanged");
		intentFilter.addAction("com.zalvono.dsfile.playbackcomplete");
		intentFilter.addAction("com.zalvono.dsfile.bufferingchanged");
		intentFilter.addAction("com.zalvono.dsfile.preparechanged");
		intentFilter.addAction("com.zalvono.dsfile.playfailed");
	     intentFilter.addAction("com.zalvono.dsfile.isplaying");

		LocalBroadcastManager.getInstance(this).registerReceiver(mNotifyStatusListener, intentFilter);
	}

	private void unRegisterStatusListener() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotifyStatusListener);
	}

	@Override
	public void addToHistory(Bundle bundle) {
		// The history stack is chosen by the drawer's checked position; bundles for any page other
		// than remote or task are dropped.
		int position = mDrawerFragment.getCheckedItemPosition();

		if(position == MODE_REMOTE) {
			mRemotePageData.push(bundle);
		} else if (position == MODE_TASK) {
			mTaskPageData.push(bundle);
		}
	}

	@Override
	public boolean popHistory() {
		// Returns false for pages without a stack or when the stack is empty, which lets
		// onBackPressed go on to the exit check.
		int position = mDrawerFragment.getCheckedItemPosition();

		PageData pageData;
		if(position == MODE_REMOTE) {
			pageData = mRemotePageData;
		} else if (position == MODE_TASK)
		{
			pageData = mTaskPageData;
		}
		else
			return false;

		Bundle previousBundle = pageData.pop();
		if(previousBundle == null){
			return false;
		}

		// The popped bundle becomes current again, so a later push or page reselection starts from
		// it.
		pageData.setCurrentBundle(previousBundle);

		Fragment fragment;

		if(position == MODE_REMOTE) {
			fragment = ResourceListFragment.newInstance(mDSFolderListener, null, previousBundle);
		} else {
			fragment = BackgroundTaskFragment.newInstance(mDoneTaskClickListener, previousBundle);
		}
		fragmentReplace(fragment);

		return true;
	}

	/**
	 * A forwarded "shared_intent" list takes priority over SEND actions; any other intent yields
	 * null. A list that comes out empty shows the unsupported-file toast and calls finishAffinity,
	 * and is still returned.
	 */
	private ArrayList<Uri> doHandleIntentExtras(Intent intent) {
		ArrayList<Uri> imageUris = null;

		// Shared items passed along from an earlier step
		if((ArrayList)intent.getParcelableArrayListExtra("shared_intent") != null){
			imageUris = intent.getParcelableArrayListExtra("shared_intent");
		} else if(intent.getAction() != null) {

			if (intent.getAction().compareTo(Intent.ACTION_SEND_MULTIPLE) == 0)
				imageUris = doHandleIntentMulti(intent.getExtras());
            else if (intent.getAction().compareTo(Intent.ACTION_SEND) == 0)
                imageUris = doHandleIntentSingle(intent.getExtras());
		}

		if(imageUris != null && imageUris.size() <= 0){
			Toast.makeText(getApplicationContext(),
					getString(R.string.filetype_unsupported),
					Toast.LENGTH_LONG).show();
			finishAffinity();
		}

		return imageUris;
	}

    private ArrayList<Uri> doHandleIntentSingle(Bundle extras){

        ArrayList<Uri> tmp = new ArrayList<Uri>();
        // A missing EXTRA_STREAM gives an empty list, which the caller treats as unsupported.
        Object uri = extras.get(Intent.EXTRA_STREAM);
        if(uri == null) {
            return tmp;
        }

		tmp.add((Uri) uri);
		return tmp;
    }

    private ArrayList<Uri> doHandleIntentMulti(Bundle extras){

        ArrayList<Uri> tmp = new ArrayList<Uri>();

        // Copies into a new list so the returned list is separate from the extras bundle's list.
        ArrayList<Uri> arrays = (ArrayList<Uri>)extras.get(Intent.EXTRA_STREAM);
        if(arrays == null) {
            return tmp;
        }
        for (int i = 0; i < arrays.size(); i++)
            tmp.add(arrays.get(i));

		return tmp;
    }

	/**
	 * Copies each shared URI into dstPath and returns the number of failed files, or -1 when the
	 * user stops everything or cancels at a name clash; onPostExecute ends the activity in every
	 * case.
	 */
	final class CopyFileTask extends AsyncTask<Uri, CopyProgress, Integer> {
		private ProgressDialog dialog = null;
		/**
		 * Written by the dialog buttons on the main thread and read by the copy loop on the worker
		 * thread at each 1 MiB step.
		 */
		private CancelTaskException.State cancel = CancelTaskException.State.CANCEL_NONE;
		private String dstPath = "";

		public void setDestination(String dst) {
			dstPath = dst;
		}

		@Override
		protected void onProgressUpdate(CopyProgress... progress) {

			// Skips the dialog when the activity is going away, so no window is shown for a
			// finishing activity.
			if(isFinishing() || isDestroyed()) return;

			if (dialog == null) {
				dialog = new ProgressDialog(MainActivity.this);

				dialog.setIndeterminate(true);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setMessage("Copying");
				dialog.setCancelable(false);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								cancel = CancelTaskException.State.CANCEL_ONE;
							}
						});
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
						getString(R.string.stop),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								cancel = CancelTaskException.State.CANCEL_ALL;
							}
						});
			}

			// An update with data shows the dialog; an empty publishProgress() call dismisses it
			// and drops it, so the next file builds a fresh one.
			if (progress != null && progress.length > 0) {
				dialog.show();

				if(progress[0].fileSize > 0){
					dialog.setIndeterminate(false);
					dialog.setMessage(String.format(
							Locale.US,
							"%s (%d/%d bytes)...",
							progress[0].filename,
							progress[0].progress,
							progress[0].fileSize));
					// Percentage of bytes copied; example: 3 MiB of 12 MiB gives 0.25 times 100,
					// which is 25.
					dialog.setProgress((int) ((float) ((float) progress[0].progress / (float) progress[0].fileSize) * 100));
				} else {
					dialog.setMessage(String.format(
							Locale.US,
							"%s (%d bytes)...",
							progress[0].filename,
							progress[0].progress));
					dialog.setIndeterminate(true);
				}
			} else {
				dialog.dismiss();
				dialog = null;
			}
		}

		@Override
		protected Integer doInBackground(Uri... params) {

			Integer failedCount = 0;
			for (Uri fileUri : params) {
				BufferedInputStream is = null;
				BufferedOutputStream os = null;
				OutputStream fos = null;
				File partialFile = null;
				DocumentFile partialDocument = null;
				int overWriteMode = 0;
				try {

					is = FileUtil.getInputStream(MainActivity.this, fileUri);
					long contentLength = FileUtil.getContentLength(MainActivity.this, fileUri);
					String filename = FileUtil.getFileNameFromUri(MainActivity.this, fileUri);
					publishProgress(new CopyProgress(filename, -1, 0));

					File destFile = new File(dstPath, filename);
					// Canonical paths reject names that resolve outside the destination, such as
					// ones that climb out with "..", and the IOException counts as a failure.
					if (!isInsideFolder(new File(dstPath), destFile)) {
						throw new IOException("Invalid file name: " + filename);
					}
					// onFileExist blocks this worker thread until the user answers the dialog.
					if (destFile.exists()) overWriteMode = onFileExist(filename);
					// An existing file not being overwritten, or a directory, counts as a failure;
					// -1 from the dialog ends the task and OVERWRITE_NONE skips to the next file.
					if ((destFile.exists() == true && overWriteMode != OVERWRITE_ALL) ||
							destFile.isDirectory() == true) {
							failedCount++;

						if (overWriteMode == -1) {
							return overWriteMode;
						} else if (overWriteMode == OVERWRITE_NONE) {
							continue;
						}
					}

					DocumentFile document;
					// A DocumentFile is used where the folder needs the granted tree access;
					// otherwise the file is created and written directly.
					document = FileUtils.getDocumentFile(getApplicationContext(), destFile, false, true);
					if (document != null) {
						fos = getApplicationContext().getContentResolver().openOutputStream(document.getUri());
					} else {
						destFile.createNewFile();
						fos = new FileOutputStream(destFile);
					}
					// Marks the output as partial; it is cleared only after both streams close, so
					// the finally block deletes any output left by an error or a cancel.
					partialFile = destFile;
					partialDocument = document;

					os = new BufferedOutputStream(fos, 64 * 1024);

					int data;
					long dataSize = 0;

					// Reads one byte per call through buffered streams; every 1048576 bytes it
					// checks for a cancel and reports progress. Example: a 2.5 MiB file reports at
					// 1 MiB and 2 MiB only.
					while ((data = is.read()) != -1) {
						os.write(data);
						++dataSize;

						if (dataSize % (1024 * 1024) == 0) {
							if (cancel == CancelTaskException.State.CANCEL_ONE ||
									cancel == CancelTaskException.State.CANCEL_ALL) {
								throw new CancelTaskException(cancel);
							}
							publishProgress(new CopyProgress(filename, contentLength, dataSize));
						}
					}
					os.close();
					fos.close();
					partialFile = null;
				} catch (Exception e) {
					failedCount++;
					SynoLog.e("com.syno.dsfile", "IOException: " + fileUri.toString());
					// Stop-all dismisses the dialog and returns -1; cancelling one file resets the
					// flag so the next file copies normally.
					if (e instanceof CancelTaskException) {
						if (((CancelTaskException) e).state == CancelTaskException.State.CANCEL_ALL) {
							publishProgress();
							return -1;
						} else {
							cancel = CancelTaskException.State.CANCEL_NONE;
						}
					}

				} finally {
					try {
						if (is != null) is.close();
					} catch (IOException ignored) {
					}
					try {
						// Closing the buffered stream also closes the stream it wraps, so fos is
						// closed directly only when the buffer was never made.
						if (os != null) os.close();
						else if (fos != null) fos.close();
					} catch (IOException ignored) {
					}
					if (partialFile != null) {
						if (partialDocument != null) partialDocument.delete();
						else partialFile.delete();
					}
				}
				// Dismisses this file's dialog; each file starts with its own.
				publishProgress();

			}
			return failedCount;
		}

		@Override
		protected void onPostExecute(Integer failedCount) {
			super.onPostExecute(failedCount);

			// The activity finishes whether or not files failed.
			finish();
		}

		/**
		 * The separator is appended so that a sibling with a longer name does not pass. Example:
		 * folder /a/b becomes "/a/b/", so /a/bc/x is rejected while /a/b/x is accepted.
		 */
		private boolean isInsideFolder(File folder, File file) throws IOException {
			String folderPath = folder.getCanonicalPath();
			if (!folderPath.endsWith(File.separator)) {
				folderPath = folderPath + File.separator;
			}
			return file.getCanonicalPath().startsWith(folderPath);
		}
	}
	
	/**
	 * A fileSize of zero or less, such as the -1 sent at the start of each file, makes the dialog
	 * indeterminate.
	 */
	public class CopyProgress {
        public String filename;
        public long fileSize;
        public long progress;

        public CopyProgress(String filename, long fileSize, long progress) {
            this.filename = filename;
            this.fileSize = fileSize;
            this.progress = progress;
        }
    }
	
	/**
	 * Runs the service's queued commands and then polls it every 500 ms, keeping the dialog up
	 * while it reports isRunning; when it stops, the whole task stack is finished.
	 */
	final class UploadFileTask extends AsyncTask<Void, CopyProgress, Integer> {
		private ProgressDialog dialog = null;

		@Override
		protected void onProgressUpdate(CopyProgress... progress) {
			if(isFinishing() || isDestroyed()) return;

			if (dialog == null) {
				dialog = new ProgressDialog(MainActivity.this);

				dialog.setIndeterminate(true);
				// Number and percent text are hidden because this dialog never shows a measured
				// amount.
				dialog.setProgressNumberFormat(null);
				dialog.setProgressPercentFormat(null);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The "[__FILE__]" placeholder is removed, leaving the title without a file name.
                dialog.setTitle(getString(R.string.uploading_filename).replace("[__FILE__]", ""));
				dialog.setCancelable(false);
			}

			if (progress != null && progress.length > 0) {
                dialog.show();

                if(progress[0].fileSize > 0){
                    dialog.setTitle(getString(R.string.uploading_filename).replace("[__FILE__]", ""));
                    dialog.setMessage("");
                    dialog.setIndeterminate(true);
                } else {
                    dialog.setMessage("");
					dialog.setTitle(getString(R.string.uploading_filename).replace("[__FILE__]", ""));
					dialog.setIndeterminate(true);
                }
            } else {
                dialog.dismiss();
                dialog = null;
            }
		}

		@Override
		protected Integer doInBackground(Void... params) {

            int failedCount = 0;
			if (BackgroundTaskService.getInstance() == null){
				return failedCount;
			}

			try {
				// isRunning is set before exec so that the polling loop below waits for the queued
				// work.
				BackgroundTaskService.getInstance().isRunning = true;
				BackgroundTaskService.getInstance().exec();
			} catch (WebIOException e) {
				// On a WebIOException the queue is cleared; other IOExceptions are only printed.
				BackgroundTaskService.getInstance().clear();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Each pass re-posts progress so the dialog stays visible; the loop also ends if the
			// service instance disappears.
			while (BackgroundTaskService.getInstance() != null && BackgroundTaskService.getInstance().isRunning) {
                publishProgress(new CopyProgress(
                        getString(R.string.uploading_filename).replace("[__FILE__]", ""), -1, 0));
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return failedCount;
		}
		
		@Override
		protected void onPostExecute(Integer failedCount) {
			super.onPostExecute(failedCount);

			finishAffinity();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void showGrantPermissionDialog(final int requestCode) {
		// Posted to the main looper so that it can be called from any thread; confirming starts
		// the document-tree picker with the given request code.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GrainPermissionDialogFragment grainPermissionDialogFragment = GrainPermissionDialogFragment.newInstance();
				grainPermissionDialogFragment.setGrainPermissionListener(new GrainPermissionDialogFragment.GrainPermissionListener() {
					@Override
					public void onGrainPermission() {
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
						startActivityForResult(intent, requestCode);
					}
				});
				grainPermissionDialogFragment.show(getSupportFragmentManager(), "GrainPermissionDialogFragment");
			}
		});
	}

	/**
	 * Blocks the calling worker thread until the user answers and returns OVERWRITE_ALL,
	 * OVERWRITE_NONE or -1. It must not run on the main thread: there runOnUiThread executes at
	 * once and the wait below would block the thread that delivers the button clicks.
	 */
	private Integer onFileExist(final String filename) {
		// One-slot result shared between the dialog buttons and the waiting thread; each button
		// clears it before adding its answer.
		final ArrayList ret = new ArrayList();

		class UIRunnable implements Runnable {

			public final Object lockObject = new Object();
			public boolean done;

			@Override
			public void run() {
				done = false;

				AlertDialog dialog = (new AlertDialog.Builder(MainActivity.this))
						.setTitle(getString(R.string.file_exists))
						.setMessage(getString(R.string.file_exists_singular) + filename)
						.setPositiveButton(getString(R.string.overwrite), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								ret.clear();
								ret.add(OVERWRITE_ALL);
                                doFinish();
							}
						})
						.setNegativeButton(android.R.string.cancel, new
								DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ret.clear();
                                        ret.add(-1);
										doFinish();
									}
								})
						.setNeutralButton(R.string.ignore, new
								DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ret.clear();
                                        ret.add(OVERWRITE_NONE);
										doFinish();
									}
								})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.create();
				dialog.setCanceledOnTouchOutside(false);
				// Not cancellable, so the only way out is one of the three buttons, each of which
				// calls doFinish.
				dialog.setCancelable(false);
				dialog.show();
			}

			private void doFinish() {
				synchronized (lockObject) {
					done = true;

					try {
						lockObject.notifyAll();
					} catch (IllegalMonitorStateException e) {
						e.printStackTrace();
					}
				}
			}
		}

		UIRunnable uiRunnable = new UIRunnable();
		// The lock is held before the runnable is posted, and wait releases it, so doFinish cannot
		// notify before the wait begins; the done loop also covers spurious wakeups. An interrupt
		// answers OVERWRITE_NONE, which skips the file.
		synchronized (uiRunnable.lockObject) {
			runOnUiThread(uiRunnable);

			try {
				while (!uiRunnable.done) {
					uiRunnable.lockObject.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				return OVERWRITE_NONE;
			}
		}
		
		return (Integer) ret.get(0);
	}
	
	private View.OnClickListener mRootToolbarClickListener = new View.OnClickListener() {
		// Used while the toolbar shows the drawer icon: toggles the drawer.
		@Override public void onClick(View v) {
			if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
				mDrawerLayout.closeDrawer(Gravity.START);
			} else {
				mDrawerLayout.openDrawer(Gravity.START);
			}
		}
	};

	private Toolbar mToolBar;
	private View.OnClickListener mFolderToolbarClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			// On the local page the back step is posted as an EventBus event; on other pages it
			// goes through onBackPressed and its history rules.
			if (mDrawerFragment.getCheckedItemPosition() == MODE_LOCAL) {
				EventBus.getDefault().post(BackEvent.doBackLocal());
			} else {
				onBackPressed();
			}
		}
	};

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onIndicatorEvent(IndicatorEvent indicatorEvent) {
		if (indicatorEvent.isBack()) {
			mDrawerToggle.setDrawerIndicatorEnabled(false);
			mToolBar.setNavigationOnClickListener(mFolderToolbarClickListener);
		} else {
			mDrawerToggle.setDrawerIndicatorEnabled(true);
			mToolBar.setNavigationOnClickListener(mRootToolbarClickListener);
		}
	}

	private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The binding is dropped and the flag cleared so that onResume binds again; the cache
			// is emptied as well.
			if (mIsBindBackgroundTaskService) {
				unbindService(mConnection);
			}
			mIsBindBackgroundTaskService = false;
			CacheManager.getInstance().clearCache();
		}
	};
}
