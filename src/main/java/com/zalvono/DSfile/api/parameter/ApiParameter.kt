/*
 * Contract for one request parameter, offering both a plain value and a JSON-encoded value.
 */
package com.zalvono.DSfile.api.parameter

interface ApiParameter {
    val key: String
    val value: String
    val jsonEncodeValue: String
}
