/*
 * A success flag with an error key that stays empty unless set.
 */
package com.zalvono.DSfile.vos.webdav

class ResponseVo {
    var success = false
    var errorInfo = ErrorInfo()

    class ErrorInfo {
        var key: String = ""
    }
}
