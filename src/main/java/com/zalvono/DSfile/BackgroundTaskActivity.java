/*
 * Shows background transfer tasks as a two-section list: remote actions reported by the bound
 * service and local transfers. doEnumContext builds both sections on a worker thread, then
 * installs a fresh SectionListFragment in the main pane and wires its click and long-click
 * handlers. A broadcast receiver, registered in onStart and unregistered in onStop, updates single
 * rows in place or reloads sections as the service reports progress. Long-click offers detail or
 * delete for one row, the options menu clears tasks in bulk, and tapping a finished local transfer
 * opens, plays or browses its destination.
 */
package com.zalvono.DSfile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.zalvono.DSfile.app.AbstractBasicFragmentActivity;
import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.item.TransferItem;
import com.zalvono.DSfile.widget.AdvancedSectionListAdapter;
import com.zalvono.DSfile.widget.NavigationBar;
import com.zalvono.lib.manager.CacheFileManager;
import com.zalvono.lib.task.AbstractThreadWork;
import com.zalvono.lib.util.DeviceInfo;
import com.zalvono.lib.util.Translator;
import com.zalvono.lib.util.Utilities;
import com.zalvono.lib.util.Utils;
import com.zalvono.lib.widget.ItemListAdapter;
import com.zalvono.lib.widget.SectionListFragment;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class BackgroundTaskActivity extends AbstractBasicFragmentActivity
{
    /**
     * Key under which mRemoteStatusListener is registered with mReceiverManager;
     * registerStatusListener and unregisterStatusListener must use the same key.
     */
    private static final String RECEIVER_REMOTE = "receiver_remote";
    /**
     * Name given to the ItemListAdapter that holds the remote action list.
     */
    private static final String REMOTE = "remote";
    
    /**
     * Choices in the long-click dialog; onClick maps the tapped index back with values()[which],
     * so the label order from getArray must match the declaration order.
     */
    public enum TransferringClickOptions
    {
        DETAIL(R.string.detail), 
        DELETE(R.string.delete);
        
        private final int id;
        
        TransferringClickOptions(int value)
        {
            id = value;
        } // TransferringClickOptions()
        
        public int getId()
        {
            return id;
        }
         
        /**
         * Builds the dialog labels in declaration order, so array[i] is the label of values()[i].
         */
        public static CharSequence[] getArray(Context context)
        {
            CharSequence[] array = new CharSequence[TransferringClickOptions.values().length];
            TransferringClickOptions[] clickOpts = TransferringClickOptions.values();
            for (int i = 0; i < clickOpts.length; i++)
            {
                array[i] = context.getText(clickOpts[i].getId());
            }    
            return array;
        }
    }
    
    /**
     * Choices in the bulk clear dialog; like the click options, the tapped index is mapped back
     * through values().
     */
    public enum TransferringDeleteOptions
    {
        CLEAR_ALL(R.string.clear_all), 
        CLEAR_FINISH(R.string.clear_finish);
        
        private final int id;
        
        TransferringDeleteOptions(int value)
        {
            id = value;
        } // TransferringDeleteOptions()
        
        public int getId()
        {
            return id;
        }
         
        /**
         * Same label builder as in the click options: entry i matches values()[i].
         */
        public static CharSequence[] getArray(Context context)
        {
            CharSequence[] array = new CharSequence[TransferringDeleteOptions.values().length];
            TransferringDeleteOptions[] clickOpts = TransferringDeleteOptions.values();
            for (int i = 0; i < clickOpts.length; i++)
            {
                array[i] = context.getText(clickOpts[i].getId());
            }    
            return array;
        }
    }
    
    /**
     * The item-choice dialog now on screen; its click handler dismisses it and sets it back to
     * null.
     */
    private AlertDialog mPopup = null;
    /**
     * Section names, read from string resources in onCreate; they serve as keys to find a
     * section's group index and to search items, so they must be set before the first enumeration.
     */
    private String mTransferAdapterName = "";
    private String mAyncAdapterName = "";
    /**
     * Total rows counted by the last enumeration, written on the worker thread;
     * onPrepareOptionsMenu uses it only when no list fragment exists.
     */
    private long mChildCount = 0L;
    
    @Override
    protected boolean isShowingTab() 
    { 
        return true; 
    }
 
    @Override
    protected NavigationBar.NavigationTab getNavigationMode()
    {
        return NavigationBar.NavigationTab.TASK;
    }
    
    @Override
    protected boolean isShowingMusicPanel()
    {
        return true;
    }
    
    /**
     * Also called from the receiver when the remote list changes, which rebuilds both sections.
     */
    @Override
    protected void refreshContent()
    {
        refresh(RefreshMode.BOTH);
    }
    
    @Override
    protected void delayedRefresh(Bundle extras) {}
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bgtask_list_page);

        // Read before init(), because init triggers the enumeration that registers sections under
        // these names.
        mTransferAdapterName = getResources().getString(R.string.local_actions);
        mAyncAdapterName = getResources().getString(R.string.remote_actions);
        init();
    }

    @Override
    protected void init()
    {
        super.init();
        refresh(RefreshMode.BOTH);
    } // init()

    /**
     * On tablets the content pane gets a placeholder EmptyImageFragment if nothing is there yet;
     * then both sections are rebuilt in the background.
     */
    private void refresh(RefreshMode refreshMode)
    {     
    	DeviceInfo info = Common.getDeviceInfo(this);
        if (info.isTablet())
        {
            int fragmentId = R.id.BGTaskPage_Content;
            Fragment fragment = getSupportFragmentManager().findFragmentById(fragmentId);
            if (null == fragment)
            {
                EmptyImageFragment content = new EmptyImageFragment();
                
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(fragmentId, content);  
                // Allows the commit even after instance state is saved, at the cost of losing this
                // change if the activity is later restored.
                transaction.commitAllowingStateLoss();
            }
        }
        doEnumContext(CacheFileManager.EnumMode.FORCE_MODE);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The live child count of the list is preferred; mChildCount covers the time before the
        // fragment is attached.
        SectionListFragment fragment = getMainFragment();
        DeviceInfo info = Common.getDeviceInfo(this);
        boolean blEnabled = false;
        if (null != fragment)
        {
            blEnabled = (fragment.getAllChildrenCount() > 0);
        }
        else
        {
            blEnabled = (0 < mChildCount);
        }
        
        // With no rows, the edit group is hidden on tablets but only greyed out on phones.
        if (info.isTablet())
        { // for tablet, set visibility
            menu.setGroupVisible(R.id.menu_group_editmode, blEnabled); 
        }
        else
        { // otherwise, set enable
            menu.setGroupEnabled(R.id.menu_group_editmode, blEnabled);
        }
        
        menu.setGroupVisible(R.id.menu_group_logout, Common.isInfoAvailable());
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.task_menu, menu);
        
        return super.onCreateOptionsMenu(menu);
    } // BackgroundTaskActivity.onCreateOptionsMenu()
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The base class sees every item first; this method reports true even for ids it does not
        // handle itself.
        super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
            case R.id.menu_item_delete:
                doClearTransferring();
                break;  
        }
        return true;
    } // BackgroundTaskActivity.onOptionsItemSelected() 
    
    @Override
    public void onStart()
    {
        super.onStart();
        // Registration here pairs with unregistration in onStop, so list updates arrive only while
        // the page is visible.
        registerStatusListener();
    } // BackgroundTaskActivity.onStart()
    
    @Override
    protected void registerStatusListener()
    {
        IntentFilter filter = new IntentFilter(); 
        // Each action added here is handled by a branch in mRemoteStatusListener; an action left
        // out of the filter never reaches it.
        filter.addAction("com.zalvono.DSfile.remote_action_done");        
        filter.addAction("com.zalvono.DSfile.progress_update");
        filter.addAction("com.zalvono.DSfile.progress_finish");
        filter.addAction("com.zalvono.DSfile.remote_list_updated");
        filter.addAction("com.zalvono.DSfile.transfer_list_updated");
        // The receiver is registered before the base class registers its own listeners;
        // unregistration runs in the opposite order.
        mReceiverManager.register(RECEIVER_REMOTE, mRemoteStatusListener, filter);         
    	super.registerStatusListener();
    } // BackgroundTaskActivity.registerStatusListener()
    
    @Override
    protected void unregisterStatusListener()
    {
        super.unregisterStatusListener();
        mReceiverManager.unregister(RECEIVER_REMOTE);
    } // BackgroundTaskActivity.unregisterStatusListener()
    
    @Override
    public void onResume()
    {
        super.onResume();
        
    	// Skipped when no service is bound.
    	if (null != Common.gBoundService)
    	{
    		Common.gBoundService.hideAlert(false);
    	}
        
        // handle doLogout
        if (Common.gModeDoLogout)
        {
    	    // An empty path is passed to stop playback before leaving the page during logout.
    	    playAudio(""); // stop playing
            finish();
        } 
    } // BackgroundTaskActivity.onResume()

    @Override
    public void onStop()
    {
        unregisterStatusListener();
        super.onStop();  
    } // BackgroundTaskActivity.onStop()
    
    /**
     * Asks whether to clear all tasks or only finished ones; the chosen index selects the enum
     * constant, which sets the flag passed to the confirming overload.
     */
    private void doClearTransferring()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        mPopup = builder.setItems(TransferringDeleteOptions.getArray(this), new DialogInterface.OnClickListener()
        {   
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                TransferringDeleteOptions opt = TransferringDeleteOptions.values()[which];
                if (TransferringDeleteOptions.CLEAR_ALL == opt)
                {
                    doClearTransferring(true);
                }
                else if (TransferringDeleteOptions.CLEAR_FINISH == opt)
                {
                    doClearTransferring(false);
                }
                // The dialog is dismissed and the field cleared whichever option was picked.
                mPopup.dismiss();
                mPopup = null;
            } // BackgroundTaskActivity.doClearTransferring.onClick()
        }).setTitle(R.string.action).show();
    } // BackgroundTaskActivity.doClearTransferring()
    
    /**
     * Asks for confirmation, then on a worker thread clears local tasks through the bound service
     * and, when a remote address is set, remote tasks through ConnectionManager. The list is
     * rebuilt in onComplete whether or not the remote call worked.
     */
    private void doClearTransferring(final boolean blClearAll)
    {
        final ProgressDialog myDialog = new ProgressDialog(this);
        myDialog.setMessage(getResources().getString(R.string.processing));
        myDialog.setCanceledOnTouchOutside(false);
        
        final BackgroundTaskActivity activity = this;
        AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(blClearAll ? R.string.sure_to_clear_all : R.string.sure_to_clear_finish).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                final AbstractThreadWork work = new AbstractThreadWork()
                {
                    // Raw remote reply; it stays null when the remote step is skipped or throws,
                    // and then no error alert is shown.
                    String response = null;
                    @Override
                    public void onWorking()
                    {
                        // CLEAR LOCAL task
                        if (null != Common.gBoundService)
                        {
                            Common.gBoundService.clearTransferTask(blClearAll);
                        }
                        
                        // CLEAR REMOTE task if possible
                        try
                        {
                            // The remote step runs only when Common.gDSIP is non-null and
                            // non-empty; an exception is swallowed so the local clear still
                            // counts.
                            if (null != Common.gDSIP && 0 < Common.gDSIP.length())
                            {
                                response = ConnectionManager.doClearRemoteTask(blClearAll);
                            }
                        }
                        catch (Exception e)
                        { 
                            // remote task could not be cleared
                        }
                    } // BackgroundTaskActivity.doClearTransferring.onClick().work.onWorking()

                    @Override
                    public void onComplete()
                    {
                        if (null != response)
                        {
                            // A reply that parses to anything but SUCCESS is shown through that
                            // status's string resource id.
                            Common.JsonResponse jResponse = Translator.getResponseFromJson(response);
                            if (Common.JsonResponse.SUCCESS != jResponse)
                            { // something is wrong
                                AlertDialog.Builder alert = new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(jResponse.getId()).setPositiveButton(android.R.string.yes, null);
                                alert.show();
                            }
                        }
                        // notify view
                        doEnumContext(CacheFileManager.EnumMode.FORCE_MODE);
                    } // BackgroundTaskActivity.doClearTransferring.onClick().work.onComplete()
                };
                // Cancelling the progress dialog ends the worker thread.
                work.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        work.endThread();
                    } // BackgroundTaskActivity.doClearTransferring.onClick().onCancel()
                });
                work.setProgressDialog(myDialog);
                work.startWork();
            } // BackgroundTaskActivity.doClearTransferring.onClick()
        }).setNegativeButton(android.R.string.cancel, null);
        alert.show();        
    } // BackgroundTaskActivity.doClearTransferring() 
    
    /**
     * Takes a flat list position, not a group/child pair. Returns true only when a row exists
     * there, so a long-click on a section header is not consumed.
     */
    private boolean onItemLongClick(final int position)
    {
        boolean handled = false;
        final SectionListFragment fragment = getMainFragment();
        if (null != fragment)
        {
            final AdvancedItem item = (AdvancedItem) fragment.getItemAtPosition(position);
            if (null != item)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final BackgroundTaskActivity activity = this;
                mPopup = builder.setItems(TransferringClickOptions.getArray(this), new DialogInterface.OnClickListener()
                {   
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        TransferringClickOptions opt = TransferringClickOptions.values()[which];
                        if (TransferringClickOptions.DETAIL == opt)
                        {
                            // The dialog title comes from the row's HTTP status code; the message
                            // joins the row title and its tip line.
                            String title = Translator.getHttpStatusMessage(activity, ((TransferItem) item).getResponse());
                            new AlertDialog.Builder(activity).setTitle(title).setIcon(item.getIconId()).setMessage(item.getTitle() + "\n" + item.getTipMaster()).setPositiveButton(android.R.string.ok, null).show();
                        }
                        else if (TransferringClickOptions.DELETE == opt)
                        {
                            // The flat position is converted to a section index and a position
                            // within that section, because deletion picks the local or remote path
                            // by section.
                            int groupPosition = fragment.getGroupIndexByPosition(position);
                            int childPosition = fragment.getPositionInGroup(position);
                            doDeleteTransferring(item, groupPosition, childPosition);
                        }
                        mPopup.dismiss();
                        mPopup = null;
                    } // BackgroundTaskActivity.onItemLongClick.onClick()
                }).setTitle(R.string.action).show();
                
                handled = true;
            }
        }
        return handled;
   } // BackgroundTaskActivity.onItemLongClick()    
    
    /**
     * Returns true only when a local transfer with a 2xx response was acted on; remote rows,
     * unfinished rows and failed rows leave the click unhandled.
     */
    private boolean onItemClick(int groupPosition, int childPosition)
    {
        boolean handled = false;
        SectionListFragment fragment = getMainFragment();
        if (null == fragment)
        {
           handled = false; // event failed
        }
        else
        {
            AdvancedItem item = (AdvancedItem) fragment.getChild(groupPosition, childPosition);
            if (item instanceof TransferItem)
            {
                TransferItem tItem = (TransferItem) item;
                String path = tItem.getDst();
                // A row counts as remote when it sits in the remote section or when its
                // destination is on the remote side.
                boolean isRemote = ((groupPosition == fragment.getGroupIndexById(mAyncAdapterName)) ? true : false);
                long filesize = tItem.getContentLength();
                if (!isRemote && tItem.isDstInRemote())
                {
                    isRemote = true; 
                }
                
                if (isRemote)
                {
                    handled = false; // do nothing
                }
                else if (0 == tItem.getResponse())
                { // item is uncompleted
                    handled = false; // do nothing
                }
                else if (!(200 <= tItem.getResponse() && 300 > tItem.getResponse()))
                { // transfer failed
                    handled = false; // do nothing
                }
                else
                { // item is completed
                    File dir = new File(path);
                    // Audio is handed to the music player rather than opened as a file.
                    if (Utils.isAudioContent(isRemote, path))
                    {
                        if (isRemote)
                        {
                            playAudio(Common.gWebdavClient.generateSecureURL(Common.gUseHttps, URLDecoder.decode(path)));
                        }
                        else
                        {
                            playAudio(path);
                        }
                    }
                    else if (Utils.isSpecialContent(isRemote, path))
                    {
                        DeviceInfo info = Common.getDeviceInfo(this);
                        // Tablets show the special content in the side pane; phones start a
                        // separate browser activity.
                        if (info.isTablet())
                        {
                            Fragment content = null;
                            if (isRemote)
                            {
                                content = ResourceListActivity.getSpecialFragment(this, path, filesize, true);
                            }
                            else
                            {
                                content = LocalFileBrowserActivity.getSpecialFragment(this, path, filesize, true);
                            }
                            
                            if (null != content)
                            {
                                setSpecialContent(SpecialContent.COMMON);
                                showSpecialFragment(R.id.BGTaskPage_Content, content);
                            }
                        }
                        else
                        {
                            // The extras give the browser a title from the last path segment, a
                            // breadcrumb of the tasks label followed by the path, this page's
                            // title as parent, browse mode and the file size.
                            Bundle bundle = new Bundle();
                            bundle.putString("browse_title", Utilities.getLastName(path));
                            ArrayList<String> list = new ArrayList<String>();
                            list.add(getResources().getString(R.string.tasks));
                            list.add(path);
                            bundle.putStringArrayList("browse_path", list);
                            bundle.putString("browse_parent", mTitleText);
                            bundle.putString("browse_mode", BrowseMode.BROWSE.name());
                            bundle.putLong("browse_size", filesize);
                            
                            Intent intent;
                            if (isRemote) 
                            {
                                intent = new Intent("com.zalvono.dsfile.RESOURCELIST");
                            }
                            else
                            {
                                intent = new Intent("com.zalvono.dsfile.LOCALFILELIST");
                            }                             
                            intent.putExtras(bundle);
                            // Whatever the browser returns goes to onActivityResult, which can
                            // finish this activity too.
                            startActivityForResult(intent, 0);
                        }
                    }
                    else if (isRemote)
                    {
                        openFile(isRemote, path);
                    }
                    else if (!dir.isDirectory())
                    { // open file
                        openFile(isRemote, path);
                    }
                    handled = true; 
                }
            }
            else
            {
                handled =  false; // item is not a transfer item
            }
        }    
        
        return handled;
    } // BackgroundTaskActivity.onItemClick()
    
    /**
     * Builds a VIEW intent for a local file, or for a remote path through a secure URL from the
     * WebDAV client, and starts it through a chooser.
     */
    private void openFile(boolean isRemote, String path)
    {
        Uri fileUri;
        Intent intent;
        if (isRemote)
        {
            String url = Common.gWebdavClient.generateSecureURL(Common.gUseHttps, path);
            if (Utilities.isPicture(url))
            {
                // Pictures get a thumbnail query parameter, joined with '&' when the URL already
                // has a query and '?' otherwise; for example ".../a.jpg" becomes
                // ".../a.jpg?thumbnail=<value>".
                url += (url.contains("?") ? "&" : "?") + "thumbnail=" + String.valueOf(Common.gThumbnail.getValue());
            }
            fileUri = Uri.parse(url);
            intent = new Intent(Intent.ACTION_VIEW, fileUri);
        }
        else
        {
            // An absolute file URI keeps the intent independent of the process's working
            // directory.
            fileUri = Uri.fromFile(new File(path).getAbsoluteFile());
            intent = new Intent(android.content.Intent.ACTION_VIEW);
        }
        
        String type = Common.getMimeTypeMap(this).getMIMETypeByFileName(path);
        if (type == null)
        {
            type = "*/*";
        }
        
        intent.setDataAndType(fileUri, type);
        // If no activity handles that exact type, the type is dropped so the chooser can match on
        // the data URI alone.
        if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() <= 0)
        {
            intent.setDataAndType(fileUri, null);
        }
        startActivityWithChooser(intent, getString(R.string.open));
    } // BackgroundTaskActivity.openFile()
    
    /**
     * Confirms, then deletes one row on a worker thread: local rows through the bound service by
     * child index, remote rows by cancelling the remote task by item ID. The row leaves the list
     * only when failedId stays 0.
     */
    private void doDeleteTransferring(final AdvancedItem item, final int groupId, final int childId)
    {
        final DeviceInfo info = Common.getDeviceInfo(this);
        final ProgressDialog myDialog = new ProgressDialog(this);
        final SectionListFragment fragment = getMainFragment();
        // Without a list fragment nothing is shown and no deletion happens.
        if (null != fragment)
        {
            myDialog.setMessage(getResources().getString(R.string.processing));
            myDialog.setCanceledOnTouchOutside(false);
            
            final BackgroundTaskActivity activity = this;
            AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.delete_select).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    final AbstractThreadWork work = new AbstractThreadWork()
                    {
                        // 0 means success; any other value is a string resource id shown in an
                        // alert. An exception in onWorking sets it to the connection error.
                        int failedId = 0;
                        @Override
                        public void onWorking()
                        {
                            try
                            {
                                // The section decides the path: the local section's group index
                                // means a local task, every other section is treated as remote.
                                if (groupId == fragment.getGroupIndexById(mTransferAdapterName))
                                {
                                    if (null != Common.gBoundService)
                                    {
                                        // The position inside the local section is passed as the
                                        // service's task index, so the section must list tasks in
                                        // the service's order. When no service is bound nothing is
                                        // deleted and failedId stays 0.
                                        if (!Common.gBoundService.delTransferTaskByIndex(childId))
                                        {
                                            failedId = R.string.error_privilege_not_enough;
                                        }
                                    }
                                }
                                else 
                                { // remote actions
                                    String response = ConnectionManager.doCancelRemoteTask(item.getID());
                                    Common.JsonResponse jResponse = Translator.getResponseFromJson(response);
                                    if (Common.JsonResponse.SUCCESS != jResponse)
                                    { // something is wrong
                                        // The status's own string resource becomes the message
                                        // shown in onComplete.
                                        failedId = jResponse.getId();
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                // Any exception, including one from parsing the reply, is reported
                                // as a connection failure.
                                failedId = R.string.connection_failed;
                            }
                        } // BackgroundTaskActivity.doDeleteTransferring().onWorking()

                        @Override
                        public void onComplete()
                        {
                            if (0 == failedId)
                            {
                                // update view
                                fragment.removeChild(groupId, childId);
                                // The row is removed from the adapter directly instead of
                                // rebuilding the whole list.
                                fragment.notifyDataSetChanged();
                                
                                if (info.isTablet())
                                { // refresh menu
                                    // On tablets the menu is rebuilt so the edit group hides when
                                    // the last row is gone.
                                    refreshMenu();
                                }                                
                            }
                            else
                            { // something is wrong
                                AlertDialog.Builder alert = new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(failedId).setPositiveButton(android.R.string.yes, null);
                                alert.show();
                            }
                        } // BackgroundTaskActivity.doDeleteTransferring().onComplete()
                    };
                    work.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            work.endThread();
                        } // BackgroundTaskActivity.doDeleteTransferring().onCancel()
                    });
                    work.setProgressDialog(myDialog);
                    work.startWork();
                } // BackgroundTaskActivity.doDeleteTransferring().onClick()
            }).setNegativeButton(android.R.string.cancel, null);
            alert.show();
        }        
    } // BackgroundTaskActivity.doDeleteTransferring()

    /**
     * Rebuilds the whole list: onWorking builds a new section adapter with the remote section
     * first, when a service is bound, and the local section second. onComplete then puts a new
     * SectionListFragment in the main pane.
     */
    private void doEnumContext(final CacheFileManager.EnumMode mode)
    {
        ProgressDialog myDialog = new ProgressDialog(this);
        final DeviceInfo info = Common.getDeviceInfo(this);
        
        myDialog.setMessage(getResources().getString(R.string.processing));

        final BackgroundTaskActivity activity = this;
        final AbstractThreadWork work = new AbstractThreadWork()
        {
            boolean actionSuccess = true;
            AdvancedSectionListAdapter mSectionAdapter = null;
            
            @Override
            public void onWorking()
            {
                // Reset before summing, so with 3 remote and 2 local rows the count ends at 5
                // rather than adding to a stale total.
                mChildCount = 0L;
                try
                {
                    mSectionAdapter = new AdvancedSectionListAdapter(activity);
                    if (null != Common.gBoundService)
                    {
                        List<TransferItem> remoteList = Common.gBoundService.getRemoteTransferList();
                        ItemListAdapter remoteAdapter = new ItemListAdapter(activity, remoteList, REMOTE);
                        mSectionAdapter.addSection(mAyncAdapterName, remoteAdapter);
                        mChildCount += remoteAdapter.getCount();
                    }
                }
                catch (Exception e)
                {
                    // Marks the remote listing as failed so onComplete shows the connection error;
                    // the local section is still added below.
                    actionSuccess = false;
                }
                finally
                {                    
                    // transferring
                    ItemListAdapter adapter = getTransferringAdapter();
                    if (null != adapter)
                    {
                        mSectionAdapter.addSection(mTransferAdapterName, adapter);
                        mChildCount += adapter.getCount();
                    }
                }
            }

            @Override
            public void onComplete()
            {
                if (!actionSuccess)
                {
                    // The error alert comes first, but the new list is still installed with
                    // whatever sections were built.
                    AlertDialog.Builder alert = new AlertDialog.Builder(BackgroundTaskActivity.this).setTitle(R.string.app_name).setMessage(R.string.connection_failed).setPositiveButton(android.R.string.yes, null);
                    alert.show();
                }
                
                int fragmentId = R.id.BGTaskPage_Main;
                Fragment fragment = getSupportFragmentManager().findFragmentById(fragmentId);
                
                // A new fragment each time means click handlers and adapter always belong to the
                // latest enumeration.
                SectionListFragment content = new SectionListFragment();
                content.setListAdapter(mSectionAdapter);
                // Sections stay expanded, so the flat positions from long-clicks line up with
                // group and child indexes.
                content.setCollapsable(false);
                if (info.isTablet())
                {
                    content.setPadding(10, 5, 10, 5);
                }
                
                content.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
                {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        return BackgroundTaskActivity.this.onItemLongClick(position);
                    } // BackgroundTaskActivity.doEnumContext().onItemLongClick()
                });
                content.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
                {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
                    {
                        return BackgroundTaskActivity.this.onItemClick(groupPosition, childPosition);
                    } // BackgroundTaskActivity.doEnumContext().onChildClick()
                });

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // The first enumeration adds the fragment; later ones replace it.
                if (null == fragment)
                {
                    transaction.add(fragmentId, content);
                    transaction.commitAllowingStateLoss();
                }
                else 
                {
                    transaction.replace(fragmentId, content);  
                    transaction.commitAllowingStateLoss();
                }
                
                if (info.isTablet())
                { // refresh menu
                    // On tablets the menu is rebuilt so the edit group reflects the new row count.
                    refreshMenu();
                }
            } // BackgroundTaskActivity.doEnumContext().onComplete()
        };
        work.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Cancelling the enumeration also finishes the activity, so the page does not stay
                // up without a list.
                work.endThread();
                finish();
            } // BackgroundTaskActivity.doEnumContext().onCancel()
        });
        work.setProgressDialog(myDialog);
        work.startWork();      
    } // BackgroundTaskActivity.doEnumContext()
    
    /**
     * Returns null until the first enumeration has committed a SectionListFragment, and when the
     * main pane holds another kind of fragment; every caller must check for null.
     */
    protected SectionListFragment getMainFragment()
    {
        SectionListFragment content = null;
        
        int fragmentId = R.id.BGTaskPage_Main;
        Fragment fragment = getSupportFragmentManager().findFragmentById(fragmentId);
        if (null != fragment 
                && fragment instanceof SectionListFragment)
        {
            content = (SectionListFragment) fragment;
        }
        
        return content;
    }
    
    private List<TransferItem> getTransferringList()
    {
        // With no bound service an empty list is returned, so adapters always receive a non-null
        // list.
        return (null == Common.gBoundService) ? new ArrayList<TransferItem>() : Common.gBoundService.getTransferList();
    } // BackgroundTaskActivity.getTransferringList()
    
    private ItemListAdapter getTransferringAdapter()
    {
        return new ItemListAdapter(this, getTransferringList(), mTransferAdapterName);
    } // BackgroundTaskActivity.getTransferringAdapter()    

    /**
     * Refreshes only the local section: its items are swapped in place when the section exists,
     * otherwise a new adapter is added. Then the list is redrawn.
     */
    private void updateTransferringList()
    {
        SectionListFragment fragment = getMainFragment();
        if (null != fragment)
        {
            if (!fragment.updateSectionAdapter(mTransferAdapterName, getTransferringList()))
            {
                fragment.addSectionAdapter(mTransferAdapterName, getTransferringAdapter());
            }
            fragment.notifyDataSetChanged();
        }
    } // BackgroundTaskActivity.updateTransferringList()
    
    /**
     * Applies service broadcasts to the visible list and ignores every broadcast while no list
     * fragment exists. Progress and remote-done events edit a single row in place, while finish
     * and list-change events reload a section or the whole page.
     */
    private final BroadcastReceiver mRemoteStatusListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            final SectionListFragment fragment = getMainFragment();
            if (null != fragment){
            if (action.equals("com.zalvono.DSfile.remote_action_done"))
            {
                Bundle bundle = intent.getExtras();
                // The file name is matched against the source path of the rows.
                final String filename = bundle.getString("tr_filename");
                
                // Only remote rows still at response 0 are matched, so a row that already has a
                // result is not overwritten by a later event for the same name.
                TransferItem tItem = getAsyncItemByName(filename, 0);
                if (null != tItem) 
                { // the corresponded transfer item is found
                    int status = bundle.getInt("tr_progress_status");
                    // update response code
                    tItem.setResponseCode(status);
                    
                    // update view
                    fragment.notifyDataSetChanged();
                }
            }
            else if (action.equals("com.zalvono.DSfile.progress_update"))
            {
                Bundle bundle = intent.getExtras();
                final String filename = bundle.getString("tr_filename");
                TransferItem tItem = getTransferringItemByName(filename);
                if (null != tItem)
                { // the corresponded transfer item is found
                    // The transferred byte count is stored, then the tip line is rebuilt from it,
                    // so the row shows current progress.
                    long sentSize = bundle.getLong("tr_transfered_size");
                    // update the size
                    tItem.setSentLength(sentSize);
                    tItem.setTipMaster(tItem.getTransferringProgress(context));
                    
                    // update view
                    fragment.notifyDataSetChanged();
                }
            }
            else if (action.equals("com.zalvono.DSfile.progress_finish"))
            {
                Bundle bundle = intent.getExtras();
                String filename = bundle.getString("tr_filename");
                TransferItem tItem = getTransferringItemByName(filename);
                if (null != tItem)
                { // the corresponded transfer item is found
                    // The local section is reloaded only when the finished file is one of its
                    // rows.
                    updateTransferringList();
                }
            }
            else if (action.equals("com.zalvono.DSfile.remote_list_updated"))
            { // remote list is updated
            	// A change in the remote list rebuilds both sections with a new fragment.
            	refreshContent();
            }
            else if (action.equals("com.zalvono.DSfile.transfer_list_updated"))
            { // transfer task is changed
            	updateTransferringList();
            }            
          }
        } // BackgroundTaskActivity.mRemoteStatusListener.onReceive()
    }; // BackgroundTaskActivity.mRemoteStatusListener
    
    /**
     * Finds the first row in the remote section whose source equals the name exactly and whose
     * response code equals the given one. Callers must check for a main fragment first, since this
     * method dereferences it directly.
     */
    private TransferItem getAsyncItemByName(final String name, final int response)
    {
        SectionListFragment fragment = getMainFragment();
        return (TransferItem) fragment.getItemByComparer(mAyncAdapterName, new SectionListFragment.ObjectComparer()
        {
            @Override
            public boolean equalTo(Object obj)
            {
                TransferItem item = (TransferItem) obj;
                return (0 == item.getSrc().compareTo(name)) && (response == item.getResponse());
            }
        });
    } // BackgroundTaskActivity.getAsyncItemByName()
    
    /**
     * Finds a row in the local section by exact source match; the response code is not checked, so
     * an unfinished row is found as well.
     */
    private TransferItem getTransferringItemByName(final String name)
    {
        SectionListFragment fragment = getMainFragment();
        return (TransferItem) fragment.getItemByComparer(mTransferAdapterName, new SectionListFragment.ObjectComparer()
        {
            @Override
            public boolean equalTo(Object obj)
            {
                TransferItem item = (TransferItem) obj;
                return (0 == item.getSrc().compareTo(name));
            }
        });
    } // BackgroundTaskActivity.getTransferringItemByName()
    
    /**
     * When the browser returns data, its result code is passed on to this activity's caller, with
     * extras copied only for RESULT_OK, and this activity finishes. Codes other than cancelled, 1
     * and OK set no result but still finish. With null data nothing happens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Intent intent = getIntent();
        if (null != data)
        {
            if (Activity.RESULT_CANCELED == resultCode)
            {
                setResult(Activity.RESULT_CANCELED, intent);
            }
            else if (1 == resultCode)
            {
                setResult(1, intent);
            }
            else if (Activity.RESULT_OK == resultCode)
            {
                Bundle bundle = data.getExtras();
                intent.putExtras(bundle); 
                setResult(Activity.RESULT_OK, intent);
            }                    
            finish();
        }
    }
} // BackgroundTaskActivity
