// Storage-server stand-in of this project: a small working replacement for the network storage
// server that the app is a client of, written from what the app sends and reads back
// (shared/ref/server-api.md). It serves one folder over the Web API on loopback, HTTP and HTTPS,
// and over WebDAV on its own ports (WebDavServer).
// This file is the main class: start/stop, the API table (query.cgi) and the request routing.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The storage-server stand-in.
 *
 * <pre>
 *   java -cp &lt;classes&gt;:&lt;gson jar&gt; stubserver.StorageServer --settings stubs/server/settings.json [--root DIR]
 *
 *   // in-process
 *   StorageServer srv = StorageServer.start(Settings.defaults(tmpDir));
 *   srv.httpPort(); srv.httpsPort(); srv.webdavHttpPort(); srv.webdavHttpsPort(); srv.stop();
 * </pre>
 */
public final class StorageServer {

    interface Handler {
        Object handle(ApiRequest r) throws ApiException, IOException;
    }

    private static final class ApiDef {
        final String path;
        final int min;
        final int max;
        final Map<String, Handler> methods = new LinkedHashMap<>();
        /** Methods that answer without a session. */
        final Set<String> open;
        /** Methods whose reply is raw content (errors then get a non-2xx status). */
        final Set<String> raw;

        ApiDef(String path, int min, int max, Set<String> open, Set<String> raw) {
            this.path = path;
            this.min = min;
            this.max = max;
            this.open = open;
            this.raw = raw;
        }
    }

    final Settings settings;
    final Vfs vfs;
    final Path tempDir;
    final Tasks tasks = new Tasks();
    final Encryption encryption = new Encryption();
    final Auth auth;
    final SearchApi search;
    private final FileApis files;
    private final TransferApis transfer;
    private final ArchiveApis archive;
    private final FavoriteApi favorites;
    private final SharingApi sharing;
    private final Map<String, ApiDef> apis = new LinkedHashMap<>();
    private final ExecutorService httpPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver-http");
        t.setDaemon(true);
        return t;
    });
    private HttpServer http;
    private HttpsServer https;
    private WebDavServer webdav;
    private HostFinderResponder hostFinder;
    private SSLContext ssl;

    private StorageServer(Settings settings) throws IOException {
        this.settings = settings;
        Path root = settings.root != null ? settings.root
                : Paths.get(System.getProperty("java.io.tmpdir"), "stubserver-root");
        Files.createDirectories(root);
        this.vfs = new Vfs(root, settings);
        for (String s : settings.shares) {
            Files.createDirectories(vfs.root.resolve(s));
        }
        for (Settings.UsbDevice u : settings.usb) {
            if (u.share != null) {
                Files.createDirectories(vfs.root.resolve(u.share));
            }
        }
        for (Settings.VirtualFolder vf : settings.virtualFolders) {
            if (vf.path != null && !Vfs.norm(vf.path).equals("/")) {
                Path p = vfs.root;
                for (String seg : Vfs.norm(vf.path).substring(1).split("/")) {
                    p = p.resolve(seg);
                }
                Files.createDirectories(p);
            }
        }
        this.tempDir = Files.createTempDirectory("stubserver-");
        this.auth = new Auth(settings, encryption);
        this.search = new SearchApi(this);
        this.files = new FileApis(this);
        this.transfer = new TransferApis(this);
        this.archive = new ArchiveApis(this);
        this.favorites = new FavoriteApi(this);
        this.sharing = new SharingApi(this);
        defineApis();
    }

    private ApiDef def(String name, String path, int min, int max, Set<String> open, Set<String> raw) {
        Integer override = settings.apiMaxVersions.get(name);
        ApiDef d = new ApiDef(path, min, override != null ? Math.max(min, override) : max, open, raw);
        apis.put(name, d);
        return d;
    }

    private ApiDef def(String name, int max) {
        return def(name, "entry.cgi", 1, max, Set.of(), Set.of());
    }

    private void defineApis() {
        ApiDef d = def("SYNO.API.Info", "query.cgi", 1, 1, Set.of("query"), Set.of());
        d.methods.put("query", this::query);

        d = def("SYNO.API.Encryption", "encryption.cgi", 1, 1, Set.of("getinfo"), Set.of());
        d.methods.put("getinfo", r -> encryption.getinfo());

        // Auth max 7 (method get_user_service for Initdata) from system version 7 on.
        d = def("SYNO.API.Auth", "auth.cgi", 1, settings.version.major >= 7 ? 7 : 6, Set.of("login", "logout"), Set.of());
        d.methods.put("login", auth::login);
        d.methods.put("logout", auth::logout);

        d = def("SYNO.Core.Desktop.Timeout", "entry.cgi", 1, 1, Set.of("check"), Set.of());
        d.methods.put("check", r -> {
            if (r.session == null) {
                throw new ApiException(ApiException.NO_SESSION);
            }
            return new LinkedHashMap<>();
        });

        d = def("SYNO.Core.Desktop.Initdata", 1);
        d.methods.put("get", files::initdata);
        d.methods.put("get_user_service", files::initdata);

        d = def("SYNO.FileStation.Info", 2);
        d.methods.put("getinfo", files::info);
        d.methods.put("get", files::info);

        d = def("SYNO.FileStation.List", 2);
        d.methods.put("list_share", files::listShare);
        d.methods.put("list", files::list);
        d.methods.put("getinfo", files::getinfo);

        d = def("SYNO.FileStation.VirtualFolder", 2);
        d.methods.put("list", files::virtualFolders);

        d = def("SYNO.FileStation.Favorite", 2);
        d.methods.put("list", favorites::list);
        d.methods.put("add", favorites::add);
        d.methods.put("edit", favorites::edit);
        d.methods.put("delete", favorites::delete);
        d.methods.put("clear_broken", favorites::clearBroken);

        d = def("SYNO.FileStation.CreateFolder", 2);
        d.methods.put("create", files::createFolder);

        d = def("SYNO.FileStation.Rename", 2);
        d.methods.put("rename", files::rename);
        d.methods.put("stop", r -> new LinkedHashMap<>()); // renames finish within the call

        d = def("SYNO.FileStation.Delete", 2);
        d.methods.put("start", files::deleteStart);
        d.methods.put("status", r -> tasks.status(r, "SYNO.FileStation.Delete"));
        d.methods.put("stop", r -> tasks.stop(r, "SYNO.FileStation.Delete"));

        d = def("SYNO.FileStation.CopyMove", 3);
        d.methods.put("start", files::copyMoveStart);
        d.methods.put("status", r -> tasks.status(r, "SYNO.FileStation.CopyMove"));
        d.methods.put("stop", r -> tasks.stop(r, "SYNO.FileStation.CopyMove"));

        d = def("SYNO.FileStation.Upload", 3);
        d.methods.put("upload", transfer::upload);

        d = def("SYNO.FileStation.PhotoUpload", 3);
        d.methods.put("upload", transfer::upload);

        d = def("SYNO.FileStation.Download", "entry.cgi", 1, 2, Set.of(), Set.of("download"));
        d.methods.put("download", transfer::download);

        d = def("SYNO.FileStation.Thumb", "entry.cgi", 1, 2, Set.of(), Set.of("get"));
        d.methods.put("get", transfer::thumb);

        d = def("SYNO.FileStation.BackgroundTask", 3);
        d.methods.put("list", tasks::list);
        d.methods.put("clear_finished", tasks::clearFinished);

        d = def("SYNO.FileStation.MD5", 2);
        d.methods.put("start", files::md5Start);
        d.methods.put("status", r -> tasks.status(r, "SYNO.FileStation.MD5"));
        d.methods.put("stop", r -> tasks.stop(r, "SYNO.FileStation.MD5"));

        d = def("SYNO.FileStation.DirSize", 2);
        d.methods.put("start", files::dirSizeStart);
        d.methods.put("status", r -> tasks.status(r, "SYNO.FileStation.DirSize"));
        d.methods.put("stop", r -> tasks.stop(r, "SYNO.FileStation.DirSize"));

        d = def("SYNO.FileStation.Compress", 3);
        d.methods.put("start", archive::compressStart);
        d.methods.put("status", r -> tasks.status(r, "SYNO.FileStation.Compress"));
        d.methods.put("stop", r -> tasks.stop(r, "SYNO.FileStation.Compress"));

        d = def("SYNO.FileStation.Extract", 2);
        d.methods.put("start", archive::extractStart);
        d.methods.put("status", r -> tasks.status(r, "SYNO.FileStation.Extract"));
        d.methods.put("stop", r -> tasks.stop(r, "SYNO.FileStation.Extract"));

        d = def("SYNO.FileStation.Search", 2);
        d.methods.put("start", search::start);
        d.methods.put("list", search::list);
        d.methods.put("stop", search::stop);

        d = def("SYNO.FileStation.Sharing", 3);
        d.methods.put("create", sharing::create);
        d.methods.put("edit", sharing::edit);
        d.methods.put("getinfo", sharing::getinfo);
        d.methods.put("list", sharing::list);
        d.methods.put("delete", sharing::delete);
        d.methods.put("clear_invalid", sharing::clearInvalid);

        d = def("SYNO.FileStation.Worm", 1);
        d.methods.put("get", files::wormGet);

        d = def("SYNO.Core.ExternalDevice.Storage.USB", 1);
        d.methods.put("list", files::usbList);
        d.methods.put("eject", files::usbEject);

        for (String name : settings.extraApis) {
            // Names from extra_apis are announced with no methods, so any call to them gets the
            // no-method error, unlike a real server, where the package behind the name answers its
            // methods.
            apis.putIfAbsent(name, new ApiDef("entry.cgi", 1, 1, Set.of(), Set.of()));
        }
    }

    /** SYNO.API.Info query: query=all, or a comma list of names (a name ending in "." is a prefix). */
    private Object query(ApiRequest r) {
        String q = r.str("query", "all");
        List<String> wanted = new ArrayList<>();
        for (String s : q.split(",")) {
            if (!s.trim().isEmpty()) {
                wanted.add(s.trim());
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, ApiDef> e : apis.entrySet()) {
            String name = e.getKey();
            boolean match = wanted.contains("all") || wanted.isEmpty();
            for (String w : wanted) {
                match |= w.equals(name) || (w.endsWith(".") && name.startsWith(w));
            }
            if (!match) {
                continue;
            }
            ApiDef d = e.getValue();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("maxVersion", d.max);
            m.put("minVersion", d.min);
            m.put("path", d.path);
            if (settings.jsonRequestFormat.contains(name)) {
                m.put("requestFormat", "JSON");
            }
            out.put(name, m);
        }
        return out;
    }

    // ---- Routing -------------------------------------------------------------------------

    private void handle(HttpExchange ex) {
        try {
            String path = Http.rawPath(ex).replaceAll("/{2,}", "/");
            int w = path.indexOf("/webapi/");
            int fb = path.indexOf("/fbdownload/");
            if (w >= 0) {
                webapi(ex);
            } else if (fb >= 0) {
                fbdownload(ex);
            } else if (path.endsWith("/webman/pingpong.cgi")) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("success", true);
                Http.sendJson(ex, 200, m);
            } else if (path.startsWith("/sharing/")) {
                Map<String, List<String>> params = new LinkedHashMap<>();
                Http.parseForm(Http.rawQuery(ex), params);
                if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                    Http.parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
                }
                sharing.serve(ex, path.substring("/sharing/".length()), params);
            } else {
                Http.sendJson(ex, 404, new ApiException(ApiException.NO_API).toJson());
            }
        } catch (Throwable t) {
            try {
                Http.sendJson(ex, 500, new ApiException(ApiException.UNKNOWN).toJson());
            } catch (IOException | RuntimeException ignore) {
                // Headers were already sent (e.g. the client went away mid-download).
            }
        } finally {
            ex.close();
        }
    }

    private Auth.Session session(HttpExchange ex, Map<String, List<String>> params) {
        Auth.Session s = auth.find(ApiRequest.firstOf(params, "_sid"));
        if (s == null) {
            s = auth.find(Http.cookies(ex).get("id"));
        }
        return s;
    }

    private static int rawStatus(int code) {
        switch (code) {
            case ApiException.NOT_FOUND:
                return 404;
            case ApiException.NO_SESSION:
            case ApiException.NO_PERMISSION:
            case ApiException.INSUFFICIENT_PRIVILEGE:
                return 403;
            default:
                return 400;
        }
    }

    private static int ioCode(IOException e) {
        if (e instanceof NoSuchFileException) {
            return ApiException.NOT_FOUND;
        }
        if (e instanceof AccessDeniedException) {
            return ApiException.INSUFFICIENT_PRIVILEGE;
        }
        if (e instanceof FileAlreadyExistsException) {
            return ApiException.FILE_EXISTS;
        }
        return 401;
    }

    private void webapi(HttpExchange ex) throws IOException {
        Map<String, List<String>> params = new LinkedHashMap<>();
        Http.parseForm(Http.rawQuery(ex), params);
        Multipart mp = null;
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        boolean rawReply = false;
        try {
            if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
                String boundary = Multipart.boundaryOf(ct);
                if (boundary != null) {
                    try (InputStream in = ex.getRequestBody()) {
                        mp = Multipart.parse(in, boundary, tempDir);
                    }
                    params.putAll(mp.fields);
                }
            } else {
                byte[] body = ex.getRequestBody().readAllBytes();
                if (body.length > 0) {
                    Map<String, List<String>> form = new LinkedHashMap<>();
                    Http.parseForm(new String(body, StandardCharsets.UTF_8), form);
                    params.putAll(form);
                }
            }
            String apiName = ApiRequest.unquote(ApiRequest.firstOf(params, "api"));
            ApiRequest r = new ApiRequest(ex, params, mp == null ? null : mp.files,
                    apiName != null && settings.jsonRequestFormat.contains(apiName));
            try {
                if (r.api == null || r.method == null) {
                    throw new ApiException(ApiException.NO_PARAMETER);
                }
                ApiDef d = apis.get(r.api);
                if (d == null) {
                    throw new ApiException(ApiException.NO_API);
                }
                rawReply = d.raw.contains(r.method);
                if (r.version < d.min || r.version > d.max) {
                    throw new ApiException(ApiException.BAD_VERSION);
                }
                Handler h = d.methods.get(r.method);
                if (h == null) {
                    throw new ApiException(ApiException.NO_METHOD);
                }
                r.session = session(ex, params);
                if (r.session == null && !d.open.contains(r.method)) {
                    throw new ApiException(ApiException.NO_SESSION);
                }
                Object result;
                try {
                    result = h.handle(r);
                } catch (IOException e) {
                    throw new ApiException(ioCode(e));
                }
                if (result != ApiRequest.HANDLED) {
                    Http.sendJson(ex, 200, Http.ok(result));
                }
            } catch (ApiException e) {
                Http.sendJson(ex, rawReply ? rawStatus(e.code) : 200, e.toJson());
            }
        } finally {
            if (mp != null) {
                mp.cleanup();
            }
        }
    }

    private void fbdownload(HttpExchange ex) throws IOException {
        Map<String, List<String>> params = new LinkedHashMap<>();
        Http.parseForm(Http.rawQuery(ex), params);
        ApiRequest r = new ApiRequest(ex, params, null, false);
        r.session = session(ex, params);
        try {
            if (r.session == null) {
                throw new ApiException(ApiException.NO_SESSION);
            }
            transfer.fbdownload(r);
        } catch (ApiException e) {
            Http.sendJson(ex, rawStatus(e.code), e.toJson());
        }
    }

    // ---- Start and stop ------------------------------------------------------------------

    /** Starts the server with these settings (ports 0 = any free port, negative = off). */
    public static StorageServer start(Settings settings) throws IOException {
        InetAddress addr = InetAddress.getByName(settings.bindAddress == null ? "127.0.0.1" : settings.bindAddress);
        if (!addr.isLoopbackAddress()) {
            throw new IllegalArgumentException("bind_address must be a loopback address: " + settings.bindAddress);
        }
        StorageServer s = new StorageServer(settings);
        try {
            if (settings.webApiEnabled && settings.httpPort >= 0) {
                s.http = HttpServer.create(new InetSocketAddress(addr, settings.httpPort), 0);
                s.http.createContext("/", s::handle);
                s.http.setExecutor(s.httpPool);
                s.http.start();
            }
            if (settings.webApiEnabled && settings.httpsPort >= 0) {
                s.https = HttpsServer.create(new InetSocketAddress(addr, settings.httpsPort), 0);
                s.https.setHttpsConfigurator(new HttpsConfigurator(s.sslContext()));
                s.https.createContext("/", s::handle);
                s.https.setExecutor(s.httpPool);
                s.https.start();
            }
            s.webdav = new WebDavServer(s);
            s.webdav.start(addr, s.httpPool);
            if (settings.findHostPort >= 0) {
                s.hostFinder = HostFinderResponder.start(addr.getHostAddress(), settings.findHostPort,
                        settings.hostname, addr.getHostAddress());
            }
        } catch (IOException | RuntimeException e) {
            s.stop();
            throw e;
        }
        return s;
    }

    /** The TLS context of the HTTPS ports (Web API and WebDAV), made once. */
    synchronized SSLContext sslContext() throws IOException {
        if (ssl == null) {
            ssl = selfSignedContext();
        }
        return ssl;
    }

    /** A TLS context with a self-signed certificate made now by the JDK's keytool. */
    private SSLContext selfSignedContext() throws IOException {
        // The certificate is made afresh in the temporary folder at first use and is deleted by
        // stop, so each run presents a new self-signed key, unlike the real server, whose
        // certificate persists.
        Path ks = tempDir.resolve("server.p12");
        char[] pass = Auth.randomId(20).toCharArray();
        Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
        List<String> cmd = List.of(keytool.toString(), "-genkeypair", "-alias", "stubserver", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost, O=stubserver",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", ks.toString(), "-storetype", "PKCS12",
                "-storepass", new String(pass), "-keypass", new String(pass));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                throw new IOException("keytool failed: " + out);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while making the certificate");
        }
        try (InputStream in = Files.newInputStream(ks)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Whether the session of this sid (from a login) is still open. */
    public boolean hasSession(String sid) {
        return auth.find(sid) != null;
    }

    /** The UDP port of the local-network search, or -1 when it is off. */
    public int findHostPort() {
        return hostFinder == null ? -1 : hostFinder.port();
    }

    public int httpPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    public int httpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    /** e.g. "http://127.0.0.1:5000" */
    public String httpUrl() {
        return "http://" + settings.bindAddress + ":" + httpPort();
    }

    public String httpsUrl() {
        return "https://" + settings.bindAddress + ":" + httpsPort();
    }

    /** WebDAV ports; -1 when off. */
    public int webdavHttpPort() {
        return webdav == null ? -1 : webdav.httpPort();
    }

    public int webdavHttpsPort() {
        return webdav == null ? -1 : webdav.httpsPort();
    }

    /** e.g. "http://127.0.0.1:5005" */
    public String webdavHttpUrl() {
        return "http://" + settings.bindAddress + ":" + webdavHttpPort();
    }

    public String webdavHttpsUrl() {
        return "https://" + settings.bindAddress + ":" + webdavHttpsPort();
    }

    public Path root() {
        return vfs.root;
    }

    public Settings settings() {
        return settings;
    }

    /** Waits while settings.holdUploadsAndCopies is true, unless the work is cancelled. */
    void holdWhileAsked(java.util.function.BooleanSupplier cancelled) {
        while (settings.holdUploadsAndCopies && !cancelled.getAsBoolean()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        if (webdav != null) {
            webdav.stop();
        }
        if (hostFinder != null) {
            hostFinder.stop();
        }
        tasks.shutdown();
        httpPool.shutdownNow();
        try {
            Vfs.deleteTree(tempDir);
        } catch (IOException ignore) {
        }
    }

    public static void main(String[] args) throws Exception {
        Path settingsFile = null;
        Path root = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--settings") && i + 1 < args.length) {
                settingsFile = Paths.get(args[++i]);
            } else if (args[i].equals("--root") && i + 1 < args.length) {
                root = Paths.get(args[++i]).toAbsolutePath();
            } else {
                System.err.println("usage: stubserver.StorageServer [--settings FILE] [--root DIR]");
                System.exit(2);
            }
        }
        Settings s;
        if (settingsFile != null) {
            s = Settings.load(settingsFile);
        } else {
            s = Settings.defaults(null);
            s.httpPort = 5000;
            s.httpsPort = 5001;
            s.webdavHttpPort = 5005;
            s.webdavHttpsPort = 5006;
        }
        if (root != null) {
            s.root = root;
        }
        StorageServer srv = start(s);
        Runtime.getRuntime().addShutdownHook(new Thread(srv::stop));
        System.out.println("storage server stand-in: root " + srv.root());
        if (srv.httpPort() >= 0) {
            System.out.println("http  " + srv.httpUrl());
        }
        if (srv.httpsPort() >= 0) {
            System.out.println("https " + srv.httpsUrl());
        }
        if (srv.webdavHttpPort() >= 0) {
            System.out.println("webdav  " + srv.webdavHttpUrl());
        }
        if (srv.webdavHttpsPort() >= 0) {
            System.out.println("webdavs " + srv.webdavHttpsUrl());
        }
        System.out.flush();
        Thread.currentThread().join();
    }
}
