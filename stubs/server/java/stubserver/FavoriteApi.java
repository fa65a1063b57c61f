// Storage-server stand-in of this project: a small working replacement for the network storage
// server that the app is a client of. This file answers Favorite (list, add, edit, delete,
// clear_broken); favourites are kept per account for the life of the server.
package stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class FavoriteApi {
    static final class Favorite {
        final String path;
        String name;

        Favorite(String path, String name) {
            this.path = path;
            this.name = name;
        }
    }

    private final Vfs vfs;
    private final Map<String, List<Favorite>> byAccount = new ConcurrentHashMap<>();

    FavoriteApi(StorageServer srv) {
        this.vfs = srv.vfs;
    }

    private List<Favorite> of(ApiRequest r) {
        return byAccount.computeIfAbsent(String.valueOf(r.account()), k -> new ArrayList<>());
    }

    private boolean broken(Favorite f) {
        try {
            return !Files.exists(vfs.existing(f.path));
        } catch (ApiException e) {
            return true;
        }
    }

    Object list(ApiRequest r) {
        String filter = r.str("status_filter", "all");
        List<String> additional = r.list("additional");
        List<Map<String, Object>> all = new ArrayList<>();
        List<Favorite> favs = of(r);
        synchronized (favs) {
            for (Favorite f : favs) {
                boolean broken = broken(f);
                if (("valid".equals(filter) && broken) || ("broken".equals(filter) && !broken)) {
                    continue;
                }
                Map<String, Object> m;
                if (!broken) {
                    try {
                        Path l = vfs.existing(f.path);
                        m = vfs.entry(f.path, new Vfs.Attrs(l), additional);
                    } catch (ApiException | IOException e) {
                        broken = true;
                        m = null;
                    }
                } else {
                    m = null;
                }
                if (m == null) {
                    m = new LinkedHashMap<>();
                    m.put("isdir", true);
                    m.put("path", f.path);
                }
                m.put("name", f.name);
                m.put("status", broken ? "broken" : "valid");
                all.add(m);
            }
        }
        int offset = (int) Math.max(0, r.num("offset", 0));
        long limit = r.num("limit", 0);
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = offset; i < all.size() && (limit <= 0 || out.size() < limit); i++) {
            out.add(all.get(i));
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("offset", offset);
        d.put("total", all.size());
        d.put("favorites", out);
        return d;
    }

    Object add(ApiRequest r) throws ApiException {
        String path = r.path("path");
        if (path == null) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        String sp = Vfs.norm(path);
        vfs.existing(sp);
        String name = r.str("name");
        if (name == null || name.isEmpty()) {
            name = Vfs.nameOf(sp);
        }
        List<Favorite> favs = of(r);
        synchronized (favs) {
            for (Favorite f : favs) {
                if (f.path.equals(sp)) {
                    throw new ApiException(ApiException.FAVORITE_SAME_PATH, ApiException.FAVORITE_SAME_PATH, sp, f.name);
                }
                if (f.name.equals(name)) {
                    throw new ApiException(ApiException.FAVORITE_SAME_NAME, ApiException.FAVORITE_SAME_NAME, f.path, f.name);
                }
            }
            favs.add(new Favorite(sp, name));
        }
        return new LinkedHashMap<>();
    }

    Object edit(ApiRequest r) throws ApiException {
        String path = r.path("path");
        String name = r.str("name");
        if (path == null || name == null || name.isEmpty()) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        String sp = Vfs.norm(path);
        List<Favorite> favs = of(r);
        synchronized (favs) {
            Favorite target = null;
            for (Favorite f : favs) {
                if (f.path.equals(sp)) {
                    target = f;
                } else if (f.name.equals(name)) {
                    throw new ApiException(ApiException.FAVORITE_SAME_NAME, ApiException.FAVORITE_SAME_NAME, f.path, f.name);
                }
            }
            if (target == null) {
                throw new ApiException(ApiException.NOT_FOUND);
            }
            target.name = name;
        }
        return new LinkedHashMap<>();
    }

    Object delete(ApiRequest r) throws ApiException {
        String path = r.path("path");
        if (path == null) {
            throw new ApiException(ApiException.NO_PARAMETER);
        }
        String sp = Vfs.norm(path);
        List<Favorite> favs = of(r);
        synchronized (favs) {
            if (!favs.removeIf(f -> f.path.equals(sp))) {
                throw new ApiException(ApiException.NOT_FOUND);
            }
        }
        return new LinkedHashMap<>();
    }

    Object clearBroken(ApiRequest r) {
        List<Favorite> favs = of(r);
        synchronized (favs) {
            favs.removeIf(this::broken);
        }
        return new LinkedHashMap<>();
    }
}
