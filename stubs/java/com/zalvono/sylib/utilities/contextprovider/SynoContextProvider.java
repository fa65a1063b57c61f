// Stand-in for the maker's utilities library: SynoContextProvider, which hands out the
// application context to code that has none of its own. Declared in the manifest as a content
// provider, it records the context when the process starts (before Application.onCreate).
package com.zalvono.sylib.utilities.contextprovider;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class SynoContextProvider extends ContentProvider {
    @SuppressLint("StaticFieldLeak")
    private static volatile Context sContext;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null) {
            sContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        }
        return true;
    }

    /**
     * The application context. When the provider has not been created (not declared in the
     * manifest, or a host that creates providers only on first use), the running process's
     * Application is looked up instead, each time, so a later Application is not missed.
     */
    public static Context get() {
        Context context = sContext;
        if (context == null) {
            context = currentApplication();
            if (context == null) {
                throw new IllegalStateException("SynoContextProvider has no context yet");
            }
        }
        return context;
    }

    @SuppressLint({"PrivateApi", "DiscouragedPrivateApi"})
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
