/*
 * Runs the login form that starts photo backup setup: the user enters an address, an account, a
 * password and an HTTPS flag, and the form builds a LoginData from them and runs the login on a
 * NetworkTask. After a successful login the data is saved, the PB cache is cleared and
 * PBInitializeActivity is opened. When that activity returns OK, this one finishes with RESULT_OK.
 * A failed login takes one of several paths: a retry on another port, a certificate prompt, an OTP
 * dialog or an error dialog. All attempts share mLoginData, which doLogin must set before
 * doLoginAction runs and which retries change in place, and isRecoverMode, which the restore
 * prompt sets.
 */
package com.zalvono.DSfile.photobackup

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.zalvono.DSfile.CacheManager
import com.zalvono.DSfile.LoginData
import com.zalvono.DSfile.R
import com.zalvono.DSfile.WebApiConnectionManager
import com.zalvono.DSfile.activities.ProfileActivity
import com.zalvono.DSfile.activities.ToolbarActivity
import com.zalvono.DSfile.databinding.ActivityPhotoBackupLoginBinding
import com.zalvono.DSfile.util.Common
import com.zalvono.DSfile.util.SynoLog
import com.zalvono.DSfile.webapi.exceptions.WebApiLoginException
import com.zalvono.DSfile.widget.CustomProgressDialog
import com.zalvono.lib.net.NetworkTask
import com.zalvono.lib.net.NetworkUtil
import com.zalvono.lib.util.SynoURL
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil
import java.net.MalformedURLException
import java.net.URL
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * The activity is the TextWatcher for all three fields, so an edit in any of them re-checks
 * whether Next can be pressed.
 */
class PBLoginActivity : ToolbarActivity(), TextWatcher {

    companion object {
        /**
         * Extra key for the boolean that tells PBInitializeActivity whether the user chose to
         * restore the last setup.
         */
        const val KEY_IS_RECOVER_MODE: String = "is_recover_mode"

        private const val REQUEST_CHOOSE_ALBUM = 0
        private const val REQUEST_PROFILE = 1
        private const val REQUEST_CHOOSE_RECOVER_MODE = 2
        private const val LOG_TAG: String = "PBLoginActivity"
    }

    private lateinit var binding: ActivityPhotoBackupLoginBinding
    private lateinit var etIPAddress: EditText
    private lateinit var etAccount: EditText
    private lateinit var etPassword: EditText
    private lateinit var cbHttps: CheckBox
    private lateinit var doneBtn: TextView

    /**
     * Stays false unless the user accepts the restore prompt, and is passed on unchanged to
     * PBInitializeActivity after a successful login.
     */
    private var isRecoverMode = false
    private var mDialog: CustomProgressDialog? = null
    /**
     * doLogin assigns this before calling doLoginAction; the retry paths (port fallback,
     * certificate, OTP) reuse and change the same object.
     */
    private lateinit var mLoginData: LoginData
    /**
     * Kept in a field so that cancelling the progress dialog can abort the attempt that is
     * running.
     */
    private var mLoginTask: NetworkTask<Void, Void, Exception>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhotoBackupLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setToolBar(R.id.toolbar)
        setTitle(R.string.login_title)

        // Must run before askToResumeLastStatus, because autofill writes into the EditText fields
        // bound here.
        setupViews()

        // Check for last setting.
        askToResumeLastStatus()
    }

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
    }

    /**
     * Next is enabled only when the address and the account are both non-empty; the password may
     * be empty. For example, "nas.local" with an empty account leaves it disabled. The setText
     * calls from autofill or a profile also fire this check.
     */
    override fun afterTextChanged(editable: Editable) {
        val isDone = etIPAddress.text.isNotEmpty() && etAccount.text.isNotEmpty()
        doneBtn.isEnabled = isDone
    }

    private fun setupViews() {
        etIPAddress = binding.etIpAddress
        etIPAddress.addTextChangedListener(this)
        etAccount = binding.etAccount
        etAccount.addTextChangedListener(this)
        etPassword = binding.etPassword
        etPassword.addTextChangedListener(this)
        cbHttps = binding.cbHttps

        // config optBar
        binding.selectionModeBottom.btnCancel.setOnClickListener { onCancelClick() }
        val btnDone = binding.selectionModeBottom.btnDone
        // Starts disabled because every field is empty; afterTextChanged turns it on later.
        btnDone.isEnabled = false
        btnDone.setText(R.string.next)
        btnDone.setOnClickListener { onOkClick() }
        doneBtn = btnDone

        binding.ibtnHistory.setOnClickListener { onHistoryClick() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than OK are ignored, so backing out of the album step leaves the form
        // filled in for another try.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                REQUEST_CHOOSE_ALBUM -> {
                    // Finish login flow with choosing Album success.
                    setResult(RESULT_OK)
                    finish()
                }
                REQUEST_PROFILE -> {
                    // A chosen profile comes back as extras "ip", "account", "password" and
                    // "isHttps", and a missing "isHttps" counts as false.
                    data?.let {
                        val bundle = it.extras
                        if (bundle != null) {
                            val ip = bundle.getString("ip")
                            val acc = bundle.getString("account")
                            val pass = bundle.getString("password")
                            val https = bundle.getBoolean("isHttps", false)

                            etIPAddress.setText(ip)
                            etAccount.setText(acc)
                            etPassword.setText(pass)
                            cbHttps.isChecked = https
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Offers the restore prompt only when the saved PBConfig login data has a non-empty typed
     * address.
     */
    private fun askToResumeLastStatus() {
        val loginData = PBConfig.getLoginData()
        loginData.userInputAddress?.let {
            if (it.isNotEmpty()) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.instant_upload_setting)
                    .setMessage(getString(R.string.str_photo_backup_restore_last_setup))
                    .setPositiveButton(android.R.string.yes
                    ) { _, _ ->
                        autoFillAllFields(loginData)
                        // Only fills the fields and sets the flag; the login still waits for the
                        // user to press Next.
                        isRecoverMode = true
                    }
                    .setNegativeButton(
                        android.R.string.no,
                        DialogInterface.OnClickListener { _, _ -> isRecoverMode = false })
                    .create()
                    .show()
            }
        }
    }

    private fun autoFillAllFields(loginData: LoginData) {
        etIPAddress.setText(loginData.userInputAddress)
        etAccount.setText(loginData.account)
        etPassword.setText(loginData.password)
        cbHttps.isChecked = loginData.isHttps
    }

    /* button click start */
    private fun onHistoryClick() {
        startActivityForResult(Intent(this, ProfileActivity::class.java), REQUEST_PROFILE)
    }

    private fun onCancelClick() {
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun onOkClick() {
        SynoLog.d(LOG_TAG, "onOkClick")
        doLogin()
    }

    private fun doLogin() {
        // Trimming characters <= ' ' removes leading and trailing spaces and ASCII control
        // characters.
        val strIPAddr = etIPAddress.text.toString().trim { it <= ' ' }
        if (strIPAddr.isEmpty()) return

        val strAccount = etAccount.text.toString()
        if (strAccount.isEmpty()) return

        // Removes just one trailing slash: "host/" becomes "host", and "host//" becomes "host/".
        val validIPAddr = if (strIPAddr.endsWith("/")) {
            strIPAddr.substring(0, strIPAddr.length - 1)
        } else {
            strIPAddr
        }

        val strPassword = etPassword.text.toString()
        val isHttps = cbHttps.isChecked

        // If no URL can be composed, the method returns without showing any message.
        val url = SynoURL.composeValidURL(validIPAddr, isHttps, Common.DSM_HTTP_PORT, Common.DSM_HTTPS_PORT) ?: return

        // userInputAddress keeps the typed form and url keeps the composed one; both are saved
        // after success so that the restore prompt can fill the fields again.
        val loginData = LoginData().apply {
            this.url = url.url
            this.userInputAddress = validIPAddr
            this.account = strAccount
            this.password = strPassword
            setIsHttps(isHttps)
        }

        mLoginData = loginData

        doLoginAction()
    }

    private fun doLoginAction() {
        // doLoginAction is entered again for every retry, so the previous progress dialog is
        // closed before a new dialog and a new task are built.
        mDialog?.dismiss()
        mDialog = CustomProgressDialog(this).apply {
            setMessage(getString(R.string.str_logining))
            setOnCancelListener {
                mLoginTask?.let { task ->
                    if (!task.isComplete) {
                        task.abort()
                    }
                }
            }
        }

        mLoginTask = object : NetworkTask<Void, Void, Exception>() {
            // Returns the exception instead of throwing it, so the complete listener gets null for
            // success and the failure otherwise. A new PB instance is created for each attempt.
            override fun doNetworkAction(): Exception? {
                val pbInstance = WebApiConnectionManager.createNewPBInstance()
                return try {
                    pbInstance.login(mLoginData)
                    null
                } catch (e: Exception) {
                    e
                }
            }
        }.apply {
            setOnCompleteListener {
                if (it == null) {
                    mDialog?.dismiss()
                    PBConfig.saveLoginInfo(mLoginData)
                    // The cache is cleared after the new login is saved, so PBInitializeActivity
                    // does not start from data cached before this login.
                    CacheManager.getPBInstance().clearCache()

                    startActivityForResult(
                        Intent(this@PBLoginActivity, PBInitializeActivity::class.java).apply {
                            putExtra(KEY_IS_RECOVER_MODE, isRecoverMode)
                        },
                        REQUEST_CHOOSE_ALBUM
                    )
                } else {
                    val url = mLoginData.url
                    if (it is WebApiLoginException) {
                        // Port fallback: for these two error codes, if the URL uses one of the
                        // default DSM ports, the URL is rebuilt with port 8001 for HTTPS or 8000
                        // otherwise and the login is tried again. For example, an HTTPS URL on
                        // DSM_HTTPS_PORT becomes the same host and file on port 8001.
                        if (url != null && (it.errorCode == WebApiLoginException.WEB_API_DS_UNTOUCHABLE || it.errorCode == WebApiLoginException.WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID)) {
                            val port = url.port
                            if (port == Common.DSM_HTTP_PORT || port == Common.DSM_HTTPS_PORT) {
                                val newPort = if (mLoginData.isHttps) 8001 else 8000

                                try {
                                    mLoginData.url =
                                        URL(url.protocol, url.host, newPort, url.file)
                                    doLoginAction()
                                    // Returning here skips the dismiss below, because the new
                                    // attempt replaces the progress dialog itself.
                                    return@setOnCompleteListener
                                } catch (e: MalformedURLException) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        // Reached when the error code or port does not qualify for the fallback,
                        // or when rebuilding the URL throws.
                        mDialog?.dismiss()
                        handleLoginError(it)
                    } else if (it is SSLHandshakeException || it is SSLPeerUnverifiedException) {
                        // handleCertificateException receives two callbacks: the first retries the
                        // whole login and the second only closes the progress dialog.
                        handleCertificateException(it, {
                            doLoginAction()
                        }) {
                            mDialog?.dismiss()
                        }
                    } else if (it is SSLException) {
                        mDialog?.dismiss()
                        val strRes: String = getString(R.string.error_ssl)
                        showErrorDialog(strRes)
                    } else {
                        mDialog?.dismiss()
                        // The message depends on connectivity: offline gets one message, online
                        // gets another, and a host that RelayUtil.isQuickConnectId accepts gets
                        // its own variant.
                        val strRes: String = if (NetworkUtil.isNetworkConnected(this@PBLoginActivity)) {
                            if (url != null && RelayUtil.isQuickConnectId(url.host)) {
                                getString(R.string.error_connect_fail_network_qc)
                            } else {
                                getString(R.string.error_connect_fail_network)
                            }
                        } else {
                            getString(R.string.error_connect_fail_offline)
                        }
                        showErrorDialog(strRes)
                    }
                }
            }
            // Handles exceptions that the task reports through this listener rather than as
            // doNetworkAction's return value. Certificate failures get the same prompt, and
            // anything else gets a generic connect-failure dialog.
            setOnExceptionListener {
                if (it is SSLHandshakeException || it is SSLPeerUnverifiedException) {
                    handleCertificateException(it, {
                        doLoginAction()
                    }) {
                        mDialog?.dismiss()
                    }
                } else {
                    mDialog?.dismiss()
                    showErrorDialog(getString(R.string.error_connect_fail))
                }
            }
        }

        // The dialog is shown before execute, so its cancel listener can reach the task while it
        // runs.
        mDialog?.show()
        mLoginTask?.execute()
    }

    private fun handleLoginError(e: WebApiLoginException): Boolean {
        var bHandled = false
        // Both OTP codes open the same dialog; only the title differs, asking for a code or saying
        // the last one was wrong.
        if (e.errorCode == WebApiLoginException.WEBAPI_AUTH_ERR_OTP_REQUIRE || e.errorCode == WebApiLoginException.WEBAPI_AUTH_ERR_OTP_INVALID) {
            bHandled = true

            @StringRes
            var title = R.string.enter_otp_code
            if (e.errorCode == WebApiLoginException.WEBAPI_AUTH_ERR_OTP_REQUIRE) {
                title = R.string.enter_otp_code
            } else {
                title = R.string.error_otp_incorrect
            }

            val pbInstance = WebApiConnectionManager.getPBInstance()
            val view = View.inflate(this, R.layout.dialog_enter_otp, null)
            val otp = view.findViewById<EditText>(R.id.otp)

            val trustLayout = view.findViewById<LinearLayout>(R.id.trust_layout)
            // If the instance cannot support a trusted device, the option is hidden and the device
            // token is forced off. If it can, the checkbox starts checked and its value is copied
            // when OK is pressed.
            if (pbInstance.canSupportTrustDevice()) {
                trustLayout.visibility = View.VISIBLE
            } else {
                trustLayout.visibility = View.GONE
                mLoginData.enableDeviceToken = false
            }

            val trustCheck = view.findViewById<CheckBox>(R.id.trust_check)
            if (pbInstance.canSupportTrustDevice()) {
                trustCheck.isChecked = true
            }

            AlertDialog.Builder(this)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.str_ok) { _, _ ->
                    mLoginData.setOTPCode(otp.text.toString())
                    if (pbInstance.canSupportTrustDevice()) {
                        mLoginData.enableDeviceToken = trustCheck.isChecked
                    }
                    doLoginAction()
                }
                .setNegativeButton(R.string.str_cancel, null)
                .show()
        } else if (e.errorCode == WebApiLoginException.CUSTOM_PHOTO_BACKUP_NOT_SUPPORTED) { // Photo Backup API not supported.
            bHandled = true
            // Show failed message.
            val errorMsg = getString(R.string.str_error_not_support_photo_backup)
            showErrorDialog(errorMsg)
        } else {
            // A missing URL or host counts as not being a relay ID when the error text is chosen.
            val errorStr = e.getErrorString(mLoginData.url?.host?.let { url ->
                RelayUtil.isQuickConnectId(url) } ?: false)
            bHandled = true

            showErrorDialog(errorStr)
        }

        return bHandled
    }
    /* login end */

    private fun showErrorDialog(error: String) {
        // Posted to the UI thread so it can be called from any thread, and skipped once the
        // activity is finishing, so no dialog opens on an activity that is closing.
        runOnUiThread {
            if (!isFinishing) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.login_title)
                    .setMessage(error)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }
}
