/*
 * Supplies the address the user typed at login to the certificate manager, but only from an active
 * web API connection.
 */
package com.zalvono.DSfile.activities

import com.zalvono.DSfile.AbsConnectionManager
import com.zalvono.DSfile.WebApiConnectionManager
import com.zalvono.sylibx.sycertificatemanager.ui.activity.AbstractCertificateManageActivity

class CertificateManageActivity : AbstractCertificateManageActivity() {
    override fun getUserInputAddress(): String? {
        val connectionManager = AbsConnectionManager.getInstance()
        // Yields null when the shared manager is not a WebApiConnectionManager or is not logged
        // in.
        return (connectionManager as? WebApiConnectionManager)?.let {
            if (it.isLogin) {
                it.getUserInputAddress()
            } else {
                null
            }
        }
    }
}
