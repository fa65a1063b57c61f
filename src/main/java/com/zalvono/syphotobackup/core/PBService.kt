/*
 * Runs backup scan passes as an Android started service, with each start command launching its own
 * pass through BackupScanner on the IO dispatcher. onCreate sets
 * PBServiceManager.isPBServiceRunning and initialises the scanner. Each start records its startId
 * and raises a shared counter. When a pass ends, a main-thread callback lowers the counter and
 * stops the service only once no pass is left. onDestroy clears the running flag and marks the
 * scanner stopped.
 */
package com.zalvono.syphotobackup.core

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.zalvono.syphotobackup.util.ObjectProvider
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PBService : Service(), BackupCallback {

    private val backupScanner = BackupScanner(this, this)

    /**
     * Newest startId, so the stop request in requestStopWhenIdle refers to the latest start.
     */
    internal var mLastStartId: Int = 0

    /**
     * Passes started but not yet finished. For example, two starts give 2; the first pass ending
     * leaves 1 and stopping is skipped; the second leaves 0 and the service stops.
     */
    internal val mRunningScans = AtomicInteger(0)

    override fun onCreate() {
        super.onCreate()
        PBServiceManager.isPBServiceRunning = true
        backupScanner.init()
    }

    // Every start command launches its own scan pass; the running count decides when the service may stop
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        doOnStartCommand(startId)

        return super.onStartCommand(intent, flags, startId)
    }

    internal fun doOnStartCommand(startId: Int) {
        mLastStartId = startId
        // Incremented before the pass is launched, so the count already includes this pass when
        // its own decrement runs.
        mRunningScans.incrementAndGet()

        startScanPass()
    }

    internal fun startScanPass() {
        // GlobalScope is not tied to the service, so a pass is not cancelled when the service is
        // destroyed.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                PBServiceManager.createLogFile()
                PBServiceManager.writeLogText("PBService on HandleWork, serviceManager.status = ${PBServiceManager.status.name}")

                backupScanner.prepareBackup(true)
            } finally {
                requestStopWhenIdle()
            }
        }
    }

    internal fun requestStopWhenIdle() {
        // Leave one fixed final publication point in Main Handler, then decide whether stopSelf is still safe
        ObjectProvider.postToMainThread {
            if (mRunningScans.decrementAndGet() > 0) {
                PBServiceManager.writeLogText("skip idle stop, another scan pass is running")
            } else {
                // stopSelf(int) stops the service only when this id matches the most recent start,
                // so a start arriving meanwhile keeps it alive.
                stopSelf(mLastStartId)
            }
        }
    }

    override fun onDestroy() {
        PBServiceManager.isPBServiceRunning = false
        backupScanner.markStop()
        super.onDestroy()
    }

    override fun onPBStopped() {
        PBServiceManager.writeLogText("PBService onPBStopped")
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        private const val LOG_TAG = "PBService"

        fun getIntent(context: Context): Intent {
            return Intent(context, PBService::class.java)
        }
    }
}
