package com.zalvono.sylibx.sydownloadmanager.net;

import com.zalvono.sylibx.sydownloadmanager.SyDownloadManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Builds the OkHttpClient used for each download from SyDownloadManager's host-app-provided
 * HttpClientProvider. The factory adapts the provided client for downloads by derivation
 * (newBuilder), with three overrides, in order:
 * <ol>
 *     <li>followSslRedirects(false) — HTTPS redirects are not followed;</li>
 *     <li>connect/read timeouts of 240 seconds;</li>
 *     <li>callTimeout 0 — no total-call deadline, since the response body is read
 *         in multiple calls over the whole download.</li>
 * </ol>
 * The shared client's connection pool is unchanged by this derivation.
 */
final class DownloadClientFactory {

    /**
     * These texts become IOException messages from resolve.
     */
    static final String NO_PROVIDER_MESSAGE =
            "No HTTP client: call SyDownloadManager.setHttpClientProvider() before starting downloads";
    static final String NO_CLIENT_MESSAGE =
            "No HTTP client: the host app has no server for this task's address";

    private DownloadClientFactory() { }

    /**
     * Resolves the provider for an address and derives the download client from the result.
     *
     * @throws IOException when no provider is set or the provider has no client.
     */
    static OkHttpClient resolve(SyDownloadManager.HttpClientProvider provider, String address) throws IOException {
        // Both a missing provider and a missing client surface as IOException, so callers handle
        // them like other I/O failures; in DownloadExceptionMap an IOException maps to 402.
        if (provider == null) {
            throw new IOException(NO_PROVIDER_MESSAGE);
        }
        OkHttpClient appClient = provider.get(address);
        if (appClient == null) {
            throw new IOException(NO_CLIENT_MESSAGE);
        }
        return forDownload(appClient);
    }

    /** Derives an OkHttpClient suitable for downloads from the host's client; see the class doc. */
    static OkHttpClient forDownload(OkHttpClient appClient) {
        // newBuilder leaves the host's own client unchanged; the derived client keeps its pool and
        // interceptors. 240000 ms is 4 minutes.
        return appClient.newBuilder()
                .followSslRedirects(false)
                .connectTimeout(240000L, TimeUnit.MILLISECONDS)
                .readTimeout(240000L, TimeUnit.MILLISECONDS)
                .callTimeout(0, TimeUnit.MILLISECONDS)
                .build();
    }
}
