/*
 * Shows a dialog of properties for one resource from a list of files and folders, with previous
 * and next buttons to step through the list. newInstance copies the list and picks the start
 * index, and setupData then fills the plain fields for the item at mPosition. setupData also
 * launches coroutines in lifecycleScope for owner and group, for WORM state, and for either a
 * folder size task or an MD5 task. Those two server tasks are started on the IO dispatcher and
 * polled every POLLING_DELAY ms on a dedicated HandlerThread, with results posted back to the
 * views. Each switch of item calls clearAllTask first, so jobs, queued polls and task ids of the
 * previous item are dropped.
 */
package com.zalvono.DSfile.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import com.facebook.drawee.view.SimpleDraweeView
import com.zalvono.DSfile.AbsConnectionManager
import com.zalvono.DSfile.R
import com.zalvono.DSfile.WebApiConnectionManager
import com.zalvono.DSfile.app.BasicDialogFragment
import com.zalvono.DSfile.item.resource.CollectionItem
import com.zalvono.DSfile.item.resource.FileItem
import com.zalvono.DSfile.item.resource.ResourceItem
import com.zalvono.DSfile.util.FrescoUtil
import com.zalvono.DSfile.util.TimeUnitHelper
import com.zalvono.DSfile.util.Utils
import com.zalvono.DSfile.vos.WormVo
import com.zalvono.lib.util.Utilities
import com.zalvono.sylib.util.FileUtils
import java.io.IOException
import java.security.cert.CertificateException
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The view fields below are bound in onViewCreated and refilled by setupData for each item shown.
 */
class ResourcePropertyFragment : BasicDialogFragment() {

    private lateinit var mPreviousItemButton: View
    private lateinit var mNextItemButton: View
    private lateinit var mIcon: SimpleDraweeView
    private lateinit var mFileNameText: TextView
    private lateinit var mTimeText: TextView
    private lateinit var mSizeText: TextView
    private lateinit var mUserText: TextView
    private lateinit var mGroupText: TextView
    private lateinit var mLocationText: TextView
    private lateinit var mAccessLinkTitle: TextView
    private lateinit var mAccessLinkText: TextView
    private lateinit var mDownloadLinkText: TextView
    private lateinit var mWormLayout: LinearLayout
    private lateinit var mWormStateText: TextView
    private lateinit var mRetentionTitle: TextView
    private lateinit var mRetentionText: TextView
    private lateinit var mRetentionNote: TextView
    private lateinit var mStatusTitle: TextView
    private lateinit var mStatusText: TextView
    /**
     * Index into mItemList of the item shown; the buttons keep it between 0 and size - 1, and
     * setupData ignores any value outside that range.
     */
    private var mPosition = 0
    @Volatile private var mMD5TaskId = ""
    @Volatile private var mDirSizeTaskId = ""
    /**
     * Filled by newInstance; the rest of this class only reads it.
     */
    private val mItemList: MutableList<ResourceItem> = ArrayList()
    /**
     * Coroutines started for the current item, cancelled together by clearAllTask.
     */
    private val mItemJobs: MutableList<Job> = ArrayList()
    private lateinit var mPollingHandler: Handler
    /**
     * Runs the blocking status calls of both polling runnables; started in onCreate and quit in
     * onDestroy.
     */
    private val mPollingThread = HandlerThread("MD5 polling")
    /**
     * Polls the MD5 task until it finishes, reposting itself every POLLING_DELAY ms; the finished
     * hash goes into the access-link row, which setupData titles as MD5 for files.
     */
    private val mPollingMD5Func: Runnable = object : Runnable {
        override fun run() {
            // Captured before the network call so the reply can be checked against the task id
            // that is current when it returns.
            val taskId = mMD5TaskId
            try {
                val md5Status = mConnectionManager.getMd5Status(taskId)
                // A poll of an item no longer shown neither updates nor reposts.
                if (taskId != mMD5TaskId) return
                if (md5Status != null && md5Status.isFinished) {
                    if (isAdded) {
                        mAccessLinkText.post { mAccessLinkText.text = md5Status.getMD5() }
                    }
                } else {
                    mPollingHandler.postDelayed(this, POLLING_DELAY.toLong())
                }
            } catch (e: SSLHandshakeException) {
                e.printStackTrace()
            } catch (e: SSLPeerUnverifiedException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
                if (taskId == mMD5TaskId) mPollingHandler.postDelayed(this, POLLING_DELAY.toLong())
            }
        }
    }
    /**
     * Polls the folder-size task the same way, writing total size plus file and folder counts into
     * the size row when finished.
     */
    private val mPollingDirSizeFunc: Runnable = object : Runnable {
        override fun run() {
            val taskId = mDirSizeTaskId
            try {
                // Stops without reposting once the fragment is no longer attached, so polling ends
                // when the dialog goes away.
                if (!isAdded || isDetached || activity == null) return

                // The template's {0} takes the file count and {1} the folder count; for example,
                // 12 files in 3 folders fill them with 12 and 3.
                var sizeStr = getString(R.string.folder_statistics)
                val dirSizeStatus = mConnectionManager.getDirSizeStatus(taskId)
                if (taskId != mDirSizeTaskId) return
                if (dirSizeStatus == null || !dirSizeStatus.isFinished) {
                    mPollingHandler.postDelayed(this, POLLING_DELAY.toLong())
                } else {
                    sizeStr = sizeStr
                        .replace("{0}", dirSizeStatus.numOfFile.toInt().toString())
                        .replace("{1}", dirSizeStatus.numOfDir.toInt().toString())
                    if (isAdded) {
                        val sizeStatText = FileUtils.byteCountToDisplaySize(dirSizeStatus.totalSize.toLong(), 3)
                        // The text is set through post because this runnable runs on the polling
                        // thread, not the main thread.
                        mSizeText.post { mSizeText.text = "$sizeStatText  $sizeStr" }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                if (taskId == mDirSizeTaskId) mPollingHandler.postDelayed(this, POLLING_DELAY.toLong())
            }
        }
    }

    /**
     * Lazy cast of the shared connection manager; the first use throws ClassCastException if the
     * instance is another subclass.
     */
    private val mConnectionManager by lazy {
        AbsConnectionManager.getInstance() as WebApiConnectionManager
    }

    private val mTimeUnitHelper by lazy {
        // Every duration string built by getDurationFormatString goes through this helper.
        TimeUnitHelper(TIME_UNITS_MAX_LIMIT)
    }

    /**
     * Eight string resources for durations of three days or more, passed with whole years and
     * leftover days; the two lists below follow the same pattern for days with hours and hours
     * with minutes.
     */
    private val mYearDayAscendingResList by lazy {
        listOf(
            R.string.worm_day,
            R.string.worm_days,
            R.string.worm_year,
            R.string.worm_year_day,
            R.string.worm_year_days,
            R.string.worm_years,
            R.string.worm_years_day,
            R.string.worm_years_days
        )
    }

    private val mDayHourAscendingResList by lazy {
        listOf(
            R.string.worm_hour,
            R.string.worm_hours,
            R.string.worm_day,
            R.string.worm_day_hour,
            R.string.worm_day_hours,
            R.string.worm_days,
            R.string.worm_days_hour,
            R.string.worm_days_hours
        )
    }

    private val mHourMinAscendingResList by lazy {
        listOf(
            R.string.worm_min,
            R.string.worm_mins,
            R.string.worm_hour,
            R.string.worm_hour_min,
            R.string.worm_hour_mins,
            R.string.worm_hours,
            R.string.worm_hours_min,
            R.string.worm_hours_mins
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPollingThread.start()
        // The handler must exist before setupData runs in onViewCreated, because clearAllTask
        // removes callbacks from it.
        mPollingHandler = Handler(mPollingThread.looper)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_resource_property, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mPreviousItemButton = view.findViewById(R.id.btn_up)
        mNextItemButton = view.findViewById(R.id.btn_down)
        mIcon = view.findViewById(R.id.icon)
        mFileNameText = view.findViewById(R.id.file_name)
        mTimeText = view.findViewById(R.id.mtime)
        mSizeText = view.findViewById(R.id.size)
        mUserText = view.findViewById(R.id.content_owner)
        mGroupText = view.findViewById(R.id.content_group)
        mLocationText = view.findViewById(R.id.content_location)
        mAccessLinkTitle = view.findViewById(R.id.title_access_link)
        mAccessLinkText = view.findViewById(R.id.content_access_link)
        if (!mConnectionManager.supportDownloadLink()) {
            view.findViewById<View>(R.id.layout_download_link).visibility = View.GONE
            view.findViewById<View>(R.id.download_link_split_line).visibility = View.GONE
        }
        mDownloadLinkText = view.findViewById(R.id.content_download_link)
        mWormLayout = view.findViewById(R.id.layout_worm)
        mWormStateText = view.findViewById(R.id.content_worm_state)
        mRetentionNote = view.findViewById(R.id.note_retention)
        mRetentionTitle = view.findViewById(R.id.title_retention)
        mRetentionText = view.findViewById(R.id.content_retention)
        mStatusTitle = view.findViewById(R.id.title_status)
        mStatusText = view.findViewById(R.id.content_status)
        // Stepping back from 0 stays at 0, and setupData then reloads the same item.
        mPreviousItemButton.setOnClickListener {
            mPosition -= 1
            if (mPosition < 0) {
                mPosition = 0
            }
            setupData()
        }
        mNextItemButton.setOnClickListener {
            // Clamped to the last index; with an empty list this gives -1, which setupData
            // rejects.
            mPosition += 1
            val size = mItemList.size
            if (mPosition >= size) {
                mPosition = size - 1
            }
            setupData()
        }
        // Tapping the download link shares its text through a chooser.
        mDownloadLinkText.setOnClickListener { v -> sendShareIntent((v as TextView).text.toString()) }
        setupData()
    }

    override fun onDestroy() {
        // Queued polls are removed and the looper is stopped, ending the thread started in
        // onCreate.
        mPollingHandler.removeCallbacks(mPollingMD5Func)
        mPollingHandler.removeCallbacks(mPollingDirSizeFunc)
        mPollingThread.quit()
        super.onDestroy()
    }

    private fun sendShareIntent(text: String) {
        // Builds an ACTION_SEND intent with plain text and shows the system chooser titled with
        // the sharing string.
        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.putExtra(Intent.EXTRA_TEXT, text)
        share.type = "text/plain"
        startActivity(Intent.createChooser(share, this.getString(R.string.sharing_share)))
    }

    private fun clearAllTask() {
        // Cancelling the jobs stops coroutines still waiting on IO results for the previous item.
        mItemJobs.forEach { it.cancel() }
        mItemJobs.clear()
        // Clearing the ids makes a poll already in flight see a different id after its network
        // call, so it stops without updating or reposting.
        mMD5TaskId = ""
        mDirSizeTaskId = ""
        mPollingHandler.removeCallbacks(mPollingMD5Func)
        mPollingHandler.removeCallbacks(mPollingDirSizeFunc)
    }

    private fun setupData() {
        val fileNum = mItemList.size
        // Out-of-range positions, including any position in an empty list, leave the current
        // display unchanged.
        if (mPosition < 0 || mPosition >= fileNum) return
        // Runs before any new task starts, so results from the previous item cannot overwrite this
        // one.
        clearAllTask()
        val item = mItemList[mPosition]

        // At the first item Previous is disabled and at the last Next is; with one item both are
        // disabled.
        mPreviousItemButton.isEnabled = mPosition != 0
        mNextItemButton.isEnabled = mPosition != fileNum - 1

        // The same row shows the MD5 hash for files and the shareable access link for folders.
        mAccessLinkTitle.setText(if (item is FileItem) R.string.md5 else R.string.folder_access_link)

        val path = item.id
        // The item id is used as a path: its last name is shown as the file name and its directory
        // as the location.
        val name = Utilities.getLastName(path)
        val location = Utilities.getDirPath(path)
        val ctx = context
        // Without a context, only the item's icon resource is drawn through Fresco.
        if (ctx != null) {
            Utils.loadThumbnailOrIcon(ctx, item, mIcon)
        } else {
            FrescoUtil(mIcon).source(item.iconId).draw()
        }
        mFileNameText.text = name
        mTimeText.text = item.tipMaster
        mSizeText.text = item.tipSlave
        mLocationText.text = location
        // Stays hidden until the WORM coroutine for a file calls updateWormLayout, so folders
        // never show it.
        mWormLayout.visibility = View.GONE

        if (item is CollectionItem) {
            // Replaced later by the folder-size poll, or by tipSlave if no task id comes back.
            mSizeText.setText(R.string.calculating_file_size)
            mAccessLinkText.text = mConnectionManager.getFolderAccessLink(path)
            mAccessLinkText.setOnClickListener { v -> sendShareIntent((v as TextView).text.toString()) }
            mDownloadLinkText.text = mConnectionManager.getFolderDownloadLink(path)

            mItemJobs += lifecycleScope.launch { updateDirSize(path) }
        } else {
            if (item is FileItem) {
                mItemJobs += lifecycleScope.launch {
                    val worm = withContext(Dispatchers.IO) {
                        (AbsConnectionManager.getInstance() as? WebApiConnectionManager)?.getFileWorm(item.href)
                    }
                    if (worm == null) return@launch

                    val currentState = worm.state ?: return@launch
                    // Locked states show retention and expected expiry, open states show the time
                    // until lock, and expired states show only the state; any other state leaves
                    // the block hidden.
                    when (currentState) {
                        WormVo.Worm.State.APPENDABLE_LOCKED, WormVo.Worm.State.WEAK_APPENDABLE_LOCKED -> {
                            updateWormLayout(
                                R.string.worm_append_only_locked_state,
                                timeToExpireWithRetentionSec = worm.timeToExpireSec to worm.retentionSec,
                                estimateDate = getEstimateDate(worm.unLockTimestampSec)
                            )
                        }
                        WormVo.Worm.State.IMMUTABLE_LOCKED, WormVo.Worm.State.WEAK_IMMUTABLE_LOCKED -> {
                            updateWormLayout(
                                R.string.worm_immutable_locked_state,
                                timeToExpireWithRetentionSec = worm.timeToExpireSec to worm.retentionSec,
                                estimateDate = getEstimateDate(worm.unLockTimestampSec)
                            )
                        }
                        WormVo.Worm.State.CANNOT_BE_LOCKED, WormVo.Worm.State.OPEN -> {
                            updateWormLayout(R.string.worm_open_state, timeToLockSec = worm.timeToLockSec)
                        }
                        WormVo.Worm.State.APPENDABLE_EXPIRED -> {
                            updateWormLayout(R.string.worm_append_only_expired_state)
                        }
                        WormVo.Worm.State.IMMUTABLE_EXPIRED -> {
                            updateWormLayout(R.string.worm_immutable_expired_state)
                        }
                        else -> {
                        }
                    }

                    // Recorded on the item whenever a state was read, including states that show
                    // nothing.
                    item.wormState = currentState
                }
            }

            mSizeText.text = item.tipSlave
            // Shown until the MD5 poll writes the hash; the listener is cleared because files have
            // no access link to share.
            mAccessLinkText.setText(R.string.calculating_md5)
            mAccessLinkText.setOnClickListener(null)
            mDownloadLinkText.text = mConnectionManager.getItemDownloadLink(path)

            mItemJobs += lifecycleScope.launch { updateMd5(path) }
        }

        // Owner and group are loaded for both folders and files.
        mItemJobs += lifecycleScope.launch { updateItemInfo(item) }
    }

    /**
     * A null task id becomes "", which starts no polling and shows the item's own size text. On
     * certificate or handshake errors polling is not started. Other errors are only logged, and
     * polling is not started either.
     */
    private suspend fun updateDirSize(path: String) {
        try {
            mDirSizeTaskId = withContext(Dispatchers.IO) {
                mConnectionManager.startDirSizeTask(path)
            }
                ?: ""
        } catch (e: Exception) {
            when (e) {
                is CertificateException, is SSLHandshakeException -> {
                    handleCertificateException(e) { setupData() }
                    return
                }
            }
            e.printStackTrace()
            return
        }
        if (mDirSizeTaskId.isEmpty()) {
            mSizeText.text = mItemList[mPosition].tipSlave
            return
        }
        // The first check runs on the polling thread without delay; later checks are spaced by
        // POLLING_DELAY.
        mPollingHandler.post(mPollingDirSizeFunc)
    }

    /**
     * Fills owner and group from getItemInfo. A null result or a detached fragment calls
     * handleCertificateException with null and a callback that reruns setupData, the same retry
     * callback used for SSL errors.
     */
    private suspend fun updateItemInfo(item: ResourceItem) {
        try {
            val itemInfo = withContext(Dispatchers.IO) {
                mConnectionManager.getItemInfo(item.id)
            }
            if (itemInfo != null && isAdded) {
                mUserText.text = itemInfo.user
                mGroupText.text = itemInfo.group
            } else {
                handleCertificateException(null) { setupData() }
            }
        } catch (e: Exception) {
            when (e) {
                is SSLHandshakeException, is SSLPeerUnverifiedException -> handleCertificateException(e) { setupData() }
                else -> e.printStackTrace()
            }
        }
    }

    /**
     * Starts the server MD5 task for a file and begins polling it. A null id leaves the
     * calculating text in place, and certificate or handshake errors go to
     * handleCertificateException with setupData as the retry.
     */
    private suspend fun updateMd5(path: String) {
        try {
            mMD5TaskId = withContext(Dispatchers.IO) {
                mConnectionManager.startMd5Task(path)
            }
                ?: ""
        } catch (e: Exception) {
            when (e) {
                is CertificateException, is SSLHandshakeException -> {
                    handleCertificateException(e) { setupData() }
                    return
                }
            }
            e.printStackTrace()
            return
        }
        if (mMD5TaskId.isEmpty()) return
        mPollingHandler.post(mPollingMD5Func)
    }

    /**
     * Resets the WORM rows and fills them for one state, doing nothing when the fragment has no
     * view; timeToLockSec takes priority over the expiry pair when both are given.
     */
    private fun updateWormLayout(@StringRes stateStringRes: Int,
                                 timeToLockSec: Long? = null,
                                 timeToExpireWithRetentionSec: Pair<Long?, Long?>? = null,
                                 estimateDate: String = "") = view?.let { wormLayoutRootView ->
        val retentionLayout = wormLayoutRootView.findViewById<LinearLayout>(R.id.layout_retention)
        val retentionSplitLine = wormLayoutRootView.findViewById<View>(R.id.retention_split_line)
        val statusLayout = wormLayoutRootView.findViewById<LinearLayout>(R.id.layout_status)
        val statusSplitLine = wormLayoutRootView.findViewById<View>(R.id.status_split_line)
        // All optional rows start hidden so rows from the previously shown item do not remain.
        retentionLayout.visibility = View.GONE
        retentionSplitLine.visibility = View.GONE
        statusLayout.visibility = View.GONE
        statusSplitLine.visibility = View.GONE
        mRetentionNote.visibility = View.GONE

        mWormStateText.setText(stateStringRes)
        if (timeToLockSec != null) {
            statusLayout.visibility = View.VISIBLE
            statusSplitLine.visibility = View.VISIBLE
            mStatusTitle.setText(R.string.worm_status)
            val auto = getDurationFormatString(Duration.ofSeconds(timeToLockSec))
            // For timeToLockSec 5400 the duration falls in the hour range and is passed as 1 hour
            // and 30 minutes.
            mStatusText.text = getString(R.string.worm_locked_in_time, auto)
        } else if (timeToExpireWithRetentionSec != null) {
            val timeToExpireSec = timeToExpireWithRetentionSec.first
            val retentionSec = timeToExpireWithRetentionSec.second
            retentionLayout.visibility = View.VISIBLE
            retentionSplitLine.visibility = View.VISIBLE
            // A null retention is formatted as 0 seconds.
            mRetentionText.text = getDurationFormatString(Duration.ofSeconds(retentionSec ?: 0))
            // Retention above RETENTION_FOREVER_SEC formats to the forever string, so only finite
            // retention shows the expiry estimate and the note.
            if (mRetentionText.text.toString() != getString(R.string.worm_retention_forever)) {
                statusLayout.visibility = View.VISIBLE
                statusSplitLine.visibility = View.VISIBLE
                mStatusTitle.setText(R.string.worm_status)
                mStatusText.text = getString(
                    R.string.worm_estimate_expired_in,
                    getDurationFormatString(Duration.ofSeconds(timeToExpireSec ?: 0)),
                    estimateDate
                )
                mRetentionNote.visibility = View.VISIBLE
            }
        }

        mWormLayout.visibility = View.VISIBLE
    }

    /**
     * Converts epoch seconds to a short localized date and time in the device zone; a null
     * timestamp gives an empty string, which is then inserted as the date.
     */
    private fun getEstimateDate(timeSec: Long?): String =
        if (timeSec != null) {
            LocalDateTime
                .ofInstant(Instant.ofEpochSecond(timeSec), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT))
        } else {
            ""
        }

    /**
     * Picks the two largest units for the range the duration falls in. For example, 400 days gives
     * 1 year and 35 days (400 / 365 and 400 % 365), 90000 seconds gives 1 day and 1 hour, and 45
     * seconds uses the seconds list alone.
     */
    private fun getDurationFormatString(durationSec: Duration): String {
        val duration = durationSec.seconds

        // Negative durations format to an empty string.
        if (durationSec.isNegative) return ""

        // The test is strictly greater, so exactly 3153600000 seconds is still formatted as 100
        // years and 0 days.
        if (duration > RETENTION_FOREVER_SEC) {
            return getString(R.string.worm_retention_forever)
        } else if (duration >= THREE_DAYS_SEC) { // From 3 days to infinity
            val days = durationSec.toDays()
            return mTimeUnitHelper.getTimeUnitStringByPerm(mYearDayAscendingResList, days / 365, days % 365)
        } else if (duration >= ONE_DAY_SEC) { // From 1 day to 3 days
            return mTimeUnitHelper.getTimeUnitStringByPerm(mDayHourAscendingResList, durationSec.toDays(), durationSec.toHours() % 24)
        } else if (duration >= ONE_HOUR_SEC) { // From 1 hour to 1 day
            return mTimeUnitHelper.getTimeUnitStringByPerm(mHourMinAscendingResList, durationSec.toHours(), durationSec.toMinutes() % 60)
        } else if (duration >= ONE_MINUTE_SEC) { // From 1 min to 1 hour
            return mTimeUnitHelper.getTimeUnitStringByPerm(listOf(R.string.worm_min, R.string.worm_mins), durationSec.toMinutes())
        } else {
            return mTimeUnitHelper.getTimeUnitStringByPerm(listOf(R.string.worm_sec, R.string.worm_secs), duration)
        }
    }

    companion object {
        /**
         * Equals 36500 days of 86400 seconds; the year-day branch also counts 365-day years.
         */
        private const val RETENTION_FOREVER_SEC = 3153600000 // 100 years

        private const val THREE_DAYS_SEC = 86400 * 3L // 3 days
        private const val ONE_DAY_SEC = 86400L // one day
        private const val ONE_HOUR_SEC = 3600L // one hour
        private const val ONE_MINUTE_SEC = 60L // one minute

        private const val TIME_UNITS_MAX_LIMIT = 2

        /**
         * Milliseconds between status polls for both tasks.
         */
        private const val POLLING_DELAY = 2000

        /**
         * Create ResourcePropertyFragment fragment to show property of file
         *
         * @param itemList include all files & folders
         * @param initItem current item
         * @return fragment
         */
        @JvmStatic
        fun newInstance(itemList: List<ResourceItem>, initItem: ResourceItem): ResourcePropertyFragment {
            val fragment = ResourcePropertyFragment()
            // The items are copied into the fragment's own list, so adding to or removing from the
            // caller's list later does not affect it.
            fragment.mItemList.addAll(itemList)

            // The loop does not stop at a match, so with duplicate ids the last match wins; with
            // no match the position stays 0.
            for ((index, item) in fragment.mItemList.withIndex()) {
                if (item.id == initItem.id) {
                    fragment.mPosition = index
                }
            }
            return fragment
        }
    }
}
