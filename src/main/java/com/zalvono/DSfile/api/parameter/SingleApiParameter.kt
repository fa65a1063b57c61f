/*
 * A parameter that wraps one value of any type, and its text is the value's toString result.
 */
package com.zalvono.DSfile.api.parameter

import com.google.gson.Gson

open class SingleApiParameter(override val key: String, private val mValueObj: Any) : ApiParameter {

    protected val gson: Gson = Gson()

    /**
     * Numbers and booleans go out bare, so 5 stays 5, while anything else becomes a quoted JSON
     * string, so abc becomes "abc".
     */
    override val jsonEncodeValue: String
        get() = if (mValueObj is Number || mValueObj is Boolean) {
            value
        } else {
            gson.toJson(value)
        }


    override val value: String
        get() = mValueObj.toString()

}
