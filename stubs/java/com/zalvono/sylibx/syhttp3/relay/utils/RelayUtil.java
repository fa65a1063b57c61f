// Stand-in for the maker's syhttp3 library (not available): RelayUtil, the records of relay IDs
// kept in this process (ID and service -> real server URL, filled by RelayManager) and the
// services the app registers for them with their ping paths. A plain host name or address is no
// relay ID: its URL is used as it is.
package com.zalvono.sylibx.syhttp3.relay.utils;

import com.zalvono.sylibx.syhttp3.relay.RelayRecord;
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class RelayUtil {
    /** A relay ID: letters, digits and '-', starting with a letter; no dots, colons or slashes. */
    private static final Pattern ID_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9-]*");

    private static final Map<RelayRecordKey, RelayRecord> RECORDS = new ConcurrentHashMap<>();
    /** protocol -> service info registered by addRelayInfo */
    private static final Map<String, ServiceInfo> SERVICES = new ConcurrentHashMap<>();

    private RelayUtil() {
    }

    /** @param hostOrUrl a host, or a URL string such as "http://myid:5000/" (its host counts) */
    public static boolean isQuickConnectId(String hostOrUrl) {
        if (hostOrUrl == null) {
            return false;
        }
        String host = hostOrUrl;
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
            int end = 0;
            while (end < host.length() && ":/?#".indexOf(host.charAt(end)) < 0) {
                end++;
            }
            host = host.substring(0, end);
        }
        return !"localhost".equalsIgnoreCase(host) && ID_PATTERN.matcher(host).matches();
    }

    /**
     * Registers the services reached through relay IDs for one protocol.
     *
     * @throws IllegalArgumentException when the protocol is not http/https, the lists differ in
     *                                  length, or the protocol was registered with other services
     */
    public static void addRelayInfo(String packageName, String protocol, String[] serviceIds,
                                    String[] pingPongPaths, String alias) {
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new IllegalArgumentException("protocol must be http or https: " + protocol);
        }
        if (serviceIds == null || pingPongPaths == null || serviceIds.length != pingPongPaths.length) {
            throw new IllegalArgumentException("service ids and ping paths differ");
        }
        ServiceInfo info = new ServiceInfo(packageName, serviceIds.clone(), pingPongPaths.clone(), alias);
        ServiceInfo old = SERVICES.putIfAbsent(protocol, info);
        if (old != null && !old.sameAs(info)) {
            throw new IllegalArgumentException("inconsistent relay info for " + protocol);
        }
    }

    public static RelayRecord getRelayRecord(RelayRecordKey key) {
        return key == null ? null : RECORDS.get(key);
    }

    /** Starts an empty record (no real URL yet) for the ID, replacing an old one. */
    public static RelayRecord newRelayRecord(String serverId, boolean isHttps) {
        RelayRecordKey key = RelayRecordKey.getInstance(serverId, isHttps);
        RelayRecord record = new RelayRecord(key);
        RECORDS.put(key, record);
        return record;
    }

    /** Stores a resolved record under its key, replacing the old one. */
    public static void setRelayRecord(RelayRecordKey key, RelayRecord record) {
        RECORDS.put(key, record);
    }

    /**
     * The ping path registered by addRelayInfo for a service id; "/webman/pingpong.cgi" when the
     * service was not registered.
     */
    public static String getPingPongPath(String serviceId) {
        for (ServiceInfo info : SERVICES.values()) {
            for (int i = 0; i < info.serviceIds.length; i++) {
                if (info.serviceIds[i].equals(serviceId)) {
                    return info.pingPongPaths[i];
                }
            }
        }
        return "/webman/pingpong.cgi";
    }

    public static void clearRelayRecord(RelayRecordKey key) {
        if (key != null) {
            RECORDS.remove(key);
        }
    }

    public static void clearAllRelayRecords() {
        RECORDS.clear();
    }

    /** @return the record's connectivity, 0 when there is no record */
    public static int getConnectivity(RelayRecordKey key) {
        RelayRecord record = getRelayRecord(key);
        return record == null ? 0 : record.getConnectivity();
    }

    /**
     * The URL to use for url: for a relay ID with a resolved record, the record's protocol, host
     * and port with url's path; otherwise url itself.
     */
    public static URL getRealURL(URL url, boolean isHttps) {
        if (url == null || !isQuickConnectId(url.getHost())) {
            return url;
        }
        RelayRecord record = getRelayRecord(RelayRecordKey.getInstance(url.getHost(), isHttps));
        URL real = record == null ? null : record.getRealURL();
        if (real == null) {
            return url;
        }
        try {
            return new URL(real.getProtocol(), real.getHost(), real.getPort(), url.getFile());
        } catch (MalformedURLException e) {
            return url;
        }
    }

    private static final class ServiceInfo {
        final String packageName;
        final String[] serviceIds;
        final String[] pingPongPaths;
        final String alias;

        ServiceInfo(String packageName, String[] serviceIds, String[] pingPongPaths, String alias) {
            this.packageName = packageName;
            this.serviceIds = serviceIds;
            this.pingPongPaths = pingPongPaths;
            this.alias = alias;
        }

        boolean sameAs(ServiceInfo o) {
            return java.util.Arrays.equals(serviceIds, o.serviceIds)
                    && java.util.Arrays.equals(pingPongPaths, o.pingPongPaths);
        }
    }
}
