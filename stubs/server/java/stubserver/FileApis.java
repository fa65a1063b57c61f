// Storage-server stand-in of this project: a small working replacement for the network storage
// server that the app is a client of. This file answers the file APIs: Info, Initdata, List,
// VirtualFolder, CreateFolder, Rename, Delete, CopyMove, DirSize, MD5, Worm, USB devices.
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class FileApis {
    private final StorageServer srv;
    private final Vfs vfs;

    FileApis(StorageServer srv) {
        this.srv = srv;
        this.vfs = srv.vfs;
    }

    // ---- Info, Initdata ------------------------------------------------------------------

    Object info(ApiRequest r) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("hostname", srv.settings.hostname);
        d.put("is_manager", r.session != null && r.session.admin);
        d.put("support_sharing", true);
        d.put("support_virtual_protocol", List.of("cifs", "iso"));
        // In this stub the uid is fixed at 1024 for every session, even with no session at all,
        // whereas the real server reports the uid of the account that is logged in.
        d.put("uid", 1024);
        return d;
    }

    Object initdata(ApiRequest r) {
        Settings.Version v = srv.settings.version;
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("hostname", srv.settings.hostname);
        s.put("is_admin", r.session != null && r.session.admin);
        s.put("majorversion", String.valueOf(v.major));
        s.put("minorversion", String.valueOf(v.minor));
        s.put("productversion", v.major + "." + v.minor);
        s.put("smallfixnumber", String.valueOf(v.smallfix));
        s.put("user", r.account());
        s.put("version", String.valueOf(v.build));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("Session", s);
        return d;
    }

    // ---- Listing -------------------------------------------------------------------------

    private Map<String, Object> page(List<Vfs.Attrs> all, ApiRequest r, String key) {
        all.sort(Vfs.comparator(r.str("sort_by", "name"), r.str("sort_direction", "asc")));
        int offset = (int) Math.max(0, r.num("offset", 0));
        long limit = r.num("limit", 0);
        List<String> additional = r.list("additional");
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = offset; i < all.size() && (limit <= 0 || out.size() < limit); i++) {
            Vfs.Attrs a = all.get(i);
            out.add(vfs.entry(vfs.sharePath(a.path), a, additional));
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("offset", offset);
        d.put("total", all.size());
        d.put(key, out);
        return d;
    }

    Object listShare(ApiRequest r) throws IOException {
        List<Vfs.Attrs> all = new ArrayList<>();
        for (String s : vfs.shares()) {
            all.add(new Vfs.Attrs(vfs.root.resolve(s)));
        }
        return page(all, r, "shares");
    }

    Object list(ApiRequest r) throws ApiException, IOException {
        String folder = r.path("folder_path");
        if (folder == null) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        Path dir = vfs.existing(folder);
        if (!Files.isDirectory(dir)) {
            throw new ApiException(ApiException.NOT_FOUND);
        }
        String filetype = r.str("filetype", "all");
        List<Vfs.Attrs> all = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path p : ds) {
                Vfs.Attrs a;
                try {
                    a = new Vfs.Attrs(p);
                } catch (IOException e) {
                    continue;
                }
                if (("file".equalsIgnoreCase(filetype) && a.dir) || ("dir".equalsIgnoreCase(filetype) && !a.dir)) {
                    continue;
                }
                all.add(a);
            }
        }
        return page(all, r, "files");
    }

    Object getinfo(ApiRequest r) throws ApiException {
        List<String> paths = r.paths("path");
        if (paths.isEmpty()) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        List<String> additional = r.list("additional");
        List<Map<String, Object>> out = new ArrayList<>();
        for (String p : paths) {
            String sp = Vfs.norm(p);
            try {
                Path l = vfs.existing(sp);
                out.add(vfs.entry(sp, new Vfs.Attrs(l), additional));
            } catch (ApiException | IOException e) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("code", e instanceof ApiException ? ((ApiException) e).code : ApiException.NOT_FOUND);
                m.put("name", Vfs.nameOf(sp));
                m.put("path", sp);
                out.add(m);
            }
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("files", out);
        return d;
    }

    Object virtualFolders(ApiRequest r) {
        String type = r.str("type", "cifs");
        List<Vfs.Attrs> all = new ArrayList<>();
        for (Settings.VirtualFolder vf : srv.settings.virtualFolders) {
            if (vf.path == null || !type.equalsIgnoreCase(vf.type)) {
                continue;
            }
            try {
                Path p = vfs.existing(vf.path);
                all.add(new Vfs.Attrs(p));
            } catch (ApiException | IOException ignore) {
            }
        }
        Map<String, Object> d = page(all, r, "folders");
        if (r.list("additional").contains("real_path")) {
            // real_path of a mount is what is mounted there, when known.
            for (Object o : (List<?>) d.get("folders")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) o;
                Settings.VirtualFolder vf = vfs.virtualFolderAt((String) m.get("path"));
                @SuppressWarnings("unchecked")
                Map<String, Object> ad = (Map<String, Object>) m.get("additional");
                if (vf != null && vf.source != null && ad != null) {
                    ad.put("real_path", vf.source);
                }
                if (vf != null && ad != null) {
                    ad.put("mount_point_type", vf.type);
                }
            }
        }
        return d;
    }

    // ---- CreateFolder, Rename --------------------------------------------------------------

    static void checkName(String name) throws ApiException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/")
                || name.indexOf('\0') >= 0) {
            throw new ApiException(ApiException.INVALID_PATH);
        }
        if (name.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 255) {
            throw new ApiException(412);
        }
    }

    private List<String> names(ApiRequest r, int count) {
        if (count <= 1) {
            String n = r.path("name");
            return n == null ? Collections.emptyList() : Collections.singletonList(n);
        }
        return r.version == 1 && !r.json ? ApiRequest.splitEscaped(r.first("name")) : r.list("name");
    }

    Object createFolder(ApiRequest r) throws ApiException, IOException {
        List<String> parents = r.paths("folder_path");
        List<String> names = names(r, parents.size());
        if (parents.isEmpty() || names.isEmpty()) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        boolean force = r.bool("force_parent", false);
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < parents.size(); i++) {
            String parent = Vfs.norm(parents.get(i));
            String name = names.get(Math.min(i, names.size() - 1));
            String[] segs = name.split("/");
            if (segs.length > 1 && !force) {
                throw new ApiException(ApiException.MKDIR_ERR, ApiException.INVALID_PATH, parent, name);
            }
            for (String s : segs) {
                try {
                    checkName(s);
                } catch (ApiException e) {
                    throw new ApiException(ApiException.MKDIR_ERR, e.code, parent, name);
                }
            }
            Path pdir;
            try {
                pdir = vfs.local(parent);
            } catch (ApiException e) {
                throw new ApiException(ApiException.MKDIR_ERR, e.code, parent, null);
            }
            if (!Files.isDirectory(pdir)) {
                if (!force || Files.exists(pdir)) {
                    throw new ApiException(ApiException.MKDIR_ERR, ApiException.NOT_FOUND, parent, null);
                }
            }
            String sp = parent;
            for (String s : segs) {
                sp = Vfs.child(sp, s);
            }
            Path target = vfs.local(sp);
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                throw new ApiException(ApiException.MKDIR_ERR, ApiException.FILE_EXISTS, sp, null);
            }
            Files.createDirectories(target);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("isdir", true);
            m.put("name", Vfs.nameOf(sp));
            m.put("path", sp);
            out.add(m);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("folders", out);
        return d;
    }

    Object rename(ApiRequest r) throws ApiException, IOException {
        List<String> paths = r.paths("path");
        List<String> names = names(r, paths.size());
        if (paths.isEmpty() || names.isEmpty()) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            String sp = Vfs.norm(paths.get(i));
            String name = names.get(Math.min(i, names.size() - 1));
            try {
                checkName(name);
            } catch (ApiException e) {
                throw new ApiException(ApiException.RENAME_ERR, e.code, sp, name);
            }
            Path src;
            try {
                src = vfs.existing(sp);
            } catch (ApiException e) {
                throw new ApiException(ApiException.RENAME_ERR, e.code, sp, null);
            }
            if (Vfs.isShareLevel(sp)) {
                throw new ApiException(ApiException.RENAME_ERR, ApiException.INSUFFICIENT_PRIVILEGE, sp, null);
            }
            String np = Vfs.child(Vfs.parentOf(sp), name);
            Path dst = src.resolveSibling(name);
            boolean caseOnly = !dst.equals(src) && Files.exists(dst) && Files.isSameFile(src, dst);
            if (!dst.equals(src) && Files.exists(dst, LinkOption.NOFOLLOW_LINKS) && !caseOnly) {
                throw new ApiException(ApiException.RENAME_ERR, ApiException.FILE_EXISTS, np, name);
            }
            if (!dst.equals(src)) {
                Files.move(src, dst);
                srv.search.renamed(r.str("search_taskid"), sp, np);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("isdir", Files.isDirectory(dst));
            m.put("name", name);
            m.put("path", np);
            out.add(m);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("files", out);
        return d;
    }

    // ---- Delete --------------------------------------------------------------------------

    Object deleteStart(ApiRequest r) throws ApiException {
        List<String> paths = r.paths("path");
        if (paths.isEmpty()) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        boolean recursive = r.bool("recursive", true);
        String searchTask = r.str("search_taskid");
        Tasks.Task t = new Tasks.Task(r, true) {
            @Override
            void run() throws Exception {
                List<Path> locals = new ArrayList<>();
                List<String> sps = new ArrayList<>();
                for (String p : paths) {
                    String sp = Vfs.norm(p);
                    try {
                        if (Vfs.isShareLevel(sp)) {
                            error(ApiException.INSUFFICIENT_PRIVILEGE, sp);
                            continue;
                        }
                        locals.add(vfs.existing(sp));
                        sps.add(sp);
                    } catch (ApiException e) {
                        error(e.code, sp);
                    }
                }
                long count = 0;
                for (Path l : locals) {
                    long[] m = Vfs.measure(l, () -> cancelled);
                    count += m[1] + m[2] + 1;
                }
                total = count;
                for (int i = 0; i < locals.size() && !cancelled; i++) {
                    Path l = locals.get(i);
                    if (Files.isDirectory(l, LinkOption.NOFOLLOW_LINKS) && !recursive) {
                        try (DirectoryStream<Path> ds = Files.newDirectoryStream(l)) {
                            if (ds.iterator().hasNext()) {
                                error(ApiException.DELETE_ERR, sps.get(i));
                                continue;
                            }
                        }
                    }
                    Tasks.Task self = this;
                    Files.walkFileTree(l, new SimpleFileVisitor<>() {
                        @Override
                        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                            return self.cancelled ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                            processingPath = vfs.sharePath(file);
                            Files.delete(file);
                            step();
                            return self.cancelled ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                            processingPath = vfs.sharePath(dir);
                            Files.delete(dir);
                            step();
                            return self.cancelled ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                        }
                    });
                    srv.search.removed(searchTask, sps.get(i));
                }
            }

            private void step() {
                processed++;
                progress = total == 0 ? 1f : Math.min(1f, (float) processed / total);
            }
        };
        t.path = Vfs.norm(paths.get(0));
        t.params.put("path", paths);
        t.params.put("recursive", recursive);
        t.params.put("accurate_progress", r.bool("accurate_progress", true));
        return srv.tasks.start(t);
    }

    // ---- CopyMove ------------------------------------------------------------------------

    Object copyMoveStart(ApiRequest r) throws ApiException {
        List<String> paths = r.paths("path");
        String dest = r.path("dest_folder_path");
        if (paths.isEmpty() || dest == null) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        boolean removeSrc = r.bool("remove_src", false);
        Boolean overwrite = r.boolOrNull("overwrite");
        String searchTask = r.str("search_taskid");
        String destSp = Vfs.norm(dest);
        Tasks.Task t = new Tasks.Task(r, true) {
            final byte[] buf = new byte[64 * 1024];

            @Override
            void run() throws Exception {
                Path destDir;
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
                List<Path> srcs = new ArrayList<>();
                List<String> srcSps = new ArrayList<>();
                String conflict = null;
                for (String p : paths) {
                    String sp = Vfs.norm(p);
                    Path src;
                    try {
                        src = vfs.existing(sp);
                    } catch (ApiException e) {
                        error(e.code, sp);
                        return;
                    }
                    if (removeSrc && Vfs.isShareLevel(sp)) {
                        error(ApiException.INSUFFICIENT_PRIVILEGE, sp);
                        return;
                    }
                    Path target = destDir.resolve(src.getFileName().toString());
                    if (Files.isDirectory(src) && destDir.startsWith(src)) {
                        // Into itself or one of its own subfolders.
                        error(ApiException.MVCP_DEST_ERR, sp);
                        return;
                    }
                    if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                        if (target.equals(src) && removeSrc) {
                            continue; // moving into its own folder changes nothing
                        }
                        if (overwrite == null && conflict == null) {
                            conflict = vfs.sharePath(target);
                        }
                        if (target.equals(src) && Boolean.TRUE.equals(overwrite)) {
                            error(ApiException.MVCP_PATH_CONFLICT, sp);
                            return;
                        }
                    }
                    srcs.add(src);
                    srcSps.add(sp);
                }
                if (conflict != null) {
                    error(ApiException.MVCP_NO_OVERWRITE_INFO, conflict);
                    return;
                }
                long bytes = 0;
                for (Path s : srcs) {
                    bytes += Vfs.measure(s, () -> cancelled)[0];
                }
                total = bytes;
                for (int i = 0; i < srcs.size() && !cancelled; i++) {
                    Path src = srcs.get(i);
                    Path target = destDir.resolve(src.getFileName().toString());
                    if (target.equals(src)) {
                        continue; // copy onto itself with overwrite=false: skipped
                    }
                    if (removeSrc) {
                        move(src, target);
                        srv.search.removed(searchTask, srcSps.get(i));
                    } else {
                        copy(src, target);
                    }
                }
            }

            private void advance(long n) {
                processed += n;
                progress = total == 0 ? 1f : Math.min(1f, (float) processed / total);
            }

            private void copy(Path src, Path target) throws IOException {
                if (cancelled) {
                    return;
                }
                processingPath = vfs.sharePath(src);
                if (Files.isDirectory(src, LinkOption.NOFOLLOW_LINKS)) {
                    if (Files.exists(target, LinkOption.NOFOLLOW_LINKS) && !Files.isDirectory(target)) {
                        if (!Boolean.TRUE.equals(overwrite)) {
                            advance(Vfs.measure(src, () -> cancelled)[0]);
                            return;
                        }
                        Files.delete(target);
                    }
                    Files.createDirectories(target);
                    try (DirectoryStream<Path> ds = Files.newDirectoryStream(src)) {
                        for (Path c : ds) {
                            copy(c, target.resolve(c.getFileName().toString()));
                        }
                    }
                    Files.setLastModifiedTime(target, Files.getLastModifiedTime(src));
                    return;
                }
                long size = Files.size(src);
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    if (!Boolean.TRUE.equals(overwrite)) {
                        advance(size);
                        return;
                    }
                    Vfs.deleteTree(target);
                }
                Path tmp = target.resolveSibling("." + target.getFileName() + ".copying-" + taskid);
                try (InputStream in = Files.newInputStream(src); OutputStream out = Files.newOutputStream(tmp)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        if (cancelled) {
                            break;
                        }
                        out.write(buf, 0, n);
                        advance(n);
                        srv.holdWhileAsked(() -> cancelled);
                    }
                }
                if (cancelled) {
                    Files.deleteIfExists(tmp);
                    return;
                }
                Files.setLastModifiedTime(tmp, Files.getLastModifiedTime(src));
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }

            private void move(Path src, Path target) throws IOException {
                if (cancelled) {
                    return;
                }
                processingPath = vfs.sharePath(src);
                boolean srcDir = Files.isDirectory(src, LinkOption.NOFOLLOW_LINKS);
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    if (srcDir && Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
                        try (DirectoryStream<Path> ds = Files.newDirectoryStream(src)) {
                            List<Path> children = new ArrayList<>();
                            ds.forEach(children::add);
                            for (Path c : children) {
                                move(c, target.resolve(c.getFileName().toString()));
                            }
                        }
                        try (DirectoryStream<Path> ds = Files.newDirectoryStream(src)) {
                            if (!ds.iterator().hasNext()) {
                                Files.delete(src);
                            }
                        }
                        return;
                    }
                    if (!Boolean.TRUE.equals(overwrite)) {
                        advance(Vfs.measure(src, () -> cancelled)[0]);
                        return;
                    }
                    Vfs.deleteTree(target);
                }
                long size = Vfs.measure(src, () -> false)[0];
                try {
                    Files.move(src, target);
                    advance(size);
                } catch (IOException e) {
                    // Another file system: copy, then remove the source.
                    copy(src, target);
                    if (!cancelled) {
                        Vfs.deleteTree(src);
                    }
                }
            }
        };
        t.path = Vfs.norm(paths.get(0));
        t.params.put("path", paths);
        t.params.put("dest_folder_path", destSp);
        t.params.put("remove_src", removeSrc);
        t.params.put("accurate_progress", r.bool("accurate_progress", true));
        if (overwrite != null) {
            t.params.put("overwrite", overwrite);
        }
        return srv.tasks.start(t);
    }

    // ---- DirSize, MD5 --------------------------------------------------------------------

    Object dirSizeStart(ApiRequest r) throws ApiException {
        List<String> paths = r.paths("path");
        if (paths.isEmpty()) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        Tasks.Task t = new Tasks.Task(r, false) {
            volatile long numDir;
            volatile long numFile;
            volatile long totalSize;

            @Override
            void run() throws Exception {
                for (String p : paths) {
                    Path l = vfs.existing(p);
                    long[] m = Vfs.measure(l, () -> cancelled);
                    totalSize += m[0];
                    numFile += m[1];
                    numDir += m[2];
                }
            }

            @Override
            void extra(Map<String, Object> m) {
                m.put("num_dir", numDir);
                m.put("num_file", numFile);
                m.put("total_size", totalSize);
            }
        };
        t.path = Vfs.norm(paths.get(0));
        t.params.put("path", paths);
        return srv.tasks.start(t);
    }

    Object md5Start(ApiRequest r) throws ApiException {
        String fp = r.path("file_path");
        if (fp == null) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        String sp = Vfs.norm(fp);
        Tasks.Task t = new Tasks.Task(r, false) {
            volatile String md5;

            @Override
            void run() throws Exception {
                Path l = vfs.existing(sp);
                if (Files.isDirectory(l)) {
                    throw new ApiException(ApiException.INVALID_PARAMETER);
                }
                total = Files.size(l);
                MessageDigest d = MessageDigest.getInstance("MD5");
                byte[] buf = new byte[64 * 1024];
                try (InputStream in = Files.newInputStream(l)) {
                    int n;
                    while ((n = in.read(buf)) > 0 && !cancelled) {
                        d.update(buf, 0, n);
                        processed += n;
                        progress = total == 0 ? 1f : (float) processed / total;
                    }
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : d.digest()) {
                    sb.append(String.format("%02x", b));
                }
                md5 = sb.toString();
            }

            @Override
            void extra(Map<String, Object> m) {
                if (md5 != null) {
                    m.put("md5", md5);
                }
            }
        };
        t.path = sp;
        t.params.put("file_path", Collections.singletonList(sp));
        return srv.tasks.start(t);
    }

    // ---- Worm, USB -----------------------------------------------------------------------

    Object wormGet(ApiRequest r) throws ApiException, IOException {
        String p = r.first("path");
        if (p == null) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        p = ApiRequest.unquote(p);
        Path l = vfs.existing(p);
        boolean worm = vfs.isWormShare(p);
        boolean dir = Files.isDirectory(l);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("worm_state", !worm ? "1" : dir ? "2" : "3");
        if (worm && !dir) {
            d.put("last_update_time", Files.getLastModifiedTime(l).toMillis() / 1000);
        }
        return d;
    }

    Object usbList(ApiRequest r) {
        List<Map<String, Object>> devices = new ArrayList<>();
        for (Settings.UsbDevice u : srv.settings.usb) {
            if (u.share == null || vfs.ejectedShares.contains(u.share)) {
                continue;
            }
            Map<String, Object> part = new LinkedHashMap<>();
            part.put("filesystem", u.filesystem);
            part.put("name_id", u.devId + "p1");
            part.put("partition_title", u.title + " Partition 1");
            part.put("share_name", u.share);
            part.put("status", "normal");
            part.put("total_size_mb", String.valueOf(u.totalSizeMb));
            long used = 0;
            try {
                used = Vfs.measure(vfs.root.resolve(u.share), () -> false)[0] / (1024 * 1024);
            } catch (IOException ignore) {
            }
            part.put("used_size_mb", String.valueOf(used));
            Map<String, Object> dev = new LinkedHashMap<>();
            dev.put("dev_id", u.devId);
            dev.put("dev_title", u.title);
            dev.put("dev_type", "usbDisk");
            dev.put("status", "normal");
            if (r.list("additional").contains("partitions")) {
                dev.put("partitions", List.of(part));
            }
            devices.add(dev);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("devices", devices);
        return d;
    }

    Object usbEject(ApiRequest r) throws ApiException {
        String id = r.required("dev_id");
        for (Settings.UsbDevice u : srv.settings.usb) {
            if (id.equals(u.devId) && u.share != null && !vfs.ejectedShares.contains(u.share)) {
                vfs.ejectedShares.add(u.share);
                return new LinkedHashMap<>();
            }
        }
        throw new ApiException(ApiException.INVALID_PARAMETER);
    }
}
