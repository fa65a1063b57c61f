/*
 * Re-establishes the photo-backup login after the connection drops, driving retries through a
 * Handler message loop. doReconnect queues a RECONNECT message; its handler checks that the
 * service is still reconnecting, then startReconnect cleans the saved address and doLoginAction
 * logs in on an IO thread, reporting back on the main thread. Unreachable-port errors on the
 * default ports retry once on an alternate port, known login errors end with onReconnectFailed,
 * and other login errors schedule another delayed RECONNECT with the same wait or a doubled one.
 * The message's arg1 carries the wait in milliseconds and arg2 the attempt count.
 */
package com.zalvono.DSfile.photobackup

import android.os.Handler
import android.os.Message
import com.zalvono.DSfile.LoginData
import com.zalvono.DSfile.WebApiConnectionManager
import com.zalvono.DSfile.util.Common
import com.zalvono.DSfile.util.SynoLog
import com.zalvono.DSfile.webapi.exceptions.WebApiLoginException
import com.zalvono.lib.util.SynoURL
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil
import com.zalvono.syphotobackup.core.BackupCallbackHandler
import com.zalvono.syphotobackup.core.PBServiceManager
import com.zalvono.syphotobackup.util.ServiceStatus
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.MalformedURLException
import java.net.URL

class PBCallbackHandler : BackupCallbackHandler() {
    private var loginDisposable: Disposable? = null
    /**
     * Handler() attaches to the Looper of the thread that constructs this object, so reconnect
     * steps run there.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                RECONNECT -> {
                    // A delayed message may fire after the service left the reconnecting state;
                    // such messages are dropped.
                    if (PBServiceManager.status !== ServiceStatus.RECONNECTING) return
                    startReconnect(msg.arg1, msg.arg2)
                }
                FINISH -> PhotoBackupUtils.startService(true)
            }
        }
    }

    override fun doReconnect() {
        SynoLog.d(PBConfig.LOG_TAG, "doReconnect")
        val msg = mHandler.obtainMessage(RECONNECT)
        // Clearing queued RECONNECT messages keeps a single retry chain; the obtained message is
        // not queued yet, so it survives.
        mHandler.removeMessages(RECONNECT)
        msg.arg1 = RETRY_DELAY_START
        msg.arg2 = 1
        mHandler.sendMessage(msg)
    }

    private fun startReconnect(waitMs: Int, count: Int) {
        SynoLog.d(PBConfig.LOG_TAG, "startReconnect")
        val loginData = PBConfig.getLoginData()
        val strUrl = loginData.getUserInputAddress()

        // remove the tail '/' word
        var url: String? = ""
        // Scans from the end for the last non-slash character, e.g. "host:5000//" becomes
        // "host:5000"; an empty or all-slash address leaves url empty.
        for (i in strUrl.indices.reversed()) {
            if ('/' == strUrl[i]) {
                continue
            } else {
                url = strUrl.substring(0, i + 1)
                break
            }
        }
        // correct input url
        val ip = SynoURL.composeValidURL(url, loginData.isHttps(), Common.DSM_HTTP_PORT, Common.DSM_HTTPS_PORT)
        // An address that cannot be composed into a valid URL ends the reconnect immediately.
        if (null == ip) {
            onReconnectFailed()
            return
        }

        // do login
        loginData.setUrl(ip.getURL())
        doLoginAction(loginData, waitMs, count)
    }

    private fun doLoginAction(loginData: LoginData, waitMs: Int, count: Int) {
        // Request thread-blocked action on separate thread
        val performLoginAction = Completable.fromAction({
            // The login uses a LoginData rebuilt from the PBConfig backup settings, with the URL
            // taken from the loginData parameter.
            val mConnectionManager = WebApiConnectionManager.createNewPBInstance()

            // Do login
            val url = loginData.getUrl()
            // This fresh LoginData is scoped to the lambda; the error handler below still reads
            // and updates the loginData parameter.
            val loginData = LoginData()
            loginData.setUrl(url)
            loginData.setUserInputAddress(PBConfig.backupAddress)
            loginData.setAccount(PBConfig.backupAccount)
            loginData.setPassword(PBConfig.backupPassword)
            loginData.setIsHttps(PBConfig.backupIsHttps)
            mConnectionManager.login(loginData, true)
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        // Inspect action result on UI thread
        loginDisposable = performLoginAction.subscribe(
                { onReconnectSuccess() }
        ) { throwable: Throwable? ->

            // neither success nor known WebApi error
            if (null == loginData.getUrl()) {
                onReconnectFailed()
                return@subscribe
            }
            // Non-login exceptions, and a parameter without a URL, end the reconnect without
            // retrying.
            if (throwable is WebApiLoginException) {
                // not connected to server's port
                if (WebApiLoginException.WEB_API_DS_UNTOUCHABLE == throwable.getErrorCode() || WebApiLoginException.WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID == throwable.getErrorCode()) {
                    val currentPort = loginData.getUrl().getPort()
                    if (currentPort == Common.DSM_HTTP_PORT || currentPort == Common.DSM_HTTPS_PORT) { // detect secure port according https enabled
                        // The alternate port depends on the https flag; the retried URL keeps
                        // protocol, host and path.
                        val securePort = if (loginData.isHttps()) 8001 else 8000
                        try {
                            val newUrl = URL(loginData.getUrl().getProtocol(),
                                    loginData.getUrl().getHost(),
                                    securePort,
                                    loginData.getUrl().getFile())
                            loginData.setUrl(newUrl)
                            // The retry reuses the same wait and count, and because the new port
                            // is not a default port, a second unreachable error falls through to
                            // handleLoginError.
                            doLoginAction(loginData, waitMs, count) // Try 8000
                        } catch (e: MalformedURLException) {
                            onReconnectFailed()
                        }
                    } else { // No more try.
                        handleLoginError(waitMs, count, throwable)
                    }
                } else {
                    handleLoginError(waitMs, count, throwable)
                }
            } else {
                onReconnectFailed()
            }
        }
    }

    private fun handleLoginError(waitMs: Int, count: Int, throwable: WebApiLoginException) {
        val url = PBConfig.getLoginData().getUrl()
        // Whether an error counts as known depends on whether the stored URL is recognized by
        // RelayUtil.isQuickConnectId.
        if (throwable.isKnownError(null != url && RelayUtil.isQuickConnectId(url.toString()))) { // general known errors
            onReconnectFailed(throwable.getErrorCode())
        } else { // login but not succeed, try reconnection later.
            setNextReconnect(waitMs, count)
        }
    }

    private fun setNextReconnect(waitMs: Int, count: Int) {
        val msg = mHandler.obtainMessage(RECONNECT)
        var reDetect = 1
        // Attempts 1 to 4 keep the wait and raise the count; at count 5 the next message carries
        // double the wait, capped at 120000 ms, and the count restarts at 1.
        if (count >= TEST_COUNT_MAX) {
            reDetect = waitMs * 2
            if (reDetect > RETRY_DELAY_MAX) reDetect = RETRY_DELAY_MAX
            msg.arg1 = reDetect
            msg.arg2 = 1
        } else {
            msg.arg1 = waitMs
            msg.arg2 = count + 1
        }
        mHandler.removeMessages(RECONNECT)
        SynoLog.d(PBConfig.LOG_TAG, "sendMessageDelayed... : " + waitMs)
        // The message is delayed by the current wait, not by the value stored for the following
        // attempt.
        mHandler.sendMessageDelayed(msg, waitMs.toLong())
    }

    companion object {
        private const val RECONNECT = 0
        private const val FINISH = 1
        private const val TEST_COUNT_MAX = 5
        private const val RETRY_DELAY_START = 5 * 1000
        private const val RETRY_DELAY_MAX = 120 * 1000
    }
}
