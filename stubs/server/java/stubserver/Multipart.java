// Storage-server stand-in of this project: a small working replacement for the network storage
// server that the app is a client of. This file reads multipart/form-data bodies (uploads).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Streaming multipart/form-data reader. Text parts become fields; file parts are spooled to
 *  temp files. */
final class Multipart {

    static final class FilePart {
        final String field;
        final String filename;
        final Path temp;
        final long size;

        FilePart(String field, String filename, Path temp, long size) {
            this.field = field;
            this.filename = filename;
            this.temp = temp;
            this.size = size;
        }
    }

    final Map<String, List<String>> fields = new LinkedHashMap<>();
    final Map<String, FilePart> files = new LinkedHashMap<>();

    private final InputStream in;
    private final byte[] delim;
    private final byte[] buf = new byte[64 * 1024];
    private int pos;
    private int lim;
    private boolean eof;

    private Multipart(InputStream in, String boundary) {
        this.in = in;
        this.delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The body starts with "--boundary"; a virtual leading CRLF makes the first delimiter
        // look like all the others.
        buf[0] = '\r';
        buf[1] = '\n';
        lim = 2;
    }

    static String boundaryOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.regionMatches(true, 0, "boundary=", 0, 9)) {
                String b = p.substring(9).trim();
                if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) {
                    b = b.substring(1, b.length() - 1);
                }
                return b;
            }
        }
        return null;
    }

    /** Parses the whole body. File parts go into temp files under tempDir; the caller deletes them. */
    static Multipart parse(InputStream in, String boundary, Path tempDir) throws IOException {
        Multipart m = new Multipart(in, boundary);
        try {
            m.run(tempDir);
        } catch (IOException | RuntimeException e) {
            m.cleanup();
            throw e;
        }
        return m;
    }

    void cleanup() {
        for (FilePart f : files.values()) {
            try {
                Files.deleteIfExists(f.temp);
            } catch (IOException ignore) {
            }
        }
    }

    private void run(Path tempDir) throws IOException {
        // Skip the preamble.
        if (!copyUntilDelimiter(OutputStream.nullOutputStream())) {
            return;
        }
        while (true) {
            if (!fill(2)) {
                return;
            }
            if (buf[pos] == '-' && buf[pos + 1] == '-') {
                return; // closing delimiter
            }
            // Rest of the delimiter line (normally just CRLF).
            readLine();
            String name = null;
            String filename = null;
            String line;
            while ((line = readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String hName = line.substring(0, colon).trim();
                if (hName.equalsIgnoreCase("Content-Disposition")) {
                    name = paramOf(line.substring(colon + 1), "name");
                    String fnStar = paramOf(line.substring(colon + 1), "filename*");
                    filename = paramOf(line.substring(colon + 1), "filename");
                    if (fnStar != null) {
                        int q = fnStar.indexOf("''");
                        filename = Http.urlDecode(q >= 0 ? fnStar.substring(q + 2) : fnStar, false);
                    }
                }
            }
            if (line == null) {
                return;
            }
            if (filename != null) {
                Path temp = Files.createTempFile(tempDir, "upload-", ".part");
                long size;
                try (OutputStream out = Files.newOutputStream(temp)) {
                    CountingOutputStream cos = new CountingOutputStream(out);
                    boolean found = copyUntilDelimiter(cos);
                    size = cos.count;
                    files.put(name == null ? "" : name, new FilePart(name, filename, temp, size));
                    if (!found) {
                        return;
                    }
                }
            } else {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                boolean found = copyUntilDelimiter(bos);
                if (name != null) {
                    fields.computeIfAbsent(name, k -> new ArrayList<>())
                            .add(new String(bos.toByteArray(), StandardCharsets.UTF_8));
                }
                if (!found) {
                    return;
                }
            }
        }
    }

    /** Value of a parameter in a header value like `form-data; name="x"; filename="y"`. */
    private static String paramOf(String header, String param) {
        int i = 0;
        int n = header.length();
        while (i < n) {
            // Find the next parameter start.
            int semi = header.indexOf(';', i);
            if (semi < 0) {
                return null;
            }
            i = semi + 1;
            while (i < n && header.charAt(i) == ' ') {
                i++;
            }
            int eq = header.indexOf('=', i);
            if (eq < 0) {
                return null;
            }
            String key = header.substring(i, eq).trim();
            int v = eq + 1;
            String value;
            int end;
            if (v < n && header.charAt(v) == '"') {
                StringBuilder sb = new StringBuilder();
                int j = v + 1;
                while (j < n && header.charAt(j) != '"') {
                    char c = header.charAt(j);
                    if (c == '\\' && j + 1 < n) {
                        c = header.charAt(++j);
                    }
                    sb.append(c);
                    j++;
                }
                value = sb.toString();
                end = j + 1;
            } else {
                int s = header.indexOf(';', v);
                end = s < 0 ? n : s;
                value = header.substring(v, end).trim();
            }
            if (key.equalsIgnoreCase(param)) {
                // Clients escape quotes and line breaks inside the quoted string as %22, %0D, %0A.
                return value.replace("%22", "\"").replace("%0D", "\r").replace("%0A", "\n");
            }
            i = end;
        }
        return null;
    }

    /** Makes at least n bytes available from pos, unless the stream ends first. */
    private boolean fill(int n) throws IOException {
        if (lim - pos >= n) {
            return true;
        }
        if (pos > 0) {
            System.arraycopy(buf, pos, buf, 0, lim - pos);
            lim -= pos;
            pos = 0;
        }
        while (lim - pos < n && !eof) {
            int r = in.read(buf, lim, buf.length - lim);
            if (r < 0) {
                eof = true;
            } else {
                lim += r;
            }
        }
        return lim - pos >= n;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            if (!fill(1)) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            }
            byte b = buf[pos++];
            if (b == '\n') {
                byte[] a = line.toByteArray();
                int len = a.length;
                if (len > 0 && a[len - 1] == '\r') {
                    len--;
                }
                return new String(a, 0, len, StandardCharsets.UTF_8);
            }
            line.write(b);
        }
    }

    /** Copies bytes to sink up to the next delimiter and consumes the delimiter. */
    private boolean copyUntilDelimiter(OutputStream sink) throws IOException {
        int dl = delim.length;
        while (true) {
            boolean enough = fill(dl);
            int found = indexOf(pos, lim);
            if (found >= 0) {
                sink.write(buf, pos, found - pos);
                pos = found + dl;
                return true;
            }
            if (!enough) {
                sink.write(buf, pos, lim - pos);
                pos = lim;
                return false;
            }
            // Keep a tail that might be the start of a delimiter.
            int safe = lim - (dl - 1);
            if (safe > pos) {
                sink.write(buf, pos, safe - pos);
                pos = safe;
            }
            if (lim - pos >= buf.length - 1) {
                throw new IOException("multipart buffer overflow");
            }
            // Force reading more data next time round.
            if (!fill(lim - pos + 1)) {
                int f = indexOf(pos, lim);
                if (f >= 0) {
                    sink.write(buf, pos, f - pos);
                    pos = f + dl;
                    return true;
                }
                sink.write(buf, pos, lim - pos);
                pos = lim;
                return false;
            }
        }
    }

    private int indexOf(int from, int to) {
        byte first = delim[0];
        int last = to - delim.length;
        outer:
        for (int i = from; i <= last; i++) {
            if (buf[i] != first) {
                continue;
            }
            for (int k = 1; k < delim.length; k++) {
                if (buf[i + k] != delim[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static final class CountingOutputStream extends OutputStream {
        private final OutputStream out;
        long count;

        CountingOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            count++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            count += len;
        }
    }
}
