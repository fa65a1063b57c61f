/*
 * Browses the device's local file system in an activity that shows each folder as a list fragment
 * and opens, renames, deletes, creates, copies and moves files. On phones only the main pane is
 * filled; on tablets a side list shows the parent folder next to the main pane. Going into a
 * folder starts a new instance of this activity with the path history as "browse_path", and
 * results travel back up that chain through onActivityResult. Copy and move first open a folder
 * picker, which is this activity in SELECT_FOLDER_MODE or a remote list; the picked path then
 * comes back to doCopy or doMove. Folder listing runs on a worker behind a progress dialog, and
 * its onComplete builds the adapter and swaps the fragment in.
 */
package com.zalvono.DSfile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvono.DSfile.app.AbstractBasicFragmentActivity;
import com.zalvono.DSfile.app.AbstractResourceFragmentActivity;
import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.item.AdvancedItemComparator;
import com.zalvono.DSfile.item.AdvancedItemListAdapter;
import com.zalvono.DSfile.item.local.CollectionItem;
import com.zalvono.DSfile.item.local.FileItem;
import com.zalvono.DSfile.item.local.ParentCollectionItem;
import com.zalvono.DSfile.item.local.ResourceItem;
import com.zalvono.DSfile.item.local.ResourceItemComparator;
import com.zalvono.DSfile.item.local.ResourceItemFactory;
import com.zalvono.DSfile.widget.AdvancedContentListFragment;
import com.zalvono.DSfile.widget.NavigationBar;
import com.zalvono.DSfile.widget.PdfFragment;
import com.zalvono.lib.object.BaseItem;
import com.zalvono.lib.task.AbstractThreadWork;
import com.zalvono.lib.util.DeviceInfo;
import com.zalvono.lib.util.FileSortType;
import com.zalvono.lib.util.Utilities;
import com.zalvono.lib.util.Utils;
import com.zalvono.lib.webdav.Webdav;
import com.zalvono.lib.widget.ContentListFragment;
import com.zalvono.lib.widget.ImageFragment;
import com.zalvono.lib.widget.WebviewFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 *         if SELECT FOLDER then COPY CURRENT FOLDER / MOVE CURRENT FOLDER / CANCEL else ABOVE FUNCTIONS
 *         LOGOUT / REFRESH / SORTING / ADD / MOVE / COPY / DELETE / SHOW CHECK BOXES / FILTERING
 */
public class LocalFileBrowserActivity extends AbstractResourceFragmentActivity {

	/**
	 * Extra key sent with the value false in the install-shortcut broadcast built by addShortcut.
	 */
	private final static String DUPLICATE = "duplicate";
	/**
	 * Action dialog opened by moreAction; the option handler dismisses it and sets it back to
	 * null.
	 */
	private AlertDialog mPopup;

	/**
	 * Serves several roles: the message id for progress updates in CommandHandler, the id of the
	 * delayed refresh message, the request code for child instances, and a result code that
	 * onActivityResult forwards.
	 */
	private static final int CMD_UPDATE = 1;
	/**
	 * Set when edit mode starts while a CMD_UPDATE message is still pending;
	 * handleDestroyActionMode then posts a BOTH refresh and clears it.
	 */
	private boolean mNeedReload = false;

	/**
	 * Options of the long-press dialog; each constant carries the string resource id used as its
	 * label.
	 */
	public enum LocalFileClickOptions {
		OPEN(R.string.open), DELETE(R.string.delete), RENAME(R.string.rename), COPY(R.string.copy), MOVE(R.string.move), EMAIL_FILE(R.string.email_file), SHORTCUT(
				R.string.homescreen_shortcut);

		private final int id;

		LocalFileClickOptions(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * All seven options, including SHORTCUT; moreAction uses this set when home shortcuts are
		 * supported.
		 */
		public static LocalFileClickOptions[] getFileActions() {
			return LocalFileClickOptions.values();
		}

		/**
		 * The file options without SHORTCUT, for devices where home shortcuts are not supported.
		 */
		public static LocalFileClickOptions[] getKindleActions() {
			return new LocalFileClickOptions[] { OPEN, DELETE, RENAME, COPY, MOVE, EMAIL_FILE };
		}

		/**
		 * Folders only get delete and rename.
		 */
		public static LocalFileClickOptions[] getFolderActions() {
			return new LocalFileClickOptions[] { DELETE, RENAME };
		}

		/**
		 * Labels are built in the same order as the options, so the index a dialog reports maps
		 * straight back into the options array.
		 */
		public static CharSequence[] getOptions(Context context, LocalFileClickOptions[] options) {
			CharSequence[] array = new CharSequence[options.length];
			for (int i = 0; i < options.length; i++) {
				array[i] = context.getText(options[i].getId());
			}
			return array;
		}
	}

	/**
	 * Title of the folder this instance was opened from ("browse_parent"); procCollection finishes
	 * instead of starting a new instance when the back item's name matches it.
	 */
	private String mParentPath = null;

	/**
	 * Whether the folder in the main pane is writable; set after each main listing, it controls
	 * the add menu and the "done here" item when picking a folder.
	 */
	private boolean mCanWrite = false;
	/**
	 * Position of the checked row in the tablet side list, or -1 when no row is checked.
	 */
	private int mLastSelectedListItem = -1;

	/**
	 * Counters shared by the doAction worker thread and showFileActionMessage; doAction resets
	 * both before each run.
	 */
	private int mProcessCounter = 0;
	private int mProcessFailed = 0;
	/**
	 * Sort type last applied to the lists; it starts as null, so the first sortContent call always
	 * sorts.
	 */
	private FileSortType mFileSortType = null;

	private ProgressDialog mDialog = null;

	/**
	 * Forwards "more" clicks to moreAction for ResourceItems only.
	 */
	AdvancedItem.OnMoreAction moreAction = new AdvancedItem.OnMoreAction() {

		@Override
		public void OnClickListener(AdvancedItem item) {
			if (item instanceof ResourceItem) {
				moreAction((ResourceItem) item);
			}
		}
	};

	/**
	 * Callback handed to uploadSelect so the main pane refreshes after an upload-based copy or
	 * move.
	 */
	private final ProcessCommandAction mProcessCommandAction = new ProcessCommandAction() {

		@Override
		public void refresh() {
			LocalFileBrowserActivity.this.refresh(RefreshMode.MAIN);
		}
	};

	/**
	 * Re-sorts both panes only when the stored sort preference differs from the one last applied.
	 * The checked side-list row is read before sorting and checked again by path afterwards,
	 * because sorting moves positions; for example, a row at position 3 that sorts to 0 gets
	 * mLastSelectedListItem 0 from setItemCheckedById.
	 */
	private void sortContent() {
		FileSortType sortType = Utils.getFileSortType(this);
		if (mFileSortType == null || sortType != mFileSortType) {
			AdvancedItemComparator itemComparator = new ResourceItemComparator(sortType);
			ContentListFragment mainFragment = getMainFragment();
			if (mainFragment != null && mainFragment instanceof AdvancedContentListFragment) {
				((AdvancedContentListFragment) mainFragment).sortContent(itemComparator);
			}
			ContentListFragment listFragment = getListFragment();
			if (listFragment != null && listFragment instanceof AdvancedContentListFragment) {
				if (listFragment.getItemListAdapter() != null) {
					// The item is taken before sortContent reorders the adapter, since afterwards
					// the old position points at a different row.
					ResourceItem item = mLastSelectedListItem >= 0 ? (ResourceItem) listFragment.getItemListAdapter().getItem(mLastSelectedListItem) : null;
					((AdvancedContentListFragment) listFragment).sortContent(itemComparator);
					if (item != null) {
						mLastSelectedListItem = listFragment.setItemCheckedById(item.getPath(), true);
					}
				}
			}
			// Recorded so that later onResume calls skip the sort while the preference stays the
			// same.
			mFileSortType = sortType;
		}
	}

	@Override
	protected NavigationBar.NavigationTab getNavigationMode() {
		return NavigationBar.NavigationTab.LOCAL;
	}

	@Override
	protected void refreshContent() {
		this.refresh(RefreshMode.BOTH);
	}

	/**
	 * Handles the bundle posted by handleDestroyActionMode: "refresh_mode" holds a RefreshMode
	 * name, and a name that valueOf rejects is ignored.
	 */
	@Override
	protected void delayedRefresh(Bundle data) {
		if (data != null) {

			if (data.containsKey("refresh_mode")) {
				String mode = data.getString("refresh_mode");
				try {
					RefreshMode refreshMode = RefreshMode.valueOf(mode);
					refresh(refreshMode);
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * The intent extras are stored in mBundle before init, which reads "browse_parent" from them.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resource_list_page);
		mBundle = getIntent().getExtras();
		init();
	}

	/**
	 * The progress dialog is dismissed here so it does not outlive the activity window.
	 */
	public void onDestroy() {

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
		super.onDestroy();

	}

	/**
	 * isInitialized stays false during setup so that onPrepareOptionsMenu returns false in the
	 * meantime. On tablets, both select modes wire the action-done button to cancel selection;
	 * BROWSE needs no extra setup.
	 */
	protected void init() {

		isInitialized = false;
		super.init();
		DeviceInfo info = Common.getDeviceInfo(this);

		if (mBundle.containsKey("browse_parent")) {
			mParentPath = mBundle.getString("browse_parent");
		}

		if (BrowseMode.SELECT_FOLDER_MODE == getBrowseMode()) {
			if (info.isTablet())
				setOnActionDoneClickListener(mCancelSelectMode);
		} else if (BrowseMode.SELECT_FILES_MODE == getBrowseMode()) {
			if (info.isTablet())
				setOnActionDoneClickListener(mCancelSelectMode);
		}

		else if (BrowseMode.BROWSE == getBrowseMode()) {
		}

		// The first load fills every pane that applies.
		refresh(RefreshMode.BOTH);
		isInitialized = true;
	}

	protected boolean isShowingTab() {
		return true;
	}

	/**
	 * Cancelling hands the original intent back with RESULT_CANCELED and closes this instance.
	 */
	private final View.OnClickListener mCancelSelectMode = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent data = getIntent();
			setResult(RESULT_CANCELED, data);
			finish();
		}
	};

	/**
	 * Builds the result for the caller that started a selection. In file mode it returns parallel
	 * path and size arrays of the marked items plus the current folder; in folder mode it returns
	 * the current path. "select_mode" is passed through so the receiving onActivityResult knows
	 * whether to copy or move.
	 */
	private void finishSelectMode() {
		Intent data = getIntent();
		Bundle bundle = new Bundle();

		if (BrowseMode.SELECT_FILES_MODE == getBrowseMode()) {
			int count = 0;
			FragmentManager fragmentManager = getSupportFragmentManager();
			ContentListFragment fragment = (ContentListFragment) fragmentManager.findFragmentById(R.id.ResourceList_Main);
			// With no main list there is nothing to return, so the activity stays open.
			if (fragment == null) {
				return;
			}

			BaseItem[] items = fragment.getMarkedItems();
			String[] files = new String[items.length];
			long[] sizes = new long[items.length];
			// One index feeds both arrays, so files[i] and sizes[i] always describe the same item.
			for (BaseItem item : items) {
				ResourceItem resitem = (ResourceItem) item;
				files[count] = resitem.getPath();
				sizes[count] = resitem.getContentLength();
				count++;
			}

			bundle.putStringArray("upload_file_path", files);
			bundle.putLongArray("upload_file_size", sizes);
			bundle.putString("browse_mode", getBrowseMode().name());
			bundle.putString("upload_folder_path", mCurrentPath);

		} else if (BrowseMode.SELECT_FOLDER_MODE == getBrowseMode()) {
			bundle.putString("browse_mode", getBrowseMode().name());
			bundle.putString("browse_path", mCurrentPath);
		}

		if (mBundle.containsKey("select_mode")) {
			bundle.putString("select_mode", mBundle.getString("select_mode"));
		}
		data.putExtras(bundle);
		setResult(RESULT_OK, data);
		finish();

	}

	/**
	 * Chooses which panes to reload. On a tablet at the root (one history entry), only the side
	 * list is loaded with the current path, and the main pane gets an empty placeholder if it has
	 * none. Deeper down, the main pane shows the current path, or a viewer for special content,
	 * and the side list shows the previous history entry. For example, history [/, /sdcard,
	 * /sdcard/Music] puts /sdcard/Music in the main pane and /sdcard in the list. Phones only
	 * reload the main pane.
	 */
	private void refresh(RefreshMode refreshMode) {
		DeviceInfo info = Common.getDeviceInfo(this);
		int history = mHistoryList.size();

		// updateCurrentPath runs before the branches below, which all read mCurrentPath. Special
		// content is reset to NONE so getSpecialFragment can set COMMON again only when it builds
		// a viewer.
		updateCurrentPath();
		setSpecialContent(SpecialContent.NONE);

		if (info.isTablet()) {
			// A history of size 1 means this instance shows the root.
			if (1 == history) {
				doEnumLocalFiles(RefreshMode.LIST, mCurrentPath);

				FragmentManager fragmentManager = getSupportFragmentManager();
				Fragment fragment = fragmentManager.findFragmentById(R.id.ResourceList_Main);
				if (fragment == null) {

					Fragment emptyFragment = new EmptyImageFragment();

					FragmentManager fragmentMan = getSupportFragmentManager();
					FragmentTransaction ft = fragmentMan.beginTransaction();
					ft.replace(R.id.ResourceList_Main, emptyFragment);
					ft.commitAllowingStateLoss();
				}

			} else {
				if (refreshMode == RefreshMode.MAIN || refreshMode == RefreshMode.BOTH) {

					if (Utils.isSpecialContent(false, mCurrentPath)) {
						Fragment fragment = getSpecialFragment(mCurrentPath, true);
						showSpecialFragment(R.id.ResourceList_Main, fragment);

					} else {
						doEnumLocalFiles(RefreshMode.MAIN, mCurrentPath);
					}
				}

				if (refreshMode == RefreshMode.LIST || refreshMode == RefreshMode.BOTH) {
					// history - 2 is the entry before the current one; the else branch guarantees
					// at least two entries.
					doEnumLocalFiles(RefreshMode.LIST, mHistoryList.get(history - 2));
				}
			}
		}

		else {
			if (Utils.isSpecialContent(false, mCurrentPath)) {
				Fragment fragment = getSpecialFragment(mCurrentPath, true);
				showSpecialFragment(R.id.ResourceList_Main, fragment);

			} else {
				doEnumLocalFiles(RefreshMode.MAIN, mCurrentPath);
			}
		}
	}

	/**
	 * Handles clicks in the tablet side list. The back item navigates through procCollection, and
	 * audio files play. Folders or special files become the current history entry so the main pane
	 * shows them while the list stays on the same parent. Any other file is opened by an external
	 * app.
	 */
	private void bindListItemClickAction(final ContentListFragment fragment) {

		fragment.setOnItemClickAction(new ContentListFragment.OnItemClickAction() {

			@Override
			public void longClick(BaseItem item, int position) {

			}

			@Override
			public void checked(BaseItem item, int position) {

			}

			@Override
			public void action(BaseItem item, int position) {
				int history = mHistoryList.size();
				ResourceItem rItem = (ResourceItem) item;
				String clickFile = rItem.getPath();

				if (rItem instanceof ParentCollectionItem) {
					procCollection(rItem);
					// Restores the check mark on the remembered row after the back item was
					// clicked.
					setListItemChecked(mLastSelectedListItem, true);

				} else if (Utils.isAudioContent(false, clickFile)) {
					playAudio(clickFile);

				} else if (AdvancedItem.ItemType.COLLECTION_MODE == ((ResourceItem) item).getItemType() || Utils.isSpecialContent(false, clickFile)) {

					// At the root the clicked path is appended and becomes current. Deeper, it
					// replaces the last entry because siblings share the same parent; for example,
					// [/, /sdcard/A] with a click on /sdcard/B becomes [/, /sdcard/B].
					if (1 == history) {
						mHistoryList.add(clickFile);
					} else {
						mHistoryList.set(history - 1, clickFile);
					}
					mLastSelectedListItem = position;
					refresh(RefreshMode.MAIN);

				} else {
					openFile((ResourceItem) item);
				}

			}
		});
	}

	/**
	 * Handles main-pane clicks. A long press opens the option dialog only outside edit and select
	 * modes. Checking a row refreshes the menu (tablet) or the buttons (phone). A folder click
	 * navigates unless editing; a file click outside select mode opens a viewer, plays audio or
	 * hands the file to another app.
	 */
	private void bindMainItemClickAction(final ContentListFragment fragment) {

		final DeviceInfo info = Common.getDeviceInfo(this);
		fragment.setOnItemClickAction(new ContentListFragment.OnItemClickAction() {

			@Override
			public void longClick(BaseItem item, int position) {

				if (!mActionModeTool.isEditing() && !isSelectMode() && item instanceof ResourceItem) {

					moreAction((ResourceItem) item);
				}

			}

			@Override
			public void checked(BaseItem item, int position) {

				if (mActionModeTool.isEditing()) {
					refreshMenu();

				} else if (isSelectMode()) {

					if (info.isTablet()) {
						refreshMenu();
					} else {
						updateButtonStatus();

					}

				}

			}

			@Override
			public void action(BaseItem item, int position) {

				ResourceItem rItem = (ResourceItem) item;
				if (AdvancedItem.ItemType.COLLECTION_MODE == rItem.getItemType()) {
					if (!mActionModeTool.isEditing()) {
						procCollection(rItem);
					}

				} else if (AdvancedItem.ItemType.FILE_MODE == rItem.getItemType() && !isSelectMode()) {
					String clickFile = rItem.getPath();
					if (Utils.isSpecialContent(false, clickFile)) {
						procSpecialItem(rItem);

					} else if (Utils.isAudioContent(true, clickFile)) {
						playAudio(clickFile);

					} else {
						openFile((ResourceItem) rItem);
					}

				}
			}
		});
	}

	/**
	 * Shows the option dialog only in BROWSE mode. Folders get delete and rename, and files get
	 * the full or reduced set depending on shortcut support. The index the dialog reports selects
	 * from the same array the labels were built from.
	 */
	private void moreAction(final ResourceItem item) {

		if (BrowseMode.BROWSE == getBrowseMode()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LocalFileClickOptions[] options = null;
			if (item instanceof CollectionItem) {
				options = LocalFileClickOptions.getFolderActions();
			} else if (item instanceof FileItem) {
				if (Utils.isSupportHomeShortCut(this))
					options = LocalFileClickOptions.getFileActions();
				else {
					options = LocalFileClickOptions.getKindleActions();
				}
			}
			if (options != null) {
				final LocalFileClickOptions[] items = options;
				mPopup = builder.setItems(LocalFileClickOptions.getOptions(this, items), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item2) {

						LocalFileClickOptions opt = items[item2];
						if (LocalFileClickOptions.EMAIL_FILE == opt) {
							mailFile(item.getPath());

						} else if (LocalFileClickOptions.OPEN == opt) {
							openFile((ResourceItem) item);

						} else if (LocalFileClickOptions.RENAME == opt) {
							doRename((ResourceItem) item);

						} else if (LocalFileClickOptions.DELETE == opt) {
							doDelete((ResourceItem) item);

						} else if (LocalFileClickOptions.SHORTCUT == opt) {
							addShortcut((ResourceItem) item);

						} else if (LocalFileClickOptions.COPY == opt) {
							// The item is recorded before the destination picker starts; doCopy or
							// doMove later clear it with clearLongClickItem.
							setLastLongClickItem((ResourceItem) item);
							doCopySelect();

						} else if (LocalFileClickOptions.MOVE == opt) {
							setLastLongClickItem((ResourceItem) item);
							doMoveSelect();

						}

						mPopup.dismiss();
						mPopup = null;
					}
				}).setTitle(R.string.action).show();
			}
		}

		else if (BrowseMode.SELECT_FOLDER_MODE == getBrowseMode()) {

		}

		else if (BrowseMode.SELECT_FILES_MODE == getBrowseMode()) {

		}

	}

	/**
	 * The status listener is unregistered here and registered again in onResume, so it is only
	 * active while the activity is in front.
	 */
	public void onPause() {
		unregisterStatusListener();
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
		registerStatusListener();

		// Re-sorts in case the sort preference changed while the activity was paused.
		sortContent();

		// When Common.gModeDoLogout is set, playAudio is called with an empty path and this
		// instance finishes.
		if (Common.gModeDoLogout) {
			playAudio("");
			finish();
		}
	}

	/**
	 * Sends the file through ACTION_SEND: the subject is the file name, the stream is its file URI
	 * and the body is a fixed string, offered through a chooser.
	 */
	private void mailFile(String path) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		Uri localUri = Uri.fromFile(new File(path));

		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Utilities.getLastName(path));
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, localUri);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.email_file_context));
		emailIntent.setType("text/html");
		startActivityWithChooser(emailIntent, getString(R.string.email_file));
	}

	/**
	 * Opens a file with a VIEW intent, using a MIME type looked up from the file name. If no type
	 * is found, or no activity handles that type, Common.selectMimeType is called with the file
	 * URI instead; a file with an unknown extension takes that path.
	 */
	public static void openIntent(Context context, String path) {

		Uri localUri = Uri.fromFile(new File(path).getAbsoluteFile());

		Intent intent = new Intent("android.intent.action.VIEW");
		String mime = Common.getMimeTypeMap(context).getMIMETypeByFileName(path);
		if (mime == null) {
			Common.selectMimeType(context, localUri);

		} else {
			intent.setDataAndType(localUri, mime);

			if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() <= 0) {
				Common.selectMimeType(context, localUri);
			} else {
				context.startActivity(intent);
			}
		}
	}

	public static Intent getOpenIntent(Context context, String path) {

		Uri localUri = Uri.fromFile(new File(path).getAbsoluteFile());
		Intent intent = new Intent("android.intent.action.VIEW");

		String mime = Common.getMimeTypeMap(context).getMIMETypeByFileName(path);
		if (mime == null) {
			mime = "*/*";
		}
		intent.setDataAndType(localUri, mime);
		if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() <= 0) {
			intent.setDataAndType(localUri, "*/*");
		}
		return intent;
	}

	private void openFile(ResourceItem resitem) {

		openIntent(this, resitem.getPath());
	}

	/**
	 * Asks the launcher through the INSTALL_SHORTCUT broadcast for a home-screen icon that opens
	 * the file. It uses the file name as the label and an icon chosen by file name.
	 */
	private void addShortcut(ResourceItem item) {
		Intent shortcutIntent = getOpenIntent(this, item.getPath());

		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

		int resource = Common.getFileIconMap().getShortcutIdByFileName(item.getPath());
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, resource);

		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, Utilities.getLastName(item.getPath()));
		intent.putExtra(DUPLICATE, false);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		sendBroadcast(intent);
	}

	/**
	 * Covers three states: viewing special content, a select mode, and normal browsing with its
	 * edit sub-mode. Before init finishes it returns false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (!isInitialized) {
			return false;
		}

		DeviceInfo info = Common.getDeviceInfo(this);

		// While a file is shown, the fullscreen and original-screen groups are mutually exclusive,
		// mail is offered and download is hidden.
		if (SpecialContent.COMMON == getSpecialContent()) {

			menu.setGroupVisible(R.id.menu_group_fullscreen, !isFullScreen());
			menu.setGroupVisible(R.id.menu_group_oriscreen, isFullScreen());

			MenuItem downItem = menu.findItem(R.id.menu_item_mail);
			if (downItem != null) {
				downItem.setTitle(getString(R.string.email_file));

				if (info.isTablet())
					downItem.setIcon(R.drawable.tablet_ic_menu_mail);
				else
					downItem.setIcon(R.drawable.ic_menu_mail);
			}

			downItem = menu.findItem(R.id.menu_item_download);
			if (downItem != null) {
				downItem.setVisible(false);
			}

		}

		else if (isSelectMode()) {

			// Only phones show a cancel item; tablets use the action-done button wired in init.
			menu.setGroupVisible(R.id.menu_group_cancel, !info.isTablet());
			if (BrowseMode.SELECT_FOLDER_MODE == getBrowseMode()) {
				menu.setGroupVisible(R.id.menu_group_selectall, false);
				menu.setGroupVisible(R.id.menu_group_unselect, false);
				menu.setGroupVisible(R.id.menu_group_donehere, true);
				// A folder can only be picked as a destination when it is writable.
				menu.setGroupEnabled(R.id.menu_group_donehere, mCanWrite);
				MenuItem item = menu.findItem(R.id.menu_item_donehere);

				if (item != null) {
					// The "done here" title and icon follow mActionMode, so a copy pick reads
					// "copy here" and a move pick reads "move here".
					if (FileActionMode.COPY_MODE == mActionMode) {
						item.setTitle(R.string.copy_here);

						if (info.isTablet())
							item.setIcon(R.drawable.tablet_ic_menu_copy);
						else
							item.setIcon(R.drawable.ic_menu_copy);
					} else if (FileActionMode.MOVE_MODE == mActionMode) {
						item.setTitle(R.string.move_here);

						if (info.isTablet())
							item.setIcon(R.drawable.tablet_ic_menu_move);
						else
							item.setIcon(R.drawable.ic_menu_move);
					} else {
						item.setTitle(R.string.done);
					}
				}

			}

			else if (BrowseMode.SELECT_FILES_MODE == getBrowseMode()) {

				// "Done" is enabled only when at least one file is marked.
				int count = getMainMarkedItemCount();
				menu.setGroupVisible(R.id.menu_group_donehere, true);
				menu.setGroupEnabled(R.id.menu_group_donehere, count > 0);
				MenuItem item = menu.findItem(R.id.menu_item_donehere);
				if (item != null) {
					item.setTitle(R.string.done);

					if (info.isTablet())
						item.setIcon(R.drawable.tablet_ic_menu_upload);
					else
						item.setIcon(R.drawable.ic_menu_upload);
				}

				updateSelectAllMenuItem(menu);

			}
		}

		else {

			boolean isEditMode = mActionModeTool.isEditing();

			boolean isLogout = true;
			// Logout starts hidden in edit mode or when Common.gDSIP is null or empty; outside
			// edit mode it is overridden below by Common.isInfoAvailable.
			if (isEditMode || Common.gDSIP == null || Common.gDSIP.length() == 0) {
				isLogout = false;
			}

			menu.setGroupVisible(R.id.menu_group_logout, isLogout);
			menu.setGroupVisible(R.id.menu_group_refresh, !isEditMode);
			menu.setGroupVisible(R.id.menu_group_setting, !isEditMode);
			menu.setGroupVisible(R.id.menu_group_add, !isEditMode);

			menu.setGroupVisible(R.id.menu_group_filter, !isEditMode);
			menu.setGroupVisible(R.id.menu_group_edit, !isEditMode);

			menu.setGroupVisible(R.id.menu_group_selectall, isEditMode);
			menu.setGroupVisible(R.id.menu_group_unselect, isEditMode);
			menu.setGroupVisible(R.id.menu_group_editmode, isEditMode);
			menu.setGroupVisible(R.id.menu_group_delete, isEditMode);
			menu.setGroupVisible(R.id.menu_group_downloadmode, false);

			if (mActionModeTool.isEditing()) {

				int count = getMainMarkedItemCount();
				// Move and copy are disabled when any marked item is a folder, while delete only
				// needs one marked item.
				menu.setGroupEnabled(R.id.menu_group_editmode, (count > 0 && !isMainMarkedFolder()));
				menu.setGroupEnabled(R.id.menu_group_delete, count > 0);
				updateSelectAllMenuItem(menu);

			} else {
				// deep is the history depth, and edit is only visible below the root; at the root
				// deep is 1 and edit is hidden.
				int deep = getHistoryDeep();
				int count = getMainItemCount();

				menu.setGroupVisible(R.id.menu_group_add, mCanWrite);
				menu.setGroupVisible(R.id.menu_group_logout, Common.isInfoAvailable());

				if (info.isTablet()) {
					menu.setGroupVisible(R.id.menu_group_filter, (count > 0));
					menu.setGroupVisible(R.id.menu_group_edit, (1 < deep));
					menu.setGroupEnabled(R.id.menu_group_edit, ((1 < deep) && (count > 0)));
				} else {
					menu.setGroupVisible(R.id.menu_group_edit, (1 < deep));
					menu.setGroupEnabled(R.id.menu_group_edit, (count > 0));
					menu.setGroupEnabled(R.id.menu_group_filter, (count > 0));
				}

			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (isSelectMode()) {
			new MenuInflater(this).inflate(R.menu.select_menu, menu);
		}

		else if (SpecialContent.COMMON == getSpecialContent()) {
			new MenuInflater(this).inflate(R.menu.viewfile_menu, menu);
		}

		else {
			new MenuInflater(this).inflate(R.menu.resource_menu, menu);
			new MenuInflater(this).inflate(R.menu.edit_menu, menu);
			bindSearchViewAction(menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The superclass handles items first. Every path that reaches the switch ends in
	 * handleActionModeMenuItem, which returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {

		case R.id.menu_item_add:
			doMakeDirectory();
			break;
		// With more than two history entries, a new instance opens at the first history entry with
		// the title "/"; otherwise home does nothing here.
		case android.R.id.home:
			if (2 < mHistoryList.size()) {
				Bundle bundle = new Bundle();
				ArrayList<String> pathList = new ArrayList<String>();
				pathList.add(mHistoryList.get(0));
				bundle.putString("browse_title", "/");
				bundle.putStringArrayList("browse_path", pathList);
				startActivityWithBundle(bundle);
			}
			break;

		case R.id.menu_item_donehere:
			finishSelectMode();
			break;
		case R.id.menu_item_cancel:
			mCancelSelectMode.onClick(null);
			break;

		case R.id.menu_item_edit:
			if (mActionModeTool == null)
				return false;

			// Starting edit mode cancels a pending delayed refresh and remembers it, so
			// handleDestroyActionMode can run it once editing ends.
			if (this.hasMessage(CMD_UPDATE)) {
				mNeedReload = true;
				this.cancelMessage(CMD_UPDATE);
			}
			mActionModeTool.startEditMode();
			break;

		case R.id.menu_item_mail:
			mailFile(Utilities.stripeUrlPath(mCurrentPath));
			break;

		case R.id.menu_item_filter:
			showFilterBox();
			break;
		}

		return handleActionModeMenuItem(item);

	}

	/**
	 * Opens another local list with the same browse mode and select_mode, using request code
	 * CMD_UPDATE so its result returns to onActivityResult.
	 */
	private void startActivityWithBundle(Bundle bundle) {

		Intent intent = new Intent("com.zalvono.dsfile.LOCALFILELIST");
		bundle.putString("browse_mode", getBrowseMode().name());

		if (mBundle.containsKey("select_mode")) {
			bundle.putString("select_mode", mBundle.getString("select_mode"));
		}

		intent.putExtras(bundle);
		this.startActivityForResult(intent, CMD_UPDATE);
	}

	/**
	 * Passing null to doDelete deletes the marked items. Any other id falls through, and the
	 * method returns true in every case.
	 */
	protected boolean handleActionModeMenuItem(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.menu_item_delete:

			doDelete(null);
			break;

		case R.id.menu_item_move:

			doMoveSelect();
			break;
		case R.id.menu_item_copy:

			doCopySelect();
			break;

		default:

			break;
		}
		return true;
	}

	/**
	 * Runs the refresh that was deferred when edit mode started, posting it as a CMD_UPDATE
	 * message with a delay of 1.
	 */
	protected void handleDestroyActionMode() {
		if (mNeedReload) {
			mNeedReload = false;

			Bundle bundle = new Bundle();
			bundle.putString("refresh_mode", RefreshMode.BOTH.name());
			sendDelayedMessage(CMD_UPDATE, bundle, 1);
		}
	}

	/**
	 * When Common.isInfoAvailable is true, the user chooses between local and remote destinations;
	 * otherwise the destination is local.
	 */
	private void doMoveSelect() {

		if (Common.isInfoAvailable()) {

			selectSource(this, new SelectSourceAction() {

				@Override
				public void done(Bundle data) {

					doCopyMoveAction(data, FileActionMode.MOVE_MODE);
				}
			}, SourceOptions.values());

		} else {

			Bundle bundle = new Bundle();
			bundle.putString("select_source", SourceOptions.LOCAL.name());
			doCopyMoveAction(bundle, FileActionMode.MOVE_MODE);
		}
	}

	/**
	 * Moves the marked items. Each one is flagged hidable and its path is added to the shared
	 * filter set, which doEnumLocalFiles checks to flag the same paths again. Local targets go
	 * through doAction, and remote targets through uploadSelect with the flag false (doCopy passes
	 * true). Afterwards the long-click item is cleared and edit mode ends.
	 */
	private void doMove(String path, SourceOptions source) {

		BaseItem[] items = getMainMarkedItems();
		if (items == null || items.length == 0) {
			return;
		}

		// The set comes from Common, so paths added here are still there for later listings.
		HashSet<String> fileSet = Common.getFileFilterSet(SourceOptions.LOCAL);

		if (SourceOptions.LOCAL == source) {

			for (BaseItem item : items) {
				ResourceItem resitem = (ResourceItem) item;
				fileSet.add(resitem.getPath());
				resitem.setHidable(true);
			}

			doAction(FileActionMode.MOVE_MODE, path, items);

		} else {

			List<SelectedItem> itemList = new ArrayList<SelectedItem>();
			for (BaseItem item : items) {
				ResourceItem resitem = (ResourceItem) item;
				itemList.add(new SelectedItem(resitem.getPath(), resitem.getContentLength()));
				fileSet.add(resitem.getPath());

				resitem.setHidable(true);
			}

			uploadSelect(itemList, path, mProcessCommandAction, false);
		}

		clearLongClickItem();

		if (mActionModeTool.isEditing()) {
			mActionModeTool.finishEditMode();
		}

	}

	private void doCopySelect() {

		if (Common.isInfoAvailable()) {

			selectSource(this, new SelectSourceAction() {

				@Override
				public void done(Bundle data) {

					doCopyMoveAction(data, FileActionMode.COPY_MODE);
				}
			}, SourceOptions.values());

		} else {

			Bundle bundle = new Bundle();
			bundle.putString("select_source", SourceOptions.LOCAL.name());
			doCopyMoveAction(bundle, FileActionMode.COPY_MODE);
		}
	}

	/**
	 * Opens the folder picker. A local picker starts at the ancestors of the current path, and a
	 * remote one at the root list. Title, original path and select_mode go along so the picker's
	 * result says what to do; 4134 is its request code.
	 */
	private void doCopyMoveAction(Bundle data, FileActionMode actionType) {

		if (FileActionMode.NONE != actionType) {

			String intentStr = "com.zalvono.dsfile.LOCALFILELIST";
			// getPathHierarchy produces the history list the picker instance uses, so it opens at
			// the current folder with its ancestors behind it.
			ArrayList<String> pathList = Utilities.getPathHierarchy(mCurrentPath);

			if (data.containsKey("select_source") && SourceOptions.REMOTE == SourceOptions.valueOf(data.getString("select_source"))) {
				intentStr = "com.zalvono.dsfile.RESOURCELIST";
				pathList = Common.getRootArrayList();
			}

			Intent intent = new Intent(intentStr);

			if (FileActionMode.MOVE_MODE == actionType) {
				data.putString("browse_title", getResources().getString(R.string.move));
			} else if (FileActionMode.COPY_MODE == actionType) {
				data.putString("browse_title", getResources().getString(R.string.copy));
			}
			data.putString("browse_oripath", mCurrentPath);

			data.putStringArrayList("browse_path", pathList);
			data.putString("browse_mode", BrowseMode.SELECT_FOLDER_MODE.name());
			data.putString("select_mode", actionType.name());
			intent.putExtras(data);
			this.startActivityForResult(intent, 4134);
		}
	}

	/**
	 * Copies the marked items; it returns early when the main list is empty or nothing is marked.
	 * Local targets copy through doAction, and remote ones through uploadSelect with the flag
	 * true.
	 */
	private void doCopy(String filePath, SourceOptions source) {

		if (getMainItemCount() == 0) {
			return;
		}

		BaseItem[] marked = getMainMarkedItems();
		if (marked == null || marked.length == 0) {
			return;
		}

		if (SourceOptions.LOCAL == source) {
			doAction(FileActionMode.COPY_MODE, filePath, marked);
		}

		else {
			List<SelectedItem> waitingUploadItemList = new ArrayList<SelectedItem>();
			for (BaseItem item : marked) {
				ResourceItem resitem = (ResourceItem) item;
				waitingUploadItemList.add(new SelectedItem(resitem.getPath(), resitem.getContentLength()));
			}

			uploadSelect(waitingUploadItemList, filePath, mProcessCommandAction, true);
		}

		clearLongClickItem();

		if (mActionModeTool.isEditing()) {
			mActionModeTool.finishEditMode();
		}
	}

	/**
	 * Copies or moves items on a worker thread behind a horizontal progress dialog whose maximum
	 * is the item count. Each item goes to dirPath plus its last path segment. The worker counts
	 * processed and failed items and reports progress through CommandHandler. Cancelling ends the
	 * thread and shows the summary for the items done so far.
	 */
	private void doAction(final FileActionMode actionMode, final String path, final BaseItem[] items) {

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}

		mDialog = new ProgressDialog(this);
		final CommandHandler cmdHandler = new CommandHandler(mDialog);
		mProcessCounter = 0;
		mProcessFailed = 0;
		if (items == null || items.length == 0) {
			return;
		}

		mDialog.setMessage(getResources().getString(R.string.processing));
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setMax(items.length);
		mDialog.setProgress(0);
		mDialog.setCanceledOnTouchOutside(false);

		final AbstractThreadWork work = new AbstractThreadWork() {

			@Override
			public void onWorking() {

				int resultCode = 200;
				// The converted directory path is used as a prefix, with each file's last name
				// appended to it.
				String dirPath = Utilities.convertDirPath(path);

				for (BaseItem item : items) {
					if (isForceEnd()) {
						break;
					}

					ResourceItem resitem = (ResourceItem) item;
					String filename = Utilities.getLastName(resitem.getPath());

					mProcessCounter++;
					// The code starts as a non-200 value so an unknown mode counts as failed; any
					// result other than 200 increments mProcessFailed.
					resultCode = 403;
					if (FileActionMode.COPY_MODE == actionMode) {
						resultCode = Utils.copyFile(resitem.getPath(), dirPath + filename);

					} else if (FileActionMode.MOVE_MODE == actionMode) {
						resultCode = Utils.moveFile(resitem.getPath(), dirPath + filename);
					}

					if (200 != resultCode) {
						mProcessFailed++;
					}

					// Progress goes through a Handler created on the thread that called doAction,
					// so setProgress runs there rather than on the worker.
					Message msg = cmdHandler.obtainMessage(CMD_UPDATE);
					msg.arg1 = mProcessCounter;
					cmdHandler.sendMessage(msg);
				}
			}

			@Override
			public void onComplete() {
				showFileActionMessage();
			}
		};
		work.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				work.endThread();
				showFileActionMessage();
			}
		});
		work.setProgressDialog(mDialog);
		work.startWork();
	}

	/**
	 * Shows a toast with the processed count and an alert with the failed count, substituting each
	 * into "[__COUNTER__]". The processed count includes failures: 5 items with 1 failure show 5
	 * in the toast and 1 in the alert.
	 */
	private void showFileActionMessage() {

		if (mProcessCounter > 0) {
			String msg = getString(R.string.file_transfer_completely).replace("[__COUNTER__]", String.valueOf(mProcessCounter));
			Toast.makeText(LocalFileBrowserActivity.this, msg, Toast.LENGTH_SHORT).show();
		}

		if (mProcessFailed > 0) {
			String msg = getString(R.string.file_transfer_failed).replace("[__COUNTER__]", String.valueOf(mProcessFailed));
			AlertDialog.Builder alert = new AlertDialog.Builder(LocalFileBrowserActivity.this).setTitle(R.string.app_name).setMessage(msg)
					.setPositiveButton(android.R.string.ok, null);
			alert.show();
		}
	}

	private boolean isSelectMode() {
		return BrowseMode.SELECT_FOLDER_MODE == getBrowseMode() || BrowseMode.SELECT_FILES_MODE == getBrowseMode();
	}

	/**
	 * Prompts for a name and checks it with checkInvalidChar. It joins the name to the current
	 * path, rejects an existing path and reports a failed mkdir as insufficient privilege. On
	 * success the main pane reloads.
	 */
	private void doMakeDirectory() {

		final EditText txtBox = new EditText(this);
		AlertDialog.Builder editDialog = new AlertDialog.Builder(this).setTitle(R.string.new_folder_title).setMessage(R.string.enter_name).setView(txtBox)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						int errlog = 0;
						String newPathName = mCurrentPath;

						String invalidError = checkInvalidChar(txtBox.getText().toString());
						if ("" != invalidError) {

							AlertDialog.Builder alert = new AlertDialog.Builder(LocalFileBrowserActivity.this).setTitle(R.string.app_name).setMessage(invalidError)
									.setPositiveButton(android.R.string.ok, null);
							alert.show();

						} else {

							// A separator is added only when missing: "/sdcard" plus "New" gives
							// "/sdcard/New".
							if (!newPathName.endsWith("/")) {
								newPathName += "/";
							}
							newPathName += txtBox.getText().toString();

							File newPath = new File(newPathName);
							if (newPath.exists()) {
								errlog = R.string.error_folder_in_destination_exist;

							} else {
								if (!newPath.mkdir()) {
									errlog = R.string.error_privilege_not_enough;
								}
							}

							if (errlog > 0) {
								AlertDialog.Builder alert = new AlertDialog.Builder(LocalFileBrowserActivity.this).setTitle(R.string.app_name).setMessage(errlog)
										.setPositiveButton(android.R.string.ok, null);
								alert.show();
							} else {

								refresh(RefreshMode.MAIN);
							}
						}

					}
				}).setNegativeButton(android.R.string.cancel, null);
		editDialog.show();
	}

	/**
	 * Renames within the same parent folder. A null item falls back to the first marked item. On
	 * success, if the old path was the configured local folder, the setting is moved to the new
	 * path.
	 */
	private void doRename(ResourceItem item) {

		final EditText txtBox = new EditText(this);
		ResourceItem resitem;
		if (item != null) {
			resitem = item;
		} else {
			if (this.getMainItemCount() == 0) {
				return;
			}
			resitem = (ResourceItem) this.getMainMarkedItems()[0];
		}
		final String oriName = resitem.getPath();
		txtBox.setText(Utilities.getLastName(oriName));
		txtBox.setSelectAllOnFocus(true);
		AlertDialog.Builder editDialog = new AlertDialog.Builder(this).setTitle(R.string.rename).setMessage(R.string.enter_name).setView(txtBox)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						int errlog = 0;
						String oldName = oriName;
						String newFileName = txtBox.getText().toString();

						String invalidError = checkInvalidChar(newFileName);
						if ("" != invalidError) {

							AlertDialog.Builder alert = new AlertDialog.Builder(LocalFileBrowserActivity.this).setTitle(R.string.app_name).setMessage(invalidError)
									.setPositiveButton(android.R.string.ok, null);
							alert.show();

						} else {

							// The trailing slash is removed first so lastIndexOf finds the parent
							// separator: "/sdcard/Old/" becomes "/sdcard/Old", and the new path is
							// "/sdcard/" plus the typed name.
							if (oldName.endsWith("/")) {
								oldName = oldName.substring(0, oldName.length() - 1);
							}
							String newName = oldName.substring(0, oldName.lastIndexOf("/") + 1) + newFileName;

							File oldFile = new File(oldName);
							File newFile = new File(newName);
							if (!oldFile.exists()) {
								errlog = R.string.error_file_not_found;
							} else if (newFile.exists()) {
								errlog = R.string.error_rename_same_name;
							} else {

								if (!oldFile.renameTo(newFile)) {
									errlog = R.string.error_privilege_not_enough;
								}
							}

							if (errlog > 0) {
								AlertDialog.Builder alert = new AlertDialog.Builder(LocalFileBrowserActivity.this).setTitle(R.string.app_name).setMessage(errlog)
										.setPositiveButton(android.R.string.ok, null);
								alert.show();

							} else {

								if (Utils.isLocalFolder(LocalFileBrowserActivity.this, oldName)) {
									Utils.setLocalFolder(LocalFileBrowserActivity.this, newName);
								}
								refresh(RefreshMode.MAIN);
							}
						}

					}
				}).setNegativeButton(android.R.string.cancel, null);
		editDialog.show();
	}

	/**
	 * Asks for confirmation, then deletes recursively on a worker either the given item or, when
	 * it is null, every marked item. Paths that no longer exist are skipped. Any failure produces
	 * one toast; afterwards edit mode ends and the main pane reloads.
	 */
	private void doDelete(final ResourceItem item) {
		final Activity activity = this;
		AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.delete_select)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
							mDialog = null;
						}

						mDialog = new ProgressDialog(activity);
						mDialog.setCanceledOnTouchOutside(false);
						mDialog.setMessage(getResources().getString(R.string.processing));

						AbstractThreadWork work = new AbstractThreadWork() {
							boolean blFailed = false;

							public void onWorking() {
								if (item != null) {
									File fileOrFolder = new File(item.getPath());
									if (fileOrFolder.exists()) {
										if (!Utils.deleteFolderRecursively(fileOrFolder))
											blFailed = true;
									}

								} else {
									BaseItem[] items = getMainMarkedItems();
									if (getMainItemCount() == 0 || items == null) {
										return;
									}

									for (BaseItem item : items) {
										ResourceItem resitem = (ResourceItem) item;
										File fileOrFolder = new File(resitem.getPath());
										if (fileOrFolder.exists()) {
											if (!Utils.deleteFolderRecursively(fileOrFolder))
												blFailed = true;

										}
									}
								}
							}

							public void onComplete() {

								if (blFailed) {
									Toast.makeText(LocalFileBrowserActivity.this, R.string.error_privilege_not_enough, Toast.LENGTH_SHORT).show();
								}

								if (mActionModeTool.isEditing()) {
									mActionModeTool.finishEditMode();
								}

								refresh(RefreshMode.MAIN);
							}
						};

						work.setProgressDialog(mDialog);
						work.startWork();
					}
				}).setNegativeButton(android.R.string.no, null);
		alert.show();
	}

	/**
	 * Hides the keyboard, shows a progress dialog and lists the folder on a worker, sorting by the
	 * current preference and recording that sort type. A missing path (null list) or an exception
	 * shows an error. On success an adapter is built and a new fragment is added to or replaces
	 * the main or list container. Cancelling the dialog finishes the activity.
	 */
	private void doEnumLocalFiles(final RefreshMode refresh, final String path) {
		final DeviceInfo info = Common.getDeviceInfo(this);
		final Activity activity = this;
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if (this.mDialog != null && mDialog.isShowing()) {
			this.mDialog.dismiss();
		}
		this.mDialog = new ProgressDialog(this);

		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setMessage(getResources().getString(R.string.processing));

		final AbstractThreadWork work = new AbstractThreadWork() {
			boolean actionSuccess = false;
			List<ResourceItem> resList = null;

			public void onWorking() {
				try {

					Bundle data = new Bundle();
					data.putString("browse_mode", getBrowseMode().name());
					data.putString("browse_path", path);

					if ((resList = LocalFileBrowserActivity.this.doEnumLocalFiles(refresh, data)) != null) {

						final FileSortType type = Utils.getFileSortType(activity);
						Collections.sort(resList, new ResourceItemComparator(type));
						mFileSortType = type;
						actionSuccess = true;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void onComplete() {
				if (!actionSuccess) {
					AlertDialog.Builder alert = new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(R.string.connection_failed)
							.setPositiveButton(android.R.string.yes, null);
					alert.show();

				} else {

					int mode = R.id.ResourceList_Main;
					try {
						// LIST goes to ResourceList_List with a back row, and phone MAIN goes to
						// ResourceList_Main with a back row. Tablet MAIN gets no back row because
						// the side list handles going up.
						if (RefreshMode.LIST == refresh || (RefreshMode.MAIN == refresh && !info.isTablet())) {

							if (SpecialContent.COMMON != getSpecialContent()) {

								File file = new File(path);
								ResourceItem parentItem = ResourceItemFactory.getParentFromFile(file);
								if (parentItem != null) {
									parentItem.setTitle(getString(R.string.back_to_top));
									if (BrowseMode.BROWSE == getBrowseMode() && info.isTablet()) {
									}
									resList.add(0, parentItem);
								}
							}
							if (RefreshMode.LIST == refresh) {
								mode = R.id.ResourceList_List;
							}
						}

						AdvancedItemListAdapter adapter = new AdvancedItemListAdapter(activity, resList);
						boolean isEditable = false;
						if (BrowseMode.SELECT_FILES_MODE == getBrowseMode()) {
							// File selection always shows check boxes when some item is not
							// hidable; otherwise they appear only while edit mode is active.
							isEditable = adapter.hasNonHidableItem();
						} else {
							isEditable = mActionModeTool.isEditing() & adapter.hasNonHidableItem();
						}
						FragmentManager fragmentManager = getSupportFragmentManager();
						Fragment localFragment = fragmentManager.findFragmentById(mode);

						final AdvancedContentListFragment newFrag = new AdvancedContentListFragment();
						newFrag.setListAdapter(adapter);
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

						if (localFragment == null) {
							ft.add(mode, (Fragment) newFrag);
							ft.commitAllowingStateLoss();

						} else {
							ft.replace(mode, (Fragment) newFrag);
							ft.commitAllowingStateLoss();
						}

						// The side list is single-check and its rows navigate. Once its view
						// exists, it checks the row whose id matches the last history entry.
						if (RefreshMode.LIST == refresh) {
							newFrag.setCheckable(true);

							bindListItemClickAction(newFrag);

							newFrag.setOnFragmentViewCreated(new ContentListFragment.OnFragmentViewCreated() {

								@Override
								public void action() {

									if (1 < mHistoryList.size()) {

										String lastFile = mHistoryList.get(mHistoryList.size() - 1);
										mLastSelectedListItem = newFrag.setItemCheckedById(lastFile, true);

									}
								}
							});

						} else {

							bindMainItemClickAction(newFrag);

							// The writable flag is refreshed from the listed folder, and the menu
							// is updated to match.
							File file = new File(path);
							if (file.exists()) {
								mCanWrite = file.canWrite();

								refreshMenu();
							}

							newFrag.setCheckable(false);

							newFrag.setEditMode(isEditable);

							// Edit mode ends when nothing editable is left in the folder.
							if (mActionModeTool.isEditing() && !adapter.hasNonHidableItem()) {
								mActionModeTool.finishEditMode();
							}

							if (adapter.getCount() == 0) {
								Toast.makeText(activity, getString(R.string.no_valid_item), Toast.LENGTH_SHORT).show();
							}
							newFrag.setOnFragmentViewCreated(new ContentListFragment.OnFragmentViewCreated() {

								@Override
								public void action() {
									if (info.isTablet()) {
										refreshMenu();
									} else {
										updateButtonStatus();
									}
								}
							});
						}

					} catch (Exception e) {

					}
				}
			}
		};

		work.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				work.endThread();
				// Cancelling the listing closes this instance.
				LocalFileBrowserActivity.this.finish();

			}
		});

		work.setProgressDialog(mDialog);
		work.startWork();
	}

	/**
	 * Uses the "browse_size" extra as the file size. When a viewer is built, special content is
	 * set to COMMON, which switches the menus to the file-view set.
	 */
	protected Fragment getSpecialFragment(String path, boolean showBitmap) {

		long size = 0;
		if (mBundle.containsKey("browse_size")) {
			size = mBundle.getLong("browse_size");
		}

		Fragment fragment = getSpecialFragment(this, path, size, showBitmap);
		if (fragment != null) {
			setSpecialContent(SpecialContent.COMMON);
		}
		return fragment;
	}

	/**
	 * Picks a viewer by file type, first match winning: picture, then text, then PDF. Pictures get
	 * an ImageFragment with path and size, text a WebviewFragment with the file URI, and PDFs a
	 * PdfFragment with the path argument; other files get null.
	 */
	public static Fragment getSpecialFragment(Context context, String path, long size, boolean showBitmap) {
		Fragment fragment = null;
		if (Utilities.isPicture(path)) {
			ImageFragment imageFragment = new ImageFragment();
			fragment = imageFragment;
			imageFragment.setSchemeRegistry(Webdav.getWebdavSchemeRegistry());
			imageFragment.setImagePath(context, showBitmap, path, size);
		}

		else if (Utils.isTextFile(path)) {
			WebviewFragment webviewFragment = new WebviewFragment();
			fragment = webviewFragment;
			Uri localUri = Uri.fromFile(new File(path).getAbsoluteFile());
			webviewFragment.setUrl(localUri.toString());
		} else if (Utilities.isPDF(path)) {
			PdfFragment pdfFragment = new PdfFragment();
			fragment = pdfFragment;
			Bundle nargs = new Bundle();
			nargs.putString("browse_path", path);
			pdfFragment.setArguments(nargs);
		}

		return fragment;
	}

	/**
	 * Opens a new instance whose history ends with the file, so that instance's refresh finds
	 * special content and shows a viewer; the size goes along as "browse_size".
	 */
	private void procSpecialItem(ResourceItem resitem) {
		Intent intent = new Intent("com.zalvono.dsfile.LOCALFILELIST");
		Bundle data = new Bundle();
		data.putString("browse_title", resitem.getTitle());

		ArrayList<String> pathList = new ArrayList<String>(mHistoryList);
		pathList.add(resitem.getPath());
		data.putStringArrayList("browse_path", pathList);
		data.putString("browse_parent", mTitleText);
		data.putString("browse_mode", getBrowseMode().name());
		data.putLong("browse_size", resitem.getContentLength());
		intent.putExtras(data);
		this.startActivityForResult(intent, CMD_UPDATE);
	}

	/**
	 * Navigates by starting a new instance. For the back item, if its name equals the title this
	 * instance came from, this instance simply finishes; an empty name means the root and is shown
	 * as "/". The back item drops the last history entry, and a folder appends its path; for
	 * example, [/, /sdcard, /sdcard/Music] goes back to [/, /sdcard].
	 */
	private void procCollection(ResourceItem resitem) {
		Bundle data = new Bundle();
		boolean isFinish = false;

		String name = Utilities.getLastName(resitem.getPath());
		if (resitem instanceof ParentCollectionItem) {
			if (mParentPath != null && mParentPath.compareTo(name) == 0) {
				isFinish = true;
			} else if (name.length() == 0) {
				name = "/";
			}

		} else {
			name = resitem.getTitle();
		}
		data.putString("browse_title", name);
		if (isFinish) {
			this.finish();
		}

		else {
			ArrayList<String> pathList = new ArrayList<String>(mHistoryList);
			if (resitem instanceof ParentCollectionItem) {
				pathList.remove(pathList.size() - 1);
			} else {
				pathList.add(resitem.getPath());
			}

			data.putStringArrayList("browse_path", pathList);
			data.putString("browse_parent", mTitleText);
			startActivityWithBundle(data);
		}
	}

	/**
	 * Builds the item list off the UI thread and returns null when the path does not exist. In a
	 * LIST refresh where mCurrentPath starts with filePath, the list holds only an unmarkable item
	 * for mCurrentPath instead of the folder's children.
	 */
	private List<ResourceItem> doEnumLocalFiles(final RefreshMode refreshMode, Bundle data) {

		final String filePath = data.getString("browse_path");
		final BrowseMode browseMode = BrowseMode.valueOf(data.getString("browse_mode"));

		// In the side list without special content, plain files are skipped so only folders
		// appear.
		final boolean blCheckFileInList = SpecialContent.NONE == getSpecialContent() && RefreshMode.LIST == refreshMode;
		FileFilter specialFilter = null;
		// While a file is being viewed, the side list keeps only files that pass the filter
		// derived from the current file name.
		if (RefreshMode.LIST == refreshMode && SpecialContent.COMMON == getSpecialContent()) {
			specialFilter = getFileFilterByFilename(mCurrentPath);
		}

		File path = new File(filePath);
		List<ResourceItem> resList = null;
		if (!path.exists()) {
			return resList;
		}

		resList = new ArrayList<ResourceItem>();

		final HashSet<String> myhidden = Common.getFileFilterSet(SourceOptions.LOCAL);
		if (RefreshMode.LIST == refreshMode && mCurrentPath.startsWith(filePath)) {
			ResourceItem resitem = ResourceItemFactory.getFromFile(new File(mCurrentPath));
			if (resitem != null) {
				resitem.setMarkable(false);
				resList.add(resitem);
			}
		}

		else {
			File[] listFile = path.listFiles();
			for (File file : listFile) {
				// Folder picking lists directories only, and unwritable ones are skipped. For
				// example, an unwritable "/mnt" that holds a writable "/mnt/sdcard" is still
				// listed.
				if (BrowseMode.SELECT_FOLDER_MODE == browseMode) {
					if (!file.isDirectory()) {
						continue;
					}
					// An unwritable mount root is still listed if it holds a writable subfolder
					if (!file.canWrite()) {
						boolean pass = true;
						String[] specialDirs = { "/mnt", "/Removable" };
						for (String specialDir : specialDirs) {
							if (specialDir.equalsIgnoreCase(file.getAbsolutePath()) && file.canRead()) {
								for (File child : file.listFiles()) {
									if (child.isDirectory() && child.canWrite()) {
										pass = false;
										break;
									}
								}
							}
						}
						if (pass) {
							continue;
						}
					}
				} else {
					// Outside folder picking, entries that cannot be read are skipped.
					if (!file.canRead()) {
						continue;
					}
				}

				if (blCheckFileInList && file.isFile()) {
					continue;
				}
				if (specialFilter != null && (!file.isFile() || !specialFilter.filter(file.getAbsolutePath()))) {
					continue;

				}

				ResourceItem resitem = ResourceItemFactory.getFromFile(file);

				if (resitem != null) {
					// In file selection, folders can still be opened but not marked.
					if (BrowseMode.SELECT_FILES_MODE == browseMode && AdvancedItem.ItemType.COLLECTION_MODE == resitem.getItemType()) {
						resitem.setMarkable(false);
					}

					resList.add(resitem);

					// Paths added to the shared filter set, as doMove does, come back flagged
					// hidable.
					if (myhidden.contains(resitem.getPath())) {
						resitem.setHidable(true);
					}
				}
			}
		}

		// Sorted here by natural order; the UI-thread caller sorts again by the user's preference.
		Collections.sort(resList);

		return resList;
	}

	/**
	 * Handles results in three cases. With a null intent, a result equal to the request code is
	 * passed up and this instance finishes. When mActionMode is not NONE or the child returned
	 * CMD_UPDATE, cancel, update or OK with extras is forwarded to this instance's caller and this
	 * instance finishes, so the picker chain folds back. Otherwise a picked path with select_mode
	 * starts doCopy or doMove, and a picked path without it is passed up.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		Intent data = getIntent();

		if (intent == null) {
			if (requestCode == resultCode) {
				setResult(resultCode, data);
				finish();
			}

		} else if (FileActionMode.NONE != mActionMode || CMD_UPDATE == resultCode) {

			if (intent != null) {

				if (resultCode == RESULT_CANCELED) {
					setResult(RESULT_CANCELED, data);

				} else if (CMD_UPDATE == resultCode) {
					setResult(CMD_UPDATE, data);

				} else if (RESULT_OK == resultCode) {
					Bundle bundle = intent.getExtras();
					data.putExtras(bundle);
					setResult(RESULT_OK, data);
				}
				this.finish();
			}

		} else {

			Bundle bundle = intent.getExtras();
			if (RESULT_OK == resultCode && bundle.containsKey("browse_path")) {

				if (bundle.containsKey("select_mode")) {

					FileActionMode actionType = FileActionMode.valueOf(bundle.getString("select_mode"));

					// When no source is given, the destination counts as remote.
					SourceOptions certainSource = SourceOptions.REMOTE;
					if (bundle.containsKey("select_source")) {
						certainSource = SourceOptions.valueOf(bundle.getString("select_source"));
					}

					if (FileActionMode.COPY_MODE == actionType) {
						doCopy(bundle.getString("browse_path"), certainSource);

					} else if (FileActionMode.MOVE_MODE == actionType) {
						doMove(bundle.getString("browse_path"), certainSource);
					}

				} else {
					data.putExtras(bundle);
					setResult(RESULT_OK, data);
					finish();
				}
			}
		}
	}

	/**
	 * Returns true if any marked item in the main pane is a CollectionItem; the menu uses it to
	 * disable move and copy.
	 */
	private boolean isMainMarkedFolder() {

		ContentListFragment fragment = getMainFragment();
		if (fragment == null) {
			return false;
		}

		BaseItem[] items = fragment.getMarkedItems();

		for (BaseItem item : items) {
			if (item instanceof CollectionItem) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Keeps its own dialog reference, so progress reaches the dialog of the doAction run that
	 * created it even after mDialog is replaced. It sets the progress to msg.arg1, the processed
	 * count.
	 */
	private class CommandHandler extends Handler {

		private ProgressDialog mDialog = null;

		public CommandHandler(ProgressDialog dialog) {
			mDialog = dialog;
		}

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case CMD_UPDATE:
				if (mDialog != null) {
					mDialog.setProgress(msg.arg1);
				}

				break;
			default:
				break;
			}
		}
	}
}
