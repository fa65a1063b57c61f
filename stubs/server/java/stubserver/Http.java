// Storage-server stand-in of this project: a small working replacement for the network storage
// server that the app is a client of. This file holds the HTTP helpers (parameters, JSON
// replies, file replies with Range, zipped folders).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helpers used by the stub server's handlers: they decode parameters and cookies from the raw
 * request URI and headers, write JSON replies (ok() wraps data as success=true with data, an empty
 * object when null), and stream single files or zipped folders, all answering HEAD with headers
 * only. sendFile honours one "bytes=" range with 206. It sends the whole file with 200 when the
 * header lists several ranges or cannot be parsed, and replies 416 when the start lies past the
 * end.
 */
final class Http {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Http() {
    }

    static String urlDecode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < n) {
                int hi = Character.digit(s.charAt(i + 1), 16);
                int lo = Character.digit(s.charAt(i + 2), 16);
                if (hi >= 0 && lo >= 0) {
                    out.write(hi * 16 + lo);
                    i += 2;
                    continue;
                }
            }
            if (c == '+' && plusIsSpace) {
                out.write(' ');
            } else if (c < 0x80) {
                out.write(c);
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                if (Character.isHighSurrogate(c) && i + 1 < n) {
                    b = s.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
                    i++;
                }
                out.write(b, 0, b.length);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static String urlEncode(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            }
        }
        return sb.toString();
    }

    /** Parses a query string or a form-urlencoded body into name -> values. */
    static void parseForm(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.computeIfAbsent(urlDecode(k, true), x -> new ArrayList<>()).add(urlDecode(v, true));
        }
    }

    /** The raw request path, kept as sent even when it begins with a doubled slash (which
     *  java.net.URI would read as an authority). */
    static String rawPath(HttpExchange ex) {
        String s = ex.getRequestURI().toString();
        int q = s.indexOf('?');
        if (q >= 0) {
            s = s.substring(0, q);
        }
        if (s.startsWith("http://") || s.startsWith("https://")) {
            int slash = s.indexOf('/', s.indexOf("//") + 2);
            s = slash < 0 ? "/" : s.substring(slash);
        }
        return s;
    }

    static String rawQuery(HttpExchange ex) {
        String s = ex.getRequestURI().toString();
        int q = s.indexOf('?');
        return q < 0 ? null : s.substring(q + 1);
    }

    static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> m = new LinkedHashMap<>();
        List<String> hs = ex.getRequestHeaders().get("Cookie");
        if (hs == null) {
            return m;
        }
        for (String h : hs) {
            for (String c : h.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) {
                    m.putIfAbsent(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
        }
        return m;
    }

    static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        byte[] b = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        send(ex, status, "application/json; charset=utf-8", b);
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } else {
            ex.getResponseBody().close();
        }
    }

    static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        m.put("data", data == null ? new LinkedHashMap<>() : data);
        return m;
    }

    static String contentType(String name) {
        String t = URLConnection.guessContentTypeFromName(name);
        if (t == null) {
            String lower = name.toLowerCase();
            if (lower.endsWith(".mp4") || lower.endsWith(".m4v")) {
                t = "video/mp4";
            } else if (lower.endsWith(".mkv")) {
                t = "video/x-matroska";
            } else if (lower.endsWith(".mp3")) {
                t = "audio/mpeg";
            } else if (lower.endsWith(".pdf")) {
                t = "application/pdf";
            } else if (lower.endsWith(".heic")) {
                t = "image/heic";
            } else if (lower.endsWith(".webp")) {
                t = "image/webp";
            } else if (lower.endsWith(".srt")) {
                t = "text/plain";
            } else {
                t = "application/octet-stream";
            }
        }
        return t;
    }

    static String disposition(boolean attachment, String name) {
        String ascii = name.replaceAll("[^\\x20-\\x7e]", "_").replace("\"", "_").replace("\\", "_");
        return (attachment ? "attachment" : "inline") + "; filename=\"" + ascii + "\"; filename*=UTF-8''"
                + urlEncode(name);
    }

    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;

    /** Sends a file, honouring a single "Range: bytes=..." request with 206. */
    static void sendFile(HttpExchange ex, Path file, boolean attachment, String name) throws IOException {
        long size = Files.size(file);
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", contentType(name));
        h.set("Accept-Ranges", "bytes");
        h.set("Content-Disposition", disposition(attachment, name));
        h.set("Last-Modified", HTTP_DATE.format(ZonedDateTime.ofInstant(
                Files.getLastModifiedTime(file).toInstant(), ZoneOffset.UTC)));
        long start = 0;
        long end = size - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.trim().toLowerCase().startsWith("bytes=") && !range.contains(",")) {
            String spec = range.trim().substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    long suffix = Long.parseLong(spec.substring(1).trim());
                    start = Math.max(0, size - suffix);
                } else if (dash > 0) {
                    start = Long.parseLong(spec.substring(0, dash).trim());
                    String e = spec.substring(dash + 1).trim();
                    if (!e.isEmpty()) {
                        end = Math.min(Long.parseLong(e), size - 1);
                    }
                }
                if (start >= size || start > end) {
                    h.set("Content-Range", "bytes */" + size);
                    sendJson(ex, 416, new ApiException(ApiException.INVALID_PARAMETER).toJson());
                    return;
                }
                status = 206;
                h.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
            } catch (NumberFormatException ignore) {
                start = 0;
                end = size - 1;
            }
        }
        long len = end - start + 1;
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            h.set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(status, -1);
            ex.getResponseBody().close();
            return;
        }
        ex.sendResponseHeaders(status, len == 0 ? -1 : len);
        try (InputStream in = Files.newInputStream(file); OutputStream os = ex.getResponseBody()) {
            in.skipNBytes(start);
            byte[] buf = new byte[64 * 1024];
            long left = len;
            while (left > 0) {
                int r = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (r < 0) {
                    break;
                }
                os.write(buf, 0, r);
                left -= r;
            }
        }
    }

    /** Streams the given files and folders as one zip (chunked). */
    static void sendZip(HttpExchange ex, List<Path> items, String zipName, boolean attachment) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", "application/zip");
        h.set("Content-Disposition", disposition(attachment, zipName));
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.sendResponseHeaders(200, -1);
            ex.getResponseBody().close();
            return;
        }
        ex.sendResponseHeaders(200, 0);
        try (ZipOutputStream zos = new ZipOutputStream(ex.getResponseBody(), StandardCharsets.UTF_8)) {
            for (Path item : items) {
                Path base = item.getParent();
                Files.walkFileTree(item, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                        ZipEntry e = new ZipEntry(rel(base, dir) + "/");
                        e.setLastModifiedTime(attrs.lastModifiedTime());
                        zos.putNextEntry(e);
                        zos.closeEntry();
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        ZipEntry e = new ZipEntry(rel(base, file));
                        e.setLastModifiedTime(attrs.lastModifiedTime());
                        zos.putNextEntry(e);
                        Files.copy(file, zos);
                        zos.closeEntry();
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exc) {
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
        }
    }

    static String rel(Path base, Path p) {
        Path r = base == null ? p : base.relativize(p);
        StringBuilder sb = new StringBuilder();
        for (Path seg : r) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(seg.toString());
        }
        return sb.toString();
    }
}
