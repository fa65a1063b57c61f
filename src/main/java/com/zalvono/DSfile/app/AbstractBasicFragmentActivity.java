/*
 * Base activity for the file screens: init reads the intent extras for the browse and action
 * modes, then builds an action bar on tablets or a label tab bar on phones, and sets the title. A
 * Handler created in init delivers CMD_REFRESH to the subclass's delayedRefresh, and
 * sendDelayedMessage keeps repeated requests from postponing it for more than 30 s. Download and
 * upload selections are queued on Common.gBoundService and run by execCommand on a worker thread
 * behind a progress dialog. Audio playback goes through PlaybackService, bound per Context in a
 * static map, with broadcasts keeping the player panel in step.
 */
package com.zalvono.DSfile.app;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvono.DSfile.Common;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.widget.IPlaybackService;
import com.zalvono.DSfile.widget.NavigationBar;
import com.zalvono.DSfile.widget.PlaybackService;
import com.zalvono.DSfile.widget.PlayerPanelView;
import com.zalvono.DSfile.widget.SearchPanelView;
import com.zalvono.lib.app.AbstractFragmentActivity;
import com.zalvono.lib.task.AbstractThreadWork;
import com.zalvono.lib.util.DeviceInfo;
import com.zalvono.lib.util.Translator;
import com.zalvono.lib.util.Utilities;
import com.zalvono.lib.util.Utils;
import com.zalvono.lib.webdav.Command;
import com.zalvono.lib.webdav.WebdavException;
import com.zalvono.lib.webdav.command.Get;
import com.zalvono.lib.webdav.command.ListDir;
import com.zalvono.lib.webdav.command.Put;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Basic activity for DS file
 * 
 */
public abstract class AbstractBasicFragmentActivity extends AbstractFragmentActivity {
    /**
     * Message id that the delayed handler turns into a delayedRefresh call.
     */
    protected static final int CMD_REFRESH = 1;
    protected final static long DELAY_REFRESH_TIME = 3000;
    /**
     * Limit in ms on how long repeated sendDelayedMessage calls may keep postponing a message
     * before it is sent at once.
     */
    protected static final int MAX_DELAYED_MSG_HANDLE_TIME = 30000;
    
    /**
     * Read by name from the "browse_mode" extra in init; it decides whether the selection action
     * bar or the navigation tabs are shown.
     */
    public enum BrowseMode { BROWSE, SELECT_FOLDER_MODE, SELECT_FILES_MODE }
    /**
     * Changing this through setSpecialContent refreshes the options menu on tablets.
     */
    public enum SpecialContent { NONE, COMMON, PDF }
    /**
     * Each constant holds a string resource id, which the array helpers turn into dialog labels.
     */
    public enum SourceOptions {
        REMOTE(R.string.remote),
        LOCAL(R.string.local);

    	SourceOptions(int id){
    		this.id = id;
    	}
    	
    	private final int id;
    	public int getId(){
    		return this.id;
    	}
    	/**
    	 * Labels for every constant in declaration order, so index i matches values()[i].
    	 */
    	public static CharSequence[] getArray(Context context){
    		CharSequence[] array = new CharSequence[values().length];
    		for(int i = 0;i < values().length;i++){
    			SourceOptions opt = values()[i];
    			array[i] = context.getText(opt.getId());
    		}
    		return array;
    	}
    	/**
    	 * Labels for a chosen subset in the caller's order; selectSource relies on label i
    	 * belonging to options[i].
    	 */
    	public static CharSequence[] getArrayWithSource(Context context, SourceOptions[] options){
    		CharSequence[] array = new CharSequence[options.length];
    		for(int i = 0;i < options.length;i++){
    			SourceOptions opt = options[i];
    			array[i] = context.getText(opt.getId());
    		}
    		return array;
    	}
    }
    
    /**
     * Read by name from the "select_mode" extra in init.
     */
    public enum FileActionMode { 
        NONE, UPLOAD_MODE, DOWNLOAD_PATH_MODE, COPY_MODE, MOVE_MODE 
    }
    
    /**
     * A chosen entry with its path and byte length; mIsFolder makes downloadSelect list the folder
     * rather than fetch a single file, but only when no local path is given.
     */
    public static class SelectedItem {
        public SelectedItem(String path, long size, boolean isFolder){
            mPath = path;
            mLength = size;
            mIsFolder = isFolder;
        }
        /**
         * Items built this way count as files.
         */
        public SelectedItem(String path, long size){
            this(path, size, false);
        }
        public String mPath;
        public long mLength;
        public boolean mIsFolder = false;
    }

    public enum RefreshMode { BOTH, LIST, MAIN }
    protected static final String REFRESH_MODE = "refresh_mode";
    /**
     * The intent extras, captured in init; init expects them to be non-null.
     */
    protected Bundle mBundle;
    protected String mTitleText = "";
    protected FileActionMode mActionMode = FileActionMode.NONE;
    protected PlayerPanelView mPlayerPanel = null;
    protected SearchPanelView mSearchPanel = null;
    protected ActionBar mActionBar;
    protected NavigationBar mNavigationBar = null;
    /**
     * Created in onCreate, so registerStatusListener works only after that; the listener is
     * registered and unregistered under the key RECEIVER_NOTIFY.
     */
    protected ReceiverManager mReceiverManager = null;
    
    protected boolean isInitialized = false;
    
    private BrowseMode mBrowseMode = BrowseMode.BROWSE; 
    private final static String RECEIVER_NOTIFY = "notify";
    /**
     * Stays null until init runs; before that sendDelayedMessage and cancelMessage do nothing and
     * hasMessage returns false.
     */
    private Handler mDelayedMessageHandler = null;
    private SpecialContent mSpecialContent = SpecialContent.NONE;

    protected BrowseMode getBrowseMode(){ return mBrowseMode;}
    protected abstract boolean isShowingTab();
    protected abstract boolean isShowingMusicPanel();
    protected abstract void refreshContent();
    protected abstract void delayedRefresh(Bundle bundle);
    protected abstract NavigationBar.NavigationTab getNavigationMode();
    
    /**
     * Has an effect only when init built a navigation bar, which happens only when isShowingTab
     * returned true.
     */
    protected void setNoTriggerTabAction(boolean isNoTrigger){
        if(mNavigationBar != null){
            mNavigationBar.setNoTriggerTabAction(isNoTrigger);
        }
    }
    
    /**
     * Clears the stored login and then closes this activity.
     */
    protected void doLogout(){
        Common.clearLoginInfo();    
        finish();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The receiver manager is created here, ahead of init, because registerStatusListener
		// needs it; tablets also get their own action bar background.
		super.onCreate(savedInstanceState);
		DeviceInfo info = Common.getDeviceInfo(this);
		mReceiverManager = new ReceiverManager(this);
		
		if(info.isTablet()){
			ActionBar actionbar = getActionBar();
			if(actionbar != null){
				actionbar.setBackgroundDrawable(
				        getResources().getDrawable(R.drawable.tablet_actionbar_bkground));
            }
		}
	}
	
    /**
     * Player broadcasts. Completion hides the panel and drops every service binding. Prepare
     * changes and "isplaying" refresh the panel from the extras. "isplaying" also binds with a
     * null path when no service interface is held, so the panel controls get connected without
     * changing the song. The direct mPlayerPanel call expects init to have run.
     */
    protected final BroadcastReceiver mNotifyStatusListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.zalvono.dsfile.playbackcomplete")) {
                if(mPlayerPanel.getVisibility() == View.VISIBLE){
                	mPlayerPanel.setVisibility(View.GONE);
                }
                unbindAllService();
            } else if (action.equals("com.zalvono.dsfile.playstatechanged")) {
                // play state changes are not shown
            } else if (action.equals("com.zalvono.dsfile.preparechanged")) {
            	Bundle bundle = intent.getExtras();
            	if(bundle != null)
            		updatePlayerPanel(bundle);
            } else if (action.equals("com.zalvono.dsfile.playfailed")) {
                // playback failures are not handled here
            } else if (action.equals("com.zalvono.dsfile.isplaying")){
            	if(gPlaybackService == null){
            		bindService(null);
            	}
            	Bundle bundle = intent.getExtras();
            	if(bundle != null)
            		updatePlayerPanel(bundle);
            }
        }
    };
	
    /**
     * "bufferingchanged" is part of the filter but matches no branch in the listener, so it leaves
     * the panel as it is.
     */
    protected void registerStatusListener() {
  	  IntentFilter f = new IntentFilter();
  	  f.addAction("com.zalvono.dsfile.playstatechanged");
  	  f.addAction("com.zalvono.dsfile.playbackcomplete");
  	  f.addAction("com.zalvono.dsfile.bufferingchanged");
  	  f.addAction("com.zalvono.dsfile.preparechanged");
  	  f.addAction("com.zalvono.dsfile.playfailed");
  	  f.addAction("com.zalvono.dsfile.isplaying");
      mReceiverManager.register(RECEIVER_NOTIFY, mNotifyStatusListener, f);     
    }
    
    protected void unregisterStatusListener(){
        mReceiverManager.unregister(RECEIVER_NOTIFY);
    }
    
    
    @Override
    public void onDestroy(){
		// The map has an entry only if this activity bound the service; calling unbindFromService
		// without one would only log a warning.
		if(gConnectionMap.containsKey(this)){
			unbindFromService(this);
		}
		
        super.onDestroy();
    }
    
    @Override
    public void onPause(){
        super.onPause();
        // Turns off the exit animation, in line with the FLAG_ACTIVITY_NO_ANIMATION set on every
        // outgoing intent.
        overridePendingTransition(0, 0);        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The service reference counts as stale if it is missing, reports it is not in use, or its
        // remote call fails; in each case it is dropped and the panel is hidden.
        boolean needToStop = false;
        try{
        	if(gPlaybackService != null){
        		needToStop = gPlaybackService != null && !gPlaybackService.isServiceInUse();
        	}else{
        		needToStop = true;
        	}
        }catch(RemoteException e){	        		
			needToStop = true;
        }
        if(needToStop){
        	gPlaybackService = null;
        	if(mPlayerPanel != null && 
        			mPlayerPanel.getVisibility() == View.VISIBLE){
        		mPlayerPanel.setVisibility(View.GONE);
        	}
        }
        
        if(mNavigationBar != null){
            // Reselects this screen's own tab, so coming back to it does not leave another tab
            // highlighted.
            mNavigationBar.selectTab(getNavigationMode());
        }
    }
	
    /**
	 * Handles the selected menu option.
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		// Returns false in every case, including the ones it handles.
		switch (item.getItemId()) {
	        case R.id.menu_item_setting:
	    		Intent settingIntent = new Intent("com.zalvono.dsfile.SETTING");
	    		startActivity(settingIntent);
	            break;
	        case R.id.menu_item_refresh:
                refreshContent();
	            break;
	        case R.id.menu_item_logout:
                showLogout();
                break;
	        default:
	            break;
	        }
	        return false;
	}
	
	/**
	 * Needs the content view already set, since the player panel is looked up and hidden without a
	 * null check, and needs non-null intent extras.
	 */
	protected void init(){
        DeviceInfo info = Common.getDeviceInfo(this);
        mBundle = getIntent().getExtras();
		if(mBundle.containsKey("select_mode")){
			// Enum valueOf throws IllegalArgumentException if the extra holds an unknown name.
			mActionMode = FileActionMode.valueOf(mBundle.getString("select_mode"));
		}
		
        if(mBundle.containsKey("browse_mode")){
            mBrowseMode = BrowseMode.valueOf(mBundle.getString("browse_mode"));
        }		
        
		mPlayerPanel = (PlayerPanelView)findViewById(R.id.PlayerPanel_Layout);
		mPlayerPanel.setVisibility(View.GONE);
    	
		
		// Tablets: the selection modes replace the title with the actionbar_action custom view,
		// whose done button setOnActionDoneClickListener wires up. Browse mode shows tabs in the
		// action bar or, without tabs, an up arrow.
		if(info.isTablet()){
		    mActionBar = getActionBar();
		    if(BrowseMode.SELECT_FILES_MODE == mBrowseMode || 
                BrowseMode.SELECT_FOLDER_MODE == mBrowseMode){
			    mActionBar.setDisplayHomeAsUpEnabled(false);
                mActionBar.setDisplayShowTitleEnabled(false);
                mActionBar.setDisplayShowHomeEnabled(false);
                mActionBar.setDisplayShowCustomEnabled(true);
		        LinearLayout layout = (LinearLayout)View.inflate(getBaseContext(),
		            R.layout.actionbar_action, null);
		        mActionBar.setCustomView(layout);
		    }else if(BrowseMode.BROWSE == mBrowseMode){
	            if(isShowingTab()){
	                prepareNavigationTab(NavigationBar.NavigationStyle.ACTION_BAR);
	            }else{
	                mActionBar.setDisplayHomeAsUpEnabled(true);
	                mActionBar.setDisplayShowCustomEnabled(true);	                
	            }
                mActionBar.setDisplayShowTitleEnabled(false);
                mActionBar.setDisplayUseLogoEnabled(true);
                mActionBar.setDisplayShowHomeEnabled(true);
		    }
		}else{
			// Phones: the search panel starts hidden, and the label tab bar is hidden while
			// selecting files or folders.
			mSearchPanel = (SearchPanelView)findViewById(R.id.SearchPanel_Layout);
			if(mSearchPanel != null)
				mSearchPanel.setVisibility(View.GONE);
			
			if(isShowingTab()){		    
			    prepareNavigationTab(NavigationBar.NavigationStyle.LABEL_BAR);
			    if(BrowseMode.SELECT_FILES_MODE == mBrowseMode ||
                        BrowseMode.SELECT_FOLDER_MODE == mBrowseMode){
			        mNavigationBar.setVisibility(View.GONE);
			    }else if(BrowseMode.BROWSE == mBrowseMode){
			        mNavigationBar.setVisibility(View.VISIBLE);			        
			    }
			}
		}
		
		// Falls back to Common.gDSIP when no "browse_title" extra is given.
		if(mBundle.containsKey("browse_title")){
		    setTitleText(mBundle.getString("browse_title"));
	    }else{
	        setTitleText(Common.gDSIP);
	    }
		
		// The Handler binds to the looper of the thread that calls init. Resetting delayedMsgStart
		// here means the next sendDelayedMessage opens a new 30 s window.
		mDelayedMessageHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                delayedMsgStart = 0;
                switch(msg.what){
                case CMD_REFRESH:
                	if(msg.obj instanceof Bundle){
                		delayedRefresh((Bundle)msg.obj);
                	}else{
                        delayedRefresh(null);
                	}
                    break;                
                }
            }
		};
		
	}
	
	/**
	 * Time in ms of the first postponed send in the current window; 0 means no window is open.
	 */
	private long delayedMsgStart = 0;	
    protected void sendDelayedMessage(int msgId, long delayTime){
        sendDelayedMessage(msgId, null, delayTime);
    }
    
    /**
     * The bundle, if any, travels as msg.obj; without it the handler calls delayedRefresh(null).
     */
    protected void sendDelayedMessage(int msgId, Bundle bundle, long delayTime){
        if(mDelayedMessageHandler != null){
            Message msg = mDelayedMessageHandler.obtainMessage(msgId);
            if(bundle != null){
            	msg.obj = bundle;
            }
            // Removing any pending message with this id first keeps at most one queued per id, so
            // each call pushes the work back.
            cancelMessage(msgId);
            Date currentTime = new Date();
            // The 30 s window is measured from delayedMsgStart, the first call since the last
            // message was handled. Example: with a 3000 ms delay and a call every second, each call
            // replaces the pending one, so nothing would run; at the call 30000 ms after the first
            // one, the message is sent at once and the window starts over.
            long start = currentTime.getTime();
            if(0 == delayedMsgStart){
            	delayedMsgStart = start;
            }
            if((start - delayedMsgStart) < MAX_DELAYED_MSG_HANDLE_TIME){
            	mDelayedMessageHandler.sendMessageDelayed(msg, delayTime);
            }else{
            	// Messages have been postponed for too long, so send at once.
            	delayedMsgStart = 0;
            	mDelayedMessageHandler.sendMessage(msg);
            }
        }
    }
    
    protected boolean hasMessage(int msg){
        return mDelayedMessageHandler != null ? mDelayedMessageHandler.hasMessages(msg) : false;
    }
    
    protected void cancelMessage(int msgId){
        if(mDelayedMessageHandler != null && 
                mDelayedMessageHandler.hasMessages(msgId)){
            mDelayedMessageHandler.removeMessages(msgId);
        }
    }

    /**
     * Each of the three tabs launches its activity through Common; prepare then marks the tab
     * returned by getNavigationMode.
     */
    private void prepareNavigationTab(NavigationBar.NavigationStyle navigationStyle){
        final AbstractBasicFragmentActivity activity = this;
        mNavigationBar = new NavigationBar(navigationStyle, this);
        mNavigationBar.addTab(NavigationBar.NavigationTab.REMOTE, new NavigationBar.OnTabClickListener(){
            @Override
            public void action() {
                Common.launchRemoteActivity(activity);
            }            
        });
        mNavigationBar.addTab(NavigationBar.NavigationTab.LOCAL, new NavigationBar.OnTabClickListener(){
            @Override
            public void action() {
                Common.launchLocalActivity(activity);
            }            
        });
        mNavigationBar.addTab(NavigationBar.NavigationTab.TASK, new NavigationBar.OnTabClickListener(){
            @Override
            public void action() {
                Common.launchTaskActivity(activity);
            }            
        });
        mNavigationBar.prepare(getNavigationMode());
    }
    
    public void startActivityWithChooser(Intent intent, String title){
        // Goes through the overridden startActivity below, so the chooser intent also gets the
        // no-animation flag.
        startActivity(Intent.createChooser(intent, title));
    }
    
    @Override
	public void startActivityForResult(Intent intent, int requestCode){
        // setFlags replaces every flag the caller set on the intent instead of adding to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivity(Intent intent){
	    // As in startActivityForResult, any flags the caller set are replaced rather than kept.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        super.startActivity(intent);
    }
	
	protected void setOnActionDoneClickListener(View.OnClickListener listener){
	    // mActionBar is set only on tablets in init, and the custom view exists only in the
	    // selection modes.
	    LinearLayout customView = (LinearLayout)mActionBar.getCustomView();
	    if(customView != null){
	        TextView textDone = (TextView)customView.findViewById(R.id.actionbar_action_done);
	        if(textDone != null){
	            textDone.setOnClickListener(listener);
	        }
	    }
	}
	
	protected void setTitleText(String titleText){
	    DeviceInfo info = Common.getDeviceInfo(this);
	    mTitleText = titleText;
        // On tablets the action bar title is set only while DISPLAY_SHOW_TITLE is on; init turns
        // it off in both tablet branches, so there the text reaches only ParentFolderText unless a
        // subclass turns the title back on.
        if(info.isTablet()){
            if(ActionBar.DISPLAY_SHOW_TITLE == 
                    (mActionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE)){
                mActionBar.setTitle(titleText);
            }
        }else{
            setTitle(mTitleText);
        }	    
        TextView parentText = (TextView)findViewById(R.id.ParentFolderText);
        if(parentText != null)
            parentText.setText(mTitleText);
	}

	/**
	 * Returns "" for an acceptable name and an error message otherwise. Examples: "   " gives
	 * error_empty_name because of trim; "a:b", "._x" and ".." give symbol_warn; "notes.txt" gives
	 * "".
	 */
	protected String checkInvalidChar(String str){
        String msg = "";
		if (str.trim().length() == 0) {
            msg = getString(R.string.error_empty_name);
        }else{
            // Matches names that start with "._" or that contain a backslash, slash, double quote,
            // colon, asterisk, question mark, angle bracket, pipe, CR or LF anywhere.
            String regEx = "(^(\\._.*)|.*[\\\\/\\\":\\*\\?\\>\\<\\|\\r\\n].*)";
            if(str.matches(regEx)){
                msg = getString(R.string.symbol_warn);
            }else{
                if(".".compareTo(str) == 0
                            || "..".compareTo(str) == 0)
                            msg = getString(R.string.symbol_warn);
            }
        }
        return msg;        
    }
	

    protected void refreshMenu(){
        DeviceInfo info = Common.getDeviceInfo(this);
        if(info.isTablet()){
            // Only tablets rebuild the menu, so phones keep their current menu.
            invalidateOptionsMenu();
        }
    }
    
    protected void showSpecialFragment(int layoutId, Fragment content){
		// Does nothing if this layout has no such container or no fragment is given.
		if(findViewById(layoutId) == null || content == null)
			return;

		Fragment oldContent = (Fragment) getSupportFragmentManager().findFragmentById(layoutId);        
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Adds into an empty container and otherwise replaces what is there.
		// executePendingTransactions makes the new fragment attached by the time this method
		// returns.
		if (oldContent == null) {
            ft.add(layoutId, content);
            ft.commit();
		}else{
		    ft.replace(layoutId, content);
            ft.commit();
		}
		getSupportFragmentManager().executePendingTransactions();
    }
    
    protected void setSpecialContent(SpecialContent type){
        // The menu is refreshed only on a real change, so setting the same type again costs
        // nothing.
        if(mSpecialContent != type){
            mSpecialContent = type;
            refreshMenu();
        }
    }
    
    protected SpecialContent getSpecialContent(){
        return mSpecialContent;
    }
	
    /**
     * Clears the shared queue, then builds one command per item. With no localPath each item goes
     * to its own store location, and folders become ListDir commands. With a localPath every item,
     * folder or not, becomes a Get to the converted folder path plus the item's last name.
     */
    protected void downloadSelect(List<SelectedItem> selectedItems, 
            String localPath, ProcessCommandAction commandAction, boolean keep){
        if(Common.gBoundService != null){
            Common.gBoundService.clear();
            String dstPath = null;
            try {
                for(SelectedItem item : selectedItems){
                    if(localPath == null){
                        dstPath = Utils.getStoreLocation(this, item.mPath);
                        if(item.mIsFolder){
                            Command cmd = new ListDir(Common.gUseHttps, item.mPath, 
                                    dstPath, this);
                            Common.gBoundService.addCommand(cmd);
                        }else{
                            Command cmd = new Get(Common.gUseHttps,
                                    item.mPath, dstPath, item.mLength, keep);
                            Common.gBoundService.addCommand(cmd);
                        }
                    }else{
                        String parentPath = Utilities.convertDirPath(localPath);
                        String name = Utilities.getLastName(item.mPath);
                        dstPath = parentPath + name;
                        Common.gBoundService.addCommand(
                                new Get(Common.gUseHttps,
                                item.mPath, dstPath, item.mLength,
                                keep));                        
                    }
                }
                execCommand(commandAction);
            } catch (FileNotFoundException e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                  .setTitle(R.string.download)
                  .setMessage(R.string.download_path_nonaccessiable)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int which) {
                           Intent intent = new Intent("com.zalvono.dsfile.SETTING");
                           startActivity(intent);
                       }
                  });
                builder.show();               
            }
        }
    }
    
	/**
	 * Each item becomes a Put whose remote target is the converted current path plus the last name
	 * of the local path; mIsFolder is not looked at.
	 */
	protected void uploadSelect(List<SelectedItem> selectedItems, 
			String currentPath, ProcessCommandAction commandAction, boolean keep){
        if(Common.gBoundService != null){
            Common.gBoundService.clear();
            String parentPath = Utilities.convertDirPath(currentPath);
            for(SelectedItem item : selectedItems){
                String name = Utilities.getLastName(item.mPath);
                String uploadPath = parentPath + name;
                Common.gBoundService.addCommand(
                        new Put(Common.gUseHttps,
                                item.mPath, uploadPath, item.mLength,
                                keep));            
            }
            execCommand(commandAction);
        }
    }
    
    public static interface ProcessCommandAction{
        public void refresh();
    }
    
    /**
     * Does nothing, and shows no dialog, when no bound service exists. Otherwise it runs the
     * queued commands on a worker thread behind the progress dialog and reports the result in
     * onComplete.
     */
    public void execCommand(final ProcessCommandAction commandAction){
    	ProgressDialog myDialog = new ProgressDialog(this);
        myDialog.setMessage(getResources().getString(R.string.processing));
    	final AbstractBasicFragmentActivity activity = this;
    	if(Common.gBoundService != null){
    		final AbstractThreadWork work = new AbstractThreadWork(){
    		    boolean isNeedReload = false;
    			WebdavException exception = null;
    			public void onWorking(){
    				try{
    				    // Read before exec, so whether a reload is needed reflects the queued
    				    // commands and not the state after they run.
    				    isNeedReload = Common.gBoundService.isModifyContainer();
    				    // Gives the worker thread a Looper, which Android requires before a
    				    // Handler can be created on that thread.
    				    Looper.prepare();
    					Common.gBoundService.exec();
    				}catch(WebdavException e){
			            // A failed run clears the queue, so the next download or upload starts
			            // from an empty one.
			            Common.gBoundService.clear();
    					exception = e;
    				}	    				
    			}
    			
    			public void onComplete(){
    				if(exception == null){
    				    // On success the caller refreshes only if the commands changed a
    				    // container; after an error the dialog's OK button always refreshes.
    				    if(isNeedReload && commandAction != null){
                            commandAction.refresh();
    				    }
                    }else{
                        String title = "";
                        // The dialog title is the last name in the failing URL, or the app name
                        // when the exception carries no URL.
                        String url = exception.getUrl();
                        if(url != null && url.length() > 0){
                            title = Utilities.getLastName(url);
                        }else{
                            title = AbstractBasicFragmentActivity.this.getResources().getString(R.string.app_name);
                        }
                        String msg = null;
                        // Status code 0 means no HTTP status came back, which is shown as an
                        // interrupted connection; any other code is translated into its HTTP
                        // message.
                        if(exception.getStatusCode() == 0){
                            msg = AbstractBasicFragmentActivity.this.getBaseContext().getResources()
                                    .getString(R.string.error_connection_interrupt);
                        }else{
                            msg = Translator.getHttpStatusMessage(
                                    AbstractBasicFragmentActivity.this.getBaseContext(), exception.getStatusCode());
                        }
    	                AlertDialog.Builder alert = new AlertDialog.Builder(activity)
    		                    .setTitle(title)
    		                    .setMessage(msg)
    		                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog, int which) { 
                                          if(commandAction != null){
                                              commandAction.refresh();
                                          }
                                      }
                                });
    		            alert.show();	    		            
    				}
    			}
    		};
    		// Cancelling the progress dialog ends the worker thread.
    		work.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					work.endThread();
				}    			
    		});
    		work.setProgressDialog(myDialog);
    		work.startWork();
    	}
    }
    
    public static interface SelectSourceAction{
    	public void done(Bundle bundle);
    }
	/**
	 * Nothing is shown when selectSourceAction is null. The tapped index maps back to
	 * options[which], whose enum name is passed under "select_source" and can be read back with
	 * SourceOptions.valueOf.
	 */
	protected void selectSource(Context context, final SelectSourceAction selectSourceAction
			, final SourceOptions []options){
		if(selectSourceAction != null){
			new AlertDialog.Builder(context)
			    .setItems(SourceOptions.getArrayWithSource(context, options), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SourceOptions opt = options[which];
						Bundle bundle = new Bundle();
						bundle.putString("select_source", opt.name());
						selectSourceAction.done(bundle);
					}
				})
				.setTitle(R.string.action)
			    .show();
		}
	}
	
	/**
	 * Without a service interface it binds and sets the path once connected; otherwise it sets the
	 * path directly. A RemoteException unbinds this activity, drops the reference and binds again
	 * with the same path.
	 */
	protected void playAudio(final String path){
        try{
			if(gPlaybackService == null){
        		bindService(path);
        	}else{
				gPlaybackService.setSongPath(path);
        	}
		}catch(RemoteException e){
			unbindFromService(this);
			gPlaybackService = null;
			bindService(path);
	    }
    }
	
	/**
	 * A null path only connects to the service, as the "isplaying" broadcast needs, without
	 * changing the song. A RemoteException while setting the path is ignored.
	 */
	protected void bindService(final String path){
        bindToService(this, new ServiceConnection(){          
            @Override
            public void onServiceConnected(ComponentName classname, IBinder obj) {
            	if(path != null){
	            	try {
	            		gPlaybackService.setSongPath(path);
	                } catch (RemoteException e) {
	                }
            	}
            }
  
            @Override
            public void onServiceDisconnected(ComponentName classname) {
            }
        });
	}
	
    protected boolean bindToService(Context context, ServiceConnection callback) {
    	// Starting the service first matters because the bind uses flags 0 (no BIND_AUTO_CREATE),
    	// which only connects to a service that is already running.
    	context.startService(new Intent(context, PlaybackService.class));
        ServiceBinder sb = new ServiceBinder(callback);
        gConnectionMap.put(context, sb);
        return context.bindService((new Intent()).setClass(context, 
                PlaybackService.class), sb, 0);
    }

    /**
     * Set on connection by ServiceBinder. It is cleared on disconnect, when onResume finds it
     * stale, or when the last binding is removed.
     */
    private IPlaybackService gPlaybackService = null;
    /**
     * Static, so it is shared by every instance of every subclass; it maps each Context that bound
     * the service to the connection needed to unbind it.
     */
    private static ConcurrentHashMap<Context, ServiceBinder> gConnectionMap = 
    			new ConcurrentHashMap<Context, ServiceBinder>();
    /**
     * Wraps the caller's callback. On connect it stores the interface before forwarding, so a
     * callback that calls setSongPath finds gPlaybackService already set.
     */
    private class ServiceBinder implements ServiceConnection {
        ServiceConnection mCallback = null;
        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            gPlaybackService = IPlaybackService.Stub.asInterface(service);
            if(mPlayerPanel != null){
                // Panel buttons call the service only while an interface is held, and ignore
                // RemoteException.
                mPlayerPanel.setAudioControl(new PlayerPanelView.AudioControl(){
				    @Override
                    public void play() {
                        try{
                        	if(gPlaybackService != null)
                              gPlaybackService.play();
                        } catch(RemoteException e){
                        }                   
                    }
    
                    @Override
                    public void pause() {
                        try{
                        	if(gPlaybackService != null)
                        		gPlaybackService.pause();
                        } catch(RemoteException e){
                        }
                    }
                    @Override
                    public void stop() {
                        try{
                        	if(gPlaybackService != null)
	                          gPlaybackService.stop();
	                    } catch(RemoteException e){
	                    }
                    }
                });
            }
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }            
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            // The callback runs first and the reference is dropped afterwards.
            gPlaybackService = null;
        }
    }
    
	/**
	 * Stops playback if it is playing or preparing, then unbinds every registered Context,
	 * including those of other activities. ConcurrentHashMap allows entries to be removed while
	 * its key set is being iterated.
	 */
	protected void unbindAllService(){
		try{
			if(gPlaybackService != null
					&& (gPlaybackService.isPlaying() 
							|| gPlaybackService.isPreparing())){
				gPlaybackService.stop();
			}
		} catch (RemoteException e) {
		}
	   for (Context c : gConnectionMap.keySet()) {
		   unbindFromService(c);
	   }
	   if(!gConnectionMap.isEmpty())
		   gConnectionMap.clear();		
   }

    protected void unbindFromService(Context context) {
        // An unknown Context only logs a warning. The service reference is cleared only once no
        // binding is left.
        ServiceBinder sb = gConnectionMap.remove(context);
        if (sb == null) {
            Log.w("DS file", "Trying to unbind for unknown Context");
            return;
        }
        context.unbindService(sb);
        if (gConnectionMap.isEmpty()) {
            gPlaybackService = null;
        }
    }
    
    /**
     * Playing or preparing shows the panel if it is hidden and the subclass wants it. Positions
     * arrive in ms and are shown in seconds: 65432 becomes 65. The panel's play state comes from
     * "song_status", separately from the visibility check. Otherwise a visible panel is hidden.
     */
    private void updatePlayerPanel(Bundle bundle){
    	if(mPlayerPanel != null &&
    			bundle != null){
    		boolean isPlaying = bundle.getBoolean("song_playing", false) ||
    					bundle.getBoolean("song_preparing", false);
	    	if(isPlaying){
	    	    if(View.GONE == mPlayerPanel.getVisibility() 
	    	            && isShowingMusicPanel()){
	    	        mPlayerPanel.setVisibility(View.VISIBLE);
	    	    }
	    		PlayerPanelView.PlayerInformation info = new PlayerPanelView.PlayerInformation();
	    		info.path = bundle.getString("song_path");
	    		info.position = bundle.getInt("song_position", 0)/1000;
	    		info.duration = bundle.getInt("song_duration", 0)/1000;
	    		info.buffering = bundle.getInt("song_buffering", 0);
	    		info.isPlaying = bundle.getBoolean("song_status", false);
	    		info.isPreparing = bundle.getBoolean("song_preparing", false);
	    		mPlayerPanel.setInformation(info);
	    	}else if(!isPlaying && 
	                View.VISIBLE == mPlayerPanel.getVisibility()){
	    	    mPlayerPanel.setVisibility(View.GONE);
	    	}
    	}
    }    

    /**
     * Logs out only after the user confirms; "No" just closes the dialog.
     */
    public void showLogout(){
        new AlertDialog.Builder(this)
        .setTitle(R.string.app_name)
        .setMessage(R.string.check_to_logout)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                doLogout();
            }
        })
        .setNegativeButton(android.R.string.no, null)
        .show();            
    }
}
