// Stand-in for the maker's certificate-manager library (not available): CertificateShare reads
// the server certificates that the user trusted in the maker's other apps, from their content
// providers (authority "<their package>.sycertificatemanager.share", rows of "address" and
// "certificate" = base64 DER), and adds them to this app's trusted ones.
package com.zalvono.sylibx.sycertificatemanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider;

import java.util.List;

public final class CertificateShare {
    private static final String AUTHORITY_SUFFIX = ".sycertificatemanager.share";
    private static final String COLUMN_ADDRESS = "address";
    private static final String COLUMN_CERTIFICATE = "certificate";

    public interface OnQueryFinishListener {
        void onFinish();
    }

    private CertificateShare() {
    }

    /** Runs in the background; listener (may be null) is told when done. */
    public static void queryCertificatesFromSynoApps(OnQueryFinishListener listener) {
        Context context = SynoContextProvider.get();
        new Thread(() -> {
            List<ProviderInfo> providers = context.getPackageManager().queryContentProviders(null, 0, PackageManager.GET_META_DATA);
            if (providers != null) {
                for (ProviderInfo provider : providers) {
                    if (provider.authority == null || !provider.authority.endsWith(AUTHORITY_SUFFIX)
                            || context.getPackageName().equals(provider.packageName)) {
                        continue;
                    }
                    Uri uri = Uri.parse("content://" + provider.authority);
                    try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                        while (cursor != null && cursor.moveToNext()) {
                            CertificateStorageManager.addTrusted(context,
                                    cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ADDRESS)),
                                    cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CERTIFICATE)));
                        }
                    } catch (RuntimeException ignored) {
                        // a provider that cannot be read is skipped
                    }
                }
            }
            if (listener != null) {
                listener.onFinish();
            }
        }, "CertificateShare").start();
    }
}
