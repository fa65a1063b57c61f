// Storage-server stand-in of this project: a small working replacement for the network storage
// server that the app is a client of. This file keeps the task list of the WebDAV side: one entry
// per COPY, MOVE and DELETE request an account made, as /~DSFile/queryWebdav.cgi reports it
// (action=query, cancel, clear; server-api.md section 6).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

final class WebDavTasks {

    /** "response" while the request is still being carried out. */
    static final int RUNNING = 0;
    /** "response" of a request that succeeded. */
    static final int DONE = 200;

    static final class Task {
        final String id;
        final String account;
        /** A TransferItem.ActionType name: "copy", "move" or "delete". */
        final String action;
        /** Plain share path of the source, e.g. "/home/a b.txt". */
        final String source;
        /** URL-encoded share path of the destination (the app decodes it), "" for delete. */
        final String dest;
        volatile int response = RUNNING;
        volatile boolean cancelled;

        Task(String id, String account, String action, String source, String dest) {
            this.id = id;
            this.account = account;
            this.action = action;
            this.source = source;
            this.dest = dest;
        }

        boolean finished() {
            return response != RUNNING;
        }

        Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("action", action);
            m.put("pid", PID);
            m.put("source", source);
            m.put("dest", dest);
            m.put("response", String.valueOf(response));
            return m;
        }
    }

    private static final String PID = String.valueOf(ProcessHandle.current().pid());

    /** Oldest first. */
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final AtomicLong seq = new AtomicLong();

    Task add(String account, String action, String source, String dest) {
        Task t = new Task(String.valueOf(seq.incrementAndGet()), account, action, source, dest == null ? "" : dest);
        tasks.add(t);
        return t;
    }

    /** The account's tasks, newest first, as the JSON array of action=query. */
    List<Map<String, Object>> list(String account) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = tasks.size() - 1; i >= 0; i--) {
            Task t = tasks.get(i);
            if (t.account.equals(account)) {
                out.add(t.toJson());
            }
        }
        return out;
    }

    /** action=cancel: a running task is stopped, and the task leaves the list either way.
     *  False when the account has no task with this id. */
    boolean cancel(String account, String id) {
        for (Task t : tasks) {
            if (t.account.equals(account) && t.id.equals(id)) {
                t.cancelled = true;
                tasks.remove(t);
                return true;
            }
        }
        return false;
    }

    /** action=clear: removes the finished tasks; with all, stops and removes the running ones too. */
    void clear(String account, boolean all) {
        for (Task t : tasks) {
            if (t.account.equals(account) && (all || t.finished())) {
                t.cancelled = true;
                tasks.remove(t);
            }
        }
    }

    void shutdown() {
        for (Task t : tasks) {
            t.cancelled = true;
        }
    }
}
