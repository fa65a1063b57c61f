/*
 * Holds a host and an optional port, where port 0 means no port; getAddress leaves a zero port
 * out, so "h:0" formats as "h".
 */
package com.zalvono.DSfile.util;

public class NetAddress {
    private String mIP = "";
    private int mPort = 0;

    public NetAddress(String address) {
        int pos = address.indexOf(":");
        // Splits at the first colon, but a colon at position 0 (as in ":80") counts as none, so
        // the whole text becomes the IP. A non-numeric port such as "h:x" falls back to 0.
        if (pos > 0) {
            mIP = address.substring(0, pos);
            try{
                mPort = Integer.valueOf(address.substring(pos+1));
            }
            catch(Exception e) {
                mPort = 0;
            }
        }
        else {
            mIP = address;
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
        if (mPort > 0) {
            return String.format("%s:%d", mIP, mPort);
        }
        return mIP;
    }

    public String getIP() {
        return mIP;
    }

    public int getPort() {
        return mPort;
    }
}
