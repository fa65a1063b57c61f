/*
 * Pauses or resumes photo backup uploading to match the charging state and three backup
 * preferences. register stores the context, reads the current plug state, and attaches a
 * PowerStatusHelper callback and a preference listener; unregister detaches both and cancels the
 * current upload task. Each check either calls resumeService or pauses the executor with a status
 * and cancels the current task, then reports success by reading PBServiceManager.status back.
 * Preference changes are acted on only while the status is UPLOADING. mChargeStatus is refreshed
 * from the battery broadcast before each charge-only test.
 */
package com.zalvono.syphotobackup.core

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.BatteryManager
import android.util.Log
import com.zalvono.sylib.utilities.util.NetworkUtil
import com.zalvono.syphotobackup.util.ServiceStatus

class PBServiceStatusChangeListener(pbUploadExecutor: BackupExecutor) {
    private val backupSettings = SyPhotoBackup.backupSettings
    private val pbUploadExecutor: BackupExecutor
    private val uploadManager = SyPhotoBackup.uploadManager
    private val serviceManager = PBServiceManager
    private var mContext: Context? = null
    /**
     * Last EXTRA_PLUGGED value read, -1 until a battery intent is obtained; only 0 fails the
     * charge-only rule.
     */
    private var mChargeStatus = -1
    private val onPBConfigChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _: SharedPreferences, key: String? ->
            if (PBServiceManager.status === ServiceStatus.UPLOADING && key != null) {
                // Settings changes made while the status is anything other than UPLOADING are
                // ignored here, so they take effect only at the next checkAll or checkCharge.
                when (key) {
                    "upload_wifi_only" -> checkNetwork()
                    "upload_photo_only" -> checkPhotoOnly()
                    "upload_charge_only" -> checkCharge()
                }
            }
        }
    /**
     * The plug state passed in is ignored; checkCharge rereads it from the battery broadcast.
     */
    private val powerStatusHelper =
        PowerStatusHelper { _: Boolean ->
            checkCharge()
        }

    init {
        this.pbUploadExecutor = pbUploadExecutor
    }

    fun register(context: Context) {
        mContext = context
        // Must follow the mContext assignment, since getBatteryStatus reads mContext and leaves
        // mChargeStatus unchanged when it is null.
        getBatteryStatus()
        powerStatusHelper.register(context)
        backupSettings.registerOnSharedPreferenceChangeListener(onPBConfigChangeListener)
    }

    fun unregister() {
        // Skips the helper when register was never called or unregister already ran and cleared
        // mContext.
        if (mContext != null) {
            powerStatusHelper.unregister(mContext!!)
        }
        backupSettings.unregisterOnSharedPreferenceChangeListener(onPBConfigChangeListener)
        uploadManager.cancelCurrentTask()
        mContext = null
    }

    // 確定執行前檢查並暫停上傳
    fun checkAll(): Boolean {
        val chargeCheck = checkCharge()
        // A failed charge check returns false without running checkNetwork, so its resumeService
        // call cannot undo the charge pause.
        return if (!chargeCheck) {
            chargeCheck
        } else {
            checkNetwork()
        }
    }

    private fun checkNetwork(): Boolean {
        val networkStatus = networkStatus
        if (networkStatus == null) {
            Log.d(LOG_TAG, "network: OK")
            resumeService()
        } else {
            Log.d(LOG_TAG, "network: $networkStatus")
            pbUploadExecutor.pausePhotoBackup(networkStatus)
            uploadManager.cancelCurrentTask()
        }
        // Read back from the shared status rather than from networkStatus, so the result reflects
        // whatever the pause or resume left there.
        return !PBServiceManager.status.isNoNetwork() && !PBServiceManager.status.isNoWifi()
    }

    private val networkStatus: ServiceStatus?
        get() {
            val networkAvailable = NetworkUtil.isNetworkConnected(SyPhotoBackup.appContext)
            val connectedByWifi = SyPhotoBackup.backupSettings.isUploadWifiOnly
            val wifiAvailable = NetworkUtil.isWifiConnected(
                SyPhotoBackup.appContext
            )
            var status: ServiceStatus? = null
            // Examples: wifi-only off and no connection gives NO_NETWORK; wifi-only on with mobile
            // data but no wifi gives NO_WIFI; wifi-only on with no connection at all gives
            // NO_NETWORK.
            if (if (!connectedByWifi) !networkAvailable else !wifiAvailable) {
                status = if (!networkAvailable) {
                    ServiceStatus.NO_NETWORK
                } else {
                    ServiceStatus.NO_WIFI
                }
            }
            return status
        }

    private fun checkPhotoOnly() {
        val isPhotoOnly = SyPhotoBackup.backupSettings.isUploadPhotoOnly
        // Only the running video task is cancelled; uploading is not paused.
        if (isPhotoOnly && uploadManager.isCurrentTaskVideo()) {
            uploadManager.cancelCurrentTask()
        }
    }

    private fun getBatteryStatus() {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val intent: Intent? = if (mContext != null) {
            // A null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
            // registering anything.
            mContext!!.registerReceiver(null, filter)
        } else {
            null
        }
        if (intent != null) {
            // EXTRA_PLUGGED is 0 on battery and a plug type otherwise; if the extra is absent, -1
            // is stored and counts as charging.
            mChargeStatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        }
    }

    fun checkCharge(): Boolean {
        if (validateChargeCondition()) {
            Log.d(LOG_TAG, "checkCharge OK")
            resumeService()
        } else {
            Log.d(LOG_TAG, "checkCharge GG")
            pbUploadExecutor.pausePhotoBackup(ServiceStatus.NO_CHARGE)
            uploadManager.cancelCurrentTask()
        }
        return !PBServiceManager.status.isNoCharge()
    }

    fun validateChargeCondition(): Boolean {
        if (SyPhotoBackup.backupSettings.isUploadChargeOnly) {
            getBatteryStatus()
            // When charge-only is off, the battery is not read and the check always passes.
            return if (mChargeStatus == 0) {
                false
            } else {
                true
            }
        }
        return true
    }

    private fun resumeService() {
        // Resumes only a paused service, and never over RECONNECTING or an error status.
        if (PBServiceManager.status !== ServiceStatus.RECONNECTING && !PBServiceManager.status.isError() && PBServiceManager.isPaused) {
            PBServiceManager.isPaused = false
            serviceManager.updateStatus(ServiceStatus.STARTED)
        }
    }

    companion object {
        private const val LOG_TAG = "PBServiceStatusChangeListener"
    }
}
