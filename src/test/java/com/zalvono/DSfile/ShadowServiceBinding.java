package com.zalvono.DSfile;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The host's part for the app's own services, as Android does it (Robolectric alone only records
 * the calls): starting one creates it once and hands it each start intent; binding creates it if
 * needed and asks it for its binder, and the connection hears onServiceConnected with it, or
 * onNullBinding when the service hands none; stopping destroys it. Services of other packages
 * keep Robolectric's behaviour. Registered for every test in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceBinding extends ShadowContextImpl {
    private static final Map<Application, Map<String, Service>> RUNNING = new WeakHashMap<>();
    private static int sStartId = 0;
    /** Connections bound to the app's own services (unbinding them tells them nothing). */
    private static final Map<ServiceConnection, Boolean> APP_CONNECTIONS = new WeakHashMap<>();

    private static ComponentName appComponent(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            component = info == null ? null
                    : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        return component != null && component.getPackageName().equals(app.getPackageName()) ? component : null;
    }

    private static Service service(ComponentName component, Intent intent) {
        Map<String, Service> running = RUNNING.computeIfAbsent(RuntimeEnvironment.getApplication(), a -> new HashMap<>());
        Service service = running.get(component.getClassName());
        if (service == null) {
            try {
                Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(type, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(component.getClassName(), service);
        }
        return service;
    }

    /** The app's running service of the class, or null; for tests that play the system's calls. */
    static <T extends Service> T running(Class<T> type) {
        Map<String, Service> running = RUNNING.get(RuntimeEnvironment.getApplication());
        return running == null ? null : type.cast(running.get(type.getName()));
    }

    private static void onStart(Intent intent) {
        ComponentName component = appComponent(intent);
        if (component != null && Looper.myLooper() != Looper.getMainLooper()) {
            // started from a worker thread: the service is created on the main thread, as Android does
            new Handler(Looper.getMainLooper()).post(() -> onStart(intent));
        } else if (component != null) {
            Service service = service(component, intent);
            int startId = ++sStartId;
            new Handler(Looper.getMainLooper()).post(() -> service.onStartCommand(intent, 0, startId));
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName result = super.startService(intent);
        onStart(intent);
        return result;
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        // Robolectric's startForegroundService calls startService (above), which starts it once
        return super.startForegroundService(intent);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        boolean result = super.stopService(intent);
        ComponentName component = appComponent(intent);
        Map<String, Service> running = RUNNING.get(RuntimeEnvironment.getApplication());
        if (component != null && running != null) {
            Service service = running.remove(component.getClassName());
            if (service != null) {
                service.onDestroy();
            }
        }
        return result;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        ComponentName component = appComponent(intent);
        if (component == null) {
            return super.bindService(intent, conn, flags);
        }
        IBinder binder = service(component, intent).onBind(intent);
        APP_CONNECTIONS.put(conn, true);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (binder == null) {
                conn.onNullBinding(component);
            } else {
                conn.onServiceConnected(component, binder);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        // Android calls onServiceDisconnected only when a bound service dies, never on unbind.
        if (APP_CONNECTIONS.remove(conn) == null) {
            super.unbindService(conn);
        }
    }
}
