/*
 * Defines the single hook the backup executor calls when its upload loop stops or pauses.
 */
package com.zalvono.syphotobackup.core

internal interface BackupCallback {
    fun onPBStopped()
}
