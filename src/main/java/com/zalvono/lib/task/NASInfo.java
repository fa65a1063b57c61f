package com.zalvono.lib.task;

/**
 * A storage server that answered the local-network search of {@link FindHost}: its name and the
 * address it can be reached at.
 */
public class NASInfo {

    private final String mDSName;
    private final String mDSIP;

    public NASInfo(String name, String ip) {
        mDSName = name;
        mDSIP = ip;
    }

    public String getDSName() {
        return mDSName;
    }

    public String getDSIP() {
        return mDSIP;
    }

    /**
     * A server that has no address yet (for example still waiting for DHCP) answers 0.0.0.0.
     */
    public boolean isIPAvailable() {
        return mDSIP != null && !mDSIP.isEmpty() && !"0.0.0.0".equals(mDSIP);
    }
}
