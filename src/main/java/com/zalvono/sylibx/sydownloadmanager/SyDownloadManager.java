package com.zalvono.sylibx.sydownloadmanager;

import androidx.annotation.Nullable;

import okhttp3.OkHttpClient;

/**
 * Settings the host app gives the download manager. The app must set the HTTP client provider
 * before any download starts; each download derives its client from the provider's client for the
 * task's address.
 */
public final class SyDownloadManager {

    /**
     * Hands out the app's HTTP client for a server address.
     */
    public interface HttpClientProvider {
        /**
         * @param address the address the user typed for the server of the download, as stored in
         *                the task's DownloadData
         * @return the client to derive the download client from, or null when the app has no
         * server for this address
         */
        @Nullable
        OkHttpClient get(String address);
    }

    /**
     * The current settings; read by the download connections.
     */
    public static final Config config = new Config();

    private SyDownloadManager() {
    }

    public static void setHttpClientProvider(HttpClientProvider provider) {
        config.setHttpClientProvider(provider);
    }

    public static final class Config {
        // Set from the main thread and read on download threads.
        private volatile HttpClientProvider httpClientProvider;

        private Config() {
        }

        /**
         * Null until the app calls setHttpClientProvider.
         */
        @Nullable
        public HttpClientProvider getHttpClientProvider() {
            return httpClientProvider;
        }

        public void setHttpClientProvider(HttpClientProvider httpClientProvider) {
            this.httpClientProvider = httpClientProvider;
        }
    }
}
