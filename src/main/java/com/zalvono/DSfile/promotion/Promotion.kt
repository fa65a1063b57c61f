/*
 * Decides when to show an in-app dialog promoting the drive app, and schedules a one-time reminder
 * notification. Triggers (audio plays, opening certain file types, page changes timed against the
 * backup folder and dark mode) all go through tryToShowPromotion. That method checks the persisted
 * "shown" set and, for single-page types, a once-a-week cap before showPromotion builds the pager
 * dialog. The dialog's buttons record the choice via UDCHelper and dismiss it; "Try it now" also
 * opens or installs the app and cancels the reminder. The dialog, timers and play count live only
 * in memory, while the shown set and last show time persist in PreferenceHelper.
 */
package com.zalvono.DSfile.promotion

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.zalvono.DSfile.AbsConnectionManager
import com.zalvono.DSfile.R
import com.zalvono.DSfile.activities.MainActivity
import com.zalvono.DSfile.databinding.DialogDrivePromotionBinding
import com.zalvono.DSfile.photobackup.PBConfig
import com.zalvono.DSfile.provider.ObjectProvider
import com.zalvono.DSfile.util.DateUtils
import com.zalvono.DSfile.util.PreferenceHelper
import com.zalvono.DSfile.util.UDCHelper
import java.io.File
import java.util.Calendar

object Promotion {
    private const val TAG = "Promotion"

    /**
     * PromotionReceiver matches this action to post the notification.
     */
    const val ACTION_NOTIFY_PROMOTION = "com.zalvono.DSfile.prmotion.ACTION_NOTIFY_PROMOTION"

    private const val NOTIFICATION_CHANNEL_ID = "promotion_channel"
    /**
     * A fixed ID, so cancelNotification removes the same notification that sendNotification
     * posted.
     */
    private const val NOTIFICATION_ID = 4096

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, the minimum gap between two single-page
     * promotions.
     */
    private const val SHOW_DURATION = 7 * 24 * 60 * 60 * 1000L
    /**
     * 5 × 60 × 1000 = 300,000 ms after the timestamp taken in setupAfterLogin.
     */
    private const val DARK_MODE_DURATION = 5 * 60 * 1000L
    /**
     * 30,000 ms the backup folder must stay in the navigation history.
     */
    private const val VIEW_BACKUP_FOLDER_DURATION = 30 * 1000L
    private const val DRIVE_PACKAGE = "com.zalvono.dsdrive"

    const val BACKUP_PROMOTE_THRESHOLD = 100

    const val ACTION_SHOW_PROMOTION = "show_promotion"
    /**
     * These getters are read-only views of in-memory state. A timestamp of -1 means that timer is
     * not running.
     */
    val darkModeTimestamp
        get() = mDarkModeTimestamp
    val categoryTimestamp
        get() = mCategoryTimestamp
    val dialog
        get() = mDialog


    private var mDialog: AlertDialog? = null
    private var mDarkModeTimestamp = -1L
    private var mCategoryTimestamp = -1L
    /**
     * Held in memory only, so it restarts from 0 with each process.
     */
    private var mPlayAudioCount = 0
    /**
     * Kept so cancelNotification can cancel the alarm. In a new process it is null, and then only
     * a posted notification is cancelled.
     */
    private var mNotificationPendingIntent: PendingIntent? = null

    /**
     * Starts (or restarts) the dark-mode timer when dark mode is on and its promotion has not been
     * shown, then closes any promotion dialog.
     */
    @JvmStatic
    fun setupAfterLogin(activity: Activity) {
        Log.d(TAG, "setupAfterLogin(), dark shown: ${Type.DarkMode.isShown()}")
        if (!Type.DarkMode.isShown()
            && ObjectProvider.provideIsDarkMode(activity)
        ) {
            mDarkModeTimestamp = ObjectProvider.provideTimestamp()
        }

        dismissDialog()
    }

    @JvmStatic
    fun setupNotificationAlarm(context: Context) {
        if (!AbsConnectionManager.getInstance().isSupportDrivePromotion) {
            Log.w(TAG, "Not support Drive promotion, skip")
            return
        }

        if (PreferenceHelper.promotionNotificationSetup) {
            Log.w(TAG, "Notification already setup, skip")
            return
        }
        // The flag is stored before scheduling, so every later call returns at the check above.
        PreferenceHelper.promotionNotificationSetup = true

        val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)
            ?: return
        // The channel must exist before sendNotification posts to it.
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }

        val intent = Intent(ACTION_NOTIFY_PROMOTION).apply {
            setClass(context, PromotionReceiver::class.java)
        }
        // Request code 0 plus this same explicit intent identify one PendingIntent, which is the
        // one the alarm and cancelNotification use.
        mNotificationPendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The alarm fires one calendar day from now; for example, if set at 10:00, it fires at
        // 10:00 the next day.
        val current = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, 1)
        }
        val timestamp = current.timeInMillis
        val sentTime = current.time
        Log.d(TAG, "prepareNotification(), send time: ${DateUtils.formatDateTime(sentTime)}")

        // set() schedules a single alarm that is not repeated; RTC_WAKEUP can wake the device.
        mNotificationPendingIntent?.let { pendingIntent ->
            ContextCompat.getSystemService(context, AlarmManager::class.java)?.let { alarmManager ->
                alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent)
            }
        }
    }

    /**
     * Called by PromotionReceiver. Tapping the notification opens MainActivity with
     * ACTION_SHOW_PROMOTION, and autoCancel removes the notification.
     */
    fun sendNotification(context: Context) {
        val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)
            ?: return
        val intent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_SHOW_PROMOTION
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        val pendingIntent = PendingIntent.getActivity(
            context, 0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.drive_promotion_notification_message))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(false)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }

    /**
     * Cancels the pending alarm (only if this process scheduled it) and any posted notification.
     */
    fun cancelNotification(context: Context) {
        mNotificationPendingIntent?.let { pendingIntent ->
            ContextCompat.getSystemService(context, AlarmManager::class.java)?.let { alarmManager ->
                alarmManager.cancel(pendingIntent)
            }
            mNotificationPendingIntent = null
        }

        val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)
            ?: return
        notificationManager.cancel(NOTIFICATION_ID)
    }

    /**
     * The 3rd and every later play call tryToShowPromotion. Once MusicPlayer is in the shown set,
     * those calls return early.
     */
    @JvmStatic
    fun countPlayAudio(activity: Activity) {
        if (++mPlayAudioCount >= 3) {
            tryToShowPromotion(activity, Type.MusicPlayer)
        }
    }

    @JvmStatic
    fun tryToShowPromotion(activity: Activity?, type: Type) {
        Log.d(TAG, "tryToShowPromotion(), type: $type")

        if (activity == null || activity.isDestroyed || activity.isFinishing) {
            Log.w(TAG, "Activity died, skip")
            return
        }
        if (type.isShown()) {
            return
        }
        // Only single-page types are gated by alreadyTryIt, drive support and the weekly cap. The
        // multi-page Notification type skips these checks.
        if (type.isSinglePage) {
            if (PreferenceHelper.alreadyTryIt) {
                Log.w(TAG, "Already try it, skip")
                return
            }
            if (!AbsConnectionManager.getInstance().isSupportDrivePromotion) {
                Log.w(TAG, "Not support Drive promotion, skip")
                return
            }

            val lastTime = PreferenceHelper.lastPromotionTime
            val curTime = ObjectProvider.provideTimestamp()
            if ((curTime - lastTime) < SHOW_DURATION) {
                Log.w(TAG, "Last shown time is smaller than a week, skip")
                return
            }
            // Stored before the dialog is attempted, so a try refused because a dialog is already
            // showing still starts a new week. For example, a show on day 0 blocks a try on day 6
            // but allows one on day 7.
            PreferenceHelper.lastPromotionTime = curTime
        }

        // A type is marked shown only when a dialog actually opened. A new set is built and
        // assigned rather than changing the stored one in place.
        if (showPromotion(activity, type)) {
            val set = HashSet(PreferenceHelper.shownPromotion).apply {
                add(type.strId)
            }
            PreferenceHelper.shownPromotion = set
        }
    }

    fun showPromotion(activity: Activity, type: Type): Boolean {
        if (mDialog?.isShowing == true) {
            Log.w(TAG, "Dialog showing, skip")
            return false
        }

        val context = activity
        val binding = DialogDrivePromotionBinding.inflate(LayoutInflater.from(context))
        binding.pager.adapter = PromotionPagerAdapter(type)
        // A limit of 3 keeps all four notification pages alive whichever page is selected.
        binding.pager.offscreenPageLimit = 3
        binding.indicator.setViewPager(binding.pager)
        binding.indicator.visibility = if (type.isSinglePage) View.GONE else View.VISIBLE

        // The multi-page notification promotion starts on its first page
        var selectedType = if (type == Type.Notification) Type.SyncAndBackup else type

        // The lambdas read selectedType when clicked, so they report the page the page listener
        // last selected.
        binding.btnTryItNow.setOnClickListener { clickTryItNow(activity, selectedType) }
        binding.btnCancel.setOnClickListener { clickCancel(selectedType) }
        if (!type.isSinglePage) {
            binding.pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageSelected(position: Int) {
                    Log.d(TAG, "onPageSelected(), position: $position")
                    // position indexes notificationPages in the same order the adapter's getLayout
                    // uses.
                    selectedType = Type.notificationPages[position]
                }
                override fun onPageScrollStateChanged(state: Int) {}
            })
        }

        // Back or an outside tap counts as a decline, exactly like the Cancel button.
        mDialog = ObjectProvider.providerAlertDialogBuilder(context)
            .setView(binding.root)
            .setOnCancelListener { clickCancel(selectedType) }
            .show()

        return true
    }

    /**
     * If the dialog's owner activity is finishing or destroyed, this returns without dismissing
     * and mDialog keeps its reference.
     */
    private fun dismissDialog() {
        if(mDialog?.ownerActivity?.isFinishing == true || mDialog?.ownerActivity?.isDestroyed == true) {
            return
        }
        mDialog?.dismiss()
        mDialog = null
    }

    /**
     * Setting alreadyTryIt stops every later single-page promotion. The accept is recorded and the
     * reminder is cancelled.
     */
    fun clickTryItNow(activity: Activity, type: Type) {
        Log.d(TAG, "Click try it now, type: $type")
        PreferenceHelper.alreadyTryIt = true
        ExploreAppsUtil.openApp(activity, DRIVE_PACKAGE)

        UDCHelper.recordPromotionAction(type, true)

        cancelNotification(activity)
        dismissDialog()
    }

    /**
     * The type was already added to the shown set, so a declined type is not offered again.
     */
    fun clickCancel(type: Type) {
        Log.d(TAG, "Click cancel, type: $type")
        UDCHelper.recordPromotionAction(type, false)
        dismissDialog()
    }

    @JvmStatic
    fun checkOpenIntent(activity: Activity?, path: String) {
        // The extension is the text after the last dot, lowercased, so "File.PDF" matches. A name
        // without a dot gives an empty extension and no promotion.
        val ext = File(path).extension.lowercase()
        if (ext in listOf("pdf", "mp4", "mpg", "avi")) {
            tryToShowPromotion(activity, Type.InAppViewer)
        }
    }

    @JvmStatic
    fun checkAfterChangePage(activity: Activity?, history: List<String>) {
        Log.d(TAG, "checkAfterChangePage(), history: $history")

        checkCategoryView(activity, history)
        // Both timers are only checked on page changes, so a promotion can appear late but never
        // before its duration has passed.
        checkDarkMode(activity)
    }

    private fun checkCategoryView(activity: Activity?, history: List<String>) {
        if (Type.CategoryView.isShown()) {
            return
        }

        val backupFolderPath = PBConfig.getUploadFolder()
        // This is an exact string match on the upload folder path in the history list.
        if (history.contains(backupFolderPath)) {
            if (activity == null || activity.isDestroyed || activity.isFinishing) {
                Log.w(TAG, "Activity died, skip")
                return
            }

            Log.d(TAG, "Enter backup folder, last time: $mCategoryTimestamp")
            val now = ObjectProvider.provideTimestamp()
            // The first check in the folder starts the timer, and a later check after more than 30
            // s triggers and resets it. For example, entering at t=0 and changing page at t=20,000
            // does nothing, while t=31,000 tries the promotion.
            if (mCategoryTimestamp == -1L) {
                mCategoryTimestamp = ObjectProvider.provideTimestamp()
            } else if ((now - mCategoryTimestamp) > VIEW_BACKUP_FOLDER_DURATION) {
                tryToShowPromotion(activity, Type.CategoryView)
                mCategoryTimestamp = -1L
            }
        } else {
            // Leaving resets the timer, so the 30 s must be spent without leaving the backup
            // folder.
            if (mCategoryTimestamp != -1L) {
                Log.d(TAG, "Leave backup folder")
                mCategoryTimestamp = -1L
            }
        }
    }

    private fun checkDarkMode(activity: Activity?) {
        if (Type.DarkMode.isShown()) {
            return
        }

        val now = ObjectProvider.provideTimestamp()
        // After one attempt the timer resets to -1, so only a new setupAfterLogin can start
        // another try.
        if (mDarkModeTimestamp != -1L && (now - mDarkModeTimestamp) > DARK_MODE_DURATION) {
            tryToShowPromotion(activity, Type.DarkMode)
            mDarkModeTimestamp = -1L
        }
    }

    /**
     * id, stored as strId in the shown set, is what persists, not the ordinal. Notification and
     * SyncAndBackup share one layout.
     */
    enum class Type(
        val id: Int,
        val layoutRes: Int
    ) {
        Notification(0, R.layout.page_drive_promotion_1),
        SyncAndBackup(1, R.layout.page_drive_promotion_1),
        CategoryView(2, R.layout.page_drive_promotion_2),
        DarkMode(3, R.layout.page_drive_promotion_3),
        MusicPlayer(4, R.layout.page_drive_promotion_4),
        InAppViewer(7, R.layout.page_drive_promotion_7);

        val strId = id.toString()

        /**
         * Only Notification is multi-page; its pages are notificationPages.
         */
        val isSinglePage: Boolean
            get() = this != Notification

        companion object {
            /**
             * This order sets the page order in the pager and the mapping in onPageSelected.
             */
            val notificationPages = listOf(SyncAndBackup, CategoryView, DarkMode, MusicPlayer)
        }

        /**
         * Gives 1 for a single-page type and 4 for Notification.
         */
        fun getPageCount() = if (this.isSinglePage) 1 else notificationPages.size

        fun isShown(): Boolean {
            val result = PreferenceHelper.shownPromotion.contains(strId)
            if (result) {
                Log.w(TAG, "Type: $this already shown, skip")
            }
            return result
        }

        override fun toString(): String {
            return "Type[$name|$id]"
        }

        /**
         * An out-of-range position falls back to SyncAndBackup's layout instead of failing.
         */
        fun getLayout(position: Int): Int {
            if (this.isSinglePage) {
                return this.layoutRes
            } else {
                return (notificationPages.getOrNull(position) ?: SyncAndBackup).layoutRes
            }
        }
    }
}
