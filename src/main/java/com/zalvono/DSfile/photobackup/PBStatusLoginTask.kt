/*
 * Runs one photo backup login on a new connection from WebApiConnectionManager, returning null on
 * success or the caught exception for PBStatusFragment's completion listener to inspect.
 */
package com.zalvono.DSfile.photobackup

import com.zalvono.DSfile.LoginData
import com.zalvono.DSfile.WebApiConnectionManager
import com.zalvono.lib.net.NetworkTask

class PBStatusLoginTask(private val loginData: LoginData) : NetworkTask<Void?, Void?, Exception?>() {

    override fun doNetworkAction(): Exception? {
        val pbInstance = WebApiConnectionManager.createNewPBInstance()

        return try {
            pbInstance.login(loginData)
            null // return null on success
        } catch (e: Exception) {
            e // return e on failure
        }
    }
}
