// Storage-server stand-in of this project: a small working replacement for the network storage
// server that the app is a client of. This file answers Search (start, list, stop): by name
// pattern, file type, extension, size, time, owner and group.
package stubserver;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class SearchApi {
    private final StorageServer srv;
    private final Vfs vfs;

    SearchApi(StorageServer srv) {
        this.srv = srv;
        this.vfs = srv.vfs;
    }

    final class SearchTask extends Tasks.Task {
        final List<String> results = new ArrayList<>();
        final List<String> roots;
        final Pattern name;
        final String filetype;
        final List<String> extensions = new ArrayList<>();
        final long sizeFrom;
        final long sizeTo;
        final Map<String, long[]> times = new LinkedHashMap<>();
        final String owner;
        final String group;
        final boolean recursive;

        SearchTask(ApiRequest r, List<String> roots) {
            super(r, false);
            this.roots = roots;
            String pattern = r.path("pattern");
            this.name = compile(pattern == null ? "" : pattern);
            this.filetype = r.str("filetype", "all").toLowerCase(Locale.ROOT);
            String ext = r.str("extension");
            if (ext != null) {
                for (String e : ext.split("[,;\\s]+")) {
                    e = e.trim().toLowerCase(Locale.ROOT);
                    while (e.startsWith("*") || e.startsWith(".")) {
                        e = e.substring(1);
                    }
                    if (!e.isEmpty()) {
                        extensions.add(e);
                    }
                }
            }
            this.sizeFrom = r.num("size_from", -1);
            this.sizeTo = r.num("size_to", -1);
            for (String k : new String[]{"mtime", "atime", "ctime", "crtime"}) {
                long from = r.num(k + "_from", -1);
                long to = r.num(k + "_to", -1);
                if (from >= 0 || to >= 0) {
                    times.put(k, new long[]{from, to});
                }
            }
            this.owner = r.str("owner");
            this.group = r.str("group");
            this.recursive = r.bool("recursive", true);
        }

        @Override
        void run() throws Exception {
            for (String root : roots) {
                if (cancelled) {
                    return;
                }
                Path base;
                try {
                    base = vfs.existing(root);
                } catch (ApiException e) {
                    continue;
                }
                Files.walkFileTree(base, java.util.EnumSet.noneOf(java.nio.file.FileVisitOption.class),
                        recursive ? Integer.MAX_VALUE : 1, new SimpleFileVisitor<>() {
                            @Override
                            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                                if (cancelled) {
                                    return FileVisitResult.TERMINATE;
                                }
                                if (!dir.equals(base)) {
                                    consider(dir);
                                }
                                return FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                                consider(file);
                                return cancelled ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                                return FileVisitResult.CONTINUE;
                            }
                        });
            }
        }

        private void consider(Path p) {
            Vfs.Attrs a;
            try {
                a = new Vfs.Attrs(p);
            } catch (IOException e) {
                return;
            }
            String n = p.getFileName().toString();
            processed++;
            if (!name.matcher(n).find()) {
                return;
            }
            if ((filetype.equals("file") && a.dir) || (filetype.equals("dir") && !a.dir)) {
                return;
            }
            if (!extensions.isEmpty() && (a.dir || !extensions.contains(Vfs.ext(n).toLowerCase(Locale.ROOT)))) {
                return;
            }
            if ((sizeFrom >= 0 || sizeTo >= 0) && (a.dir || (sizeFrom >= 0 && a.size < sizeFrom)
                    || (sizeTo >= 0 && a.size > sizeTo))) {
                return;
            }
            for (Map.Entry<String, long[]> t : times.entrySet()) {
                long v = t.getKey().equals("mtime") ? a.mtime : t.getKey().equals("atime") ? a.atime
                        : t.getKey().equals("ctime") ? a.ctime : a.crtime;
                long[] range = t.getValue();
                if ((range[0] >= 0 && v < range[0]) || (range[1] >= 0 && v > range[1])) {
                    return;
                }
            }
            if (owner != null && !owner.isEmpty() && !owner.equals(a.user)) {
                return;
            }
            if (group != null && !group.isEmpty() && !group.equals(a.group)) {
                return;
            }
            synchronized (results) {
                results.add(vfs.sharePath(p));
            }
        }
    }

    /** A glob (* and ?) matches the whole name; plain text matches anywhere in it. Case is ignored. */
    static Pattern compile(String pattern) {
        String p = pattern.trim();
        if (p.isEmpty()) {
            return Pattern.compile("");
        }
        if (p.contains("*") || p.contains("?")) {
            StringBuilder sb = new StringBuilder("^");
            for (char c : p.toCharArray()) {
                if (c == '*') {
                    sb.append(".*");
                } else if (c == '?') {
                    sb.append('.');
                } else {
                    sb.append(Pattern.quote(String.valueOf(c)));
                }
            }
            return Pattern.compile(sb.append('$').toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
        return Pattern.compile(Pattern.quote(p), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    Object start(ApiRequest r) throws ApiException {
        List<String> roots = r.paths("folder_path");
        if (roots.isEmpty()) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        List<String> norm = new ArrayList<>();
        for (String s : roots) {
            norm.add(Vfs.norm(s));
        }
        SearchTask t = new SearchTask(r, norm);
        t.params.put("folder_path", norm);
        return srv.tasks.start(t);
    }

    Object list(ApiRequest r) throws ApiException {
        Tasks.Task task = srv.tasks.get(r, "SYNO.FileStation.Search");
        SearchTask t = (SearchTask) task;
        boolean done = t.finished;
        List<String> snapshot;
        synchronized (t.results) {
            snapshot = new ArrayList<>(t.results);
        }
        int offset = (int) Math.max(0, r.num("offset", 0));
        long limit = r.num("limit", 0);
        List<String> additional = r.list("additional");
        List<Map<String, Object>> files = new ArrayList<>();
        int i = offset;
        for (; i < snapshot.size() && (limit <= 0 || files.size() < limit); i++) {
            String sp = snapshot.get(i);
            try {
                files.add(vfs.entry(sp, new Vfs.Attrs(vfs.existing(sp)), additional));
            } catch (ApiException | IOException e) {
                // Gone since it was found: listed by name only.
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("isdir", false);
                m.put("name", Vfs.nameOf(sp));
                m.put("path", sp);
                files.add(m);
            }
        }
        Map<String, Object> d = new LinkedHashMap<>();
        // Finished only once the caller has everything, since the app stops polling then.
        d.put("finished", done && i >= snapshot.size());
        d.put("offset", offset);
        d.put("total", snapshot.size());
        d.put("files", files);
        return d;
    }

    Object stop(ApiRequest r) throws ApiException {
        return srv.tasks.stop(r, "SYNO.FileStation.Search");
    }

    private SearchTask find(String taskId) {
        Tasks.Task t = srv.tasks.byId(taskId);
        return t instanceof SearchTask ? (SearchTask) t : null;
    }

    /** A result path (or folder) was deleted or moved away by a call made from the results. */
    void removed(String searchTaskId, String sharePath) {
        SearchTask t = find(searchTaskId);
        if (t == null) {
            return;
        }
        synchronized (t.results) {
            t.results.removeIf(p -> p.equals(sharePath) || p.startsWith(sharePath + "/"));
        }
    }

    /** A result path (or folder) was renamed by a call made from the results. */
    void renamed(String searchTaskId, String from, String to) {
        SearchTask t = find(searchTaskId);
        if (t == null) {
            return;
        }
        synchronized (t.results) {
            t.results.replaceAll(p -> p.equals(from) ? to : p.startsWith(from + "/") ? to + p.substring(from.length()) : p);
        }
    }
}
