// Stand-in for the maker's syhttp3 library (not available): SyHttpClient, the OkHttp 4 client
// that the app's connection managers configure (time-outs, certificate switch, connection specs,
// cookie handler, interceptors) and call through newCall / getClient. Requests to a relay ID
// host are sent to the ID's real address, as RelayUtil knows it (resolving it through
// RelayManager first). The hole-punch settings are kept; this stand-in punches no holes.
package com.zalvono.sylibx.syhttp3;

import android.content.Context;

import com.zalvono.sylibx.syhttp3.relay.RelayManager;
import com.zalvono.sylibx.syhttp3.relay.RelayRecord;
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey;
import com.zalvono.sylibx.syhttp3.relay.ping.DefaultServicePingBuilder;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SyHttpClient {

    /** Set by the app at start; cookies go to the host a request is sent to. */
    public static boolean autoWrapQcCookieJar = false;

    private static volatile boolean sUseHolePunch = false;
    private static volatile int sHolePunchTimeout = 0;

    private final OkHttpClient.Builder mBuilder;
    private final String mUserAgent;
    private final List<Interceptor> mInterceptors = new ArrayList<>();
    private final List<Interceptor> mNetworkInterceptors = new ArrayList<>();
    private boolean mVerifyCertificate = true;
    private OkHttpClient mClient;

    public SyHttpClient() {
        this(new OkHttpClient(), null);
    }

    public SyHttpClient(OkHttpClient base, String userAgent) {
        mBuilder = base.newBuilder();
        mUserAgent = userAgent;
    }

    public static void setUseHolePunch(Context context, boolean useHolePunch) {
        sUseHolePunch = useHolePunch;
    }

    /** Seconds; 0 keeps the default. */
    public static void setHolePunchTimeout(int timeoutSeconds) {
        sHolePunchTimeout = timeoutSeconds;
    }

    /** Stand-in only: the hole-punch time-out last set, in seconds. */
    public static int getHolePunchTimeout() {
        return sHolePunchTimeout;
    }

    public synchronized void setConnectTimeout(long timeout, TimeUnit unit) {
        mBuilder.connectTimeout(timeout, unit);
        mClient = null;
    }

    public synchronized void setReadTimeout(long timeout, TimeUnit unit) {
        mBuilder.readTimeout(timeout, unit);
        mClient = null;
    }

    /**
     * false accepts any server certificate and host name at the TLS level; whether the user trusts
     * the certificate is then up to an interceptor such as SynoCertificateInterceptor.
     */
    public synchronized void setVerifyCertificate(boolean verify) {
        mVerifyCertificate = verify;
        mClient = null;
    }

    public synchronized SyHttpClient connectionSpecs(ConnectionSpec... specs) {
        mBuilder.connectionSpecs(Arrays.asList(specs));
        mClient = null;
        return this;
    }

    public synchronized void setCookieHandler(CookieHandler cookieHandler) {
        mBuilder.cookieJar(cookieHandler == null ? CookieJar.NO_COOKIES : new CookieHandlerJar(cookieHandler));
        mClient = null;
    }

    public synchronized void addInterceptor(Interceptor interceptor) {
        mInterceptors.add(interceptor);
        mClient = null;
    }

    /** An interceptor that runs on the connection, before the request is sent on it. */
    public synchronized void addNetworkInterceptor(Interceptor interceptor) {
        mNetworkInterceptors.add(interceptor);
        mClient = null;
    }

    public synchronized OkHttpClient getClient() {
        if (mClient == null) {
            OkHttpClient.Builder b = mBuilder.build().newBuilder();
            b.interceptors().add(0, new RelayInterceptor());
            if (mUserAgent != null) {
                final String ua = mUserAgent;
                b.interceptors().add(chain -> chain.proceed(
                        chain.request().newBuilder().header("User-Agent", ua).build()));
            }
            b.interceptors().addAll(mInterceptors);
            b.networkInterceptors().addAll(mNetworkInterceptors);
            if (!mVerifyCertificate) {
                X509TrustManager trustAll = new TrustAllManager();
                try {
                    SSLContext ctx = SSLContext.getInstance("TLS");
                    ctx.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                    b.sslSocketFactory(ctx.getSocketFactory(), trustAll);
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
                b.hostnameVerifier((host, session) -> true);
            }
            mClient = b.build();
        }
        return mClient;
    }

    public Call newCall(Request request) {
        return getClient().newCall(request);
    }

    private static final class TrustAllManager implements X509TrustManager {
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
    }

    /** Sends a request for a relay ID host to the real address of that ID. */
    private static final class RelayInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl url = request.url();
            if (!RelayUtil.isQuickConnectId(url.host())) {
                return chain.proceed(request);
            }
            boolean isHttps = url.isHttps();
            RelayRecordKey key = RelayRecordKey.getInstance(url.host(), isHttps);
            RelayRecord record = RelayUtil.getRelayRecord(key);
            if (record == null || record.getRealURL() == null) {
                RelayUtil.newRelayRecord(url.host(), isHttps);
                record = RelayManager.getInstance().fetchRealURL(key, new DefaultServicePingBuilder(), false, false);
            }
            URL real = record.getRealURL();
            HttpUrl target = url.newBuilder()
                    .scheme(real.getProtocol())
                    .host(real.getHost())
                    .port(real.getPort() != -1 ? real.getPort() : HttpUrl.defaultPort(real.getProtocol()))
                    .build();
            return chain.proceed(request.newBuilder().url(target).build());
        }
    }

    /** OkHttp cookie jar over a java.net.CookieHandler (such as a CookieManager on a cookie store). */
    static final class CookieHandlerJar implements CookieJar {
        private final CookieHandler mHandler;

        CookieHandlerJar(CookieHandler handler) {
            mHandler = handler;
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            List<String> headers = new ArrayList<>();
            for (Cookie cookie : cookies) {
                headers.add(cookie.toString());
            }
            try {
                mHandler.put(url.uri(), Collections.singletonMap("Set-Cookie", headers));
            } catch (IOException ignored) {
                // a cookie that cannot be stored is dropped
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            Map<String, List<String>> headers;
            try {
                headers = mHandler.get(url.uri(), Collections.emptyMap());
            } catch (IOException e) {
                return Collections.emptyList();
            }
            List<Cookie> cookies = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String name = entry.getKey();
                if (!"Cookie".equalsIgnoreCase(name) && !"Cookie2".equalsIgnoreCase(name)) {
                    continue;
                }
                for (String header : entry.getValue()) {
                    for (String part : header.split("[;,]")) {
                        int eq = part.indexOf('=');
                        String cookieName = (eq < 0 ? part : part.substring(0, eq)).trim();
                        if (cookieName.isEmpty() || cookieName.startsWith("$")) {
                            continue;
                        }
                        String value = eq < 0 ? "" : part.substring(eq + 1).trim();
                        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        cookies.add(new Cookie.Builder().name(cookieName).value(value).domain(url.host()).build());
                    }
                }
            }
            return cookies;
        }
    }
}
