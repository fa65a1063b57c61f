/*
 * The same list parameter, except the comma-joined form first passes each value through
 * Utils.escapePath; the JSON form is unchanged.
 */
package com.zalvono.DSfile.api.parameter

import com.zalvono.DSfile.util.Utils

class CompositeEscapeApiParameter(key: String, valueList: List<String>) :
    CompositeApiParameter(key, valueList) {

    override val value: String
        get() = valueList.joinToString(",", transform = Utils::escapePath)

}
