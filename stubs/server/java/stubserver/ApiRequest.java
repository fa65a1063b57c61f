// Storage-server stand-in of this project: a small working replacement for the network storage
// server that the app is a client of. This file is one parsed Web API request and its parameter
// rules (plain values, v1 escaping, JSON-encoded values).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameters come from the query string and the body (form-urlencoded or multipart), the body
 * winning. Rules (server-api.md 2.2):
 * <ul>
 * <li>APIs announced with requestFormat JSON get every value JSON-encoded (strings quoted, lists as
 * arrays).</li>
 * <li>Otherwise values are plain; at version 1 path-like values are escaped (backslash doubled,
 * comma as "\,") and lists are comma-joined; at version 2+ lists are joined with bare commas.</li>
 * </ul>
 */
final class ApiRequest {
    /** Returned by handlers that wrote the HTTP response themselves. */
    static final Object HANDLED = new Object();

    final HttpExchange ex;
    final Map<String, List<String>> params;
    final Map<String, Multipart.FilePart> files;
    final String api;
    final String method;
    final int version;
    final boolean json;
    Auth.Session session;

    ApiRequest(HttpExchange ex, Map<String, List<String>> params, Map<String, Multipart.FilePart> files,
               boolean jsonFormatFor) {
        this.ex = ex;
        this.params = params;
        this.files = files == null ? Collections.emptyMap() : files;
        this.api = unquote(first("api"));
        this.method = unquote(first("method"));
        int v = 1;
        try {
            String vs = unquote(first("version"));
            if (vs != null && !vs.isEmpty()) {
                v = Integer.parseInt(vs.trim());
            }
        } catch (NumberFormatException ignore) {
        }
        this.version = v;
        this.json = jsonFormatFor;
    }

    static String firstOf(Map<String, List<String>> params, String name) {
        List<String> l = params.get(name);
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    String first(String name) {
        return firstOf(params, name);
    }

    static String unquote(String s) {
        if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            try {
                JsonElement e = JsonParser.parseString(s);
                if (e.isJsonPrimitive()) {
                    return e.getAsString();
                }
            } catch (RuntimeException ignore) {
            }
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    boolean has(String name) {
        return first(name) != null;
    }

    /** A scalar value, JSON-decoded when the API takes JSON. */
    String str(String name) {
        String v = first(name);
        if (v == null) {
            return null;
        }
        if (json) {
            try {
                JsonElement e = JsonParser.parseString(v);
                if (e.isJsonPrimitive()) {
                    return e.getAsString();
                }
                if (e.isJsonArray() && e.getAsJsonArray().size() > 0) {
                    return e.getAsJsonArray().get(0).getAsString();
                }
            } catch (RuntimeException ignore) {
            }
        }
        return v;
    }

    String str(String name, String def) {
        String v = str(name);
        return v == null ? def : v;
    }

    String required(String name) throws ApiException {
        String v = str(name);
        if (v == null) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        return v;
    }

    boolean bool(String name, boolean def) {
        String v = str(name);
        if (v == null || v.isEmpty()) {
            return def;
        }
        v = v.trim().toLowerCase();
        return v.equals("true") || v.equals("yes") || v.equals("1") || v.equals("on");
    }

    /** Tri-state boolean: null when absent. */
    Boolean boolOrNull(String name) {
        String v = str(name);
        if (v == null || v.isEmpty()) {
            return null;
        }
        return bool(name, false);
    }

    long num(String name, long def) {
        String v = str(name);
        if (v == null || v.trim().isEmpty()) {
            return def;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(v.trim());
            } catch (NumberFormatException e2) {
                return def;
            }
        }
    }

    /** A plain list such as additional=size,time (never escaped). */
    List<String> list(String name) {
        String v = first(name);
        List<String> out = new ArrayList<>();
        if (v == null) {
            return out;
        }
        List<String> decoded = jsonList(v, json);
        if (decoded != null) {
            return decoded;
        }
        for (String s : v.split(",")) {
            s = s.trim();
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }

    /** A single path-like value: v1 escaping undone, JSON decoded. */
    String path(String name) {
        String v = first(name);
        if (v == null) {
            return null;
        }
        if (json || (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2)
                || (v.startsWith("[\"") && v.endsWith("\"]"))) {
            List<String> l = jsonList(v, true);
            if (l != null && !l.isEmpty()) {
                return l.get(0);
            }
        }
        return version == 1 ? unescape(v) : v;
    }

    /** A list of paths: JSON array, v1 escaped comma list, or bare comma list (v2+). */
    List<String> paths(String name) {
        String v = first(name);
        List<String> out = new ArrayList<>();
        if (v == null) {
            return out;
        }
        if (json || v.startsWith("[\"") || (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2)) {
            List<String> l = jsonList(v, true);
            if (l != null) {
                return l;
            }
        }
        if (version == 1) {
            return splitEscaped(v);
        }
        // Bare comma join: every path starts with '/', so a piece that does not was part of the
        // previous name.
        for (String piece : v.split(",", -1)) {
            if (!out.isEmpty() && !piece.startsWith("/")) {
                out.set(out.size() - 1, out.get(out.size() - 1) + "," + piece);
            } else {
                out.add(piece);
            }
        }
        out.removeIf(String::isEmpty);
        return out;
    }

    /** Decodes a JSON string or array into strings; null when v is not JSON of that shape. */
    static List<String> jsonList(String v, boolean tryIt) {
        if (!tryIt) {
            return null;
        }
        try {
            JsonElement e = JsonParser.parseString(v);
            List<String> out = new ArrayList<>();
            if (e.isJsonArray()) {
                JsonArray a = e.getAsJsonArray();
                for (JsonElement x : a) {
                    out.add(x.isJsonPrimitive() ? x.getAsString() : x.toString());
                }
                return out;
            }
            if (e.isJsonPrimitive()) {
                out.add(e.getAsString());
                return out;
            }
        } catch (RuntimeException ignore) {
        }
        return null;
    }

    /** Undoes the v1 escaping of one value: "\\" -> "\", "\," -> ",". */
    static String unescape(String v) {
        StringBuilder sb = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\\' && i + 1 < v.length()) {
                sb.append(v.charAt(++i));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Splits a v1 escaped list on unescaped commas and unescapes each element. */
    static List<String> splitEscaped(String v) {
        List<String> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\\' && i + 1 < v.length()) {
                sb.append(v.charAt(++i));
            } else if (c == ',') {
                out.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        out.add(sb.toString());
        out.removeIf(String::isEmpty);
        return out;
    }

    String account() {
        return session == null ? null : session.account;
    }

    /** Params as sent, for echoing in task objects. */
    Map<String, Object> echo(String... names) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String n : names) {
            String v = str(n);
            if (v != null) {
                m.put(n, v);
            }
        }
        return m;
    }
}
