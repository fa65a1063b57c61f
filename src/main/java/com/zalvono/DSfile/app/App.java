/*
 * Runs process-wide startup when the app launches. It stores itself in a static field so
 * getContext and isInBackground work from anywhere, then sets the theme, insets and consent
 * options, migrates stored cookie and photo backup preferences, and configures HTTP, relay, image
 * loading, logging and photo backup scheduling. At the end of onCreate it registers listeners.
 * Foreground and background callbacks keep isInBackground current, and a foreground event or a
 * newly available network restarts photo backup.
 */
package com.zalvono.DSfile.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.BackgroundTaskService;
import com.zalvono.DSfile.ConnectivityReceiver;
import com.zalvono.DSfile.photobackup.PBConfig;
import com.zalvono.DSfile.photobackup.PhotoBackupUtils;
import com.zalvono.DSfile.provider.ConfigProvider;
import com.zalvono.DSfile.util.Common;
import com.zalvono.DSfile.util.CrashlyticsHelper;
import com.zalvono.DSfile.util.DownloadTimeoutHelper;
import com.zalvono.DSfile.util.PreferenceHelper;
import com.zalvono.DSfile.util.RemoteConfigHelper;
import com.zalvono.DSfile.util.SynoLog;
import com.zalvono.DSfile.util.UDCHelper;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.sylib.security.KeyStoreHelper;
import com.zalvono.sylib.trustdevice.TrustDeviceManager;
import com.zalvono.sylib.ui3.util.FileInfoHelper;
import com.zalvono.sylibx.applog.core.SyLog;
import com.zalvono.sylibx.gdprhelper.AppType;
import com.zalvono.sylibx.gdprhelper.GDPRHelper;
import com.zalvono.sylibx.passcode.PassCodeObserver;
import com.zalvono.sylibx.sycertificatemanager.CertificateShare;
import com.zalvono.sylibx.sydownloadmanager.SyDownloadManager;
import com.zalvono.sylibx.syhttp3.SyHttpClient;
import com.zalvono.sylibx.syhttp3.cookieStore.CookieMigrator;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil;
import com.zalvono.sylibx.udcutil.core.UdcUtil;
import com.zalvono.sylibx.ui.style.InsetsHelper;
import com.zalvono.syphotobackup.notification.BackupNotificationHelper;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;

public class App extends Application {

    /**
     * Preferences file whose integer entries "app_cookie_store" and "photoBackup_cookie_store"
     * hold the cookie migration versions read in migrateEncryptCookie.
     */
    private static final String PREFS_COOKIE_MIGRATE_PREFS = "sylibCookieMigrate";
    /**
     * Source and destination preference names for the version 0 step of the app cookie store
     * migration.
     */
    private static final String PLAIN_DEFAULT_PREFS_NAME = "cookieStore";
    private static final String CIPHER_DEFAULT_PREFS_NAME = "synoCookieStore";
    /**
     * Set in the constructor, so the static getters work as soon as the framework has built the
     * Application, even before onCreate.
     */
    private static App instance;
    /**
     * Read once at construction. When true, the GDPR predicates below always answer false.
     */
    private final boolean isDebugBuild = ConfigProvider.isDebugBuild();
    /**
     * Starts true, so isInBackground reports background until the first onForeground callback
     * arrives.
     */
    private boolean isInBackground = true;

    public App() {
        super();
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Always use the light theme
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // The insets condition is a constant lambda chosen here by API level: it returns true on
        // API 35 and above and false below.
        if (Build.VERSION.SDK_INT >= 35) {
            InsetsHelper.INSTANCE.setApplyInsetsCondition(context -> true);
        } else {
            InsetsHelper.INSTANCE.setApplyInsetsCondition(context -> false);
        }

        // UDC
        boolean udcEnable = PreferenceHelper.getUdcEnable();
        AppType appType;
        // Both branches use the same UDC name resource and differ only in the AppType variant.
        if (Utils.isChinaBuild()) {
            // China build
            appType = AppType.china(UdcUtil.getType().getNameResourceId());
        } else {
            // Global build
            appType = AppType.global(UdcUtil.getType().getNameResourceId());
        }
        // Both predicates short-circuit to false in debug builds, so usage data and analytics stay
        // off there whatever the user has chosen.
        GDPRHelper.init(this, appType, udcEnable, context -> !isDebugBuild && UDCHelper.isEnabled(), analyticEnabled -> !isDebugBuild && analyticEnabled);

        KeyStoreHelper.initDefaultSingleton(this);

        // The download manager asks for a client by config name. It gets null when
        // AbsConnectionManager has no client for that name, rather than a dereference of null.
        SyDownloadManager.setHttpClientProvider(configName -> {
            SyHttpClient client = AbsConnectionManager.getInstance().getDownloadHttpClient(configName);
            return client == null ? null : client.getClient();
        });

        // Stored data is migrated before any relay, HTTP or image client below is set up.
        migrateEncryptCookie();
        migratePhotoBackupPrefs();
        TrustDeviceManager.migrateFromHelper(this);

        // Stored relay records are cleared on every process start, and relay info is registered
        // again further down.
        RelayUtil.clearAllRelayRecords();
        SyHttpClient.setUseHolePunch(this, true);

        SyHttpClient.autoWrapQcCookieJar = true;

        FileInfoHelper.initInstance(this);
        // Fresco loads images through its own client from createClientForFresco, using buffer
        // memory chunks and downsampling.
        Fresco.initialize(this, OkHttpImagePipelineConfigFactory
                .newBuilder(this, createClientForFresco().getClient())
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setDownsampleEnabled(true)
                .build());

        UDCHelper.init();
        UDCHelper.recordUsingPhotoBackup(PBConfig.getBackupActivated());

        RemoteConfigHelper.fetchConfigs();

        // Firebase Crashlytics
        CrashlyticsHelper.init();

        // SyLog
        SyLog.init(this, "Synology");

        // Schedule photo backup
        Utils.cancelAllMediaChangeJobs(this);
        // init is called before the first startService call.
        PhotoBackupUtils.init(this);
        PhotoBackupUtils.startService(true);

        DownloadTimeoutHelper.initialize(this);

        String packageName = getPackageName();
        try {
            // Registers relay info for each protocol, each with two service names and two probe
            // paths. If the first call throws, the https registration is skipped too.
            RelayUtil.addRelayInfo(packageName,
                    "http",
                    new String[]{ "dsm", "webdav_http" },
                    new String[]{ "/webman/pingpong.cgi", "/~DSFile/queryWebdav.cgi" },
                    "file");

            RelayUtil.addRelayInfo(packageName,
                    "https",
                    new String[]{ "dsm_https", "webdavs_https" },
                    new String[]{ "/webman/pingpong.cgi", "/~DSFile/queryWebdav.cgi" },
                    "file");

        } catch (IllegalArgumentException e) {
            // Write it to log for later fix if it happens
            SynoLog.e("App", "RelayUtil.addRelayInfo() failed", e);
            // Startup continues after the failure. It is only logged locally and to Crashlytics.
            CrashlyticsHelper.log("RelayUtil.addRelayInfo() failed, it might cause by inconsistent protocol");
            CrashlyticsHelper.logException(e);
        }

        // On foreground this broadcasts UPDATE_RELAY, which the receiver registered below also
        // listens for. It then restarts photo backup, cancels the backup timeout notification,
        // lets the download timeout helper react, and triggers pending transfers. isInBackground
        // is cleared only after all of that.
        PassCodeObserver.register(this, new PassCodeObserver.AppCallback() {
            @Override
            public void onForeground() {
                Intent intent = new Intent();
                intent.setAction("com.zalvono.sylib.syhttp3.UPDATE_RELAY");
                sendBroadcast(intent);
                PhotoBackupUtils.startService(false, true);
                BackupNotificationHelper.INSTANCE.cancelBackupServiceTimeoutNotification();
                DownloadTimeoutHelper.onAppForeground(App.this);
                // getInstance can return null, so transfers are triggered only when a service
                // instance exists.
                BackgroundTaskService backgroundTaskService = BackgroundTaskService.getInstance();
                if (backgroundTaskService != null) {
                    backgroundTaskService.sendTransferExec();
                }
                isInBackground = false;
            }

            @Override
            public void onBackground() {
                isInBackground = true;
            }
        });

        // One receiver handles both system connectivity changes and this app's own UPDATE_RELAY
        // broadcast. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.zalvono.sylib.syhttp3.UPDATE_RELAY");
        ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
        ContextCompat.registerReceiver(getContext(), connectivityReceiver, filter,ContextCompat.RECEIVER_NOT_EXPORTED);

        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // The request is built with default capabilities. onAvailable checks Utils.isConnected
        // again before restarting photo backup.
        manager.requestNetwork(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                if (Utils.isConnected(getApplicationContext())) {
                    SynoLog.i("Network", "Network connected");
                    PhotoBackupUtils.startService(true);
                }
            }
        });

        // Query certificates shared by other Synology apps during initialization.
        CertificateShare.queryCertificatesFromSynoApps(null);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can be
        // loaded once onCreate starts.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @SuppressWarnings("deprecation")
    private SyHttpClient createClientForFresco() {
        SyHttpClient client = new SyHttpClient();
        client.setConnectTimeout(2 * 60 * 1000, TimeUnit.MILLISECONDS);
        client.setReadTimeout(2 * 60 * 1000, TimeUnit.MILLISECONDS);
        client.setVerifyCertificate(false);
        client.connectionSpecs(ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT);

        return client;
    }

    /**
     * Uses the application context when there is one and falls back to the instance itself.
     * Callers depend on the constructor having already set instance.
     */
    public static Context getContext() {
        return instance.getApplicationContext() == null ? instance : instance.getApplicationContext();
    }

    /**
     * Reports background when no instance exists yet, as well as whenever the last callback was
     * onBackground.
     */
    public static boolean isInBackground() {
        return instance == null || instance.isInBackground;
    }

    /**
     * Stepped migration. Each pass runs the step for its version and then stores version + 1, so a
     * run that stops part way resumes at the next step. For example, a stored version of 0 copies
     * the migration password into setBackupPassword and stores 1. A stored version of 1 or more
     * skips the loop.
     */
    private void migratePhotoBackupPrefs() {
        int backupVersion = PBConfig.getBackupVersion();
        for (int version = backupVersion; version < 1; version++) {
            switch (version) {
                case 0:
                    PBConfig.setBackupPassword(PBConfig.getBackupPasswordForMigration());
                    break;
            }
            PBConfig.setBackupVersion(version + 1);
        }
    }

    /**
     * Double-checked under the App.class lock. The outer check avoids locking when nothing needs
     * migrating, and the inner check stops two threads from both migrating. Only version 0 has a
     * step, which moves "cookieStore" into the cipher store "synoCookieStore". Other versions only
     * advance the counter: with a target of 2 and a stored 0, the loop migrates and records 1,
     * then records 2 without doing any work.
     */
    private void migrateEncryptCookie() {
        if (CookieMigrator.INSTANCE.isNeedMigrate(this, "app_cookie_store", Common.APP_COOKIE_VERSION)) {
            synchronized (App.class) {
                if (CookieMigrator.INSTANCE.isNeedMigrate(this, "app_cookie_store", Common.APP_COOKIE_VERSION)) {
                    SharedPreferences prefs = this.getSharedPreferences(PREFS_COOKIE_MIGRATE_PREFS, Context.MODE_PRIVATE);
                    // The current version is read straight from the same preferences file that
                    // isNeedMigrate and updateCookieVersion are given the key for.
                    int currentVersion = prefs.getInt("app_cookie_store", 0);
                    for (int version = currentVersion; version < Common.APP_COOKIE_VERSION; version++) {
                        switch (version) {
                            case 0:
                                CookieMigrator.INSTANCE.migrateToCipherPrefs(this, PLAIN_DEFAULT_PREFS_NAME, CIPHER_DEFAULT_PREFS_NAME, true);
                                break;
                        }
                        CookieMigrator.INSTANCE.updateCookieVersion(this, "app_cookie_store", version + 1);
                    }
                }
            }
        }
        // Same pattern for the photo backup store, whose version 0 step moves "photoBackup" into
        // "synoPhotoBackup".
        if (CookieMigrator.INSTANCE.isNeedMigrate(this, "photoBackup_cookie_store", Common.PB_COOKIE_VERSION)) {
            synchronized (App.class) {
                if (CookieMigrator.INSTANCE.isNeedMigrate(this, "photoBackup_cookie_store", Common.PB_COOKIE_VERSION)) {
                    SharedPreferences prefs = this.getSharedPreferences(PREFS_COOKIE_MIGRATE_PREFS, Context.MODE_PRIVATE);
                    int currentVersion = prefs.getInt("photoBackup_cookie_store", 0);
                    for (int version = currentVersion; version < Common.PB_COOKIE_VERSION; version++) {
                        switch (version) {
                            case 0:
                                CookieMigrator.INSTANCE.migrateToCipherPrefs(this, "photoBackup", "synoPhotoBackup", true);
                                break;
                        }
                        CookieMigrator.INSTANCE.updateCookieVersion(this, "photoBackup_cookie_store", version + 1);
                    }
                }
            }
        }
    }
}
