/*
 * Supplies an open BackupCallbackHandler subclass that adds nothing to its base.
 */
package com.zalvono.syphotobackup.core.impl

import com.zalvono.syphotobackup.core.BackupCallbackHandler

open class DefaultBackupCallbackHandler : BackupCallbackHandler()
