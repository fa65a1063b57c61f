// Stand-in for the maker's syhttp3 library (not available): RelayRecordKey, the key of a relay
// record: a relay ID (server id) and the service reached through it (dsm or dsm_https for the
// Web API).
package com.zalvono.sylibx.syhttp3.relay;

import java.util.Locale;
import java.util.Objects;

public final class RelayRecordKey {
    private final String mServerId;
    private final String mServiceId;

    private RelayRecordKey(String serverId, String serviceId) {
        mServerId = serverId == null ? "" : serverId.toLowerCase(Locale.ROOT);
        mServiceId = serviceId == null ? "" : serviceId;
    }

    public static RelayRecordKey getInstance(String serverId, boolean isHttps) {
        return new RelayRecordKey(serverId, isHttps ? "dsm_https" : "dsm");
    }

    public static RelayRecordKey getInstance(String serverId, String serviceId) {
        return new RelayRecordKey(serverId, serviceId);
    }

    public String getServerId() {
        return mServerId;
    }

    public String getServiceId() {
        return mServiceId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RelayRecordKey)) {
            return false;
        }
        RelayRecordKey other = (RelayRecordKey) o;
        return mServerId.equals(other.mServerId) && mServiceId.equals(other.mServiceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mServerId, mServiceId);
    }

    @Override
    public String toString() {
        return mServerId + "/" + mServiceId;
    }
}
