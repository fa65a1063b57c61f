/*
 * Shows the photo backup status screen: while backup is off it shows an empty view with an enable
 * button that opens PBLoginActivity, and while it is on it shows the server, account, destination,
 * source, upload options and queue progress. Status reaches the screen two ways, PBServiceEvent
 * over EventBus between onStart and onStop and PBServiceManager.statusLiveData observed for the
 * view's lifetime, and both end in updateContent. updateContent reads PBConfig,
 * PBTaskManager.queueSize and the shared currentProgress field. Settings the user changes are
 * written to PBConfig, and the service is restarted through PhotoBackupUtils. Re-login builds
 * LoginData with getBasicLoginData and runs doLoginAction, which executes PBStatusLoginTask and,
 * on failure, retries on a certificate prompt, an alternate port or an OTP entry, or else shows an
 * error dialog.
 */
package com.zalvono.DSfile.photobackup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.zalvono.DSfile.AbsConnectionManager
import com.zalvono.DSfile.LoginData
import com.zalvono.DSfile.R
import com.zalvono.DSfile.WebApiConnectionManager
import com.zalvono.DSfile.activities.SelectionActivity
import com.zalvono.DSfile.app.AbsBasicFragment
import com.zalvono.DSfile.databinding.FragmentPhotoBackupStatusBinding
import com.zalvono.DSfile.promotion.Promotion
import com.zalvono.DSfile.util.Common
import com.zalvono.DSfile.webapi.exceptions.WebApiLoginException
import com.zalvono.DSfile.widget.CustomProgressDialog
import com.zalvono.DSfile.widget.UnCancelableBackgroundWork
import com.zalvono.lib.util.SynoURL
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil
import com.zalvono.syphotobackup.core.PBServiceManager
import com.zalvono.syphotobackup.core.PBTaskManager
import com.zalvono.syphotobackup.util.ServiceStatus

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.net.MalformedURLException
import java.net.URL
import java.util.HashSet

import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

import kotlin.jvm.JvmStatic

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PBStatusFragment : AbsBasicFragment() {

    /**
     * Callback for doLoginAction. onSuccess runs only after a login completes with no exception,
     * once the login info is saved and the service is started. As an inner class, each instance
     * holds this fragment.
     */
    abstract inner class PBLoginSuccessListener {
        abstract fun onSuccess()
    }
    
    private lateinit var binding: FragmentPhotoBackupStatusBinding
    // Views for the backup progress status
    private var currentProgress: Int = 0
    /**
     * The lateinit views are assigned from the binding in onViewCreated. updateContent and
     * setErrMsgColor write to them, so reaching either before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvUploadStatus: TextView
    private lateinit var ivUploadStatusIcon: ImageView
    private lateinit var ivBackupImage: ImageView
    private lateinit var pbFileProgress: ProgressBar
    private lateinit var tvStrBackupProgress: TextView

    // Variables for PB configs
    private lateinit var tvConnectionStatus: TextView
    private lateinit var tvAccount: TextView
    private lateinit var tvAddress: TextView
    private lateinit var tvDestText: TextView
    private lateinit var tvSrcText: TextView
    private lateinit var cbIsOnlyWifi: CheckBox
    private lateinit var cbIsOnlyPhoto: CheckBox
    private lateinit var cbIsKeepOrigName: CheckBox
    /**
     * Keeps tryToPromote from showing the promotion more than once for each fragment instance.
     */
    private var promotionShown: Boolean = false
    
    /**
     * Read only by updateContent when the queue is empty. It chooses between the completed display
     * and the preparing display.
     */
    private var mIsReady = true

    /**
     * Copy of PBConfig.backupCustomFolderSetExternal, refreshed on each onResume. It is passed to
     * PBChooseSourceActivity as the initial selection.
     */
    private var externalCustomSourceFolders: Set<String>? = null

    /**
     * The returned LoginData carries no password, so callers set the password and any OTP code
     * before logging in. It returns null when SynoURL.composeValidURL gives no URL for the stored
     * address, and every caller then stops without a message.
     */
    private fun getBasicLoginData(): LoginData? {
        val address = com.zalvono.DSfile.photobackup.PBConfig.backupAddress
        val account = com.zalvono.DSfile.photobackup.PBConfig.backupAccount
        val isHttps = com.zalvono.DSfile.photobackup.PBConfig.backupIsHttps
        val url = SynoURL.composeValidURL(address, isHttps, Common.DSM_HTTP_PORT, Common.DSM_HTTPS_PORT)
        if (url == null) {
            return null
        }

        val loginData = LoginData()
        loginData.url = url.url
        loginData.userInputAddress = address
        loginData.account = account
        loginData.setIsHttps(isHttps)

        return loginData
    }

    override fun initOnViewCreated() {
        super.initOnViewCreated()
        mHistoryWidget.titleResId = R.string.instant_upload
        mHistoryWidget.clearHistoryList()
    }

    /**
     * Registering in onStart and unregistering in onStop keeps the two calls paired, so events
     * arrive only while the fragment is started. EventBus throws if the same subscriber is
     * registered twice.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Runs on the main thread because it touches views. Every event refreshes the screen, but only
     * progress events change currentProgress; for example, a reported 130 is stored as 100.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPBServiceEvent(event: PBServiceEvent) {
        // action 1 carries the current file progress
        if (event.action() == PBServiceEvent.ACTION_UPDATE_PROGRESS) {
            currentProgress = event.getProgress()
            if (currentProgress >= 100) {
                currentProgress = 100
            }
        }
        updateContent()
    }

    override fun onResume() {
        super.onResume()
        // Each resume asks PhotoBackupUtils to start the service, re-reads the custom folder set
        // and redraws the screen.
        com.zalvono.DSfile.photobackup.PhotoBackupUtils.startService(true, true)
        externalCustomSourceFolders = com.zalvono.DSfile.photobackup.PBConfig.backupCustomFolderSetExternal
        updateContent()

        // Only for HTTPS: the certificate test runs on an IO thread, and back on the main thread
        // only SSLHandshakeException or SSLPeerUnverifiedException is passed to
        // handleCertificateException. The callable returns the exception as a value rather than
        // throwing it, so it reaches doOnNext instead of the error path.
        val pbInstance = AbsConnectionManager.getPBInstance()
        if (pbInstance.isHttps) {
            Observable.fromCallable {
                // Emit the thrown exception, or a placeholder one when the test passes
                try {
                    pbInstance.testCertificate()
                } catch (e: Exception) {
                    return@fromCallable e
                }

                // A non-null value is needed because RxJava 2 fromCallable rejects null. This
                // exception matches neither SSL type, so doOnNext ignores it.
                return@fromCallable IllegalArgumentException("Not certificate exception")
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { e: Exception ->
                if (e is SSLHandshakeException || e is SSLPeerUnverifiedException)
                    handleCertificateException(e)
            }
            .subscribe()
        }
        // updateContent also calls tryToPromote while backup is on, and promotionShown stops a
        // second showing.
        tryToPromote()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentPhotoBackupStatusBinding.inflate(inflater)
        return binding.root
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        // If the fragment has no activity, nothing below runs and the lateinit views stay unset.
        val activity = activity ?: return

        // Backup is already on but permission was lost: ask again. The empty callback means only
        // the prompt matters here.
        if (PBConfig.backupActivated && !PhotoBackupUtils.hasBackupPermission(activity)) {
            PhotoBackupUtils.checkPermission(activity) {}
        }

        binding.photoBackupLogin.btnLogin.let {
            it.setText(R.string.str_enable_photo_backup)
            // Permission is checked first, and only then does loginDS open the login screen.
            it.setOnClickListener { PhotoBackupUtils.checkPermission(abActivity) { loginDS() } }
        }
        ivBackupImage = binding.ivUploadingPhoto
        ivUploadStatusIcon = binding.ivUploadStatusIcon
        pbFileProgress = binding.pbFileProgress
        tvUploadStatus = binding.tvUploadStatus
        tvStrBackupProgress = binding.tvProgress

        tvAddress = binding.tvAddress
        tvAccount = binding.tvAccount
        tvConnectionStatus = binding.tvConnectStatus
        tvDestText = binding.tvDestFolder
        tvSrcText = binding.srcConfig
        cbIsOnlyWifi = binding.uploadOnlyWifi
        cbIsOnlyPhoto = binding.uploadOnlyPhoto
        cbIsKeepOrigName = binding.keepOrigName

        // Tapping the connection row prompts for a new login only when the service failed to log
        // in (see checkPromptReLogin).
        binding.connectionViewGroup.setOnClickListener { checkPromptReLogin() }
        binding.btnChangeDest.setOnClickListener { selectDstFolder() }
        binding.btnChangeSrc.setOnClickListener {
            PhotoBackupUtils.checkPermission(abActivity) { doGrantPermissionOnChangeSrc() }
        }
        binding.btnReleaseSpace.setOnClickListener {
            activity.startActivity(Intent(activity, PBReleaseSpaceActivity::class.java))
        }

        binding.photoBackupLogout.btnLogout.let {
            it.setText(R.string.instant_upload_disable)
            // Asks for confirmation before deactivatePhotoBackup stops the service.
            it.setOnClickListener {
                val builder = AlertDialog.Builder(activity)
                val dialog = builder.setTitle(R.string.instant_upload)
                    .setMessage(R.string.instant_upload_disable)
                    .setPositiveButton(android.R.string.yes) { dialogInterface, i -> deactivatePhotoBackup() }
                    .setNegativeButton(android.R.string.no, null)
                    .create()
                dialog.show()
            }    
        }
        // Each checkbox writes its new state straight into PBConfig. updateContent reads these
        // values back, so the boxes and the config stay equal.
        binding.uploadOnlyWifi.setOnClickListener { com.zalvono.DSfile.photobackup.PBConfig.uploadWifiOnly = binding.uploadOnlyWifi.isChecked }
        binding.uploadOnlyPhoto.setOnClickListener { com.zalvono.DSfile.photobackup.PBConfig.uploadPhotoOnly = binding.uploadOnlyPhoto.isChecked }
        binding.keepOrigName.setOnClickListener { com.zalvono.DSfile.photobackup.PBConfig.keepOrigName = binding.keepOrigName.isChecked }

        // Observes the status livedata
        PBServiceManager.statusLiveData.observe(
                viewLifecycleOwner,
                {
                    when (it) {
                        ServiceStatus.PREPARING -> {
                            tvConnectionStatus.text = it.getStatusStr(activity)
                            tvUploadStatus.setText(R.string.str_preparing)
                            loadIcon(activity, R.drawable.icon_backup_waiting, ivUploadStatusIcon)
                        }
                        else -> updateContent(it)
                    }

                })
    }

    private fun doGrantPermissionOnChangeSrc() {
        // Choosing the mode that is already active, DCIM or all, therefore changes nothing.
        val oldBackupSourceMode = PBConfig.backupSourceMode // backup mode before showing dialog

        val activity = activity ?: return
        val dialog = AlertDialog.Builder(activity)
        dialog.setTitle(R.string.choose_folder)
        val arr: Array<CharSequence> = arrayOf(getString(R.string.backup_dcim), getString(R.string.backup_all), getString(R.string.backup_custom))
        // The chosen label is mapped back to a mode by its text, so the strings in arr must match
        // what mapBackupConfigStringToInt expects.
        dialog.setItems(arr) { dialogInterface, i ->
            val mode = com.zalvono.DSfile.photobackup.PBConfig.mapBackupConfigStringToInt(arr[i].toString())
            // mode 3: user-picked folders
            if (mode == PBConfig.VALUE_BACKUP_SOURCE_CUSTOM) {
                val intent = Intent(activity, PBChooseSourceActivity::class.java)
                intent.putExtra("initial_dcim", PBConfig.backupCustomDCIMChecked)
                // The folder set is sent serialized with PBConfig.setToString. It comes back under
                // "updated_external" and is parsed with stringToSet in onActivityResult.
                intent.putExtra("initial_external", PBConfig.setToString(externalCustomSourceFolders))
                startActivityForResult(intent, REQUEST_CUSTOMIZE_BACKUP_FOLDERS)
            } else {
                if (oldBackupSourceMode != mode) {
                    com.zalvono.DSfile.photobackup.PBConfig.backupSourceMode = mode
                    setConfigText()
                    initializeDefaultSourceFolders()
                }
            }
        }

        dialog.create().show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Canceled results and results without data are ignored for both request codes.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return
        }

        if (requestCode == REQUEST_CHOOSE_DEST) {
            val browsePath = data.getStringExtra("browse_path")
            if (browsePath != null && browsePath.isNotEmpty()) {
                // A path equal to the one shown changes nothing. A new path is saved, shown and
                // followed by a service restart.
                if (tvDestText.text != browsePath) {
                    PBConfig.setUploadFolder(browsePath)
                    tvDestText.text = browsePath
                    PhotoBackupUtils.startService(true, true)
                }
            }
        } else if (requestCode == REQUEST_CUSTOMIZE_BACKUP_FOLDERS) {
            // The mode is set on the main thread before the folder sets are rebuilt in the
            // background.
            com.zalvono.DSfile.photobackup.PBConfig.backupSourceMode = PBConfig.VALUE_BACKUP_SOURCE_CUSTOM

            val activity = activity ?: return
            // The background block stores the DCIM flag (true if the extra is missing) and the
            // chosen folders, then builds the full backup set. For example, chosen {A, B} with
            // DCIM checked and DCIM folders {D} gives {A, B, D}, and unchecked gives {A, B}. The
            // HashSet drops a folder chosen twice, and the second block refreshes the text and
            // restarts the service after the first finishes.
            UnCancelableBackgroundWork(activity, 0, {
                val global = HashSet<String>()
                val local = com.zalvono.DSfile.photobackup.PBConfig.stringToSet(data.getStringExtra("updated_external"))
                PBConfig.backupCustomDCIMChecked = data.getBooleanExtra("updated_dcim", true)
                PBConfig.backupCustomFolderSetExternal = local

                global.addAll(local)
                if (PBConfig.backupCustomDCIMChecked) {
                    global.addAll(PhotoBackupUtils.categorizeAllFolders()[0])
                }

                com.zalvono.DSfile.photobackup.PBConfig.backupFolderSetExternal = global
            }, {
                setConfigText()
                PhotoBackupUtils.startService(true, true)
            }, null).execute()
        }
    }

    /**
     * If the backup connection is not logged in, this logs in with the stored password and calls
     * itself again only on success, so a failed login does not loop. Once logged in, it opens
     * SelectionActivity in folder-select mode from the root list, and the chosen folder returns as
     * "browse_path" to onActivityResult.
     */
    private fun selectDstFolder() {
        if (!WebApiConnectionManager.getPBInstance().isLogin) {
            val loginData = getBasicLoginData() ?: return
            loginData.password = com.zalvono.DSfile.photobackup.PBConfig.backupPassword

            doLoginAction(loginData, object : PBLoginSuccessListener() {
                override fun onSuccess() {
                    selectDstFolder()
                }
            })
        } else {
            val stringArrayList = Common.getRootArrayList()

            val bundle = Bundle()
            bundle.putInt("destination", 4)
            bundle.putStringArrayList("browse_path", stringArrayList)
            bundle.putString("browse_mode", "SELECT_FOLDER_MODE")
            val intent = Intent(activity, SelectionActivity::class.java)
            intent.putExtras(bundle)
            startActivityForResult(intent, REQUEST_CHOOSE_DEST)
        }
    }

    /**
     * Prompt UI if needs to re-login
     */
    private fun checkPromptReLogin() {
        // Taps while the service is in any other state are ignored.
        if (PBServiceManager.status != ServiceStatus.ERROR_LOGIN_FAILED) {
            return
        }

        // A wrong password opens the password dialog, a required or invalid OTP opens the OTP
        // dialog, and any other error code opens nothing.
        when (PBServiceManager.errorCode) {
            WebApiLoginException.WEBAPI_AUTH_ERR_ACC_PASS_ERR -> createCheckPasswordDialog(false)
            WebApiLoginException.WEBAPI_AUTH_ERR_OTP_REQUIRE, WebApiLoginException.WEBAPI_AUTH_ERR_OTP_INVALID -> createOTPDialog(false)
            else -> {}
        }
    }

    /**
     * isRetry picks the texts. With false, the title reads incorrect account and the description
     * holds the wrong-password action text. With true, that text becomes the title and the
     * description is blank. setCancelable(false) means only the two buttons close the dialog.
     */
    private fun createCheckPasswordDialog(isRetry: Boolean) {
        val activity = activity ?: return

        val titleResId = if (isRetry) R.string.error__login__wrong_password__action else R.string.error_incorrect_account
        val dialogView = LayoutInflater.from(context).inflate(R.layout.pb_login_password_dialog, null)
        val passwordTextView = dialogView.findViewById<EditText>(R.id.et_album_password)
        val descriptionTextView = dialogView.findViewById<TextView>(R.id.password_description)
        val description = if (isRetry) "" else getString(R.string.error__login__wrong_password__action)
        descriptionTextView.text = description

        val dialog = AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val loginData = getBasicLoginData() ?: return@setPositiveButton
                    loginData.password = passwordTextView.text.toString()
                    doLoginAction(loginData)
                }
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .create()

        dialog.show()
    }

    /**
     * Uses the stored password with the typed code. The trust-device checkbox is shown and checked
     * only when canSupportTrustDevice is true, and only then is the device-token flag sent.
     */
    private fun createOTPDialog(isRetry: Boolean) {
        val activity = activity ?: return
        val titleResId = if (isRetry) R.string.error_otp_incorrect else R.string.enter_otp_code
        val pbInstance = WebApiConnectionManager.getPBInstance()
        val dialogView = View.inflate(activity, R.layout.dialog_enter_otp, null)
        val otpEditText = dialogView.findViewById<EditText>(R.id.otp)
        val trustLayout = dialogView.findViewById<LinearLayout>(R.id.trust_layout)
        val trustCheckBox = dialogView.findViewById<CheckBox>(R.id.trust_check)
        if (pbInstance.canSupportTrustDevice()) {
            trustLayout.visibility = View.VISIBLE
            trustCheckBox.isChecked = true
        } else {
            trustLayout.visibility = View.GONE
            trustCheckBox.isChecked = false
        }

        val dialog = AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setView(dialogView)
                .setPositiveButton(R.string.str_ok) { _, _ ->
                    val loginData = getBasicLoginData() ?: return@setPositiveButton
                    loginData.password = com.zalvono.DSfile.photobackup.PBConfig.backupPassword
                    loginData.setOTPCode(otpEditText.text.toString())
                    if (pbInstance.canSupportTrustDevice()) {
                        loginData.setEnableDeviceToken(trustCheckBox.isChecked)
                    }
                    doLoginAction(loginData)
                }
                .setNegativeButton(R.string.str_cancel, null)
                .show()
    }

    private fun doLoginAction(loginData: LoginData) {
        doLoginAction(loginData, null)
    }

    /**
     * Shows a progress dialog that a touch outside cannot close, while Back cancels it and aborts
     * the task. PBStatusLoginTask hands the listener null on success or the caught exception.
     * Every branch dismisses the dialog before it retries or shows an error, and each retry calls
     * this method again, so it gets a new dialog and task with the same loginData and callback.
     */
    private fun doLoginAction(loginData: LoginData, successCallback: PBLoginSuccessListener?) {
        val activity = activity ?: return
        val loginProgressDialog = CustomProgressDialog(activity)
        val loginTask = PBStatusLoginTask(loginData)

        loginTask.setOnCompleteListener { e ->
            if (e != null) { // login failed
                // The URL is read before any port rewrite below changes loginData.url.
                val url: URL? = loginData.url
                if (e is SSLHandshakeException || e is SSLPeerUnverifiedException) {
                    // handleCertificateException gets two callbacks: one dismisses the dialog and
                    // retries with the same data, the other only dismisses it.
                    handleCertificateException(e, { loginProgressDialog.dismiss(); doLoginAction(loginData, successCallback) }, { loginProgressDialog.dismiss() })
                } else if (e is com.zalvono.DSfile.webapi.exceptions.WebApiLoginException) {
                    // on error 126 or 405 at the default ports, retry on port 8000/8001
                    if (url != null && (e.errorCode == WebApiLoginException.WEB_API_DS_UNTOUCHABLE || e.errorCode == WebApiLoginException.WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID)) {
                        // Only a URL on Common.DSM_HTTP_PORT or Common.DSM_HTTPS_PORT is
                        // rewritten; any other port falls through to handleLoginError. For
                        // example, an https URL on DSM_HTTPS_PORT is rebuilt with the same
                        // protocol, host and file on port 8001 and tried again.
                        val port = url.port
                        if (port == Common.DSM_HTTP_PORT || port == Common.DSM_HTTPS_PORT) {
                            try {
                                val webApiPort = if (loginData.isHttps) 8001 else 8000
                                loginData.url = URL(url.protocol, url.host, webApiPort, url.file)
                                loginProgressDialog.dismiss()
                                doLoginAction(loginData, successCallback)
                                return@setOnCompleteListener
                            } catch (e1: MalformedURLException) {
                                e1.printStackTrace()
                            }

                        }
                    }

                    loginProgressDialog.dismiss()
                    handleLoginError(loginData, e, successCallback)
                } else if (e is SSLException) {
                    loginProgressDialog.dismiss()
                    showErrorDialog(getString(R.string.error_ssl))
                } else { // login failed, show error message
                    loginProgressDialog.dismiss()
                    showErrorDialog(getString(R.string.error_connect_fail))
                }
            } else {
                // The saved login data includes any rewritten port, so later logins use the port
                // that worked.
                loginProgressDialog.dismiss()
                PBConfig.saveLoginInfo(loginData)
                PhotoBackupUtils.startService(true)
                successCallback?.onSuccess()
            }
        }
        // Among the exceptions passed to this listener, only WebApiLoginException dismisses the
        // dialog and shows the connect-fail message.
        loginTask.setOnGenericExceptionListener { e ->
            if (e is com.zalvono.DSfile.webapi.exceptions.WebApiLoginException) {
                loginProgressDialog.dismiss()
                showErrorDialog(getString(R.string.error_connect_fail))
            }
        }
        val loginString = getString(R.string.upload_status_reconnecting)
        loginProgressDialog.setMessage(loginString)
        loginProgressDialog.setCanceledOnTouchOutside(false)
        loginProgressDialog.setOnCancelListener { loginTask.abort() }
        loginProgressDialog.show()
        loginTask.execute()
    }

    /**
     * For a required or invalid OTP, it reuses the same loginData, so the password and any
     * rewritten URL are kept, adds the typed code and retries with the same success listener. Any
     * other error shows getErrorString, with the relay flag from isQuickConnectId on the URL, or
     * false when there is no URL.
     */
    private fun handleLoginError(loginData: LoginData, webApiLoginException: com.zalvono.DSfile.webapi.exceptions.WebApiLoginException, successListener: PBLoginSuccessListener?) {
        val activity = activity ?: return

		if (webApiLoginException.errorCode == WebApiLoginException.WEBAPI_AUTH_ERR_OTP_REQUIRE || webApiLoginException.errorCode == WebApiLoginException.WEBAPI_AUTH_ERR_OTP_INVALID) {
            // The title asks for a code when one is required and says it was wrong when it was
            // invalid.
            val titleResId = if (webApiLoginException.errorCode == WebApiLoginException.WEBAPI_AUTH_ERR_OTP_REQUIRE) R.string.enter_otp_code else R.string.error_otp_incorrect
            val pbInstance = WebApiConnectionManager.getPBInstance()
            val dialogView = View.inflate(activity, R.layout.dialog_enter_otp, null)
            val otpEditText = dialogView.findViewById<EditText>(R.id.otp)
            val trustLayout = dialogView.findViewById<LinearLayout>(R.id.trust_layout)
            if (pbInstance.canSupportTrustDevice()) {
                trustLayout.visibility = View.VISIBLE
            } else {
                trustLayout.visibility = View.GONE
                // Without trust-device support, the token flag is turned off before the dialog
                // opens, and the OK handler leaves it that way.
                loginData.setEnableDeviceToken(false)
            }
            val trustCheckBox = dialogView.findViewById<CheckBox>(R.id.trust_check)
            if (pbInstance.canSupportTrustDevice()) {
                trustCheckBox.isChecked = true
            }

            val dialog = AlertDialog.Builder(activity)
                    .setTitle(titleResId)
                    .setView(dialogView)
                    .setPositiveButton(R.string.str_ok) { _, _ ->
                        loginData.setOTPCode(otpEditText.text.toString())
                        if (pbInstance.canSupportTrustDevice()) {
                            loginData.setEnableDeviceToken(trustCheckBox.isChecked)
                        }
                        doLoginAction(loginData, successListener)
                    }
                    .setNegativeButton(R.string.str_cancel, null)
                    .show()
        } else {
            val url = loginData.url
            showErrorDialog(webApiLoginException.getErrorString(if (url != null) RelayUtil.isQuickConnectId(url.toString()) else false))
        }
    }

    /**
     * Posted to the UI thread because callers may not be on it. It is skipped while the activity
     * is finishing, since showing a window then can fail.
     */
    private fun showErrorDialog(error: String) {
        val activity = activity ?: return
        activity.runOnUiThread {
            if (!activity.isFinishing) {
                AlertDialog.Builder(activity)
                        .setTitle(R.string.login_title)
                        .setMessage(error)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
            }
        }
    }

    private fun loginDS() {
        val loginIntent = Intent(activity, PBLoginActivity::class.java)
        startActivity(loginIntent)
    }

    /**
     * In the background, DCIM folders (index 0) are always included, and the other folders only in
     * VALUE_BACKUP_SOURCE_ALL mode. For example, DCIM {D} and others {P, Q} give {D, P, Q} in all
     * mode and {D} otherwise. The set is stored as backupFolderSetExternal, and the service is
     * restarted from the same background block.
     */
    private fun initializeDefaultSourceFolders() {
        val activity = activity ?: return

        UnCancelableBackgroundWork(activity, 0, {
            val allFolders = PhotoBackupUtils.categorizeAllFolders()
            val setMerged = HashSet<String>()

            // index 0: DCIM folders, index 1: the other folders (mode 2 backs up all)
            setMerged.addAll(allFolders[0])
            if (com.zalvono.DSfile.photobackup.PBConfig.backupSourceMode == PBConfig.VALUE_BACKUP_SOURCE_ALL) {
                setMerged.addAll(allFolders[1])
            }
            com.zalvono.DSfile.photobackup.PBConfig.backupFolderSetExternal = setMerged
            PhotoBackupUtils.startService(true, true)
        }, null, null).execute()
    }

    private fun setConfigText() {
        tvSrcText.text = com.zalvono.DSfile.photobackup.PBConfig.uploadSrcText
    }

    /**
     * After the flag is cleared, updateContent switches to the empty view.
     */
    private fun deactivatePhotoBackup() {
        PhotoBackupUtils.cancelService()
        com.zalvono.DSfile.photobackup.PBConfig.backupActivated = false
        updateContent()
    }

    /**
     * Shows the promotion only when the queue is larger than Promotion.BACKUP_PROMOTE_THRESHOLD
     * and it has not been shown yet on this instance.
     */
    private fun tryToPromote() {
        if (PBTaskManager.queueSize > Promotion.BACKUP_PROMOTE_THRESHOLD && !promotionShown) {
            Promotion.tryToShowPromotion(activity, Promotion.Type.SyncAndBackup)
            promotionShown = true
        }
    }

    /**
     * status defaults to PBServiceManager.status, while the LiveData observer passes the value it
     * received. It returns early when the fragment is detached. A non-empty queue shows the
     * current file's thumbnail and then the error, suspended or remaining-count text. An empty
     * queue hides the progress views and shows the completed or waiting icon.
     */
    private fun updateContent(status: ServiceStatus = PBServiceManager.status) {
        val context = context ?: return

        val emptyViewContainer = binding.emptyView
        val activatedViewContainer = binding.activatedView

        // Update UI if enabled
        if (PBConfig.backupActivated) {
            tryToPromote()
            emptyViewContainer.visibility = View.GONE
            activatedViewContainer.visibility = View.VISIBLE

            tvAddress.text = PBConfig.getLoginData().userInputAddress
            tvAccount.text = PBConfig.getLoginData().account
            tvDestText.text = PBConfig.getUploadFolder(false)
            cbIsOnlyWifi.isChecked = PBConfig.uploadWifiOnly
            cbIsOnlyPhoto.isChecked = PBConfig.uploadPhotoOnly
            cbIsKeepOrigName.isChecked = PBConfig.keepOrigName
            setConfigText()

            val queueSize = PBTaskManager.queueSize
            val errorBoolean = status.isError() || status == ServiceStatus.ERROR_NO_SPACE_PERMISSION
            val myErrorString = getErrorStatus()
            // A known error text from getErrorStatus wins over the status string, because it comes
            // from PBServiceManager.errorCode whatever the status is.
            val connectionStatusStr = myErrorString ?: status.getStatusStr(requireContext())
            tvConnectionStatus.text = connectionStatusStr

            if (PBTaskManager.queueSize > 0) {
                ivBackupImage.visibility = View.VISIBLE
                ivUploadStatusIcon.visibility = View.GONE
                tvUploadStatus.setText(R.string.backup_in_progress)
                pbFileProgress.visibility = View.VISIBLE
                tvStrBackupProgress.visibility = View.VISIBLE

                val backupQueueTable = PBUploadManager.getInstance().currentBackupTask
                // With no current task, the thumbnail keeps whatever it showed before.
                backupQueueTable?.let {
                    val uri = it.uri
                    val options = RequestOptions().centerCrop()
                    loadIcon(requireContext(), uri, ivBackupImage)
                }
                if (errorBoolean) {
                    // Progress and connection text turn red, and the destination turns red only
                    // for ERROR_CODE_BAD_PATH.
                    setErrMsgColor(true, PBServiceManager.errorCode == PBConfig.ERROR_CODE_BAD_PATH)
                    tvStrBackupProgress.text = getString(R.string.error)
                    pbFileProgress.progress = 0
                } else {
                    setErrMsgColor(false)
                    if (status.isStatusSuspended()) {
                        tvStrBackupProgress.text = getString(R.string.upload_status_suspended)
                        pbFileProgress.progress = 0
                    } else {
                        val tempString = getString(R.string.str_remain_photo_count)
                        // The "{0}" placeholder is replaced by the queue size; for example, 12
                        // queued files put "12" in its place.
                        tvStrBackupProgress.text = tempString.replace("{0}", queueSize.toString())
                        pbFileProgress.progress = currentProgress
                    }
                }
            } else {
                setErrMsgColor(false)
                pbFileProgress.visibility = View.GONE
                tvStrBackupProgress.visibility = View.GONE
                ivBackupImage.visibility = View.GONE
                ivUploadStatusIcon.visibility = View.VISIBLE
                loadIcon(requireContext(), R.drawable.icon_backup_completed, ivUploadStatusIcon)
                if (mIsReady) {
                    // This overwrites the connection text set above with the STARTED status
                    // string.
                    tvConnectionStatus.text = ServiceStatus.STARTED.getStatusStr(context)
                    tvUploadStatus.setText(R.string.instant_upload_completed)
                    loadIcon(requireContext(), R.drawable.icon_backup_completed, ivUploadStatusIcon)
                } else {
                    tvUploadStatus.setText(R.string.str_preparing)
                    loadIcon(requireContext(), R.drawable.icon_backup_waiting, ivUploadStatusIcon)
                }
            }
        } else {
            emptyViewContainer.visibility = View.VISIBLE
            activatedViewContainer.visibility = View.GONE
        }
    }

    /**
     * A bad-path error code gives the bad-destination text. Otherwise the code is wrapped in
     * WebApiLoginException, and its message is returned only if isKnownError says so. Null lets
     * updateContent fall back to the status text, and the relay flag is false when no URL is
     * stored.
     */
    private fun getErrorStatus(): String? {
        val url = PBConfig.getLoginData().url
        val isQuickConnect = url?.let { RelayUtil.isQuickConnectId(it.toString()) } ?: false
        return if (PBServiceManager.errorCode == PBConfig.ERROR_CODE_BAD_PATH) {
            getString(R.string.str_instant_upload_status_bad_destination)
        } else {
            val e = com.zalvono.DSfile.webapi.exceptions.WebApiLoginException(PBServiceManager.errorCode)
            if (e.isKnownError(isQuickConnect)) {
                e.getErrorString(isQuickConnect)
            } else {
                null
            }
        }
    }

    /**
     * Loads the thumbnail center-cropped with a 500 ms cross-fade through Glide. The resource
     * overload below uses the same fade without cropping.
     */
    private fun loadIcon(context: Context, iconUri: Uri, imageView: ImageView) {
        val drawableCrossFadeFactory: DrawableCrossFadeFactory = DrawableCrossFadeFactory
                .Builder(500) // duration
                .setCrossFadeEnabled(true) // fade effect
                .build()

        val options = RequestOptions().centerCrop()
        Glide.with(context)
                .load(iconUri)
                .apply(options)
                .transition(DrawableTransitionOptions.with(drawableCrossFadeFactory))
                .into(imageView)
    }

    private fun loadIcon(context: Context, resId: Int, imageView: ImageView) {
        val drawableCrossFadeFactory: DrawableCrossFadeFactory = DrawableCrossFadeFactory
                .Builder(500) // duration
                .setCrossFadeEnabled(true) // fade effect
                .build()

        Glide.with(context)
                .load(resId)
                .transition(DrawableTransitionOptions.with(drawableCrossFadeFactory))
                .into(imageView)
    }

    /**
     * pathError matters only when hasErr is true. Without an error, all three texts return to
     * information_content, undoing any red from an earlier error.
     */
    private fun setErrMsgColor(hasErr: Boolean, pathError: Boolean = false) {
        val context = context ?: return

        if (hasErr) {
            tvStrBackupProgress.setTextColor(ContextCompat.getColor(context, R.color.logout_red))
            tvConnectionStatus.setTextColor(ContextCompat.getColor(context, R.color.logout_red))
            if (pathError) {
                tvDestText.setTextColor(ContextCompat.getColor(context, R.color.logout_red))
            } else {
                tvDestText.setTextColor(ContextCompat.getColor(context, R.color.information_content))
            }
        } else {
            tvStrBackupProgress.setTextColor(ContextCompat.getColor(context, R.color.information_content))
            tvConnectionStatus.setTextColor(ContextCompat.getColor(context, R.color.information_content))
            tvDestText.setTextColor(ContextCompat.getColor(context, R.color.information_content))
        }
    }

    /**
     * Empty: updateContent is driven by lifecycle callbacks, EventBus events and the status
     * LiveData instead.
     */
    override fun refreshContent() {
    }

    override fun delayedRefresh(bundle: Bundle) {
    }

    /**
     * Replaces the action bar title with the history widget titled in initOnViewCreated.
     */
    override fun updateActionBarCustomView() {
        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(false)
            mActionBar.setDisplayShowCustomEnabled(true)
            mActionBar.customView = mHistoryWidget
        }
    }

    companion object {
        /**
         * The two request codes let onActivityResult tell a destination result from a
         * custom-folders result.
         */
        private const val REQUEST_CHOOSE_DEST = 0
        private const val REQUEST_CUSTOMIZE_BACKUP_FOLDERS = 1

        @JvmStatic fun newInstance(): PBStatusFragment {
            val args = Bundle()
            val fragment = PBStatusFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
