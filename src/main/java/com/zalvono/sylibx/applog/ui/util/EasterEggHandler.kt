/*
 * Counts clicks on one bound preference or view and reports the remaining count to a callback.
 * Each counted click restarts a timer; if no click comes within the timeout, the timer thread
 * resets the count to zero. The lock exists because the count is written from both the click path
 * and the timer thread. Call `unbind` to clear the listener, timer and count.
 */
package com.zalvono.sylibx.applog.ui.util

import android.preference.Preference
import android.view.View
import androidx.annotation.GuardedBy
import androidx.annotation.IntRange
import com.zalvono.sylibx.applog.ui.interfaces.IEasterEggCallback
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class EasterEggHandler {
    companion object {
        /**
         * Timeout in milliseconds.
         */
        private const val DEFAULT_TIMEOUT = 2000L
    }

    private val mLock = ReentrantReadWriteLock()
    @GuardedBy("mLock")
    private var mClickedCount = 0
    @IntRange(from = 1, to = 10)
    private val mTriggerCount: Int
    private val mTimeout: Long
    private var mCallback: ((Int) -> Unit)?

    private var mBindView: Any? = null
    private var mTimer: Timer? = null

    constructor(@IntRange(from = 1, to = 10) count: Int, timeout: Long = DEFAULT_TIMEOUT, callback: ((Int) -> Unit)? = null) {
        mTriggerCount = count
        mTimeout = timeout
        mCallback = callback
    }

    @JvmOverloads
    constructor(@IntRange(from = 1, to = 10) count: Int, timeout: Long = DEFAULT_TIMEOUT, callback: IEasterEggCallback? = null) : this(count, timeout, { remainCount: Int -> callback?.onClicked(remainCount) })

    fun bind(prefs: Preference) {
        prefs.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean = onClicked()
        }
        // Only the last bound target is remembered, and it is the one `unbind` clears.
        mBindView = prefs
    }

    fun bind(prefs: androidx.preference.Preference) {
        prefs.onPreferenceClickListener = object : androidx.preference.Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: androidx.preference.Preference): Boolean = onClicked()
        }
        mBindView = prefs
    }

    fun bind(view: View) {
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onClicked()
            }
        })
        mBindView = view
    }

    fun unbind() {
        when (mBindView) {
            is Preference -> (mBindView as Preference).onPreferenceClickListener = null
            is androidx.preference.Preference -> (mBindView as androidx.preference.Preference).onPreferenceClickListener = null
            is View -> (mBindView as View).setOnClickListener(null)
            else -> {}
        }
        mBindView = null
        mTimer?.cancel()
        mTimer = null

        mLock.write {
            mClickedCount = 0
        }
    }

    // Reports the clicks still needed to reach the trigger count, or -1 once it has been passed.
    private fun onClicked(): Boolean {
        // Cancelling first measures the timeout from the latest click.
        mTimer?.cancel()

        var remainCount = -1
        val clickedCount = mLock.read { mClickedCount }
        // With a trigger count of 3, clicks one to three report 2, 1 and 0. The fourth still
        // passes, since 3 <= 3, and reports 3 - 4 = -1. Later clicks skip this block.
        if (clickedCount <= mTriggerCount) {
            mLock.write {
                mClickedCount++
            }
            // A new `Timer` is needed because a cancelled one cannot schedule again.
            mTimer = Timer()
            mTimer?.schedule(TimeoutTask(), mTimeout)
            remainCount = mTriggerCount - (clickedCount + 1)
        }
        mCallback?.invoke(remainCount)

        // True marks the preference click as handled.
        return true
    }

    /**
     * Runs on the `Timer` thread, hence the write lock.
     */
    private inner class TimeoutTask : TimerTask() {
        override fun run() {
            mLock.write {
                mClickedCount = 0
            }
        }
    }
}
