// Storage-server stand-in of this project: a small working replacement for the network storage
// server that the app is a client of. This file answers Sharing (create, edit, getinfo, list,
// delete, clear_invalid) and serves the share links themselves under /sharing/<id>.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class SharingApi {
    static final class Link {
        final String id;
        final String owner;
        final String path;
        volatile String password;
        volatile LocalDateTime availableFrom;
        volatile LocalDateTime expireAt;
        final String cookieToken = Auth.randomId(24);

        Link(String id, String owner, String path) {
            this.id = id;
            this.owner = owner;
            this.path = path;
        }
    }

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final StorageServer srv;
    private final Vfs vfs;
    private final Map<String, Link> links = new ConcurrentHashMap<>();

    SharingApi(StorageServer srv) {
        this.srv = srv;
        this.vfs = srv.vfs;
    }

    /** "0" or empty = none; "yyyy-MM-dd" = that day (start, or end for an expiry);
     *  "yyyy-MM-dd HH:mm[:ss]" = that moment. */
    static LocalDateTime parseDate(String v, boolean end) throws ApiException {
        if (v == null) {
            return null;
        }
        v = v.trim();
        if (v.isEmpty() || v.equals("0") || v.equals("-1")) {
            return null;
        }
        try {
            if (v.length() <= 10) {
                LocalDate d = LocalDate.parse(v, DATE);
                return end ? d.atTime(LocalTime.of(23, 59, 59)) : d.atStartOfDay();
            }
            if (v.length() == 16) {
                v = v + ":00";
            }
            return LocalDateTime.parse(v.replace('T', ' '), DATE_TIME);
        } catch (RuntimeException e) {
            throw new ApiException(ApiException.INVALID_PARAMETER);
        }
    }

    private String status(Link l) {
        try {
            vfs.existing(l.path);
        } catch (ApiException e) {
            return "broken";
        }
        LocalDateTime now = LocalDateTime.now();
        if (l.expireAt != null && now.isAfter(l.expireAt)) {
            return "expired";
        }
        if (l.availableFrom != null && now.isBefore(l.availableFrom)) {
            return "inactive";
        }
        return "valid";
    }

    private String baseUrl(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
        }
        if (srv.settings.shareLinkHost != null) {
            int colon = host.lastIndexOf(':');
            host = srv.settings.shareLinkHost + (colon > host.lastIndexOf(']') ? host.substring(colon) : "");
        }
        String scheme = ex instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
        return scheme + "://" + host;
    }

    private Map<String, Object> json(Link l, ApiRequest r) {
        DateTimeFormatter f = r.version >= 3 ? DATE_TIME : DATE;
        Map<String, Object> m = new LinkedHashMap<>();
        boolean dir = false;
        try {
            dir = Files.isDirectory(vfs.existing(l.path));
        } catch (ApiException ignore) {
        }
        m.put("date_available", l.availableFrom == null ? "0" : f.format(l.availableFrom));
        m.put("date_expired", l.expireAt == null ? "0" : f.format(l.expireAt));
        m.put("has_password", l.password != null);
        m.put("id", l.id);
        m.put("isFolder", dir);
        m.put("link_owner", l.owner);
        m.put("name", Vfs.nameOf(l.path));
        m.put("path", l.path);
        // Every link reports an empty qrcode string here, whereas the real server fills this field
        // with an encoded QR code image of the link.
        m.put("qrcode", "");
        m.put("status", status(l));
        m.put("url", baseUrl(r.ex) + "/sharing/" + l.id);
        return m;
    }

    private Link mine(ApiRequest r, String id) throws ApiException {
        Link l = id == null ? null : links.get(id);
        if (l == null || !l.owner.equals(r.account())) {
            throw new ApiException(ApiException.NOT_FOUND);
        }
        return l;
    }

    Object create(ApiRequest r) throws ApiException {
        List<String> paths = r.paths("path");
        if (paths.isEmpty()) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        String password = r.str("password");
        LocalDateTime from = parseDate(r.str("date_available"), false);
        LocalDateTime to = parseDate(r.str("date_expired"), true);
        List<Link> made = new ArrayList<>();
        for (String p : paths) {
            String sp = Vfs.norm(p);
            vfs.existing(sp);
            Link l = null;
            for (Link x : links.values()) {
                if (x.owner.equals(r.account()) && x.path.equals(sp)) {
                    l = x;
                }
            }
            if (l == null) {
                l = new Link(Auth.randomId(9), r.account(), sp);
                links.put(l.id, l);
            }
            l.password = password == null || password.isEmpty() ? null : password;
            l.availableFrom = from;
            l.expireAt = to;
            made.add(l);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Link l : made) {
            out.add(json(l, r));
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("links", out);
        return d;
    }

    Object edit(ApiRequest r) throws ApiException {
        List<String> ids = r.version == 1 ? ApiRequest.splitEscaped(r.required("id")) : r.list("id");
        List<Link> targets = new ArrayList<>();
        for (String id : ids) {
            targets.add(mine(r, ApiRequest.unquote(id)));
        }
        if (targets.isEmpty()) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        LocalDateTime from = parseDate(r.str("date_available"), false);
        LocalDateTime to = parseDate(r.str("date_expired"), true);
        String password = r.str("password");
        boolean noProtection = "none".equalsIgnoreCase(r.str("protect_type"));
        for (Link l : targets) {
            if (noProtection || (password != null && password.isEmpty())) {
                l.password = null;
            } else if (password != null) {
                l.password = password;
            }
            l.availableFrom = from;
            l.expireAt = to;
        }
        return new LinkedHashMap<>();
    }

    Object getinfo(ApiRequest r) throws ApiException {
        return json(mine(r, r.required("id")), r);
    }

    Object list(ApiRequest r) {
        List<Link> mine = new ArrayList<>();
        for (Link l : links.values()) {
            if (l.owner.equals(r.account())) {
                mine.add(l);
            }
        }
        mine.sort((a, b) -> a.path.compareToIgnoreCase(b.path));
        int offset = (int) Math.max(0, r.num("offset", 0));
        long limit = r.num("limit", 0);
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = offset; i < mine.size() && (limit <= 0 || out.size() < limit); i++) {
            out.add(json(mine.get(i), r));
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("offset", offset);
        d.put("total", mine.size());
        d.put("links", out);
        return d;
    }

    Object delete(ApiRequest r) throws ApiException {
        List<String> ids = r.version == 1 && !r.json ? ApiRequest.splitEscaped(r.required("id")) : r.list("id");
        if (ids.isEmpty()) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        for (String id : ids) {
            Link l = mine(r, ApiRequest.unquote(id));
            links.remove(l.id);
        }
        return new LinkedHashMap<>();
    }

    Object clearInvalid(ApiRequest r) {
        for (Link l : new ArrayList<>(links.values())) {
            if (l.owner.equals(r.account()) && !status(l).equals("valid") && !status(l).equals("inactive")) {
                links.remove(l.id);
            }
        }
        return new LinkedHashMap<>();
    }

    // ---- The links themselves ----------------------------------------------------------------

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void html(HttpExchange ex, int status, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        Http.send(ex, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** GET/POST /sharing/<id>[/<path inside a shared folder>][?password=...][&download=1]. */
    void serve(HttpExchange ex, String rest, Map<String, List<String>> params) throws IOException {
        int slash = rest.indexOf('/');
        String id = slash < 0 ? rest : rest.substring(0, slash);
        String sub = slash < 0 ? "" : rest.substring(slash + 1);
        Link l = links.get(id);
        if (l == null) {
            html(ex, 404, "Link not found", "");
            return;
        }
        String st = status(l);
        if (!st.equals("valid")) {
            html(ex, st.equals("broken") ? 404 : 403, "Link " + st, "");
            return;
        }
        if (l.password != null) {
            String given = ApiRequest.firstOf(params, "password");
            boolean ok = l.cookieToken.equals(Http.cookies(ex).get("sharing_" + l.id));
            if (!ok && given != null && given.equals(l.password)) {
                ok = true;
                ex.getResponseHeaders().add("Set-Cookie", "sharing_" + l.id + "=" + l.cookieToken + "; path=/sharing/" + l.id);
            }
            if (!ok) {
                html(ex, 401, "Password required",
                        "<form method=\"post\"><input type=\"password\" name=\"password\">"
                                + "<input type=\"submit\" value=\"Open\"></form>");
                return;
            }
        }
        String sp = l.path;
        for (String seg : sub.split("/")) {
            if (seg.isEmpty()) {
                continue;
            }
            seg = Http.urlDecode(seg, false);
            if (seg.equals(".") || seg.equals("..") || seg.contains("/")) {
                html(ex, 404, "Not found", "");
                return;
            }
            sp = Vfs.child(sp, seg);
        }
        Path p;
        try {
            p = vfs.existing(sp);
        } catch (ApiException e) {
            html(ex, 404, "Not found", "");
            return;
        }
        boolean download = "1".equals(ApiRequest.firstOf(params, "download"));
        if (!Files.isDirectory(p)) {
            Http.sendFile(ex, p, download, p.getFileName().toString());
            return;
        }
        if (download) {
            Http.sendZip(ex, Collections.singletonList(p), p.getFileName() + ".zip", true);
            return;
        }
        String base = "/sharing/" + l.id + (sp.equals(l.path) ? "" : sp.substring(l.path.length()));
        StringBuilder sb = new StringBuilder("<p><a href=\"" + esc(base) + "?download=1\">Download all (zip)</a></p><ul>");
        List<Path> children = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(p)) {
            ds.forEach(children::add);
        }
        Collections.sort(children);
        for (Path c : children) {
            String n = c.getFileName().toString();
            sb.append("<li><a href=\"").append(esc(base + "/" + Http.urlEncode(n))).append("\">")
                    .append(esc(n)).append(Files.isDirectory(c) ? "/" : "").append("</a></li>");
        }
        sb.append("</ul>");
        html(ex, 200, Vfs.nameOf(sp), sb.toString());
    }
}
