// Stand-in for the maker's history library: HistoryRecord, one saved login (server address, port,
// path, account, password, HTTPS, the service logged in to and its session id), kept by
// ShareHistoryManager.
package com.zalvono.sylib.history;

public class HistoryRecord {
    private String address;
    private String account;
    private String path;
    private int httpPort;
    private int httpsPort;
    private String password;
    private boolean https;
    private ShareHistoryManager.SynoService service;
    private String sessionId;
    /** When the record was last saved, for "latest first" order. */
    long savedTime;

    /**
     * @param address  the host as the user typed it, without port or path
     * @param port     the port logged in to; it is kept as the HTTPS port when isHttps is set and
     *                 as the HTTP port otherwise
     */
    public HistoryRecord(String address, String account, String path, int port, String password,
                         boolean isHttps, ShareHistoryManager.SynoService service, String sessionId) {
        this.address = address == null ? "" : address;
        this.account = account == null ? "" : account;
        this.path = path == null ? "" : path;
        this.httpPort = isHttps ? 0 : port;
        this.httpsPort = isHttps ? port : 0;
        this.password = password == null ? "" : password;
        this.https = isHttps;
        this.service = service;
        this.sessionId = sessionId == null ? "" : sessionId;
    }

    public String getAddress() {
        return address;
    }

    /**
     * The address as shown and typed back into the login form: host, the port in use (when
     * known) and the path, for example "nas.local:5001" or "nas.local:443/file".
     */
    public String getDisplayAddress() {
        StringBuilder sb = new StringBuilder(address);
        int port = https ? httpsPort : httpPort;
        if (port > 0) {
            sb.append(':').append(port);
        }
        String p = path.startsWith("/") ? path.substring(1) : path;
        if (!p.isEmpty()) {
            sb.append('/').append(p);
        }
        return sb.toString();
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account == null ? "" : account;
    }

    public String getPath() {
        return path;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    public boolean isHttps() {
        return https;
    }

    public ShareHistoryManager.SynoService getService() {
        return service;
    }

    /** Identity of a record: the same server, port, scheme, path and account. */
    String key() {
        return address.toLowerCase(java.util.Locale.ROOT) + "|" + (https ? httpsPort : httpPort) + "|"
                + (https ? "https" : "http") + "|" + path + "|" + account;
    }
}
