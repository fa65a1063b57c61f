// Storage-server stand-in of this project: a small working replacement for the network storage
// server that the app is a client of. This file runs the background tasks (delete, copy/move,
// compress, extract, MD5, folder size, search) and keeps their status.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

final class Tasks {

    /** A unit of background work. The body runs on a worker thread. */
    abstract static class Task {
        final String taskid;
        final String api;
        final String method;
        final int version;
        final String owner;
        final long crtime = System.currentTimeMillis();
        /** Shown by BackgroundTask list. */
        final boolean listed;
        final Map<String, Object> params = new LinkedHashMap<>();
        final List<Map<String, Object>> errors = Collections.synchronizedList(new ArrayList<>());
        volatile String path;
        volatile String processingPath;
        volatile long processed;
        volatile long total;
        volatile float progress;
        volatile boolean finished;
        volatile boolean cancelled;

        Task(ApiRequest r, boolean listed) {
            this.api = r.api;
            this.method = r.method;
            this.version = r.version;
            this.owner = r.account();
            this.listed = listed;
            this.taskid = r.api.substring(r.api.lastIndexOf('.') + 1) + "_" + Auth.randomId(12);
        }

        abstract void run() throws Exception;

        void error(int code, String path) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("code", code);
            if (path != null) {
                e.put("path", path);
            }
            errors.add(e);
        }

        /** Extra fields of the status reply (md5, sizes, ...). */
        void extra(Map<String, Object> m) {
        }

        /** The task object of vos/TaskListVo.Task plus any extra fields. */
        Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("taskid", taskid);
            m.put("api", api);
            m.put("method", method);
            m.put("version", version);
            m.put("crtime", String.valueOf(crtime / 1000));
            m.put("finished", finished);
            m.put("progress", finished && errors.isEmpty() ? 1.0f : progress);
            if (path != null) {
                m.put("path", path);
            }
            if (processingPath != null) {
                m.put("processing_path", processingPath);
            }
            m.put("processed_num", processed);
            m.put("total", total);
            m.put("params", params);
            synchronized (errors) {
                if (!errors.isEmpty()) {
                    m.put("errors", new ArrayList<>(errors));
                }
            }
            extra(m);
            return m;
        }
    }

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver-task");
        t.setDaemon(true);
        return t;
    });
    private final AtomicLong seq = new AtomicLong();

    Map<String, Object> start(Task t) {
        tasks.put(t.taskid, t);
        seq.incrementAndGet();
        pool.execute(() -> {
            try {
                t.run();
            } catch (ApiException e) {
                if (e.errors.isEmpty()) {
                    t.error(e.code, t.path);
                } else {
                    t.errors.addAll(e.errors);
                }
            } catch (Throwable e) {
                if (!t.cancelled) {
                    t.error(ApiException.DISK_IO, t.processingPath != null ? t.processingPath : t.path);
                }
            } finally {
                t.finished = true;
            }
        });
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("taskid", t.taskid);
        return d;
    }

    /** The caller's task with this id, of this API. */
    Task get(ApiRequest r, String api) throws ApiException {
        String id = r.str("taskid");
        if (id == null) {
            id = r.str("taskId");
        }
        if (id == null) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        Task t = tasks.get(id);
        if (t == null || (api != null && !t.api.equals(api)) || !java.util.Objects.equals(t.owner, r.account())) {
            throw new ApiException(ApiException.INVALID_PARAMETER);
        }
        return t;
    }

    /** Stops and forgets the task (the stop call of every task API). */
    Object stop(ApiRequest r, String api) throws ApiException {
        Task t = get(r, api);
        t.cancelled = true;
        tasks.remove(t.taskid);
        return new LinkedHashMap<>();
    }

    Object status(ApiRequest r, String api) throws ApiException {
        return get(r, api).toJson();
    }

    List<Task> listed(String owner) {
        List<Task> l = new ArrayList<>();
        for (Task t : tasks.values()) {
            if (t.listed && java.util.Objects.equals(t.owner, owner)) {
                l.add(t);
            }
        }
        return l;
    }

    /** SYNO.FileStation.BackgroundTask list. */
    Object list(ApiRequest r) {
        List<Task> l = listed(r.account());
        Comparator<Task> c = Comparator.comparingLong(t -> t.crtime);
        if (!"asc".equalsIgnoreCase(r.str("sort_direction", "desc"))) {
            c = c.reversed();
        }
        l.sort(c);
        int offset = (int) Math.max(0, r.num("offset", 0));
        long limit = r.num("limit", 0);
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = offset; i < l.size() && (limit <= 0 || out.size() < limit); i++) {
            out.add(l.get(i).toJson());
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("offset", offset);
        d.put("total", l.size());
        d.put("tasks", out);
        return d;
    }

    /** SYNO.FileStation.BackgroundTask clear_finished. */
    Object clearFinished(ApiRequest r) {
        for (Task t : listed(r.account())) {
            if (t.finished) {
                tasks.remove(t.taskid);
            }
        }
        return new LinkedHashMap<>();
    }

    Task byId(String id) {
        return id == null ? null : tasks.get(id);
    }

    void shutdown() {
        for (Task t : tasks.values()) {
            t.cancelled = true;
        }
        pool.shutdownNow();
    }
}
