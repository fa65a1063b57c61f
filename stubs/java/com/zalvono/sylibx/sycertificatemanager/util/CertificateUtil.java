// Stand-in for the maker's certificate-manager library (not available): CertificateUtil, the
// app-wide AbstractCertificateUtil (see there) that the app's screens call as
// CertificateUtil.INSTANCE.handleCertificateError(...).
package com.zalvono.sylibx.sycertificatemanager.util;

public final class CertificateUtil extends AbstractCertificateUtil {
    public static final CertificateUtil INSTANCE = new CertificateUtil();

    private CertificateUtil() {
    }
}
