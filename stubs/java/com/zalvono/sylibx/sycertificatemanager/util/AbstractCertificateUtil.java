// Stand-in for the maker's certificate-manager library (not available): AbstractCertificateUtil
// handles a failed call whose cause is a server certificate the user has not trusted: it asks the
// user (showing the address and the certificate's SHA-256 fingerprint) whether to trust it,
// remembers a "trust" (CertificateStorageManager) and reports the answer, so the caller can retry.
// Its third button opens the app's certificate-management screen that the caller hands in.
package com.zalvono.sylibx.sycertificatemanager.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylibx.sycertificatemanager.interceptor.SynoCertificateInterceptor.UntrustedCertificateException;

public abstract class AbstractCertificateUtil {

    public interface CallBack {
        void trust();

        void unTrust();
    }

    /**
     * Must run on the main thread. A failure that carries no certificate to trust (or a gone
     * activity) is reported as unTrust at once.
     *
     * @param manageActivity the app's certificate-management screen, opened by the question's third
     *                       button (the call is then reported as unTrust)
     */
    public void handleCertificateError(Exception e, Activity activity, CallBack callBack, Class<?> manageActivity) {
        UntrustedCertificateException untrusted = findUntrusted(e);
        if (untrusted == null || activity == null || activity.isFinishing()) {
            callBack.unTrust();
            return;
        }
        final boolean[] answered = {false};
        new AlertDialog.Builder(activity)
                .setTitle("Untrusted certificate")
                .setMessage("The certificate of " + untrusted.getAddress()
                        + " is not issued by a trusted authority.\n\nSHA-256 fingerprint:\n"
                        + CertificateStorageManager.fingerprint(untrusted.getCertificate())
                        + "\n\nTrust this certificate and continue?")
                .setPositiveButton("Trust", (dialog, which) -> {
                    answered[0] = true;
                    CertificateStorageManager.trust(activity, untrusted.getAddress(), untrusted.getCertificate());
                    callBack.trust();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    answered[0] = true;
                    callBack.unTrust();
                })
                .setNeutralButton(com.zalvono.DSfile.R.string.certmanage_title,
                        (dialog, which) -> activity.startActivity(new Intent(activity, manageActivity)))
                .setOnDismissListener(dialog -> {
                    if (!answered[0]) {
                        answered[0] = true;
                        callBack.unTrust();
                    }
                })
                .show();
    }

    private static UntrustedCertificateException findUntrusted(Throwable t) {
        for (int depth = 0; t != null && depth < 10; depth++, t = t.getCause()) {
            if (t instanceof UntrustedCertificateException) {
                return (UntrustedCertificateException) t;
            }
        }
        return null;
    }
}
