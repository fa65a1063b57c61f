// Storage-server stand-in of this project: a small working replacement for the network storage
// server that the app is a client of. This file answers Compress and Extract (zip archives,
// optionally password-protected).
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ArchiveApis {
    private final StorageServer srv;
    private final Vfs vfs;

    ArchiveApis(StorageServer srv) {
        this.srv = srv;
        this.vfs = srv.vfs;
    }

    /** Maps the level value (a number or a word such as store/fastest/normal/best) to 0..9. */
    static int level(String v) {
        if (v == null || v.isEmpty()) {
            return 6;
        }
        String s = v.trim().toLowerCase(Locale.ROOT);
        try {
            return Math.max(0, Math.min(9, Integer.parseInt(s)));
        } catch (NumberFormatException ignore) {
        }
        // archive_compress_level_key: store, fastest, moderate, best.
        if (s.contains("store") || s.equals("none")) {
            return 0;
        }
        if (s.contains("fast") || s.equals("low")) {
            return 1;
        }
        if (s.contains("best") || s.contains("max") || s.contains("ultra") || s.equals("high")) {
            return 9;
        }
        return 6;
    }

    Object compressStart(ApiRequest r) throws ApiException {
        List<String> paths = r.paths("path");
        String dest = r.path("dest_file_path");
        if (paths.isEmpty() || dest == null) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        String destSp = Vfs.norm(dest);
        String format = r.str("format", Vfs.ext(Vfs.nameOf(destSp))).trim().toLowerCase(Locale.ROOT);
        String password = r.str("password");
        int level = level(r.str("level"));
        String mode = r.str("mode", "").toLowerCase(Locale.ROOT);
        Tasks.Task t = new Tasks.Task(r, true) {
            /** Entries of an existing archive at the destination: name -> mtime. */
            final Map<String, Long> oldEntries = new HashMap<>();

            /** Update modes (archive_update_mode_key): add = add and replace; update = add, and
             *  replace only older entries; refreshen = replace older entries only, add nothing
             *  new; synchronize = the archive becomes exactly the sources. */
            private boolean take(String name, long mtime) {
                Long o = oldEntries.get(name);
                boolean newer = o == null || mtime > o + 1999; // zip times have 2 s steps
                if (mode.startsWith("update")) {
                    return newer;
                }
                if (mode.startsWith("refresh") || mode.startsWith("fresh")) {
                    return o != null && newer;
                }
                return true;
            }

            @Override
            void run() throws Exception {
                if (!format.equals("zip") && !format.startsWith("zip")) {
                    error(ApiException.COMPRESS_ERR, destSp);
                    return;
                }
                String destName = Vfs.nameOf(destSp);
                if (destName.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 255) {
                    error(1301, destSp);
                    return;
                }
                Path destFile = vfs.local(destSp);
                if (!Files.isDirectory(destFile.getParent())) {
                    error(ApiException.NOT_FOUND, Vfs.parentOf(destSp));
                    return;
                }
                List<Path> srcs = new ArrayList<>();
                for (String p : paths) {
                    srcs.add(vfs.existing(p));
                }
                long bytes = 0;
                for (Path s : srcs) {
                    bytes += Vfs.measure(s, () -> cancelled)[0];
                }
                total = bytes;
                Path tmp = destFile.resolveSibling("." + destName + ".part-" + taskid);
                boolean keepOld = Files.exists(destFile) && !mode.startsWith("sync");
                if (keepOld) {
                    try (ZipFormat.Reader old = new ZipFormat.Reader(destFile)) {
                        for (ZipFormat.Entry e : old.entries) {
                            oldEntries.put(e.name, e.mtime());
                        }
                    } catch (IOException ignore) {
                        // Not a zip: replaced.
                    }
                }
                try {
                    Set<String> names = new HashSet<>();
                    try (ZipFormat.Writer w = new ZipFormat.Writer(tmp, password, level)) {
                        for (Path s : srcs) {
                            add(w, s, s.getParent(), destFile, tmp, names);
                        }
                        if (keepOld && !oldEntries.isEmpty()) {
                            carryOver(w, destFile, names);
                        }
                    }
                    if (cancelled) {
                        return;
                    }
                    Files.move(tmp, destFile, StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    Files.deleteIfExists(tmp);
                }
            }

            private void add(ZipFormat.Writer w, Path p, Path base, Path destFile, Path tmp, Set<String> names)
                    throws IOException {
                if (cancelled || p.equals(destFile) || p.equals(tmp)) {
                    return;
                }
                processingPath = vfs.sharePath(p);
                String name = Http.rel(base, p);
                long mtime = Files.getLastModifiedTime(p).toMillis();
                if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
                    if (take(name + "/", mtime) || oldEntries.containsKey(name + "/")) {
                        w.addDirectory(name, mtime);
                        names.add(name + "/");
                    }
                    List<Path> children = new ArrayList<>();
                    try (DirectoryStream<Path> ds = Files.newDirectoryStream(p)) {
                        ds.forEach(children::add);
                    }
                    Collections.sort(children);
                    for (Path c : children) {
                        add(w, c, base, destFile, tmp, names);
                    }
                    return;
                }
                if (!take(name, mtime)) {
                    processed += Files.size(p);
                    return;
                }
                try (InputStream in = new CountingInput(Files.newInputStream(p))) {
                    w.addFile(name, in, mtime);
                }
                names.add(name);
            }

            /** Keeps the entries of an existing archive that the new content does not replace. */
            private void carryOver(ZipFormat.Writer w, Path destFile, Set<String> names) throws IOException {
                try (ZipFormat.Reader old = new ZipFormat.Reader(destFile)) {
                    for (ZipFormat.Entry e : old.entries) {
                        if (names.contains(e.name)) {
                            continue;
                        }
                        if (e.isDirectory()) {
                            w.addDirectory(e.name, e.mtime());
                            continue;
                        }
                        Path part = Files.createTempFile(srv.tempDir, "carry-", ".bin");
                        try {
                            try (OutputStream os = Files.newOutputStream(part)) {
                                old.extract(e, password, os);
                            }
                            try (InputStream in = Files.newInputStream(part)) {
                                w.addFile(e.name, in, e.mtime());
                            }
                        } finally {
                            Files.deleteIfExists(part);
                        }
                    }
                } catch (IOException ignore) {
                    // An existing file that cannot be read as a zip is simply replaced.
                }
            }

            /** Counts bytes read for the progress. */
            final class CountingInput extends java.io.FilterInputStream {
                CountingInput(InputStream in) {
                    super(in);
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    int n = super.read(b, off, len);
                    if (n > 0) {
                        processed += n;
                        progress = total == 0 ? 1f : Math.min(1f, (float) processed / total);
                    }
                    return n;
                }
            }
        };
        t.path = Vfs.norm(paths.get(0));
        t.params.put("path", paths);
        t.params.put("dest_file_path", destSp);
        t.params.put("format", format);
        t.params.put("level", r.str("level", ""));
        t.params.put("mode", mode);
        return srv.tasks.start(t);
    }

    Object extractStart(ApiRequest r) throws ApiException {
        String file = r.path("file_path");
        String dest = r.path("dest_folder_path");
        if (file == null || dest == null) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        String fileSp = Vfs.norm(file);
        String destSp = Vfs.norm(dest);
        boolean overwrite = r.bool("overwrite", false);
        boolean keepDir = r.bool("keep_dir", true);
        boolean subfolder = r.bool("create_subfolder", false);
        String password = r.str("password");
        Tasks.Task t = new Tasks.Task(r, true) {
            @Override
            void run() throws Exception {
                Path archive;
                Path destDir;
                try {
                    archive = vfs.existing(fileSp);
                } catch (ApiException e) {
                    error(e.code, fileSp);
                    return;
                }
                try {
                    destDir = vfs.existing(destSp);
                } catch (ApiException e) {
                    error(e.code, destSp);
                    return;
                }
                if (!Files.isDirectory(destDir)) {
                    error(ApiException.NOT_FOUND, destSp);
                    return;
                }
                ZipFormat.Reader zip;
                try {
                    zip = new ZipFormat.Reader(archive);
                } catch (IOException e) {
                    error(ApiException.EXTRACT_INVALID_ARCHIVE, fileSp);
                    return;
                }
                try (ZipFormat.Reader z = zip) {
                    for (ZipFormat.Entry e : z.entries) {
                        if (e.encrypted() && !e.isDirectory()) {
                            try {
                                z.checkPassword(e, password);
                            } catch (ZipFormat.WrongPasswordException wp) {
                                error(ApiException.EXTRACT_WRONG_PASSWORD, fileSp);
                                return;
                            }
                            break;
                        }
                    }
                    if (subfolder) {
                        String base = archive.getFileName().toString();
                        int dot = base.lastIndexOf('.');
                        if (dot > 0) {
                            base = base.substring(0, dot);
                        }
                        destDir = destDir.resolve(base);
                        Files.createDirectories(destDir);
                    }
                    long bytes = 0;
                    for (ZipFormat.Entry e : z.entries) {
                        bytes += e.size;
                    }
                    total = bytes;
                    for (ZipFormat.Entry e : z.entries) {
                        if (cancelled) {
                            return;
                        }
                        Path out = target(destDir, e.name, keepDir);
                        if (out == null) {
                            processed += e.size;
                            continue;
                        }
                        processingPath = vfs.sharePath(out);
                        if (e.isDirectory()) {
                            if (keepDir) {
                                Files.createDirectories(out);
                            }
                            continue;
                        }
                        if (Files.exists(out, LinkOption.NOFOLLOW_LINKS)) {
                            if (!overwrite) {
                                processed += e.size;
                                continue;
                            }
                            Vfs.deleteTree(out);
                        }
                        Files.createDirectories(out.getParent());
                        Path tmp = out.resolveSibling("." + out.getFileName() + ".part-" + taskid);
                        try {
                            try (OutputStream os = Files.newOutputStream(tmp)) {
                                z.extract(e, password, os);
                            }
                            Files.setLastModifiedTime(tmp, FileTime.fromMillis(e.mtime()));
                            Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
                        } catch (ZipFormat.WrongPasswordException wp) {
                            error(ApiException.EXTRACT_WRONG_PASSWORD, fileSp);
                            return;
                        } catch (ZipFormat.BadArchiveException bad) {
                            error(ApiException.EXTRACT_INVALID_DATA, fileSp);
                            return;
                        } finally {
                            Files.deleteIfExists(tmp);
                        }
                        processed += e.size;
                        progress = total == 0 ? 1f : Math.min(1f, (float) processed / total);
                    }
                }
            }
        };
        t.path = fileSp;
        t.params.put("file_path", Collections.singletonList(fileSp));
        t.params.put("dest_folder_path", destSp);
        t.params.put("overwrite", overwrite);
        t.params.put("keep_dir", keepDir);
        t.params.put("create_subfolder", subfolder);
        t.params.put("codepage", r.str("codepage", ""));
        return srv.tasks.start(t);
    }

    /** Where an entry goes; null for names that would leave the destination. */
    private static Path target(Path destDir, String name, boolean keepDir) {
        String n = name.replace('\\', '/');
        List<String> segs = new ArrayList<>();
        for (String s : n.split("/")) {
            if (s.isEmpty() || s.equals(".")) {
                continue;
            }
            if (s.equals("..")) {
                return null;
            }
            segs.add(s);
        }
        if (segs.isEmpty()) {
            return null;
        }
        if (!keepDir) {
            return destDir.resolve(segs.get(segs.size() - 1));
        }
        Path p = destDir;
        for (String s : segs) {
            p = p.resolve(s);
        }
        return p.normalize().startsWith(destDir) ? p : null;
    }
}
