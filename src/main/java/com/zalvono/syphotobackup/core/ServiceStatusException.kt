package com.zalvono.syphotobackup.core

/**
 * Thrown by BackupScanner to abandon a scan whose service state changed under it, e.g. another
 * run took over or the charge condition failed. The scan then ends without queueing anything.
 */
internal class ServiceStatusException : Exception()
