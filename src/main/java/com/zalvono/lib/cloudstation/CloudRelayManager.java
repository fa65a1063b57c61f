/*
 * Finds a reachable address and port for a server ID by asking relay servers and then probing
 * candidates, and reports one result through OnConnectionAction. getRealAddress stores the request
 * in fields and starts getServerInfo, which queries two relays in parallel. The first successful
 * reply leads to doQueryDSInternal, which probes LAN interfaces, then to doQueryDSExternal, which
 * probes the external IP and then relay info, and finally to requestTunnel. When no relay answers,
 * a NetBIOS name lookup is tried. Each stage does its network work on an AbstractThreadWork and
 * moves on in onComplete, and every path ends in succeed or failed.
 */
package com.zalvono.lib.cloudstation;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.telephony.TelephonyManager;

import com.zalvono.DSfile.R;
import com.zalvono.lib.net.ConnectionClient;
import com.zalvono.lib.relay.CommandName;
import com.zalvono.lib.relay.Errno;

import com.zalvono.lib.relay.ServerInfo;
import com.zalvono.lib.task.AbstractThreadWork;
import com.zalvono.lib.util.NetAddress;

import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jcifs.netbios.NbtAddress;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CloudRelayManager {
	public enum ServiceID {
		WEBDAV_HTTP,
		WEBDAVS_HTTPS,
		CLOUDSTATION;
		
		/**
		 * Gives the lower-cased constant name, e.g. CLOUDSTATION becomes "cloudstation", which is
		 * sent as the id field of relay requests.
		 */
		public String getString() {
			return name().toLowerCase();
		}
	}
	public enum RelayServer {
		TWC("https://twc.relay.example/Serv.php"),
		USC("https://usc.relay.example/Serv.php"),
		UKC("https://ukc.relay.example/Serv.php");
		
		private String mIP = "";
		private RelayServer(String ip) {
			mIP = ip;
		}
		public String getIP() {
			return mIP;
		}
	}
	
	/**
	 * Used by doQueryDSExternal when the relay reports port 0 for the service.
	 */
	private static final int CLOUD_STATION_PORT = 6690;
	
	/**
	 * Applied only to the connection timeout of the tunnel request.
	 */
	private static final int RELAY_TIMEOUT = 60*1000; // 60 sec
	
	private static final String VERSION = "version";
	private static final String COMMAND = "command";
	private static final String SERVERID = "serverID";
	private static final String ID = "id";
	private static final String LOCATION = "location";
	private static final String PLATFORM = "platform";
	private static final String SERVICEID = "id";
	
	private OnConnectionAction mOnConnectionAction = null;
	private RelayServer mRelayServer = null;
	private ServerInfo mServerInfo = null;
	private ProgressDialog mDialog = null;
	/**
	 * Set by the first call to succeed or failed and never cleared, so each manager delivers at
	 * most one result. Later calls only dismiss the dialog.
	 */
	private boolean blReportMessage = false;
	private boolean blShowProgress = false;
	private Context mContext = null;
	private String mLocation = "";
	private final String mPlatform = "Android " + Build.VERSION.RELEASE;
	private String mServerID = "";
	private ServiceID mServiceID = null;
	private Config mConfig = null;
	private Client client = null;
	private String mAccount = "";
	private String mPassword = "";

	public CloudRelayManager(Context context) {
		mContext = context;

        final TelephonyManager tm    = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The network country code, sent as the location field in tunnel requests.
        mLocation = tm.getNetworkCountryIso();
        
        client = new Client();
  		
        // Only adds network detection to the current thread's policy. NoClassDefFoundError is
        // caught so construction still completes where StrictMode is not available.
        try {
        	StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
            .detectNetwork()
            .build());
        }
        catch (NoClassDefFoundError e) {
        }
	}
	
	public void setOnConnectionAction(OnConnectionAction onAction) {
		mOnConnectionAction = onAction;
	}
	
	/**
	 * Stores account, password, config and service in fields that the later stages read. A
	 * non-cancelable progress dialog is shown first and is dismissed by succeed or failed.
	 */
	public void getRealAddress(final String serverID, 
			                   final String account,
			                   final String password,
			                   final Config config,
							   final boolean showProgress) {
		mServerID = serverID;
		mServiceID = ServiceID.CLOUDSTATION;
		mConfig = config;
		mAccount = account;
		mPassword = password;
		blShowProgress = showProgress;
		if (blShowProgress) {
			mDialog = new ProgressDialog(mContext);
			mDialog.setMessage(mContext.getResources().getString(R.string.connecting));
			mDialog.setCancelable(false);
			mDialog.show();
		}
		// Cleared so that getServerInfo can tell, after all relay threads finish, whether any
		// relay answered successfully.
		mRelayServer = null;
		getServerInfo(serverID, mServiceID);
	}
	
	private void getServerInfo(final String serverID, final ServiceID serviceID) {
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		final Counter threadCounter = new Counter();
		
		SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(
        		new Scheme("https", factory, 443));
        
        // Only these two relays are queried. Each gets its own thread and HTTP client, and all
        // clients go into one shared list so that the first winner can release them all.
        RelayServer[] relays = { RelayServer.USC,
                                 RelayServer.UKC};
        
        final List<ConnectionClient> clientList = Collections.synchronizedList(new LinkedList<ConnectionClient>());
        for(final RelayServer server:relays) {
        	AbstractThreadWork work = new AbstractThreadWork() {
				ServerInfo serverInfo = null;
				ConnectionClient httpClient = ConnectionClient.getClient(schemeRegistry);
				boolean blSuccess = false;
				@Override
				public void onWorking() {
					// Added from each worker thread, which is why the list is synchronized.
					clientList.add(httpClient);
					HttpPost rightNode = new HttpPost(server.getIP());
					try {
						org.json.JSONObject params = new org.json.JSONObject();
						// The body is a JSON object with version 1, the get-server-info command,
						// the server ID and the service id. The trimmed reply is parsed into a
						// ServerInfo. Any exception, whether HTTP or JSON, leaves blSuccess false.
						params.put("version", 1);
						params.put("command", CommandName.GET_SERVER_INFO.getString());
						params.put("serverID", serverID);
						params.put("id", serviceID.getString());
						
						rightNode.setEntity(new StringEntity(params.toString()));
						HttpResponse httpResponse = httpClient.execute(rightNode);
						HttpEntity httpEntity = httpResponse.getEntity();
						String strRet = EntityUtils.toString(httpEntity);
						strRet = strRet.trim();
						org.json.JSONObject jObject = new JSONObject(strRet);
						serverInfo = new ServerInfo(serverID);
						serverInfo.parseJson(jObject);
						blSuccess = true;
					} catch (Exception ex) {
						
					}					
				}

				@Override
				public void onComplete() {
					// Decremented before the checks below, so the thread that brings the count to
					// zero runs the final fallback block.
					threadCounter.leave();
					// Only a relay whose reply carries a success errno is used, and only the first
					// one, because the non-null mServerInfo makes later replies skip this block.
					if (blSuccess && 
						(serverInfo != null) &&
						serverInfo.getErrno() == Errno.RELAY_ERR_SUCCESS &&
						mServerInfo == null) {
							mRelayServer = server;
							mServerInfo = serverInfo;
							synchronized (clientList) {
								for(ConnectionClient client:clientList) {
									client.release();
								}
							}
							doQueryDSInternal(mServerInfo);
					}
					// Runs once the count reaches zero. If a relay already succeeded, mRelayServer
					// and mServerInfo are both set and neither fallback below runs.
					if (threadCounter.empty()) {
						if (mServerInfo == null) {
							synchronized (clientList) {
								for(ConnectionClient client:clientList) {
									client.release();
								}
							}
						}
						if (mRelayServer == null) {
							// No relay server answered; fall back to a NetBIOS name lookup
							NetAddress oriAddress = new NetAddress(serverID);
							boolean blSuccess = false;
							String address = null;
							
							try {
								// Splits the server ID into host and optional port and resolves
								// the host as a NetBIOS name. A port of 0 or less in the ID means
								// Config's default port is used.
								InetAddress serverAddr = NbtAddress.getByName(oriAddress.getIP()).getInetAddress();
								address = serverAddr.getHostAddress();
								blSuccess = true;
							} catch (Exception e) {
								
							}
							
							if (blSuccess && address != null) {
								succeed(address, oriAddress.getPort() > 0 ? oriAddress.getPort() : Config.getDefaultPort());
							}
							else {
								failed(Errno.RELAY_ERR_NOT_FOUND);
							}
						} else if (mServerInfo == null) {
							failed(Errno.RELAY_ERR_UNKNOWN);
						}
					}
				}
        		
        	};
        	// Each started thread adds one here, and its onComplete removes one.
        	threadCounter.enter();
        	work.startWork();
        }
	}
	
	private void doQueryDSInternal(final ServerInfo serverInfo) {
		ServerInfo.Server server = serverInfo.getServer();
		ServerInfo.Service service = serverInfo.getService();
		if (server != null && service != null) {
			final List<ServerInfo.Interface> list = server.getInterface();
			// With no interface list or a service port of 0 there is nothing to probe locally, so
			// this fails outright without trying the external address.
			if (list == null || service.getPort() == 0) {
				failed(Errno.RELAY_ERR_NOT_FOUND);
				return;
			}
			AbstractThreadWork work = new AbstractThreadWork() {
				int result = -1;
				String ip = "";
				final Config oldConfig = CloudService.getOriginConfig(mContext);
				@Override
				public void onWorking() {
					// Tries each interface in list order with the service port and stops at the
					// first non-negative testConnect result. ip keeps the last address tried.
					for (final ServerInfo.Interface net:list) {
						ip = net.getIP();
						String address = String.format("%s:%d", ip, service.getPort());
						result = client.testConnect(address, mAccount, mPassword, mConfig);
						if (result >= 0) {
							break;
						}
					}
				}

				@Override
				public void onComplete() {
					if (result >= 0) {
						// The local result is reported when there is no saved configuration. If
						// the chosen LAN IP equals the saved server IP but the saved DSID differs
						// from mConfig's, the external route is tried instead. Any other
						// combination also reports the local IP.
						if (oldConfig == null) {
							succeed(ip, service.getPort());
						}
						else if (ip.equals(oldConfig.getServerIP()) && (!oldConfig.getDSID().equals(mConfig.getDSID()))) {
							doQueryDSExternal(serverInfo);
						}
						else {
							succeed(ip, service.getPort());
						}
					}
					else {
						doQueryDSExternal(serverInfo);
					}
				}
			};
			work.startWork();
		}
		else {
			failed(Errno.RELAY_ERR_NOT_FOUND);
		}
	}
	
	private void doQueryDSExternal(final ServerInfo serverInfo) {
		ServerInfo.Server server = serverInfo.getServer();
		ServerInfo.Service service = serverInfo.getService();
		if (server != null && service != null) {
			AbstractThreadWork work = new AbstractThreadWork() {
				final String external = server.getExternalIP();
				int ext_port = service.getPort();
				int result = -1;

				@Override
				public void onWorking() {
					// A reported port of 0 means CLOUD_STATION_PORT, e.g. the external IP with
					// port 0 is probed as "<external>:6690".
					if (ext_port == 0) {
						ext_port = CLOUD_STATION_PORT;
					}
					String address = String.format("%s:%d", external, ext_port);
					result = client.testConnect(address, mAccount, mPassword, mConfig);
				}

				@Override
				public void onComplete() {
					if (result >= 0) {
						succeed(external, ext_port);
					} else {
						// If the direct probe fails, relay info already in the lookup reply is
						// reported without probing it. A new tunnel is requested only when that
						// info is absent.
						if (service.hasRelayInfo()) {
							succeed(service.getRelayIP(), service.getRelayPort());
						} else {
							requestTunnel();
						}
					}
				}
			};
			work.startWork();
		}
		else {
			failed(Errno.RELAY_ERR_NOT_FOUND);
		}
	}
	
	
	private void requestTunnel() {
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		
		SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(
        		new Scheme("https", factory, 443));
        
        final ConnectionClient httpClient = ConnectionClient.getClient(schemeRegistry);
        httpClient.setConnectionTimeout(RELAY_TIMEOUT);
		AbstractThreadWork work = new AbstractThreadWork() {
			boolean blSuccess = false;
			ServerInfo serverInfo = null;
			@Override
			public void onWorking() {
				// Sent to the relay that answered getServerInfo, with the same fields as the
				// lookup plus location and platform.
				HttpPost rightNode = new HttpPost(mRelayServer.getIP());
				try {
					org.json.JSONObject params = new org.json.JSONObject();
					params.put("version", 1);
					params.put("command", CommandName.REQUEST_TUNNEL.getString());
					params.put("serverID", mServerID);
					params.put("id", mServiceID.getString());
					params.put("location", mLocation);
					params.put("platform", mPlatform);
					
					rightNode.setEntity(new StringEntity(params.toString()));
					HttpResponse httpResponse = httpClient.execute(rightNode);
					HttpEntity httpEntity = httpResponse.getEntity();
					String strRet = EntityUtils.toString(httpEntity);
					strRet = strRet.trim();
					org.json.JSONObject jObject = new JSONObject(strRet);
					serverInfo = new ServerInfo(mServerID);
					serverInfo.parseJson(jObject);
					blSuccess = true;
				} catch (Exception ex) {
					
				}					
			}

			@Override
			public void onComplete() {
				// Released before any result is reported. Every branch below ends in either
				// succeed or failed.
				httpClient.release();
				if (blSuccess) {
					if (serverInfo == null) {
						failed(Errno.RELAY_ERR_UNKNOWN);
					}
					else {
						if (serverInfo.getErrno() == Errno.RELAY_ERR_SUCCESS) {
							ServerInfo.Service service = serverInfo.getService();
							// A success errno without relay info still counts as a failure.
							if (service != null && service.hasRelayInfo()) {
								succeed(service.getRelayIP(), service.getRelayPort());
							}
							else {
								failed(Errno.RELAY_ERR_UNKNOWN);
							}
						}
						else {
							// A relay-side error code is passed on unchanged to the listener.
							failed(serverInfo.getErrno());
						}
					}
				} else {
					failed(Errno.RELAY_ERR_UNKNOWN);
				}
			}
			
		};
		work.startWork();
	}
	
	private void failed(Errno errno) {
		// The dialog exists only when showProgress was true. Dismissal errors are ignored so the
		// result is still delivered.
		if (blShowProgress) {
			try {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
			} catch (Exception ex) {
				
			}
		}
		if (!blReportMessage) {
			blReportMessage = true;
			// mOnConnectionAction is called without a null check, so setOnConnectionAction must
			// run before getRealAddress.
			mOnConnectionAction.failed(errno);
		}
	}
	
	private void succeed(String ip, int port) {
		if (blShowProgress) {
			try {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
			} catch (Exception ex) {
				
			}
		}
		if (!blReportMessage) {
			blReportMessage = true;
			mOnConnectionAction.gotAddress(ip, port);
		}
	}
	
	public static interface OnConnectionAction {
		void gotAddress(String ip, int port);
		int failed(Errno error);
	}
	
	/**
	 * Tracks how many relay threads are still pending: enter for each started thread and leave for
	 * each completion. empty() is true once the two counts match.
	 */
	public class Counter {
		private int mCounter = 0;
		public void enter() {
			mCounter++;
		}
		public void leave() {
			mCounter--;
		}
		public boolean empty() {
			return mCounter == 0;
		}
	}
}
