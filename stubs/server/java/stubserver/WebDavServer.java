// Storage-server stand-in of this project: a small working replacement for the network storage
// server that the app is a client of. This file is its WebDAV side (server-api.md section 6): the
// same folder and accounts as the Web API, on its own loopback ports (5005 HTTP, 5006 HTTPS),
// Basic authentication on every request, OPTIONS, PROPFIND (Depth 0 and 1), GET/HEAD with Range,
// PUT, DELETE, MKCOL, COPY and MOVE, and POST /~DSFile/queryWebdav.cgi (version, query, cancel,
// clear).
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Serves WebDAV over an HTTP and/or HTTPS listener, each opened only when its port setting is not
 * negative, and both route every request to handle. handle checks Basic credentials on each
 * request, or with ext_auth on the _basic query value for GET and HEAD, and answers 401 with a
 * realm when they fail. It then decodes the raw path to a share path and dispatches by method; a
 * DavError becomes its own status and text, any other throwable becomes 500, and the exchange is
 * closed in every case. The root and share-level paths are refused as PUT, MKCOL or DELETE
 * targets, as a MOVE source and as any COPY or MOVE destination. DELETE, COPY and MOVE register a
 * WebDavTasks task and set its response to DONE or to the failing status. A cancel sent through
 * queryWebdav.cgi sets the task's cancelled flag, which copy checks before each buffer it writes,
 * so the request ends with 500. PUT and file copies write to a hidden temporary sibling and then
 * rename it over the target.
 */
final class WebDavServer {

    static final String QUERY_PATH = "/~DSFile/queryWebdav.cgi";
    private static final String ALLOW = "OPTIONS, GET, HEAD, PUT, DELETE, PROPFIND, MKCOL, COPY, MOVE";
    /** getlastmodified and Last-Modified: RFC 1123, as the app's WebdavUtil.parseDate reads it. */
    private static final DateTimeFormatter RFC1123 =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    /** creationdate: RFC 3339. */
    private static final DateTimeFormatter RFC3339 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).withZone(ZoneOffset.UTC);

    /** An HTTP error status for the current request. */
    private static final class DavError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        DavError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final StorageServer srv;
    private final Settings settings;
    private final Vfs vfs;
    final WebDavTasks tasks = new WebDavTasks();
    private HttpServer http;
    private HttpsServer https;

    WebDavServer(StorageServer srv) {
        this.srv = srv;
        this.settings = srv.settings;
        this.vfs = srv.vfs;
    }

    // ---- Start and stop ------------------------------------------------------------------

    /** Opens the WebDAV ports of the settings (0 = any free port, negative = off). */
    void start(InetAddress addr, Executor executor) throws IOException {
        if (settings.webdavHttpPort >= 0) {
            http = HttpServer.create(new InetSocketAddress(addr, settings.webdavHttpPort), 0);
            http.createContext("/", this::handle);
            http.setExecutor(executor);
            http.start();
        }
        if (settings.webdavHttpsPort >= 0) {
            https = HttpsServer.create(new InetSocketAddress(addr, settings.webdavHttpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(srv.sslContext()));
            https.createContext("/", this::handle);
            https.setExecutor(executor);
            https.start();
        }
    }

    int httpPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    int httpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    void stop() {
        tasks.shutdown();
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
    }

    // ---- Routing -------------------------------------------------------------------------

    private void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String account = authenticate(ex, method);
            if (account == null) {
                ex.getRequestBody().readAllBytes();
                ex.getResponseHeaders().set("WWW-Authenticate",
                        "Basic realm=\"" + settings.hostname + "\", charset=\"UTF-8\"");
                sendText(ex, 401, "Unauthorized");
                return;
            }
            String sp = decodePath(Http.rawPath(ex));
            if (sp.equals(QUERY_PATH)) {
                query(ex, method, account);
                return;
            }
            switch (method) {
                case "OPTIONS":
                    options(ex);
                    break;
                case "PROPFIND":
                    propfind(ex, sp);
                    break;
                case "GET":
                case "HEAD":
                    get(ex, sp);
                    break;
                case "PUT":
                    put(ex, sp);
                    break;
                case "DELETE":
                    delete(ex, sp, account);
                    break;
                case "MKCOL":
                    mkcol(ex, sp);
                    break;
                case "COPY":
                case "MOVE":
                    copyMove(ex, sp, account, method.equals("MOVE"));
                    break;
                default:
                    ex.getRequestBody().readAllBytes();
                    ex.getResponseHeaders().set("Allow", ALLOW);
                    sendText(ex, 405, "Method Not Allowed");
                    break;
            }
        } catch (DavError e) {
            try {
                sendText(ex, e.status, e.getMessage());
            } catch (IOException | RuntimeException ignore) {
            }
        } catch (Throwable t) {
            try {
                sendText(ex, 500, "Internal Server Error");
            } catch (IOException | RuntimeException ignore) {
                // Headers were already sent (e.g. the client went away mid-download).
            }
        } finally {
            ex.close();
        }
    }

    /** The account of the request: Basic credentials from the Authorization header, or with
     *  ext_auth on, from ?_basic=&lt;base64 user:pass&gt; on GET and HEAD. Null when missing or wrong. */
    private String authenticate(HttpExchange ex, String method) {
        String encoded = null;
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h != null && h.trim().regionMatches(true, 0, "Basic ", 0, 6)) {
            encoded = h.trim().substring(6).trim();
        } else if (settings.webdavExtAuth && (method.equals("GET") || method.equals("HEAD"))) {
            encoded = queryParam(Http.rawQuery(ex), "_basic");
        }
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }
        String cred;
        try {
            cred = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = cred.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String user = cred.substring(0, colon);
        Settings.Account acc = settings.accounts.get(user);
        if (acc == null || acc.password == null || !acc.password.equals(cred.substring(colon + 1))) {
            return null;
        }
        return user;
    }

    /** One query-string value; '+' stays '+' (base64 values arrive unencoded). */
    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return Http.urlDecode(pair.substring(eq + 1), false);
            }
        }
        return null;
    }

    // ---- Paths ---------------------------------------------------------------------------

    /**
     * Decodes a raw request path into a normalised share path ("/" is the WebDAV root, whose
     * folders are the shares). Percent escapes and raw bytes (a path sent unencoded arrives as
     * ISO-8859-1 characters) are both taken as UTF-8.
     */
    static String decodePath(String raw) throws DavError {
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length());
        int n = raw.length();
        for (int i = 0; i < n; i++) {
            char c = raw.charAt(i);
            if (c == '%' && i + 2 < n) {
                int hi = Character.digit(raw.charAt(i + 1), 16);
                int lo = Character.digit(raw.charAt(i + 2), 16);
                if (hi >= 0 && lo >= 0) {
                    out.write(hi * 16 + lo);
                    i += 2;
                    continue;
                }
            }
            if (c < 0x100) {
                out.write(c);
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        String s = Vfs.norm(out.toString(StandardCharsets.UTF_8));
        for (String seg : s.substring(1).split("/")) {
            if (seg.equals(".") || seg.equals("..") || seg.indexOf('\0') >= 0) {
                throw new DavError(400, "Bad path");
            }
        }
        return s;
    }

    /** The href of a share path: each segment percent-encoded, a collection ending in '/'. */
    static String href(String sp, boolean collection) {
        StringBuilder sb = new StringBuilder();
        if (!sp.equals("/")) {
            for (String seg : sp.substring(1).split("/")) {
                sb.append('/').append(Http.urlEncode(seg));
            }
        }
        if (collection || sb.length() == 0) {
            sb.append('/');
        }
        return sb.toString();
    }

    /** The local path of a share path other than "/"; null when its share does not exist. */
    private Path local(String sp) throws DavError {
        try {
            return vfs.local(sp);
        } catch (ApiException e) {
            if (e.code == ApiException.NOT_FOUND) {
                return null;
            }
            throw new DavError(400, "Bad path");
        }
    }

    /** The local path of an existing resource ("/" is the root folder); 404 otherwise. */
    private Path existing(String sp) throws DavError {
        if (sp.equals("/")) {
            return vfs.root;
        }
        Path p = local(sp);
        if (p == null || !Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
            throw new DavError(404, "Not Found");
        }
        return p;
    }

    /** The path of the Destination header (an absolute URL or an absolute path). */
    private static String destination(HttpExchange ex) throws DavError {
        String d = ex.getRequestHeaders().getFirst("Destination");
        if (d == null || d.trim().isEmpty()) {
            throw new DavError(400, "Missing Destination");
        }
        d = d.trim();
        int scheme = d.indexOf("://");
        if (scheme > 0) {
            int slash = d.indexOf('/', scheme + 3);
            d = slash < 0 ? "/" : d.substring(slash);
        }
        if (!d.startsWith("/")) {
            throw new DavError(400, "Bad Destination");
        }
        int cut = d.indexOf('?');
        if (cut >= 0) {
            d = d.substring(0, cut);
        }
        cut = d.indexOf('#');
        if (cut >= 0) {
            d = d.substring(0, cut);
        }
        return decodePath(d.replaceAll("/{2,}", "/"));
    }

    // ---- Methods -------------------------------------------------------------------------

    private void options(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        Headers h = ex.getResponseHeaders();
        h.set("DAV", "1, 2");
        h.set("Allow", ALLOW);
        h.set("MS-Author-Via", "DAV");
        ex.sendResponseHeaders(200, -1);
    }

    private void propfind(HttpExchange ex, String sp) throws DavError, IOException {
        ex.getRequestBody().readAllBytes(); // an allprop answer whatever was asked
        String depth = ex.getRequestHeaders().getFirst("Depth");
        depth = depth == null ? "infinity" : depth.trim();
        if (!depth.equals("0") && !depth.equals("1")) {
            sendBytes(ex, 403, "application/xml; charset=utf-8",
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><error xmlns=\"DAV:\"><propfind-finite-depth/></error>");
            return;
        }
        Path p = existing(sp);
        BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><multistatus xmlns=\"DAV:\">");
        response(xml, sp, p, a);
        if (depth.equals("1") && a.isDirectory()) {
            List<String> names = new ArrayList<>();
            if (sp.equals("/")) {
                names.addAll(vfs.shares());
            } else {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(p)) {
                    for (Path c : ds) {
                        names.add(c.getFileName().toString());
                    }
                }
            }
            names.sort(String.CASE_INSENSITIVE_ORDER);
            for (String name : names) {
                Path c = p.resolve(name);
                BasicFileAttributes ca;
                try {
                    ca = Files.readAttributes(c, BasicFileAttributes.class);
                } catch (IOException e) {
                    continue; // vanished or a broken link
                }
                response(xml, Vfs.child(sp, name), c, ca);
            }
        }
        xml.append("</multistatus>");
        sendBytes(ex, 207, "application/xml; charset=utf-8", xml.toString());
    }

    /** One compact response element: no whitespace anywhere, as the app's parser needs. */
    private static void response(StringBuilder xml, String sp, Path p, BasicFileAttributes a) {
        boolean dir = a.isDirectory();
        xml.append("<response><href>").append(href(sp, dir)).append("</href><propstat><prop>");
        xml.append(dir ? "<resourcetype><collection/></resourcetype>" : "<resourcetype/>");
        Instant created = a.creationTime() == null ? a.lastModifiedTime().toInstant() : a.creationTime().toInstant();
        xml.append("<creationdate>").append(RFC3339.format(created)).append("</creationdate>");
        xml.append("<getlastmodified>").append(RFC1123.format(a.lastModifiedTime().toInstant()))
                .append("</getlastmodified>");
        xml.append("<getetag>").append(esc(etag(a))).append("</getetag>");
        if (!dir) {
            String name = sp.equals("/") ? "" : Vfs.nameOf(sp);
            xml.append("<getcontenttype>").append(esc(Http.contentType(name))).append("</getcontenttype>");
            xml.append("<getcontentlength>").append(a.size()).append("</getcontentlength>");
        }
        xml.append("</prop><status>HTTP/1.1 200 OK</status></propstat></response>");
    }

    static String etag(BasicFileAttributes a) {
        long size = a.isDirectory() ? 0 : a.size();
        return "\"" + Long.toHexString(size) + "-" + Long.toHexString(a.lastModifiedTime().toMillis()) + "\"";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void get(HttpExchange ex, String sp) throws DavError, IOException {
        Path p = existing(sp);
        if (Files.isDirectory(p)) {
            ex.getResponseHeaders().set("Allow", "OPTIONS, PROPFIND, DELETE, MKCOL, COPY, MOVE");
            throw new DavError(405, "Method Not Allowed");
        }
        BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
        String etag = etag(a);
        ex.getResponseHeaders().set("ETag", etag);
        String inm = ex.getRequestHeaders().getFirst("If-None-Match");
        if (inm != null) {
            for (String t : inm.split(",")) {
                String v = t.trim();
                if (v.startsWith("W/")) {
                    v = v.substring(2);
                }
                if (v.equals("*") || v.equals(etag)) {
                    ex.sendResponseHeaders(304, -1);
                    return;
                }
            }
        }
        Http.sendFile(ex, p, false, Vfs.nameOf(sp));
    }

    private void put(HttpExchange ex, String sp) throws DavError, IOException {
        if (sp.equals("/")) {
            throw new DavError(405, "Method Not Allowed");
        }
        if (Vfs.isShareLevel(sp)) {
            throw new DavError(Files.isDirectory(vfs.root.resolve(Vfs.nameOf(sp))) ? 405 : 403, "Forbidden");
        }
        Path p = local(sp);
        if (p == null || !Files.isDirectory(p.getParent())) {
            throw new DavError(409, "Conflict");
        }
        if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
            throw new DavError(405, "Method Not Allowed");
        }
        boolean existed = Files.exists(p, LinkOption.NOFOLLOW_LINKS);
        Path tmp = p.resolveSibling("." + p.getFileName() + ".uploading-" + Auth.randomId(8));
        try {
            try (InputStream in = ex.getRequestBody(); OutputStream out = Files.newOutputStream(tmp)) {
                in.transferTo(out);
            }
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
        ex.getResponseHeaders().set("ETag", etag(Files.readAttributes(p, BasicFileAttributes.class)));
        sendText(ex, existed ? 204 : 201, existed ? "" : "Created");
    }

    private void mkcol(HttpExchange ex, String sp) throws DavError, IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 0) {
            throw new DavError(415, "Unsupported Media Type");
        }
        if (sp.equals("/")) {
            throw new DavError(405, "Method Not Allowed");
        }
        if (Vfs.isShareLevel(sp)) {
            throw new DavError(Files.exists(vfs.root.resolve(Vfs.nameOf(sp))) ? 405 : 403, "Forbidden");
        }
        Path p = local(sp);
        if (p == null) {
            throw new DavError(409, "Conflict");
        }
        if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
            throw new DavError(405, "Method Not Allowed");
        }
        if (!Files.isDirectory(p.getParent())) {
            throw new DavError(409, "Conflict");
        }
        Files.createDirectory(p);
        sendText(ex, 201, "Created");
    }

    private void delete(HttpExchange ex, String sp, String account) throws DavError, IOException {
        ex.getRequestBody().readAllBytes();
        WebDavTasks.Task t = tasks.add(account, "delete", sp, "");
        try {
            if (sp.equals("/") || Vfs.isShareLevel(sp)) {
                throw new DavError(403, "Forbidden");
            }
            Path p = existing(sp);
            Vfs.deleteTree(p);
            t.response = WebDavTasks.DONE;
        } catch (DavError e) {
            t.response = e.status;
            throw e;
        } catch (IOException | RuntimeException e) {
            t.response = 500;
            throw e;
        }
        ex.sendResponseHeaders(204, -1);
    }

    private void copyMove(HttpExchange ex, String sp, String account, boolean move) throws DavError, IOException {
        ex.getRequestBody().readAllBytes();
        String dsp = destination(ex);
        String ow = ex.getRequestHeaders().getFirst("Overwrite");
        ow = ow == null ? "T" : ow.trim().toUpperCase(Locale.ROOT);
        if (!ow.equals("T") && !ow.equals("F")) {
            throw new DavError(400, "Bad Overwrite");
        }
        boolean overwrite = ow.equals("T");
        String depth = ex.getRequestHeaders().getFirst("Depth");
        boolean shallow = !move && depth != null && depth.trim().equals("0");
        WebDavTasks.Task t = tasks.add(account, move ? "move" : "copy", sp, href(dsp, false));
        int status;
        try {
            if (sp.equals("/") || (move && Vfs.isShareLevel(sp))) {
                throw new DavError(403, "Forbidden");
            }
            Path src = existing(sp);
            if (dsp.equals("/") || Vfs.isShareLevel(dsp)) {
                throw new DavError(403, "Forbidden");
            }
            Path dst = local(dsp);
            if (dst == null || !Files.isDirectory(dst.getParent())) {
                throw new DavError(409, "Conflict");
            }
            boolean srcDir = Files.isDirectory(src, LinkOption.NOFOLLOW_LINKS);
            if (dst.equals(src) || (srcDir && dst.startsWith(src))) {
                throw new DavError(403, "Forbidden");
            }
            boolean exists = Files.exists(dst, LinkOption.NOFOLLOW_LINKS);
            if (exists && !overwrite) {
                throw new DavError(412, "Precondition Failed");
            }
            if (exists && src.startsWith(dst)) {
                throw new DavError(403, "Forbidden");
            }
            if (exists && (srcDir || Files.isDirectory(dst, LinkOption.NOFOLLOW_LINKS))) {
                Vfs.deleteTree(dst); // a replaced collection is not merged
            }
            if (move) {
                move(src, dst, t);
            } else {
                copy(src, dst, t, shallow);
            }
            if (t.cancelled) {
                throw new DavError(500, "Cancelled");
            }
            status = exists ? 204 : 201;
            t.response = WebDavTasks.DONE;
        } catch (DavError e) {
            t.response = e.status;
            throw e;
        } catch (IOException | RuntimeException e) {
            t.response = 500;
            throw e;
        }
        sendText(ex, status, status == 201 ? "Created" : "");
    }

    private static void copy(Path src, Path dst, WebDavTasks.Task t, boolean shallow) throws IOException {
        if (t.cancelled) {
            return;
        }
        if (Files.isDirectory(src, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectory(dst);
            if (!shallow) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(src)) {
                    for (Path c : ds) {
                        copy(c, dst.resolve(c.getFileName().toString()), t, false);
                    }
                }
            }
            Files.setLastModifiedTime(dst, Files.getLastModifiedTime(src));
            return;
        }
        Path tmp = dst.resolveSibling("." + dst.getFileName() + ".copying-" + t.id);
        try {
            byte[] buf = new byte[64 * 1024];
            try (InputStream in = Files.newInputStream(src); OutputStream out = Files.newOutputStream(tmp)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (t.cancelled) {
                        return;
                    }
                    out.write(buf, 0, n);
                }
            }
            Files.setLastModifiedTime(tmp, Files.getLastModifiedTime(src));
            Files.move(tmp, dst, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private static void move(Path src, Path dst, WebDavTasks.Task t) throws IOException {
        try {
            Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Another file system: copy, then remove the source.
            copy(src, dst, t, false);
            if (!t.cancelled) {
                Vfs.deleteTree(src);
            }
        }
    }

    // ---- queryWebdav.cgi -----------------------------------------------------------------

    private void query(HttpExchange ex, String method, String account) throws IOException {
        Map<String, List<String>> params = new LinkedHashMap<>();
        Http.parseForm(Http.rawQuery(ex), params);
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 0) {
            Http.parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        if (!method.equals("POST")) {
            ex.getResponseHeaders().set("Allow", "POST");
            sendText(ex, 405, "Method Not Allowed");
            return;
        }
        String action = ApiRequest.firstOf(params, "action");
        if ("version".equals(action)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("success", true);
            m.put("ext_auth", settings.webdavExtAuth);
            m.put("build", String.valueOf(settings.version.build));
            m.put("major", String.valueOf(settings.version.major));
            m.put("minor", String.valueOf(settings.version.minor));
            Http.sendJson(ex, 200, m);
            return;
        }
        String user = ApiRequest.firstOf(params, "user");
        if (user == null || user.isEmpty()) {
            user = account;
        }
        Settings.Account acc = settings.accounts.get(account);
        if (!user.equals(account) && (acc == null || !acc.admin)) {
            Http.sendJson(ex, 403, failure("permission_denied"));
            return;
        }
        if ("query".equals(action)) {
            Http.sendJson(ex, 200, tasks.list(user));
        } else if ("cancel".equals(action)) {
            String id = ApiRequest.firstOf(params, "index");
            if (id != null && tasks.cancel(user, id.trim())) {
                Http.sendJson(ex, 200, success());
            } else {
                Http.sendJson(ex, 200, failure("id_not_found"));
            }
        } else if ("clear".equals(action)) {
            tasks.clear(user, "yes".equalsIgnoreCase(ApiRequest.firstOf(params, "clearall")));
            Http.sendJson(ex, 200, success());
        } else {
            Http.sendJson(ex, 200, failure("unknown_action"));
        }
    }

    private static Map<String, Object> success() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        return m;
    }

    private static Map<String, Object> failure(String key) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("key", key);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", false);
        m.put("errorInfo", info);
        return m;
    }

    // ---- Replies -------------------------------------------------------------------------

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        sendBytes(ex, status, "text/plain; charset=utf-8", text == null ? "" : text);
    }

    private static void sendBytes(HttpExchange ex, int status, String contentType, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        if (status == 204 || status == 304 || b.length == 0) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        if (head) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
