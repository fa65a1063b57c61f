package com.zalvono.sylibx.applog.core.formatter

import com.elvishew.xlog.formatter.message.`object`.ObjectFormatter
import com.google.gson.Gson

/**
 *
 * Formats any logged object as its JSON form, e.g. a data class with a = 1 gives {"a":1}.
 *
 */
class GsonObjectFormatter : ObjectFormatter<Any> {

    private val mGson = Gson()

    /**
     * A null object gives "null". An object Gson cannot serialize falls back to its toString().
     */
    override fun format(data: Any?): String {
        return try {
            mGson.toJson(data)
        } catch (e: Exception) {
            data.toString()
        }
    }
}
