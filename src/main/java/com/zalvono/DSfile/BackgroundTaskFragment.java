/*
 * Shows background tasks in two sections of a SectionListFragment placed in R.id.BGTaskPage_Main:
 * remote tasks obtained from BackgroundTaskService, and local transfers. doEnumContext rebuilds
 * the whole list on a worker thread behind a LoadingFragment. While the fragment is started, local
 * broadcasts patch single items or whole sections in place. Long clicks open dialogs to view
 * details, retry or delete a task. Tapping a finished local transfer opens it in the detail pane,
 * through the listener, as audio, or in an external app. onStart starts service polling and
 * registers the receiver, and onStop undoes both.
 */
package com.zalvono.DSfile;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.item.TransferItem;
import com.zalvono.DSfile.util.Translator;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.widget.ImageFragment;
import com.zalvono.DSfile.widget.ItemListAdapter;
import com.zalvono.DSfile.widget.SectionListAdapter;
import com.zalvono.DSfile.widget.SectionListFragment;
import com.zalvono.DSfile.widget.WebViewFragment;
import com.zalvono.lib.manager.CacheFileManager;
import com.zalvono.lib.task.AbstractThreadWork;
import com.zalvono.lib.util.MimeTypeMap;
import com.zalvono.lib.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BackgroundTaskFragment extends AbsBasicFragment {

	/**
	 * Receives the viewer fragment built for a finished local item when the layout has a single
	 * panel, so the host decides where to show it.
	 */
	public static interface TaskItemClickListener {
		public void onTaskItemClick(Fragment fragment);
	}

	/**
	 * Shared connection singleton taken in onCreate; supplies the scheme registry, remote item
	 * URLs, and the isHaveWebApi switch used to pick error texts.
	 */
	private AbsConnectionManager mConnectionManager;

	/**
	 * Set only through newInstance; when null, tapping a finished image or HTML item in
	 * single-panel mode shows nothing.
	 */
	private TaskItemClickListener mDoneTaskClickListener;

	/**
	 * Like the overload below, but also attaches the given bundle as the fragment arguments.
	 */
	public static BackgroundTaskFragment newInstance(
			TaskItemClickListener clickListener, Bundle listener) {
		BackgroundTaskFragment f = new BackgroundTaskFragment();
		f.mDoneTaskClickListener = clickListener;
		f.setArguments(listener);
		return f;
	}


	public static BackgroundTaskFragment newInstance(TaskItemClickListener clickListener) {
		BackgroundTaskFragment f = new BackgroundTaskFragment();
		f.mDoneTaskClickListener = clickListener;
		return f;
	}


	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * The action dialog currently shown; each item handler dismisses it and resets it to null
	 * after acting on the choice.
	 */
	private AlertDialog mPopup = null;

	/**
	 * Name passed to the remote-task adapter built in doEnumContext.
	 */
	private final static String REMOTE = "remote";
	/**
	 * Section titles loaded in onCreate. They also serve as the keys used to find sections through
	 * getGroupIndexById, updateSectionAdapter and getItemByComparer, so both must stay distinct.
	 */
	private String mTransferAdapterName = "";
	private String mAyncAdapterName = "";

	/**
	 * Item total from the last finished enumeration. onPrepareOptionsMenu uses it while no
	 * SectionListFragment is in place.
	 */
	private long mChildCount = 0;

	/**
	 * Replaces the action bar title with the history widget as a custom view.
	 */
	@Override
	protected void updateActionBarCustomView() {
		if (mActionBar != null) {
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setCustomView(mHistoryWidget);
		}
	}

	@Override
	protected void refreshContent() {
		// Shared by swipe-to-refresh, the retry action and reload_failed.
		refresh(RefreshMode.BOTH);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTransferAdapterName = getResources().getString(R.string.local_actions);
		mAyncAdapterName = getResources().getString(R.string.remote_actions);

		// Taken here so that the item dialogs and openFile can read it later without looking it up
		// again.
		mConnectionManager = AbsConnectionManager.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_bgtask_list_page, container, false);
		mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh);
		// A swipe rebuilds the whole list, not just one section.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshContent();
			}
		});
		return rootView;
	}

	@Override
	protected void init() {
		super.init();
		// Sets the title and clears the history list before the first enumeration.
		mHistoryWidget.setTitle(R.string.tasks);
		mHistoryWidget.setHistoryList(null);

		refresh(RefreshMode.BOTH);
	}

	/**
	 * In two-panel mode, an EmptyImageFragment is placed in the detail pane only if the pane is
	 * empty. Enumeration always runs with FORCE_MODE, whatever mode is passed.
	 */
	private void refresh(RefreshMode mode) {
		if (isShowTwoPanel && getChildFragmentManager().findFragmentById(R.id.BGTaskPage_Content) == null) {
			EmptyImageFragment emptyFrag = new EmptyImageFragment();
			FragmentTransaction trans = getChildFragmentManager().beginTransaction();
			trans.replace(R.id.BGTaskPage_Content, emptyFrag);
			trans.commit();
		}

		doEnumContext(CacheFileManager.EnumMode.FORCE_MODE);
		// The spinner is stopped as soon as the async work starts; the LoadingFragment placed by
		// doEnumContext shows the progress instead.
		mSwipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.task_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Shows the delete action only when the list has at least one item. While a LoadingFragment
	 * fills the main container, getMainFragment returns null and the count from the previous
	 * enumeration is used instead.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		long childCount = 0;

		SectionListFragment fragment = getMainFragment();
		if (fragment != null) {
			childCount = fragment.getAllChildrenCount();
		} else {
			childCount = mChildCount;
		}

		menu.findItem(R.id.menu_item_delete).setVisible(childCount > 0);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_delete:
				doClearTransferring();
				break;

			case R.id.menu_item_reload_failed:
				reload_failed();
				break;

			default:
				break;
		}
		// Handled items still fall through to super, so super's return value is what the caller
		// gets.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Calls reloadCmd on each item whose canReload is true, then asks the service to run its
	 * transfers, then rebuilds the list so the retried items show again.
	 */
	private void reload_failed() {
		for (TransferItem item : getTransferringList()) {
			if (item.canReload()) {
				item.reloadCmd();
			}
		}

		if (BackgroundTaskService.getInstance() != null) {
			BackgroundTaskService.getInstance().sendTransferExec();
		}

		refreshContent();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Polling started here is stopped in onStop, so the service polls only while this page is
		// started.
		if (BackgroundTaskService.getInstance() != null) {
			BackgroundTaskService.getInstance().startPolling(false);
		}
		registerStatusListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (BackgroundTaskService.getInstance() != null) {
			BackgroundTaskService.getInstance().hideAlert(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Mirrors onStart in reverse: the receiver is dropped first, then polling stops.
		unregisterStatusListener();
		if (BackgroundTaskService.getInstance() != null) {
			BackgroundTaskService.getInstance().stopPolling();
		}
	}

	@Override
	protected void delayedRefresh(Bundle bundle) {
	}

	/**
	 * Listens for the five actions used by the receiver. Delivery goes through
	 * LocalBroadcastManager, so only broadcasts sent inside this app process arrive.
	 */
	private void registerStatusListener() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zalvono.DSfile.remote_action_done");
		filter.addAction("com.zalvono.DSfile.progress_update");
		filter.addAction("com.zalvono.DSfile.progress_finish");
		filter.addAction("com.zalvono.DSfile.remote_list_updated");
		filter.addAction("com.zalvono.DSfile.transfer_list_updated");

		LocalBroadcastManager.getInstance(abActivity).registerReceiver(mRemoteStatusListener, filter);
	}

	private void unregisterStatusListener() {
		LocalBroadcastManager.getInstance(abActivity).unregisterReceiver(mRemoteStatusListener);
	}

	/**
	 * Maps each action to a small id and dispatches on it. All broadcasts are ignored while no
	 * SectionListFragment is shown, for example during loading, because the lookup helpers read
	 * items from that fragment.
	 */
	private final BroadcastReceiver mRemoteStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b;
			TransferItem item;
			String filename;
			SectionListFragment fragment;

			String action = intent.getAction();
			fragment = getMainFragment();

			if (fragment == null) {
				return;
			}

			// Actions not in the filter keep -1 and reach the default branch, which does nothing.
			int actionId = -1;
			switch (action) {
				case "com.zalvono.DSfile.remote_action_done":
					actionId = 0;
					break;
				case "com.zalvono.DSfile.progress_update":
					actionId = 1;
					break;
				case "com.zalvono.DSfile.progress_finish":
					actionId = 2;
					break;
				case "com.zalvono.DSfile.remote_list_updated":
					actionId = 3;
					break;
				case "com.zalvono.DSfile.transfer_list_updated":
					actionId = 4;
					break;
			}

			switch (actionId) {
				case 0: //remote action done
					// Matches a remote item whose src equals tr_filename and whose response is
					// still 0, then stores the reported status. An item that already has a nonzero
					// response is not matched again.
					b = intent.getExtras();
					filename = b.getString("tr_filename");
					item = getAsyncItemByName(filename, 0);
					if (item != null) {
						item.setResponseCode(b.getInt("tr_progress_status"));
						fragment.notifyDataSetChanged();
					}
					break;
				case 1: //progress update
					// Stores the bytes sent so far and recomputes the progress text shown for the
					// item, then redraws without rebuilding the section.
					b = intent.getExtras();
					filename = b.getString("tr_filename");
					item = getTransferringItemByName(filename);
					if (item != null) {
						item.setSentLength(b.getLong("tr_transfered_size"));
						item.setTipMaster(item.getTransferringProgress(context));
						fragment.notifyDataSetChanged();
					}
					break;
				case 2: //progress finish
					b = intent.getExtras();
					filename = b.getString("tr_filename");
					// The transfer section is reloaded only if the finished file is still listed
					// in it.
					item = getTransferringItemByName(filename);
					if (item != null) {
						updateTransferringList();
					}
					break;
				case 3: //remote list updated
					updateRemoteTaskList();
					break;
				case 4: //transfer list updated
					updateTransferringList();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Declaration order must match the dialog rows, since the click handler maps the row index
	 * straight to values()[which]. For example, row 1 is DELETE.
	 */
	public enum TransferringClickOptions {
		DETAIL(R.string.detail),
		DELETE(R.string.clear);
		private final int id;

		TransferringClickOptions(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Builds the dialog labels from the string resources in declaration order, one per
		 * constant.
		 */
		public static CharSequence[] getArray(Context context) {
			CharSequence[] array = new CharSequence[TransferringClickOptions.values().length];

			TransferringClickOptions[] values = TransferringClickOptions.values();
			int i = 0;

			for (TransferringClickOptions option : values) {
				array[i++] = context.getText(option.getId());
			}

			return array;
		}
	}

	/**
	 * Same scheme for reloadable items, with RELOAD inserted at row 1, so DELETE moves to row 2.
	 */
	public enum TransferringReloadClickOptions {
		DETAIL(R.string.detail),
		RELOAD(R.string.retry),
		DELETE(R.string.clear);
		private final int id;

		TransferringReloadClickOptions(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public static CharSequence[] getArray(Context context) {
			CharSequence[] array = new CharSequence[TransferringReloadClickOptions.values().length];

			TransferringReloadClickOptions[] values = TransferringReloadClickOptions.values();
			int i = 0;

			for (TransferringReloadClickOptions option : values) {
				array[i++] = context.getText(option.getId());
			}

			return array;
		}
	}

	/**
	 * Choices of the delete menu. CLEAR_ALL asks for confirmation first; CLEAR_FINISH runs at
	 * once.
	 */
	public enum TransferringDeleteOptions {
		CLEAR_ALL(R.string.clear_all),
		CLEAR_FINISH(R.string.clear_finish);

		private final int id;

		TransferringDeleteOptions(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public static CharSequence[] getArray(Context context) {
			CharSequence[] array = new CharSequence[TransferringDeleteOptions.values().length];

			TransferringDeleteOptions[] values = TransferringDeleteOptions.values();
			int i = 0;

			for (TransferringDeleteOptions option : values) {
				array[i++] = context.getText(option.getId());
			}

			return array;
		}
	}

	/**
	 * Opens the delete menu. The listener maps the row index to an option, starts the matching
	 * action, then dismisses and clears mPopup.
	 */
	private void doClearTransferring() {
		mPopup = new AlertDialog.Builder(abActivity)
				.setItems(TransferringDeleteOptions.getArray(abActivity),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								TransferringDeleteOptions clickOption = TransferringDeleteOptions.values()[which];

								if (TransferringDeleteOptions.CLEAR_ALL == clickOption) {
									askForClearAll();
								} else if (TransferringDeleteOptions.CLEAR_FINISH == clickOption) {
									clearFinish();

								}
								mPopup.dismiss();
								mPopup = null;
							}
						}).setTitle(R.string.action).show();
	}

	/**
	 * Asks for confirmation before clearing with blClearAll true; choosing cancel does nothing.
	 */
	private void askForClearAll() {
		Context context = abActivity;
		final ProgressDialog myDialog = new ProgressDialog(context);
		myDialog.setMessage(context.getResources().getString(R.string.processing));
		myDialog.setCanceledOnTouchOutside(false);

		new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setMessage(R.string.sure_to_clear_all)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						clearTransferring(true);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void clearFinish() {
		clearTransferring(false);
	}

	/**
	 * blClearAll is true from the clear-all path and false from the clear-finished path. On a
	 * worker thread, local tasks are cleared through the service, then remote tasks on the server
	 * if logged in. onComplete shows any error and always re-enumerates.
	 */
	private void clearTransferring(final boolean blClearAll) {
		final Context context = abActivity;
		final ProgressDialog myDialog = new ProgressDialog(context);
		myDialog.setMessage(context.getResources().getString(R.string.processing));
		myDialog.setCanceledOnTouchOutside(false);

		final AbstractThreadWork work = new AbstractThreadWork() {
			// Defaults to the generic I/O message. It is replaced by the API error string, or by
			// the IOException message when that message is not null.
			String error = getString(R.string.error_io);
			boolean success = false;

			@Override
			public void onWorking() {
				if (BackgroundTaskService.getInstance() != null) {
					BackgroundTaskService.getInstance().clearTransferTask(blClearAll, true);
				}

				if (AbsConnectionManager.getInstance().isLogin()) {
					try {
						AbsConnectionManager.getInstance().clearRemoteTask(blClearAll);
						success = true;

					} catch (FileStationWebApiException e) {
						error = e.getErrorString();
						success = false;

					} catch (IOException e) {
						if (e.getMessage() != null) {
							error = e.getMessage();
						}
						success = false;
					}
				} else {
					// When not logged in only local tasks are cleared, which counts as success.
					success = true;
				}

			}

			@Override
			public void onComplete() {
				if (!success) {
					showError(error);
				}
				// The list is rebuilt whether or not the clear succeeded, so it shows what
				// actually remains.
				doEnumContext(CacheFileManager.EnumMode.FORCE_MODE);
			}
		};

		// Cancelling the progress dialog ends the worker thread.
		work.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				work.endThread();
			}
		});
		work.setProgressDialog(myDialog);
		work.startWork();
	}

	/**
	 * position is the flat position in the list. Returns false, so the long click is not consumed,
	 * when no list is shown or no item is found; otherwise it shows the retry menu if
	 * item.canReload() is true, and the plain menu if not.
	 */
	private boolean onItemLongClick(final int position) {
		final Context context = abActivity;
		final SectionListFragment fragment = getMainFragment();

		if (fragment == null) {
			return false;
		}

		final TransferItem item = (TransferItem) fragment.getItemAtPosition(position);

		if (item == null) {
			return false;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (item.canReload()) {
			mPopup = builder
					.setItems(TransferringReloadClickOptions.getArray(context),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									TransferringReloadClickOptions clickOption = TransferringReloadClickOptions.values()[which];

									int groupId;
									int childId;

									if (TransferringReloadClickOptions.DETAIL == clickOption) {
										// For downloads, codes map directly: 404 or 409 mean not
										// enough privilege, 406 already exists, 407 not enough
										// space, and anything else is a system error. Other
										// actions use the HTTP status text below 400. From 400 up,
										// they use the web API text when isHaveWebApi is set, and
										// the HTTP text otherwise. For example, an upload with 500
										// and no web API shows getHttpStatusMessage(500).
										int errorCode = item.getResponse();
										String err_msg;
										if (item.getActionType() == TransferItem.ActionType.DOWNLOAD) {
											switch (errorCode) {
												case 404:
												case 409:
													err_msg = getString(R.string.error_privilege_not_enough);
													break;
												case 406:
													err_msg = getString(R.string.already_existed);
													break;
												case 407:
													err_msg = getString(R.string.error_space_not_enough);
													break;
												default:
													err_msg = getString(R.string.error_error_system);
													break;
											}
										} else {
											if (errorCode < 400) {
												err_msg = Translator.getHttpStatusMessage(context, errorCode);
											} else {
												if (mConnectionManager.isHaveWebApi) {
													err_msg = WebApiErrorCode.getErrorString(errorCode);
												} else {
													err_msg = Translator.getHttpStatusMessage(context, errorCode);
												}
											}
										}
										new AlertDialog.Builder(context)
												.setTitle(err_msg)
												.setMessage(item.getTitle() + "\n" + item.getTipMaster())
												.setPositiveButton(android.R.string.ok, null)
												.show();
									} else if (TransferringReloadClickOptions.DELETE == clickOption) {
										// Converts the flat position into group and child indexes,
										// which doDeleteTransferring uses to pick the service call
										// and to remove the row.
										groupId = fragment.getGroupIndexByPosition(position);
										childId = fragment.getPositionInGroup(position);
										doDeleteTransferring(item, groupId, childId);
									} else if (TransferringReloadClickOptions.RELOAD == clickOption) {
										// Same steps as reload_failed, but for this one item only.
										item.reloadCmd();
										if (BackgroundTaskService.getInstance() != null) {
											BackgroundTaskService.getInstance().sendTransferExec();
										}
										refreshContent();
									}
									mPopup.dismiss();
									mPopup = null;
								}
							}).setTitle(R.string.action).show();
		} else {
			mPopup = builder
					.setItems(TransferringClickOptions.getArray(context),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									TransferringClickOptions clickOption = TransferringClickOptions.values()[which];

									if (TransferringClickOptions.DETAIL == clickOption) {
										int errorCode = item.getResponse();
										String err_msg;

										// Same rule as the non-download case above; these items
										// have no download-specific codes.
										if (errorCode < 400) {
											err_msg = Translator.getHttpStatusMessage(context, errorCode);
										} else {
											if (mConnectionManager.isHaveWebApi) {
												err_msg = WebApiErrorCode.getErrorString(errorCode);
											} else {
												err_msg = Translator.getHttpStatusMessage(context, errorCode);
											}
										}

										new AlertDialog.Builder(context)
												.setTitle(err_msg)
												.setMessage(item.getTitle() + "\n" + item.getTipMaster())
												.setPositiveButton(android.R.string.ok, null)
												.show();
									} else if (TransferringClickOptions.DELETE == clickOption) {
										int groupId = fragment.getGroupIndexByPosition(position);
										int childId = fragment.getPositionInGroup(position);
										doDeleteTransferring(item, groupId, childId);
									}

									mPopup.dismiss();
									mPopup = null;
								}
							}).setTitle(R.string.action).show();
		}
		return true;
	}

	/**
	 * Opens only finished local transfers. Returns false for items in the remote section, items
	 * whose destination is remote, items with response 0 and items with a non-2xx response. For
	 * example, 206 opens the file, while 404 does nothing.
	 */
	private boolean onItemClick(int groupPosition, int childPosition) {
		SectionListFragment fragment = getMainFragment();

		if (fragment == null) {
			return false;
		}

		AdvancedItem child = (AdvancedItem) fragment.getChild(groupPosition, childPosition);

		if (child instanceof TransferItem) {
			TransferItem item = (TransferItem) child;

			String local = item.getDst();
			// An item counts as remote if its group index equals the index of the remote section.
			boolean isRemote = groupPosition == fragment.getGroupIndexById(mAyncAdapterName);
			long contentSize = item.getContentLength();

			isRemote = isRemote || item.isDstInRemote();

			if (isRemote) {
				return false;
			}

			if (item.getResponse() == 0) {
				return false;
			}

			// only finished (2xx) transfers can be opened
			if (200 <= item.getResponse() && 300 > item.getResponse()) {
				if (new File(local).isDirectory()) {
					// A directory is consumed as a click but nothing is opened.
					return true;
				} else if (Utils.isAudioContent(false, local)) {
					// Plays audio only when the hosting activity implements AudioPlay; the click
					// is consumed either way.
					if (abActivity instanceof AudioPlay) {
						((AudioPlay) abActivity).playAudio(local);
					}
				} else if (Utils.isSpecialContent(local)) {
					{
						// Images and HTML get a viewer fragment. With two panels it replaces the
						// detail pane; otherwise it is handed to the listener.
						Fragment frag = getLocalSpecialFragment(local, contentSize, true);
						if (frag != null) {
							if (isShowTwoPanel) {
								this.replaceFragment(R.id.BGTaskPage_Content, frag);
							} else {
								if (mDoneTaskClickListener != null) {
									mDoneTaskClickListener.onTaskItemClick(frag);
								}
							}
						}
					}
				} else {
					{
						// Any other finished local file is sent to an external app.
						openFile(false, local);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an ImageFragment for pictures, a WebViewFragment loading a file URI for HTML, and
	 * null for anything else. In two-panel mode it also sets the matching special-content mode;
	 * local_cache is passed on to setImagePath.
	 */
	private Fragment getLocalSpecialFragment(String local, final long contentSize, final boolean local_cache) {

		if (Utilities.isPicture(local)) {
			ImageFragment imgFrag = ImageFragment.newInstance(getSwapControl(), Utilities.getLastName(local));
			imgFrag.setSchemeRegistry(mConnectionManager.getSchemeRegistry());
			imgFrag.setImagePath(abActivity, local_cache, local, contentSize);
			if (isShowTwoPanel) {
				setSpecialContent(SpecialContent.IMAGE);
			}
			return imgFrag;
		} else if (Utils.isHtmlFile(local)) {
			WebViewFragment webFrag = new WebViewFragment();
			webFrag.setUrl(Uri.fromFile(new File(local).getAbsoluteFile()).toString());
			if (isShowTwoPanel) {
				setSpecialContent(SpecialContent.WEB);
			}
			return webFrag;
		} else {
			return null;
		}
	}

	private void openFile(boolean isRemote, String path) {
		Uri uri;
		Intent i = null;

		if (isRemote) {
			String url = mConnectionManager.getItemUrl(path);
			if (Utilities.isPicture(url)) {
				// Appends the thumbnail parameter with the correct separator. For example, "f.jpg"
				// becomes "f.jpg?thumbnail=..." and "f.jpg?a=1" becomes "f.jpg?a=1&thumbnail=...".
				url = url + (url.contains("?") ? "&" : "?") + "thumbnail=" + Common.gThumbnail.getValue();
			}
			uri = Uri.parse(url);
			i = new Intent(Intent.ACTION_VIEW, uri);
		} else {
			// Local files are shared through a content URI whose authority must match the
			// FileProvider declared for the app. The read grant lets the receiving app open it.
			uri = FileProvider.getUriForFile(getContext(), "com.zalvono.dsfile.fileprovider", new File(path));
			i = new Intent(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		String MIME_type = MimeTypeMap.getSingleton(abActivity)
				.getMIMETypeByFileName(path);
		i.setDataAndType(uri, (MIME_type == null) ? "*/*" : MIME_type);
		List<ResolveInfo> list = abActivity.getPackageManager()
				.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

		if (list.size() > 0) {
			startActivityWithChooser(i, getString(R.string.open));
			return;
		}

		Common.selectMimeType(abActivity, uri);
	}

	/**
	 * After confirmation, a worker thread deletes by child index through the service for the local
	 * section, or cancels the remote task for other sections. On success the row is removed by its
	 * group and child indexes; otherwise the error is shown in a dialog.
	 */
	private void doDeleteTransferring(final AdvancedItem item,
	                                  final int groupId, final int childId) {
		final Context context = abActivity;
		final ProgressDialog myDialog = new ProgressDialog(context);
		final SectionListFragment fragment = getMainFragment();

		if (fragment == null) {
			return;
		}

		myDialog.setMessage(context.getResources().getString(R.string.processing));
		myDialog.setCanceledOnTouchOutside(false);

		new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setMessage(R.string.confirm_rm_task)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final AbstractThreadWork work = new AbstractThreadWork() {
							String error = null;

							public void onWorking() {
								try {
									if (groupId == fragment.getGroupIndexById(mTransferAdapterName)) {
										if (BackgroundTaskService.getInstance() != null) {
											// A false result is reported as a privilege error.
											// When the service is absent no error is set, so the
											// row is still removed.
											if (!BackgroundTaskService.getInstance().deleteTransferTaskByIndex(childId)) {
												error = getString(R.string.error_privilege_not_enough);
											}
										}
									} else {
										TransferItem delItem = (TransferItem) item;
										AbsConnectionManager.getInstance().cancelRemoteTask(delItem);
									}
								} catch (FileStationWebApiException e) {
									error = e.getErrorString();
								} catch (Exception e) {
									// Falls back to the generic I/O message when the exception has
									// no message.
									error = (e.getMessage() == null) ? getString(R.string.error_io) : e.getMessage();
								}
							}

							public void onComplete() {
								if (error == null) {
									fragment.removeChild(groupId, childId);
									fragment.notifyDataSetChanged();
								} else {
									new AlertDialog.Builder(context)
											.setTitle(R.string.app_name)
											.setMessage(error)
											.setPositiveButton(android.R.string.yes, null)
											.show();
								}
							}
						};
						work.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								work.endThread();
							}
						});
						work.setProgressDialog(myDialog);
						work.startWork();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Puts a LoadingFragment in the main container first, so getMainFragment returns null and
	 * broadcasts and the menu fall back until the new list arrives. The worker then builds the
	 * remote section, fetched through the service when needed, followed by the local transfer
	 * section, and sums their item counts. The mode argument is not read.
	 */
	private void doEnumContext(final CacheFileManager.EnumMode mode) {

		this.replaceFragment(R.id.BGTaskPage_Main, new LoadingFragment());

		new AbstractThreadWork() {
			boolean actionSuccess = true;
			SectionListAdapter mSectionAdapter = null;
			long childCount = 0;

			@Override
			public void onWorking() {
				// Reset because the count is built up from both sections.
				childCount = 0;

				try {
					mSectionAdapter = new SectionListAdapter(abActivity);
					if (BackgroundTaskService.getInstance() != null) {
						ArrayList<TransferItem> list = BackgroundTaskService.getInstance().getRemoteTaskListFromDSIfNeed();
						RemoteTaskAdapter remoteTaskAdapter = new RemoteTaskAdapter(abActivity, list, REMOTE);
						mSectionAdapter.addSection(mAyncAdapterName, remoteTaskAdapter);
						childCount += remoteTaskAdapter.getCount();
					}
				} catch (Exception e) {
					// Any failure while fetching remote tasks only marks the run as failed; the
					// local section is still added below.
					actionSuccess = false;
				} finally {

					// The transfer section is added in finally, so local transfers are listed even
					// when the remote fetch fails.
					ItemListAdapter itemListAdapter = getTransferringAdapter();

					mSectionAdapter.addSection(mTransferAdapterName, itemListAdapter);
					childCount += itemListAdapter.getCount();
				}
			}

			@Override
			public void onComplete() {
				// The count is stored before the isAdded check, so the menu fallback stays current
				// even if the fragment has been detached.
				mChildCount = childCount;

				// The connection-failed dialog uses the activity context and is shown before the
				// isAdded check.
				if (!actionSuccess) {
					new AlertDialog.Builder(abActivity)
							.setTitle(R.string.app_name)
							.setMessage(R.string.connection_failed)
							.setPositiveButton(android.R.string.yes, null)
							.show();

				}

				// If detached, the new list is not installed and the LoadingFragment stays in
				// place.
				if (!isAdded()) {
					return;
				}

				SectionListFragment fragment = new SectionListFragment();
				fragment.setListAdapter(mSectionAdapter);
				fragment.setCollapsable(false);
				fragment.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						return BackgroundTaskFragment.this.onItemLongClick(position);
					}
				});
				fragment.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
						return BackgroundTaskFragment.this.onItemClick(groupPosition, childPosition);
					}
				});
				fragment.setScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}

					// Swipe-to-refresh is enabled only when the list is scrolled to its very top.
					// For example, first position 0 with top 0 enables it, while a top of -1 after
					// scrolling disables it.
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						if (view.getChildAt(0) != null) {
							mSwipeRefreshLayout.setEnabled(view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() == 0);
						}
					}
				});

				replaceFragment(R.id.BGTaskPage_Main, fragment);
				// Rebuilds the menu so the delete action reflects the new item count.
				refreshMenu();
			}
		}.startWork();
	}

	/**
	 * Returns null when the main container is empty or holds another fragment, such as the
	 * LoadingFragment.
	 */
	protected SectionListFragment getMainFragment() {
		Fragment frag = getChildFragmentManager().findFragmentById(R.id.BGTaskPage_Main);

		if (frag != null && frag instanceof SectionListFragment) {
			return (SectionListFragment) frag;
		} else {
			return null;
		}
	}

	/**
	 * Falls back to an empty list when the service is not running, so callers can iterate without
	 * a null check.
	 */
	private List<TransferItem> getTransferringList() {
		if (BackgroundTaskService.getInstance() == null) {
			return new ArrayList<>();
		}

		return BackgroundTaskService.getInstance().getTransferList();
	}

	private ItemListAdapter getTransferringAdapter() {
		// The local section also uses RemoteTaskAdapter, named with the transfer section title.
		ItemListAdapter adapter = new RemoteTaskAdapter(abActivity, getTransferringList(), mTransferAdapterName);
		return adapter;
	}

	/**
	 * Tries to swap the data of the existing transfer section; if that fails, a new adapter is
	 * added as the section. Redraws only when a list is shown.
	 */
	private void updateTransferringList() {
		SectionListFragment fragment = getMainFragment();

		if (fragment != null) {
			if (fragment.updateSectionAdapter(mTransferAdapterName, getTransferringList()) == false) {
				fragment.addSectionAdapter(mTransferAdapterName, getTransferringAdapter());
			}
			fragment.notifyDataSetChanged();
		}
	}

	private void updateRemoteTaskList() {
		SectionListFragment fragment = getMainFragment();

		if (fragment == null) {
			return;
		}

		if (BackgroundTaskService.getInstance() != null) {
			// Uses getRemoteTaskList here rather than the fetch-if-needed call used in
			// doEnumContext.
			ArrayList<TransferItem> list = BackgroundTaskService.getInstance().getRemoteTaskList();
			fragment.updateSectionAdapter(mAyncAdapterName, list);
			fragment.notifyDataSetChanged();
		}
	}

	/**
	 * Finds an item in the remote section whose src equals name and whose response equals the
	 * given value. Callers must make sure a SectionListFragment is shown, since the fragment is
	 * used without a null check.
	 */
	private TransferItem getAsyncItemByName(final String name, final int response) {
		SectionListFragment fragment = getMainFragment();
		TransferItem item = (TransferItem) fragment.getItemByComparer(mAyncAdapterName,
				new SectionListFragment.ObjectComparer() {
					@Override
					public boolean equalTo(Object item2nd) {
						TransferItem item = (TransferItem) item2nd;
						return item.getSrc().equals(name) && response == item.getResponse();
					}
				});

		return item;
	}

	private TransferItem getTransferringItemByName(final String name) {
		SectionListFragment fragment = getMainFragment();
		TransferItem item = (TransferItem) fragment.getItemByComparer(mTransferAdapterName,
				new SectionListFragment.ObjectComparer() {
					@Override
					public boolean equalTo(Object item2nd) {
						// compareTo returning 0 means the two strings are equal, so this matches
						// the transfer item whose src is exactly name.
						return ((TransferItem) item2nd).getSrc().compareTo(name) == 0;
					}
				});

		return item;
	}
}
