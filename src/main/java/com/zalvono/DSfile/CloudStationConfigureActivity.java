/*
 * Collects a device name, NAS address, account and password, then starts the cloud service with
 * them. OK is enabled only while the address and account are non-empty. On OK, with an SD card
 * present, the address is either resolved through the relay, for a dotless name with no stored
 * server IP, or tested directly. The direct test resolves the host, then runs testConnect and
 * getAuthorization with a progress dialog. On success, either the service starts at once, or, when
 * the stored config has the same DSID and user, the user is first asked whether to merge folders.
 * procStartService prepares the folders, writes the config and binds the service, and mBondService
 * makes onDestroy unbind.
 */
package com.zalvono.DSfile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalvono.lib.cloudstation.Client;
import com.zalvono.lib.cloudstation.CloudOperator;
import com.zalvono.lib.cloudstation.CloudRelayManager;
import com.zalvono.lib.cloudstation.CloudService;
import com.zalvono.lib.cloudstation.Config;
import com.zalvono.lib.cloudstation.ErrorEvent;
import com.zalvono.lib.cloudstation.ErrorEvent.ErrorCode;
import com.zalvono.lib.relay.Errno;
import com.zalvono.lib.task.AbstractThreadWork;
import com.zalvono.lib.util.DeviceInfo;
import com.zalvono.lib.util.NetAddress;
import com.zalvono.lib.util.Utilities;
import com.zalvono.lib.util.Utils;

import java.io.File;
import java.net.InetAddress;

public class CloudStationConfigureActivity extends Activity 
{
		
	private Button mButtonCancel;
	private Button mButtonOk;
	
	private EditText mEditTextName;
	private EditText mEditTextIP;
	private EditText mEditTextAccount;
	private EditText mEditTextPassword;
	
	
	/**
	 * Set only in onServiceConnected, so onDestroy unbinds only a service that was actually bound.
	 */
	private boolean mBondService = false;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		DeviceInfo mDeviceInfo = new DeviceInfo(this);
		
		if(mDeviceInfo.isTablet())
		{
			setTheme(android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		}
		
		this.setContentView(R.layout.configure_page);
		this.setTitle(R.string.cloud_station);
				
		mEditTextName = (EditText) findViewById(R.id.ConfigurePage_Edit_Name);
		mEditTextIP = (EditText) findViewById(R.id.ConfigurePage_Edit_IP);
		mEditTextAccount = (EditText) findViewById(R.id.ConfigurePage_Edit_Account);
		mEditTextPassword = (EditText) findViewById(R.id.ConfigurePage_Edit_Password);
		
		mButtonOk = (Button) findViewById(R.id.ConfigurePage_Btn_Ok);
		mButtonCancel = (Button) findViewById(R.id.ConfigurePage_Btn_Cancel);
		
		// The device name defaults to the phone model; the name field is not validated.
		mEditTextName.setText(android.os.Build.MODEL);
		if(Common.isInfoAvailable())
		{
			String ip = Common.gDSIP;
			// Strips a port suffix, so "host:5000" becomes "host". A colon at index 0 fails pos>0
			// and leaves the string whole.
			final int pos = ip.indexOf(":");
			if(pos>0)
			 ip = ip.substring(0, pos);
			
			mEditTextIP.setText(ip);
			mEditTextAccount.setText(Common.gAccount);
			mEditTextPassword.setText("");
		}
		
		// Applied after the Common values, so an existing cloud config wins over them. The
		// password field is cleared in both cases.
		final Config config = CloudService.getOriginConfig(this);
		if(config != null)
		{
			mEditTextIP.setText(config.getDisplayServerInfo());
			mEditTextAccount.setText(config.getUserName());
			mEditTextPassword.setText("");
		}
		
		
		// Every edit re-evaluates the OK button; the name field needs no watcher because validator
		// ignores it.
		mEditTextIP.addTextChangedListener(textWatcher);
		mEditTextAccount.addTextChangedListener(textWatcher);
		mEditTextPassword.addTextChangedListener(textWatcher);
			
		mButtonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				doSave();
			}
		});
		mButtonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Intent intent = getIntent();
				setResult(RESULT_CANCELED, intent);				
				finish();
			}
		});
		
		// Run once so the OK button matches the prefilled text before any edit.
		validateField();
	}
	
	final TextWatcher textWatcher = new TextWatcher() 
	{

		public void afterTextChanged(Editable s)
		{
			validateField();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}
	};
	
	@Override
	public void onDestroy()
	{
		if(mBondService)
			CloudOperator.unbindFromService(getBaseContext());
		super.onDestroy();
	}
	
	
	
	public boolean validator()
	{
		boolean validIsEnable = true;

		// Both the address and the account must be non-empty, while an empty password passes. The
		// &= keeps any false result.
		validIsEnable &= mEditTextIP.length() > 0;
		validIsEnable &= mEditTextAccount.length() > 0;
		
		return validIsEnable;
	}

	public void validateField()
	{
		mButtonOk.setEnabled(validator());
	}
	
	private void doSave()
	{
		String mobilename = mEditTextName.getEditableText().toString();
		String ip = mEditTextIP.getEditableText().toString();
        String account = mEditTextAccount.getEditableText().toString();
        String password = mEditTextPassword.getEditableText().toString();
        
        // A fresh Config is built for each save. After a relay lookup, gotAddress fills it and
        // calls startCloudService again, which takes the direct branch once the server IP is
        // non-empty.
        Config config = new Config(getBaseContext());

		if(Utilities.hasSDCard())
			startCloudService(mobilename, ip, account, password ,config);			
		else
		{
			new AlertDialog.Builder(this)
			.setTitle(R.string.cloud_station)
			.setMessage(R.string.error_no_valid_sdcard)
			.setPositiveButton(android.R.string.ok , null)
			.show();
		}
	}
	
		
	private void startCloudService(String mobilename, String ip, String account, String password ,Config config)
	{
		// An address without a dot and no resolved server yet is looked up through the relay
		if(ip.indexOf('.')<0 && config.getServerIP().length()==0)
        {
			testConnectionViaRelay(mobilename, ip, account, password, config);
			
		}
		else
		{
			testConnectionDirectly(mobilename, ip, account, password, config);
		}
		
	}
	
	
	private void testConnectionDirectly(final String mobilename, final String ip, final String account, final String password, final Config config)
	{		
        
	    final AbstractThreadWork work = new AbstractThreadWork()
	    {
			int result = -1;
			final Client client = new Client();
			
			@Override
			public void onWorking()
			{
				try
				{

					// The host is looked up only when no server IP is stored. The numeric address
					// is kept, along with the typed port, or the default port when that port is 0
					// or less.
					if(config.getServerIP().equals(""))
					{
		                NetAddress oriAddress = new NetAddress(ip);
		                InetAddress serverAddr = InetAddress.getByName(oriAddress.getIP());
						NetAddress address = new NetAddress(serverAddr.getHostAddress(), oriAddress.getPort());
			            config.setServerID(ip);
						config.setServerIP(address.getIP());
						config.setPort(address.getPort() > 0 ? address.getPort() : Config.getDefaultPort());						
					}
					
				}
				catch(Exception e) {}
				config.setClientName(mobilename);

				result = client.testConnect(ip, account, password, config);
				// Authorization is tried only when testConnect returns a non-negative value; the
				// last call's result is what onComplete checks.
				if(result >= 0)
				{
					result = client.getAuthorization(account, password, config);
				}
			} 
			
			@Override
			public void onComplete()
			{
				ErrorEvent event = new ErrorEvent(result);
				
				if(!event.isOk())
	        	{
					showErrorMessage(event);
	        	}
	        	else
	        	{
	        		// The password enters the config only after a successful test, just before the
	        		// service is started with it.
	        		config.setPassword(password);
	        		startCloudServiceWithConfig(config);	        		
	        	}
			}			
		};
		
        ProgressDialog myDialog = new ProgressDialog(this);
        myDialog.setMessage(getResources().getString(R.string.processing));
        // Touching outside does not dismiss the dialog; a cancel, such as the back key, ends the
        // worker through endThread.
        myDialog.setCanceledOnTouchOutside(false);
        work.setProgressDialog(myDialog);
        work.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				work.endThread();
	        }
        });    
            
        work.startWork();
	}

	private void showErrorMessage(ErrorEvent event)
	{
		if(!event.isOk())
		{
			String msgID = "";

			ErrorCode code = event.getEventCode();
			code.name();
			// Password and user errors share one message, as do protocol and version errors; any
			// code not listed falls through to the network error text.
			if(ErrorCode.ERR_PASSWORD == code || ErrorCode.ERR_USER == code)
				msgID = getString(R.string.test_username_failed);
			else if(ErrorCode.ERR_PROTO == code || ErrorCode.ERR_VERSION == code)
				msgID = getString(R.string.err_proto);
			else if(ErrorCode.ERR_AUTH == code)
				msgID = getString(R.string.err_auth);
			else if(ErrorCode.ERR_DSMDISABLE == code)
				msgID = getString(R.string.err_dsmdisable);
			else if(ErrorCode.ERR_QUOTA== code)
				msgID = getString(R.string.err_quotafull);
			else if(ErrorCode.ERR_DISKFULL == code)
				msgID = getString(R.string.err_diskfull);				
			else
				msgID = getString(R.string.err_network);
			
			new AlertDialog.Builder(this)
			.setTitle(R.string.cloud_station)
			.setMessage(msgID)
			.setPositiveButton(android.R.string.ok , null)
			.show();
		}
	}
	
	
	
	/**
	 * Relay path for a dotless identifier typed in the address field. failed shows an alert and
	 * returns 0. gotAddress stores the relay-supplied IP and port and re-enters startCloudService
	 * with the same identifier.
	 */
	private void testConnectionViaRelay(final String mobilename, final String ezid, final String account, final String password, final Config config)
	{      
		CloudRelayManager relayMan = new CloudRelayManager(this);
		final Activity activity = this;
		relayMan.setOnConnectionAction(new CloudRelayManager.OnConnectionAction() { 
            public int failed(Errno errno) {
            	int msgID = R.string.connection_failed;
            	if(Errno.RELAY_ERR_UNKNOWN == errno)
                	msgID = R.string.connection_failed;                
                
            	new AlertDialog.Builder(activity)
				.setTitle(R.string.login_title)
				.setMessage(msgID)
				.setPositiveButton(android.R.string.ok, null)
				.show();
            	return 0;
            }
            
            public void gotAddress(String ip, int port) {
            	config.setServerID(ezid);
        		config.setServerIP(ip);
        		config.setPort(port);
        		
        		startCloudService(mobilename, ezid, account, password, config);
            }
        });
		relayMan.getRealAddress(ezid, account, password, config, true);
	}
	
	

	private void startCloudServiceWithConfig(final Config config)
	{
		Config oldConfig = CloudService.getOriginConfig(getBaseContext());
		if(oldConfig == null)
			procStartService(config, false);
		else
		{
			// A merge is offered only when a stored config exists with the same DSID and user
			// name; any other case starts fresh with merge false.
			if(oldConfig.getDSID().equals(config.getDSID()) && oldConfig.getUserName().equals(config.getUserName()))
				promptMergeFolder(config);
			else
				procStartService(config, false);
		}		
	}
	

	private void procStartService(final Config config, final boolean merge)
	{
		String configPath = CloudService.getConfigPath(getBaseContext());
		
		String oldPath = Config.getDefaultFolder(getBaseContext());
		File oldDir = new File(oldPath);
		String dbPath = config.getDBLocation();
		File dbFile = new File(dbPath);
		
		final Intent intent = getIntent();

		// When not merging and the default folder has entries, it is renamed to a free path from
		// findUsableFilePath. The "file" extra then tells the caller the old files were moved.
		if(oldDir.exists() && oldDir.isDirectory())
		{
			String[] names = oldDir.list();
			
			if(!merge && names.length>0)
			{
				String newPath = Utils.findUsableFilePath(oldPath);
				oldDir.renameTo(new File(newPath));	
				
				intent.putExtra("file", true);
			}
		}
		// Without a merge, the old database directory is removed so the service starts with an
		// empty one.
		if(!merge && dbFile.isDirectory())
		{
			Utils.deleteFolderRecursively(dbFile);
		}

		
		
		// The config is written to configPath before the service is bound and started.
		config.create(configPath);
		
		CloudOperator.bindService(getBaseContext(), new ServiceConnection(){

			@Override
			public void onServiceConnected(ComponentName classname, IBinder obj)
			{
				try{
					
					// Marked bound first, so onDestroy unbinds even if start() throws.
					mBondService = true;
					CloudOperator.gCloudService.start();
					
					// The returned intent carries the "file" extra when the old folder was renamed
					// above.
					setResult(RESULT_OK, intent);			    	
					finish();
					
				} catch (RemoteException e) {
					// A RemoteException from start() is shown as an alert, and the activity stays
					// open with no result set.
					new AlertDialog.Builder(CloudStationConfigureActivity.this)
					.setTitle(R.string.cloud_station)
					.setMessage(e.getMessage())
					.setPositiveButton(android.R.string.ok , null)
					.show();
				}        		
				
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				
			}});
		
		
	}
	
	
	
	private void promptMergeFolder(final Config config)
	{
		// Yes keeps the existing folder and database (merge true); No moves the old folder aside
		// and deletes the database directory.
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
        .setTitle(R.string.cloud_station)
        .setMessage(R.string.confirm_mergefolder)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                
            	procStartService(config, true);
            }
        })
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	
            	procStartService(config, false);
            	
            }
        });
        alert.show();
	}
	
	


}
