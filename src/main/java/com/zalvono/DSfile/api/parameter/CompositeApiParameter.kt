/*
 * A parameter that holds a list of strings and is sent either joined with commas or as a JSON
 * array.
 */
package com.zalvono.DSfile.api.parameter

import com.google.gson.Gson

open class CompositeApiParameter(override val key: String, protected val valueList: List<String>) : ApiParameter {

    protected val gson: Gson = Gson()

    constructor(key: String, values: Array<String>) : this(key, values.toList())

    /**
     * For values a and b this gives ["a","b"], and an empty list gives [].
     */
    override val jsonEncodeValue: String
        get() = gson.toJson(valueList)

    override val value: String
        get() = valueList.joinToString(",")
}
