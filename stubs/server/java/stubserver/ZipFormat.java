// Storage-server stand-in of this project: a small working replacement for the network storage
// server that the app is a client of. This file writes and reads zip archives, including the
// traditional zip password encryption, for Compress and Extract.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

final class ZipFormat {
    private ZipFormat() {
    }

    /** Traditional zip encryption (the key schedule of the zip file format). */
    static final class Crypto {
        private static final int[] CRC_TABLE = new int[256];

        static {
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                CRC_TABLE[n] = c;
            }
        }

        private int k0 = 0x12345678;
        private int k1 = 0x23456789;
        private int k2 = 0x34567890;

        Crypto(byte[] password) {
            for (byte b : password) {
                update(b);
            }
        }

        private static int crc(int crc, int b) {
            return CRC_TABLE[(crc ^ b) & 0xff] ^ (crc >>> 8);
        }

        private void update(int b) {
            k0 = crc(k0, b);
            k1 = k1 + (k0 & 0xff);
            k1 = k1 * 134775813 + 1;
            k2 = crc(k2, k1 >>> 24);
        }

        private int streamByte() {
            int t = (k2 | 2) & 0xffff;
            return ((t * (t ^ 1)) >>> 8) & 0xff;
        }

        byte encrypt(byte p) {
            int c = (p ^ streamByte()) & 0xff;
            update(p);
            return (byte) c;
        }

        byte decrypt(byte c) {
            int p = (c ^ streamByte()) & 0xff;
            update(p);
            return (byte) p;
        }
    }

    static long dosTime(long millis) {
        LocalDateTime t = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        if (t.getYear() < 1980) {
            t = LocalDateTime.of(1980, 1, 1, 0, 0);
        }
        long date = ((t.getYear() - 1980) << 9) | (t.getMonthValue() << 5) | t.getDayOfMonth();
        long time = (t.getHour() << 11) | (t.getMinute() << 5) | (t.getSecond() >> 1);
        return (date << 16) | time;
    }

    static long fromDos(long dos) {
        int date = (int) (dos >>> 16);
        int time = (int) (dos & 0xffff);
        try {
            LocalDateTime t = LocalDateTime.of(((date >> 9) & 0x7f) + 1980, Math.max(1, (date >> 5) & 0x0f),
                    Math.max(1, date & 0x1f), (time >> 11) & 0x1f, (time >> 5) & 0x3f, (time & 0x1f) * 2);
            return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return System.currentTimeMillis();
        }
    }

    /** Writes a zip file; each entry's data is deflated (and encrypted when a password is set). */
    static final class Writer implements AutoCloseable {
        private final RandomAccessFile out;
        private final byte[] password;
        private final int level;
        private final ByteArrayOutputStream central = new ByteArrayOutputStream();
        private int count;
        private final SecureRandom random = new SecureRandom();

        Writer(java.nio.file.Path file, String password, int level) throws IOException {
            this.out = new RandomAccessFile(file.toFile(), "rw");
            this.out.setLength(0);
            this.password = password == null || password.isEmpty() ? null : password.getBytes(StandardCharsets.UTF_8);
            this.level = level;
        }

        void addDirectory(String name, long mtime) throws IOException {
            add(name.endsWith("/") ? name : name + "/", null, mtime, true);
        }

        void addFile(String name, InputStream data, long mtime) throws IOException {
            add(name, data, mtime, false);
        }

        private void add(String name, InputStream data, long mtime, boolean dir) throws IOException {
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            boolean enc = password != null && !dir;
            int flags = 1 << 11; // names in UTF-8
            if (enc) {
                flags |= 1 | (1 << 3); // encrypted; check byte from the time (sizes also follow the data)
            }
            int method = dir || level == 0 ? 0 : 8;
            long dos = dosTime(mtime);
            long offset = out.getFilePointer();
            ByteArrayOutputStream h = new ByteArrayOutputStream();
            le32(h, 0x04034b50);
            le16(h, 20);
            le16(h, flags);
            le16(h, method);
            le32(h, dos);
            le32(h, 0); // crc, patched below
            le32(h, 0); // compressed size
            le32(h, 0); // size
            le16(h, nameBytes.length);
            le16(h, 0);
            h.write(nameBytes);
            out.write(h.toByteArray());

            CRC32 crc = new CRC32();
            long size = 0;
            long csize = 0;
            Crypto crypto = enc ? new Crypto(password) : null;
            if (enc) {
                byte[] header = new byte[12];
                random.nextBytes(header);
                header[11] = (byte) ((dos >> 8) & 0xff);
                for (int i = 0; i < 12; i++) {
                    header[i] = crypto.encrypt(header[i]);
                }
                out.write(header);
                csize += 12;
            }
            if (data != null) {
                byte[] buf = new byte[64 * 1024];
                byte[] cbuf = new byte[64 * 1024];
                Deflater def = method == 8 ? new Deflater(level, true) : null;
                try {
                    int n;
                    while ((n = data.read(buf)) > 0) {
                        crc.update(buf, 0, n);
                        size += n;
                        if (def != null) {
                            def.setInput(buf, 0, n);
                            while (!def.needsInput()) {
                                int c = def.deflate(cbuf);
                                csize += emit(cbuf, c, crypto);
                            }
                        } else {
                            csize += emit(buf.clone(), n, crypto);
                        }
                    }
                    if (def != null) {
                        def.finish();
                        while (!def.finished()) {
                            int c = def.deflate(cbuf);
                            csize += emit(cbuf, c, crypto);
                        }
                    }
                } finally {
                    if (def != null) {
                        def.end();
                    }
                }
            }
            long end = out.getFilePointer();
            if (enc) {
                ByteArrayOutputStream dd = new ByteArrayOutputStream();
                le32(dd, 0x08074b50);
                le32(dd, crc.getValue());
                le32(dd, csize);
                le32(dd, size);
                out.write(dd.toByteArray());
                end = out.getFilePointer();
            }
            out.seek(offset + 14);
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            le32(p, crc.getValue());
            le32(p, csize);
            le32(p, size);
            out.write(p.toByteArray());
            out.seek(end);

            le32(central, 0x02014b50);
            le16(central, (3 << 8) | 20); // made by: unix
            le16(central, 20);
            le16(central, flags);
            le16(central, method);
            le32(central, dos);
            le32(central, crc.getValue());
            le32(central, csize);
            le32(central, size);
            le16(central, nameBytes.length);
            le16(central, 0);
            le16(central, 0);
            le16(central, 0);
            le16(central, 0);
            le32(central, dir ? ((040755L << 16) | 0x10) : (0100644L << 16));
            le32(central, offset);
            central.write(nameBytes);
            count++;
        }

        private long emit(byte[] b, int n, Crypto crypto) throws IOException {
            if (crypto != null) {
                for (int i = 0; i < n; i++) {
                    b[i] = crypto.encrypt(b[i]);
                }
            }
            out.write(b, 0, n);
            return n;
        }

        @Override
        public void close() throws IOException {
            try {
                long cdOffset = out.getFilePointer();
                byte[] cd = central.toByteArray();
                out.write(cd);
                ByteArrayOutputStream e = new ByteArrayOutputStream();
                // Only the classic end record is written, with 16-bit entry counts and 32-bit
                // sizes and offsets; no ZIP64 records are written, unlike the zip format's ZIP64
                // extension for more than 65535 entries or sizes and offsets past 4 GiB.
                le32(e, 0x06054b50);
                le16(e, 0);
                le16(e, 0);
                le16(e, count);
                le16(e, count);
                le32(e, cd.length);
                le32(e, cdOffset);
                le16(e, 0);
                out.write(e.toByteArray());
            } finally {
                out.close();
            }
        }
    }

    static final class Entry {
        String name;
        int flags;
        int method;
        long dos;
        long crc;
        long csize;
        long size;
        long localOffset;
        long externalAttrs;

        boolean isDirectory() {
            return name.endsWith("/");
        }

        boolean encrypted() {
            return (flags & 1) != 0;
        }

        long mtime() {
            return fromDos(dos);
        }
    }

    /** Thrown when an encrypted entry cannot be opened with the given password. */
    static final class WrongPasswordException extends IOException {
        private static final long serialVersionUID = 1L;

        WrongPasswordException() {
            super("wrong password");
        }
    }

    /** Thrown for data that does not make a zip archive. */
    static final class BadArchiveException extends IOException {
        private static final long serialVersionUID = 1L;

        BadArchiveException(String m) {
            super(m);
        }
    }

    /** Reads a zip file through its central directory. */
    static final class Reader implements AutoCloseable {
        private final RandomAccessFile in;
        final List<Entry> entries = new ArrayList<>();

        Reader(java.nio.file.Path file) throws IOException {
            in = new RandomAccessFile(file.toFile(), "r");
            try {
                readCentral();
            } catch (IOException | RuntimeException e) {
                in.close();
                throw e instanceof BadArchiveException ? (BadArchiveException) e : new BadArchiveException(e.toString());
            }
        }

        private void readCentral() throws IOException {
            long len = in.length();
            int tail = (int) Math.min(len, 65557);
            if (tail < 22) {
                throw new BadArchiveException("too short");
            }
            byte[] b = new byte[tail];
            in.seek(len - tail);
            in.readFully(b);
            int eocd = -1;
            for (int i = tail - 22; i >= 0; i--) {
                if (b[i] == 0x50 && b[i + 1] == 0x4b && b[i + 2] == 5 && b[i + 3] == 6) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) {
                throw new BadArchiveException("no end record");
            }
            int n = u16(b, eocd + 10);
            long cdSize = u32(b, eocd + 12);
            long cdOffset = u32(b, eocd + 16);
            byte[] cd = new byte[(int) cdSize];
            in.seek(cdOffset);
            in.readFully(cd);
            int p = 0;
            for (int i = 0; i < n; i++) {
                if (u32(cd, p) != 0x02014b50L) {
                    throw new BadArchiveException("bad central entry");
                }
                Entry e = new Entry();
                e.flags = u16(cd, p + 8);
                e.method = u16(cd, p + 10);
                e.dos = u32(cd, p + 12);
                e.crc = u32(cd, p + 16);
                e.csize = u32(cd, p + 20);
                e.size = u32(cd, p + 24);
                int nl = u16(cd, p + 28);
                int xl = u16(cd, p + 30);
                int cl = u16(cd, p + 32);
                e.externalAttrs = u32(cd, p + 38);
                e.localOffset = u32(cd, p + 42);
                byte[] nb = new byte[nl];
                System.arraycopy(cd, p + 46, nb, 0, nl);
                e.name = decodeName(nb, (e.flags & (1 << 11)) != 0);
                entries.add(e);
                p += 46 + nl + xl + cl;
            }
        }

        private static String decodeName(byte[] b, boolean utf8) {
            if (utf8) {
                return new String(b, StandardCharsets.UTF_8);
            }
            try {
                return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
            } catch (CharacterCodingException ex) {
                return new String(b, Charset.forName("IBM437"));
            }
        }

        boolean anyEncrypted() {
            for (Entry e : entries) {
                if (e.encrypted() && !e.isDirectory()) {
                    return true;
                }
            }
            return false;
        }

        /** Checks the password against an encrypted entry's header (fast, before extracting). */
        void checkPassword(Entry e, String password) throws IOException {
            if (!e.encrypted()) {
                return;
            }
            // Entries with method 99, the zip format's AES encryption, are never decrypted by this
            // stub: any password, right or wrong, gives WrongPasswordException, and only the
            // traditional zip encryption in Crypto is handled.
            if (e.method == 99 || password == null || password.isEmpty()) {
                throw new WrongPasswordException();
            }
            in.seek(e.localOffset);
            byte[] lh = new byte[30];
            in.readFully(lh);
            in.seek(e.localOffset + 30 + u16(lh, 26) + u16(lh, 28));
            Crypto crypto = new Crypto(password.getBytes(StandardCharsets.UTF_8));
            byte[] header = new byte[12];
            in.readFully(header);
            byte last = 0;
            for (int i = 0; i < 12; i++) {
                last = crypto.decrypt(header[i]);
            }
            int check = (e.flags & (1 << 3)) != 0 ? (int) ((e.dos >> 8) & 0xff) : (int) ((e.crc >> 24) & 0xff);
            if ((last & 0xff) != check) {
                throw new WrongPasswordException();
            }
        }

        /** Copies the entry's content to out, checking the password and the CRC. */
        void extract(Entry e, String password, OutputStream out) throws IOException {
            in.seek(e.localOffset);
            byte[] lh = new byte[30];
            in.readFully(lh);
            if (u32(lh, 0) != 0x04034b50L) {
                throw new BadArchiveException("bad local header");
            }
            long dataStart = e.localOffset + 30 + u16(lh, 26) + u16(lh, 28);
            in.seek(dataStart);
            long remaining = e.csize;
            Crypto crypto = null;
            if (e.encrypted()) {
                if (e.method == 99 || password == null || password.isEmpty()) {
                    throw new WrongPasswordException();
                }
                crypto = new Crypto(password.getBytes(StandardCharsets.UTF_8));
                byte[] header = new byte[12];
                in.readFully(header);
                remaining -= 12;
                byte last = 0;
                for (int i = 0; i < 12; i++) {
                    last = crypto.decrypt(header[i]);
                }
                int check = (e.flags & (1 << 3)) != 0 ? (int) ((e.dos >> 8) & 0xff) : (int) ((e.crc >> 24) & 0xff);
                if ((last & 0xff) != check) {
                    throw new WrongPasswordException();
                }
            }
            // Only stored (0) and deflated (8) entries are read here; any other compression method
            // the zip format defines is rejected as a bad archive.
            if (e.method != 0 && e.method != 8) {
                throw new BadArchiveException("unsupported method " + e.method);
            }
            Inflater inf = e.method == 8 ? new Inflater(true) : null;
            CRC32 crc = new CRC32();
            byte[] buf = new byte[64 * 1024];
            byte[] obuf = new byte[64 * 1024];
            try {
                while (remaining > 0 || (inf != null && !inf.finished() && !inf.needsInput())) {
                    int n = 0;
                    if (remaining > 0) {
                        n = in.read(buf, 0, (int) Math.min(buf.length, remaining));
                        if (n < 0) {
                            throw new EOFException();
                        }
                        remaining -= n;
                        if (crypto != null) {
                            for (int i = 0; i < n; i++) {
                                buf[i] = crypto.decrypt(buf[i]);
                            }
                        }
                    }
                    if (inf == null) {
                        crc.update(buf, 0, n);
                        out.write(buf, 0, n);
                        continue;
                    }
                    if (n > 0) {
                        inf.setInput(buf, 0, n);
                    }
                    int k;
                    while ((k = inf.inflate(obuf)) > 0) {
                        crc.update(obuf, 0, k);
                        out.write(obuf, 0, k);
                    }
                    if (inf.finished()) {
                        break;
                    }
                    if (remaining == 0 && inf.needsInput()) {
                        break;
                    }
                }
            } catch (DataFormatException ex) {
                if (crypto != null) {
                    throw new WrongPasswordException();
                }
                throw new BadArchiveException("bad data");
            } finally {
                if (inf != null) {
                    inf.end();
                }
            }
            if (crc.getValue() != e.crc) {
                if (crypto != null) {
                    throw new WrongPasswordException();
                }
                throw new BadArchiveException("crc mismatch");
            }
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    static int u16(byte[] b, int o) {
        return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8);
    }

    static long u32(byte[] b, int o) {
        return (u16(b, o) | ((long) u16(b, o + 2) << 16)) & 0xffffffffL;
    }

    static void le16(ByteArrayOutputStream o, int v) {
        o.write(v & 0xff);
        o.write((v >> 8) & 0xff);
    }

    static void le32(ByteArrayOutputStream o, long v) {
        le16(o, (int) (v & 0xffff));
        le16(o, (int) ((v >> 16) & 0xffff));
    }
}
