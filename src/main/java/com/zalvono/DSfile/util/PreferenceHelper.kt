/*
 * Keeps the app's persistent settings as typed properties over two private SharedPreferences
 * files: UDCSettings holds only udcEnable, and DSFILE_PREFERENCE holds every other key. Each
 * getter reads its key with a per-key default. Each setter goes through putValue, which picks the
 * typed put by the value's runtime type and saves with apply. Sort settings are kept as strings
 * and turned back into enums by the matching fromValue. preferenceMigration copies two login flags
 * from the default preferences file, and the clear methods remove keys so the getters fall back to
 * their defaults.
 */
package com.zalvono.DSfile.util

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.zalvono.DSfile.app.App
import com.zalvono.DSfile.util.data.FileSortOrder
import com.zalvono.DSfile.util.data.LocalFileSortType
import com.zalvono.DSfile.util.data.PinFileSortType
import com.zalvono.DSfile.util.data.RemoteFileSortType

object PreferenceHelper {
    const val PREFERENCE_BACKGROUND_HINT_NEVER_SHOW = "backgroundTaskHint"

    const val PREFERENCE_SORT_TYPE = "SORT_TYPE"

    const val PREFERENCE_SORT_ORDER = "SORT_ORDER"

    const val PREFERENCE_WEBPAI_SORT_TYPE = "webapi_sort_type"

    const val PREFERENCE_WEBPAI_SORT_ORDER = "webapi_sort_order"

    const val PREFERENCE_PINFILE_SORT_TYPE = "pinfile_sort_type"

    const val PREFERENCE_PINFILE_SORT_ORDER = "pinfile_sort_order"

    const val PREFERENCE_LOCAL_PATH = "LOCAL_PATH"

    const val PREFERENCE_LAST_FOLDER = "LAST_FOLDER"

    const val PREFERENCE_OVER_HTTP_ENABLE = "over_http_enable"

    const val PREFERENCE_OVER_HTTP_PORT = "over_http_port"

    const val PREFERENCE_OVER_WEBDAV_HTTP_PORT = "over_webdav_http_port"

    const val PREFERENCE_VIEW_HTTPS_NO_SHOW = "view_https_no_show"

    const val PREFERENCE_LAST_ADDR = "last_addr"

    const val PREFERENCE_UDC_ENABLE = "enable"

    const val PREFERENCE_LOGIN_AUTO = "auto_login"

    const val PREFERENCE_SAVE_IP_ACCOUNT = "save_ip_account"

    const val PREFERENCE_IS_QUERY_OTHER_HISTORY = "query_other_history"

    const val PREFERENCE_CUSTOM_HOLE_PUNCH_TIMEOUT = "custom_hole_punch_timeout"

    private const val PREFERENCE_HEIC_CONVERT = "heic_convert"

    const val PREFERENCE_PINFILE_MIGRATION = "pin_migration"

    const val VALUE_HEIC_OFF = 0

    const val VALUE_HEIC_WIFI = 1

    const val VALUE_HEIC_NETWORK = 2

    private const val PREFERENCE_PROMOTION_SHOWN = "promotion_shown"

    private const val PREFERENCE_LAST_PROMOTION_TIME = "last_promotion_time"

    private const val PREFERENCE_ALREADY_TRY_IT = "already_try_it"

    private const val PREFERENCE_PROMOTION_NOTIFICATION_SETUP = "promotion_notification_setup"

    /**
     * Looked up again on every access rather than held in a field, so each read or write needs
     * App.getContext() to return a usable context at that moment.
     */
    private val mPref: SharedPreferences
        get() = App.getContext().getSharedPreferences("DSFILE_PREFERENCE", Context.MODE_PRIVATE)

    /**
     * Separate file that holds only the flag behind udcEnable, so clearing or reading keys in
     * DSFILE_PREFERENCE never touches it.
     */
    private val mUDCPref: SharedPreferences
        get() = App.getContext().getSharedPreferences("UDCSettings", Context.MODE_PRIVATE)

    // Moves the login settings from the default preferences into this preference file
    fun preferenceMigration() {
        val oldPref = PreferenceManager.getDefaultSharedPreferences(App.getContext())

        // Only keys still present are copied, and each is removed right after its value is written
        // to DSFILE_PREFERENCE. A second call therefore finds nothing and leaves the new values
        // alone, and the false default in getBoolean is never reached because the key exists.
        if (oldPref.contains(PREFERENCE_LOGIN_AUTO)) {
            isAutoLogin = oldPref.getBoolean(PREFERENCE_LOGIN_AUTO, false)
            oldPref.edit().remove(PREFERENCE_LOGIN_AUTO).apply()
        }
        if (oldPref.contains(PREFERENCE_SAVE_IP_ACCOUNT)) {
            isSaveIPAccount = oldPref.getBoolean(PREFERENCE_SAVE_IP_ACCOUNT, false)
            oldPref.edit().remove(PREFERENCE_SAVE_IP_ACCOUNT).apply()
        }
    }

    /**
     * Chooses the editor call from the value's runtime type. For example, an Int 5001 goes to
     * putInt, and each element of a Set is turned into a string via toString. Any other type, such
     * as a String path, is stored through putString of its toString.
     */
    private inline fun <reified T> SharedPreferences.putValue(key: String, value: T) {
        with(edit()) {
            when (value) {
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Set<*> -> putStringSet(key, value.map { it.toString() }.toSet())
                else -> putString(key, value.toString())
            }
            // apply updates the in-memory map at once, so a following getter sees the new value,
            // while the disk write runs in the background and reports no failure.
            apply()
        }
    }

    @JvmStatic
    var backHintNeverShow: Boolean
        get() = mPref.getBoolean(PREFERENCE_BACKGROUND_HINT_NEVER_SHOW, false)
        set(isBackHintNeverShow) = mPref.putValue(PREFERENCE_BACKGROUND_HINT_NEVER_SHOW, isBackHintNeverShow)

    /**
     * A missing key, or a null from getString, reads as an empty string; localPath and lastFolder
     * below behave the same way.
     */
    @JvmStatic
    var lastAddress: String
        get() = mPref.getString(PREFERENCE_LAST_ADDR, "") ?: ""
        set(address) = mPref.putValue(PREFERENCE_LAST_ADDR, address)

    @JvmStatic
    var overHttpEnable: Boolean
        get() = mPref.getBoolean(PREFERENCE_OVER_HTTP_ENABLE, false)
        set(value) = mPref.putValue(PREFERENCE_OVER_HTTP_ENABLE, value)

    /**
     * Falls back to Common.DSM_HTTP_PORT whenever the key is absent, including right after
     * clearOverHttp.
     */
    @JvmStatic
    var overHttpPort: Int
        get() = mPref.getInt(PREFERENCE_OVER_HTTP_PORT, Common.DSM_HTTP_PORT)
        set(value) = mPref.putValue(PREFERENCE_OVER_HTTP_PORT, value)

    @JvmStatic
    var overWebDavHttpPort: Int
        get() = mPref.getInt(PREFERENCE_OVER_WEBDAV_HTTP_PORT, Common.WEBDAV_HTTP_PORT)
        set(value) = mPref.putValue(PREFERENCE_OVER_WEBDAV_HTTP_PORT, value)

    @JvmStatic
    fun clearOverHttp() {
        // Removes the enable flag, the HTTP port and the HTTPS hint flag in three separate edits,
        // after which they read false, Common.DSM_HTTP_PORT and false. The WebDAV port key is left
        // as stored.
        mPref.edit().remove(PREFERENCE_OVER_HTTP_ENABLE).apply()
        mPref.edit().remove(PREFERENCE_OVER_HTTP_PORT).apply()
        mPref.edit().remove(PREFERENCE_VIEW_HTTPS_NO_SHOW).apply()
    }

    /**
     * Reads 0 when nothing is stored. RemoteConfigHelper.fetchConfigs writes this from remote
     * config and resets it to 0 when a fetch fails.
     */
    @JvmStatic
    var customHolePunchTimeout: Int
        get() = mPref.getInt(PREFERENCE_CUSTOM_HOLE_PUNCH_TIMEOUT, 0)
        set(timeout) = mPref.putValue(PREFERENCE_CUSTOM_HOLE_PUNCH_TIMEOUT, timeout)

    @JvmStatic
    var localPath: String
        get() = mPref.getString(PREFERENCE_LOCAL_PATH, "") ?: ""
        set(path) = mPref.putValue(PREFERENCE_LOCAL_PATH, path)

    @JvmStatic
    var lastFolder: String
        get() = mPref.getString(PREFERENCE_LAST_FOLDER, "") ?: ""
        set(path) = mPref.putValue(PREFERENCE_LAST_FOLDER, path)

    @JvmStatic
    var viewHttpsNoShow: Boolean
        get() = mPref.getBoolean(PREFERENCE_VIEW_HTTPS_NO_SHOW, false)
        set(value) = mPref.putValue(PREFERENCE_VIEW_HTTPS_NO_SHOW, value)

    /**
     * The enum is stored as its value, and the getter passes null to fromValue when nothing is
     * stored, so fromValue alone decides the result in that case. The other sort type and order
     * properties below follow the same scheme.
     */
    @JvmStatic
    var fileSortType: LocalFileSortType
        get() = LocalFileSortType.fromValue(mPref.getString(PREFERENCE_SORT_TYPE, null))
        set(type) = mPref.putValue(PREFERENCE_SORT_TYPE, type.value)

    @JvmStatic
    var fileSortOrder: FileSortOrder
        get() = FileSortOrder.fromValue(mPref.getString(PREFERENCE_SORT_ORDER, null))
        set(order) = mPref.putValue(PREFERENCE_SORT_ORDER, order.value)

    @JvmStatic
    var webApiSortType: RemoteFileSortType
        get() = RemoteFileSortType.fromValue(mPref.getString(PREFERENCE_WEBPAI_SORT_TYPE, null))
        set(type) = mPref.putValue(PREFERENCE_WEBPAI_SORT_TYPE, type.value)

    @JvmStatic
    var webApiSortOrder: FileSortOrder
        get() = FileSortOrder.fromValue(mPref.getString(PREFERENCE_WEBPAI_SORT_ORDER, null))
        set(order) = mPref.putValue(PREFERENCE_WEBPAI_SORT_ORDER, order.value)

    @JvmStatic
    var pinSortType: PinFileSortType
        get() = PinFileSortType.fromValue(mPref.getString(PREFERENCE_PINFILE_SORT_TYPE, null))
        set(type) = mPref.putValue(PREFERENCE_PINFILE_SORT_TYPE, type.value)

    @JvmStatic
    var pinSortOrder: FileSortOrder
        get() = FileSortOrder.fromValue(mPref.getString(PREFERENCE_PINFILE_SORT_ORDER, null))
        set(order) = mPref.putValue(PREFERENCE_PINFILE_SORT_ORDER, order.value)

    @JvmStatic
    fun isPinSortUseSourceType(): Boolean {
        // True only when the stored pin sort type maps to PinFileSortType.SOURCE, which also
        // depends on how fromValue treats a missing value.
        return pinSortType == PinFileSortType.SOURCE
    }

    @JvmStatic
    var udcEnable: Boolean
        get() = mUDCPref.getBoolean(PREFERENCE_UDC_ENABLE, false)
        set(enable) = mUDCPref.putValue(PREFERENCE_UDC_ENABLE, enable)

    @JvmStatic
    var isAutoLogin: Boolean
        get() = mPref.getBoolean(PREFERENCE_LOGIN_AUTO, false)
        set(autoLogin) = mPref.putValue(PREFERENCE_LOGIN_AUTO, autoLogin)

    /**
     * Unlike the other flags, this defaults to true, so saving stays on until false is stored,
     * either by a caller or by preferenceMigration.
     */
    @JvmStatic
    var isSaveIPAccount: Boolean
        get() = mPref.getBoolean(PREFERENCE_SAVE_IP_ACCOUNT, true)
        set(save) = mPref.putValue(PREFERENCE_SAVE_IP_ACCOUNT, save)

    @JvmStatic
    var isQueryHistory: Boolean
        get() = mPref.getBoolean(PREFERENCE_IS_QUERY_OTHER_HISTORY, false)
        set(history) = mPref.putValue(PREFERENCE_IS_QUERY_OTHER_HISTORY, history)

    /**
     * Holds one of VALUE_HEIC_OFF, VALUE_HEIC_WIFI or VALUE_HEIC_NETWORK and reads as
     * VALUE_HEIC_WIFI when nothing is stored.
     */
    @JvmStatic
    var heicConvert: Int
        get() = mPref.getInt(PREFERENCE_HEIC_CONVERT, VALUE_HEIC_WIFI)
        set(key) = mPref.putValue(PREFERENCE_HEIC_CONVERT, key)

    @JvmStatic
    var pinMigration: Boolean
        get() = mPref.getBoolean(PREFERENCE_PINFILE_MIGRATION, false)
        set(migration) = mPref.putValue(PREFERENCE_PINFILE_MIGRATION, migration)

    /**
     * Any stored value other than 1 or 2, including VALUE_HEIC_OFF, makes both this and
     * isHEICConnected return false.
     */
    @JvmStatic
    fun isHEICWifiOnly(): Boolean {
        return heicConvert == VALUE_HEIC_WIFI
    }

    @JvmStatic
    fun isHEICConnected(): Boolean {
        return heicConvert == VALUE_HEIC_NETWORK
    }

    @JvmStatic
    fun clearHeicConvert() {
        // After removal, heicConvert reads as VALUE_HEIC_WIFI again, so isHEICWifiOnly returns
        // true.
        mPref.edit().remove(PREFERENCE_HEIC_CONVERT).apply()
    }

    var shownPromotion: Set<String>
        get() = mPref.getStringSet(PREFERENCE_PROMOTION_SHOWN, emptySet()) ?: emptySet()
        set(value) = mPref.putValue(PREFERENCE_PROMOTION_SHOWN, value)

    var lastPromotionTime: Long
        get() = mPref.getLong(PREFERENCE_LAST_PROMOTION_TIME, 0)
        set(value) = mPref.putValue(PREFERENCE_LAST_PROMOTION_TIME, value)

    var alreadyTryIt: Boolean
        get() = mPref.getBoolean(PREFERENCE_ALREADY_TRY_IT, false)
        set(value) = mPref.putValue(PREFERENCE_ALREADY_TRY_IT, value)

    var promotionNotificationSetup: Boolean
        get() = mPref.getBoolean(PREFERENCE_PROMOTION_NOTIFICATION_SETUP, false)
        set(value) = mPref.putValue(PREFERENCE_PROMOTION_NOTIFICATION_SETUP, value)
}
