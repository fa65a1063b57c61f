/*
 * Host and port parsed from a host:port string or given separately; getAddress and toString add
 * the port only when it is positive.
 */
package com.zalvono.lib.util;

public class NetAddress {
	private String mIP = "";
	private int mPort = 0;

	public NetAddress(String addr) {
		int pos = addr.indexOf(":");
		// A colon at index 0, or none, keeps the whole string as the host; an unparsable port
		// becomes 0.
		if (0 < pos) {
			mIP = addr.substring(0, pos);

			++pos;
			try {
				mPort = Integer.valueOf(addr.substring(pos));
			}
			catch (Exception e) {
				mPort = 0;
			}
		}
		else {
			mIP = addr;
		}
	}

	public NetAddress(String ip, int port) {
		mIP = ip;
		mPort = port;
	}

	@Override
	public String toString() {
		return getAddress();
	}

	public String getAddress() {
		return (0 < mPort) ?
			(String.format("%s:%d", mIP, mPort)) :
			(mIP);
	}

	public String getIP() {
		return mIP;
	}

	public int getPort() {
		return mPort;
	}
}
