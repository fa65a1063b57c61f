package com.zalvono.sylibx.applog.core.internal

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.RestrictTo

/**
 *
 * The preferences of the log library: whether logging is on, and values the UI stores.
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class SyLogPrefs(context: Context) {

    companion object {
        private const val PREF_NAME = "sylibx_applog_prefs"
        private const val KEY_ENABLED = "enabled"
    }

    private val mPrefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Logging is off until it is turned on, e.g. in the log settings screen.
     */
    var enabled: Boolean
        get() = mPrefs.getBoolean(KEY_ENABLED, false)
        set(value) {
            mPrefs.edit().putBoolean(KEY_ENABLED, value).apply()
        }

    /**
     * Returns null when the key is missing or its value is not a [clazz], e.g. reading a stored
     * Boolean with String::class.java gives null. Pass the boxed class for primitives, e.g.
     * Boolean::class.javaObjectType.
     */
    fun <T> getValueFromPrefs(key: String, clazz: Class<T>): T? {
        val value = mPrefs.all[key]
        return if (clazz.isInstance(value)) clazz.cast(value) else null
    }

    /**
     * Stores a Boolean, Int, Long, Float or String under [key]; null removes the key. Any other
     * type throws IllegalArgumentException.
     */
    fun setValueToPrefs(key: String, value: Any?) {
        val editor = mPrefs.edit()
        when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is String -> editor.putString(key, value)
            else -> throw IllegalArgumentException("Unsupported preference type: ${value.javaClass.name}")
        }
        editor.apply()
    }
}
