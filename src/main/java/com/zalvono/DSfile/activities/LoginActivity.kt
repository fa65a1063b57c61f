/*
 * Drives the login screen: it fills or reads address, account, password and HTTPS choice, logs in
 * through background tasks and then hands off to MainActivity. Login starts from the button, an
 * incoming intent, or saved history once the GDPR callback fires. doLogin shows a progress dialog
 * and starts WebApiLoginTask, whose result may retry other ports, fall back to WebDAVLoginTask, or
 * go on to AliasLoginTask. Each task fills mLoginData from the input fields on its worker thread
 * and reports back in onPostExecute, ending in onLoginSucceed or an error dialog. View bindings
 * are rebuilt on configuration change, and the typed values are carried over.
 */
package com.zalvono.DSfile.activities

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.Typeface
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Parcelable
import android.provider.DocumentsContract
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.get
import androidx.lifecycle.lifecycleScope

import com.google.gson.JsonSyntaxException
import com.zalvono.DSfile.AbsConnectionManager
import com.zalvono.DSfile.CacheManager
import com.zalvono.DSfile.LoginData
import com.zalvono.DSfile.R
import com.zalvono.DSfile.WebApiConnectionManager
import com.zalvono.DSfile.app.AbsBasicFragment
import com.zalvono.DSfile.databinding.LoginBinding
import com.zalvono.DSfile.databinding.LoginInputFieldBinding
import com.zalvono.DSfile.models.PinFileModel
import com.zalvono.DSfile.photobackup.PBConfig
import com.zalvono.DSfile.photobackup.PhotoBackupUtils
import com.zalvono.DSfile.promotion.Promotion
import com.zalvono.DSfile.provider.DSFileDatabaseUtils
import com.zalvono.DSfile.util.Common
import com.zalvono.DSfile.util.DownloadServiceIntentUtils
import com.zalvono.DSfile.util.PreferenceHelper
import com.zalvono.DSfile.util.RemoteConfigHelper
import com.zalvono.DSfile.util.UDCHelper
import com.zalvono.DSfile.util.Utils
import com.zalvono.DSfile.webapi.exceptions.WebApiLoginException
import com.zalvono.DSfile.webdav.WebdavException
import com.zalvono.DSfile.widget.CustomProgressDialog
import com.zalvono.lib.manager.ProfileManager
import com.zalvono.lib.net.NetworkUtil
import com.zalvono.lib.util.Utilities
import com.zalvono.sylib.data.SynoURL
import com.zalvono.sylib.history.HistoryRecord
import com.zalvono.sylib.history.ShareHistoryManager
import com.zalvono.sylib.history.ShareHistoryManager.SynoService
import com.zalvono.sylibx.gdprhelper.AgreementInfo
import com.zalvono.sylibx.gdprhelper.GDPRHelper
import com.zalvono.sylibx.passcode.PassCodeObserver
import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager
import com.zalvono.sylibx.syhttp3.relay.PunchInfoManager
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey
import com.zalvono.sylibx.syhttp3.relay.utils.RelayCommon
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil

import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList

import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

import kotlin.properties.Delegates

class LoginActivity : BaseActivity(), GDPRHelper.Callbacks {

    /**
     * Set when an auto-login from history is held back because photo backup lacks permission. The
     * permission callback in onGDPRAgreed then runs doLogin.
     */
    private var autoLoginBlockedByPermission = false
    /**
     * True for an auto-login from history. It is passed to the connection manager's login, and
     * while it is true onLoginSucceed writes no history record. Each manual, intent or button
     * login resets it to false.
     */
    var mTestSession = false
    /**
     * Shared between the tasks and the OTP dialog. doLogin(url, cm) fills it before each attempt,
     * and the OTP code in it survives only re-logins.
     */
    private val mLoginData = LoginData()
    /**
     * Set by doLoginWithWebAPI or doLoginWithAlias before any task runs, so the WebDAV path and
     * onLoginSucceed can read it. Reading it earlier throws, because it is lateinit.
     */
    private lateinit var mSynoURL: SynoURL
    private var mDownloadConnection: ServiceConnection? = null
    /**
     * The running login task. The progress dialog's cancel listener cancels it, which leads to
     * onCancelled dismissing the dialog.
     */
    private var mLoginTask: AsyncTask<Void?, Void?, *>? = null
    private var mProgressDialog: CustomProgressDialog? = null
    /**
     * Assigning a new root binding wires the login, offline and setting buttons and then binds the
     * first child of the input container, which fires the input-field observer below. Assigning
     * null also clears the input binding.
     */
    private var _loginBinding: LoginBinding? by Delegates.observable(null) { _, _, binding: LoginBinding? ->
        if (binding == null) {
            _loginInputFieldBinding = null
        } else {
            val view = binding.root
            view.login.setOnClickListener {
                // Login only runs when address and account are both non-empty; otherwise the tap
                // does nothing.
                if (mEditTextIP.text.isNotEmpty() && mEditTextAccount.text.isNotEmpty()) {
                    mTestSession = false
                    doLogin()
                }
            }
            view.offline.setOnClickListener {
                // Offline mode skips login and opens MainActivity in local mode once storage
                // access is granted.
                checkGranted({
                    doPermissionGranted()
                })
            }
            view.setting.setOnClickListener {
                startActivity(Intent(this, SettingActivity::class.java))
            }
            val container = view.inputFormContainer
            // Must come after the listeners above: this assignment triggers the field observer,
            // which copies text from the previous field binding.
            _loginInputFieldBinding = LoginInputFieldBinding.bind(container[0])
        }
    }
    private val loginBinding: LoginBinding
        get() = checkNotNull(_loginBinding)
    /**
     * Runs on every new field binding. After setupViews re-inflates on a configuration change, the
     * old address, account, password and HTTPS state reach the new views before listeners are
     * attached. The auto-login box is not copied, because setupAutoLoginField reloads it from
     * preferences.
     */
    private var _loginInputFieldBinding: LoginInputFieldBinding? by Delegates.observable(null) { _, oldValue, binding: LoginInputFieldBinding? ->
        if (binding != null) {
            // Carry the entered values over from the previous binding.
            if (oldValue != null) {
                binding.etIpAddress.text = oldValue.etIpAddress.text
                binding.etAccount.text = oldValue.etAccount.text
                binding.etPassword.text = oldValue.etPassword.text
                binding.cbHttps.isChecked = oldValue.cbHttps.isChecked
            }
            // Leaving the address field lets SynoURL.handleAddressUnfocus adjust the address or
            // the HTTPS box from what was typed.
            binding.etIpAddress.setOnFocusChangeListener { _, hasFocus: Boolean ->
                if (!hasFocus) {
                    SynoURL.handleAddressUnfocus(binding.etIpAddress, binding.cbHttps)
                }
            }
            binding.layoutHttps.setOnClickListener {
                binding.cbHttps.isChecked = !binding.cbHttps.isChecked
            }
            binding.layoutAutoLogin.setOnClickListener {
                binding.cbAutoLogin.isChecked = !binding.cbAutoLogin.isChecked
            }
            // The checkbox writes straight through to preferences, so the value is in effect
            // before any login finishes.
            binding.cbAutoLogin.setOnCheckedChangeListener { _, isChecked: Boolean ->
                PreferenceHelper.isAutoLogin = isChecked
            }
            binding.ibtnHistory.setOnClickListener {
                startProfilePage()
            }
        }
    }
    /**
     * Throws IllegalStateException if read before setupViews has bound the views. The field
     * getters below all go through it, so they always point at the current views.
     */
    private val loginInputFieldBinding: LoginInputFieldBinding
        get() = checkNotNull(_loginInputFieldBinding)
    private val mLoginView: View
        get() = loginBinding.root.login
    private val mLayoutHttps: LinearLayout
        get() = loginInputFieldBinding.layoutHttps
    private val mLayoutAutoLogin: LinearLayout
        get() = loginInputFieldBinding.layoutAutoLogin
    private val mCheckBoxAutoLogin: CheckBox
        get() = loginInputFieldBinding.cbAutoLogin
    private val mCheckBoxHttps: CheckBox
        get() = loginInputFieldBinding.cbHttps

    val mEditTextIP: EditText
        get() = loginInputFieldBinding.etIpAddress

    val mEditTextAccount: EditText
        get() = loginInputFieldBinding.etAccount

    private val mEditTextPassword: EditText
        get() = loginInputFieldBinding.etPassword
    private lateinit var mSynoShareHistoryMgr: ShareHistoryManager
    private var backPressed = false
    private lateinit var delayExitHandler: DelayHandler
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Preferences are migrated before setupViews, which reads them in setupAutoLoginField.
        PreferenceHelper.preferenceMigration()
        setupViews()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Marks the app as logged out and stops all PunchInfoManager work, so a fresh login starts
        // without state from a previous session.
        AbsConnectionManager.getInstance().setIsLogin(false)
        PunchInfoManager.getInstance().stopAll()
        mSynoShareHistoryMgr = ShareHistoryManager.getInstance(applicationContext, "com.zalvono.dsfile")
        // Keeps history records whose path is empty or, with any leading slash removed, equals
        // "file" in any letter case. For example, "/File" and "" pass, while "/photos" is dropped.
        mSynoShareHistoryMgr.setHistoryFilter { historyRecords ->
            historyRecords.filter {
                it.path.isEmpty() || it.path.removePrefix("/")
                    .equals("file", ignoreCase = true)
            }
        }
        // On logout, the saved auto-login is disabled and the document provider's roots are told
        // to refresh.
        if (intent.getBooleanExtra("is_logout", false)) {
            mSynoShareHistoryMgr.disableAutoLogin()
            contentResolver.notifyChange(
                DocumentsContract.buildRootsUri("com.zalvono.DSfile.document_provider.documents"), null
            )
        }
        val profileManager = ProfileManager(this.filesDir)
        profileManager.clearFiles()
        // The agreement check leads to onGDPRAgreed, which is where intent or history login
        // begins; nothing logs in automatically before that.
        GDPRHelper.checkAgreement(this, supportFragmentManager, null)
        Utils.cleanTempFiles()
        delayExitHandler = DelayHandler(this)
        // Shows the promotion when the launching intent has this action; onNewIntent repeats the
        // check for later intents.
        if (intent.action == "show_promotion") {
            Promotion.tryToShowPromotion(this, Promotion.Type.Notification)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == "show_promotion") {
            Promotion.tryToShowPromotion(this, Promotion.Type.Notification)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Views are rebuilt by hand on configuration change; the field observer keeps the typed
        // values.
        setupViews()
    }

    private fun setupViews() {
        val loginBinding = LoginBinding.inflate(layoutInflater)
        _loginBinding = loginBinding
        setContentView(loginBinding.root)
        mEditTextPassword.typeface = Typeface.DEFAULT
        setupAutoLoginField()
    }

    override fun onGDPRAgreed(agreed: Boolean, agreement: AgreementInfo, bundle: Bundle?) {
        // Only the first run queries history shared by other apps, with login waiting for that
        // query's callback. The flag is set at once, so later runs log in directly.
        if (!PreferenceHelper.isQueryHistory) {
            mSynoShareHistoryMgr.queryHistoryFromOtherApp { intentOrCacheLogin() }
            PreferenceHelper.isQueryHistory = true
        } else {
            intentOrCacheLogin()
        }

        Utils.checkGDPRAgree(this, agreement)

        // When an auto-login was held back for missing backup permission, the permission callback
        // resumes it.
        if (PBConfig.backupActivated) {
            PhotoBackupUtils.checkPermission(this) {
                if (autoLoginBlockedByPermission) {
                    doLogin()
                }
            }
        }
    }

    private fun intentOrCacheLogin() {
        // A pending passcode screen defers login by setting startPassCodeForResult. Otherwise
        // intent extras take priority over saved history.
        if (PassCodeObserver.getInstance().shouldShowPassCode) {
            PassCodeObserver.getInstance().startPassCodeForResult = true
        } else if (!doLoginFromIntent()) {
            doLoginFromHistory()
        }
    }

    /**
     * Opens MainActivity in local mode without logging in, forwards any shared items from the
     * launching intent, and closes this screen.
     */
    fun doPermissionGranted() {
        val main = Intent(this, MainActivity::class.java)
        val sharedFiles: ArrayList<Parcelable>? =
            intent.getParcelableArrayListExtra("shared_intent")
        sharedFiles?.let { multiple ->
            main.putParcelableArrayListExtra("shared_intent", multiple)
        }
        main.putExtra("select_page", MainActivity.MODE_LOCAL)
        main.putExtra("ignore_login", 1)
        startActivity(main)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Re-read on each resume, so preference changes made elsewhere show up in the auto-login
        // row.
        setupAutoLoginField()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handled whatever the result code is, before the RESULT_OK cases below.
        if (requestCode == Common.REQUEST_STORAGE_PERMISSION) {
            Utils.handlePermissionResult(this, resultCode, { doPermissionGranted() })
        }
        if (RESULT_OK == resultCode) {
            when (requestCode) {
                // The profile page returns a chosen record. Its values fill the fields and focus
                // moves to the first empty one, without logging in.
                REQUEST_CODE_PROFILE -> {
                    data?.extras?.let { extras ->
                        mEditTextIP.setText(extras.getString("ip"))
                        mEditTextAccount.setText(extras.getString("account"))
                        mEditTextPassword.setText(extras.getString("password"))
                        mCheckBoxHttps.isChecked = extras.getBoolean("isHttps")
                    }
                    setInputFocus()
                }

                // This request code reruns the same intent-then-history login that
                // intentOrCacheLogin starts.
                1006 -> {
                    if (!doLoginFromIntent()) {
                        doLoginFromHistory()
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The first press shows a toast and arms a BACK_DELAY (2000 ms) timer whose DelayHandler
        // clears backPressed. A second press within that window exits.
        if (backPressed) {
            super.onBackPressed()
        } else {
            Toast.makeText(this, R.string.check_to_leave_toast, Toast.LENGTH_SHORT).show()
            delayExitHandler.sendEmptyMessageDelayed(0, BACK_DELAY)
            backPressed = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds the download service connection that onLoginSucceed may have bound.
        mDownloadConnection?.let { unbindService(it) }
        mDownloadConnection = null
    }

    private fun setupAutoLoginField() {
        // The auto-login row is shown only when saving address and account is enabled, and the
        // HTTPS row's background switches between the center and bottom selector to match.
        mLayoutAutoLogin.visibility =
            if (PreferenceHelper.isSaveIPAccount) View.VISIBLE else View.GONE
        // set background for layoutHttps
        val drawableId =
            if (PreferenceHelper.isSaveIPAccount) R.drawable.edittext_center_selector else R.drawable.edittext_bottom_selector
        Utilities.resetBackgroundAndPadding(mLayoutHttps, drawableId)
        mCheckBoxAutoLogin.isChecked = PreferenceHelper.isAutoLogin
    }

    /**
     * Returns false only when the intent has no "address" extra. With an address, it fills the
     * fields and returns true even without a "user" extra; in that case no login starts and
     * history is not consulted.
     */
    private fun doLoginFromIntent(): Boolean {
        val intent = intent
        val address = intent.getStringExtra("address") ?: return false
        val user = intent.getStringExtra("user")
        val pass = intent.getStringExtra("pass")
        val useHTTPS = intent.getBooleanExtra("useHTTPS", false)
        mEditTextIP.setText(address)
        mEditTextAccount.setText(user)
        mEditTextPassword.setText(pass)
        mCheckBoxHttps.isChecked = useHTTPS
        if (user != null) {
            mTestSession = false
            doLogin()
        }
        return true
    }

    private fun doLoginFromHistory() {
        mSynoShareHistoryMgr.getLoginInfo(object : ShareHistoryManager.QueryLoginInfoListener {
            override fun onGetLatestLoginInfo(historyRecord: HistoryRecord) {
                var ip = historyRecord.displayAddress
                // The latest record only fills the fields. The regex strips ":80" or ":443" when
                // followed by a slash or the end, so "host:443" becomes "host" while "host:4430"
                // is kept.
                ip = ip.replace(":(80|443)(?=/|$)".toRegex(), "")
                mEditTextIP.setText(ip)
                mEditTextAccount.setText(historyRecord.account)
                mCheckBoxHttps.isChecked = historyRecord.isHttps
                mEditTextPassword.setText(historyRecord.password)
                setInputFocus()
            }

            // An auto-login record fills the fields unchanged and logs in as a test session, so a
            // success does not write the history record again.
            override fun onGetAutoLoginInfo(historyRecord: HistoryRecord) {
                mEditTextIP.setText(historyRecord.displayAddress)
                mEditTextAccount.setText(historyRecord.account)
                mCheckBoxHttps.isChecked = historyRecord.isHttps
                mEditTextPassword.setText(historyRecord.password)
                setInputFocus()
                mTestSession = true
                // With photo backup active but lacking permission, login is deferred; the
                // permission callback in onGDPRAgreed resumes it.
                if (PBConfig.backupActivated && !PhotoBackupUtils.hasBackupPermission(this@LoginActivity)) {
                    autoLoginBlockedByPermission = true
                    return
                }
                doLogin()
            }

            override fun onQueryLoginInfoFail() {
                setInputFocus()
            }

            override fun onGetLatestLoginFullInfo(historyRecord: HistoryRecord) {
            }
        })
    }

    /**
     * Focuses the first empty field among address, account and password, or the login button when
     * all are filled.
     */
    private fun setInputFocus() {
        if (mEditTextIP.text == null || mEditTextIP.text.isEmpty()) {
            mEditTextIP.requestFocus()
        } else if (mEditTextAccount.text == null || mEditTextAccount.text.isEmpty()) {
            mEditTextAccount.requestFocus()
        } else if (mEditTextPassword.text == null || mEditTextPassword.text.isEmpty()) {
            mEditTextPassword.requestFocus()
        } else {
            mLoginView.requestFocus()
        }
    }

    /**
     * isRelogin is true only for the OTP retry, which keeps the OTP code set by the dialog.
     * isReloginFromWebApi then picks the Web API or alias path that the failed attempt used. A
     * fresh login always starts with the Web API.
     */
    private fun doLogin(isRelogin: Boolean = false, isReloginFromWebApi: Boolean = true) {
        if (!isRelogin) {
            // Clearing here means a stale OTP code is never sent with a new login.
            mLoginData.setOTPCode(null)
        }
        val progressDialog = CustomProgressDialog(this)
            .setMessage(R.string.str_logining)
            .setCanceledOnTouchOutside(false)
            .setOnCancelListener(DialogInterface.OnCancelListener {
                mLoginTask?.cancel(true)
                mLoginTask = null
            })
        progressDialog.show()
        mProgressDialog = progressDialog

        // Global state is reset for each attempt: the certificate flag, all relay records, and a
        // fetch of remote configs.
        CertificateStorageManager.setIsLegalCertificate(true)
        RelayUtil.clearAllRelayRecords()
        RemoteConfigHelper.fetchConfigs()

        if (!isRelogin) {
            doLoginWithWebAPI()
        } else {
            if (isReloginFromWebApi) {
                doLoginWithWebAPI()
            } else {
                doLoginWithAlias()
            }
        }
    }

    private fun doLoginWithWebAPI() {
        val isHttps = mCheckBoxHttps.isChecked
        val ip = mEditTextIP.text.toString().trim { it <= ' ' }
        // has_port records whether the typed address carried an explicit port, and WebApiLoginTask
        // only probes other ports when it is false. An address that SynoURL cannot parse counts as
        // having no port.
        val has_port = try {
            SynoURL(ip).getPort() != -1
        } catch (e: MalformedURLException) {
            false
        }
        val url = SynoURL.composeValidURL(ip, isHttps, Common.WEB_HTTP_PORT, Common.WEB_HTTPS_PORT)
        // null means the input cannot form a URL. The dialog is dismissed and an invalid-URL alert
        // is shown, with no task started.
        if (url == null) {
            mProgressDialog?.dismiss()
            AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.str_invalid_url)
                .setPositiveButton(R.string.str_ok, null).show()
            return
        }
        mSynoURL = url
        tryLoginWithWebApi(url.getURL(), has_port)
    }

    /**
     * Reached only from WebApiLoginTask results, after mSynoURL was set. The destination starts as
     * RelayUtil.getRealURL of that URL; for a non-relay host, its port is replaced by the WebDAV
     * port composed from the input.
     */
    private fun doLoginWithWebDav() {
        val isHttps = mCheckBoxHttps.isChecked
        val ip = mEditTextIP.text.toString().trim { it <= ' ' }
        val has_port = try {
            SynoURL(ip).getPort() != -1
        } catch (e: MalformedURLException) {
            false
        }

        val baseUrl = mSynoURL.getURL()
        var dest = RelayUtil.getRealURL(baseUrl, isHttps)

        if (!RelayUtil.isQuickConnectId(mSynoURL.getHost())) {
            val url = SynoURL.composeValidURL(ip, isHttps, Common.WEBDAV_HTTP_PORT, Common.WEBDAV_HTTPS_PORT)
            if (url == null) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.str_invalid_url)
                    .setPositiveButton(R.string.str_ok, null).show()
                return
            }
            val port = url.getPort()
            // For example, if the input composes to WEBDAV_HTTPS_PORT while dest uses another
            // port, dest is rebuilt with the same protocol, host and file but the WebDAV port. If
            // rebuilding fails, the unchanged dest is used.
            if (dest.port != port) {
                dest = try {
                    URL(dest.protocol, dest.host, port, dest.file)
                } catch (e: MalformedURLException) {
                    dest
                }
            }
        }
        tryLoginWithWebDav(dest, has_port)
    }

    /**
     * Retries the same address on the Web API ports with the fixed path "/file". Hosts that
     * RelayUtil.isQuickConnectId accepts are not tried and get the offline error dialog instead.
     */
    private fun doLoginWithAlias() {
        val isHttps = mCheckBoxHttps.isChecked
        val ip = mEditTextIP.text.toString().trim { it <= ' ' }
        val url = SynoURL.composeValidURL(ip, isHttps, Common.WEB_HTTP_PORT, Common.WEB_HTTPS_PORT)
        if (url == null) {
            mProgressDialog?.dismiss()
            AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.str_invalid_url)
                .setPositiveButton(R.string.str_ok, null).show()
            return
        } else {
            mSynoURL = url
        }
        if (!RelayUtil.isQuickConnectId(url.getHost())) {
            val dest = URL(
                url.getURL().protocol,
                url.getURL().host,
                url.getPort(),
                "/file"
            )
            tryLoginWithAlias(dest)
        } else {
            showErrorDialog(R.string.error_connect_fail_offline, true)
        }
    }

    /**
     * Each attempt, including port retries, replaces mLoginTask, so cancelling the dialog cancels
     * the newest task.
     */
    private fun tryLoginWithWebApi(url: URL, has_port: Boolean) {
        val task = WebApiLoginTask(url, this, has_port)
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        mLoginTask = task
    }

    /**
     * hasPort is carried through every retry, so a typed port never leads to port probing.
     */
    private class WebApiLoginTask(
        url: URL,
        context: LoginActivity,
        private val hasPort: Boolean,
    ) :
        BaseLoginTask(url, context) {
        override val type: Int
            get() = AbsConnectionManager.WEB_API

        /**
         * Runs on the main thread with the exception caught in doInBackground. The branches are
         * checked in order, so an exception matching shouldTryDsmPort is retried on the DSM ports
         * before any type-specific handling.
         */
        override fun onPostExecute(e: Exception?) {
            val activity = getActivity() ?: return
            if (e == null) {
                // A manager on the portal port records the service as FILE, otherwise as DSM.
                val service: SynoService? = if (mConnectionManager.isPortalPort()) {
                    SynoService.FILE
                } else {
                    SynoService.DSM
                }
                val sessionId = mConnectionManager.sessionIdFromCookie
                // With a typed port that is neither default web port, mSynoURL is recomposed from
                // its own host and port. That URL, rather than the task's url, is what
                // onLoginSucceed receives.
                if (hasPort && url.port != Common.WEB_HTTP_PORT && url.port != Common.WEB_HTTPS_PORT) {
                    val originalUrl = activity.mSynoURL
                    val newHost = originalUrl.getHost() + ":" + originalUrl.getPort()
                    activity.mSynoURL = SynoURL.composeValidURL(
                        newHost,
                        originalUrl.isHttps, Common.WEB_HTTP_PORT, Common.WEB_HTTPS_PORT
                    )
                    activity.onLoginSucceed(activity.mSynoURL.getURL(), service, sessionId)
                } else {
                    activity.onLoginSucceed(url, service, sessionId)
                }
            } else if (shouldTryDsmPort(e, url.port, hasPort)) {
                portTest(activity, Pair(Common.DSM_HTTPS_PORT, Common.DSM_HTTP_PORT))
            } else if (e is WebApiLoginException) {
                checkWebApiError(e, activity)
            } else if (e is SSLHandshakeException || e is SSLPeerUnverifiedException) {
                // Handshake and peer-verification failures go to certificate handling, which
                // either retries the same url or dismisses the dialog.
                activity.handleCertificateException(
                    e,
                    { activity.tryLoginWithWebApi(url, hasPort) },
                    { activity.dismissProgressDialog() }
                )
            } else if (e is SSLException) {
                activity.showErrorDialog(R.string.error_ssl)
            } else if (e is JsonSyntaxException && (url.port == Common.WEB_HTTPS_PORT || url.port == Common.WEB_HTTP_PORT)) {
                portTest(activity, Pair(Common.DSM_HTTPS_PORT, Common.DSM_HTTP_PORT))
            } else {
                activity.showErrorDialog(R.string.error_connect_fail_offline)
            }
        }

        private fun checkWebApiError(e: WebApiLoginException, activity: LoginActivity) {
            // For these two codes, the ports are tried in this order: default web port, then the
            // DSM port pair, then the 8001/8000 pair, then WebDAV. Each step applies only while no
            // port was typed; a typed port goes straight to WebDAV. Other codes dismiss the dialog
            // and go to handleLoginError as a Web API relogin.
            if (e.errorCode == WebApiLoginException.WEB_API_DS_UNTOUCHABLE || e.errorCode == WebApiLoginException.WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID) {
                if (((url.port == Common.WEB_HTTP_PORT || url.port == Common.WEB_HTTPS_PORT) && !hasPort)) {
                    portTest(activity, Pair(Common.DSM_HTTPS_PORT, Common.DSM_HTTP_PORT))
                } else if (((url.port == Common.DSM_HTTP_PORT || url.port == Common.DSM_HTTPS_PORT) && !hasPort)) {
                    portTest(activity, Pair(8001, 8000))
                } else {
                    activity.doLoginWithWebDav()
                }
            } else {
                activity.dismissProgressDialog()
                activity.handleLoginError(e, true)
            }
        }

        private fun portTest(activity: LoginActivity, ports: Pair<Int, Int>) {
            // The first port of the pair is used when HTTPS is checked, the second otherwise;
            // protocol, host and path come from the failed url. If the URL cannot be built, WebDAV
            // is tried instead.
            val port = if (activity.mCheckBoxHttps.isChecked) ports.first else ports.second
            try {
                val urlTry = URL(url.protocol, url.host, port, url.file)
                activity.tryLoginWithWebApi(urlTry, hasPort)
            } catch (e: MalformedURLException) {
                activity.doLoginWithWebDav()
            }
        }
    }

    private fun tryLoginWithWebDav(url: URL, has_port: Boolean) {
        val task = WebDAVLoginTask(url, this, has_port)
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        mLoginTask = task
    }

    private class WebDAVLoginTask(url: URL, context: LoginActivity, private val hasPort: Boolean) :
        BaseLoginTask(url, context) {
        override val type: Int
            get() = AbsConnectionManager.WEB_DAV

        @SuppressLint("MissingPermission")
        override fun onPostExecute(e: Exception?) {
            val activity = getActivity() ?: return
            // True when the URL path is empty or just "/". Together with no typed port, it sends
            // the attempt on to the alias login.
            val hasAlias = url.file.removePrefix("/").isEmpty()
            if (e == null) {
                val isDeprecated = mConnectionManager.isDeprecated
                // A deprecated WebDAV server is not accepted. With no typed port and an empty
                // path, the alias login is tried; otherwise an end-of-life dialog is shown, and
                // dismissing it logs out the manager and clears its data.
                if (isDeprecated) {
                    if (!hasPort && hasAlias) {
                        activity.doLoginWithAlias()
                    } else {
                        activity.dismissProgressDialog()
                        AlertDialog.Builder(activity)
                            .setTitle(R.string.str_login_error_webdav_eol_title)
                            .setMessage(R.string.str_login_error_webdav_eol_ip)
                            .setPositiveButton(R.string.str_ok, null)
                            .setNeutralButton(R.string.str_detail) { _, _ ->
                                val link = activity.getString(R.string.webdav_eol_detail_link)
                                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                            }.setOnDismissListener {
                                mConnectionManager.logoutAndClearData()
                            }.show()
                    }
                } else {
                    // WebDAV logins carry no session id, so an empty one is passed.
                    activity.onLoginSucceed(url, SynoService.WEBDAV, "")
                }
            } else {
                if (!hasPort && hasAlias) {
                    activity.doLoginWithAlias()
                } else if (e is WebdavException) {
                    // Status codes above ERROR_WEBDAV (400) show the account error. For example,
                    // 401 gives login_error_account, while 400 or below gives
                    // error_initial_webdav.
                    activity.showErrorDialog(
                        if (ERROR_WEBDAV < e.statusCode)
                            R.string.login_error_account
                        else
                            R.string.error_initial_webdav
                    )
                } else {
                    activity.showErrorDialog(
                        if (NetworkUtil.isNetworkConnected(activity) && !RelayUtil.isQuickConnectId(url.host)) {
                            R.string.error_connect_fail_with_address
                        } else R.string.error_connect_fail_offline,
                        true
                    )
                }
            }
        }
    }

    private fun tryLoginWithAlias(url: URL) {
        val task = AliasLoginTask(url, this)
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        mLoginTask = task
    }

    /**
     * Uses a Web API manager like WebApiLoginTask, but its failures never lead to further port
     * retries.
     */
    private class AliasLoginTask(url: URL, context: LoginActivity) :
        BaseLoginTask(url, context) {
        override val type: Int
            get() = AbsConnectionManager.WEB_API

        override fun onPostExecute(e: Exception?) {
            val activity = getActivity() ?: return
            if (e == null) {
                val service = if (mConnectionManager.isPortalPort())
                    SynoService.FILE
                else
                    SynoService.DSM
                // The !! throws if the manager has no session id from its cookie.
                val sessionId: String = mConnectionManager.sessionIdFromCookie!!
                activity.onLoginSucceed(url, service, sessionId)
            } else if (e is WebApiLoginException && e.errorCode != WebApiLoginException.WEB_API_DS_UNTOUCHABLE && e.errorCode != WebApiLoginException.WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID) {
                activity.dismissProgressDialog()
                activity.handleLoginError(e, false)
            } else {
                AliasTaskShowErrorDialog()
            }
        }

        private fun AliasTaskShowErrorDialog() {
            val activity = getActivity() ?: return
            activity.showErrorDialog(
                if (NetworkUtil.isNetworkConnected(activity) && !RelayUtil.isQuickConnectId(url.host)) {
                    R.string.error_connect_fail_with_address
                } else R.string.error_connect_fail_offline,
                true
            )
        }
    }

    /**
     * Holds the activity weakly, so a running task does not keep a finished activity alive.
     * getActivity returns null once the activity is finishing, and every callback then does
     * nothing.
     */
    private abstract class BaseLoginTask @SuppressLint("StaticFieldLeak") constructor(
        val url: URL,
        context: LoginActivity,
    ) :
        AsyncTask<Void?, Void?, Exception?>() {
        private val activityReference: WeakReference<LoginActivity> = WeakReference(context)
        /**
         * Created in doInBackground right before the login call, so onPostExecute in subclasses
         * reads the manager from that same run.
         */
        protected lateinit var mConnectionManager: AbsConnectionManager

        abstract val type: Int

        fun getActivity(): LoginActivity? {
            return activityReference.get()?.takeIf { !it.isFinishing }
        }

        /**
         * Runs on the executor's worker thread. Any exception from creating the manager or logging
         * in is returned, not thrown, so onPostExecute can branch on it. Returns null when the
         * activity is gone.
         */
        override fun doInBackground(vararg params: Void?): Exception? {
            val activity = getActivity() ?: return null
            var e: Exception? = null
            try {
                mConnectionManager = AbsConnectionManager.createNewInstance(type)
                activity.doLogin(url, mConnectionManager)
            } catch (exception: Exception) {
                e = exception
            }
            return e
        }

        /**
         * Reached after the progress dialog's cancel listener cancels the task; it only dismisses
         * the dialog.
         */
        override fun onCancelled(s: Exception?) {
            val activity = getActivity() ?: return
            activity.dismissProgressDialog()
        }
    }

    /**
     * Called on the worker thread from doInBackground. It reads the current field values, so edits
     * made during an attempt apply to later retries.
     */
    private fun doLogin(url: URL, cm: AbsConnectionManager) {
        val ip = mEditTextIP.text.toString().trim { it <= ' ' }
        val account = mEditTextAccount.text.toString()
        val password = mEditTextPassword.text.toString()
        val isHttps = mCheckBoxHttps.isChecked
        mLoginData.apply {
            this.url = url
            userInputAddress = ip
            this.account = account
            this.password = password
            setIsHttps(isHttps)
        }
        // mTestSession is passed through, so history auto-logins log in as test sessions.
        cm.login(mLoginData, mTestSession)
    }

    /**
     * Runs on the main thread after any task succeeds. It records usage data, saves history when
     * allowed, and clears caches. Once the activity is resumed, it starts the download service,
     * clears old transfers if the address changed, and opens MainActivity.
     */
    private fun onLoginSucceed(url: URL, service: SynoService?, sessionId: String) {
        val account = mEditTextAccount.text.toString()
        var password = mEditTextPassword.text.toString()
        val isHttps = mCheckBoxHttps.isChecked
        val cm = AbsConnectionManager.getInstance()
        // The !! throws if the manager reports no version.
        val version = cm.dsmVersion!!
        if (service == SynoService.WEBDAV) {
            UDCHelper.recordWebDavDSMVersion(version)
        }
        val domain = if (service == SynoService.WEBDAV) "webdav" else "webapi"
        UDCHelper.login(domain, RelayUtil.isQuickConnectId(mSynoURL.getHost()), version, isHttps)
        // For a relay host, connectivity is read from the relay record for that host and protocol.
        // Non-relay hosts and missing records record 0.
        val relayConnectivity: Int = if (RelayUtil.isQuickConnectId(mSynoURL.getHost())) {
            val protocol = mSynoURL.getURL().protocol
            val isHttps = RelayCommon.isHttps(protocol)
            val host = mSynoURL.getURL().host
            val record = RelayUtil.getRelayRecord(RelayRecordKey.getInstance(host, isHttps))
            record?.connectivity ?: 0
        } else {
            0
        }
        UDCHelper.recordQCType(relayConnectivity)
        if (cm is WebApiConnectionManager) {
            val driveMobileInstalled = Utils.isDriveMobileInstalled(this)
            UDCHelper.recordLoginDriveType(
                cm.isSRM,
                cm.isDriveServerInstalled,
                driveMobileInstalled
            )
        }
        Common.getFileFilterSet(AbsBasicFragment.SourceOptions.REMOTE).clear()
        val isSaveIPAccount = PreferenceHelper.isSaveIPAccount
        val isAutoLogin = PreferenceHelper.isAutoLogin
        // History is saved only for non-test logins with address saving on. The password is stored
        // only when auto-login is on; otherwise it is blanked.
        if (isSaveIPAccount && !mTestSession) {
            if (!isAutoLogin) password = ""
            val origHost = mSynoURL.getOriginalHost()
            val path = mSynoURL.getPath()
            val port = url.port
            val loginInfo = HistoryRecord(
                origHost, account, path, port,
                password, isHttps, service, sessionId
            )
            mSynoShareHistoryMgr.saveLoginInfo(loginInfo, isAutoLogin)
            // The document provider's roots are refreshed one second after the record is saved.
            Handler().postDelayed({
                contentResolver.notifyChange(
                    DocumentsContract.buildRootsUri("com.zalvono.DSfile.document_provider.documents"), null
                )
            }, 1000L)
        }
        CacheManager.getInstance().clearCache()
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION") windowManager.defaultDisplay.getMetrics(metrics)
        Common.setThumbnail(metrics)
        val main = Intent(this, MainActivity::class.java)
        intent.getParcelableArrayListExtra<Parcelable>("shared_intent")?.let { shared ->
            main.putParcelableArrayListExtra("shared_intent", shared)
        }
        // ignore_login is forwarded from the launching intent, or -1 when absent;
        // doPermissionGranted sends 1 instead.
        main.putExtra("ignore_login", intent.getIntExtra("ignore_login", -1))
        main.putExtra("select_page", MainActivity.MODE_REMOTE)

        // Waits until the activity is resumed, so the service start and the switch to MainActivity
        // do not run while it is in the background.
        lifecycleScope.launchWhenResumed {
            mDownloadConnection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                }

                override fun onServiceDisconnected(name: ComponentName) {
                }

                // An empty binding from the service triggers loading of pinned files.
                override fun onNullBinding(name: ComponentName) {
                    val applicationContext = this@LoginActivity.applicationContext
                    PinFileModel.instance.startLoadFiles(applicationContext, true)
                }
            }
            DownloadServiceIntentUtils.startDownloadForegroundService(
                this@LoginActivity, Bundle(),
                mDownloadConnection
            )

            // clear db after login to new address
            val lastAddress = PreferenceHelper.lastAddress
            // Transfer commands and download tasks are cleared only when a stored address exists
            // and differs from this host. A first login with no stored address keeps them.
            if (lastAddress.isNotEmpty() && lastAddress != url.host) {
                DSFileDatabaseUtils.deleteAllTransferCmd(this@LoginActivity)
                DownloadServiceIntentUtils.deleteAllTask(this@LoginActivity)
            }
            PreferenceHelper.lastAddress = url.host

            dismissProgressDialog()
            startActivity(main)
            finish()
        }
    }

    /**
     * Skips the dismissal once the activity is destroyed or finishing, and swallows the
     * IllegalStateException a dismissal can still raise.
     */
    private fun dismissProgressDialog() {
        val progressDialog = mProgressDialog
        if (progressDialog != null && !isDestroyed() && !isFinishing() && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss()
            } catch (ignored: IllegalStateException) {
                // Suppress the error caused from the activity is already gone.
            }
        }
    }

    private fun showErrorDialog(errorRes: Int, isNeutral: Boolean = false) {
        // Dismisses the progress dialog first. error_connect_fail_with_address is formatted with
        // the address from mLoginData and also switches the dialog title.
        dismissProgressDialog()
        val isAddressFailed = errorRes == R.string.error_connect_fail_with_address
        val errorMessage = if (isAddressFailed) {
            getString(errorRes, Utils.getAddressFromLoginData(mLoginData))
        } else {
            getString(errorRes)
        }
        showErrorDialog(errorMessage, isNeutral, isAddressFailed)
    }

    private fun showErrorDialog(error: String, isNeutral: Boolean = false, isAddressFailed: Boolean = false) {
        // Posted to the UI thread and skipped once the activity is finishing. isNeutral adds a
        // button that opens the learn-more link.
        runOnUiThread {
            if (!isFinishing) {
                val builder = AlertDialog.Builder(this)
                    .setTitle(if (isAddressFailed) R.string.error_connect_fail_title else R.string.login_title)
                    .setMessage(error)
                    .setPositiveButton(android.R.string.ok, null)
                if (isNeutral) {
                    builder.setNeutralButton(R.string.str_learn_more) { _, _ ->
                        val link = getString(R.string.login_learn_more_link)
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        startActivity(intent)
                    }
                }
                builder.show()
            }
        }
    }

    fun startProfilePage() {
        startActivityForResult(
            Intent(this, ProfileActivity::class.java),
            REQUEST_CODE_PROFILE
        )
    }

    /**
     * OTP-required or OTP-invalid codes open an OTP dialog. OK stores the code and the
     * device-token choice in mLoginData and logs in again through the same path. Any other code
     * shows its error string. Always returns true.
     */
    private fun handleLoginError(e: WebApiLoginException, isReloginFromWebApi: Boolean): Boolean {
        if (e.errorCode == WebApiLoginException.WEBAPI_AUTH_ERR_OTP_REQUIRE || e.errorCode == WebApiLoginException.WEBAPI_AUTH_ERR_OTP_INVALID) {
            val titleId = if (e.errorCode == WebApiLoginException.WEBAPI_AUTH_ERR_OTP_REQUIRE)
                R.string.enter_otp_code
            else
                R.string.error_otp_incorrect
            val cm = AbsConnectionManager.getInstance()
            // error throws IllegalStateException; past this check, cm is known to be a
            // WebApiConnectionManager.
            if (cm !is WebApiConnectionManager) {
                error(MESSAGE_INCORRECT_CM)
            }
            val dialogView = View.inflate(this, R.layout.dialog_enter_otp, null)
            val otp = dialogView.findViewById<EditText>(R.id.otp)
            val trustLayout = dialogView.findViewById<LinearLayout>(R.id.trust_layout)
            if (cm.canSupportTrustDevice()) {
                trustLayout.visibility = View.VISIBLE
            } else {
                trustLayout.visibility = View.GONE
                // Without trust-device support, the device token is turned off and the trust
                // option hidden.
                mLoginData.setEnableDeviceToken(false)
            }
            val trustCheckbox = dialogView.findViewById<CheckBox>(R.id.trust_check)
            AlertDialog.Builder(this, R.style.alertDialogStyle)
                .setTitle(titleId)
                .setView(dialogView)
                .setPositiveButton(R.string.str_ok) { _, _ ->
                    mLoginData.setOTPCode(otp.text.toString())
                    if (cm.canSupportTrustDevice()) {
                        mLoginData.setEnableDeviceToken(trustCheckbox.isChecked)
                    }
                    doLogin(true, isReloginFromWebApi)
                }
                .setNegativeButton(R.string.str_cancel, null)
                .show()
        } else {
            val url = mLoginData.url
            // For a relay host, the error text is requested in its form for an automatically
            // replaced address.
            val addressAutoReplaced = url != null && RelayUtil.isQuickConnectId(url.host)
            val errMsg = e.getErrorString(addressAutoReplaced, true)
            showErrorDialog(errMsg)
        }
        return true
    }

    companion object {
        private const val ERROR_WEBDAV = 400
        private const val BACK_DELAY = 2000L
        private const val DELAY_BACK_KEY = 1000L
        private const val REQUEST_CODE_PROFILE = 0

        private const val MESSAGE_INCORRECT_CM = "Incorrect ConnectionManager instance"

        /**
         * True only with no typed port, a default web port, and an exception that is neither a
         * WebApiLoginException nor a handshake or peer-verification failure. For example, an
         * IOException on WEB_HTTPS_PORT with no typed port gives true.
         */
        internal fun shouldTryDsmPort(exception: Exception, port: Int, hasPort: Boolean): Boolean {
            return !hasPort && (port == Common.WEB_HTTP_PORT || port == Common.WEB_HTTPS_PORT) && exception !is WebApiLoginException && exception !is SSLHandshakeException && exception !is SSLPeerUnverifiedException
        }

        /**
         * Posted by onBackPressed after BACK_DELAY, it re-arms the double-press check. It holds
         * the activity weakly and does nothing once the activity is finishing.
         */
        class DelayHandler(context: LoginActivity) : Handler() {
            private val mActReference: WeakReference<LoginActivity> = WeakReference(context)
            override fun handleMessage(msg: Message) {
                val activity = mActReference.get()
                if (activity == null || activity.isFinishing) {
                    return
                }
                activity.backPressed = false
            }
        }
    }
}
