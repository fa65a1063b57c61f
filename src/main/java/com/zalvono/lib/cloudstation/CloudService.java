/*
 * Runs a background Android service that drives a sync Client and reports its state to the rest of
 * the app. start() hands the client two callbacks: run(), which starts the client on a worker
 * thread, and procEvent(), which reads one integer event at a time from a stream and turns it into
 * a status broadcast, an error retry or a file-event bundle. Connectivity and media mount
 * receivers pause, resume, start or stop the client. A saved "start on mount" flag puts off
 * starting until storage, and Wi-Fi when Wi-Fi-only is set, are available. mConnectionStatus,
 * mServerStatus and mEventList are shared by the callbacks, the handler, the receivers and the
 * bound AIDL stub.
 */
package com.zalvono.lib.cloudstation;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;

import com.zalvono.DSfile.Common;
import com.zalvono.DSfile.app.AbstractBasicFragmentActivity;
import com.zalvono.DSfile.app.ReceiverManager;
import com.zalvono.lib.R;
import com.zalvono.lib.cloudstation.ServerStatus.ServerStatusCode;
import com.zalvono.lib.relay.Errno;
import com.zalvono.lib.task.AbstractThreadWork;
import com.zalvono.lib.util.NetAddress;
import com.zalvono.lib.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;

public class CloudService extends Service {
	public static final String CLOUDSERVICE_STATUS = "cloud_status";
	public static final String CLOUD_STATION = "cloud_station";
	/**
	 * Action sent by notifyStatusChange, carrying the ServerStatusCode name under
	 * CLOUDSERVICE_STATUS.
	 */
	public static final String NOTIFY_CLOUDSERVICE_STATUS_CHANGED = "com.zalvono.cloudservice.status_changed";
	/**
	 * Action sent once per file event, carrying that event's bundle.
	 */
	public static final String UPDATE_FILEEVENT = "com.zalvono.cloudservice.update_fileevent";
	/**
	 * Message codes for mDelayedHandler: STOP_CHECKING runs the idle shutdown check, and
	 * TEST_RECONNECITON classifies an error or retries the connection.
	 */
	private static final int STOP_CHECKING = 1;
	private static final int TEST_RECONNECITON = 2;
	/**
	 * Milliseconds after onStart before the idle shutdown check runs.
	 */
	private static final int IDLE_DELAY = 60000;
	private static final String SDCARD_STATUS = "sdcard_status";
	private static final String CONNECTION_STATUS = "connection_status";
	private static final int NOTIFICATION_ALERT_ID = 22137;
	private static final int NOTIFICATION_ONGOING_ID = 22138;
	/**
	 * Retry policy: the first five failed tests retry at once. After that the delay starts at
	 * mTestConnectionDelay, which is 1000 ms, and doubles while it is below this cap: 1000, 2000,
	 * 4000, 8000, 16000, 32000, and then it stays at 32000.
	 */
	private static final int MAX_DIRECTLY_TEST_RECONNECTION = 5;
	private static final int MAX_TEST_RECONNECTION_DELAY = 30000;
	private static final String BLACKLIST_FILENAME = "blacklist.conf";
	private static final String DEBUGGER_FILENAME = "syncfolder_c.debug";
	private static final String CONFIG_FILENAME = "config.conf";
	private static final String KEY_CLOUD_SERVICE_START_ONMOUNT = "cloud_service_start_on_mount";
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Stays -1 until onStart passes a real start id.
	 */
	private int mServiceStartId = -1;
	/**
	 * True between bind and unbind. While it is set, the idle check never stops the service.
	 */
	private boolean mServiceInUse = false;
	private Client mClient = null;
	private ArrayList<Bundle> mEventList = null;
	private ServerStatus mServerStatus = null;
	private ReceiverManager mReceiverManager = null;
	/**
	 * Both reset to their starting values after any successful connection test, so the backoff
	 * starts over.
	 */
	private int mTestConnectionCount = 0;
	private int mTestConnectionDelay = 1000;
	private ConnectionStatus mConnectionStatus = ConnectionStatus.STOP;
	/**
	 * Set when the client starts in Wi-Fi-only mode without Wi-Fi. The first valid server-status
	 * event then pauses the client and clears the flag.
	 */
	private boolean mCheckWifiAfterStart = false;
	
	/**
	 * Stores whether start is put off until storage is mounted. commit() writes at once, so
	 * receivers read the new value straight away.
	 */
	public static void setCloudServiceStartOnMount(Context context, boolean start)
	{
		SharedPreferences pref = context.getSharedPreferences(CLOUD_STATION, MODE_PRIVATE);
		pref.edit().putBoolean(KEY_CLOUD_SERVICE_START_ONMOUNT, start).commit();
	}
	
	/**
	 * Defaults to false when the flag has never been stored.
	 */
	public static boolean getCloudServiceStartOnMount(Context context)
	{		
		SharedPreferences pref = context.getSharedPreferences(CLOUD_STATION, MODE_PRIVATE);
		boolean result = pref.getBoolean(KEY_CLOUD_SERVICE_START_ONMOUNT, false);
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		// Not reference-counted, so the single release in onDestroy frees the lock no matter how
		// often it was acquired.
		mWakeLock.setReferenceCounted(false);
		
		mClient = new Client();
		mReceiverManager = new ReceiverManager(this);
		
		// Connectivity events are only watched if Wi-Fi-only was saved when the service was
		// created. This choice is made once per creation.
		if(Config.getSavedWifiOnly(CloudService.this)) {
			mReceiverManager.register(CONNECTION_STATUS,
					mConnectionStatusListener,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		
		IntentFilter sdcardfilter = new IntentFilter();
		sdcardfilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		sdcardfilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Mount and unmount broadcasts carry file: URIs. Without this scheme the filter would
		// match neither action.
		sdcardfilter.addDataScheme("file");
		mReceiverManager.register(SDCARD_STATUS,
				mSDCardStatusListener, sdcardfilter);
		
		// Restores the last saved running state. If storage is present, the service starts now.
		// Otherwise it is marked stopped and the start is put off until a matching mount.
		if (Common.getCloudServiceStatus(getBaseContext()))
		{
			if (Utilities.hasSDCard())
			{
				setCloudServiceStartOnMount(getBaseContext(), false);
				start();
			}
			else
			{
				// Drops any ongoing foreground notification, because nothing will run until
				// storage returns.
				stopForeground(true);
				Common.setCloudServiceStatus(getBaseContext(), false);
				setCloudServiceStartOnMount(getBaseContext(), true);
			}
		}
	}
	
	@Override
	public void onDestroy() {		
		mReceiverManager.unregister(CONNECTION_STATUS);
		mReceiverManager.unregister(SDCARD_STATUS);

		if (mClient != null && mClient.isRunning())
			stop();
		
		if (mWakeLock != null) {
			mWakeLock.release();
		}
		super.onDestroy();
	}
	
	private boolean isWifiConnected()
	{
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Checks only the Wi-Fi network's state. Other connected networks count as no Wi-Fi.
		NetworkInfo.State wifiState = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (NetworkInfo.State.CONNECTED == wifiState)
			return true;
		else
			return false;
	}
	
	/**
	 * Has two modes. While a start is put off, it starts the service once storage is present and
	 * Wi-Fi is connected. Otherwise it acts only while the client is running in Wi-Fi-only mode
	 * and the event is about Wi-Fi: connected sets RUNNING and resumes, and any other state sets
	 * NO_WIFI and pauses.
	 */
	private final BroadcastReceiver mConnectionStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				
				// The resume is run after the branch, so only the Wi-Fi-connected case triggers
				// it.
				boolean needResume = false;
				if (getCloudServiceStartOnMount(getBaseContext()))
				{
					if (Utilities.hasSDCard() && isWifiConnected())
					{
						setCloudServiceStartOnMount(getBaseContext(), false);
						start();
					}
				}
				else
				{
					if (mClient.isRunning()
							&& Config.getSavedWifiOnly(CloudService.this)
							&& ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
						if (NetworkInfo.State.CONNECTED == networkInfo.getState()) {
							mConnectionStatus = ConnectionStatus.RUNNING;
							needResume = true;	
						} else {
							mConnectionStatus = ConnectionStatus.NO_WIFI;
							pause();
						}
					}
				}
				
				if (needResume)
				{
					resume();
				}
			} 
			
		}
	};

	/**
	 * Reacts only to a volume whose path is a prefix of the default cloud path. For example,
	 * mounting /mnt/sdcard matches the path /mnt/sdcard/Sync. On mount, a start that was put off
	 * begins if Wi-Fi-only is off, or if storage is present and Wi-Fi is connected. On unmount of
	 * that volume, the service is stopped and marked to start again on the next mount.
	 */
	private final BroadcastReceiver mSDCardStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				if (getCloudServiceStartOnMount(getBaseContext()) &&
						((Utilities.hasSDCard() && Config.getSavedWifiOnly(CloudService.this) && isWifiConnected()) ||
						(!Config.getSavedWifiOnly(CloudService.this)))) {
					Uri uri = Uri.parse(intent.getDataString());
					File file = new File(uri.getPath());
					if (Common.getCloudDefalutPath().startsWith(
							file.getAbsolutePath())) {
						setCloudServiceStartOnMount(getBaseContext(), false);
						start();
					}
				}
			} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				if (Common.hasCloudService(getBaseContext())) {
					Uri uri = Uri.parse(intent.getDataString());
					File file = new File(uri.getPath());
					if (Common.getCloudDefalutPath().startsWith(
							file.getAbsolutePath())) {
						setCloudServiceStartOnMount(getBaseContext(), true);
						stop();
					}
				}
			}
		}
	};

	private final Handler mDelayedHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (STOP_CHECKING == msg.what) {
				// Stops only when the client is not running and no component is bound. stopSelf
				// with the last start id is ignored if a newer start arrived.
				if (!isRunning() && !mServiceInUse) {
					stopSelf(mServiceStartId);
				}
			} else if (TEST_RECONNECITON == msg.what) {
				// Keeps the status from before classification. If classifying the error changes
				// it, an alert is posted. If not, another connection test is scheduled.
				ConnectionStatus oriStatus = mConnectionStatus;
				if (msg.obj instanceof ErrorEvent) {
					ErrorEvent errorEvent = (ErrorEvent) msg.obj;
					if (ErrorEvent.ErrorCode.ERR_QUOTA == errorEvent
							.getEventCode()) {
						mConnectionStatus = ConnectionStatus.QUOTAFULL;
					} else if (ErrorEvent.ErrorCode.ERR_DISKFULL == errorEvent
							.getEventCode()) {
						mConnectionStatus = ConnectionStatus.DISKFULL;
					} else if (ErrorEvent.ErrorCode.ERR_AUTH == errorEvent
							.getEventCode()) {
						
						// For an auth error, resolves the saved server host to an IP and tests the
						// connection against it. If resolution fails, the exception is swallowed
						// and config keeps the values it was built with. A port of 0 or less falls
						// back to Config.getDefaultPort().
						Config config = new Config(getBaseContext());
						Config oldConfig = getOriginConfig(getBaseContext());
						try
						{
							NetAddress oriAddr = new NetAddress(oldConfig.getServerID());
							InetAddress serverAddr = InetAddress.getByName(oriAddr.getIP());
							NetAddress tempAddr = new NetAddress(serverAddr.getHostAddress(), oriAddr.getPort());
							
							config.setServerID(oldConfig.getServerID());
							config.setServerIP(tempAddr.getIP());
							config.setPort(tempAddr.getPort() > 0 ? tempAddr.getPort() : Config.getDefaultPort());							
						}
						catch(Exception zz)
						{							
						}
						
						if (mClient.testConnect(oldConfig.getServerID(),
								oldConfig.getUserName(),
								oldConfig.getPassword(),
								config) >= 0) {
							// ERROR_AUTH is set only when the test reaches the server with the
							// same DSID. Any other result leaves the status unchanged, so the
							// retry path below runs.
							if (oldConfig.getDSID().equals(config.getDSID())) {
								mConnectionStatus = ConnectionStatus.ERROR_AUTH;
							}
						}
					} else if (ErrorEvent.ErrorCode.ERR_DSMDISABLE == errorEvent
							.getEventCode()) {
						mConnectionStatus = ConnectionStatus.ERROR_DSMDISABLE;
					}

				}

				if (oriStatus == mConnectionStatus) {					
					Config oldConfig = getOriginConfig(getBaseContext());
					
					// a server ID without a dot is a relay ID rather than a host name or IP
					if (oldConfig.getServerID().length() > 0 && oldConfig.getServerID().indexOf('.') < 0){
						testConnectionViaRelay();
					} else {
						testConnectionDirectly();
					}
				} else {
					// The alert always uses the same ID, so a new error notice replaces the one
					// before it. FLAG_ONLY_ALERT_ONCE keeps those replacements from sounding
					// again.
					NotificationManager mng = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

					String text1 = getString(R.string.cloud_station_service);
					String text2 = getString(R.string.connection_failed);

					if (ConnectionStatus.QUOTAFULL == mConnectionStatus) {
						text2 = getString(R.string.error_quotafull);
					} else if (ConnectionStatus.DISKFULL == mConnectionStatus) {
						text2 = getString(R.string.error_diskfull);
					} else if (ConnectionStatus.ERROR_AUTH == mConnectionStatus) {
						text2 = getString(R.string.error_auth_short);
					} else if (ConnectionStatus.ERROR_DSMDISABLE == mConnectionStatus) {
						text2 = getString(R.string.err_dsmdisable);
					}

					// Tapping the alert opens the app's splash activity.
					Intent i = new Intent("com.zalvono.dsfile.SPLASH");

					Notification n = new Notification(
							R.drawable.ico_cloud_station, text1, 0L);
					n.setLatestEventInfo(getApplicationContext(), text1, text2,
							PendingIntent.getActivity(CloudService.this, 0, i,
									0));
					n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
					mng.notify(NOTIFICATION_ALERT_ID, n);
				}
			}
		}
	};

	/**
	 * Forwards each binder call to the service method of the same name. Status values cross the
	 * binder as enum names.
	 */
	private final ICloudService.Stub mBinder = new ICloudService.Stub() {
		@Override
		public void start() {
			CloudService.this.start();
		}

		@Override
		public void stop() {
			CloudService.this.stop();
		}

		@Override
		public void pause() {
			CloudService.this.pause();

		}

		@Override
		public void resume() {
			CloudService.this.resume();

		}

		@Override
		public boolean isRunning() {
			return CloudService.this.isRunning();
		}

		@Override
		public Bundle[] getEventList() {
			return CloudService.this.getEventList();
		}

		@Override
		public String getServerStatus() {
			ServerStatus serverStatus = CloudService.this.getServerStatus();
			// Reports STOP before any status has been recorded.
			return null != serverStatus ? serverStatus.getEventCode().name()
					: ServerStatus.ServerStatusCode.STOP.name();
		}

		@Override
		public String getConnectionStatus() {
			return CloudService.this.getConnectionStatus();
		}

		@Override
		public void setConnectionStatus(String connectionStatus) {
			CloudService.this.setConnectionStatus(connectionStatus);
		}

		@Override
		public boolean clearEvent(int id) throws RemoteException {
			return CloudService.this.clearEvent(id);
		}

	};

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding cancels any pending idle shutdown, so a bound service is not stopped under its
		// client.
		mDelayedHandler.removeMessages(STOP_CHECKING);

		mServiceInUse = true;

		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		mDelayedHandler.removeMessages(STOP_CHECKING);
		mServiceInUse = true;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Removes the pending check before posting a new one, so only one idle check is pending,
		// at 60 s after the latest start.
		mServiceStartId = startId;
		mDelayedHandler.removeMessages(STOP_CHECKING);

		mDelayedHandler.sendEmptyMessageDelayed(STOP_CHECKING, IDLE_DELAY);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Stops the service on unbind only if the client has stopped. Returning true makes the
		// system call onRebind on the next bind.
		if (mServiceInUse && mClient != null && mClient.isStop()) {
			mServiceInUse = false;
			stopSelf(mServiceStartId);
		}
		return true;
	}

	public static void clearNotification(Activity activity) {
		NotificationManager notiMgr = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels only the error alert. The ongoing syncing notification is left alone.
		notiMgr.cancel(NOTIFICATION_ALERT_ID);
	}

	/**
	 * A test counts as success only if testConnect returns a non-negative value and the server's
	 * DSID matches the saved one. Success resets the backoff, sets RUNNING and resumes. Anything
	 * else sets RECONNECT and schedules another test.
	 */
	private void testConnectionDirectly() {
		if (null != mClient)
		{
			Config config = new Config(getBaseContext());
			Config oldConfig = getOriginConfig(getBaseContext());
			try {
				NetAddress oriAddr = new NetAddress(oldConfig.getServerID());
				InetAddress serverAddr = InetAddress.getByName(oriAddr.getIP());
				NetAddress tempAddr = new NetAddress(
						serverAddr.getHostAddress(), oriAddr.getPort());
				
				config.setServerID(oldConfig.getServerID());
				config.setServerIP(tempAddr.getIP());
				config.setPort(tempAddr.getPort() > 0 ? tempAddr.getPort() : Config.getDefaultPort());											

			} catch (Exception e) {

			}
			
			if (mClient
					.testConnect(oldConfig.getServerID(),
							oldConfig.getUserName(),
							oldConfig.getPassword(), config) >= 0) {
				if (oldConfig.getDSID().equals(config.getDSID())) {
					mTestConnectionCount = 0;
					mTestConnectionDelay = 1000;
					mConnectionStatus = ConnectionStatus.RUNNING;
					resume();
				} else {
					mConnectionStatus = ConnectionStatus.RECONNECT;
					// Retries immediately for the first five failures, then waits
					// mTestConnectionDelay and doubles it while it is under the cap.
					if (mTestConnectionCount < MAX_DIRECTLY_TEST_RECONNECTION) {
						mTestConnectionCount++;
						mDelayedHandler.sendEmptyMessage(TEST_RECONNECITON);
					} else {
						mDelayedHandler.sendEmptyMessageDelayed(
								TEST_RECONNECITON, mTestConnectionDelay);
						if (mTestConnectionDelay < MAX_TEST_RECONNECTION_DELAY)
							mTestConnectionDelay *= 2;
					}
				}
			} else {
				mConnectionStatus = ConnectionStatus.RECONNECT;
				if (mTestConnectionCount < MAX_DIRECTLY_TEST_RECONNECTION) {
					mTestConnectionCount++;
					mDelayedHandler.sendEmptyMessage(TEST_RECONNECITON);
				} else {
					mDelayedHandler.sendEmptyMessageDelayed(TEST_RECONNECITON,
							mTestConnectionDelay);
					if (mTestConnectionDelay < MAX_TEST_RECONNECTION_DELAY)
						mTestConnectionDelay *= 2;
				}
			}
		}
		else
		{
			// With no client, retries only after the full 30 s cap.
			mDelayedHandler.sendEmptyMessageDelayed(TEST_RECONNECITON,
					MAX_TEST_RECONNECTION_DELAY);			
		}
	}

	/**
	 * Asks CloudRelayManager for the real address behind a relay ID. The two callbacks finish the
	 * test: gotAddress counts as a success, and failed uses the same backoff as a direct test.
	 */
	private void testConnectionViaRelay() {		
		final Config config = new Config(getBaseContext());
		final Config oldConfig = getOriginConfig(getBaseContext());
		
		CloudRelayManager relayMan = new CloudRelayManager(this);
		relayMan.setOnConnectionAction(new CloudRelayManager.OnConnectionAction() {			
			public void gotAddress(String address, int port){
				mTestConnectionCount = 0;
				mTestConnectionDelay = 1000;						

				config.setServerID(oldConfig.getServerID());
				config.setServerIP(address);
				config.setPort(port);
				
				// Rewrites the config file and reloads the client only when the relay reports a
				// different address or port than the saved one.
				if (!address.equals(oldConfig.getServerIP()) || port != oldConfig.getPort()) {
					oldConfig.setServerIP(address);
					oldConfig.setPort(port);
					
					String configPath = getConfigPath(getBaseContext());
					oldConfig.create(configPath);
					mClient.reload();
				}

				mConnectionStatus = ConnectionStatus.RUNNING;
				resume();
			}
			
			public int failed(Errno errno){
				mConnectionStatus = ConnectionStatus.RECONNECT;
				if (mTestConnectionCount < MAX_DIRECTLY_TEST_RECONNECTION) {
					mTestConnectionCount++;
					mDelayedHandler.sendEmptyMessage(TEST_RECONNECITON);
				} else {
					mDelayedHandler.sendEmptyMessageDelayed(TEST_RECONNECITON,
							mTestConnectionDelay);
					if (mTestConnectionDelay < MAX_TEST_RECONNECTION_DELAY)
						mTestConnectionDelay *= 2;
				}
				
				return 0;
			}
		});
		
		relayMan.getRealAddress(oldConfig.getServerID(), oldConfig.getUserName(), oldConfig.getPassword(), config, false);
	}
	
	public Bundle[] getEventList() {
		// Returns a snapshot array, or null if no event has been recorded since the service was
		// created.
		return (mEventList != null ? mEventList.toArray(new Bundle[0]) : null);
	}

	public void start() {
		// Sets the persisted status flag before starting, so onCreate restarts the service if it
		// is recreated.
		Common.setCloudServiceStatus(getBaseContext(), true);
		final CloudService service = this;
		mClient.startFileEventServer(new Client.CallbackFunction() {
			@Override
			public void run() {
				// Prepares a Looper on the callback's thread before the worker is started from it.
				Looper.prepare();
				AbstractThreadWork cloudThread = new AbstractThreadWork() {
					@Override
					public void onWorking() {
						String fileName = getConfigPath(getBaseContext());
						
						String blacklistConf = getBlacklistPath(getBaseContext());
						String debugConf = getDebuggerPath(getBaseContext());
						
						BlackList blacklist = new BlackList(service);
						// The blacklist file is written on every start. The debug file is only
						// created if it is missing.
						blacklist.create(blacklistConf);
						
						File fDebug = new File(debugConf);
						if (!fDebug.exists())
						{
							Debugger debugger = new Debugger();
							debugger.create(debugConf);
						}
						
						File f = new File(fileName);
						// Without a readable config file, the client never starts and the status
						// falls straight through to STOP below. When the file is present,
						// mClient.start runs first. The lines after it treat its return as the end
						// of the client's run.
						if (f.isFile() && f.canRead()) {
							notifyStatusChange(new ServerStatus(
									ServerStatusCode.STARTED));
							mConnectionStatus = ConnectionStatus.RUNNING;
							Date rightNow = new Date();
							Common.gCloudLastModifiedTime = rightNow.getTime();
							
							if (Config.getSavedWifiOnly(CloudService.this) && !isWifiConnected())
								mCheckWifiAfterStart = true;
							
							mClient.start(fileName);
						}
						notifyStatusChange(new ServerStatus(
								ServerStatusCode.STOP));
						mConnectionStatus = ConnectionStatus.STOP;
						Common.setCloudServiceStatus(getBaseContext(),
								false);
					}
				};
				cloudThread.startWork();
			}

			@Override
			public void procEvent(InputStream input) {
				try {
					int eventCode = Client.getInt(input);
					if (ServerStatus.isValidEvent(eventCode)) {
						ServerStatus event = new ServerStatus(eventCode);
						notifyStatusChange(event);
						
						// Runs the Wi-Fi check once, on the first status event after a start
						// without Wi-Fi.
						if (mCheckWifiAfterStart){
							if (!isWifiConnected())
							{
								mConnectionStatus = ConnectionStatus.NO_WIFI;
								pause();
							}
							
							mCheckWifiAfterStart = false;
						}
						
					} else if ((eventCode < 0)
							&& ErrorEvent.isValidEvent(eventCode)) {
						ErrorEvent event = new ErrorEvent(eventCode);

						pause();
						Message errMsg = mDelayedHandler
								.obtainMessage(TEST_RECONNECITON);
						errMsg.obj = event;
						mDelayedHandler.sendMessage(errMsg);
						
					} else if (FileEvent.isValidEvent(eventCode)) {
						FileEvent event = new FileEvent(eventCode, input);
						if (null == mEventList) {
							mEventList = new ArrayList<Bundle>();
						}

						String fileName = event.getFileName();
						if (fileName.startsWith("/")) {
							fileName.substring(1);
						}

						// Each file event is stored and broadcast as a bundle with the keys
						// event_code and event_filepath.
						Bundle bundle = new Bundle();
						bundle.putString("event_code", event.getEventCode()
								.name());
						bundle.putString("event_filepath", event.getFileName());
						mEventList.add(bundle);
						notifyChange(UPDATE_FILEEVENT, bundle);
					} else {
						try {
							Thread.sleep(3 * 1000);
						} catch (InterruptedException e) {
						}
					}
				} catch (IOException e) {
				}
			}
		});
	}

	public ServerStatus getServerStatus() {
		return mServerStatus;
	}

	private void notifySyncingStatus(ServerStatus status) {
		// SYNCING puts the service in the foreground with an ongoing notification. With 3 recorded
		// events, [__COUNTER__] becomes "3". Every other status removes the foreground state and
		// its notification.
		if (ServerStatusCode.SYNCING == status.getEventCode()) {
			String contentTitle = getString(R.string.status_syncing);
			String contentText = null;
			if ((mEventList != null) && (mEventList.size() > 0)) {
				contentText = getString(R.string.status_files_update).replace(
						"[__COUNTER__]", String.valueOf(mEventList.size()));
			}
			Notification n = new Notification(R.drawable.ico_cloud_station,
					contentTitle, 0L);
			Intent i = new Intent("com.zalvono.dsfile.BackgroundTask");
			Bundle bundle = new Bundle();
			bundle.putString("browse_mode",
					AbstractBasicFragmentActivity.BrowseMode.BROWSE.name());
			i.putExtras(bundle);
			n.setLatestEventInfo(getApplicationContext(), contentTitle,
					contentText, PendingIntent.getActivity(this, 0, i, 0));
			n.flags |= Notification.FLAG_ONGOING_EVENT;
			startForeground(NOTIFICATION_ONGOING_ID, n);
		} else {
			stopForeground(true);
		}
	}

	/**
	 * Records the status before broadcasting it, so getServerStatus already returns it to
	 * listeners. It also stamps the last-modified time and updates the foreground notification.
	 */
	private void notifyStatusChange(ServerStatus status) {
		Intent i = new Intent(NOTIFY_CLOUDSERVICE_STATUS_CHANGED);
		Bundle bundle = new Bundle();
		bundle.putString(CLOUDSERVICE_STATUS, status.getEventCode().name());
		
		i.putExtras(bundle);
		mServerStatus = status;
		sendBroadcast(i);
		
		Date rightNow = new Date();
		Common.gCloudLastModifiedTime = rightNow.getTime();	
		
		notifySyncingStatus(status);
	}

	private void notifyChange(String name, Bundle bundle) {
		Intent i = new Intent(name);
		if (null != bundle) {
			i.putExtras(bundle);
		}

		sendBroadcast(i);

		Date rightNow = new Date();
		Common.gCloudLastModifiedTime = rightNow.getTime();
		
		// The first file event after STARTED promotes the status to SYNCING. mServerStatus must
		// already be set, which notifyStatusChange(STARTED) does before the client starts.
		if (ServerStatusCode.STARTED == mServerStatus.getEventCode())
			mServerStatus.setStatus(ServerStatusCode.SYNCING);

		notifySyncingStatus(mServerStatus);
	}

	public void stop() {
		if (mClient != null) {
			// Clears the event list, then removes pending reconnection tests so a queued test
			// can't resume the client after the stop.
			mEventList = new ArrayList<Bundle>();
			mClient.stopFileEventServer();
			mClient.stop();
			mDelayedHandler.removeMessages(TEST_RECONNECITON);
			Common.setCloudServiceStatus(getBaseContext(), false);
			notifyStatusChange(new ServerStatus(ServerStatusCode.STOP));
			mConnectionStatus = ConnectionStatus.STOP;
		}
	}

	/**
	 * pause tells the client first and then broadcasts PAUSE. resume broadcasts STARTED first,
	 * which drops the syncing notification, and then resumes the client.
	 */
	public void pause() {
		if (mClient != null) {
			mClient.pause();
			notifyStatusChange(new ServerStatus(ServerStatusCode.PAUSE));
		}
	}

	public void resume() {
		if (mClient != null) {
			notifyStatusChange(new ServerStatus(ServerStatusCode.STARTED));
			mClient.resume();
		}
	}

	public boolean isRunning() {
		return mClient != null ? mClient.isRunning() : false;
	}

	/**
	 * Overwrites the config file with newConfig and returns what the file held before.
	 */
	public Config setConfig(Context context, Config newConfig) {
		String path = getConfigPath(context);
		Config oldConfig = Config.createFromFile(context, path);
		newConfig.create(path);
		return oldConfig;
	}

	public static boolean createConfig(Context context) {
		Config config = new Config(context);
		String path = getConfigPath(context);
		return config.create(path);
	}

	/**
	 * Reads the config file fresh on each call, so changes written by setConfig or by the relay
	 * are seen.
	 */
	public static Config getOriginConfig(Context context) {
		String path = getConfigPath(context);
		return Config.createFromFile(context, path);
	}
	
	public static String getBlacklistPath(Context context) {
		String cacheDir = context.getFilesDir().getAbsolutePath();
		return cacheDir + "/" + BLACKLIST_FILENAME;
	}
	
	public static String getDebuggerPath(Context context) {
		String cacheDir = context.getFilesDir().getAbsolutePath();
		return cacheDir + "/" + DEBUGGER_FILENAME;
	}

	/**
	 * All three files live in the app's private files directory.
	 */
	public static String getConfigPath(Context context) {
		String cacheDir = context.getFilesDir().getAbsolutePath();
		return cacheDir + "/" + CONFIG_FILENAME;
	}

	public enum ConnectionStatus {
		STOP, RUNNING, NO_WIFI, RECONNECT, ERROR_AUTH, ERROR_DSMDISABLE, DISKFULL, QUOTAFULL
	}

	public String getConnectionStatus() {
		return mConnectionStatus.name();
	}

	public void setConnectionStatus(String connectionStatus) {
		ConnectionStatus oriStatus = mConnectionStatus;
		try {
			// An unknown name makes valueOf throw IllegalArgumentException, and null makes it
			// throw NullPointerException. Both are caught, so the status stays unchanged.
			mConnectionStatus = ConnectionStatus.valueOf(connectionStatus);
		} catch (Exception e) {
			mConnectionStatus = oriStatus;
		}
	}

	public boolean clearEvent(int id) {
		boolean result = false;
		// A negative id clears every event. Otherwise only an index inside the list is removed.
		// For example, with 2 events, id 2 returns false.
		if (id < 0) {
			mEventList = new ArrayList<Bundle>();
			result = true;
		} else if ((null != mEventList) && (id < mEventList.size())) {
			if (null != mEventList.remove(id)) {
				result = true;
			}
		}

		return result;
	}
}
