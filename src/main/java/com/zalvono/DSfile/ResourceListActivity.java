/*
 * Browses a remote WebDAV folder tree, as one main panel on phones or as a list panel beside a
 * main panel on tablets, and also serves as a folder picker for copy and move. The history list
 * mHistoryList drives refresh. For picture or text paths, refresh shows a viewer fragment. For
 * other paths it calls doEnumResources, which loads the listing through CacheManager on a
 * background work, then filters and sorts it and installs a new list fragment. Folder, rename,
 * delete, copy and move operations queue commands on the shared service in Common.gBoundService
 * and run them through execCommand; copy and move first open a picker and finish in
 * onActivityResult. A broadcast receiver drops cached listings touched by finished remote actions
 * and schedules a delayed refresh.
 */
package com.zalvono.DSfile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zalvono.DSfile.app.AbstractBasicFragmentActivity;
import com.zalvono.DSfile.app.AbstractResourceFragmentActivity;
import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.item.AdvancedItemComparator;
import com.zalvono.DSfile.item.AdvancedItemListAdapter;
import com.zalvono.DSfile.item.resource.CollectionItem;
import com.zalvono.DSfile.item.resource.FileItem;
import com.zalvono.DSfile.item.resource.ParentCollectionItem;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.item.resource.ResourceItemComparator;
import com.zalvono.DSfile.item.resource.ResourceItemFactory;
import com.zalvono.DSfile.widget.AdvancedContentListFragment;
import com.zalvono.DSfile.widget.NavigationBar;
import com.zalvono.lib.manager.CacheFileManager;
import com.zalvono.lib.net.NetDownloadItem;
import com.zalvono.lib.object.BaseItem;
import com.zalvono.lib.task.AbstractThreadWork;
import com.zalvono.lib.util.DeviceInfo;
import com.zalvono.lib.util.FileSortType;
import com.zalvono.lib.util.Utilities;
import com.zalvono.lib.util.Utils;
import com.zalvono.lib.util.WebdavProcesser;
import com.zalvono.lib.webdav.Command;
import com.zalvono.lib.webdav.Webdav;
import com.zalvono.lib.webdav.command.Copy;
import com.zalvono.lib.webdav.command.Delete;
import com.zalvono.lib.webdav.command.MkDir;
import com.zalvono.lib.webdav.command.Move;
import com.zalvono.lib.webdav.command.Rename;
import com.zalvono.lib.widget.ContentFileFragment;
import com.zalvono.lib.widget.ContentListFragment;
import com.zalvono.lib.widget.DownloadFileManager;
import com.zalvono.lib.widget.ImageFragment;
import com.zalvono.lib.widget.WebviewFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ResourceListActivity extends AbstractResourceFragmentActivity {

	/**
	 * Extra key put on the home-screen shortcut broadcast in addShortcut, always with the value
	 * false.
	 */
	private static final String DUPLICATE = "duplicate";

	/**
	 * Set when a finished remote action touches the shown folder while edit mode is active;
	 * handleDestroyActionMode consumes it so the reload waits until editing ends and the marked
	 * selection is not replaced mid-edit.
	 */
	private boolean mNeedReload = false;
	/**
	 * Set at the end of init so the first onResume after it refreshes both panels with FORCE_MODE;
	 * onResume clears it, and later resumes only refresh the main panel under narrower conditions.
	 */
	private boolean mCallAfterInit = false;
	/**
	 * True once bindService succeeded here or the connection attached the service; onDestroy only
	 * unbinds when it is set.
	 */
	private boolean isBindServiceActivity = false;
	/**
	 * Most recent options dialog built by moreAction or doAdd; doMakeDirectory dismisses it after
	 * a valid folder name is accepted.
	 */
	private AlertDialog mPopup;

	/**
	 * Sort type last applied to the shown lists, null until the first enumeration or sortContent;
	 * lets sortContent skip re-sorting when the preference has not changed.
	 */
	private FileSortType mFileSortType = null;
	/**
	 * Latest list-panel enumeration work, kept so cancelling the main-panel progress dialog can
	 * end it too.
	 */
	private AbstractThreadWork refreshRightPanelWork = null;

	/**
	 * Cancels a folder selection: hands RESULT_CANCELED and the launching intent back to the
	 * caller and finishes. The view argument is unused, so the cancel menu item calls it with
	 * null.
	 */
	private final View.OnClickListener mCancelSelectMode = new View.OnClickListener() {
		@Override
		public void onClick (View v) {
			Intent intent = getIntent();

			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
	};

	/**
	 * Item "more" handler that only forwards ResourceItem instances to the action dialog; other
	 * AdvancedItem types are ignored.
	 */
	AdvancedItem.OnMoreAction moreAction = new AdvancedItem.OnMoreAction(){
		@Override
		public void OnClickListener(AdvancedItem item){
		    if(item instanceof ResourceItem){
		        moreAction((ResourceItem)item);
		    }
		}
	};

	/**
	 * receiver related.
	 */
	private static final String RECEIVER_REMOTE = "receiver_remote";

	/**
	 * Reacts to finished remote actions and progress-finish broadcasts. Broadcasts that carry a
	 * destination name remove the cached listing of each affected directory. When the shown folder
	 * is among them, a reload is scheduled, or deferred while edit mode is on.
	 */
	private final BroadcastReceiver mRemoteStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.zalvono.DSfile.remote_action_done")
					|| action.equals("com.zalvono.DSfile.progress_finish")) {
				Bundle bundle = intent.getExtras();

				// Broadcasts without a destination name are ignored entirely.
				if (bundle.containsKey("tr_dstname")) {
					// Normalised so the string comparison against the directory of the destination
					// and source names can match the shown folder.
					String curdir = Utilities.removeRedundantPath(mCurrentPath);
					String dstdir = Utilities.getDirPath(bundle.getString("tr_dstname"));
					String srcdir = null;
					Command.CommandName command = Command.CommandName.NONE;

					if (bundle.containsKey("tr_srcname")) {
						srcdir = Utilities.getDirPath(bundle.getString("tr_srcname"));
					}

					if (bundle.containsKey("tr_command")) {
						// Enum.valueOf throws IllegalArgumentException if the extra is not a
						// CommandName constant name.
						command = Command.CommandName.valueOf(bundle.getString("tr_command"));
					}

					// A move changes two folders, the one it left and the one it reached, so the
					// source directory also counts, but only when its name was supplied.
					boolean isMoveCommand = (Command.CommandName.MOVE == command) && null != srcdir;

					// Both cache entries are removed even when the shown folder is elsewhere, so a
					// later visit to those folders does not rely on a stale listing.
					CacheManager cacheMgr = new CacheManager(getFilesDir());
					cacheMgr.removeFile(dstdir);

					if (isMoveCommand) {
						cacheMgr.removeFile(srcdir);
					}

					// compareTo returns 0 only for equal strings, so a reload happens only when
					// the shown folder is the destination, or on a move, the source.
					if ((0 == curdir.compareTo(dstdir)) 
							|| (isMoveCommand && (0 == curdir.compareTo(srcdir)))) {
						// Reloading now would replace the list and drop the items marked for
						// editing, so the reload waits for handleDestroyActionMode.
						if (mActionModeTool.isEditing()) {
							mNeedReload = true;
						} else {
							sendDelayedMessage(1, 3000L);
						}
					}
				}
			}
		}
	};

	// do refresh action.
	private final AbstractBasicFragmentActivity.ProcessCommandAction mProcessCommandAction = new AbstractBasicFragmentActivity.ProcessCommandAction() {
		// Called after commands, downloads and uploads complete; it schedules message 1 with a
		// 3000 ms delay instead of reloading at once.
		@Override
		public void refresh () {
			sendDelayedMessage(1, 3000L);
		}
	};

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is only kept while a WebDAV client exists. onDestroy unbinds only
			// when isBindServiceActivity is set.
			if (null != Common.gWebdavClient) {
				// The binder is cast to BackgroundTaskService.LocalBinder, so the service must be
				// the in-process one started in onCreate.
				Common.gBoundService = ((BackgroundTaskService.LocalBinder)service).getService();
				Common.gBoundService.hideOngoing(false);
				// Progress from the shared WebDAV client is reported through the bound service
				// from here on.
				Common.gBoundService.bindOnProgressListener(Common.gWebdavClient);
				isBindServiceActivity = true;
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clearing the shared reference makes every file operation in this class, which all
			// check for null first, do nothing until a new binding arrives.
			Common.gBoundService = null;
		}
	};

	/**
	 * Re-sorts the already loaded panels in place with the current sort preference, without
	 * contacting the server. It runs only when the preference differs from mFileSortType, then
	 * records it. After re-sorting, the list panel re-checks the entry for the current path, which
	 * is the last history element.
	 */
	private void sortContent () {
		FileSortType type = Utils.getFileSortType(this);

		// Sort items in main panel and refresh UI directly.
		if (null == mFileSortType || type != mFileSortType) {
			ContentListFragment main = getMainFragment();
			AdvancedItemComparator comparator = new ResourceItemComparator(type); 

			if (null != main && main instanceof AdvancedContentListFragment) {
				((AdvancedContentListFragment)main).sortContent(comparator);
			}

			ContentListFragment list = getListFragment();

			if (null != list && list instanceof AdvancedContentListFragment) {
				((AdvancedContentListFragment)list).sortContent(comparator);

				// With one history entry only the root is shown and nothing in the list needs to
				// be checked.
				if (1 < mHistoryList.size()) {
					String path = mHistoryList.get(mHistoryList.size()-1);
					list.setItemCheckedById(path, true);
				}
			}

			mFileSortType = type;
		}
	}

	/**
	 * Get show file path source for navigation bar.
	 */
	@Override
	protected NavigationBar.NavigationTab getNavigationMode () {
		return NavigationBar.NavigationTab.REMOTE;
	}

	/**
	 * Refresh interface.
	 */
	@Override
	protected void refreshContent () {
		// Forces a reload of both panels with FORCE_MODE rather than CACHE_MODE.
		refresh(RefreshMode.BOTH, CacheFileManager.EnumMode.FORCE_MODE);
	}

	/**
	 * This method for delayed refresh.
	 */
	@Override
	protected void delayedRefresh (Bundle bundle) {
		// The delayed refresh only reloads the main panel; the bundle is not read.
		refresh(RefreshMode.MAIN, CacheFileManager.EnumMode.FORCE_MODE);
	}

	@Override
	protected void doLogout () {
		DeviceInfo info = Common.getDeviceInfo(this);

		Common.clearLoginInfo();

		int deep = 1 + (info.isTablet() ? 1 : 0);
		if (deep >= getHistoryDeep()) {
			Intent intent = new Intent("com.zalvono.dsfile.LOGIN");
			startActivity(intent);
		}

		playAudio("");

		finish();
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		// Launch extras are kept for later reads of browse_size and select_mode.
		mBundle = getIntent().getExtras();

		setContentView(R.layout.resource_list_page);

		// check webdav client instance
		// this should exist for browser item & image url path generation
		if (false == Common.isInfoAvailable()) {
			Common.clearLoginInfo();
		} else {
			if (null == Common.gBoundService) {
				isBindServiceActivity = bindService(new Intent(this, BackgroundTaskService.class), mConnection, Context.BIND_AUTO_CREATE);
				if (!isBindServiceActivity) {
					Intent service = new Intent(getBaseContext(), BackgroundTaskService.class);	

					startService(service);
					isBindServiceActivity = bindService(new Intent(this, BackgroundTaskService.class), mConnection, Context.BIND_AUTO_CREATE);
				}
			}

			// init runs without waiting for onServiceConnected, which Android delivers
			// asynchronously, so Common.gBoundService may still be null during the first refresh.
			init();
		}
	}

	@Override
	public void onDestroy() {

		if (isBindServiceActivity) {
			// Unbinding only when this instance bound keeps the call balanced with onCreate and
			// the connection callback.
			unbindService(mConnection);
		}

		super.onDestroy();
	}

	@Override
	protected void init () {
		// forbidden invalid call on resume.
		isInitialized = false;

		super.init();

		DeviceInfo info = Common.getDeviceInfo(this);

		// If in Select Mode, replace cancel button action
		if ((BrowseMode.SELECT_FOLDER_MODE == getBrowseMode()) && info.isTablet()) {
			setOnActionDoneClickListener(mCancelSelectMode);
		}

		mCallAfterInit = true;

		isInitialized = true;
	}

	@Override
	protected boolean isShowingTab () {
		return true;
	}

	/**
	 * Returns the shown folder as the chosen destination, together with the select_mode this
	 * picker was launched with. The caller reads both from the extras in its onActivityResult.
	 */
	private void finishSelectFolder () {
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		bundle.putString("browse_path", mCurrentPath);
		bundle.putString("select_mode", mBundle.getString("select_mode"));
		intent.putExtras(bundle);

		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/*
	 * Enum Resource
	 */
	private void refresh (RefreshMode refreshMode, CacheFileManager.EnumMode enumMode) {
		DeviceInfo info = Common.getDeviceInfo(this);
		int size = mHistoryList.size();

		updateCurrentPath();
		// Reset before choosing content; getSpecialFragment sets it back to COMMON only when it
		// builds a viewer, and doEnumResources reads it to decide list filtering.
		setSpecialContent(SpecialContent.NONE);

		if (info.isTablet()) {
			FrameLayout frameList = (FrameLayout) findViewById(R.id.ResourceList_List);

			// if under landscape, list will hidden, must show it before enum
			// list.
			if (View.GONE == frameList.getVisibility()) {
				frameList.setVisibility(View.VISIBLE);
			}

			// At the root path, enumerate it into the list panel.
			if (1 == size) {
				doEnumResources(enumMode, RefreshMode.LIST, mCurrentPath);

				// Assure main panel not null.
				if (null == getSupportFragmentManager()
						.findFragmentById(R.id.ResourceList_Main)) {
					EmptyImageFragment fragment = new EmptyImageFragment();
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();

					transaction.replace(R.id.ResourceList_Main, fragment);
					// commitAllowingStateLoss does not throw when the activity state has already
					// been saved.
					transaction.commitAllowingStateLoss();
				}
			}
			// Show special fragment.
			else {
				if (RefreshMode.MAIN == refreshMode
						|| RefreshMode.BOTH == refreshMode) {
					// if need refresh main panel, and selected item is special
					// content.
					if (Utils.isSpecialContent(false, mCurrentPath)) {
						// FORCE_MODE turns into the forceRefresh flag of the viewer, so a forced
						// refresh also reloads the picture.
						Fragment fragment = getSpecialFragment(mCurrentPath, CacheFileManager.EnumMode.FORCE_MODE == enumMode);

						showSpecialFragment(R.id.ResourceList_Main, fragment);
					} else {
						doEnumResources(enumMode, RefreshMode.MAIN, mCurrentPath);
					}
				}

				if (RefreshMode.LIST == refreshMode
						|| RefreshMode.BOTH == refreshMode) {
					doEnumResources(enumMode, RefreshMode.LIST, mHistoryList.get(size-2));
				}
			}

			// must refresh menu, to show sort/order options.
			refreshMenu();
		} else {
			// if need refresh main panel, and selected item is special content.
			if (Utils.isSpecialContent(false, mCurrentPath)) {
				Fragment fragment = getSpecialFragment(mCurrentPath, CacheFileManager.EnumMode.FORCE_MODE == enumMode);

				showSpecialFragment(R.id.ResourceList_Main, fragment);
			} else {
				doEnumResources(enumMode, RefreshMode.MAIN, mCurrentPath);
			}
		}
	}

	/**
	 * Click handling for the tablet list panel. The parent item cancels and finishes this
	 * activity. Audio is streamed from a secure URL. A folder or a special file replaces the last
	 * history entry, or appends it at the root, so the list stays on the parent and only the main
	 * panel reloads from cache. For example, history "/", "/a" and a click on "/b" give "/", "/b".
	 * Other files are streamed when they are streaming video and otherwise downloaded and opened.
	 */
	private void bindListItemClickAction (final ContentListFragment fragment) {
		fragment.setOnItemClickAction(new ContentListFragment.OnItemClickAction() {
			@Override
			public void action (BaseItem item, int index) {
				String path = ((ResourceItem) item).getHref();

				if (item instanceof ParentCollectionItem) {
					setResult(Activity.RESULT_CANCELED, null);
					finish();
				} else {
					if (Utils.isAudioContent(true, path)) {
						// play music.
						playAudio(Common.gWebdavClient.generateSecureURL(Common.gUseHttps, path));
					} else {
						boolean isCollection = ((ResourceItem) item).getItemType() == AdvancedItem.ItemType.COLLECTION_MODE;
						boolean isSpecial = Utils.isSpecialContent(true, path);

						if (isCollection || isSpecial) {
							int size = mHistoryList.size();

							if (1 == size) {
								mHistoryList.add(path);
							} else {
								mHistoryList.set(size-1, path);
							}

							refresh(RefreshMode.MAIN, CacheFileManager.EnumMode.CACHE_MODE);
						} else {
							if (Utils.isStreamingVideo(ResourceListActivity.this, path)) {
								openRemoteFile((ResourceItem)item);
							} else {
								doDownloadOpen((ResourceItem) item);
							}
						}
					}
				}
			}

			@Override
			public void checked (BaseItem item, int index) {
				// do nothing.
			}

			@Override
			public void longClick (BaseItem item, int index) {
			}
		});
	}

	/**
	 * Click handling for the main panel. Folders open a deeper browser activity through
	 * procCollection. Files are ignored while picking a folder; otherwise special files open a
	 * viewer activity, audio is streamed, streaming video is opened remotely, and anything else is
	 * downloaded and then opened.
	 */
	private void bindMainItemClickAction (final ContentListFragment fragment) {
		fragment.setOnItemClickAction(new ContentListFragment.OnItemClickAction() {
			@Override
			public void action (BaseItem item, int index) {
				ResourceItem rItem = (ResourceItem) item;

				if (AdvancedItem.ItemType.COLLECTION_MODE == rItem.getItemType()) {
					procCollection(rItem);
				} else if (AdvancedItem.ItemType.FILE_MODE == rItem.getItemType()) {
					if (BrowseMode.SELECT_FOLDER_MODE != getBrowseMode()) {
						String path = rItem.getHref();

						if (Utils.isSpecialContent(true, path)) {
							procSpecialItem(rItem);
						} else if (Utils.isAudioContent(true, path)) {
							// play music.
							playAudio(Common.gWebdavClient.generateSecureURL(Common.gUseHttps, path));
						} else {
							if (Utils.isStreamingVideo(ResourceListActivity.this, path)) {
								openRemoteFile(rItem);
							} else {
								doDownloadOpen(rItem);
							}
						}
					}
				}
			}

			@Override
			public void checked (BaseItem item, int index) {
				// Marking changes the marked count, which decides whether the edit-mode menu
				// groups are enabled.
				if (mActionModeTool.isEditing()) {
					refreshMenu();
				}
			}

			@Override
			public void longClick(BaseItem item, int index) {
				// Long-press opens the action dialog only outside edit mode and outside folder
				// selection.
				if (!mActionModeTool.isEditing() && BrowseMode.SELECT_FOLDER_MODE != getBrowseMode() && item instanceof ResourceItem) {
					moreAction((ResourceItem)item);
				}
			}
		});
	}

	/**
	 * Picks the option set by item kind. A folder at history depth 1 offers only DOWNLOAD, and
	 * deeper folders offer five options. Under HTTPS every non-folder item gets the list without
	 * OPEN; this is checked before the FileItem test. Other files get all options or the list
	 * without SHORTCUT, depending on Utils.isSupportHomeShortCut. An item that matches none of
	 * these gets no dialog.
	 */
	private void moreAction(final ResourceItem item){

		AlertDialog.Builder builder = new AlertDialog.Builder(ResourceListActivity.this);

		RemoteFileClickOptions[] items = null;

		if (item instanceof CollectionItem){
			if (getHistoryDeep() == 1){
				items = RemoteFileClickOptions.getFirstLevelFolderActions();
			} else {
				items = RemoteFileClickOptions.getFolderActions();
			}
		} else if (Common.gUseHttps) {
			items = RemoteFileClickOptions.getHttpsActions();
		} else if (item instanceof FileItem) {
			if (Utils.isSupportHomeShortCut(this)) {
				items = RemoteFileClickOptions.getFileActions();
			} else {
				items = RemoteFileClickOptions.getKindleActions();
			}
		}

		if (null != items) {
			final RemoteFileClickOptions[] opt_items = items;

			mPopup = builder.setItems(RemoteFileClickOptions.getOptions(this, opt_items), new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					// which indexes the same array the labels were built from, so the chosen
					// position maps to the right option.
					RemoteFileClickOptions opt = opt_items[which];

					// With no bound service the dialog closes and the choice is silently dropped.
					if (null != Common.gBoundService) {
						if (RemoteFileClickOptions.DOWNLOAD == opt) {
							List<SelectedItem> list = new ArrayList<SelectedItem>();
							boolean isCollection = (item.getItemType() == AdvancedItem.ItemType.COLLECTION_MODE);

							list.add(new SelectedItem(item.getHref(), item.getContentLength(), isCollection));
							downloadSelect(list, null, mProcessCommandAction, true);
						} else if (RemoteFileClickOptions.EMAIL_LINK == opt) {
							mailLink(item);
						} else if (RemoteFileClickOptions.OPEN == opt) {
							openRemoteFile(item);
						} else if (RemoteFileClickOptions.RENAME == opt) {
							doRename(item);
						} else if (RemoteFileClickOptions.DELETE == opt) {
							doDelete(item);
						} else if (RemoteFileClickOptions.DOWNLOAD_OPEN == opt) {
							doDownloadOpen(item);
						} else if (RemoteFileClickOptions.SHORTCUT == opt) {
							addShortcut(item);
						} else if (RemoteFileClickOptions.COPY == opt) {
							// The item is recorded as the last long-clicked one before the
							// destination picker starts; doCopy and doMove clear it again with
							// clearLongClickItem.
							setLastLongClickItem(item);
							doCopySelect();
						} else if (RemoteFileClickOptions.MOVE == opt) {
							setLastLongClickItem(item);
							doMoveSelect();
						}
					}
				}
			})
			.setTitle(R.string.action).show();
		}
	}

	/**
	 * Actions of the remote item dialog, each holding the string resource id of its label.
	 */
	public enum RemoteFileClickOptions {
		OPEN(R.string.open),
		DOWNLOAD(R.string.download),
		DOWNLOAD_OPEN(R.string.download_open),
		DELETE(R.string.delete),
		RENAME(R.string.rename),
		COPY(R.string.copy),
		MOVE(R.string.move),
		EMAIL_LINK(R.string.email_link),
		SHORTCUT(R.string.homescreen_shortcut);

		private final int id;

		RemoteFileClickOptions(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/*
		 * Get all remote file options
		 */
		public static RemoteFileClickOptions[] getFileActions () {
			// values() keeps declaration order, so the full list shows the options in the order
			// declared above.
			return values();
		}

		/*
		 * Get file options without home screen shortcut
		 */
		public static RemoteFileClickOptions[] getKindleActions () {
			RemoteFileClickOptions[] options = {
				OPEN,
				DOWNLOAD,
				DOWNLOAD_OPEN,
				DELETE,
				RENAME,
				COPY,
				MOVE,
				EMAIL_LINK
			};

			return options;
		}

		public static RemoteFileClickOptions[] getHttpsActions () {
			// No OPEN item.
			RemoteFileClickOptions[] options = {
				DOWNLOAD,
				DOWNLOAD_OPEN,
				DELETE,
				RENAME,
				COPY,
				MOVE,
				EMAIL_LINK
			};

			return options;
		}

		public static RemoteFileClickOptions[] getFolderActions () {
			RemoteFileClickOptions[] options = {
				DOWNLOAD,
				DELETE,
				RENAME,
				COPY,
				MOVE
			};

			return options;
		}

		public static RemoteFileClickOptions[] getFirstLevelFolderActions () {
			RemoteFileClickOptions[] options = {
				DOWNLOAD
			};

			return options;
		}

		/**
		 * Builds the label array in parallel with options, so label i belongs to options[i]; an
		 * empty array gives an empty list.
		 */
		public static CharSequence[] getOptions (Context context, RemoteFileClickOptions[] options) {
			CharSequence[] array = new CharSequence[options.length];

			for (int i = 0; i < (options.length); i++) {
				array[i] = context.getText(options[i].getId());
			}

			return array;
		}
	}

	public enum MenuAddOptions {
		NEW_FOLDER(R.string.new_folder),
		UPLOAD_FILE(R.string.upload_file);

		private final int id;

		MenuAddOptions(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Labels follow values() order, which doAdd relies on when it maps the clicked index back
		 * with values()[which].
		 */
		public static CharSequence[] getArray (Context context) {
			CharSequence[] array = new CharSequence[MenuAddOptions.values().length];
			MenuAddOptions[] menuOpts = MenuAddOptions.values();

			for (int i = 0; i < menuOpts.length; i++) {
				array[i] = context.getText(menuOpts[i].getId());
			}

			return array;
		}
	}

	@Override
	public void onPause () {
		// clear receiver.
		unregisterStatusListener();
		cancelMessage(1);

		super.onPause();
	}

	@Override
	protected void registerStatusListener () {
		// register receiver.
		if (BrowseMode.BROWSE == getBrowseMode()) {
			IntentFilter filter = new IntentFilter();

			filter.addAction("com.zalvono.DSfile.remote_action_done");
			filter.addAction("com.zalvono.DSfile.progress_finish");

			mReceiverManager.register(RECEIVER_REMOTE, mRemoteStatusListener, filter);
		}

		super.registerStatusListener();
	}

	@Override
	protected void unregisterStatusListener () {
		super.unregisterStatusListener();

		if (BrowseMode.BROWSE == getBrowseMode()) {
			// Mirrors registerStatusListener, so only browse mode unregisters the key it
			// registered.
			mReceiverManager.unregister(RECEIVER_REMOTE);
		}
	}

	@Override
	protected void onResume () {
		super.onResume();

		registerStatusListener();

		if (Common.isInfoAvailable()) {
			// Sort items in main panel and refresh UI directly.
			sortContent();
		}

		if (Common.gModeDoLogout) {
			// During a global logout every browser finishes; only one at depth 2 or less opens the
			// login screen first.
			if (2 >= getHistoryDeep()) {
				Intent intent = new Intent("com.zalvono.dsfile.LOGIN");
				startActivity(intent);
			}

			playAudio("");
			finish();
			return;
		}

		CacheManager cacheMgr = new CacheManager(this.getFilesDir());

		if (mCallAfterInit) {
			refresh(RefreshMode.BOTH, CacheFileManager.EnumMode.FORCE_MODE);
			mCallAfterInit = false;
		} else if (1 < getHistoryDeep() && !cacheMgr.isCacheExisted(mCurrentPath) && !Utils.isSpecialContent(false, mCurrentPath)) {
			refresh(RefreshMode.MAIN, CacheFileManager.EnumMode.FORCE_MODE);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		if (false == isInitialized) {
			return false;
		} else {
			DeviceInfo info = Common.getDeviceInfo(this);

			if (SpecialContent.COMMON == getSpecialContent()) {
				// Toggle full-sreen options.
				menu.setGroupVisible(R.id.menu_group_fullscreen, false == isFullScreen());
				menu.setGroupVisible(R.id.menu_group_oriscreen, isFullScreen());

				// Customize mail item.
				MenuItem mailItem = menu.findItem(R.id.menu_item_mail);
				if (null != mailItem) {
					mailItem.setTitle(getString(R.string.email_link));

					if (info.isTablet()) {
						mailItem.setIcon(R.drawable.tablet_ic_menu_maillink);
					} else {
						mailItem.setIcon(R.drawable.ic_menu_maillink);
					}
				}

				Fragment fragment = getContentFragment();
				MenuItem downloadItem = menu.findItem(R.id.menu_item_download);
				if (null != downloadItem) {
					downloadItem.setVisible(fragment instanceof ContentFileFragment);
				}
			} else if (BrowseMode.SELECT_FOLDER_MODE == getBrowseMode()) {
				int deep = getHistoryDeep();

				// Customize done-here/cancel group for select mode.
				// Currently tablet version must always use system back button for quit select.
				menu.setGroupVisible(R.id.menu_group_cancel, false == info.isTablet());
				menu.setGroupVisible(R.id.menu_group_selectall, false);
				menu.setGroupVisible(R.id.menu_group_unselect, false);
				menu.setGroupVisible(R.id.menu_group_donehere, true);
				// The done-here action is only enabled below the root, so the root itself cannot
				// be picked as the destination.
				menu.setGroupEnabled(R.id.menu_group_donehere, 1 < deep);

				MenuItem item = menu.findItem(R.id.menu_item_donehere);

				// change icon and state according to action mode.
				if (null != item) {
					if (FileActionMode.COPY_MODE == mActionMode) {
						item.setTitle(R.string.copy_here);

						if (info.isTablet()) {
							item.setIcon(R.drawable.tablet_ic_menu_copy);
						} else {
							item.setIcon(R.drawable.ic_menu_copy);
						}
					} else if (FileActionMode.MOVE_MODE == mActionMode) {
						item.setTitle(R.string.move_here);

						if (info.isTablet()) {
							item.setIcon(R.drawable.tablet_ic_menu_move);
						} else {
							item.setIcon(R.drawable.ic_menu_move);
						}
					}
				}
			} else { // regular mode
				// Toggle edit mode & cancel items visibility.
				boolean isEditing = mActionModeTool.isEditing();
				menu.setGroupVisible(R.id.menu_group_refresh, false == isEditing);
				menu.setGroupVisible(R.id.menu_group_setting, false == isEditing);
				menu.setGroupVisible(R.id.menu_group_logout, false == isEditing);
				menu.setGroupVisible(R.id.menu_group_add, false == isEditing);
				menu.setGroupVisible(R.id.menu_group_filter, false == isEditing);
				menu.setGroupVisible(R.id.menu_group_edit, false == isEditing);

				menu.setGroupVisible(R.id.menu_group_selectall, isEditing);
				menu.setGroupVisible(R.id.menu_group_unselect, isEditing);
				menu.setGroupVisible(R.id.menu_group_editmode, isEditing);
				menu.setGroupVisible(R.id.menu_group_delete, isEditing);
				menu.setGroupVisible(R.id.menu_group_downloadmode, isEditing);

				if (mActionModeTool.isEditing()) {
					// Example: with two items marked, the edit, delete and download groups are
					// enabled; with none they stay visible but greyed out.
					int size = getMainMarkedItemCount();

					// Enable only when items are marked.
					menu.setGroupEnabled(R.id.menu_group_editmode, (0 < size));
					menu.setGroupEnabled(R.id.menu_group_delete, (0 < size));
					menu.setGroupEnabled(R.id.menu_group_downloadmode, (0 < size));

					updateSelectAllMenuItem(menu);
				} else {
					int deep = getHistoryDeep();
					int itemCount = getMainItemCount();

					// Adding a folder or upload is offered only below the root, where deep is
					// greater than 1.
					menu.setGroupVisible(R.id.menu_group_add, 1 < deep);
					menu.setGroupVisible(R.id.menu_group_logout, Common.isInfoAvailable());

					if (info.isTablet()) {
						menu.setGroupVisible(R.id.menu_group_filter, 0 < itemCount);
						menu.setGroupVisible(R.id.menu_group_edit, 1 < deep);
						// On a tablet, edit is visible below the root and enabled only when the
						// folder also has items.
						menu.setGroupEnabled(R.id.menu_group_edit, (1 < deep && 0 < itemCount));
					} else {
						menu.setGroupVisible(R.id.menu_group_edit, 1 < deep);
						// On a phone, edit is visible below the root and enabled whenever the main
						// panel has items, regardless of depth.
						menu.setGroupEnabled(R.id.menu_group_edit, 0 < itemCount);
						menu.setGroupEnabled(R.id.menu_item_filter, 0 < itemCount);
					}
				}

			}

			return super.onPrepareOptionsMenu(menu);
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		// The menu resource follows the same three cases as onPrepareOptionsMenu, which then
		// shows, hides and enables its groups.
		if (SpecialContent.COMMON == getSpecialContent()) {
			new MenuInflater(this).inflate(R.menu.viewfile_menu, menu);
		} else if (BrowseMode.SELECT_FOLDER_MODE == getBrowseMode()) {
			new MenuInflater(this).inflate(R.menu.select_menu, menu);
		} else {
			new MenuInflater(this).inflate(R.menu.resource_menu, menu);
			new MenuInflater(this).inflate(R.menu.edit_menu, menu);

			// Bind search view action.
			bindSearchViewAction(menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// let superclass handle common menu items.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case android.R.id.home:
			// With more than two history entries, result 4133 carrying "/" is returned; each
			// parent browser's onActivityResult passes it further up until the chain reaches a
			// level that shows the root.
			if (2 < mHistoryList.size()) {
				Intent intent = getIntent();
				Bundle bundle = new Bundle();
				bundle.putString("browse_path", "/");
				intent.putExtras(bundle);
				setResult(4133, intent);
				finish();
			}
			break;
		case R.id.menu_item_download: // to download special content.
		{
			Fragment fragment = getContentFragment();

			if (fragment instanceof ContentFileFragment) {
				ContentFileFragment content = (ContentFileFragment)fragment;
				List<SelectedItem> list = new ArrayList<SelectedItem>();

				// The shown file is downloaded with the size reported by its viewer fragment.
				list.add(new SelectedItem(mCurrentPath, content.getSize()));
				downloadSelect(list, null, mProcessCommandAction, true);
			}
			break;
		}
		case R.id.menu_item_filter:
			showFilterBox();
			break;
		case R.id.menu_item_edit:
			// Without an action mode tool the item is reported as not handled and the action mode
			// switch below is skipped.
			if (null == mActionModeTool) {
				return false;
			}

			mActionModeTool.startEditMode();
			break;
		case R.id.menu_item_add: {
			doAdd();
			break;
		}
		case R.id.menu_item_cancel:
			mCancelSelectMode.onClick(null);
			break;
		case R.id.menu_item_donehere:
			finishSelectFolder();
			break;
		case R.id.menu_item_mail:
			mailLink(Utilities.stripeUrlPath(mCurrentPath));
			break;
		default:
			break;
		}

		return handleActionModeMenuItem(item);
	}

	@Override
	protected boolean handleActionModeMenuItem (MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.menu_item_move:
			doMoveSelect();
			break;
		case R.id.menu_item_copy:
			doCopySelect();
			break;
		case R.id.menu_item_delete:
			doDelete(null);
			break;
		case R.id.menu_item_download:
			{
				// Each marked item carries its collection flag so folders are downloaded as
				// folders; edit mode ends once the download is queued.
				BaseItem[] resItems = getMainMarkedItems();

				if (null != resItems) {
					List<SelectedItem> list = new ArrayList<SelectedItem>();
					
					for (BaseItem item : resItems) {
						ResourceItem rItem = (ResourceItem) item;
						boolean isCollection = (rItem.getItemType() == AdvancedItem.ItemType.COLLECTION_MODE);

						list.add(new SelectedItem(rItem.getHref(), rItem.getContentLength(), isCollection));
					}

					downloadSelect(list, null, mProcessCommandAction, true);

					if (mActionModeTool.isEditing()) {
						mActionModeTool.finishEditMode();
					}
				}

				break;
			}
		default:
			break;
		}

		return true;
	}

	@Override
	protected void handleDestroyActionMode () {
		if (mNeedReload) {
			mNeedReload = false;

			sendDelayedMessage(1, 3000L);
		}
	}

	/**
	 * Offers new folder or upload. Upload opens the local file browser in file-selection mode at
	 * the last used local folder with request 4136. Its result reaches the browse_mode branch of
	 * onActivityResult, because 4136 is excluded from the select_mode branch.
	 */
	private void doAdd () {

		AlertDialog.Builder builder = new AlertDialog.Builder(ResourceListActivity.this);
		mPopup = builder.setItems(MenuAddOptions.getArray(this), new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int which) {
				MenuAddOptions opt = MenuAddOptions.values()[which];

				if (MenuAddOptions.NEW_FOLDER == opt) {
					doMakeDirectory();
				} else if (MenuAddOptions.UPLOAD_FILE == opt) {
					Intent intent = new Intent("com.zalvono.dsfile.LOCALFILELIST");
					Bundle bundle = new Bundle();
					String path = Utils.getLastFolder(ResourceListActivity.this);

					bundle.putString("browse_mode", BrowseMode.SELECT_FILES_MODE.name());
					bundle.putStringArrayList("browse_path", Utilities.getPathHierarchy(path));
					bundle.putString("browse_title", Utilities.getLastName(path));

					bundle.putString("select_mode", FileActionMode.UPLOAD_MODE.name());

					intent.putExtras(bundle);

					startActivityForResult(intent, 4136);
				}
			}
		})
		.setTitle(R.string.add).show();
	}

	private void doMakeDirectory () {
		final EditText txtBox = new EditText(ResourceListActivity.this);

		new AlertDialog.Builder(ResourceListActivity.this)
		.setTitle(R.string.new_folder_title)
		.setMessage(R.string.enter_name)
		.setView(txtBox)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				// The name is appended to the shown folder with exactly one separator: "/docs" and
				// "/docs/" with "new" both give "/docs/new".
				String path = mCurrentPath;
				String name = txtBox.getText().toString();

				if (null != Common.gBoundService) {
					String error = checkInvalidChar(name);
					if ("" != error) {
						// show error message
						AlertDialog.Builder alert
						= new AlertDialog.Builder(ResourceListActivity.this)
						.setTitle(R.string.app_name).setMessage(error)
						.setPositiveButton(android.R.string.ok, null);
						alert.show();
					} else if (0 < name.length()) {
						// mPopup here is the add-options dialog from doAdd; it is closed once a
						// valid name is accepted.
						mPopup.dismiss();
						mPopup = null;

						if (!path.endsWith("/")) {
							path += "/";
						}

						path += name;

						Common.gBoundService.addCommand(new MkDir(Common.gUseHttps, path));
						execCommand();
					}
				}
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Starts a move by asking for a destination source. If any marked item is a folder, only
	 * REMOTE is offered. The choice arrives in the bundle passed to doCopyMoveAction.
	 */
	private void doMoveSelect () {
		SourceOptions[] remote = { SourceOptions.REMOTE };
		SourceOptions[] options = SourceOptions.values();

		// remote folder not allow copy/move to local.
		if (isMainMarkedFolder()) {
			options = remote;
		}

		selectSource(this, new SelectSourceAction() {
			@Override
			public void done(Bundle bundle) {
				doCopyMoveAction(bundle, FileActionMode.MOVE_MODE);
			}
		}, options);
	}

	/**
	 * Opens a destination picker in select-folder mode with request 4134. It is the local file
	 * browser at the last local folder for a LOCAL source, and otherwise a remote browser at the
	 * root. The picker chain returns browse_path and select_mode, and onActivityResult runs doCopy
	 * or doMove with them.
	 */
	private void doCopyMoveAction (Bundle bundle, FileActionMode mode) {
		if (FileActionMode.NONE != mode) {
			String intentName = "com.zalvono.dsfile.RESOURCELIST";
			ArrayList<String> path = Common.getRootArrayList();

			if (bundle.containsKey("select_source") && SourceOptions.LOCAL == SourceOptions.valueOf(bundle.getString("select_source"))) {
				intentName = "com.zalvono.dsfile.LOCALFILELIST";
				path = Utilities.getPathHierarchy(Utils.getLastFolder(this));
			}

			Intent intent = new Intent(intentName);

			if (FileActionMode.MOVE_MODE == mode) {
				bundle.putString("browse_title", getResources().getString(R.string.move));
			} else if (FileActionMode.COPY_MODE == mode) {
				bundle.putString("browse_title", getResources().getString(R.string.copy));
			}

			bundle.putString("browse_oripath", mCurrentPath);
			bundle.putStringArrayList("browse_path", path);
			bundle.putString("browse_mode", BrowseMode.SELECT_FOLDER_MODE.name());
			bundle.putString("select_mode", mode.name());

			intent.putExtras(bundle);

			startActivityForResult(intent, 4134);
		}
	}

	/**
	 * Moves the marked items to path. Remote moves queue one Move command per item, with the
	 * destination directory plus the item's last name. Local moves go through downloadSelect with
	 * false as the last argument. In both cases every item is added to the remote filter set and
	 * marked hidable, so doEnumResources keeps them hidden in later listings.
	 */
	private void doMove (String path, SourceOptions source) {
		if (null != Common.gBoundService && 0 != getMainItemCount()) {
			HashSet<String> set = Common.getFileFilterSet(SourceOptions.REMOTE);
			BaseItem[] resItems = getMainMarkedItems();

			if (SourceOptions.REMOTE == source) {
				// Commands left in the service queue are cleared first, so execCommand runs only
				// this batch.
				Common.gBoundService.clear();
				String pathname = Utilities.convertDirPath(path);

				for (BaseItem item : resItems) {
					ResourceItem rItem = (ResourceItem) item;
					String filename = Utilities.getLastName(rItem.getHref());

					Common.gBoundService.addCommand(new Move(Common.gUseHttps, rItem.getHref(), pathname + filename));
					set.add(rItem.getHref());
					rItem.setHidable(true);
				}

				execCommand();
			} else {
				List<SelectedItem> list = new ArrayList<SelectedItem>();

				for (BaseItem item : resItems) {
					ResourceItem rItem = (ResourceItem) item;

					list.add(new SelectedItem(rItem.getHref(), rItem.getContentLength()));
					set.add(rItem.getHref());
					rItem.setHidable(true);
				}

				downloadSelect(list, path, mProcessCommandAction, false);
			}

			clearLongClickItem();

			if (mActionModeTool.isEditing()) {
				mActionModeTool.finishEditMode();
			}
		}
	}

	/**
	 * Downloads one file to a usable local path and opens it when done. Audio is played locally,
	 * special content opens the local file browser on the downloaded file with its size, and other
	 * files go to openLocalIntent. If no storage path is usable, FileNotFoundException brings up a
	 * dialog whose OK opens the settings screen.
	 */
	private void doDownloadOpen (final ResourceItem item) {
		if (null != Common.gBoundService) {
			try {
				String dstPath = Utils.findUsableFilePath(Utils.getStoreLocation(ResourceListActivity.this, item.getHref()));
				NetDownloadItem downloadItem = new NetDownloadItem(Common.gWebdavClient.generateSecureURL(Common.gUseHttps, item.getHref()),
						dstPath,
						item.getContentLength(),
						Webdav.getWebdavSchemeRegistry());
				final Activity activity = this;
				DownloadFileManager manager = new DownloadFileManager(ResourceListActivity.this, downloadItem, new DownloadFileManager.OnDownload() {
					@Override
					public void error () {
						// show error message
						AlertDialog.Builder alert
						= new AlertDialog.Builder(activity)
						.setTitle(R.string.download).setMessage(R.string.connection_failed)
						.setPositiveButton(android.R.string.ok, null);
						alert.show();
					}

					/*
					 * Callback to process download file finished action.
					 */
					@Override
					public void finish (String path) {
						if (Utils.isAudioContent(false, path)) {
							playAudio(path);
						} else if (Utils.isSpecialContent(false, path)) {
							Bundle bundle = new Bundle();

							bundle.putString("browse_title", Utilities.getLastName(path));
							bundle.putStringArrayList("browse_path", Utilities.getPathHierarchy(path));
							bundle.putString("browse_parent", mTitleText);
							bundle.putString("browse_mode", BrowseMode.BROWSE.name());
							bundle.putLong("browse_size", item.getContentLength());

							Intent intent = new Intent("com.zalvono.dsfile.LOCALFILELIST");
							intent.putExtras(bundle);

							startActivityForResult(intent, 0);
						} else {
							openLocalIntent(activity, path);
						}
					}
				});

				manager.downloadFile();
			} catch (FileNotFoundException e) {
				// show error message
				AlertDialog.Builder alert
				= new AlertDialog.Builder(this)
				.setTitle(R.string.download).setMessage(R.string.download_path_nonaccessiable)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						Intent intent = new Intent("com.zalvono.dsfile.SETTING");

						startActivity(intent);
					}
				});
				alert.show();
			}
		}
	}

	private void doCopySelect () {
		SourceOptions[] remote = { SourceOptions.REMOTE };
		SourceOptions[] options = SourceOptions.values();

		// remote folder not allow copy/move to local.
		if (isMainMarkedFolder()) {
			options = remote;
		}

		selectSource(this, new SelectSourceAction() {
			@Override
			public void done(Bundle bundle) {
				doCopyMoveAction(bundle, FileActionMode.COPY_MODE);
			}
		}, options);
	}

	/**
	 * Same flow as doMove but with Copy commands, and with true passed to downloadSelect. The
	 * items are not added to the filter set or hidden, because copies leave the originals in
	 * place.
	 */
	private void doCopy (String path, SourceOptions source) {
		if (null != Common.gBoundService) {
			if (0 == getMainItemCount()) {
				return;
			}

			BaseItem[] resItems = getMainMarkedItems();

			if (SourceOptions.REMOTE == source) {
				Common.gBoundService.clear();

				String pathname = Utilities.convertDirPath(path);

				for (BaseItem item : resItems) {
					ResourceItem rItem = (ResourceItem) item;
					String filename = Utilities.getLastName(rItem.getHref());

					Common.gBoundService.addCommand(new Copy(Common.gUseHttps, rItem.getHref(), pathname + filename));
				}

				execCommand();
			} else {
				List<SelectedItem> list = new ArrayList<SelectedItem>();

				for (BaseItem item : resItems) {
					ResourceItem rItem = (ResourceItem) item;

					list.add(new SelectedItem(rItem.getHref(), rItem.getContentLength()));
				}

				downloadSelect(list, path, mProcessCommandAction, true);
			}

			clearLongClickItem();

			if (mActionModeTool.isEditing()) {
				mActionModeTool.finishEditMode();
			}
		}
	}

	/**
	 * Renames the given item, or the first marked item when item is null. The new href keeps the
	 * parent part of the old one, and a trailing slash is cut first. For example, "/docs/old/"
	 * with "new" becomes "/docs/new". A name already present in the main panel is refused with an
	 * error.
	 */
	private void doRename (final ResourceItem item) {
		final EditText txtBox = new EditText(this);

		if (null != Common.gBoundService) {
			final String oriName;
			final ResourceItem rItem;

			if (null != item) {
				rItem = item;
			} else {
				if (0 == getMainItemCount()) {
					return;
				}

				rItem = (ResourceItem) getMainMarkedItems()[0];
			}

			oriName = rItem.getHref();
			txtBox.setText(Utilities.getLastName(oriName));
			txtBox.setSelectAllOnFocus(true);

			new AlertDialog.Builder(this)
			.setTitle(R.string.rename)
			.setMessage(R.string.enter_name)
			.setView(txtBox)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					String oldName = oriName;
					String name = txtBox.getText().toString();

					if (null != Common.gBoundService) {
						if (0 < name.length()) {
							String error = checkInvalidChar(name);
							if ("" != error) {
								// show error message
								AlertDialog.Builder alert
								= new AlertDialog.Builder(ResourceListActivity.this)
								.setTitle(R.string.app_name).setMessage(error)
								.setPositiveButton(android.R.string.ok, null);
								alert.show();
							} else {
								// Without this cut, lastIndexOf would find the trailing slash of a
								// folder href and the new name would be nested inside the old
								// folder.
								if (oldName.endsWith("/")) {
									oldName = oldName.substring(0, (oldName.length() - 1));
								}

								String newName = oldName.substring(0, (oldName.lastIndexOf("/") + 1)) + name;

								// check if same name file is existed before rename.
								ContentListFragment fragment = getMainFragment();
								if (fragment.getItemIndexById(newName) >= 0) {
									// show error message.
									AlertDialog.Builder alert
									= new AlertDialog.Builder(ResourceListActivity.this)
									.setTitle(R.string.app_name).setMessage(R.string.error_rename_same_name)
									.setPositiveButton(android.R.string.ok, null);
									alert.show();
								} else {
									Common.gBoundService.clear();
									Common.gBoundService.addCommand(new Rename(Common.gUseHttps, oldName, newName));
									execCommand();
								}
							}
						}
					}
				}
			}).setNegativeButton(android.R.string.cancel, null).show();
		}
	}

	/**
	 * Asks for confirmation, then queues a Delete for the given item, or for every marked item
	 * when item is null. Edit mode ends after the commands run.
	 */
	private void doDelete (final ResourceItem item) {
		AlertDialog.Builder alert
		= new AlertDialog.Builder(this)
		.setTitle(R.string.app_name).setMessage(R.string.delete_select)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick (DialogInterface dialog, int which) {
				if (null != Common.gBoundService) {
					if (null != item) {
						Common.gBoundService.clear();
						Common.gBoundService.addCommand(new Delete(Common.gUseHttps, item.getHref()));
					} else {
						if (0 == getMainItemCount()) {
							return;
						}

						Common.gBoundService.clear();

						BaseItem[] resItems = getMainMarkedItems();

						for (BaseItem markedItem : resItems) {
							ResourceItem rItem = (ResourceItem) markedItem;

							Common.gBoundService.addCommand(new Delete(Common.gUseHttps, rItem.getHref()));
						}
					}

					execCommand();

					if (mActionModeTool.isEditing()) {
						mActionModeTool.finishEditMode();
					}
				}
			}
		}).setNegativeButton(android.R.string.no, null);
		alert.show();
	}

	/**
	 * Uses browse_size from the launch extras, or 0, which procSpecialItem fills in. Setting
	 * COMMON whenever a viewer is built makes the menus switch to the viewer menu.
	 */
	protected Fragment getSpecialFragment (String path, boolean forceRefresh) {
		long size = 0;

		if (mBundle.containsKey("browse_size")) {
			size = mBundle.getLong("browse_size");
		}

		Fragment fragment = getSpecialFragment(this, path, size, forceRefresh);

		if (null != fragment) {
			setSpecialContent(SpecialContent.COMMON);
		}

		return fragment;
	}

	/**
	 * Builds a viewer for a remote path: an ImageFragment for pictures, whose cancel finishes the
	 * activity, or a WebviewFragment for text files. Both load from a secure URL. Other paths give
	 * null.
	 */
	public static Fragment getSpecialFragment (final Activity activity, String path, long size, boolean forceRefresh) {
		ContentFileFragment fragment = null;

		if (Utilities.isPicture(path)) {
			ImageFragment imageFragment = new ImageFragment();
			imageFragment.setSchemeRegistry(Webdav.getWebdavSchemeRegistry());

			imageFragment.setOnCancelListener(new ImageFragment.OnCancelListener() {
				@Override
				public void onCancel () {
					activity.finish();
				}
			});

			imageFragment.setImagePath(
					activity,
					forceRefresh,
					Common.gWebdavClient.generateSecureURL(Common.gUseHttps, path),
					size);

			fragment = imageFragment;
		} else if (Utils.isTextFile(path)) {
			WebviewFragment webview = new WebviewFragment();
			webview.setUrl(Common.gWebdavClient.generateSecureURL(Common.gUseHttps, path));
			fragment = webview;
		}

		return fragment;
	}

	/**
	 * Opens the special file in a new browser activity whose history is this one's plus the file's
	 * href; the content length travels as browse_size for the viewer.
	 */
	private void procSpecialItem (ResourceItem rItem) {
		Intent intent = new Intent("com.zalvono.dsfile.RESOURCELIST");
		Bundle bundle = new Bundle();

		bundle.putString("browse_title", rItem.getTitle());
		ArrayList<String> list = new ArrayList<String>(mHistoryList);
		list.add(rItem.getHref());
		bundle.putStringArrayList("browse_path", list);
		bundle.putString("browse_parent", mTitleText);
		bundle.putString("browse_mode", getBrowseMode().name());
		bundle.putLong("browse_size", rItem.getContentLength());

		intent.putExtras(bundle);

		startActivityForResult(intent, 0);
	}

	/**
	 * Opens the folder in a deeper browser, passing browse and select modes on. In folder
	 * selection, the result of the child comes back through the last branch of onActivityResult
	 * and is handed further up.
	 */
	private void procCollection (ResourceItem rItem) {
		Intent intent = new Intent("com.zalvono.dsfile.RESOURCELIST");
		Bundle bundle = new Bundle();

		bundle.putString("browse_title", rItem.getTitle());
		ArrayList<String> list = new ArrayList<String>(mHistoryList);
		list.add(rItem.getHref());
		bundle.putStringArrayList("browse_path", list);
		bundle.putString("browse_parent", mTitleText);
		bundle.putString("browse_mode", getBrowseMode().name());
		bundle.putString("select_mode", mActionMode.name());

		intent.putExtras(bundle);

		startActivityForResult(intent, 0);
	}

	/*
	 * Enum the current folder's resources
	 */
	private void doEnumResources (CacheFileManager.EnumMode mode, RefreshMode refresh, String path) {
		DeviceInfo info = Common.getDeviceInfo(this);
		final ProgressDialog myDialog = new ProgressDialog(this);

		// In the list panel, file items are hidden when no special content is shown.
		final boolean isListRefresh = (SpecialContent.NONE == getSpecialContent() && RefreshMode.LIST == refresh);
		// Hide the soft keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		myDialog.setMessage(getResources().getString(R.string.processing));
		myDialog.setCanceledOnTouchOutside(false);

		final ResourceListActivity activity = this;
		final AbstractThreadWork work = new AbstractThreadWork() {
			boolean actionSuccess = false;
			String strList = "";
			CacheManager cacheMgr = new CacheManager(getFilesDir());
			List<ResourceItem> resList = null;

			@Override
			public void onWorking () {
				try {
					Bundle tBundle = new Bundle();
					FileFilter filter = null;

					// If need to custom filter action.
					if (RefreshMode.LIST == refresh && SpecialContent.COMMON == getSpecialContent()) {
						// While a viewer is shown, the list panel is filtered by the shown file's
						// name.
						filter = getFileFilterByFilename(mCurrentPath);
					}

					HashSet<String> set = Common.getFileFilterSet(SourceOptions.REMOTE);

					tBundle.putString("browse_mode", getBrowseMode().name());
					tBundle.putString("browse_path", path);
					tBundle.putString("enum_mode", mode.name());

					strList = cacheMgr.doEnumResources(tBundle);
					resList = WebdavProcesser.parseResourceItem(strList);

					for (ResourceItem item : resList) {
						// In the list panel without a viewer, files are hidden so that only
						// folders appear.
						if (isListRefresh && item instanceof FileItem) {
							item.setHidable(true);
						}

						// Items being moved by doMove stay hidden here even if the server still
						// lists them.
						if (set.contains(item.getHref())) {
							item.setHidable(true);
						}

						if (null != filter) {
							// This overrides the two checks above: non-file items and files
							// rejected by the filter are hidden, and every accepted file is shown.
							item.setHidable(!(item instanceof FileItem) || !filter.filter(item.getHref()));
						}
					}

					FileSortType type = Utils.getFileSortType(activity);

					Collections.sort(resList, new ResourceItemComparator(type));
					// Recording the applied type lets sortContent skip an unneeded re-sort on the
					// next resume.
					mFileSortType = type;

					actionSuccess = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onComplete () {
				if (actionSuccess) {
					if ((null != activity) && !activity.isFinishing()) {
						// In a picker, a back-to-top parent entry is put first in the list panel,
						// or in the main panel on phones.
						if ((BrowseMode.SELECT_FOLDER_MODE == getBrowseMode())
								&& (RefreshMode.LIST == refresh || (RefreshMode.MAIN == refresh && !info.isTablet()))) {
							ResourceItem parent = ResourceItemFactory.getParentFromPath(path);

							if (null != parent) {
								parent.setTitle(getString(R.string.back_to_top));

								resList.add(0, parent);
							}
						}

						AdvancedItemListAdapter adapter = new AdvancedItemListAdapter(activity, resList);

						int fragmentId = R.id.ResourceList_Main;
						if (RefreshMode.LIST == refresh) {
							fragmentId = R.id.ResourceList_List;
						}

						Fragment fragment = getSupportFragmentManager().findFragmentById(fragmentId);
						final AdvancedContentListFragment content = new AdvancedContentListFragment();

						content.setListAdapter(adapter);

						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

						if (null == fragment) {
							transaction.add(fragmentId, content);
							transaction.commitAllowingStateLoss();
						} else {
							transaction.replace(fragmentId, content);
							transaction.commitAllowingStateLoss();
						}

						if (RefreshMode.LIST == refresh) {
							content.setCheckable(true);
							bindListItemClickAction(content);
							content.setOnFragmentViewCreated(new ContentListFragment.OnFragmentViewCreated() {
								@Override
								public void action () {
									if (1 < mHistoryList.size()) {
										String path = mHistoryList.get(mHistoryList.size()-1);

										content.setItemCheckedById(path, true);
									}
								}
							});
						} else {
							bindMainItemClickAction(content);

							// Disable checkbox for main panel.
							content.setCheckable(false);
							content.setEditMode(mActionModeTool.isEditing());

							// If all items in current path was hidden, must clear edit mode.
							if (mActionModeTool.isEditing() && (!adapter.hasNonHidableItem())) {
								mActionModeTool.finishEditMode();
							}

							if (adapter.getCount() == 0) {
								Toast.makeText(activity, getString(R.string.no_valid_item), Toast.LENGTH_SHORT).show();
							}

							content.setOnFragmentViewCreated(new ContentListFragment.OnFragmentViewCreated() {
								@Override
								public void action () {
									if (info.isTablet()) {
										refreshMenu();
									} else {
										updateButtonStatus();
									}
								}
							});
						}
					}
				} else {
					AlertDialog.Builder alert
					= new AlertDialog.Builder(activity)
					.setTitle(R.string.app_name).setMessage(R.string.connection_failed)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dialog, int which) {
							Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.ResourceList_Main);

							// make sure if action fail, but main fragment is show, then no need logout action.
							if (null == fragment || !(fragment instanceof ContentListFragment)) {
								doLogout();
							}
						}
					});
					alert.show();
				}
			}
		};

		// Only the list-panel work is recorded; the main-panel work owns the progress dialog and
		// cancels the list work with it.
		if (RefreshMode.LIST == refresh) {
			refreshRightPanelWork = work;
		}

		if (RefreshMode.MAIN == refresh) {
			// set refresh main thread must be shown, right panel thread does not.
			work.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					work.endThread();

					// if right panel under refreshing, cancel it at same time.
					if (null != refreshRightPanelWork) {
						refreshRightPanelWork.endThread();
					}

					// A cancelled main load finishes this browser unless it is the bottom one:
					// depth 1 on phones or 2 on tablets.
					int deep = 1 + (info.isTablet() ? 1 : 0);
					if (deep < getHistoryDeep()) {
						finish();
					}
				}
			});

			work.setProgressDialog(myDialog);
		}

		work.startWork();
	}

	private void mailLink (ResourceItem item) {
		mailLink(item.getHref());
	}

	/**
	 * Mails a link built with generateURL rather than the secure URL, substituted for the
	 * [__COMMENT__] placeholder of the message template.
	 */
	private void mailLink (String path) {
		String url = Common.gWebdavClient.generateURL(Common.gUseHttps, path);

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		String mailBody = getString(R.string.email_link_context).replace("[__COMMENT__]", url);

		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_title));
		intent.putExtra(Intent.EXTRA_TEXT, mailBody);
		startActivityWithChooser(intent, getString(R.string.email_link));
	}

	/**
	 * Opens a remote file by URL in another app. Pictures get a thumbnail query parameter, joined
	 * with "&" when the URL already has a query and "?" otherwise. With no known MIME type, or no
	 * activity that handles the typed intent, Common.selectMimeType is used instead.
	 */
	public static void openRemoteIntent (Context context, String path) {
		String url = Common.gWebdavClient.generateSecureURL(Common.gUseHttps, path);

		// Add thumbnail flag for picture.
		if (Utilities.isPicture(path)) {
			url += (url.contains("?")? "&" : "?");
			url += "thumbnail=" + String.valueOf(Common.gThumbnail.getValue());
		}

		Uri fileUri = Uri.parse(url);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, fileUri);

		String type = Common.getMimeTypeMap(context).getMIMETypeByFileName(path);

		if (null == type) {
			Common.selectMimeType(context, fileUri);
		} else {
			intent.setDataAndType(fileUri, type);

			if (0 >= context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size()) {
				Common.selectMimeType(context, fileUri);
			} else {
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Local counterpart of openRemoteIntent, using a file URI of the absolute path and the same
	 * MIME type fallback.
	 */
	public static void openLocalIntent (Context context, String path) {
		Uri fileUri = Uri.fromFile(new File(path).getAbsoluteFile());
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, fileUri);

		String type = Common.getMimeTypeMap(context).getMIMETypeByFileName(path);

		if (null == type) {
			Common.selectMimeType(context, fileUri);
		} else {
			intent.setDataAndType(fileUri, type);

			if (0 >= context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size()) {
				Common.selectMimeType(context, fileUri);
			} else {
				context.startActivity(intent);
			}
		}
	}

	public static Intent getOpenIntent (Context context, String path) {
		String url = Common.gWebdavClient.generateSecureURL(Common.gUseHttps, path);

		// remote path, Add thumbnail flag for picture.
		if (Utilities.isPicture(path)) {
			url += (url.contains("?")? "&" : "?");
			url += "thumbnail=" + String.valueOf(Common.gThumbnail.getValue());
		}

		Uri fileUri = Uri.parse(url);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

		String type = Common.getMimeTypeMap(context).getMIMETypeByFileName(path);

		if (null == type) {
			type = "*/*";
		}

		intent.setDataAndType(fileUri, type);

		if (0 >= context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size()) {
			intent.setDataAndType(fileUri, "*/*");
		}

		return intent;
	}

	// open file with remote path or local path.
	private void openRemoteFile (ResourceItem item) {
		if (Common.gUseHttps) {
			doDownloadOpen(item);
		} else {
			openRemoteIntent(this, item.getHref());
		}
	}

	/**
	 * Creates a launcher shortcut whose intent opens the remote file, named after the last path
	 * part with an icon chosen by file name.
	 */
	private void addShortcut (ResourceItem item) {
		Intent intent = getOpenIntent(this, item.getHref());
		Intent addShortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		int iconId = Common.getFileIconMap().getShortcutIdByFileName(item.getHref());
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this, iconId);

		addShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, Utilities.getLastName(item.getHref()));
		addShortcut.putExtra(DUPLICATE, false);
		addShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		sendBroadcast(addShortcut); 
	}

	/**
	 * Runs the queued service commands with the action that schedules a delayed reload once they
	 * finish.
	 */
	public void execCommand () {
		execCommand(mProcessCommandAction);
	}

	/**
	 * True if any marked item is a folder; used to keep folder copies and moves remote only.
	 */
	private boolean isMainMarkedFolder () {
		BaseItem[] items = getMainMarkedItems();

		if (null != items) {
			for (BaseItem item : items) {
				if (item instanceof CollectionItem) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		Intent intent = getIntent();

		if (null == data) {
			// Just do nothing when user tap BACK key.
		} else if (4133 == resultCode) { // Select root folder.
			Bundle bundle = data.getExtras();
			String path = bundle.getString("browse_path");

			// The request is passed on only when it names a different path, and either not the
			// root or a browser deeper than 2; the browser showing that path stays open.
			if ((0 != path.compareTo(mCurrentPath)) && (0 != path.compareTo("/") || 2 < getHistoryDeep())) {
				intent.putExtras(bundle);

				setResult(4133, intent);
				finish();
			}
		} else if (FileActionMode.NONE == mActionMode) { // remote folder actions.
			Bundle bundle = data.getExtras();

			if (Activity.RESULT_OK == resultCode && bundle.containsKey("browse_path")) {
				// Requests other than 4136 with select_mode come from the destination picker
				// opened by doCopyMoveAction; without a select_source the destination is REMOTE.
				if (bundle.containsKey("select_mode") && 4136 != requestCode) {
					FileActionMode actionMode = FileActionMode.valueOf(bundle.getString("select_mode"));
					SourceOptions source = SourceOptions.REMOTE;

					if (bundle.containsKey("select_source")) {
						source = SourceOptions.valueOf(bundle.getString("select_source"));
					}

					if (FileActionMode.COPY_MODE == actionMode) {
						doCopy(bundle.getString("browse_path"), source);
					} else if (FileActionMode.MOVE_MODE == actionMode) {
						doMove(bundle.getString("browse_path"), source);
					}
				} else if (bundle.containsKey("browse_mode")) {
					BrowseMode browseMode = BrowseMode.valueOf(bundle.getString("browse_mode"));

					if (BrowseMode.SELECT_FILES_MODE == browseMode) {
						List<SelectedItem> list = new ArrayList<SelectedItem>();
						String[] paths = bundle.getStringArray("upload_file_path");
						long[] lengths = bundle.getLongArray("upload_file_size");

						// The path and size arrays are parallel: lengths[i] is the size of
						// paths[i].
						for (int i = 0; i < paths.length; i++) {
							list.add(new SelectedItem(paths[i], lengths[i]));
						}

						String path = bundle.getString("upload_folder_path");

						// The chosen local folder is remembered so the next upload or local copy
						// starts there.
						Utils.setLastFolder(this, path);
						uploadSelect(list, mCurrentPath, mProcessCommandAction, true);
					}
				}
			}
		} else {
			if (null != data) {
				if (Activity.RESULT_CANCELED == resultCode) {
					setResult(Activity.RESULT_CANCELED, intent);
				} else if (Activity.RESULT_OK == resultCode) {
					Bundle bundle = data.getExtras();

					if (bundle.containsKey("browse_path")) {
						Bundle bundleData = new Bundle();

						bundleData.putString("browse_path", bundle.getString("browse_path"));
						bundleData.putString("select_mode", bundle.getString("select_mode"));
						intent.putExtras(bundleData);

						setResult(Activity.RESULT_OK, intent);
					} else {
						setResult(Activity.RESULT_CANCELED, intent);
					}
				}

				finish();
			}
		}
	}
}
