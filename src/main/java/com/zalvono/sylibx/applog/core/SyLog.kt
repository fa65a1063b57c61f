package com.zalvono.sylibx.applog.core

import android.content.Context
import android.util.Log
import androidx.annotation.GuardedBy
import androidx.annotation.RestrictTo
import androidx.annotation.WorkerThread
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.Logger
import com.elvishew.xlog.XLog
import com.elvishew.xlog.flattener.PatternFlattener
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.backup.NeverBackupStrategy
import com.elvishew.xlog.printer.file.clean.NeverCleanStrategy
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import com.zalvono.sylibx.applog.core.formatter.GsonObjectFormatter
import com.zalvono.sylibx.applog.core.formatter.SyOutputFormatter
import com.zalvono.sylibx.applog.core.formatter.SyThreadFormatter
import com.zalvono.sylibx.applog.core.interfaces.LogConfigFunction
import com.zalvono.sylibx.applog.core.internal.SyLogPrefs
import com.zalvono.sylibx.applog.core.internal.SyLogUncaughtExceptionHandler
import com.zalvono.sylibx.applog.core.internal.doDelete
import com.zalvono.sylibx.applog.core.internal.getAppDataDirPath
import com.zalvono.sylibx.applog.core.printer.SyEnableAwarePrinter
import java.io.File
import java.util.Calendar
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.thread
import kotlin.concurrent.write

/**
 * Logger wrapper with android log and file log functionality.
 */
object SyLog {

  private const val DEBUG = false

  private const val TAG = "SyLog"

  private const val FOLDER_NAME = "sylogs"

  private const val LOG_RETENTION_DAYS = 30
  /**
   * 10 MiB, i.e. 10,485,760 bytes.
   */
  private const val MAX_LOG_SIZE = 10 * 1024 * 1024

  /**
   * The package prefix with a trailing dot, e.g. "com.zalvono.sylibx.applog.core.". It is passed
   * to st() so stack traces are counted from outside this package.
   */
  val STACK_TRACE_ORIGIN: String by lazy {
    val name = SyLog::class.java.name
    name.substring(0, name.lastIndexOf('.') + 1)
  }

  private val mLock = ReentrantReadWriteLock()

  /**
   * Logging before init throws UninitializedPropertyAccessException.
   */
  private lateinit var mLogger: Logger
  private var mConfig: LogConfiguration? = null
  private var mExceptionHandler: SyLogUncaughtExceptionHandler? = null
  private lateinit var mAppContext: Context

  /**
   * mPrefs and mLogRoot read mAppContext on first use, so enabled, getPreference and the file
   * helpers need init first.
   */
  private val mPrefs by lazy { SyLogPrefs(mAppContext) }
  private val mLogRoot by lazy {
    val appDataDirPath = getAppDataDirPath(mAppContext)
    // Avoids a doubled separator when the app data path already ends with one.
    if (appDataDirPath.endsWith(File.separator)) "$appDataDirPath$FOLDER_NAME"
    else "$appDataDirPath${File.separator}$FOLDER_NAME"
  }
  private val mDateFileNameGenerator by lazy { DateFileNameGenerator() }

  private val mDefaultConfig: LogConfiguration by lazy {
    LogConfiguration.Builder()
      .logLevel(Int.MIN_VALUE)
      .t()
      .threadFormatter(SyThreadFormatter())
      .b()
      .borderFormatter(SyOutputFormatter())
      .addObjectFormatter(Any::class.java, GsonObjectFormatter())
      .build()
  }

  val defaultAndroidPrinter = SyEnableAwarePrinter(AndroidPrinter())

  val defaultFilePrinter by lazy {
    SyEnableAwarePrinter(
      FilePrinter.Builder(mLogRoot)
        .fileNameGenerator(mDateFileNameGenerator)
        .backupStrategy(NeverBackupStrategy())
        .cleanStrategy(NeverCleanStrategy())
        .flattener(PatternFlattener("{d yyyy-MM-dd HH:mm:ss.SSS} {l}/{t}: {m}"))
        .build(),
    )
  }

  @JvmStatic
  var enabled: Boolean
    get() = mPrefs.enabled
    set(value) {
      mPrefs.enabled = value
    }

  /** Get the preference used to store log settings. Available only when initialized. */
  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  fun getPreference(): SyLogPrefs {
    return mPrefs
  }

  /**
   * Initialize SyLog with custom configuration.
   *
   * @param context context used to get base folder for log files.
   * @param tag the global tag used for log.
   * @param config a customized config for log. The thread and call stack options of [init] are
   *   not applied to it.
   */
  @JvmStatic
  fun initWithConfig(context: Context, tag: String, config: LogConfiguration) {
    // Once initialized, a new config is ignored, so it cannot replace the one the logger was built
    // from.
    if (::mAppContext.isInitialized) {
      Log.w(TAG, "SyLog is already initialized. Skip.")
      return
    }
    // Must be set before init, because initLogger reads it to pick the base configuration.
    mConfig = config
    init(context, tag)
  }

  /**
   * Initialize SyLog with default configuration.
   *
   * @param context context used to get base folder for log files.
   * @param tag the global tag used for log.
   * @param thread should include thread information in log output.
   * @param callStackLevel the call stack level during logging.
   */
  @JvmStatic
  @JvmOverloads
  fun init(
    context: Context,
    tag: String,
    thread: Boolean = true,
    callStackLevel: Int = 0,
  ) {
    // Before the application is attached this is null, and init fails with IllegalStateException.
    check(context.applicationContext != null) {
      "Can not get application context, maybe called too early?"
    }
    // The second check inside the lock lets only one of several racing callers run initLogger and
    // install the exception handler.
    if (!::mAppContext.isInitialized) {
      synchronized(SyLog::class) {
        if (!::mAppContext.isInitialized) {
          mAppContext = context.applicationContext
          initLogger(tag, thread, callStackLevel)
          setupExceptionHandler(tag)
        }
      }
    } else {
      Log.w(TAG, "SyLog is already initialized. Skip.")
    }
  }

  /**
   * Fork a new logger which uses the default printers unless [customPrinters] is set.
   *
   * @param customPrinters use custom printers instead of default printers.
   * @param block the function used to configure the logger.
   * @return a new logger instance.
   */
  fun fork(
    customPrinters: Boolean = false,
    block: (Logger.Builder).() -> Unit,
  ): Logger {
    // Int.MIN_VALUE lets every level through unless block sets another.
    val builder = XLog.logLevel(Int.MIN_VALUE)
    builder.block()
    // Set after block runs. Pass customPrinters = true to keep only the printers chosen in block.
    if (!customPrinters) builder.printers(defaultAndroidPrinter, defaultFilePrinter)
    return builder.build()
  }

  /**
   * Same as [fork], but with kotlin SAM interface.
   *
   * @see fork
   * @param customPrinters use custom printers instead of default printers.
   * @param block the interface used to configure the logger.
   * @return a new logger instance.
   */
  @JvmStatic
  @JvmOverloads
  fun fork(
    customPrinters: Boolean = false,
    block: LogConfigFunction,
  ): Logger = fork(customPrinters) { block.onConfigLogger(this) }

  /**
   * Get the current log file name.
   *
   * @return a string represents the relative path to [mLogRoot], without leading `/`.
   */
  @JvmStatic
  fun getCurrentFileName(): String {
    // Depends on the current time, so the name changes when the date rolls over.
    return mDateFileNameGenerator.generateFileName(Int.MIN_VALUE, System.currentTimeMillis())
  }

  /**
   * Clear old log files if they reach the needs to be cleaned, on a background thread.
   *
   * It'll only clean the ones under [mLogRoot].
   */
  @JvmStatic
  fun cleanUpLogFiles() {
    mLock.write {
      val isRunning = mClearTaskThread != null
      if (isRunning) {
        devLog("Another clear task is already running, skip")
        return
      }
      // A daemon thread, so a running clean-up never keeps the process alive.
      mClearTaskThread =
        thread(start = true, isDaemon = true, name = "Clear log task") {
          doClearLogTask()
        }
    }
  }

  /** Delete all the logs under [mLogRoot]. */
  @JvmStatic
  fun deleteAllLogFiles() {
    if (mDeleteTaskThread != null) {
      devLog("Another delete task is already running, skip")
      return
    }
    val deleteTask =
      thread(start = false, isDaemon = true, name = "Delete All Logs task") {
        try {
          // listFiles returns null when the folder is missing or unreadable, and then nothing is
          // deleted.
          File(mLogRoot).listFiles()?.forEach { doDelete(it) } ?: return@thread
        } catch (e: Exception) {
          // ignored
        } finally {
          // Cleared in finally so a later call can start a new delete task even after a failure.
          mDeleteTaskThread = null
        }
      }
    mDeleteTaskThread = deleteTask
    deleteTask.start()
  }

  /**
   * Get all the log files' names.
   *
   * **This is not support long running operation, need to be called from worker thread.**
   *
   * @param isAscending the sort order of the file names.
   * @return a sorted list of log file names, the file name might be directory name or an output log
   *   file.
   */
  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  fun listLogFileNames(isAscending: Boolean = true): List<String> {
    return File(mLogRoot)
      .listFiles()
      ?.map { it.name }
      ?.sortedWith { s1, s2 -> s1.compareTo(s2) * (if (isAscending) 1 else -1) }
      .orEmpty()
  }

  /** Get the log file from the given [fileName]. It may not exist. */
  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  fun getLogFile(fileName: String): File = File(mLogRoot, fileName)

  private fun initLogger(tag: String, thread: Boolean, callStackLevel: Int) {
    // A custom config is the base when set. The thread and call stack options are applied only to
    // the default one.
    val builder = LogConfiguration.Builder(mConfig ?: mDefaultConfig).tag(tag)
    if (mConfig == null) {
      if (!thread) builder.nt()
      if (callStackLevel > 0) builder.st(STACK_TRACE_ORIGIN, callStackLevel)
    }
    mConfig = mDefaultConfig
    File(mLogRoot).run {
      if (!exists()) mkdirs()
    }
    // The global XLog logger prints to Android only. File output goes through mLogger below.
    XLog.init(builder.build(), defaultAndroidPrinter)
    mLogger = XLog.tag(tag).printers(defaultAndroidPrinter, defaultFilePrinter).build()
    devLog("SyLog initialized")
  }

  @GuardedBy("mLock")
  private var mClearTaskThread: Thread? = null
  private var mDeleteTaskThread: Thread? = null

  /**
   * The real task to delete old logs, run by [cleanUpLogFiles].
   *
   * Resets [mClearTaskThread] under the write lock when finished.
   */
  @WorkerThread
  private fun doClearLogTask() {
    devLog("Clear task is running")
    try {
      // Midnight local time, 30 days back. Files last modified before this are removed whatever
      // their size.
      val expiryTimeMs =
        Calendar.getInstance()
          .apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_MONTH, -LOG_RETENTION_DAYS)
          }
          .timeInMillis
      // Name of the file the file printer writes to today. It is kept even when it is expired or
      // over the limit.
      val currentFileName = getCurrentFileName()
      // sort from newest to oldest.
      val files = File(mLogRoot).listFiles() ?: return
      // Newest first, so the size budget is spent on the most recent logs.
      if (files.size > 1) files.sortByDescending { f -> f.lastModified() }
      var totalSize = 0L
      // clean up if past the expiry time or the total size of all log has reached the limit. This
      // will only apply to those are currently not in use.
      files.forEach {
        totalSize += it.length()
        // Sizes add up from newest to oldest, and a deleted file's size still counts, so once the
        // running total passes MAX_LOG_SIZE every older file is removed as well. For example,
        // files of 4, 5 and 3 MiB (newest first) give totals of 4, 9 and 12 MiB, so only the 3 MiB
        // file goes. Today's file is counted but never deleted.
        if (it.name != currentFileName && (it.lastModified() < expiryTimeMs || totalSize > MAX_LOG_SIZE)) {
          doDelete(it)
          devLog("Delete log file: $it")
        }
      }
    } finally {
      // Cleared even when the task throws, otherwise cleanUpLogFiles would skip forever.
      mLock.write { mClearTaskThread = null }
      devLog("Clear task finished")
    }
  }

  private fun setupExceptionHandler(tag: String) {
    val originalExceptionHandler =
      Thread.getDefaultUncaughtExceptionHandler()?.run {
        // If the current default handler is our own, it is not passed on as the original, so the
        // handler never delegates to itself.
        if (this == mExceptionHandler) null else this
      }
    mExceptionHandler =
      SyLogUncaughtExceptionHandler(mLogRoot, tag, originalExceptionHandler).also {
        Thread.setDefaultUncaughtExceptionHandler(it)
      }
  }

  @JvmStatic fun v(obj: Any?) = mLogger.v(obj)

  @JvmStatic fun v(array: Array<Any?>?) = mLogger.v(array)

  @JvmStatic fun v(format: String?, vararg args: Any?) = mLogger.v(format, *args)

  @JvmStatic fun v(msg: String?) = mLogger.v(msg)

  @JvmStatic fun v(msg: String?, throwable: Throwable?) = mLogger.v(msg, throwable)

  @JvmStatic fun d(obj: Any?) = mLogger.d(obj)

  @JvmStatic fun d(array: Array<Any?>?) = mLogger.d(array)

  @JvmStatic fun d(format: String?, vararg args: Any?) = mLogger.d(format, *args)

  @JvmStatic fun d(msg: String?) = mLogger.d(msg)

  @JvmStatic fun d(msg: String?, throwable: Throwable?) = mLogger.d(msg, throwable)

  @JvmStatic fun i(obj: Any?) = mLogger.i(obj)

  @JvmStatic fun i(array: Array<Any?>?) = mLogger.i(array)

  @JvmStatic fun i(format: String?, vararg args: Any?) = mLogger.i(format, *args)

  @JvmStatic fun i(msg: String?) = mLogger.i(msg)

  @JvmStatic fun i(msg: String?, throwable: Throwable?) = mLogger.i(msg, throwable)

  @JvmStatic fun w(obj: Any?) = mLogger.w(obj)

  @JvmStatic fun w(array: Array<Any?>?) = mLogger.w(array)

  @JvmStatic fun w(format: String?, vararg args: Any?) = mLogger.w(format, *args)

  @JvmStatic fun w(msg: String?) = mLogger.w(msg)

  @JvmStatic fun w(msg: String?, throwable: Throwable?) = mLogger.w(msg, throwable)

  @JvmStatic fun e(obj: Any?) = mLogger.e(obj)

  @JvmStatic fun e(array: Array<Any?>?) = mLogger.e(array)

  @JvmStatic fun e(format: String?, vararg args: Any?) = mLogger.e(format, *args)

  @JvmStatic fun e(msg: String?) = mLogger.e(msg)

  @JvmStatic fun e(msg: String?, throwable: Throwable?) = mLogger.e(msg, throwable)

  @JvmStatic fun log(logLevel: Int, obj: Any?) = mLogger.log(logLevel, obj)

  @JvmStatic fun log(logLevel: Int, array: Array<Any?>?) = mLogger.log(logLevel, array)

  @JvmStatic
  fun log(logLevel: Int, format: String?, vararg args: Any?) = mLogger.log(logLevel, format, *args)

  @JvmStatic fun log(logLevel: Int, msg: String?) = mLogger.log(logLevel, msg)

  @JvmStatic
  fun log(logLevel: Int, msg: String?, throwable: Throwable?) = mLogger.log(logLevel, msg, throwable)

  @JvmStatic fun json(msg: String?) = mLogger.json(msg)

  @JvmStatic fun xml(msg: String?) = mLogger.xml(msg)

  private fun devLog(msg: String) {
    // DEBUG is false, so these messages are never printed.
    if (DEBUG) Log.d(TAG, msg)
  }
}
