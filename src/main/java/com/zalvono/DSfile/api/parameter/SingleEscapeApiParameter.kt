package com.zalvono.DSfile.api.parameter

import com.zalvono.DSfile.util.Utils

class SingleEscapeApiParameter(key: String, value: String) :
    SingleApiParameter(key, value) {

    /**
     * The value goes through Utils.escapePath; jsonEncodeValue builds on it, so it is escaped too.
     */
    override val value: String
        get() = Utils.escapePath(super.value)

}
