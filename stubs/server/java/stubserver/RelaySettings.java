// Relay-service stand-in of this project: the settings of RelayServer (stubs/server/relay.json),
// which relay IDs it knows and the addresses it gives for each service of an ID.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of the relay stand-in. Public mutable fields, so tests can adjust them before
 * {@link RelayServer#start(RelaySettings)}.
 *
 * <pre>
 * { "bind_address": "127.0.0.1", "port": 5010,
 *   "ids": { "mystorage": { "services": { "dsm": ["http://127.0.0.1:5000"], ... } },
 *            "mystorage-off": { "errno": 100 } } }
 * </pre>
 */
public class RelaySettings {

    /** Must be a loopback address. */
    @SerializedName("bind_address")
    public String bindAddress = "127.0.0.1";

    /** 0 = any free port. */
    @SerializedName("port")
    public int port = RelayServer.DEFAULT_PORT;

    /** Relay ID (compared without case) to what the relay says about it. */
    @SerializedName("ids")
    public Map<String, Entry> ids = new LinkedHashMap<>();

    public static class Entry {
        /** When not 0, every lookup of the ID fails with this errno (19 = relay disabled on the
         *  server, 100 = server offline). */
        @SerializedName("errno")
        public int errno;

        /** Service id (dsm, dsm_https, webdav_http, webdavs_https) to the addresses given for
         *  it, e.g. "http://127.0.0.1:5000", in the order the client should try them. */
        @SerializedName("services")
        public Map<String, List<String>> services = new LinkedHashMap<>();

        public Entry() {
        }

        public Entry put(String service, String... addresses) {
            services.put(service, new ArrayList<>(List.of(addresses)));
            return this;
        }
    }

    /** Defaults for in-process use: any free port, no IDs. */
    public static RelaySettings defaults() {
        RelaySettings s = new RelaySettings();
        s.port = 0;
        return s;
    }

    public static RelaySettings load(Path file) throws IOException {
        RelaySettings s;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            s = new Gson().fromJson(r, RelaySettings.class);
        }
        if (s == null) {
            s = new RelaySettings();
        }
        if (s.ids == null) {
            s.ids = new LinkedHashMap<>();
        }
        return s;
    }
}
