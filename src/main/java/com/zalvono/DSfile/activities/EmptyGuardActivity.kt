/*
 * Guard activity whose fallback target is the login action string, and which makes itself visible
 * when started.
 */
package com.zalvono.DSfile.activities

import com.zalvono.sylib.ui3.app.AbsEmptyGuardActivity

class EmptyGuardActivity : AbsEmptyGuardActivity() {
    override fun getDefaultTargetActivityName(): String  = "com.zalvono.dsfile.LOGIN"

    override fun onStart() {
        super.onStart()
        setVisible(true)
    }
}
