/*
 * Empty `FileProvider` subclass; all behaviour is inherited from androidx.
 */
package com.zalvono.sylibx.applog.ui.provider

import androidx.core.content.FileProvider

class SyLogFileProvider : FileProvider() {
}
