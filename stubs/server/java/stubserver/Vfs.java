// Storage-server stand-in of this project: a small working replacement for the network storage
// server that the app is a client of. This file maps share paths ("/share/dir/file") to the
// served folder and builds the file entries the app parses (vos/Share.java).
package stubserver;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps share paths to paths under root and builds the entries and orderings of a folder listing.
 * local rejects empty, ".", ".." and NUL segments and anything that escapes root, and it reports a
 * missing or ejected share (the shared ejectedShares set) as NOT_FOUND; existing adds a check that
 * the target exists. Attrs reads the basic, unix and POSIX attributes once, falling back to mtime
 * for ctime, zero ids and a 0755/0644 mode, and it stores the permission bits as a decimal that
 * reads like the octal mode: rw-r--r-- gives 0644, then "644", then 644. entry adds only the
 * requested extra keys and skips unknown ones. comparator sorts by the chosen key and then by
 * lower-cased name; desc reverses only within each group, so folders still come first. measure
 * counts bytes, files and subfolders and stops once the supplier reports a cancel.
 */
final class Vfs {
    final Path root;
    final Settings settings;
    /** Shares of USB devices that have been ejected: hidden. */
    final Set<String> ejectedShares = ConcurrentHashMap.newKeySet();

    Vfs(Path root, Settings settings) {
        this.root = root.toAbsolutePath().normalize();
        this.settings = settings;
    }

    /** Normalises a share path: collapses doubled slashes, drops a trailing slash. */
    static String norm(String p) {
        if (p == null) {
            return null;
        }
        String s = p.replaceAll("/{2,}", "/");
        if (!s.startsWith("/")) {
            s = "/" + s;
        }
        while (s.length() > 1 && s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    static String parentOf(String sharePath) {
        int i = sharePath.lastIndexOf('/');
        return i <= 0 ? "/" : sharePath.substring(0, i);
    }

    static String nameOf(String sharePath) {
        int i = sharePath.lastIndexOf('/');
        return sharePath.substring(i + 1);
    }

    static String child(String dir, String name) {
        return dir.equals("/") ? "/" + name : dir + "/" + name;
    }

    static String shareOf(String sharePath) {
        String s = norm(sharePath).substring(1);
        int i = s.indexOf('/');
        return i < 0 ? s : s.substring(0, i);
    }

    static boolean isShareLevel(String sharePath) {
        String s = norm(sharePath);
        return s.length() > 1 && s.indexOf('/', 1) < 0;
    }

    /** Resolves a share path to a local path; the target need not exist. */
    Path local(String sharePath) throws ApiException {
        String s = norm(sharePath);
        if (s == null || s.equals("/")) {
            throw new ApiException(ApiException.INVALID_PATH);
        }
        Path p = root;
        for (String seg : s.substring(1).split("/")) {
            if (seg.isEmpty() || seg.equals(".") || seg.equals("..") || seg.indexOf('\0') >= 0) {
                throw new ApiException(ApiException.INVALID_PATH);
            }
            p = p.resolve(seg);
        }
        p = p.normalize();
        if (!p.startsWith(root) || p.equals(root)) {
            throw new ApiException(ApiException.INVALID_PATH);
        }
        String share = shareOf(s);
        Path shareDir = root.resolve(share);
        if (!Files.isDirectory(shareDir) || ejectedShares.contains(share)) {
            throw new ApiException(ApiException.NOT_FOUND);
        }
        return p;
    }

    /** Like local() but the target must exist. */
    Path existing(String sharePath) throws ApiException {
        Path p = local(sharePath);
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
            throw new ApiException(ApiException.NOT_FOUND);
        }
        return p;
    }

    String sharePath(Path local) {
        return "/" + Http.rel(root, local.toAbsolutePath().normalize());
    }

    List<String> shares() throws IOException {
        List<String> out = new ArrayList<>();
        try (var st = Files.list(root)) {
            st.filter(Files::isDirectory).forEach(p -> {
                String n = p.getFileName().toString();
                if (!ejectedShares.contains(n)) {
                    out.add(n);
                }
            });
        }
        return out;
    }

    boolean isWormShare(String sharePath) {
        return settings.wormShares.contains(shareOf(sharePath));
    }

    Settings.VirtualFolder virtualFolderAt(String sharePath) {
        String s = norm(sharePath);
        for (Settings.VirtualFolder vf : settings.virtualFolders) {
            if (vf.path != null && norm(vf.path).equals(s)) {
                return vf;
            }
        }
        return null;
    }

    /** File attributes read once per entry. */
    static final class Attrs {
        final Path path;
        final boolean dir;
        final long size;
        final long mtime;
        final long atime;
        final long ctime;
        final long crtime;
        final String user;
        final String group;
        final long uid;
        final long gid;
        final int posix;

        Attrs(Path p) throws IOException {
            path = p;
            BasicFileAttributes b = Files.readAttributes(p, BasicFileAttributes.class);
            dir = b.isDirectory();
            size = dir ? 0 : b.size();
            mtime = sec(b.lastModifiedTime());
            atime = sec(b.lastAccessTime());
            crtime = sec(b.creationTime());
            long ct = mtime;
            long u = 0;
            long g = 0;
            try {
                Map<String, Object> unix = Files.readAttributes(p, "unix:uid,gid,ctime");
                u = ((Number) unix.get("uid")).longValue();
                g = ((Number) unix.get("gid")).longValue();
                ct = sec((FileTime) unix.get("ctime"));
            } catch (UnsupportedOperationException | IllegalArgumentException | IOException ignore) {
            }
            ctime = ct;
            uid = u;
            gid = g;
            String us = "";
            String gs = "";
            int mode = dir ? 0755 : 0644;
            try {
                PosixFileAttributes px = Files.readAttributes(p, PosixFileAttributes.class);
                us = px.owner().getName();
                gs = px.group().getName();
                mode = 0;
                for (PosixFilePermission perm : px.permissions()) {
                    mode |= 1 << (8 - perm.ordinal());
                }
            } catch (UnsupportedOperationException | IOException ignore) {
            }
            user = us;
            group = gs;
            posix = Integer.parseInt(Integer.toOctalString(mode));
        }

        static long sec(FileTime t) {
            return t == null ? 0 : t.toMillis() / 1000;
        }
    }

    static String ext(String name) {
        int i = name.lastIndexOf('.');
        return i <= 0 ? "" : name.substring(i + 1);
    }

    /** One entry in the shape of vos/Share.java, with the requested additional fields. */
    Map<String, Object> entry(String sharePath, Attrs a, Collection<String> additional) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("isdir", a.dir);
        m.put("name", nameOf(sharePath));
        m.put("path", sharePath);
        if (additional == null || additional.isEmpty()) {
            return m;
        }
        Map<String, Object> ad = new LinkedHashMap<>();
        for (String key : additional) {
            switch (key) {
                case "size":
                    ad.put("size", a.size);
                    break;
                case "time": {
                    Map<String, Object> t = new LinkedHashMap<>();
                    t.put("atime", a.atime);
                    t.put("crtime", a.crtime);
                    t.put("ctime", a.ctime);
                    t.put("mtime", a.mtime);
                    ad.put("time", t);
                    break;
                }
                case "owner": {
                    Map<String, Object> o = new LinkedHashMap<>();
                    o.put("gid", a.gid);
                    o.put("group", a.group);
                    o.put("uid", a.uid);
                    o.put("user", a.user);
                    ad.put("owner", o);
                    break;
                }
                case "real_path":
                    ad.put("real_path", "/volume1" + sharePath);
                    break;
                case "perm": {
                    Map<String, Object> acl = new LinkedHashMap<>();
                    acl.put("append", true);
                    acl.put("del", true);
                    acl.put("exec", true);
                    acl.put("read", true);
                    acl.put("write", true);
                    Map<String, Object> adv = new LinkedHashMap<>();
                    adv.put("disable_download", false);
                    adv.put("disable_list", false);
                    adv.put("disable_modify", false);
                    Map<String, Object> p = new LinkedHashMap<>();
                    p.put("acl", acl);
                    p.put("acl_enable", false);
                    p.put("adv_right", adv);
                    p.put("is_acl_mode", false);
                    p.put("posix", a.posix);
                    p.put("share_right", "RW");
                    ad.put("perm", p);
                    break;
                }
                case "mount_point_type": {
                    Settings.VirtualFolder vf = a.dir ? virtualFolderAt(sharePath) : null;
                    ad.put("mount_point_type", vf == null ? "" : vf.type);
                    break;
                }
                case "type":
                    ad.put("type", a.dir ? "" : ext(nameOf(sharePath)).toUpperCase(Locale.ROOT));
                    break;
                case "worm_share": {
                    boolean worm = isWormShare(sharePath);
                    ad.put("is_worm_share", worm);
                    if (!a.dir) {
                        ad.put("worm_state", worm ? "3" : "1");
                    }
                    break;
                }
                default:
                    break;
            }
        }
        m.put("additional", ad);
        return m;
    }

    /** Sort order for sort_by/sort_direction; folders always come first. */
    static Comparator<Attrs> comparator(String sortBy, String direction) {
        Comparator<Attrs> byName = Comparator.comparing(a -> a.path.getFileName().toString().toLowerCase(Locale.ROOT));
        Comparator<Attrs> c;
        switch (sortBy == null ? "name" : sortBy) {
            case "size":
                c = Comparator.comparingLong(a -> a.size);
                break;
            case "user":
                c = Comparator.comparing(a -> a.user);
                break;
            case "group":
                c = Comparator.comparing(a -> a.group);
                break;
            case "mtime":
                c = Comparator.comparingLong(a -> a.mtime);
                break;
            case "atime":
                c = Comparator.comparingLong(a -> a.atime);
                break;
            case "crtime":
                c = Comparator.comparingLong(a -> a.crtime);
                break;
            case "posix":
                c = Comparator.comparingInt(a -> a.posix);
                break;
            case "type":
                c = Comparator.comparing(a -> a.dir ? "" : ext(a.path.getFileName().toString()).toLowerCase(Locale.ROOT));
                break;
            default:
                c = byName;
                break;
        }
        c = c.thenComparing(byName);
        if ("desc".equalsIgnoreCase(direction)) {
            c = c.reversed();
        }
        Comparator<Attrs> dirsFirst = Comparator.comparing(a -> !a.dir);
        return dirsFirst.thenComparing(c);
    }

    /** Total size, file count and folder count below a path (the path itself excluded for dirs). */
    static long[] measure(Path p, java.util.function.BooleanSupplier cancelled) throws IOException {
        long[] r = new long[3]; // bytes, files, dirs
        if (!Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
            r[0] = Files.size(p);
            r[1] = 1;
            return r;
        }
        Files.walkFileTree(p, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                if (cancelled.getAsBoolean()) {
                    return FileVisitResult.TERMINATE;
                }
                if (!dir.equals(p)) {
                    r[2]++;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                r[0] += attrs.size();
                r[1]++;
                return cancelled.getAsBoolean() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                return FileVisitResult.CONTINUE;
            }
        });
        return r;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        if (!Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
            Files.delete(p);
            return;
        }
        Files.walkFileTree(p, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** A free name "base_N.ext" next to target. */
    static Path uniqueName(Path target) {
        String name = target.getFileName().toString();
        String ext = Files.isDirectory(target) ? "" : ext(name);
        String base = ext.isEmpty() ? name : name.substring(0, name.length() - ext.length() - 1);
        for (int i = 1; ; i++) {
            Path c = target.resolveSibling(base + "_" + i + (ext.isEmpty() ? "" : "." + ext));
            if (!Files.exists(c, LinkOption.NOFOLLOW_LINKS)) {
                return c;
            }
        }
    }
}
