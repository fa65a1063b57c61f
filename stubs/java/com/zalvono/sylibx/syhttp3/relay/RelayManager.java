// Stand-in for the maker's syhttp3 library (not available): RelayManager, which asks the relay
// service for the real address of a relay ID and keeps the result as the ID's record. The relay
// asked is this project's relay stand-in (stubs/server/java/stubserver/RelayServer.java) at the
// address in the system property com.zalvono.sylibx.syhttp3.relay.address ("host:port", default
// 127.0.0.1:5010). Each address it gives is pinged before use; the first that answers becomes the
// record. Hole punching and relay tunnels are not part of this stand-in: when no address answers,
// the ID fails as offline (errno 100).
package com.zalvono.sylibx.syhttp3.relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvono.sylibx.syhttp3.relay.ping.DefaultServicePingBuilder;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class RelayManager {
    /** System property: "host:port" of the relay service. */
    public static final String RELAY_ADDRESS_PROPERTY = "com.zalvono.sylibx.syhttp3.relay.address";
    public static final String DEFAULT_RELAY_ADDRESS = "127.0.0.1:5010";
    /** Connectivity of an address reached directly (a LAN address). */
    private static final int CONNECTIVITY_DIRECT = 2;

    private static final RelayManager INSTANCE = new RelayManager();

    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    private RelayManager() {
    }

    public static RelayManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the key's record, resolving the relay ID when needed, and stores it.
     *
     * @param checkConnection with a stored record, ping it first and resolve again only when it
     *                        does not answer
     * @param forceRefresh    resolve again even when a record is stored
     * @throws RelayException when the relay does not know the ID (4), reports it disabled (19) or
     *                        offline (100), or no address of it answers (100)
     * @throws IOException    when the relay itself cannot be reached
     */
    public RelayRecord fetchRealURL(RelayRecordKey key, DefaultServicePingBuilder pingBuilder,
                                    boolean checkConnection, boolean forceRefresh) throws IOException {
        if (pingBuilder == null) {
            pingBuilder = new DefaultServicePingBuilder();
        }
        if (!forceRefresh) {
            RelayRecord stored = RelayUtil.getRelayRecord(key);
            if (stored != null && stored.getRealURL() != null
                    && (!checkConnection || pingBuilder.ping(key, stored.getRealURL()))) {
                return stored;
            }
        }
        for (URL address : lookup(key)) {
            if (pingBuilder.ping(key, address)) {
                RelayRecord record = new RelayRecord(key, address, CONNECTIVITY_DIRECT);
                RelayUtil.setRelayRecord(key, record);
                return record;
            }
        }
        throw new RelayException(RelayException.ERRNO_SERVER_OFFLINE,
                "no address of relay ID " + key.getServerId() + " answers");
    }

    /** Asks the relay for the addresses of the key's service. */
    private List<URL> lookup(RelayRecordKey key) throws IOException {
        String relay = System.getProperty(RELAY_ADDRESS_PROPERTY, DEFAULT_RELAY_ADDRESS);
        HttpUrl url = HttpUrl.parse("http://" + relay + "/relay/lookup");
        if (url == null) {
            throw new IOException("bad relay address: " + relay);
        }
        url = url.newBuilder()
                .addQueryParameter("id", key.getServerId())
                .addQueryParameter("service", key.getServiceId())
                .build();
        List<URL> addresses = new ArrayList<>();
        try (Response response = mClient.newCall(new Request.Builder().url(url).build()).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            JsonElement json = JsonParser.parseString(body);
            if (!json.isJsonObject()) {
                throw new IOException("relay reply is no JSON object: " + body);
            }
            JsonObject reply = json.getAsJsonObject();
            if (!reply.has("success") || !reply.get("success").getAsBoolean()) {
                int errno = reply.has("errno") ? reply.get("errno").getAsInt() : RelayException.ERRNO_ID_NOT_FOUND;
                String error = reply.has("error") ? reply.get("error").getAsString() : "relay lookup failed";
                throw new RelayException(errno, error);
            }
            JsonObject data = reply.has("data") ? reply.getAsJsonObject("data") : new JsonObject();
            JsonArray list = data.has("addresses") ? data.getAsJsonArray("addresses") : new JsonArray();
            for (JsonElement e : list) {
                try {
                    addresses.add(new URL(e.getAsString()));
                } catch (MalformedURLException ignored) {
                    // an address that is no URL is skipped
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("bad relay reply", e);
        }
        return addresses;
    }
}
