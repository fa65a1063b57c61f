// Stand-in for the maker's syhttp3 library (not available): DefaultServicePingBuilder, the default
// way RelayManager checks an address of a relay ID before using it: GET <address><ping path of
// the service> (RelayUtil.getPingPongPath, e.g. /webman/pingpong.cgi) with 5 s time-outs. For a
// WebDAV service any reply counts; for the others the reply must be JSON with "success": true.
package com.zalvono.sylibx.syhttp3.relay.ping;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DefaultServicePingBuilder {
    private static volatile OkHttpClient sClient;

    /** true when the service of key answers at address (protocol, host and port are used). */
    public boolean ping(RelayRecordKey key, URL address) {
        try {
            URL url = new URL(address.getProtocol(), address.getHost(), address.getPort(),
                    RelayUtil.getPingPongPath(key.getServiceId()));
            Request request = new Request.Builder().url(url).build();
            try (Response response = client().newCall(request).execute()) {
                if (key.getServiceId().startsWith("webdav")) {
                    return true;
                }
                if (!response.isSuccessful() || response.body() == null) {
                    return false;
                }
                JsonElement body = JsonParser.parseString(response.body().string());
                if (!body.isJsonObject()) {
                    return false;
                }
                JsonObject obj = body.getAsJsonObject();
                return obj.has("success") && obj.get("success").isJsonPrimitive()
                        && obj.get("success").getAsBoolean();
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** A plain client; whether the server's certificate is trusted is decided on the real
     *  requests, not on the ping. */
    private static OkHttpClient client() {
        if (sClient == null) {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            OkHttpClient.Builder b = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .hostnameVerifier((host, session) -> true);
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                b.sslSocketFactory(ctx.getSocketFactory(), trustAll);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            sClient = b.build();
        }
        return sClient;
    }
}
