// Relay-service stand-in of this project: a small working replacement for the outside relay service
// that turns a relay ID typed in the app into the storage server's real address. It answers the
// ID lookups of the app's relay stand-in (stubs/java/.../syhttp3/relay/RelayManager) over
// HTTP + JSON on loopback, from the IDs in its settings (stubs/server/relay.json). Hole punching
// and relay tunnels are not part of it.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The relay stand-in. Protocol (this project's own, between its two stand-ins):
 *
 * <pre>
 *   GET /relay/lookup?id=&lt;relay ID&gt;&amp;service=&lt;dsm|dsm_https|webdav_http|webdavs_https&gt;
 *   known ID:   {"success":true,"data":{"id":"mystorage","service":"dsm","addresses":["http://127.0.0.1:5000"]}}
 *               (addresses in the order to try; empty when the ID has none for the service)
 *   failure:    {"success":false,"errno":4,"error":"..."}
 *               errno 4 = unknown ID, or the ID's own errno from the settings (19, 100)
 * </pre>
 *
 * <pre>
 *   java -cp &lt;classes&gt;:&lt;gson jar&gt; stubserver.RelayServer --settings stubs/server/relay.json [--port N]
 *
 *   // in-process
 *   RelayServer relay = RelayServer.start(RelaySettings.defaults());
 *   relay.put("mystorage", "dsm", "http://127.0.0.1:" + srv.httpPort());
 *   relay.port(); relay.stop();
 * </pre>
 *
 * Started from a file, it reads the file again when it has changed, so the mapping can be edited
 * while it runs.
 */
public final class RelayServer {

    public static final int DEFAULT_PORT = 5010;
    public static final String LOOKUP_PATH = "/relay/lookup";
    public static final int ERRNO_ID_NOT_FOUND = 4;

    private final RelaySettings settings;
    private final Map<String, RelaySettings.Entry> ids = new ConcurrentHashMap<>();
    private final Path settingsFile;
    private long settingsModified;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "relay-stub-http");
        t.setDaemon(true);
        return t;
    });
    private HttpServer http;

    private RelayServer(RelaySettings settings, Path settingsFile) throws IOException {
        this.settings = settings;
        this.settingsFile = settingsFile;
        setIds(settings.ids);
        if (settingsFile != null) {
            settingsModified = Files.getLastModifiedTime(settingsFile).toMillis();
        }
    }

    /** Starts the relay with these settings (port 0 = any free port). */
    public static RelayServer start(RelaySettings settings) throws IOException {
        return start(settings, null);
    }

    private static RelayServer start(RelaySettings settings, Path settingsFile) throws IOException {
        InetAddress addr = InetAddress.getByName(settings.bindAddress == null ? "127.0.0.1" : settings.bindAddress);
        if (!addr.isLoopbackAddress()) {
            throw new IllegalArgumentException("bind_address must be a loopback address: " + settings.bindAddress);
        }
        RelayServer s = new RelayServer(settings, settingsFile);
        try {
            s.http = HttpServer.create(new InetSocketAddress(addr, settings.port), 0);
            s.http.createContext("/", s::handle);
            s.http.setExecutor(s.pool);
            s.http.start();
        } catch (IOException | RuntimeException e) {
            s.stop();
            throw e;
        }
        return s;
    }

    public int port() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    /** "127.0.0.1:PORT", the value of the app's setting that points it at this relay. */
    public String address() {
        return settings.bindAddress + ":" + port();
    }

    /** Adds or replaces what the relay says about an ID. */
    public void put(String id, RelaySettings.Entry entry) {
        ids.put(id.toLowerCase(Locale.ROOT), entry);
    }

    /** Gives these addresses for one service of an ID (the ID's other services are kept). */
    public void put(String id, String service, String... addresses) {
        RelaySettings.Entry entry = ids.computeIfAbsent(id.toLowerCase(Locale.ROOT), k -> new RelaySettings.Entry());
        synchronized (entry) {
            entry.put(service, addresses);
        }
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        pool.shutdownNow();
    }

    private void setIds(Map<String, RelaySettings.Entry> from) {
        ids.clear();
        if (from != null) {
            for (Map.Entry<String, RelaySettings.Entry> e : from.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    ids.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
                }
            }
        }
    }

    /** Reads the settings file again when it changed since it was last read. */
    private synchronized void reloadIfChanged() {
        if (settingsFile == null) {
            return;
        }
        try {
            long modified = Files.getLastModifiedTime(settingsFile).toMillis();
            if (modified != settingsModified) {
                settingsModified = modified;
                setIds(RelaySettings.load(settingsFile).ids);
                System.out.println("relay stand-in: reloaded " + settingsFile);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("relay stand-in: keeping the old IDs, cannot read " + settingsFile + ": " + e);
        }
    }

    private void handle(HttpExchange ex) {
        try {
            String path = Http.rawPath(ex);
            if (!LOOKUP_PATH.equals(path)) {
                Http.sendJson(ex, 404, failure(ERRNO_ID_NOT_FOUND, "no such path: " + path));
                return;
            }
            Map<String, List<String>> params = new LinkedHashMap<>();
            Http.parseForm(Http.rawQuery(ex), params);
            String id = ApiRequest.firstOf(params, "id");
            String service = ApiRequest.firstOf(params, "service");
            reloadIfChanged();
            RelaySettings.Entry entry = id == null ? null : ids.get(id.toLowerCase(Locale.ROOT));
            if (entry == null) {
                Http.sendJson(ex, 200, failure(ERRNO_ID_NOT_FOUND, "unknown relay ID: " + id));
                return;
            }
            if (entry.errno != 0) {
                Http.sendJson(ex, 200, failure(entry.errno, "relay ID " + id + " is not available"));
                return;
            }
            List<String> addresses;
            synchronized (entry) {
                List<String> given = service == null || entry.services == null ? null : entry.services.get(service);
                addresses = given == null ? new ArrayList<>() : new ArrayList<>(given);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("id", id);
            data.put("service", service);
            data.put("addresses", addresses);
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("success", true);
            reply.put("data", data);
            Http.sendJson(ex, 200, reply);
        } catch (Throwable t) {
            try {
                Http.sendJson(ex, 500, failure(ERRNO_ID_NOT_FOUND, String.valueOf(t)));
            } catch (IOException | RuntimeException ignore) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, Object> failure(int errno, String error) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", false);
        m.put("errno", errno);
        m.put("error", error);
        return m;
    }

    public static void main(String[] args) throws Exception {
        Path settingsFile = null;
        Integer port = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--settings") && i + 1 < args.length) {
                settingsFile = Paths.get(args[++i]);
            } else if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else {
                System.err.println("usage: stubserver.RelayServer [--settings FILE] [--port N]");
                System.exit(2);
            }
        }
        RelaySettings s = settingsFile != null ? RelaySettings.load(settingsFile) : new RelaySettings();
        if (port != null) {
            s.port = port;
        }
        RelayServer relay = start(s, settingsFile);
        Runtime.getRuntime().addShutdownHook(new Thread(relay::stop));
        System.out.println("relay stand-in: http://" + relay.address() + LOOKUP_PATH + ", IDs " + relay.ids.keySet());
        Thread.currentThread().join();
    }
}
