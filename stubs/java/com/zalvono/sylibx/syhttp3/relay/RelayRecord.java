// Stand-in for the maker's syhttp3 library (not available): RelayRecord, what is known of a relay
// ID: its real server URL (null until resolved) and how it is reached (connectivity: 2 LAN
// address, 3 DDNS, 4 FQDN, 5 WAN address, 6 hole punch, 7 relay tunnel; this stand-in reaches
// the addresses the relay gives directly and records them as 2).
package com.zalvono.sylibx.syhttp3.relay;

import java.net.URL;

public class RelayRecord {
    private final RelayRecordKey mKey;
    private final URL mRealURL;
    private final int mConnectivity;

    public RelayRecord(RelayRecordKey key) {
        this(key, null, 0);
    }

    public RelayRecord(RelayRecordKey key, URL realURL, int connectivity) {
        mKey = key;
        mRealURL = realURL;
        mConnectivity = connectivity;
    }

    public URL getRealURL() {
        return mRealURL;
    }

    public int getConnectivity() {
        return mConnectivity;
    }
}
